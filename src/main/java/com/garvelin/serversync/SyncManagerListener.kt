package com.garvelin.serversync

import com.garvelin.data.gkmodels.GKObject

/**
 * Listener signalling sync progress: downloaded pages, finished downloads and progress updates.
 */
interface SyncManagerListener<T : GKObject> {
    /**
     * Receives each downloaded page of server results.
     */
    suspend fun onePageDownloaded(response: ServerSyncTask.BaseResponse<T>)

    suspend fun downloadFinished()

    /**
     * Publishes progress
     */
    suspend fun publishProgress(vararg params: Any)
}
