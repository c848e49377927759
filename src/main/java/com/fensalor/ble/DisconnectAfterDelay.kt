package com.fensalor.ble

import kotlinx.coroutines.delay

internal suspend fun FensalorBluetoothDevice.disconnectAfterDelay(directClose: Boolean) {
    // Short pause before closing or disconnecting
    delay(500L)
    // directClose calls close(); otherwise disconnect(true) runs after the same pause.
    if (directClose) {
        close()
    } else {
        disconnect(true)
    }
}
