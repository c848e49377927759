/*
 * Asks a scanned Bluetooth device to bond, checking permissions through the scanner's event
 * handler first. If the bond call does not return true, the adapter's bonded devices are searched:
 * a match persists the device and re-emits the original DeviceFound event, otherwise a ScanError
 * with code -1 is emitted.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothDevice

import com.fensalor.FensalorLogger
import com.fensalor.event.FensalorScanEvent

internal class BondFoundDevice(
    private val scanner: FensalorBluetoothScanner,
    private val deviceFound: FensalorScanEvent.DeviceFound,
    private val scanResultDevice: BluetoothDevice
) {

    suspend fun execute() {
        scanner.fensalorEventHandler.checkAndEmitErrorIfMissingPermission()
        FensalorLogger.d("Start create bond")

        val result =
            scanner.fensalorEventHandler
                .checkAndReturnActionResultIfBluetoothPermission(
                    { false }, { scanResultDevice.createBond() }
                )

        // A true result returns at once, with nothing persisted or emitted here.
        if (result) {
            return
        }

        // Bond request was refused; the device may already be bonded
        val bondedDevices = scanner.bluetoothManager.adapter.bondedDevices!!

        // Devices are matched by address only, so any bonded entry with the same address counts.
        if (bondedDevices.any { it.address == scanResultDevice.address }) {
            scanner.persistFoundDevice(deviceFound.fensalorDeviceConfig, scanResultDevice)
            scanner.fensalorEventHandler.emitScanEvent(deviceFound)
        } else {
            FensalorLogger.e("Bonding failed immediately")
            scanner.fensalorEventHandler.emitScanEvent(
                FensalorScanEvent.ScanError(
                    -1,
                    deviceFound.fensalorDeviceConfig
                )
            )
        }
    }
}
