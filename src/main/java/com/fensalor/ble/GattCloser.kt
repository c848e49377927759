package com.fensalor.ble

import android.bluetooth.BluetoothGatt

/**
 * Closes the GATT connection once the event handler grants the required permission.
 */
internal class GattCloser(private val device: FensalorBluetoothDevice) :
    (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit {
    override fun invoke(bluetoothGatt: BluetoothGatt, bluetoothPeripheral: FensalorBluetoothPeripheral) {
        // The close goes through the event handler's permission check, unlike PeripheralCloser.
        device.eventHandler.checkAndExecuteActionIfPermission {
            bluetoothGatt.close()
        }
    }
}
