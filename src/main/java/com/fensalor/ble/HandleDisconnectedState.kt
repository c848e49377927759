/*
 * Callable object that ignores the GATT handle and records STATE_DISCONNECTED as the given
 * peripheral's connected state.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothProfile

internal object HandleDisconnectedState : (BluetoothGatt, FensalorBluetoothPeripheral) -> Unit {
    override fun invoke(bluetoothGatt: BluetoothGatt, peripheral: FensalorBluetoothPeripheral) =
        peripheral.updateConnectedState(BluetoothProfile.STATE_DISCONNECTED)
}
