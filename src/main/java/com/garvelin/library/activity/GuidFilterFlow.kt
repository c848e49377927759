/*
 * Wraps an upstream event flow so collectors receive only events whose config GUID matches. Each
 * collect call wraps its collector in a GuidFilterCollector.
 */
package com.garvelin.library.activity

import com.fensalor.event.FensalorDeviceEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class GuidFilterFlow(
    private val upstream: Flow<FensalorDeviceEvent>,
    private val guid: String
) : Flow<FensalorDeviceEvent> {

    override suspend fun collect(collector: FlowCollector<FensalorDeviceEvent>) {
        upstream.collect(GuidFilterCollector(collector, guid))
    }
}
