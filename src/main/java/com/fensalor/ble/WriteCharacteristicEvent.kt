/*
 * Waits for the first event that ends a characteristic write, merged from the write and connection
 * flows, and returns it or a fallback.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic
import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.flow.merge

internal suspend fun FensalorBluetoothPeripheral.writeCharacteristicEvent(
    charWriteFlow: Flow<Any>,
    connectionFlow: Flow<Any>,
    characteristic: BluetoothGattCharacteristic,
    defaultValue: BluetoothEvent.CharacteristicWritten?
): BluetoothEvent.CharacteristicWritten? {

    // Both sources are collected together, so a disconnect or cancellation can end the wait as
    // well as a write callback.
    val flowResults: Flow<Any> = merge(charWriteFlow, connectionFlow)

    val filteredFlow = WriteCharacteristicFilter(
        peripheral = this,
        upstream = flowResults,
        characteristic =  characteristic
    )


    // A disconnect, a cancellation, or an empty flow all yield defaultValue.
    return when (val event = filteredFlow.firstOrNull()) {
        is BluetoothEvent.CharacteristicWritten -> event
        // unknown, return default
        else -> defaultValue
    }
}
