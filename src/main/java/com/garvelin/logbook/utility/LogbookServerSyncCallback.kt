/*
 * Listener for the start of a server sync and its two outcomes.
 */
package com.garvelin.logbook.utility

interface LogbookServerSyncCallback {
    fun onServerSyncStarted()

    fun onServerSyncCompleted()

    fun onServerSyncCompletedWithError()
}
