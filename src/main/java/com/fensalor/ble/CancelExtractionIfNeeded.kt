package com.fensalor.ble

import com.fensalor.device.FensalorBaseDevice

/**
 * Cancels any running extraction for the given device.
 */
internal suspend fun FensalorBluetoothDevice.cancelExtractionIfNeeded(baseDevice: FensalorBaseDevice) {
    // Cancellation is keyed by the current device's guid, not by the base device object.
    extractionHandler.cancelExtraction(baseDevice.currentDevice.guid)
}
