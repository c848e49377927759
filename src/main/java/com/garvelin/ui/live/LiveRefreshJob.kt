/*
 * Wraps a refresh action that starts work in a coroutine. invoke stores the Job that run returns,
 * and cancel stops and clears it.
 */
package com.garvelin.ui.live

import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

abstract class LiveRefreshJob<P>(val coroutineContext: CoroutineContext) {
    protected var job: Job? = null

    fun cancel() {
        job?.cancel()
        job = null
    }

    fun invoke(vararg params: P) {
        job = run(*params)
    }

    abstract fun run(vararg params: P): Job?
}
