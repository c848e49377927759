/*
 * Turns sync progress events into two callbacks. onCompleteCallback runs only on success, and
 * alwaysCallback runs after it on success and alone on error.
 */
package com.garvelin.logbook.viewmodel

import com.garvelin.serversync.ServerSyncSession

class GetAppConfigProgressListener(
    private val onCompleteCallback: () -> Unit,
    private val alwaysCallback: () -> Unit
) : ServerSyncSession.ServerSyncProgressListener {
    /**
     * Start and progress updates are ignored.
     */
    override fun onStart(objectClass: Class<*>) {
    }

    override fun onUpdate(current: Int, total: Int) {
    }

    override fun onComplete() {
        onCompleteCallback.invoke()
        alwaysCallback.invoke()
    }

    override fun onError(error: Throwable) {
        alwaysCallback.invoke()
    }

}
