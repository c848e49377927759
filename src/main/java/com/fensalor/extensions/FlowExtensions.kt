/*
 * Emits a Bluetooth event without suspending; when tryEmit refuses the value, the failure is only
 * logged.
 */
package com.fensalor.extensions

import com.fensalor.FensalorLogger
import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.MutableSharedFlow

internal fun MutableSharedFlow<BluetoothEvent>.tryEmitAndLogOnFailure(value: BluetoothEvent) {
    if (!tryEmit(value)) FensalorLogger.e("Failed to emit: $value")
}
