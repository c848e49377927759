package com.fensalor.ble

import com.fensalor.event.FensalorDeviceOperationRequest

/**
 * Find the relative function to do the manual sync, update and so on according changed [FensalorDeviceOperationRequest].
 */
internal suspend fun BluetoothDeviceHandler.performDeviceOperation(request: FensalorDeviceOperationRequest) {
    // Each request subtype goes to its own handler, and this call suspends until that handler
    // returns.
    when (request) {
        is FensalorDeviceOperationRequest.SyncDevice -> manualSync(request)
        is FensalorDeviceOperationRequest.UpdateOperation -> updateOperation(request)
        is FensalorDeviceOperationRequest.AbortSyncDevice -> abortSync(request)
    }
}
