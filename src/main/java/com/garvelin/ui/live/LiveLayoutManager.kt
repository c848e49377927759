/*
 * Ties a group of layouts to a LifecycleOwner and adds refresh scheduling, caching and
 * lifecycle-driven reloads. The Builder configures a private manager directly. build wires the
 * group's success callback to the cache and the post-refresh block, then picks either a debounced
 * refresh job or a coroutine refresh job. refresh cancels the active job, shows any cached data,
 * remembers the parameters and starts the job. Lifecycle events reuse the remembered parameters to
 * refresh again, or they cancel the job.
 */
package com.garvelin.ui.live

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import com.garvelin.library.utilities.Debounce
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class LiveLayoutManager<D, P> private constructor(owner: LifecycleOwner) : LifecycleObserver {
    class Builder<D, P>(private val owner: LifecycleOwner) {
        private val manager = LiveLayoutManager<D, P>(owner)

        private var debouncedDelay: Long? = null

        /**
         * Forwarded to the group at once, so the group already has a source when the first refresh
         * runs.
         */
        var dataSource: LiveDataSource<D, P>? = null
            set(value) {
                manager.group.dataSource = value
                field = value
            }

        fun after(block: (data: D?) -> Unit) {
            manager.postRefreshBlock = block
        }

        fun build(): LiveLayoutManager<D, P> {
            manager.group.successCallback = { res ->
                val data = res.data

                when (manager.cachingPolicy) {
                    // STATIC stores the data in the companion map under the owner's class name.
                    // Every manager whose owner has the same class shares that entry, while
                    // INSTANCE keeps the data in this manager only.
                    CachingPolicy.STATIC -> LiveLayoutManager.staticCache[manager.cacheKey] = data
                    CachingPolicy.INSTANCE -> manager.cachedData = data
                    else -> { /* do nothing */ }
                }

                manager.postRefreshBlock?.invoke(data)
            }

            // Runs the group refresh and then calls the post-refresh block at once with whatever
            // is cached at that moment. The fresh data arrives later through the success callback,
            // which calls the block again.
            val refreshBlock: (params: Array<out P>) -> Unit = { params ->
                manager.group.refresh(owner, *params)

                manager.postRefreshBlock?.invoke(getCached())
            }

            val debouncedDelay = debouncedDelay

            if (debouncedDelay != null) {
                // With a delay set, Debounce wraps the block. Otherwise each invoke launches the
                // block in a new coroutine on the main dispatcher and returns its Job, so cancel
                // can stop it.
                manager.refreshBlock = Debounce(debouncedDelay, f = refreshBlock)
            } else {
                manager.refreshBlock = object : LiveRefreshJob<P>(Dispatchers.Main) {
                    override fun run(vararg params: P): Job? {
                        return CoroutineScope(coroutineContext).launch {
                            refreshBlock(params)
                        }
                    }
                }
            }

            return manager
        }

        fun cache(copyByRef: Boolean = true) {
            manager.cachingPolicy = if (copyByRef) CachingPolicy.STATIC else CachingPolicy.INSTANCE
        }

        fun cancelOnStop() {
            manager.cancelOnStop = true
        }

        fun debounced(delay: Long = 300) {
            debouncedDelay = delay
        }

        /**
         * Reads the instance field only under INSTANCE. NONE and STATIC both read the static map,
         * where a missing key gives null.
         */
        fun getCached(): D? {
            val result = when (manager.cachingPolicy) {
                CachingPolicy.INSTANCE -> manager.cachedData
                else -> LiveLayoutManager.staticCache[manager.cacheKey]
            }

            @Suppress("UNCHECKED_CAST")
            return result as? D
        }

        fun onFailure(block: (error: LiveResult<D>) -> Unit) {
            manager.group.failureCallback = block
        }

        fun onLoading(block: () -> Unit) {
            manager.group.loadingCallback = block
        }

        fun refreshOnCreate() {
            manager.refreshOnCreate = true
        }

        fun refreshOnResume() {
            manager.refreshOnResume = true
        }

        operator fun LiveLayout<D, P>?.unaryPlus() {
            if (this != null) {
                manager.addLayout(this)
            }
        }
    }

    private enum class CachingPolicy {
        NONE,
        INSTANCE,
        STATIC
    }

    private var activeJob: LiveRefreshJob<P>? = null

    private var refreshBlock: LiveRefreshJob<P>? = null

    private val cacheKey = owner.javaClass.toString()

    var cachedData: D? = null
        private set

    private val group = LiveLayoutGroup<D, P>()

    private var cachingPolicy = CachingPolicy.NONE

    private var cancelOnStop = false

    private var postRefreshBlock: ((data: D?) -> Unit)? = null

    private var refreshOnCreate = false

    private var refreshOnResume = false

    private var lastParams: Array<out P>? = null

    init {
        owner.lifecycle.addObserver(this)
    }

    /**
     * Renders cached data synchronously before the new load starts. It then removes this owner
     * class's static entry, which the next success refills under STATIC.
     */
    private fun refreshFromCache() {
        @Suppress("UNCHECKED_CAST")
        val cached = if (cachingPolicy == CachingPolicy.INSTANCE) {
            cachedData
        } else {
            staticCache[cacheKey] as D?
        }

        staticCache.remove(cacheKey)

        if (cached != null) {
            group.layouts.forEach {
                it.renderData(cached)
            }

            postRefreshBlock?.invoke(cached)
        }
    }

    /**
     * Does nothing until refresh has been called once, because lastParams starts as null.
     */
    private fun refreshWithLastParams() {
        lastParams?.let {
            refresh(*it)
        }
    }

    /**
     * activeJob is the same object as refreshBlock, so cancel reaches the job this call starts.
     */
    private fun runRefreshBlock(params: Array<out P>) {
        activeJob = refreshBlock
        refreshBlock?.invoke(*params)
    }

    internal fun addLayout(layout: LiveLayout<D, P>) {
        group.layouts.add(layout)
    }

    fun cancel() {
        activeJob?.cancel()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    fun onCreate() {
        if (refreshOnCreate) {
            refreshWithLastParams()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        cancel()
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        if (refreshOnResume) {
            refreshWithLastParams()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        if (cancelOnStop) {
            cancel()
        }
    }

    fun refresh(vararg params: P) {
        // Cancelling first stops any running coroutine before cached data is shown and a new load
        // begins.
        cancel()

        if (cachingPolicy != CachingPolicy.NONE) {
            refreshFromCache()
        }

        lastParams = params

        runRefreshBlock(params)
    }

    companion object {
        private val staticCache = mutableMapOf<String, Any?>()
    }
}
