/*
 * Starts a characteristic read on the I/O scope without waiting for it to finish.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.flow.FlowCollector

import com.fensalor.event.BluetoothEvent

import kotlinx.coroutines.launch

// Emits the default event when the read could not be started.
private fun FensalorBluetoothPeripheral.readCharacteristicBlock(
    characteristic: BluetoothGattCharacteristic,
    defaultEvent: BluetoothEvent.CharacteristicRead,
    collector: FlowCollector<BluetoothEvent.CharacteristicRead>,
) {
    // The launch lets this function return at once, so a successful read's value arrives later as
    // an event rather than through this call.
    ioScope.launch {
        bluetoothGatt
            .readCharacteristic(characteristic)
            .let { success ->
                if (!success) {
                    collector.emit(defaultEvent)
                }
            }
    }
}
