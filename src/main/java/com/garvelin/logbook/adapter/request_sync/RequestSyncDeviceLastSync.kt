/*
 * Holds a device's last sync state: a ready-made time text, synced or syncing.
 */
package com.garvelin.logbook.adapter.request_sync

sealed class RequestSyncDeviceLastSync {
    data class RequestSyncDate(val time: String) : RequestSyncDeviceLastSync()
    object Synced : RequestSyncDeviceLastSync()
    object Syncing : RequestSyncDeviceLastSync()
}
