/*
 * Contract for adding a device from a typed request, running operations on it, and removing it by
 * guid and device type.
 */
package com.fensalor.device

import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorDeviceOperationRequest

interface FensalorDeviceHandlerProtocol<T : FensalorAddDeviceRequest> {
    fun addDevice(addRequest: T)
    fun deviceOperation(request: FensalorDeviceOperationRequest)
    fun removeDevice(guid: String, deviceType: FensalorDeviceType)
}
