/*
 * Receives engine events for a host: device info and device lists, background-sync device names,
 * status and progress changes, errors, and extracted data named by extractor.
 */
package com.fenlevio.fensalor

import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.error.EngineError

interface EngineCallback {
    fun onDeviceInfoUpdated(deviceInfo: DeviceInfo)

    fun onDeviceListUpdated(deviceList: List<DeviceInfo>)

    fun onBackgroundSyncDeviceListUpdated(deviceList: ArrayList<String>)

    fun onStatusUpdated(status: EngineStatus)

    fun onProgressUpdated(progress: Int)

    fun onErrorOccurred(engineError: EngineError)

    fun onDeviceExtracted(extractorName: String, data: ByteArray)
}
