/*
 * Passes downstream only disconnect state changes, extraction-canceled events and MTU changes;
 * every other value is dropped.
 */
package com.fensalor.ble

import kotlinx.coroutines.flow.FlowCollector

import com.fensalor.event.BluetoothEvent

internal class MtuChangedFilterCollector<T>(
    private val downstream: FlowCollector<T>,
    val peripheral: FensalorBluetoothPeripheral,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every MtuChanged event passes, whatever its contents.
        if (
            peripheral.isDisconnectedStateChange(value) ||
            peripheral.isExtractionCanceledEvent(value) ||
            value is BluetoothEvent.MtuChanged
        ) {
            downstream.emit(value)
        }
    }
}
