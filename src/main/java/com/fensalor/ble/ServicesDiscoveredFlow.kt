/*
 * Flow wrapper that passes on only the ServicesDiscovered events from an upstream BluetoothEvent
 * flow and drops every other event type.
 */
package com.fensalor.ble

import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ServicesDiscoveredFlow(
    private val upstream: Flow<@JvmSuppressWildcards BluetoothEvent>,
) : Flow<@JvmSuppressWildcards BluetoothEvent.ServicesDiscovered> {
    override suspend fun collect(collector: FlowCollector<BluetoothEvent.ServicesDiscovered>) {
        upstream.collect { event ->
            if (event is BluetoothEvent.ServicesDiscovered) {
                // Collection goes on after a match; a downstream firstOrNull stops it after the
                // first match.
                collector.emit(event)
            }
        }
    }
}
