/*
 * Turns the final error of a scan flow into a ScanError emitted on the given collector.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorScanEvent

import kotlinx.coroutines.flow.FlowCollector

class StartScanErrorEmitter(private val config: FensalorDeviceConfig) {
    suspend fun execute(collector: FlowCollector<FensalorScanEvent>, e: Throwable) {
        FensalorLogger.d("Final error in startScan: ${e.message}")
        collector.emit(
            FensalorScanEvent.ScanError(
                if (e is FensalorBluetoothScanner.ScanFailedException) e.errorCode else -1,
                config,
            ),
        )
    }
}
