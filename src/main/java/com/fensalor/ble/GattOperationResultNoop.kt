/*
 * Takes a collector and returns without emitting anything to it.
 */
package com.fensalor.ble

import kotlinx.coroutines.flow.FlowCollector

private suspend fun gattOperationResultNoop(collector: FlowCollector<Any>) {
}
