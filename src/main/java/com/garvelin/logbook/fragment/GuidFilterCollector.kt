/*
 * Forwards a value to the downstream collector only when its config guid equals the given guid,
 * and drops every other value.
 */
package com.garvelin.logbook.fragment

import com.fensalor.event.FensalorDeviceEvent
import kotlinx.coroutines.flow.FlowCollector

class GuidFilterCollector<T : FensalorDeviceEvent>(
    private val downstream: FlowCollector<T>,
    private val guid: String
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        if (value.config.guid == guid) {
            downstream.emit(value)
        }
    }
}
