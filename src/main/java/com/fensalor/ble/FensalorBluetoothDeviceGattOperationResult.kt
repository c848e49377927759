/*
 * Runs the action with the enclosing flow collector as receiver, so the action can emit events.
 */
package com.fensalor.ble

import com.fensalor.event.BluetoothEvent
import kotlinx.coroutines.flow.FlowCollector

internal suspend inline fun FlowCollector<BluetoothEvent>.gattOperationAction(
    crossinline action: suspend FlowCollector<BluetoothEvent>.() -> Unit,
) {
    action()
}
