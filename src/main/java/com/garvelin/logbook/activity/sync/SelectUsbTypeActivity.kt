/*
 * Lets the user pick one of two USB connector types, shown as image buttons, above a list of
 * devices taken from the view model. A pick tints the chosen button, clears the other's tint,
 * records in the view model whether USB-C was chosen and enables Continue. Continue first notifies
 * the view model and then hands control to FlowCoordinator. Every onStart clears the stored
 * usb-type-selected preference, and the toolbar's home item is routed to onBackPressed.
 */
package com.garvelin.logbook.activity.sync

import app.preferences.AppPreferences
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.core.widget.ImageViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.adapter.YourSelectedDevicesAdapter
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.sync.SelectUsbTypeActivityViewModel
import com.garvelin.ui.utils.isRedesign
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel

class SelectUsbTypeActivity : LogbookBaseActivity() {

    private lateinit var microUsbImg: ImageButton
    private lateinit var usbCImg: ImageButton
    private lateinit var selectedDevicesList: RecyclerView
    private lateinit var continueButton: Button

    private val viewModel by viewModel<SelectUsbTypeActivityViewModel>()

    /**
     * Only the toolbar is handed over for skinning.
     */
    override fun getSkinnableChildren(): List<View> = listOf(findViewById(R.id.toolbar))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_usb_type)

        microUsbImg = findViewById(R.id.microUsbImg)
        usbCImg = findViewById(R.id.usbCImg)
        selectedDevicesList = findViewById(R.id.selectedDevicesList)
        continueButton = findViewById(R.id.continueButton)

        setUpToolbarTitle(
            titleId = R.string.hardware,
            isRedesign = isRedesign
        )

        setListeners()
        setRecyclerView()
    }

    private fun setListeners() {
        microUsbImg.setOnClickListener { toggleUsbSelectedDisplay(microUsbImg, usbCImg) }
        usbCImg.setOnClickListener { toggleUsbSelectedDisplay(usbCImg, microUsbImg) }
        continueButton.setOnClickListener {
            // The view model handles the click before the flow moves on, so it can act on the
            // stored USB choice first.
            viewModel.continueClicked()
            FlowCoordinator.proceed(this)
        }
    }

    private fun setRecyclerView() {
        // The device list is fetched once, when the adapter is created.
        val adapter = YourSelectedDevicesAdapter(activity, viewModel.getDeviceList())
        selectedDevicesList.layoutManager = LinearLayoutManager(activity)
        selectedDevicesList.adapter = adapter
    }

    // Tints the selected option and clears the tint of the other one.
    private fun toggleUsbSelectedDisplay(selectedView: ImageView, otherView: ImageView) {
        ImageViewCompat.setImageTintList(
            selectedView,
            ColorStateList.valueOf(
                ContextCompat.getColor(
                    activity, R.color
                        .actionSecondary
                )
            )
        )
        ImageViewCompat.setImageTintList(otherView, null)
        // Only the selected view gets a tint mode. SRC_ATOP draws the tint over the image's opaque
        // pixels and keeps transparent areas clear.
        ImageViewCompat.setImageTintMode(selectedView, PorterDuff.Mode.SRC_ATOP)
        // The choice is decided by identity: tapping the USB-C button sets true, and tapping
        // micro-USB sets false.
        viewModel.usbCSelected = usbCImg === selectedView
        // After either option is tapped, Continue stays enabled, because nothing here disables it
        // again.
        continueButton.isEnabled = true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        // False is returned even after home is handled, so the framework carries on its normal
        // handling of the menu item.
        return false
    }

    override fun onStart() {
        super.onStart()
        // This runs on each start, including a return from a later screen, so the flag is cleared
        // whenever the screen becomes visible again.
        AppPreferences.setUsbTypeSelected(activity, false)
    }
}
