package com.fensalor.ble

import com.fensalor.FensalorLogger
import com.fensalor.event.EngineErrorCode
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Catch all exceptions of coroutine to log them and notify app.
 *
 * @param key associate key.
 * @param handler [BluetoothDeviceHandler] to emit error
 *
 */
internal class OnStopDeviceExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val handler: BluetoothDeviceHandler
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    /**
     * Stop failures are reported with DEVICE_REMOVE_FAILED, the same code used for remove
     * failures, so the app cannot tell them apart by code.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        FensalorLogger.e(exception, "Failed onStopDeviceEvent")
        handler.fensalorEventHandler.emitEngineError(EngineErrorCode.DEVICE_REMOVE_FAILED)
    }
}
