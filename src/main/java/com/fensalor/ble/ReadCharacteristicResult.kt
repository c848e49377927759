/*
 * Merges two shared flows and returns the first event that the read filter lets through.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.SharedFlow

import com.fensalor.event.BluetoothEvent

// Waits for the matching read event; anything else falls back to defaultEvent.
private suspend fun readCharacteristicResult(
    defaultEvent: BluetoothEvent.CharacteristicRead,
    peripheral: FensalorBluetoothPeripheral,
    characteristic: BluetoothGattCharacteristic,
    first: SharedFlow<*>,
    second: SharedFlow<*>,
): BluetoothEvent.CharacteristicRead {
    // A disconnect or extraction-canceled event fails the cast and gives defaultEvent; with no
    // passing event the call keeps suspending, because shared flows never complete.
    return (CharacteristicReadFilter(merge(first, second), peripheral, characteristic)
        .firstOrNull() as? BluetoothEvent.CharacteristicRead)
        ?: defaultEvent
}
