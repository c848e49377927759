/*
 * Backs a screen for choosing a USB connector. It keeps only those devices from the flow bundle
 * whose sync type has a cable type, and it saves a USB-C preference when the user continues. If
 * USB-C is not selected, the stored preference stays unchanged rather than being cleared.
 */
package com.garvelin.logbook.viewmodel.sync

import android.content.Context
import androidx.lifecycle.ViewModel
import com.garvelin.data.models.device.DeviceList
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.FlowCoordinator
import app.preferences.AppPreferences

class SelectUsbTypeActivityViewModel(
    val context: Context,
) : ViewModel() {
    var usbCSelected: Boolean = false

    fun continueClicked() {
        if (usbCSelected) {
            AppPreferences.setUsbCNeeded(context, true)
        }
    }

    fun getDeviceList(): List<DeviceList.Device> {
        val deviceList: ArrayList<DeviceList.Device> =
            FlowCoordinator.bundle
                ?.getParcelableArrayList("selectedDevices")
                ?: ArrayList()
        // If the bundle or its list is missing, an empty list is filtered, so the result is empty.
        return this.getDeviceList(deviceList)
    }

    fun getDeviceList(fullDeviceList: List<DeviceList.Device>): List<DeviceList.Device> =
        fullDeviceList.filter { device ->
            val syncDeviceType: SyncDeviceType = SyncDeviceType.fromString(device.name)
            syncDeviceType.cableType != null
        }
}
