/*
 * Hosts the redesigned add-event screen. It reads the event date, the radial menu close date and
 * the quick-add type from intent extras, applies RedesignSkin and passes the type to
 * setupFragment. Search mode hides or restores the toolbar, date view and macro banner and
 * switches the soft input mode. Macro counter callbacks add or remove banner items, and back
 * navigation asks for confirmation while items are selected.
 */
package com.garvelin.logbook.activity.redesign

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import androidx.appcompat.widget.Toolbar
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.AddEventBaseActivity
import com.garvelin.logbook.flows.foodVoiceSearchFlow
import com.garvelin.logbook.listener.MacroCounterUpdateListener
import com.garvelin.logbook.ui.SearchBarView
import com.garvelin.logbook.utility.setUpToolbarTitle
import com.garvelin.logbook.viewmodel.event.AddEventBaseActivityViewModel
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.util.DateUtil
import com.google.android.material.appbar.AppBarLayout
import flow.FlowCoordinator
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Date
import kotlin.math.abs

class RedesignAddEventActivity : AddEventBaseActivity(), AddEvent.SearchModeListener, MacroCounterUpdateListener {

    override val viewModel: AddEventBaseActivityViewModel by viewModel()
    override lateinit var searchBar: SearchBarView
    /**
     * Read from the intent on every access. A missing extra gives false, so back falls through to
     * the default behaviour.
     */
    private val overrideBackButton: Boolean
        get() = intent.getBooleanExtra("addEventBackButtonOverride", false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        setContentView(R.layout.activity_redesign_add_event)
        val toolbarView: Toolbar = findViewById(R.id.toolbar)
        setUpToolbarTitle(R.string.empty, showBackButton = true)
        actionBarTitle = toolbarView.findViewById<GarvelinTextView>(R.id.toolbar_title)
        viewModel.saveError = false
        enableSaveIcon(true)
        searchBar = findViewById(R.id.searchBar)
        // A missing extra leaves radialMenuClosedDate null.
        viewModel.radialMenuClosedDate = intent.extras?.getSerializable("radial_menu_closed_date") as Date?
        val dateExtra = intent.extras?.getSerializable("date") as Date?
        val date = dateExtra ?: DateUtil.nowGMT
        // Without a date extra the view starts at DateUtil.nowGMT.
        dateTimeView.setDate(date)
        findViewById<AppBarLayout>(R.id.barLayout).addOnOffsetChangedListener(
            AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->
                val alpha = 1.0f - abs((verticalOffset.toFloat() / appBarLayout.totalScrollRange))
                // The alpha is 1 - |offset / totalScrollRange|. With a range of 200 and an offset
                // of -50 it is 1 - 0.25 = 0.75, and it reaches 0 when the bar is fully collapsed
                // at -200.
                appBarLayout.alpha = alpha
            }
        )
        val quickAddTypeExtra = intent.extras?.getSerializable("quickAddType") as? AddEvent.Type
        // as? gives null for a missing or wrongly typed extra, and both cases fall back to
        // MEDICATION.
        val quickAddType = quickAddTypeExtra ?: AddEvent.Type.MEDICATION
        skin = RedesignSkin
        setupFragment(quickAddType)
    }

    override fun onResume() {
        super.onResume()
        updateSaveIcon()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Returning early on an empty array keeps the index 0 reads below in bounds.
        if (permissions.isEmpty()) {
            return
        }
        // Only the first permission is compared, and the voice search flow is launched only when
        // it was granted.
        if (permissions[0] == Manifest.permission.RECORD_AUDIO &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            FlowCoordinator.startForResult(foodVoiceSearchFlow(skin), this, 38)
        }
    }

    override fun getSkinnableChildren(): List<Any> =
        mutableListOf(
            findViewById<View>(R.id.toolbar),
            saveCheckmark,
            addMore
        )

    override fun onSearchModeOff() {
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        toolbar?.visibility = View.VISIBLE
        dateTimeView.visibility = View.VISIBLE
        macroCounterBanner?.visibility = View.VISIBLE
        // The child fragment is only told to leave search mode once it is initialized, because
        // onBackPressed calls this method even when search mode was never turned on.
        if (isChildFragmentInitialized()) {
            childFragment.exitFromSearchMode()
        }
        addScrollFlags()
    }

    override fun onSearchModeOn() {
        // ADJUST_RESIZE applies only while searching. onSearchModeOff restores ADJUST_NOTHING, the
        // mode set in onCreate.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        toolbar?.visibility = View.GONE
        dateTimeView.visibility = View.GONE
        removeScrollFlags()
        macroCounterBanner?.visibility = View.GONE
    }

    override fun addMoreIconClicked() {
        // Intentionally does nothing here
    }

    override fun refreshMenuItem() {
        // Enabled and clickable both follow whether anything is selected, so 0 selected disables
        // the item. invalidateOptionsMenu rebuilds the menu with the new state.
        val selectedItems = numberOfSelectedItems > 0
        menuItemEnabled = selectedItems
        menuItemClickable = selectedItems
        invalidateOptionsMenu()
    }

    override fun onUpdateMacroCounter(item: GKEvent, isAdded: Boolean, autoUpdate: Boolean) {
        updateBottomBanner(item, isAdded, autoUpdate)
    }

    override fun onBackPressed() {
        // Selected items take priority: with 2 selected, the cancel dialog shows even when the
        // override extra is true.
        if (numberOfSelectedItems > 0) {
            showCancelDialog()
        } else if (overrideBackButton) {
            goToSelectAddEventActivity()
        } else {
            super.onBackPressed()
        }
        // Runs on every branch, including when the dialog keeps the activity open, and restores
        // any views hidden by search mode.
        onSearchModeOff()
    }

    private fun updateBottomBanner(item: GKEvent, isAdded: Boolean, autoUpdate: Boolean) {
        // Food items are passed to the banner along with the item itself. Other event types are
        // added or removed without it.
        if (isAdded) {
            if (item is GKFood) {
                macroCounterBanner?.addItem(item, autoUpdate)
            } else {
                macroCounterBanner?.addItem(autoUpdate)
            }
        } else {
            if (item is GKFood) {
                macroCounterBanner?.removeItem(item)
            } else {
                macroCounterBanner?.removeItem()
            }
        }
    }
}
