package com.garvelin.serversync

/**
 * Configuration for Sync Manager: the sync mode, whether to run conflict resolution and whether
 * to send soft deleted objects to the server.
 */
abstract class ServerSyncConfig {
  // if true, run conflict resolution.
  open fun performConflictResolution() = true

  // if true, send soft deleted objects to the server.
  open fun sendSoftDeleted() = true

  /**
   * Defaults to both directions. UPLOAD makes ServerDownloadManager skip its GET.
   */
  open val syncMode: Mode = Mode.BOTH

  /**
   * Mode for the sync task.
   */
  enum class Mode {
    BOTH,
    UPLOAD,
    DOWNLOAD
  }
}
