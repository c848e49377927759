package com.fensalor.ble

import com.fensalor.device.FensalorConnectionType
import com.fensalor.event.FensalorDeviceEvent
import kotlinx.coroutines.flow.FlowCollector

/**
 * We need make intermediate operator work the event is for ble device only.
 */
internal class BleEventFilterCollector<T>(
    private val downstream: FlowCollector<T>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value that is not a FensalorDeviceEvent throws ClassCastException here. Events for
        // non-BLE devices are dropped without notice.
        if ((value as FensalorDeviceEvent).config.fensalorDeviceType.connectionType == FensalorConnectionType.BLE) {
            downstream.emit(value)
        }
    }
}
