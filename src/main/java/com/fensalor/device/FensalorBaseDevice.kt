/*
 * Keeps one device's configuration in a state flow and reacts to the extraction events for that
 * device. At construction it starts two collectors for the current guid: one for extractor events
 * and one for repository updates. Each extractor event is handled first and then re-emitted on
 * deviceEvents. Handlers log, forward device events through eventHandler, or rewrite the
 * configuration through repository calls inside compareAndSet retry loops. An upload response that
 * changes the guid restarts both collectors under the new guid, and close cancels the scope that
 * owns every launched job.
 */
package com.fensalor.device

import com.fenlevio.fensalor.device.DeviceStatus
import com.fensalor.FensalorLogger
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorError
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.event.InternalFensalorEvent
import com.fensalor.event.fensalorDeviceProgressUpdateEventOf
import com.fensalor.extensions.printReadableByteArray
import com.fensalor.extraction.FensalorExtractionHandler
import com.fensalor.network.FensalorUploadDeviceDataResponse
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class FensalorBaseDevice(
    initialDeviceConfig: FensalorDeviceConfig,
    ioDispatcher: CoroutineContext,
    private val extractionHandler: FensalorExtractionHandler,
    internal val eventHandler: FensalorEventHandlerProtocol,
    private val deviceRepository: FensalorDeviceRepository,
) {

    /**
     * Holds the latest configuration. It is written by the repository collector, which overwrites
     * it directly, and by the compareAndSet loops below.
     */
    internal val currentDeviceFlow = MutableStateFlow(initialDeviceConfig)
    val currentDevice: FensalorDeviceConfig get() = currentDeviceFlow.value


    /**
     * With SupervisorJob, a failing child such as a connection-state update does not cancel the
     * two observer jobs.
     */
    private val ioScope = CoroutineScope(SupervisorJob() + ioDispatcher)

    /**
     * Has no replay and no buffer. Events emitted while nobody collects are dropped, and emit
     * suspends until every current collector has received the event.
     */
    val deviceEvents = MutableSharedFlow<FensalorExtractorEvent>()
    private var roomChangesJob: Job? = null
    private var queueEventsJob: Job? = null

    /**
     * Init runs after the properties above are initialised, so the scope and deviceEvents already
     * exist when the collectors start.
     */
    init {
        observeDeviceEvents()
    }

    private fun observeDeviceEvents() {
        // The guid is captured once. Both collectors keep following it even after
        // currentDeviceFlow changes, until this method runs again.
        val deviceGuid = currentDevice.guid
        setQueueEventsJob(extractionHandler.observeDeviceEvents(deviceGuid)
            .onEach { event ->
                onExtractorEvent(event)
                // Re-emitted only after onExtractorEvent returns, so an upload response or busy
                // update has already rewritten the state by the time subscribers see the event.
                deviceEvents.emit(event)
            }.launchIn(ioScope))

        // A write here can make a concurrent compareAndSet fail, which forces that loop to
        // recompute from the new value.
        setRoomChangesJob(ioScope.launch {
            deviceRepository.getDeviceUpdates(deviceGuid).collect { deviceConfig ->
                currentDeviceFlow.value = deviceConfig
            }
        })
    }

    private fun onDeviceExtracted(data: FensalorExtractorEvent.DeviceExtractData) {
        FensalorLogger.i("onDeviceExtracted:\n${data.name}\n" +
                "${data.data.size}\n${data.data.printReadableByteArray()}")
    }

    private fun onDeviceNameUpdated(name: String) {
        FensalorLogger.i("onDeviceNameUpdated: $name")
    }

    private fun onDeviceSerialnumberUpdated(serialNumber: String) {
        FensalorLogger.i("onDeviceSerialnumberUpdated: $serialNumber")
    }

    private fun onDeviceUploaded(response: FensalorUploadDeviceDataResponse) {
        FensalorLogger.i("onDeviceUploaded: $response")
        eventHandler.emitDeviceEvent(FensalorDeviceEvent.DataUpload(currentDevice))
    }

    private fun onError(e: FensalorError.DeviceError) {
        eventHandler.emitDeviceError(currentDevice, e)
    }

    private suspend fun onExtractorEvent(event: FensalorExtractorEvent) {
        when (event) {
            is FensalorExtractorEvent.DeviceError -> onError(event.error)
            is FensalorExtractorEvent.DeviceExtractData -> onDeviceExtracted(event)
            is FensalorExtractorEvent.DeviceNameUpdated -> onDeviceNameUpdated(event.name)
            is FensalorExtractorEvent.DeviceSerialnumberUpdated -> onDeviceSerialnumberUpdated(event.serialNumber)
            is FensalorExtractorEvent.DeviceStatusUpdated -> onStatusUpdated(event.status)
            is FensalorExtractorEvent.ProgressUpdated -> onProgressUpdated(event.percent)
            is FensalorExtractorEvent.DeviceUploaded -> onDeviceUploaded(event.data)
            is FensalorExtractorEvent.UploadResponse -> onUploadResponse(event)
            is FensalorExtractorEvent.ExtractionProcessUpdate -> updateBusyStatus(event.isExtracting)
            // options and pen requests are answered by the device's specification
            is FensalorExtractorEvent.ExtractorOptionsUpdated, FensalorExtractorEvent.SelectInsulinPenRequest -> Unit
        }
    }

    private fun onProgressUpdated(percent: Int) {
        FensalorLogger.i("onProgressUpdated: $percent")
        eventHandler.emitDeviceEvent(
            fensalorDeviceProgressUpdateEventOf(
                config = currentDevice,
                percent = percent
            )
        )
    }

    private fun onStatusUpdated(status: DeviceStatus) {
        FensalorLogger.i("onStatusUpdated: $status")
    }

    /**
     * Moves this device to the guid the upload returned, stores it, notifies listeners and
     * re-subscribes under the new guid.
     */
    private suspend fun onUploadResponse(uploadResponse: FensalorExtractorEvent.UploadResponse) {
        FensalorLogger.i("onUploadResponse: $uploadResponse")
        val newGuid = uploadResponse.data.guid
        val oldGuid = currentDevice.guid

        val storedDevice = deviceRepository.getDevice(newGuid)

        val alreadyStoredWithSameConnection = storedDevice != null

        // Elvis binds tighter than ==, so this compares the current type with the stored type, or
        // with itself when nothing is stored. Example: nothing stored gives true, and a stored
        // device with another type gives false.
        val connectionTypeMatches = currentDevice.fensalorDeviceType == storedDevice?.fensalorDeviceType ?:
            currentDevice.fensalorDeviceType

        FensalorLogger.d("check UploadResponse\nnewGuid: $newGuid\noldGuid: $oldGuid\n" +
                "alreadyStoredWithSameConnection: $connectionTypeMatches\n" +
                "storedDevice:${storedDevice}")

        // Same guid, already stored and same type means there is nothing to change.
        if (newGuid == oldGuid && alreadyStoredWithSameConnection && connectionTypeMatches) {
            // Device is already stored in database with the same guid and connection type
            // We don't need to update recent device
            return
        }

        // A stored device with a different type triggers a stop request for the new guid, carrying
        // the current type.
        if (!connectionTypeMatches) {
            eventHandler.emitInternalFensalorEngine(
                InternalFensalorEvent.StopDeviceEvent(
                guid = newGuid,
                updatedFensalorDeviceType = currentDevice.fensalorDeviceType,
            ))
        }

        var newDevice: FensalorDeviceConfig
        // The local currentDevice shadows the property, while the type is read from the property,
        // which is the flow's value at that moment. addDevice runs on every attempt, so a retry
        // stores the device again.
        do {
            val currentDevice = currentDeviceFlow.value
            newDevice = currentDevice.copy(
                guid = newGuid,
                fensalorDeviceType = this@FensalorBaseDevice.currentDevice.fensalorDeviceType
            ).also { deviceRepository.addDevice(it) }
        } while (!currentDeviceFlow.compareAndSet(currentDevice, newDevice))

        // Update device flow first and then notify eventHandler listener
        if (newGuid != oldGuid || !alreadyStoredWithSameConnection) {
            // Listeners get the new configuration under the old guid, together with the new guid.
            eventHandler.emitDeviceEvent(FensalorDeviceEvent.GuidUpdate(
                newDevice.copy(guid = oldGuid), newGuid))
        }

        // Keep observing the device under its new guid
        observeDeviceEvents()
    }

    /**
     * Cancels the previous collector first, so only one event collection is active at a time.
     */
    private fun setQueueEventsJob(value: Job) {
        queueEventsJob?.cancel()
        queueEventsJob = value
    }

    private fun setRoomChangesJob(value: Job) {
        roomChangesJob?.cancel()
        roomChangesJob = value
    }

    /**
     * Retries until the flow still holds the snapshot it was read from, then emits the result
     * once.
     */
    private suspend fun updateBusyStatus(isBusy: Boolean) {
        var newDevice: FensalorDeviceConfig
        do {
            val currentDevice = currentDeviceFlow.value
            // Passes the property, the flow's value at this moment, while compareAndSet checks
            // against the snapshot read just above.
            newDevice = deviceRepository.updateBusyStatus(this.currentDevice, isBusy)
        } while (!currentDeviceFlow.compareAndSet(currentDevice, newDevice))

        eventHandler.emitDeviceEvent(FensalorDeviceEvent.BusyStateUpdated(newDevice))
    }

    /**
     * Emits no event; emitConnectionStateChange emits one after this returns.
     */
    private suspend fun updateConnectionState(connectionState: FensalorConnectionState) {
        do {
            val currentDevice = currentDeviceFlow.value
            val newDevice = deviceRepository.updateConnectionState(currentDevice, connectionState)
        } while (!currentDeviceFlow.compareAndSet(currentDevice, newDevice))
    }

    /**
     * Retries the repository call until no other write replaced the configuration in between; no
     * event is emitted.
     */
    suspend fun clearInsulinPen() {
        do {
            val currentDevice = currentDeviceFlow.value
            val newDevice = deviceRepository.clearInsulinPen(currentDevice)
        } while (!currentDeviceFlow.compareAndSet(currentDevice, newDevice))
    }

    /**
     * Cancels both collectors and any pending connection-state update. Coroutines launched on the
     * scope afterwards are cancelled before they run.
     */
    fun close() {
        ioScope.cancel()
    }

    fun emitConnectionStateChange(
        connectionState: FensalorConnectionState,
        actionAfterStatusUpdate: () -> Unit = {},
    ) {
        // An unchanged state runs the callback synchronously on the caller's thread and emits no
        // ConnectionUpdate.
        if (currentDevice.connectionState == connectionState) {
            // There is not need to engage coroutine for updating database with the same value.
            actionAfterStatusUpdate()
            return
        }

        // If the update throws, the error is logged and DATABASE_FAILED is reported. Both the
        // ConnectionUpdate event and the callback are then skipped.
        ioScope.launch(CoroutineExceptionHandler { _, t ->
            FensalorLogger.e(t, "Failed update connection state in database")
            eventHandler.emitDeviceError(currentDevice, DeviceErrorCode.DATABASE_FAILED)
        }) {
            updateConnectionState(connectionState)

            // Connectionstate emited only if we have successfully updated database
            eventHandler.emitDeviceEvent(FensalorDeviceEvent.ConnectionUpdate(currentDevice))

            actionAfterStatusUpdate()
        }
    }

    /**
     * Emits StatusUpdate with the configuration that won the compareAndSet.
     */
    suspend fun updateDeviceStatus(deviceStatus: FensalorDeviceStatus) {
        var newDevice: FensalorDeviceConfig
        do {
            val currentDevice = currentDeviceFlow.value
            newDevice = deviceRepository.updateDeviceStatus(currentDevice, deviceStatus)
        } while (!currentDeviceFlow.compareAndSet(currentDevice, newDevice))

        eventHandler.emitDeviceEvent(FensalorDeviceEvent.StatusUpdate(newDevice))
    }
}
