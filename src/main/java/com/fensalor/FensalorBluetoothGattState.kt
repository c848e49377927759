package com.fensalor

import android.bluetooth.BluetoothGatt
import com.fensalor.ble.FensalorBluetoothPeripheral

/**
 * @exclude
 */
internal sealed interface FensalorBluetoothGattState {
    /**
     * @exclude
     */
    data object Idle : FensalorBluetoothGattState

    /**
     * @exclude
     */
    data class GattEstablished(
        val bluetoothGatt: BluetoothGatt,
        val bluetoothPeripheral: FensalorBluetoothPeripheral
    ) : FensalorBluetoothGattState
}
