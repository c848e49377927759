/*
 * Listens for bond state changes of the one scanned device, matched by address, and turns the
 * bonding outcome into a scan event. On success the device is persisted before the found event is
 * emitted; on failure a scan error with code -1 is emitted instead.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothDevice
import com.fensalor.FensalorLogger
import com.fensalor.event.FensalorScanEvent
import com.fensalor.extensions.bondStateChanges
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.filter

internal suspend fun CoroutineScope.collectBondStateChanges(
        scanner: FensalorBluetoothScanner,
        scanResultDevice: BluetoothDevice,
        deviceFound: FensalorScanEvent.DeviceFound
) {
    scanner.context.bondStateChanges().filter { bondStateChange ->
        bondStateChange.device.address == scanResultDevice.address
    }.collect { bondStateChange ->
        FensalorLogger.d("Bond state change device (${scanResultDevice.address}): previous(${getBondText(bondStateChange.previousState)}), new(${getBondText(bondStateChange.newState)})")

        // Other transitions are only logged, so collection keeps waiting until bonding either
        // succeeds or fails.
        when {
            bondStateChange.isGoingToBonded -> {
                // Send device after bonding complete
                scanner.persistFoundDevice(deviceFound.fensalorDeviceConfig, bondStateChange.device)
                scanner.fensalorEventHandler.emitScanEvent(deviceFound)
                // Cancelling the receiver scope is what ends this collection once an outcome has
                // been reported.
                cancel("Close bond state listener")
            }
            bondStateChange.isFailedGoingToBonded -> {
                FensalorLogger.e("Failed bonding")
                scanner.fensalorEventHandler.emitScanEvent(
                        FensalorScanEvent.ScanError(-1, deviceFound.fensalorDeviceConfig)
                )
                cancel("Close bond state listener")
            }
        }
    }
}
