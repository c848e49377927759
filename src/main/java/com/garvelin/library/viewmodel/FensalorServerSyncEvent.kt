/*
 * Sync lifecycle events that each carry the device config they concern, so one stream can report
 * start, progress, completion and failure for several devices.
 */
package com.garvelin.library.viewmodel

import com.fensalor.device.FensalorDeviceConfig

sealed interface FensalorServerSyncEvent {
    val fensaLorDevice: FensalorDeviceConfig
    data class StartSync(override val fensaLorDevice: FensalorDeviceConfig): FensalorServerSyncEvent
    data class UpdateProgress(
        override val fensaLorDevice: FensalorDeviceConfig,
        val progress: Int
    ): FensalorServerSyncEvent
    data class CompletedSync(override val fensaLorDevice: FensalorDeviceConfig): FensalorServerSyncEvent
    data class SyncError(
        override val fensaLorDevice: FensalorDeviceConfig,
        val error: Throwable
    ): FensalorServerSyncEvent
}
