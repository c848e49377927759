package com.fensalor.ble

import android.bluetooth.BluetoothProfile
import com.fensalor.FensalorLogger

/**
 * Logs whether the device is already connected over GATT or a new connection is
 * being made, then calls [connectDevice] in either case.
 */
internal class ConnectAction(private val device: FensalorBluetoothDevice) : () -> Unit {
    override fun invoke() {
        // This asks the system for the device's GATT connection state; the result only chooses the
        // log message.
        if (device.bluetoothManager.getConnectionState(device.bluetoothDevice, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED) {
            FensalorLogger.d("DEVICE ALREADY CONNECTED...: ${device.currentDevice.guid}")
        } else {
            FensalorLogger.d("NEW CONNECTION: ${device.currentDevice.guid}")
        }
        device.connectDevice()
    }
}
