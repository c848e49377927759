/*
 * Fans one LiveData stream of LiveResult values out to a list of layouts and three optional
 * callbacks. refresh asks dataSource for a new LiveData and moves the single shared observer onto
 * it. That observer renders every layout in the loading, data or error state, then invokes the
 * matching callback.
 */
package com.garvelin.ui.live

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer

class LiveLayoutGroup<D, P> {
    var dataSource: LiveDataSource<D, P>? = null

    internal var layouts = mutableListOf<LiveLayout<D, P>>()

    var loadingCallback: (() -> Unit)? = null

    var successCallback: ((LiveResult.Success<D>) -> Unit)? = null

    var failureCallback: ((LiveResult<D>) -> Unit)? = null

    private var currentData: LiveData<LiveResult<D>>? = null

    /**
     * Layouts are rendered before the callback fires, so a callback such as the manager's caching
     * success callback runs after the views are already updated.
     */
    private val dataObserver = Observer<LiveResult<D>> { res ->
        when (res) {
            LiveResult.Loading -> {
                layouts.forEach {
                    it.renderLoading()
                }

                loadingCallback?.invoke()
            }

            is LiveResult.Success<*> -> {
                // Success is matched with a star projection, so both the data and the result are
                // cast back to D unchecked.
                @Suppress("UNCHECKED_CAST")
                layouts.forEach {
                    (it as LiveLayout<D, P>).renderData(res.data as D)
                }

                @Suppress("UNCHECKED_CAST")
                successCallback?.invoke(res as LiveResult.Success<D>)
            }

            is LiveResult.Failure -> {
                layouts.forEach {
                    it.renderError(res.error)
                }

                failureCallback?.invoke(res)
            }
        }
    }

    fun refresh(owner: LifecycleOwner, vararg params: P) {
        // Does nothing while dataSource is null. Each call stops observing the previous LiveData
        // and observes the newly returned one with this same observer.
        val source = dataSource ?: return
        currentData?.removeObserver(dataObserver)
        currentData = source.loadData(*params)
        currentData?.observe(owner, dataObserver)
    }
}
