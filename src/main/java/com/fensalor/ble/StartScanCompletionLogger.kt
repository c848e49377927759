/*
 * Logs at debug level that the scan flow for one device config has ended, keyed by its guid.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig

internal class StartScanCompletionLogger(private val config: FensalorDeviceConfig) {
    suspend fun execute() {
        FensalorLogger.d("scan flow completed for: ${config.guid}")
    }
}
