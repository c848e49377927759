/*
 * Logs at debug level that a scan flow is starting for one device config, identified by its guid.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig

internal class StartScanLogger(private val config: FensalorDeviceConfig) {
    suspend fun execute() {
        FensalorLogger.d("start scan flow for: ${config.guid}")
    }
}
