/*
 * Starts a request in a caller-supplied coroutine scope, reporting type R to an optional listener.
 */
package com.garvelin.networking.retrofit2

import com.garvelin.networking.ApiListener
import kotlinx.coroutines.CoroutineScope

interface CoroutineServerTask <R, P> {
    fun execute(coroutineScope: CoroutineScope, listener: ApiListener<R>?, vararg params: P)
}
