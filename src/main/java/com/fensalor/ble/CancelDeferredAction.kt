/*
 * Wraps a Deferred as a no-argument callback that cancels it when invoked.
 */
package com.fensalor.ble

import kotlinx.coroutines.Deferred

internal class CancelDeferredAction<T>(private val deferred: Deferred<T>) : () -> Unit {

    override fun invoke() {
        deferred.cancel()
    }
}
