/*
 * Runs a call that produces a Retrofit Deferred Response on a dispatcher (IO by default) and
 * suspends until it completes. One function returns the whole Response and the other returns only
 * its body.
 */
package com.garvelin.library.utilities

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Response

class CoroutineHelper {

    companion object {

        suspend fun <T> awaitDeferredResponse(
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            block: () -> Deferred<Response<T>>,
        ): Response<T> =
            withContext(dispatcher) {
                // block is invoked inside withContext, so building the request also happens on the
                // chosen dispatcher.
                block.invoke().await()
            }

        suspend fun <T> awaitDeferredResponseBody(
            dispatcher: CoroutineDispatcher = Dispatchers.IO,
            block: () -> Deferred<Response<T>>,
        ): T? =
            withContext(dispatcher) {
                // body() is null for non-2xx responses as well as for empty bodies, so a null
                // result does not say which case occurred.
                block.invoke().await().body()
            }
    }
}
