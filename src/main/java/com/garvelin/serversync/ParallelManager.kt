package com.garvelin.serversync

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.awaitAll

object ParallelManager {
    /**
     * awaitAll fails on the first failed task, so onComplete then never runs.
     */
    suspend fun execute(tasks: Collection<Deferred<Any>>, onComplete: (() -> Unit)? = null) {
        // Wait for all tasks. Order is not respected
        tasks.awaitAll()
        // Run on complete
        onComplete?.let { it() }
    }
}
