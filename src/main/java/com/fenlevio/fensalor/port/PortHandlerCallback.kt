package com.fenlevio.fensalor.port

import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.error.BaseError

/**
 * What a port handler reports to the engine that owns it.
 */
interface PortHandlerCallback {
    fun onDeviceExtracted(interfaceType: String, extractorName: String, data: ByteArray)

    fun onDeviceInfoUpdated(deviceInfo: DeviceInfo)

    fun onDeviceListUpdated(deviceList: Set<DeviceInfo>)

    fun onErrorOccurred(baseError: BaseError, errorCode: Int)

    fun onProgressUpdated(progress: Int)

    fun onStatusUpdated(status: PortHandlerStatus)
}
