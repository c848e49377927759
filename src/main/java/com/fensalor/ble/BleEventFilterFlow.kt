package com.fensalor.ble

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * We need make intermediate operator work the event is for ble device only.
 */
internal class BleEventFilterFlow<T>(
    private val upstream: Flow<T>
) : Flow<T> {
    /**
     * Every collect wraps its own collector, so only BLE events reach it.
     */
    override suspend fun collect(collector: FlowCollector<T>) {
        upstream.collect(BleEventFilterCollector(collector))
    }
}
