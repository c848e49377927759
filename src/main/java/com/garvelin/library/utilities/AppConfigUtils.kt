/*
 * Narrows the device list to what should be displayed. When all devices are available, only the
 * Hedia cloud entry is dropped. Otherwise a device is kept only if its sync type is in
 * availableDeviceIds.
 */
package com.garvelin.library.utilities

import com.garvelin.config.AppConfig
import com.garvelin.data.models.device.DeviceList
import com.garvelin.syncdevicetypes.SyncDeviceType

fun AppConfig.DevicesFeatures.filterDeviceListToDisplay(list: List<DeviceList.Device>): List<DeviceList.Device> {
    val result = arrayListOf<DeviceList.Device>()

    if (allDevicesAvailable) {
        list.forEach { device ->
            // Filter out Hedia cloud
            if (device.nameAndroid != SyncDeviceType.HEDIA_CLOUD.toString()) {
                result.add(device)
            }
        }
    } else {
        // If nameAndroid maps to NO_METER, the type is resolved again from name instead. A device
        // that still resolves to NO_METER is skipped.
        list.forEach { device ->
            val deviceName = SyncDeviceType.fromString(device.nameAndroid).let { syncType ->
                if (syncType == SyncDeviceType.NO_METER) null else syncType
            } ?: SyncDeviceType.fromString(device.name)

            if (deviceName != SyncDeviceType.NO_METER) {
                if (SyncDeviceType.fromListOfStrings(availableDeviceIds).contains(deviceName)) {
                    result.add(device)
                }
            }
        }
    }

    return result
}
