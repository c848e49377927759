/*
 * Builds the devices to offer from a DeviceList: remote entries filtered by their support flags,
 * followed by synthetic entries for test meter types.
 */
@file:JvmName("DeviceListManagerKt")

package com.garvelin.localpersistence

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.models.device.DeviceList
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.GKConfig

fun DeviceList.toDeviceList(context: Context): List<DeviceList.Device> {
    val devices = mutableListOf<DeviceList.Device>()
    this.devices.forEach { device ->
        if (GKConfig.isCro(context)) {
            if (device.researchAndroid == DeviceList.DeviceSupport.SUPPORTED) {
                devices.add(device)
            }
        } else if (device.android == DeviceList.DeviceSupport.SUPPORTED
            || device.uploader == DeviceList.DeviceSupport.SUPPORTED
        ) {
            devices.add(device)
        }
    }

    // A test type is added when it is supported this release or the test-meter preference is on.
    // With the preference on, only TEST_METER qualifies.
    SyncDeviceType.values().forEach { syncDeviceType ->
        if (syncDeviceType.isTestDevice
            && (syncDeviceType.supportedThisRelease || AppPreferences.isTestMeterInRelease(context))
            && (!AppPreferences.isTestMeterInRelease(context)
                    || syncDeviceType === SyncDeviceType.TEST_METER)
        ) {
            val device = DeviceList.Device()
            // The enum name is used as the device name, which searchForType in getByName matches
            // directly.
            device.name = syncDeviceType.toString()
            device.brand = syncDeviceType.manufacturer.getTitle(context)
            device.model = context.getString(syncDeviceType.displayNameResourceId)
            device.types = arrayOf("meter")
            devices.add(device)
        }
    }

    return devices
}
