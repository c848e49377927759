package com.garvelin.serversync

import com.garvelin.networking.ComplexProcessComponent

/**
 * objectType carries T at runtime, because generic types are erased.
 */
interface V2SyncManager<T> {
    /**
     * Entry point for server sync
     */
    suspend fun sync(session: ServerSyncSession, listener: ServerSyncListener?)
    val complexProcessComponents: List<ComplexProcessComponent>
    fun willUpload(): Boolean

    /**
     * The class of the objects this manager syncs
     */
    val objectType: Class<T>
}
