package com.fensalor.ble

import com.fensalor.device.FensalorBaseDevice

internal suspend fun FensalorBluetoothDevice.runActionIfShouldDisconnect(
    baseDevice: FensalorBaseDevice,
    action: suspend () -> Unit
) {
    // The action is skipped only when autoconnect is allowed and the device is persisted.
    if (closeOnDisconnect) {
        action()
    } else if (shouldAutoConnect(baseDevice.currentDevice)) {
        // Allowed to do autoconnect: only run the action for devices that are not persisted
        if (!isPersisted(baseDevice.currentDevice)) {
            action()
        }
    } else {
        action()
    }
}
