/*
 * Each collection collects the upstream flow through a GuidFilterCollector, so the given collector
 * receives only events whose config guid matches.
 */
package com.garvelin.logbook.fragment

import com.fensalor.event.FensalorDeviceEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuidFilteredDeviceEvents(
    private val upstream: Flow<FensalorDeviceEvent>,
    private val guid: String
) : Flow<FensalorDeviceEvent> {
    override suspend fun collect(collector: FlowCollector<FensalorDeviceEvent>) {
        upstream.collect(GuidFilterCollector(collector, guid))
    }
}
