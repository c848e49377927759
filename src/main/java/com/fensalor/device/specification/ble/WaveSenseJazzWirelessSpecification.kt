/*
 * Matches devices at scan time by one advertised service UUID, then accepts every device reported
 * as found, so the scan filter alone decides which devices can connect.
 */
package com.fensalor.device.specification.ble

import android.bluetooth.le.ScanFilter
import android.os.ParcelUuid

import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorScanEvent

object WaveSenseJazzWirelessSpecification : BluetoothDeviceSpecification {
    private val DEVICE_SERVICE_UUID: ParcelUuid = ParcelUuid.fromString(
        "b12e821d-b904-47bb-9225-446a98ae6aa9"
    )

    override fun canDeviceConnect(
        newDevice: Boolean,
        event: FensalorScanEvent.DeviceFound
    ): Boolean {
        // Always true: newDevice and the event are ignored because the service UUID filter has
        // already narrowed the scan results.
        return true
    }

    override fun getScanFilter(fensalorDeviceConfig: FensalorDeviceConfig?): List<ScanFilter> {
        return listOf(
            ScanFilter.Builder()
                .setServiceUuid(DEVICE_SERVICE_UUID)
                .build()
        )
    }

}
