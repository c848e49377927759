/*
 * Scan timer: waits for the timeout, then offers a ScanError with code 1000 for the device config
 * to the producer channel.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorScanEvent

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay

import kotlin.time.Duration

class TimeoutEmitterAction(
    private val timeout: Duration,
    private val deviceConfig: FensalorDeviceConfig,
    private val producer: ProducerScope<FensalorScanEvent>
) {
    suspend fun execute() {
        FensalorLogger.d("Start scan timeout timer $timeout, for: ${deviceConfig.guid}")

        delay(timeout)

        // trySend never suspends, so a closed or full channel drops this error and the result is
        // ignored.
        producer.trySend(
            FensalorScanEvent.ScanError(
                1000,
                deviceConfig
            )
        )
    }
}
