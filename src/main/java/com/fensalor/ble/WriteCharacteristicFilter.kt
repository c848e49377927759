/*
 * Cold Flow that routes upstream through WriteCharacteristicFilterCollector, so collectors see
 * only events relevant to a write on one characteristic.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothGattCharacteristic
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class WriteCharacteristicFilter(
    private val upstream: Flow<Any>,
    private val peripheral: FensalorBluetoothPeripheral,
    private val characteristic: BluetoothGattCharacteristic
) : Flow<Any> {
    /**
     * Upstream is collected anew on each call, with a fresh filtering collector.
     */
    override suspend fun collect(collector: FlowCollector<Any>) {
        upstream.collect(WriteCharacteristicFilterCollector(collector, peripheral, characteristic))
    }
}
