/*
 * Keeps the stored Bluetooth devices connected by reacting to scan, device and internal events
 * from the event handler, and by following the Bluetooth availability flow once start runs. Public
 * requests to add, operate on or remove a device return at once and do their work on a supervised
 * IO scope, each with a handler that logs any failure. When Bluetooth becomes enabled, the scanner
 * starts and every stored device without an error status has its status cleared and is
 * reconnected. When it becomes disabled, except while it is turning on, an engine error is
 * emitted, connections and scanning stop and device statuses are cleared. A reconnect connects
 * directly through the stored MAC address when it can and falls back to a scan; stop cancels the
 * scope and ends all of this.
 */
package com.fensalor.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import com.fensalor.FensalorLogger
import com.fensalor.device.ConnectDeviceType
import com.fensalor.device.ConnectDeviceTypeTransfer
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceConnectionProtocol
import com.fensalor.device.FensalorDeviceHandlerProtocol
import com.fensalor.device.FensalorDeviceRepository
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.device.FensalorDeviceType
import com.fensalor.device.specification.FensalorDeviceSpecification
import com.fensalor.di.FensalorKoinComponent
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.EngineErrorCode
import com.fensalor.event.FensalorAddBluetoothDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorError
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorScanEvent
import com.fensalor.event.InternalFensalorEvent
import com.fensalor.extensions.BluetoothFeature
import com.fensalor.extensions.BluetoothReason
import com.fensalor.extensions.checkBluetoothPermission
import com.fensalor.extensions.isAutoConnectable
import com.fensalor.extensions.removeBondedDeviceWithAddress
import com.fensalor.extraction.FensalorExtractionHandler
import com.fensalor.util.preferences.FensalorDevicePreferenceKey
import com.fensalor.util.preferences.FensalorPreferences
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import org.koin.core.component.inject

/**
 * Handle devices and scanning and reconnect.
 * - If BT is turned off, all devices are reset
 *   - if and when available again, they are reconnected
 * - Holds all devices in a persistent store
 * - Handles guid updates.
 *
 *
 *  Scenarios:
 *  - At start, find devices in the repository, reconnect all
 *  - On Manual Connect:
 *      - check in the repository, insert, connect
 *  - On device disconnected:
 *      - reconnect - connect directly if possible, else scan
 */
internal class BluetoothDeviceHandler(
    private val mainDispatcher: CoroutineContext,
    ioDispatcher: CoroutineContext,
    private val context: Context,
    private val bluetoothScanner: FensalorBluetoothScannerProtocol,
    private val fensalorPrefs: FensalorPreferences,
    private val deviceConnectionHandler: FensalorDeviceConnectionProtocol,
    private val deviceRepository: FensalorDeviceRepository,
    private val fensalorEventHandler: FensalorEventHandlerProtocol,
    private val bluetoothAvailable: StateFlow<BluetoothFeature>,
    private val extractionHandler: FensalorExtractionHandler,
) : FensalorKoinComponent, FensalorDeviceHandlerProtocol<FensalorAddBluetoothDeviceRequest> {
    /**
     * With a SupervisorJob, a failing child coroutine does not cancel the event collectors or the
     * other launched work, which all share this scope until stop cancels it.
     */
    private val scope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Resolved lazily through Koin, so the adapter is only fetched when a method first uses it.
     */
    private val bluetoothAdapter: BluetoothAdapter by inject()

    init {
        // These collectors start at construction, before start is called, and run on the IO scope;
        // start and stop scan events are only logged.
        fensalorEventHandler.scanEvents
            .onEach { event ->
                when (event) {
                    is FensalorScanEvent.DeviceFound -> onDeviceFound(event)
                    is FensalorScanEvent.ScanError -> onScanFailed(event)
                    is FensalorScanEvent.StartScan -> FensalorLogger.d("Scan started for:\nconfig: ${event.fensalorDeviceConfig}\nwith filter:${event.filter}")
                    is FensalorScanEvent.StopScan -> FensalorLogger.d("Stopped scanning for:\nconfig: ${event.fensalorDeviceConfig}")
                }
            }.launchIn(scope)

        fensalorEventHandler.deviceEvents
            .filter {
                // StatusUpdate is not collected, so the StatusUpdate that resetDeviceStatus emits
                // does not come back here, while its ConnectionUpdate does reach
                // onDeviceConnectionChange.
                it is FensalorDeviceEvent.ConnectionUpdate ||
                    it is FensalorDeviceEvent.Error ||
                    it is FensalorDeviceEvent.GuidUpdate
            }
            .onEach { event ->
                when (event) {
                    is FensalorDeviceEvent.Error -> onDeviceError(event)
                    is FensalorDeviceEvent.ConnectionUpdate -> onDeviceConnectionChange(event)
                    is FensalorDeviceEvent.GuidUpdate -> onGuidUpdate(event)
                    else -> Unit
                }
            }.launchIn(scope)

        // Only stop-device events are passed on; every other internal event is ignored.
        fensalorEventHandler.internalFensalorEvents
            .onEach { event ->
                when (event) {
                    is InternalFensalorEvent.StopDeviceEvent -> onStopDeviceEvent(event)
                    else -> Unit
                }
            }.launchIn(scope)
    }

    /**
     * Tears down everything tied to a guid: it unbonds the stored address if there is one, forgets
     * that address, removes the device from its specification, stops its scan and disconnects it
     * with closeOnDisconnect set.
     */
    private fun clearAndStopDevice(
        guid: String,
        specification: FensalorDeviceSpecification,
    ) {
        // The address has to be read before the preference is removed below, or the bonded device
        // could no longer be found.
        val existingAddress = fensalorPrefs.getValue(FensalorDevicePreferenceKey.BluetoothAddress(guid))
        if (existingAddress != null) {
            bluetoothAdapter.removeBondedDeviceWithAddress(existingAddress)
        }
        fensalorPrefs.remove(FensalorDevicePreferenceKey.BluetoothAddress(guid))
        specification.removeDevice(guid)
        bluetoothScanner.stopScan(guid)
        deviceConnectionHandler.disconnect(guid, ConnectDeviceTypeTransfer.BLE, closeOnDisconnect = true)
    }

    /**
     * - If a bluetooth device can be found, store its address and connect (if background use is enabled)
     * - If not, start scan
     */
    private suspend fun connectOrScan(
        macAddress: String,
        deviceConfig: FensalorDeviceConfig,
    ) {
        // Null when the address is empty, when the Bluetooth permission is missing, or when the
        // specification wants auto-connect and the device is not auto-connectable.
        val bluetoothDevice =
            deviceConfig.getRemoteDeviceIfPossible(macAddress)
        if (bluetoothDevice == null) {
            // Without a usable device the config is neither saved to the repository nor given an
            // address here; the scan uses the first-connection timeout.
            bluetoothScanner.startScan(
                deviceConfig, FensalorBluetoothScannerProtocol.DEFAULT_BT_SCAN_TIMEOUT_FIRST_CONNECTION, true
            )
        } else {
            if (macAddress.isNotEmpty()) {
                // Storing the address under the guid lets a later reconnect connect directly
                // instead of scanning.
                fensalorPrefs.putValue(
                    FensalorDevicePreferenceKey.BluetoothAddress(deviceConfig.guid),
                    macAddress,
                )
                deviceRepository.addDevice(deviceConfig)
            }
            // Without background use, the address and config are saved but no connection is
            // opened.
            if (deviceConfig.useBackground) {
                deviceConnectionHandler.connectDevice(
                    fensalorDeviceConfig = deviceConfig,
                    deviceType = ConnectDeviceType.Bluetooth(bluetoothDevice = bluetoothDevice),
                )
            }
        }
    }

    /**
     * A guid already in the repository keeps its stored config, which has its status cleared and
     * its ConnectionUpdate and StatusUpdate emitted; otherwise a new config is built from the
     * request.
     */
    override fun addDevice(addRequest: FensalorAddBluetoothDeviceRequest) {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e("addDevice: Unknown exception", throwable)
        }
        scope.launch(exceptionHandler) {
            val existingConfig = deviceRepository.getDevice(addRequest.guid)
            val deviceConfig: FensalorDeviceConfig = if (existingConfig == null) {
                addRequest.toDevice()
            } else {
                resetDeviceStatus(existingConfig)
                existingConfig
            }
            // A null address becomes an empty string, so getRemoteDeviceIfPossible returns null
            // and connectOrScan starts a first-connection scan.
            val macAddr = addRequest.macAddress ?: ""
            connectOrScan(macAddr, deviceConfig)
        }
    }

    /**
     * Runs on the scope and returns at once; request types other than abort, sync and update are
     * ignored.
     */
    override fun deviceOperation(operationRequest: FensalorDeviceOperationRequest) {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e("deviceOperation: Unknown exception for $operationRequest", throwable)
        }
        scope.launch(exceptionHandler) {
            when (operationRequest) {
                is FensalorDeviceOperationRequest.AbortSyncDevice -> abortSync(operationRequest)
                is FensalorDeviceOperationRequest.SyncDevice -> manualSync(operationRequest)
                is FensalorDeviceOperationRequest.UpdateOperation -> updateOperation(operationRequest)
                else -> Unit
            }
        }
    }

    /**
     * Cancels any extraction running for this guid.
     */
    private suspend fun abortSync(operationRequest: FensalorDeviceOperationRequest.AbortSyncDevice) {
        extractionHandler.cancelExtraction(operationRequest.config.guid)
    }

    /**
     * A manual sync is only forwarded for a device in the repository; an unknown guid gets a
     * MANUAL_SYNC_NOT_ALLOWED error for the request's config.
     */
    private suspend fun manualSync(operationRequest: FensalorDeviceOperationRequest.SyncDevice) {
        if (deviceRepository.getDevice(operationRequest.config.guid) != null) {
            deviceConnectionHandler.manualSync(guid = operationRequest.config.guid, transferType = ConnectDeviceTypeTransfer.BLE)
        } else {
            fensalorEventHandler.emitDeviceError(
                config = operationRequest.config, errorCode = DeviceErrorCode.MANUAL_SYNC_NOT_ALLOWED
            )
        }
    }

    private suspend fun updateOperation(operationRequest: FensalorDeviceOperationRequest.UpdateOperation) {
        // Returns the updated config, or null when the guid is not stored, which is reported as
        // DATABASE_FAILED.
        val updated = deviceRepository.updateDevice(operationRequest)
        if (updated != null) {
            // Only the two selection requests emit an event; any other successful update emits
            // nothing.
            if (operationRequest is FensalorDeviceOperationRequest.SelectInsulinPen) {
                fensalorEventHandler.emitDeviceEvent(FensalorDeviceEvent.InsulinPenUpdated(updated))
            } else if (operationRequest is FensalorDeviceOperationRequest.SelectMedication) {
                fensalorEventHandler.emitDeviceEvent(FensalorDeviceEvent.MedicationUpdated(updated))
            }
        } else {
            FensalorLogger.e("Failed update device, device does not exist")
            fensalorEventHandler.emitDeviceError(operationRequest.config, errorCode = DeviceErrorCode.DATABASE_FAILED)
        }
    }

    override fun removeDevice(
        guid: String,
        type: FensalorDeviceType,
    ) {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e("removeDevice: Unknown exception", throwable)
        }
        // The repository entry goes first, so shouldReconnect then returns false and a later
        // NOT_CONNECTED update for this guid does not trigger a reconnect.
        scope.launch(exceptionHandler) {
            val specification = type.specification
            deviceRepository.removeDevice(guid)
            specification.removeDevice(guid)

            clearAndStopDevice(guid, specification)
            // This second disconnect only happens while Bluetooth is enabled and permitted.
            if (isBluetoothAvailable()) {
                deviceConnectionHandler.disconnect(guid, ConnectDeviceTypeTransfer.BLE, closeOnDisconnect = true)
            }
            // The event is built from the guid and type alone, since the stored config has just
            // been removed.
            fensalorEventHandler.emitDeviceEvent(FensalorDeviceEvent.Removed(FensalorDeviceConfig(guid, type)))
        }
    }

    /**
     * clearStatus returns the stored config with its status cleared; with emitEvents false, as in
     * the startup reconnect loop, listeners are not told.
     */
    private suspend fun resetDeviceStatus(
        fensalorDeviceConfig: FensalorDeviceConfig,
        emitEvents: Boolean = true,
    ): FensalorDeviceConfig {
        val updated: FensalorDeviceConfig = deviceRepository.clearStatus(fensalorDeviceConfig)
        if (emitEvents) {
            fensalorEventHandler.emitDeviceEvent(FensalorDeviceEvent.ConnectionUpdate(updated))
            fensalorEventHandler.emitDeviceEvent(FensalorDeviceEvent.StatusUpdate(updated))
        }
        return updated
    }

    /**
     * As an extension it reads bluetoothSpecification from the config it is called on; an address
     * that BluetoothAdapter.getRemoteDevice rejects as invalid throws rather than returning null.
     */
    private fun FensalorDeviceConfig.getRemoteDeviceIfPossible(macAddress: String?): BluetoothDevice? {
        if (macAddress.isNullOrEmpty()) {
return null
}
        return fensalorEventHandler.checkAndReturnActionResultIfBluetoothPermission(
            noPermission = { null },
        ) {
            var device: BluetoothDevice? = bluetoothAdapter.getRemoteDevice(macAddress)
            if (bluetoothSpecification.shouldAutoConnect(this@getRemoteDeviceIfPossible)) {
                if (!device!!.isAutoConnectable()) {
                    device = null
                }
            }
            device
            device
        }
    }

    /**
     * Reads the repository copy rather than the caller's config, so a guid that is no longer
     * stored never reconnects, and the specification decides from the stored state.
     */
    private suspend fun FensalorDeviceConfig.shouldReconnect(): Boolean {
        val device = deviceRepository.getDevice(guid) ?: return false
        return device.bluetoothSpecification.shouldDeviceReconnect(
            fensalorDeviceConfig = device,
        )
    }

    /**
     * Devices whose status is an error are skipped for both the reconnect loop and the status
     * reset on Bluetooth off.
     */
    private fun List<FensalorDeviceConfig>.filteredValidDevices(): List<FensalorDeviceConfig> =
        this
            .filter { it.deviceStatus !is FensalorDeviceStatus.Error }

    /**
     * Returns early with a permission error when Bluetooth is unavailable; a reconnect-timeout
     * scan is used when the specification needs one, when no address is stored, or when the stored
     * address gives no usable device, and only otherwise is a direct connection made.
     */
    private suspend fun reconnect(fensalorDeviceConfig: FensalorDeviceConfig) {
        if (!isBluetoothAvailable()) {
            emitBluetoothPermissionError()
            return
        }
        FensalorLogger.d("reconnect device: ${fensalorDeviceConfig.guid}")
        if (fensalorDeviceConfig.bluetoothSpecification.needsScanOnReconnect) {
            FensalorLogger.d("reconnect device scan needed")
            bluetoothScanner.startScan(
                fensalorDeviceConfig, FensalorBluetoothScannerProtocol.DEFAULT_BT_SCAN_TIMEOUT_RECONNECT
            )
            return
        }
        val address = fensalorPrefs.getValue(FensalorDevicePreferenceKey.BluetoothAddress(fensalorDeviceConfig.guid))
        if (address == null) {
            bluetoothScanner.startScan(
                fensalorDeviceConfig, FensalorBluetoothScannerProtocol.DEFAULT_BT_SCAN_TIMEOUT_RECONNECT
            )
            return
        }
        // The device lookup and the connect call run on the main dispatcher instead of the IO
        // scope.
        withContext(mainDispatcher) {
            val bluetoothDevice = fensalorDeviceConfig.getRemoteDeviceIfPossible(address)
            if (bluetoothDevice != null) {
                FensalorLogger.d("reconnect bluetoothDevice found")
                deviceConnectionHandler.connectDevice(
                    fensalorDeviceConfig = fensalorDeviceConfig, deviceType = ConnectDeviceType.Bluetooth(bluetoothDevice = bluetoothDevice)
                )
            } else {
                bluetoothScanner.startScan(
                    fensalorDeviceConfig, FensalorBluetoothScannerProtocol.DEFAULT_BT_SCAN_TIMEOUT_RECONNECT
                )
            }
        }
    }

    /**
     * Devices are handled one after another; availability is checked for each one because it can
     * change during the loop, so every skipped device emits its own permission error.
     */
    private suspend fun reconnectDevicesAndStartQueue() {
        val allDevices = deviceRepository.getAllBluetoothDevices()
        val filtered = allDevices.filteredValidDevices()
        FensalorLogger.d("Reconnect ${filtered.size} devices, omitted ${allDevices.size - filtered.size}")

        filtered.forEach { storedConfig ->
            val fensalorDeviceConfig = resetDeviceStatus(storedConfig, emitEvents = false)
            if (!isBluetoothAvailable()) {
                emitBluetoothPermissionError()
            } else {
                FensalorLogger.i("START reconnect $fensalorDeviceConfig")
                reconnect(fensalorDeviceConfig)
            }
        }
    }

    /**
     * Only these three codes lead to a disconnect and reconnect; a SCAN_FAILED, for example, is
     * retried by onScanFailed instead.
     */
    private fun DeviceErrorCode.reconnectOnError() =
        when (this) {
            DeviceErrorCode.CONNECT_FAILED,
            DeviceErrorCode.SERVICE_DISCOVERY_FAILED,
            DeviceErrorCode.DATABASE_FAILED,
            -> true
            else -> false
        }

    /**
     * Acts only on engine errors for persisted devices with a reconnectable code; everything else
     * is just logged.
     */
    private suspend fun onDeviceError(event: FensalorDeviceEvent.Error) {
        FensalorLogger.e("handler onError: $event")
        val deviceError = event.error
        if (deviceError !is FensalorError.EngineError) {
return
}
        val guid = event.config.guid
        val device = deviceRepository.isPersisted(guid)
        if (!device || !deviceError.errorCode.reconnectOnError()) {
return
}
        // For CONNECT_FAILED, closeOnDisconnect is false; for SERVICE_DISCOVERY_FAILED and
        // DATABASE_FAILED it is true.
        deviceConnectionHandler.disconnect(
            guid = event.config.guid,
            transferType = ConnectDeviceTypeTransfer.BLE,
            closeOnDisconnect = deviceError.errorCode != DeviceErrorCode.CONNECT_FAILED,
        )
        // The reconnect starts half a second after the disconnect request.
        delay(500)
        reconnect(event.config)
    }

    private suspend fun onDeviceConnectionChange(event: FensalorDeviceEvent.ConnectionUpdate) {
        val connectionState = event.config.connectionState
        val status = event.config.deviceStatus
        FensalorLogger.d("handler onDeviceConnectionChange: $event\n$connectionState\n$status")

        // Reconnects only when the update reports NOT_CONNECTED and the repository still holds a
        // device whose specification allows reconnecting; other states are only logged.
        if (event.config.connectionState == FensalorConnectionState.NOT_CONNECTED &&
            event.config.shouldReconnect()
        ) {
            reconnect(event.config)
        }
    }

    private fun onDeviceFound(found: FensalorScanEvent.DeviceFound) {
        FensalorLogger.d("onDeviceFound: \n$found")
        // A device found while Bluetooth is off or unpermitted is dropped with a permission error.
        if (!isBluetoothAvailable()) {
            FensalorLogger.d("onDeviceFound: hasBluetoothPermission: false")
            emitBluetoothPermissionError()
            return
        }

        // The specification is told about the scan result before the connection starts with the
        // scanned BluetoothDevice.
        found.fensalorDeviceConfig.bluetoothSpecification.onDeviceFound(
            found,
        )
        FensalorLogger.d("ble handler - onDeviceFound - startConnecting ...")
        deviceConnectionHandler.connectDevice(
            fensalorDeviceConfig = found.fensalorDeviceConfig,
            deviceType = ConnectDeviceType.Bluetooth(bluetoothDevice = found.scanResult.device),
        )
    }

    private fun onGuidUpdate(update: FensalorDeviceEvent.GuidUpdate) {
        // The scan for the guid is stopped only once the update reports CONNECTED; other states
        // change nothing.
        if (update.config.connectionState == FensalorConnectionState.CONNECTED) {
            bluetoothScanner.stopScan(update.config.guid)
        }
    }

    private fun onScanFailed(e: FensalorScanEvent.ScanError) {
        // SCAN_FAILED is always emitted first, even when a permission error follows.
        fensalorEventHandler.emitDeviceError(
            config = e.fensalorDeviceConfig, errorCode = DeviceErrorCode.SCAN_FAILED
        )
        if (!isBluetoothAvailable()) {
            emitBluetoothPermissionError()
            return
        }

        // The retry runs in its own coroutine so the scan-event collector is not held for 10
        // seconds; shouldReconnect is checked before the wait.
        scope.launch {
            if (e.fensalorDeviceConfig.shouldReconnect()) {
                delay(10.seconds)
                bluetoothScanner.startScan(
                    config = e.fensalorDeviceConfig,
                    timeout = FensalorBluetoothScannerProtocol.DEFAULT_BT_SCAN_TIMEOUT_RECONNECT,
                )
            }
        }
    }

    private fun onStopDeviceEvent(event: InternalFensalorEvent) {
        val exceptionHandler = CoroutineExceptionHandler { _, throwable ->
            FensalorLogger.e("onStopDeviceEvent: Unknown exception", throwable)
        }
        scope.launch(exceptionHandler) {
            when (event) {
                is InternalFensalorEvent.StopDeviceEvent.BluetoothRemoveDeviceRequest -> {
                } else -> {}
            }
        }
    }

    /**
     * Emits BT_DISABLED, stops connections and scanning, then clears each valid device's status
     * with events; any reconnect those events trigger stops at the availability check and emits a
     * permission error.
     */
    private suspend fun bluetoothOff() {
        fensalorEventHandler.emitEngineError(engineErrorCode = EngineErrorCode.BT_DISABLED)
        deviceConnectionHandler.stop()
        bluetoothScanner.stop()
        deviceRepository.getAllBluetoothDevices().filteredValidDevices().forEach {
            resetDeviceStatus(
                fensalorDeviceConfig = it,
            )
        }
    }

    private suspend fun bluetoothOn() {
        // The scanner is started before the reconnect loop, since reconnect can start scans.
        bluetoothScanner.start()
        reconnectDevicesAndStartQueue()
    }

    /**
     * Emitted both for missing permission and for disabled Bluetooth, since isBluetoothAvailable
     * covers both.
     */
    private fun emitBluetoothPermissionError() {
        fensalorEventHandler.emitEngineError(engineErrorCode = EngineErrorCode.BT_PERMISSIONS_MISSING)
    }

    /**
     * True only when the flow reports Bluetooth enabled and the runtime permission check passes.
     */
    private fun isBluetoothAvailable() = bluetoothAvailable.value.isEnabled && context.checkBluetoothPermission()

    /**
     * A StateFlow hands its current value to a new collector, so bluetoothOn or bluetoothOff runs
     * at once for the current state; each call adds one more collector.
     */
    fun start() {
        bluetoothAvailable.onEach {
            if (it.isEnabled) {
                FensalorLogger.d("Bluetooth available")
                bluetoothOn()
            } else {
                FensalorLogger.d("Bluetooth not available, reason ${it.reason}")
                // While Bluetooth is still turning on, the disabled state is only logged and
                // nothing is torn down.
                if (it.reason != BluetoothReason.TURNING_ON) {
                    bluetoothOff()
                }
            }
        }.launchIn(scope)
    }

    /**
     * Scanner and connections are only stopped while Bluetooth is available; cancelling the scope
     * ends every collector and pending launch, and later launches on it will not run.
     */
    fun stop() {
        if (isBluetoothAvailable()) {
            bluetoothScanner.stop()
            deviceConnectionHandler.stop()
        }
        scope.cancel("Stopping device handler")
    }
}
