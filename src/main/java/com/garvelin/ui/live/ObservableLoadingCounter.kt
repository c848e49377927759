package com.garvelin.ui.live

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * A counter which reports the loading status of its loaders.
 *
 * Each state update is observed using [getObservable] which is a flow that emits
 * `true` when something is being loaded and `false` otherwise
 */
public class ObservableLoadingCounter {

    private val count = AtomicInteger()
    private val loadingState = MutableStateFlow(count.get())

    public fun addLoader() {
        synchronized(count) { loadingState.value = count.incrementAndGet() }
    }

    /**
     * The count has no floor at zero: after an extra remove and then an add, the count is 0 and
     * reports false.
     */
    public fun removeLoader() {
        synchronized(count) { loadingState.value = count.decrementAndGet() }
    }

    public fun getObservable(): Flow<Boolean> {
        // Counts of 1, 2, 1 emit true once.
        return loadingState.map { it > 0 }.distinctUntilChanged()
    }
}
