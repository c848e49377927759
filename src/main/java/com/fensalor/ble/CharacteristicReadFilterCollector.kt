/*
 * Passes a value downstream only if it is a disconnect state change, an extraction-canceled event,
 * or a read of the target characteristic; every other value is dropped.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.flow.FlowCollector

import com.fensalor.event.BluetoothEvent

internal class CharacteristicReadFilterCollector<T>(
    val downstream: FlowCollector<T>,
    val peripheral: FensalorBluetoothPeripheral,
    val characteristic: BluetoothGattCharacteristic,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The read match compares UUIDs only, not characteristic instances.
        if (
            peripheral.isDisconnectedStateChange(value) ||
            peripheral.isExtractionCanceledEvent(value) ||
            (value is BluetoothEvent.CharacteristicRead &&
                value.characteristic.uuid == characteristic.uuid)
        ) {
            downstream.emit(value)
        }
    }
}
