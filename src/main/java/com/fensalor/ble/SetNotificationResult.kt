/*
 * Hands a descriptor write result, with its fallback event, to notifyDescriptorWritten for the
 * given collector.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattDescriptor
import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

internal suspend fun FensalorBluetoothPeripheral.setNotificationResult(
    descriptor: BluetoothGattDescriptor,
    value: ByteArray,
    collector: FlowCollector<Any>,
    defaultValue: BluetoothEvent.DescriptorWritten
) {
    // Launched in ioScope, so this returns without waiting for delivery to finish.
    ioScope.launch {
        notifyDescriptorWritten(descriptor, value, collector, defaultValue)
    }
}
