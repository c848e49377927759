package com.garvelin.serversync

import com.garvelin.data.gkmodels.GKObject
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * Downloads objects of one type from the server and hands each page to the listener.
 */
class ServerDownloadManager<T : GKObject, G : GKObject.GKObjectGson>(
  val task: ServerSyncTask<T, G>,
  val session: ServerSyncSession?,
  objectType: Class<T>,
  val config: ServerSyncConfig,
  var listener: SyncManagerListener<T>? = null,
) {

  private val objectTypeName = objectType.simpleName

  /**
   * Fetch objects of this type from the server, or only notify the listener that the download
   * finished when the config is upload-only.
   */
  suspend fun download() {
    // Upload-only configs skip the GET but still call downloadFinished, so the listener is not
    // left waiting for a download that never starts.
    if (config.syncMode == ServerSyncConfig.Mode.UPLOAD) {
      ServerSyncManager.logger.i("Skipping $objectTypeName GET.")
      listener?.downloadFinished()
      return
    }

    downloadOnePage()
  }

  /**
   * Fetch one page of objects and pass it to the listener in the session's coroutine scope.
   */
  suspend fun downloadOnePage() {
    // A cancelled session returns without calling any listener method.
    if (session?.isCancelled == true) {
      ServerSyncManager.logger.i("$objectTypeName GET cancelled")
      return
    }
    ServerSyncManager.logger.i("Getting $objectTypeName")
    try {
      task.get().run {
        ServerSyncManager.logger.d("Got ${results?.size} $objectTypeName")
        // The page reaches the listener only through the session's scope, so with no session or
        // scope it is dropped. this@run is the GET response.
        session?.coroutineScope?.launch {
          listener?.onePageDownloaded(this@run)
        }
        // Null or empty results add nothing to SYNCED_OBJECTS.
        results?.let { results ->
          if (results.isNotEmpty()) {
            EventLogging.unionOneShotParameter(
              EventLoggingConstants.EventProperty.SYNCED_OBJECTS,
              objectTypeName
            )
          }
        }
      }
    } catch (cancellation: CancellationException) {
      throw cancellation
    } catch (throwable: Exception) {
      // Any other Exception from the GET becomes GET_ERROR. A null message is recorded as an empty
      // string.
      ServerSyncManager.logger.e("Error getting $objectTypeName: $throwable")
      listener?.publishProgress(ServerSyncListener.ProgressTag.GET_ERROR, throwable)
      EventLogging.putOneShotParameter(
        EventLoggingConstants.EventProperty.SERVER_SYNC_V2_ERROR,
        throwable.localizedMessage ?: ""
      )
    }
  }
}
