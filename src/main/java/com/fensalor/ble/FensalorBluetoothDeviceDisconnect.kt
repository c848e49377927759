package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.extensions.isDeviceConnected

internal fun FensalorBluetoothDevice.disconnectDevice(shouldClose: Boolean) {
    closeOnDisconnect = shouldClose
    // Connection state is read before gatt.disconnect(), since it decides whether close() must run
    // right away.
    val state = bluetoothManager.isDeviceConnected(bluetoothDevice)
    FensalorLogger.d("disconnect bluetooth device\n$currentDevice\nclose on disconnect: $shouldClose\nstate: $state")
    runGattOperation { gatt, _ ->
        gatt.disconnect()
    }
    // Nothing will report the disconnect if the device was not connected, so close right away
    if (!state) {
        close()
    }
}
