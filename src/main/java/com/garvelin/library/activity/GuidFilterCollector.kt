package com.garvelin.library.activity

import com.fensalor.event.FensalorDeviceEvent
import kotlinx.coroutines.flow.FlowCollector

// Passes on only the events whose device config has the given GUID
class GuidFilterCollector(private val downstream: FlowCollector<FensalorDeviceEvent>, private val guid: String) :
    FlowCollector<FensalorDeviceEvent> {

    override suspend fun emit(value: FensalorDeviceEvent) {
        // Exact string match; an event whose config guid is null never passes.
        if (value.config.guid == guid)
            downstream.emit(value)
    }
}
