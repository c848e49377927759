/*
 * Runs f on a coroutine in the given context after delayMs, with no wait on the first run unless
 * debounceFirst is set. run returns the inherited job unchanged while it is still incomplete and
 * otherwise launches a new coroutine that passes the call's params to f.
 */
package com.garvelin.library.utilities

import com.garvelin.ui.live.LiveRefreshJob
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Debounces the invocation of a callback: while a run is pending, further runs return the pending job
 */
class Debounce<P> (
    private val delayMs: Long = DEFAULT_DELAY,
    coroutineContext: CoroutineContext = Dispatchers.Main,
    debounceFirst: Boolean = false,
    private val f: (Array<out P>) -> Unit
) : LiveRefreshJob<P>(coroutineContext) {

    companion object {
        const val DEFAULT_DELAY = 300L
    }

    /**
     * Starts true only when debounceFirst is false; it is cleared inside the first launched
     * coroutine, so every later launch waits delayMs.
     */
    private var firstRun: Boolean = !debounceFirst

    override fun run(vararg params: P): Job? {
        job?.let { if(!it.isCompleted) return job }

        return CoroutineScope(coroutineContext).launch {
            if (firstRun) {
                firstRun = false
            }
            else delay(delayMs)

            f.invoke(params)
        }
    }
}
