/*
 * Adds, removes and runs sync operations on USB devices. addDevice turns a request into a config,
 * stores its auto-set-time preference and scans the attached USB devices for a vendor/product
 * match. It then connects at once if permission is already held; otherwise it queues a
 * PermissionRequestData and asks UsbManager for permission through a broadcast PendingIntent.
 * Permission results arrive on the injected flow and are matched to queued entries by id, which
 * then connect or report a denial. Public entry points launch on one supervisor scope, and each
 * maps its exceptions to an error event.
 */
package com.fensalor.usb

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach

import com.fensalor.FensalorLogger
import com.fensalor.device.ConnectDeviceType
import com.fensalor.device.ConnectDeviceTypeTransfer
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.device.FensalorDeviceHandlerProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.EngineErrorCode
import com.fensalor.event.FensalorAddUsbDeviceRequest
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.extensions.UsbPermissionResult
import com.fensalor.extraction.FensalorExtractionHandler
import com.fensalor.util.preferences.FensalorPreferences

import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

internal class UsbDeviceHandler(
    ioDispatcher: CoroutineContext,
    private val context: Context,
    private val deviceRepository: FensalorDeviceRepository,
    private val fensalorEventHandler: FensalorEventHandlerProtocol,
    private val connectionHandler: FensalorDeviceConnectionProtocol,
    private val usbManager: UsbManager,
    usbPermissionResult: Flow<UsbPermissionResult>,
    private val defaultFensalorPrefs: FensalorPreferences,
    private val extractionHandler: FensalorExtractionHandler,
    ) : FensalorDeviceHandlerProtocol<FensalorAddUsbDeviceRequest> {

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, the permission collector or
     * other launches; each launch supplies its own CoroutineExceptionHandler.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    /**
     * Pending permission requests: added in onDeviceFound, removed in onPermissionChange and
     * removeDevice, which can run in separate coroutines on the dispatcher.
     */
    private val permissionRequestMapper = ConcurrentLinkedQueue<PermissionRequestData>()
    /**
     * getAndIncrement hands out 0, 1, 2… so each pending request gets a distinct id, used both as
     * the queue key and as the PendingIntent request code.
     */
    private val permissionRequestCode = AtomicInteger(0)

    /**
     * Collects for the life of the scope; only PermissionChange results are acted on, and every
     * other result is ignored.
     */
    init {
        usbPermissionResult
            .onEach { result ->
                when (result) {
                    is UsbPermissionResult.PermissionChange -> { onPermissionChange(result.extraRequestCode) }
                    else -> {}
                }
            }
            .launchIn(scope)
    }

    /**
     * A manual sync is allowed only for a device already stored in the repository; an unknown guid
     * yields MANUAL_SYNC_NOT_ALLOWED for that config.
     */
    private suspend fun manualSync(operationRequest: FensalorDeviceOperationRequest.SyncDevice) {
        val configGuid = operationRequest.config.guid
        val existingDevice = deviceRepository.getDevice(configGuid)
        if (existingDevice != null) {
            connectionHandler.manualSync(operationRequest.config.guid, ConnectDeviceTypeTransfer.USB)
        } else {
            fensalorEventHandler.emitDeviceError(
                config = operationRequest.config,
                errorCode = DeviceErrorCode.MANUAL_SYNC_NOT_ALLOWED
            )
        }
    }

    private suspend fun abortSync(operationRequest: FensalorDeviceOperationRequest.AbortSyncDevice) {
        extractionHandler.cancelExtraction(operationRequest.config.guid)
    }

    private fun disconnectAndClose(guid: String) {
        connectionHandler.disconnect(guid, ConnectDeviceTypeTransfer.USB, closeOnDisconnect = true)
    }

    /**
     * Checks the currently attached devices in map order, and the first vendor/product match wins.
     * The return leaves the whole function, because forEach is inline, so SCAN_FAILED is emitted
     * only when nothing matches, including an empty device list.
     */
    private fun findUsbDevice(config: FensalorDeviceConfig) {
        usbManager.deviceList.values.forEach{ device ->
            FensalorLogger.d("usb found device\nname: ${device.deviceName}\nvendorId: ${device.vendorId}\nproductId: ${device.productId}")
            if (config.usbSpecification.match(device.vendorId, device.productId)) {
                FensalorLogger.d("usb did match device")
                onDeviceFound(config, device)
                return
            }
        }
        fensalorEventHandler.emitDeviceError(config, DeviceErrorCode.SCAN_FAILED)
    }

    private fun onDeviceFound(
        config: FensalorDeviceConfig,
        usbDevice: UsbDevice,
        ) {
        // With permission already granted, connect directly; otherwise the request is queued
        // before requestPermission so the later result can find it.
        if(usbManager.hasPermission(usbDevice)) {
            FensalorLogger.d("Has Usb device permission. Connect.")
            connectionHandler.connectDevice(
                fensalorDeviceConfig = config,
                deviceType = ConnectDeviceType.Usb(
                    usbDevice = usbDevice
                )
            )
        } else {
            FensalorLogger.d("Missing Usb device permission.")
            // For example, the first request gets id 0 and the next gets 1, and that id comes back
            // as the request code in the permission result.
            val requestData = PermissionRequestData(permissionRequestCode.getAndIncrement(), config, usbDevice)
            permissionRequestMapper.add(requestData)
            usbManager.requestPermission(usbDevice, usbPermissionIntent(requestData.id))
        }
    }

    private fun saveAutoSetTime(config: FensalorDeviceConfig, autoSetTime: Boolean) {
        // The key can be null for a device type without a set-time key, and then nothing is
        // stored.
        val key = config.usbSpecification.setTimeKeyFor(config.fensalorDeviceType)
        key?.let { defaultFensalorPrefs.putValue(it, autoSetTime) }
    }

    /**
     * The request code comes from the permission broadcast. An id with no queued entry, either
     * unknown or already removed, is ignored. A denial emits an engine error that carries no
     * device config.
     */
    private fun onPermissionChange(requestCode: Int) {
        permissionRequestMapper.processAndRemoveById(requestCode) { requestData ->
            val hasPermission = usbManager.hasPermission(requestData.usbDevice)
            FensalorLogger.d("Usb onPermissionChange\nid: ${requestData.id}\nhasPermission: $hasPermission")
            if (hasPermission) {
                connectionHandler.connectDevice(
                    fensalorDeviceConfig = requestData.fensalorDeviceConfig,
                    deviceType = ConnectDeviceType.Usb(
                        usbDevice = requestData.usbDevice
                    )
                )
            } else {
                fensalorEventHandler.emitEngineError(EngineErrorCode.USB_PERMISSION_DENIED)
            }
        }
    }

    private fun ConcurrentLinkedQueue<PermissionRequestData>.findRequestById(id: Int): PermissionRequestData? {
        return firstOrNull { it.id == id }
    }

    /**
     * The action runs before removal, so if it throws, the entry stays in the queue.
     */
    private fun ConcurrentLinkedQueue<PermissionRequestData>.processAndRemoveById(
        id: Int,
        action: (PermissionRequestData) -> Unit
    ) {
        val foundRequest = findRequestById(id)
        if (foundRequest != null) {
            action(foundRequest)
            this.remove(foundRequest)
        }
    }


    /**
     * A distinct request code per call keeps each PendingIntent separate. Extras do not count
     * toward PendingIntent matching, so a reused code without FLAG_UPDATE_CURRENT would return an
     * existing intent carrying the old extra.
     */
    private fun usbPermissionIntent(requestCode: Int): PendingIntent {
        val intent = Intent("com.fensalor.USB_PERMISSION")
        intent.putExtra("usb_request_code_extra", requestCode)
        return PendingIntent.getBroadcast(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_IMMUTABLE
        )
    }

    /**
     * Disconnects and closes first, then deletes the stored device, then drops its pending
     * permission requests so a later grant cannot connect a removed device. Any exception becomes
     * DEVICE_REMOVE_FAILED.
     */
    override fun removeDevice(guid: String, type: FensalorDeviceType) {
        FensalorLogger.d("usb remove device")
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e(throwable, "Failed remove device")
            fensalorEventHandler.emitEngineError(EngineErrorCode.DEVICE_REMOVE_FAILED)
        }) {
            disconnectAndClose(guid)
            deviceRepository.removeDevice(guid)
            permissionRequestMapper.removeIf { it.fensalorDeviceConfig.guid == guid }
        }
    }

    /**
     * Any exception thrown while handling the request is reported as DATABASE_FAILED against the
     * request's config.
     */
    override fun deviceOperation(operationRequest: FensalorDeviceOperationRequest) {
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.d(throwable, "Failed update device")
            fensalorEventHandler.emitDeviceError(
                config = operationRequest.config,
                errorCode = DeviceErrorCode.DATABASE_FAILED
            )
        }) {
            if (operationRequest is FensalorDeviceOperationRequest.AbortSyncDevice) {
                abortSync(operationRequest = operationRequest)
            } else if (operationRequest is FensalorDeviceOperationRequest.SyncDevice) {
                manualSync(operationRequest = operationRequest)
            } else if (operationRequest is FensalorDeviceOperationRequest.UpdateOperation) {
            }
        }
    }

    /**
     * The preference is saved before scanning, so it persists even when no device is found.
     * Exceptions from toDevice, the preference write or the scan become DEVICE_ADD_FAILED.
     */
    override fun addDevice(addRequest: FensalorAddUsbDeviceRequest) {
        scope.launch(CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e(throwable, "Failed add device: $throwable")
            fensalorEventHandler.emitEngineError(EngineErrorCode.DEVICE_ADD_FAILED)
        }) {
            val config = addRequest.toDevice()
            saveAutoSetTime(config, addRequest.autoSetTime)
            findUsbDevice(config)
        }
    }
    /**
     * One outstanding permission request: its id, the config to connect with, and the UsbDevice to
     * check permission on.
     */
    data class PermissionRequestData(
        val id: Int,
        val fensalorDeviceConfig: FensalorDeviceConfig,
        val usbDevice: UsbDevice,
        )
}
