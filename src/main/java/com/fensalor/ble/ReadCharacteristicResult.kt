package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic

import bj.B
import bj.t
import bj.y_2

import com.fensalor.event.BluetoothEvent

// Waits for the matching read event; anything else falls back to defaultEvent.
private suspend fun readCharacteristicResult(
    defaultEvent: BluetoothEvent.CharacteristicRead,
    peripheral: FensalorBluetoothPeripheral,
    characteristic: BluetoothGattCharacteristic,
    first: y_2<*>,
    second: y_2<*>,
): BluetoothEvent.CharacteristicRead {
    // Disconnect and cancellation events also pass the filter. They fail the cast, so they yield
    // defaultEvent.
    return (CharacteristicReadFilter(first.B(second), peripheral, characteristic)
        .t() as? BluetoothEvent.CharacteristicRead)
        ?: defaultEvent
}
