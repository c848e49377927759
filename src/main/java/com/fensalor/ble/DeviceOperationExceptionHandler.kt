package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorDeviceOperationRequest
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Catch all exceptions of coroutine to log them and notify app.
 *
 * @param key associate key.
 * @param handler [BluetoothDeviceHandler] to emit error
 * @param operationRequest [FensalorDeviceOperationRequest] to make out which config need to care with.
 *
 */
internal class DeviceOperationExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val handler: BluetoothDeviceHandler,
    private val operationRequest: FensalorDeviceOperationRequest
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    /**
     * Every failure is reported as DATABASE_FAILED, whatever the exception type, and is attached
     * to the config of the request that failed.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        // This handler logs at debug level, while the other device exception handlers log at error
        // level.
        FensalorLogger.d(exception, "Failed update device")
        handler.fensalorEventHandler.emitDeviceError(
            operationRequest.config,
            DeviceErrorCode.DATABASE_FAILED
        )
    }
}
