package com.fensalor.device

import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorDeviceOperationRequest

/**
 * Device requests; FensalorDeviceManager routes each one by connection type.
 */
interface FensalorDeviceManagerProtocol {
    fun start()
    fun addDevice(addRequest: FensalorAddDeviceRequest)
    fun removeDevice(guid: String, type: FensalorDeviceType)
    fun deviceOperation(operationRequest: FensalorDeviceOperationRequest)
}
