package com.fenlevio.fensalor

/**
 * The legacy engine's state, reported to EngineCallback.onStatusUpdated.
 */
enum class EngineStatus {
    STOPPED,
    SCANNING,
    CONNECTED,
    EXTRACTING,
    UPLOADING,
    COMPLETED
}
