/*
 * Runs the given suspending block in the caller's scope and suspends until it finishes.
 */
package com.fensalor.ble

import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.runCreateJob(createJob: suspend CoroutineScope.() -> Unit) {
    createJob()
}
