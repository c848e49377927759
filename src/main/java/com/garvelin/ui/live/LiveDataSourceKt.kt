/*
 * Factories that turn suspend lambdas into LiveDataSource objects; the cached variant checks the
 * cache first and falls back to fetching only when the cache returns null.
 */
@file:JvmName("LiveDataSourceKt")

package com.garvelin.ui.live

fun <D, P> cachedLiveDataSource(
    cache: suspend () -> D?,
    fetchData: suspend (Array<out P>) -> LiveResult<D>): LiveDataSource<D, P> {

    return object : LiveDataSource<D, P>() {
        override suspend fun fetchData(params: Array<out P>): LiveResult<D> {
            val cachedData = cache()

            return if (cachedData != null) {
                LiveResult.Success(cachedData)
            } else {
                // Here fetchData names the lambda parameter, not this overriding method, so the
                // call does not recurse.
                fetchData.invoke(params)
            }
        }

    }
}

fun <D, P> liveDataSource(
    fetchData: suspend (Array<out P>) -> LiveResult<D>
): LiveDataSource<D, P> {

    return object : LiveDataSource<D, P>() {
        override suspend fun fetchData(params: Array<out P>): LiveResult<D> {
            return fetchData.invoke(params)
        }
    }
}
