/*
 * Bridges Android BLE scan callbacks into a producer channel of scan events for one device
 * configuration. Single results must pass the device specification's connect check, batches are
 * forwarded unfiltered, and scan failures become error events. Every send uses trySendBlocking, so
 * the callback thread waits for channel space, and send failures are only logged.
 */
package com.fensalor.ble

import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorScanEvent
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

internal class ScanCallbackImpl(
        private val deviceConfig: FensalorDeviceConfig,
        private val newDevice: Boolean,
        private val events: ProducerScope<FensalorScanEvent>
) : ScanCallback() {

    override fun onBatchScanResults(results: MutableList<ScanResult>) {
        try {
            // getOrThrow turns a failed send into an exception, so the first failure drops the
            // rest of the batch.
            results.forEach { scanResult ->
                events.trySendBlocking(FensalorScanEvent.DeviceFound(scanResult, deviceConfig)).getOrThrow()
            }
        } catch (e: Throwable) {
            FensalorLogger.e(e, "Failed send onBatchScanResults")
        }
    }

    override fun onScanFailed(errorCode: Int) {
        FensalorLogger.e("scan failed with error code $errorCode")
        val emit = events.trySendBlocking(FensalorScanEvent.ScanError(errorCode, deviceConfig))
        if (emit.isFailure) {
            val e = emit.exceptionOrNull()
            // A failed result carries no exception when the channel was closed without a cause.
            if (e == null) {
                FensalorLogger.e("Failed send onScanFailed")
            } else {
                FensalorLogger.e(e, "Failed send onScanFailed")
            }
        }
    }

    override fun onScanResult(callbackType: Int, result: ScanResult) {
        FensalorLogger.d("callbackType: $callbackType, Scan result: $result")

        val scanEvent = FensalorScanEvent.DeviceFound(result, deviceConfig)
        // newDevice is handed to the specification's check; results it rejects are dropped without
        // any event.
        if (deviceConfig.bluetoothSpecification.canDeviceConnect(newDevice, scanEvent)) {
            val emit = events.trySendBlocking(scanEvent)
            if (emit.isFailure) {
                val e = emit.exceptionOrNull()
                if (e == null) {
                    FensalorLogger.e("Failed send onScanResult")
                } else {
                    FensalorLogger.e(e, "Failed send onScanResult")
                }
            }
        }
    }
}
