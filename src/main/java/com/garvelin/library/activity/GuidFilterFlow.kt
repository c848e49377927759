package com.garvelin.library.activity

import com.fensalor.event.FensalorDeviceEvent
import flow.Flow
import flow.FlowCollector

class GuidFilterFlow(
    private val upstream: Flow<FensalorDeviceEvent>,
    private val guid: String
) : Flow<FensalorDeviceEvent> {

    /**
     * Each collect wraps its own collector, so the filter runs once per subscriber.
     */
    override suspend fun collect(collector: FlowCollector<FensalorDeviceEvent>) {
        upstream.collect(GuidFilterCollector(collector, guid))
    }
}
