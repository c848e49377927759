/*
 * Adapts a source flow so that collecting it yields only the values that
 * DescriptorWrittenCollector lets through for one descriptor.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class DescriptorWrittenFilter(
    private val source: Flow<Any?>,
    private val peripheral: FensalorBluetoothPeripheral,
    private val descriptor: BluetoothGattDescriptor
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        // Each call to collect starts a fresh collection of the source, wrapped in its own filter.
        source.collect(
            DescriptorWrittenCollector(
                collector = collector,
                peripheral = peripheral,
                descriptor = descriptor
            )
        )
    }
}
