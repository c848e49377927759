/*
 * Runs a suspending request on Dispatchers.IO within the caller's scope and passes its transformed
 * result to onSuccess; any Exception from request or transform goes to onError.
 */
@file:JvmName("CoroutineServerTaskKt")

package com.garvelin.networking.retrofit2

import com.garvelin.networking.ApiListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

fun <M, L> handledTransformingCall(
    coroutineScope: CoroutineScope,
    listener: ApiListener<L>?,
    request: suspend () -> M,
    transform: (M) -> L,
) {
    coroutineScope.launch(Dispatchers.IO) {
        try {
            // With no listener, the request is never made.
            listener ?: return@launch
            val response = request.invoke()
            listener.onSuccess(transform.invoke(response))
        } catch (e: Exception) {
            listener?.onError(e)
        }
    }
}
