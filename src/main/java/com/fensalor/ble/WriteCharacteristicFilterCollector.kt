/*
 * Wraps a downstream collector and forwards only disconnect state changes, canceled extraction
 * events, and CharacteristicWritten events for the watched characteristic, dropping everything
 * else.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.FlowCollector

internal class WriteCharacteristicFilterCollector<T>(
    private val collector: FlowCollector<T>,
    private val peripheral: FensalorBluetoothPeripheral,
    private val characteristic: BluetoothGattCharacteristic
) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        when {
            // Checked before the type test, so these pass whatever their type.
            peripheral.isDisconnectedStateChange(value) -> collector.emit(value)
            peripheral.isExtractionCanceledEvent(value) -> collector.emit(value)
            value is BluetoothEvent.CharacteristicWritten -> {
                // Matched by UUID alone, so any characteristic sharing that UUID passes.
                if (value.characteristic.uuid == characteristic.uuid) {
                    collector.emit(value)
                }
            }
        }
    }
}
