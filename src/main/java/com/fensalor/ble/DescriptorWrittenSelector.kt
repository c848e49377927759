/*
 * Waits for the outcome of one descriptor write by merging two shared flows, filtering them for
 * this descriptor and taking the first value that passes.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattDescriptor
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.SharedFlow
import com.fensalor.event.BluetoothEvent

internal class DescriptorWrittenSelector(
    private val defaultValue: BluetoothEvent.DescriptorWritten,
    private val peripheral: FensalorBluetoothPeripheral,
    private val descriptor: BluetoothGattDescriptor
) {
    suspend operator fun invoke(
        producer: SharedFlow<*>,
        extractor: SharedFlow<*>
    ): BluetoothEvent.DescriptorWritten? {
        // A SharedFlow never completes, so firstOrNull suspends until the filter passes one value
        // and then stops collecting both flows.
        val source = merge(producer, extractor)
        // Anything that is not a descriptor write (e.g. a disconnect) resolves to the default value.
        return DescriptorWrittenFilter(
            source = source,
            peripheral = peripheral,
            descriptor = descriptor
        ).firstOrNull() as? BluetoothEvent.DescriptorWritten ?: defaultValue
    }
}
