/*
 * Declares a disconnect operation that reports its outcome to a listener.
 */
package com.garvelin.library.servertasks

import com.garvelin.networking.ApiListener

interface EversenseDisconnectApi {
    fun disconnect(listener: ApiListener<Void>)
}
