package com.fensalor.ble

import android.bluetooth.BluetoothGattDescriptor
import bj.B
import bj.t
import bj.y_2
import com.fensalor.event.BluetoothEvent

internal class DescriptorWrittenSelector(
    private val defaultValue: BluetoothEvent.DescriptorWritten,
    private val peripheral: FensalorBluetoothPeripheral,
    private val descriptor: BluetoothGattDescriptor
) {
    /**
     * Never returns null despite the nullable type: any result that is not DescriptorWritten, such
     * as a forwarded disconnect, becomes defaultValue.
     */
    suspend operator fun invoke(
        producer: y_2<*>,
        extractor: y_2<*>
    ): BluetoothEvent.DescriptorWritten? {
        val source = B(producer, extractor)
        // Anything that is not a descriptor write (e.g. a disconnect) resolves to the default value.
        return DescriptorWrittenFilter(
            source = source,
            peripheral = peripheral,
            descriptor = descriptor
        ).t() as? BluetoothEvent.DescriptorWritten ?: defaultValue
    }
}
