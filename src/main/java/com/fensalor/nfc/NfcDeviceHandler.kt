/*
 * Handles NFC devices for the engine. Adding hands the request straight to the connection handler
 * with an Nfc connect type that carries the tag. Removal and operation requests run as coroutines
 * on a scope built from the injected dispatcher. Removal disconnects with closing before it
 * deletes the repository record. Operations either cancel an extraction by guid or update the
 * stored device and emit an event that matches the request kind. Exceptions thrown inside those
 * coroutines go to per-call exception handlers, which turn them into engine or device error events
 * instead of letting them propagate.
 */
package com.fensalor.nfc

import com.fensalor.FensalorLogger
import com.fensalor.device.ConnectDeviceType
import com.fensalor.device.ConnectDeviceTypeTransfer
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.device.FensalorDeviceHandlerProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.EngineErrorCode
import com.fensalor.event.FensalorAddNfcDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorDeviceOperationRequest.AbortSyncDevice
import com.fensalor.event.FensalorDeviceOperationRequest.SelectInsulinPen
import com.fensalor.event.FensalorDeviceOperationRequest.SelectMedication
import com.fensalor.event.FensalorDeviceOperationRequest.UpdateOperation
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.extraction.FensalorExtractionHandler

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class NfcDeviceHandler(
    private val connectionHandler: FensalorDeviceConnectionProtocol,
    private val deviceRepository: FensalorDeviceRepository,
    private val eventHandler: FensalorEventHandlerProtocol,
    private val extractionHandler: FensalorExtractionHandler,
    ioDispatcher: CoroutineContext,
) : FensalorDeviceHandlerProtocol<FensalorAddNfcDeviceRequest> {

    /**
     * The SupervisorJob keeps one failed launch from cancelling the scope, so later remove or
     * operation calls still run.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * This runs synchronously on the caller's thread with no coroutine, so any exception from
     * connectDevice reaches the caller rather than an error event.
     */
    override fun addDevice(addRequest: FensalorAddNfcDeviceRequest) {
        FensalorLogger.d("NFC addDevice")
        connectionHandler.connectDevice(
            fensalorDeviceConfig = addRequest.toDevice(),
            deviceType = ConnectDeviceType.Nfc(tag = addRequest.tag)
        )
    }

    override fun removeDevice(guid: String, type: FensalorDeviceType) {
        FensalorLogger.d("NFC removeDevice")
        // Any exception from the disconnect or the repository delete is logged and reported as
        // DEVICE_REMOVE_FAILED.
        val handler = CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e(throwable, "Failed remove device")
            eventHandler.emitEngineError(EngineErrorCode.DEVICE_REMOVE_FAILED)
        }
        scope.launch(handler) {
            // The disconnect runs first, so if it throws, the repository delete is skipped and the
            // stored record stays.
            disconnectAndClose(guid)
            deviceRepository.removeDevice(guid = guid)
        }
    }

    override fun deviceOperation(operationRequest: FensalorDeviceOperationRequest) {
        FensalorLogger.d("NFC operationRequest: $operationRequest")
        // Exceptions from either branch, including a failed extraction cancel, are reported as
        // DATABASE_FAILED with the request's config.
        val handler = CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.d(throwable, "Failed update device")
            eventHandler.emitDeviceError(
                config = operationRequest.config,
                errorCode = DeviceErrorCode.DATABASE_FAILED
            )
        }
        scope.launch(handler) {
            // Requests that are neither AbortSyncDevice nor UpdateOperation do nothing and emit no
            // event.
            when (operationRequest) {
                is AbortSyncDevice -> abortSync(operationRequest)
                is UpdateOperation -> updateOperation(operationRequest)
                else -> {}
            }
        }
    }

    private fun disconnectAndClose(guid: String) {
        connectionHandler.disconnect(
            guid = guid,
            transferType = ConnectDeviceTypeTransfer.NFC,
            closeOnDisconnect = true
        )
    }

    private suspend fun updateOperation(operationRequest: UpdateOperation) {
        // A null result is treated as the device not existing in the repository.
        val newDevice = deviceRepository.updateDevice(operationRequest)
        if (newDevice != null) {
            // Update requests that are neither SelectInsulinPen nor SelectMedication still change
            // storage but emit no event.
            if (operationRequest is SelectInsulinPen) {
                eventHandler.emitDeviceEvent(FensalorDeviceEvent.InsulinPenUpdated(newDevice))
            } else if (operationRequest is SelectMedication) {
                eventHandler.emitDeviceEvent(FensalorDeviceEvent.MedicationUpdated(newDevice))
            }
        } else {
            FensalorLogger.e("Failed update device, device does not exist")
            eventHandler.emitDeviceError(
                config = operationRequest.config,
                errorCode = DeviceErrorCode.DATABASE_FAILED
            )
        }
    }

    /**
     * Only the config's guid is used, so any extraction running for that device is cancelled.
     */
    private suspend fun abortSync(operationRequest: FensalorDeviceOperationRequest.AbortSyncDevice) {
        extractionHandler.cancelExtraction(operationRequest.config.guid)
    }
}
