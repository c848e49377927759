/*
 * Stateless callback that closes the given peripheral; the GATT argument passed alongside it is
 * not read.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt

internal object PeripheralCloser : (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit {

    override fun invoke(gatt: BluetoothGatt, bluetoothPeripheral: FensalorBluetoothPeripheral) {
        bluetoothPeripheral.close()
    }
}
