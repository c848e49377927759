/*
 * Stateless callback taking a GATT handle and a peripheral; it clears only the peripheral's
 * notifications channel.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt

internal object ClearBluetoothPeripheralNotificationsChannel : (
    BluetoothGatt,
    FensalorBluetoothPeripheral,
) -> Unit {

    override fun invoke(gatt: BluetoothGatt, bluetoothPeripheral: FensalorBluetoothPeripheral) {
        bluetoothPeripheral.clearNotificationsChannel()
    }
}
