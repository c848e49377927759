/*
 * Models an extraction state as either Idle or Active, where Active holds the device config,
 * upload payload, coroutine job, extractor options and an event callback.
 */
package com.fensalor.extraction

import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorExtractorEvent
import kotlinx.coroutines.Job

sealed interface PendingExtraction {
  data object Idle : PendingExtraction
  /**
   * Defaults are uploads enabled, not yet uploading, and no job or callback.
   */
  data class Active(
    val config: FensalorDeviceConfig,
    val extraUploadData: ByteArray? = null,
    val job: Job? = null,
    val uploadData: Boolean = true,
    val extractorOptions: ExtractorOptions? = null,
    val isUploading: Boolean = false,
    val callback: ((FensalorExtractorEvent) -> Unit)? = null
  ) : PendingExtraction
}
