/*
 * Coroutine exception handler for device connection: any uncaught failure is logged and turned
 * into a CONNECT_FAILED device error for the device.
 */
package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.event.DeviceErrorCode
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

internal class FensalorBluetoothDeviceConnectExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val device: FensalorBluetoothDevice,
) : AbstractCoroutineContextElement(key), CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        FensalorLogger.e(exception, "connectDevice() failed")
        // The error is reported against currentDevice as read at the moment the failure arrives.
        device.emitDeviceError(device.currentDevice, DeviceErrorCode.CONNECT_FAILED)
    }
}
