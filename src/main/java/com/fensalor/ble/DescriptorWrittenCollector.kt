/*
 * Wraps a flow collector so that only events relevant to one descriptor write reach it, and drops
 * every other value without notice.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.FlowCollector

internal class DescriptorWrittenCollector<T : Any?>(
    private val collector: FlowCollector<T>,
    private val peripheral: FensalorBluetoothPeripheral,
    private val descriptor: BluetoothGattDescriptor
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Pass disconnects and cancellations through, plus a successful write of this exact descriptor.
        if (
            peripheral.isDisconnectedStateChange(value) ||
            peripheral.isExtractionCanceledEvent(value) ||
            value is BluetoothEvent.DescriptorWritten && value.status == BluetoothGatt.GATT_SUCCESS &&
            value.descriptor.characteristic.uuid == descriptor.characteristic.uuid &&
            value.descriptor.uuid == descriptor.uuid
        ) {
            // The match needs both the descriptor UUID and its characteristic's UUID, so the same
            // descriptor under another characteristic is dropped, as is any write whose status is
            // not success.
            collector.emit(value)
        }
    }
}
