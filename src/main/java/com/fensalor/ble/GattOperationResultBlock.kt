/*
 * Invokes action with collector as its receiver, suspending until it returns.
 */
package com.fensalor.ble

import kotlinx.coroutines.flow.FlowCollector

private suspend fun gattOperationResultBlock(
    action: suspend FlowCollector<Any>.() -> Unit,
    collector: FlowCollector<Any>,
) {
    action(collector)
}
