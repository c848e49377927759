/*
 * Wraps an upstream flow so that a collector sees only reads of one characteristic, plus
 * disconnect and extraction-canceled events.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class CharacteristicReadFilter<T>(
    private val upstream: Flow<T>,
    val peripheral: FensalorBluetoothPeripheral,
    val characteristic: BluetoothGattCharacteristic,
) : Flow<T> {

    override suspend fun collect(collector: FlowCollector<T>) {
        // Each collect call builds a new filtering collector around the caller's collector, and
        // the upstream is collected only then.
        upstream.collect(CharacteristicReadFilterCollector(collector, peripheral, characteristic))
    }
}
