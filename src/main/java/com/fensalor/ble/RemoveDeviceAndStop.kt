package com.fensalor.ble

import com.fensalor.device.FensalorDeviceType

/**
 * Clear and stop the device with the guid, then remove it from the repository.
 *
 * @param deviceType device type whose specification is used to stop the device.
 * @param guid device guid to use for delete.
 *
 */
internal suspend fun BluetoothDeviceHandler.removeDeviceAndStop(
    deviceType: FensalorDeviceType,
    guid: String
) {
    val deviceSpec = deviceType.specification
    // The device is stopped before it is removed, so if stopping throws, the repository entry
    // remains.
    clearAndStopDevice(guid, deviceSpec)
    deviceRepository.removeDevice(guid)
}
