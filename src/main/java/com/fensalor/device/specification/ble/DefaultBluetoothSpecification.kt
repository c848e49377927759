/*
 * Decides whether a scanned Bluetooth device may connect by matching its name against a fixed
 * list, and whether data extraction starts on connect, optionally only for devices not yet stored.
 */
package com.fensalor.device.specification.ble

import android.bluetooth.le.ScanFilter

import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorScanEvent

import org.koin.core.component.inject

class DefaultBluetoothSpecification(
    private val nameFilter: Array<String>,
    private val manualSyncOnly: Boolean = false,
    override val requiresCreateBondManually: Boolean = false
) : BluetoothDeviceSpecification {
    private val eventHandler: FensalorEventHandlerProtocol by inject()

    override fun canDeviceConnect(
        newDevice: Boolean,
        event: FensalorScanEvent.DeviceFound
    ): Boolean {
        // The name comes from the specification in the event's config, not from this object, so
        // matching depends on that config.
        return event.fensalorDeviceConfig.bluetoothSpecification.let { specification ->
            val device = event.scanResult.device
            eventHandler.checkAndReturnActionResultIfBluetoothPermission<Boolean>(
                { false },
                {
                    // Case-insensitive exact match against any entry; an empty nameFilter gives
                    // false, and a null device throws at the !! assertion.
                    nameFilter.any { name ->
                        specification.getDeviceName(device!!).equals(name, true)
                    }
                }
            )
        }
    }

    /**
     * An empty list applies no scan-level filtering, so devices are narrowed only by name in
     * canDeviceConnect.
     */
    override fun getScanFilter(fensalorDeviceConfig: FensalorDeviceConfig?): List<ScanFilter> {
        return listOf()
    }

    override suspend fun startExtractionOnConnect(guid: String): Boolean {
        // With manualSyncOnly, extraction starts only for a guid that the repository does not yet
        // hold.
        return if (manualSyncOnly) {
            deviceRepository.getDevice(guid) == null
        } else true
    }
}
