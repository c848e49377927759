/*
 * Serves as a no-argument completion callback for a scan wait: when run, it cancels the pending
 * timeout job and then reports the scan as closed to the scanner.
 */
package com.fensalor.ble

import android.bluetooth.le.ScanCallback
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig
import kotlinx.coroutines.Deferred

internal class AwaitDoneAction<T>(
        private val timeoutJob: Deferred<T>,
        private val scanner: FensalorBluetoothScanner,
        private val scanCallback: ScanCallback,
        private val deviceConfig: FensalorDeviceConfig
) : () -> Unit {

    override fun invoke() {
        FensalorLogger.w("AWAIT DONE")
        timeoutJob.cancel()
        scanner.onScanClosed(scanCallback, deviceConfig)
    }
}
