/*
 * Defines a closed set of scan events (start, stop, found result and error), each carrying the
 * device configuration it concerns, so exhaustive when expressions must handle every case.
 */
package com.fensalor.event

import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import com.fensalor.device.FensalorDeviceConfig

sealed interface FensalorScanEvent {
    val fensalorDeviceConfig: FensalorDeviceConfig

    data class StartScan(
        override val fensalorDeviceConfig: FensalorDeviceConfig,
        val filter: List<ScanFilter> = listOf()
    ) : FensalorScanEvent

    data class StopScan(
        override val fensalorDeviceConfig: FensalorDeviceConfig
    ) : FensalorScanEvent

    data class DeviceFound(
        val scanResult: ScanResult,
        override val fensalorDeviceConfig: FensalorDeviceConfig
    ) : FensalorScanEvent

    /**
     * The error code is kept as a raw Int, and nothing here maps it to a meaning.
     */
    data class ScanError(
        val errorCode: Int, override val fensalorDeviceConfig: FensalorDeviceConfig
    ) : FensalorScanEvent
}
