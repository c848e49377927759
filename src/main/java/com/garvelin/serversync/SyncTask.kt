package com.garvelin.serversync

import com.garvelin.data.gkmodels.GKObject
import com.garvelin.networking.AuthorizationException

/**
 * Task that downloads and uploads objects of one type with the server.
 */
interface SyncTask<T> {
    suspend fun get(): ServerSyncTask.BaseResponse<T>?
    @Throws(
        AuthorizationException::class,
        UnknownException::class,
        ValidationException::class
    )
    suspend fun post(body: List<T>)
    val objectClass: Class<out GKObject?>
}
