/*
 * Scanner lifecycle contract: start, timed scans per device config that are stopped by guid, then
 * stop. The defaults allow 30 seconds for a first connection and 10 minutes for a reconnect.
 */
package com.fensalor.ble

import com.fensalor.device.FensalorDeviceConfig

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

interface FensalorBluetoothScannerProtocol {

    fun start()

    fun startScan(
        config: FensalorDeviceConfig,
        timeout: Duration,
        newDevice: Boolean = false
    )

    fun stopScan(guid: String)

    fun stop()

    companion object {
        val DEFAULT_BT_SCAN_TIMEOUT_FIRST_CONNECTION = 30.toDuration(DurationUnit.SECONDS)
        val DEFAULT_BT_SCAN_TIMEOUT_RECONNECT = 10.toDuration(DurationUnit.MINUTES)
    }
}
