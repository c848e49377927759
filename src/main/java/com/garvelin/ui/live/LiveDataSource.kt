/*
 * Base for data sources: loadData returns a LiveData that runs on the IO dispatcher and emits
 * Loading, then the result of the subclass's fetchData.
 */
package com.garvelin.ui.live

import androidx.lifecycle.LiveData
import androidx.lifecycle.liveData
import kotlinx.coroutines.Dispatchers

abstract class LiveDataSource<D, P> {

    protected abstract suspend fun fetchData(params: Array<out P>): LiveResult<D>

    internal fun loadData(vararg params: P): LiveData<LiveResult<D>> = liveData(Dispatchers.IO) {
        emit(LiveResult.Loading)
        emit(fetchData(params))
    }
}
