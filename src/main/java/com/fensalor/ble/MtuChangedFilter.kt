/*
 * Routes every value of its source through MtuChangedFilterCollector for the given peripheral, so
 * the downstream receives only what that collector forwards.
 */
package com.fensalor.ble

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class MtuChangedFilter(
    private val source: Flow<Any?>,
    private val peripheral: FensalorBluetoothPeripheral
) : Flow<Any?> {
    override suspend fun collect(collector: FlowCollector<Any?>) {
        source.collect(
            MtuChangedFilterCollector(
                downstream = collector,
                peripheral = peripheral
            )
        )
    }
}
