/*
 * Waits out the scanner's fixed interval after a scan limit, then always throws
 * ScanLimitException, so it never returns normally.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import kotlinx.coroutines.delay

internal suspend fun awaitScanLimit() {
    FensalorLogger.w("limit reached, retry after ${FensalorBluetoothScanner.BLUETOOTH_SCANNER_WAIT_INTERVAL}")
    delay(FensalorBluetoothScanner.BLUETOOTH_SCANNER_WAIT_INTERVAL)
    throw FensalorBluetoothScanner.ScanLimitException
}
