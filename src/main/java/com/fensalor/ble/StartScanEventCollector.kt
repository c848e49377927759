/*
 * Collects scan events under the scanner's scanEventsLock and ends the scan scope on the first
 * event that decides the outcome. A ScanError is passed to the event handler and cancels the
 * scope. A DeviceFound sets the shared flag, cancels the scope, then hands the event to the
 * scanner. StartScan and StopScan are ignored.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.event.FensalorScanEvent

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.sync.withLock

class StartScanEventCollector(
    private val scanner: FensalorBluetoothScanner,
    private val deviceFound: Ref.BooleanRef,
    private val scope: CoroutineScope,
) : FlowCollector<FensalorScanEvent> {
    override suspend fun emit(value: FensalorScanEvent) {
        scanner.scanEventsLock.withLock {
            // A device was already found, ignore further events
            if (deviceFound.element) return

            FensalorLogger.e("collect event")

            when (value) {
                is FensalorScanEvent.ScanError -> {
                    FensalorLogger.d("Close down, got scan error $value")
                    scanner.fensalorEventHandler.emitScanEvent(value)
                    scope.cancel("Gracefully closed after scan error: $value")
                }

                is FensalorScanEvent.StartScan -> Unit

                is FensalorScanEvent.DeviceFound -> {
                    FensalorLogger.d("Close down, got successful device $value")

                    // The flag is set while the lock is held, so any later event, including a
                    // second DeviceFound, returns early at the check above.
                    deviceFound.element = true
                    scope.cancel("[NON-FATAL] Gracefully closed scanner after event sent: $value")

                    scanner.onDeviceFound(value)
                }

                is FensalorScanEvent.StopScan -> Unit
            }
        }
    }
}
