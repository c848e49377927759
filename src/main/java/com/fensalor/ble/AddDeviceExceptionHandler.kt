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
internal class AddDeviceExceptionHandler(
    key: CoroutineExceptionHandler.Key,
    private val handler: BluetoothDeviceHandler
) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {

    /**
     * Every failure while adding a device is logged and reported to the app as DEVICE_ADD_FAILED,
     * whatever the exception type.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        FensalorLogger.e(exception, "Failed add device")
        // Only an engine-level error is emitted here, since no device config is available to
        // attach it to.
        handler.fensalorEventHandler.emitEngineError(EngineErrorCode.DEVICE_ADD_FAILED)
    }
}
