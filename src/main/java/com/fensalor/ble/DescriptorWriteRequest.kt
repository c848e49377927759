/*
 * Starts a write of a byte array to one GATT descriptor and, when the write is refused at the
 * start, hands a fallback event to the waiting collector.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattDescriptor
import com.fensalor.event.BluetoothEvent
import com.fensalor.extensions.compatWriteDescriptor
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.CoroutineScope

internal class DescriptorWriteRequest(
    private val peripheral: FensalorBluetoothPeripheral,
    private val descriptor: BluetoothGattDescriptor,
    private val value: ByteArray,
    private val collector: FlowCollector<BluetoothEvent.DescriptorWritten>,
    private val defaultValue: BluetoothEvent.DescriptorWritten
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // If the write could not be started, no callback will arrive, so emit the default.
        if (!peripheral.bluetoothGatt.compatWriteDescriptor(descriptor, value)) {
            // When the start succeeds, nothing is emitted here, so the collector only learns the
            // outcome from some other source.
            collector.emit(defaultValue)
        }
    }
}
