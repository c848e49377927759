/*
 * Decides whether a failed scan is retried: only a ScanLimitException yields true, after a warning
 * that names the scanner's limit window in seconds. Any other throwable yields false without
 * logging.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger

import kotlin.time.DurationUnit

class StartScanRetryCheck(private val scanner: FensalorBluetoothScanner) {

    suspend fun execute(e: Throwable): Boolean =
        e is FensalorBluetoothScanner.ScanLimitException && run {
            FensalorLogger.w(
                "Too many scans running during past " +
                    "${scanner.limitScanWindow.toString(DurationUnit.SECONDS)}. Trying again.",
            )

            true
        }
}
