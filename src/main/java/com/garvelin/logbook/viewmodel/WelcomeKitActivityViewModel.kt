/*
 * Decides on setup whether to place a hardware order for the welcome kit, and provides a
 * device-list-based way to build and send that order. setup stores the launch Intent and calls
 * executeProductOrderTask, which does nothing unless a subclass overrides it.
 * executeProductOrderTaskGarvelin fetches or downloads the device list. It then resolves the
 * Intent's "deviceType" names to device types and submits a GKProductOrderTask with the matching
 * device and variant ids. Because getSelectedDevices reads the lateinit intent, setup must run
 * before any order is built from the Intent.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.garvelin.data.models.DeviceInformation
import com.garvelin.data.models.device.DeviceList
import com.garvelin.library.servertasks.user.GKProductOrderTask
import com.garvelin.library.servertasks.user.PostProductOrderTask
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

open class WelcomeKitActivityViewModel(private val context: Context) : ViewModel(), KoinComponent {

    private val postProductOrderTask: PostProductOrderTask by inject()

    private lateinit var intent: Intent

    /**
     * An order is attempted when the Intent has no extras, or when it has extras but the stored
     * enrollment data or its shopifyOrderDetails is null; otherwise nothing is ordered.
     */
    fun setup(intent: Intent, productOrderListener: ApiListener<Void>) {
        this.intent = intent
        if (intent.extras == null) {
            executeProductOrderTask(productOrderListener)
        } else if (AppPreferences.getGenericEnrollmentData(context) == null ||
                AppPreferences.getGenericEnrollmentData(context)!!.shopifyOrderDetails == null) {
            executeProductOrderTask(productOrderListener)
        }
    }

    /**
     * Returns 0 here; subclasses can override it to supply their own drawable.
     */
    open fun getImageDrawable(): Int {
        return 0
    }

    fun getImageDrawableGarvelin(): Int {
        return R.drawable.welcome_kit
    }

    // No-op by default; subclasses may override.
    open fun executeProductOrderTask(productOrderListener: ApiListener<Void>) {
    }

    /**
     * Always stores false for the hardware flag, whatever the selection was.
     */
    fun updateHasHardwareAlready() {
        AppPreferences.setHasHardware(context, false)
    }

    /**
     * Errors from fetching the device list are forwarded to productOrderListener. On success the
     * same listener is handed to GKProductOrderTask, so the caller receives the order result
     * rather than the device list.
     */
    fun executeProductOrderTaskGarvelin(productOrderListener: ApiListener<Void>) {
        DeviceListManager.getOrDownload(context, object : ApiListener<DeviceList>() {

            override fun onPreExecute() {}

            override fun onSuccess(deviceList: DeviceList) {

                val device = DeviceInformation.collect(context)
                val selectedDevices = getSelectedDevices()
                val productVariantIds = ArrayList<Long>()
                val deviceIds = ArrayList<String>()

                // Only devices that require hardware and whose name matches an entry in the device
                // list count. For example, two selected devices sharing one variant add two device
                // ids but only one variant id.
                for (selectedDevice in selectedDevices) {
                    if (selectedDevice.isHardwareRequired) {
                        val productId = deviceList.getForName(selectedDevice.toString())

                        if (productId != null) {
                            deviceIds.add(productId.id)

                            if (!productVariantIds.contains(productId.productVariantId)) {
                                productVariantIds.add(productId.productVariantId)
                            }
                        }
                    }
                }

                GKProductOrderTask(
                    context,
                    device.os,
                    productVariantIds,
                    deviceIds
                ).execute(productOrderListener)
            }

            override fun onError(t: Throwable?) {
                productOrderListener.onError(t)
            }
        })
    }

    /**
     * Names that DeviceListManager cannot resolve are dropped by filterNotNull, and a missing
     * extra yields an empty list.
     */
    private fun getSelectedDevices(): List<SyncDeviceType> {
        val derivedDevices = intent.getStringArrayExtra("deviceType") ?: arrayOf<String>()

        return derivedDevices.map { DeviceListManager.getByName(context, it) }.filterNotNull()
    }

    /**
     * Maps each product constant to its string code, which getValue returns.
     */
    private enum class ProductType(private val productType: String) {
        METERSYNC_BLUE("msb"),
        MICRO_TO_MINI("micro_to_mini_otg"),
        MICRO_TO_MICRO("micro_to_micro_otg"),
        MICRO_TO_FEMALE("micro_to_female_otg"),
        USB_C_ADAPTER("usb_c_to_micro");

        fun getValue(): String {
            return productType
        }
    }
}
