/*
 * Defines the device operations used for extraction; the only one starts an extraction and carries
 * the last record read, whether a connection is needed, an extractor callback and suppliers for
 * upload data and device config.
 */
package com.fensalor.extraction

import com.fensalor.device.FensalorDeviceConfig
import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.extractor.ExtractorOptions

sealed interface FensalorExtractDeviceOperation {
  data class StartExtraction(
    val lastReadRecord: Int = -1,
    val needsConnection: Boolean = true,
    val extractorJNICallback: (DeviceCallback, Int, ExtractorOptions?) -> Unit,
    val extraUploadData: () -> ByteArray? = { null },
    private val config: () -> FensalorDeviceConfig
  ) : FensalorExtractDeviceOperation {
    // Both getters call their supplier on every read, so values are not cached and may differ
    // between reads.
    val extraData: ByteArray?
      get() = this.extraUploadData.invoke()

    val fensalorDeviceConfig: FensalorDeviceConfig
      get() = this.config.invoke()

  }
}
