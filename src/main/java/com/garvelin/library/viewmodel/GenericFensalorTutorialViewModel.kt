/*
 * Runs the device-sync tutorial screen: a guid from SavedStateHandle (or a random UUID) keys the
 * work, and one MutableStateFlow of GenericFensalorTutorialUiState holds what the screen shows.
 * Public actions (add USB or Bluetooth device, manual sync, cancel, retry) send requests to the
 * device manager and move tutorialState. Collectors of device events, server-sync events and
 * engine events feed progress, errors and completion back into that same state. Device transfer
 * progress fills 0–90 of the bar and server upload fills 90–100. A separate two-minute timer turns
 * a manual sync that never connects into a DeviceNotFound error.
 */
package com.garvelin.library.viewmodel

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.preferences.AppPreferences
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.eventlogging.EventLogging
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.R
import com.garvelin.library.tutorial.GenericFensalorTutorialUiState
import com.garvelin.library.tutorial.event.GenericFensalorTutorialManualSyncState
import com.garvelin.library.tutorial.event.TutorialError
import com.garvelin.library.tutorial.event.TutorialSearchState
import com.garvelin.library.tutorial.event.TutorialState
import com.garvelin.library.tutorial.repository.FensalorTutorialRepository
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.isContourNextOne
import com.garvelin.util.Logging
import com.garvelin.util.exception.MeterNotSupportedException
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.EngineErrorCode
import com.fensalor.event.FensalorAddBluetoothDeviceRequest
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorAddUsbDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import com.fensalor.event.FensalorEngineEvent
import com.fensalor.event.FensalorError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.UUID
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration.Companion.minutes

/**
 * defaultDispatcher is used only to build timerJobScope; ioDispatcher is used only by cancel for
 * its blocking device lookup.
 */
class GenericFensalorTutorialViewModel(
    private val deviceManager: DeviceManagerProtocol,
    private val repository: FensalorTutorialRepository,
    private val handle: SavedStateHandle,
    private val fensalorServerSyncRepository: FensalorServerSyncRepository,
    private val ioDispatcher: CoroutineContext
,
    defaultDispatcher: CoroutineContext) : ViewModel() {
    private val logger = Logging.getLoggerForThisClass()

    /**
     * Jobs launched here are not children of viewModelScope. stopDeviceNotFoundTimer, a newer
     * timer, or onCleared cancels them.
     */
    private val timerJobScope = CoroutineScope(SupervisorJob() + defaultDispatcher)

    /**
     * Reading the value throws IllegalArgumentException when the bundle lacks "sync_device_type".
     * The _uiState initializer reads it, so the error surfaces while the view model is being
     * constructed.
     */
    val syncDeviceType: SyncDeviceType by lazy {
        requireNotNull(handle.get<SyncDeviceType>("sync_device_type")) {
            "Check that you send in sync device type to Intent bundle"
        }
    }

    /**
     * Read from the handle on each access; falls back to AUTO_COMPLETE when "source" is absent.
     */
    private val goalSource: GKGoal.GoalCompletionSource
        get() = handle.get<GKGoal.GoalCompletionSource>("source")
            ?: GKGoal.GoalCompletionSource.AUTO_COMPLETE

    /**
     * May be null; passed unchanged to markGoalAsComplete, as is goalType.
     */
    private val goalStartTimestamp: String?
        get() = handle.get<String>("goalStartTimestamp")

    private val goalType: GKGoal.GoalType?
        get() = handle.get<GKGoal.GoalType>("goalType")

    /**
     * Fixed for the view model's lifetime; with no "guid" in the handle a fresh random UUID names
     * the device to be added.
     */
    private val initialGuid: String = handle.get<String>("guid")
        ?: UUID.randomUUID().toString()

    private var observeDeviceEventsJob: Job? = null
    private var observeFensalorEngineJob: Job? = null
    private var manualSyncDeviceNotFoundTimerJob: Job? = null
    /**
     * Each setter cancels the job it replaces, so at most one collector of each kind stays active
     * after observeDevice or observeFensalorEngine runs again.
     */
    private fun setObserveDeviceEventsJob(value: Job) {
        observeDeviceEventsJob?.cancel()
        observeDeviceEventsJob = value
    }

    private fun setObserveFensalorEngineJob(value: Job) {
        observeFensalorEngineJob?.cancel()
        observeFensalorEngineJob = value
    }

    private fun setManualSyncDeviceNotFoundTimerJob(value: Job) {
        manualSyncDeviceNotFoundTimerJob?.cancel()
        manualSyncDeviceNotFoundTimerJob = value
    }

    /**
     * Evaluated once, during construction of _uiState.
     */
    private val supportBackgroundSync: Boolean by lazy {
        repository.supportBackgroundSync(syncDeviceType)
    }

    /**
     * Declared after initialGuid and before init, because observeDevice reads guid through
     * _uiState. deviceUploaded starts true only when the device manager already holds a config
     * with initialGuid.
     */
    private val _uiState: MutableStateFlow<GenericFensalorTutorialUiState> = MutableStateFlow(
        GenericFensalorTutorialUiState(
            syncDeviceType = syncDeviceType,
            guid = initialGuid,
            supportsBackgroundSync = supportBackgroundSync,
            isBackgroundSync = repository.isBackgroundSyncSet(),
            deviceUploaded = isDeviceAddedInFensalor(
                deviceManager.devices.value,
                initialGuid
            ),
            tutorialState = TutorialState.Instructions,
            deviceMetaData = repository.createMetaData(syncDeviceType),
        )
    )
    val uiState: StateFlow<GenericFensalorTutorialUiState> = _uiState.asStateFlow()

    init {
        observeDevice()
        observeFensalorEngine()
    }

    private fun addDevice(addRequest: FensalorAddDeviceRequest) {
        deviceManager.addDevice(addRequest)
    }

    private fun addUsbDevice() {
        val currentState = _uiState.value
        val addRequest = FensalorAddUsbDeviceRequest(
            guid = guid,
            fensalorDeviceType = currentState.deviceType,
            autoSetTime = repository.isMeterAutoTimeSet(syncDeviceType)
        )
        // Syncing is set before the add request is sent, so handleFensalorError accepts errors
        // that arrive for this add.
        _uiState.update {
            it.copy(
                addDeviceRequest = addRequest,
                tutorialState = TutorialState.Syncing(calculateNormalizedFensalorSyncProgress(0))
            )
        }
        addDevice(addRequest)
    }

    /**
     * When the repository asks for the meter-time prompt, only SyncTime is shown and action is
     * dropped; saveAutoSyncTimeAndAddDevice picks up from there.
     */
    private fun askSetMeterTimeOrAction(action: () -> Unit) {
        if (repository.shouldAskSetMeterTime(syncDeviceType)) {
            _uiState.value = _uiState.value.copy(tutorialState = TutorialState.SyncTime)
        } else {
            action()
        }
    }

    /**
     * Busy wins over connection state; for example, a busy and CONNECTED device reports
     * BusySyncing. Every non-CONNECTED state maps to Disconnected.
     */
    private fun calculateManualSyncState(config: FensalorDeviceConfig): GenericFensalorTutorialManualSyncState {
        return if (config.isBusy) {
            GenericFensalorTutorialManualSyncState.BusySyncing
        } else if (config.connectionState == FensalorConnectionState.CONNECTED) {
            GenericFensalorTutorialManualSyncState.Connected
        } else {
            GenericFensalorTutorialManualSyncState.Disconnected
        }
    }

    /**
     * Clamps to 0–100, then scales by 0.9 and truncates, so 50 gives 45 and 150 is treated as 100.
     */
    private fun calculateNormalizedFensalorSyncProgress(percentProgress: Int): Int {
        return (percentProgress.coerceIn(0, 100) * FENSALOR_PROGRESS_RATIO).toInt()
    }

    /**
     * Maps server progress onto the last tenth: 0 gives 90 and 50 gives 95.
     */
    private fun calculateNormalizedServerSyncProgress(percentProgress: Int): Int {
        return (percentProgress.coerceIn(0, 100) * SERVER_PROGRESS_RATIO).toInt() + 90
    }

    /**
     * Read on each access, so every event filter that uses it follows uploadGuid once the state
     * has one.
     */
    private val guid: String
        get() = _uiState.value.uploadGuid ?: initialGuid

    /**
     * Returns false for a null guid or an empty device set without scanning.
     */
    private fun isDeviceAddedInFensalor(
        devices: Set<FensalorDeviceConfig>,
        guid: String?
    ): Boolean {
        if (guid == null || devices.isEmpty()) {
            return false
        }
        return devices.any { it.guid == guid }
    }

    private fun isSearchingState(): Boolean {
        return _uiState.value.tutorialState is TutorialState.Searching
    }

    private fun isSyncingOrSearching(): Boolean {
        return isSearchingState() || isSyncingState()
    }

    private fun isSyncingState(): Boolean {
        return _uiState.value.tutorialState is TutorialState.Syncing
    }

    private fun markGoalAsCompleted() {
        repository.markGoalAsComplete(
            syncDeviceType,
            goalStartTimestamp,
            goalType,
            goalSource
        )
    }

    /**
     * Takes the device's current config once for manualSyncState; with no config that field is
     * left unchanged. Both child collectors are cancelled together with this parent job when it is
     * replaced.
     */
    private fun observeDevice() {
        val launchObserveDeviceJob = viewModelScope.launch {
            val initialConfig = deviceManager.getDevice(guid)
            if (initialConfig != null) {
                _uiState.update {
                    it.copy(
                        manualSyncState = calculateManualSyncState(initialConfig)
                    )
                }
            }

            launch {
                deviceManager.deviceEvents
                    .filter {
                        // The filter re-reads guid for each event instead of capturing it at
                        // launch.
                        it.config.guid == guid
                    }
                    .collect {
                        onDeviceEvent(it)
                    }
            }

            launch {
                fensalorServerSyncRepository.serverSyncEvents
                    .filter {
                        it.fensaLorDevice.guid == guid
                    }
                    .collect {
                        onServerSyncEvent(it)
                    }
            }
        }
        setObserveDeviceEventsJob(launchObserveDeviceJob)
    }

    private fun observeFensalorEngine() {
        // Unlike handleFensalorError, this ignores the current tutorialState and the device guid.
        // Only USB_PERMISSION_DENIED and DEVICE_ADD_FAILED become DeviceNotFound; every other
        // engine error is dropped.
        val launchObserveEngineJob = deviceManager.engineEvents.onEach {
            if (it is FensalorEngineEvent.FensalorEngineError) {
                when(it.engineErrorCode) {
                    EngineErrorCode.USB_PERMISSION_DENIED,
                    EngineErrorCode.DEVICE_ADD_FAILED -> {
                        _uiState.update {
                            it.copy(tutorialState = TutorialState.Error(TutorialError.DeviceNotFound))
                        }
                    }
                    else -> {}
                }
            }
        }.launchIn(viewModelScope)
        setObserveFensalorEngineJob(launchObserveEngineJob)
    }

    /**
     * Nothing is saved until the state carries an uploadGuid.
     */
    private fun onDeviceDataUpload() {
        if (_uiState.value.uploadGuid != null) {
            saveTransferType()
        }
    }

    /**
     * Event types not matched here are only logged.
     */
    private fun onDeviceEvent(event: FensalorDeviceEvent) {
        logger.d("onDeviceEvent\n$event")
        if (event is FensalorDeviceEvent.Error) {
            handleFensalorError(event)
        } else if (event is FensalorDeviceEvent.GuidUpdate) {
            onDeviceGuidUpdate(event)
        } else if (event is FensalorDeviceEvent.DataUpload) {
            onDeviceDataUpload()
        } else if (event is FensalorDeviceEvent.ProgressUpdate) {
            onDeviceProgressUpdate(event)
        } else if (event is FensalorDeviceEvent.ConnectionUpdate || event is FensalorDeviceEvent.BusyStateUpdated) {
            onDeviceStateChange(event)
        }
    }

    /**
     * Errors are dropped unless the tutorial is Searching or Syncing. An engine error whose code
     * is SCAN_FAILED or CONNECT_FAILED shows DeviceNotFound; any other error shows DeviceError.
     */
    private fun handleFensalorError(e: FensalorDeviceEvent.Error) {
        if (isSyncingOrSearching()) {
            if (e.error is FensalorError.EngineError) {
                if (DEVICE_NOT_FOUND_ERRORS.contains((e.error as FensalorError.EngineError).errorCode)) {
                    _uiState.update {
                        it.copy(
                            tutorialState = TutorialState.Error(TutorialError.DeviceNotFound)
                        )
                    }
                    return
                }
            }
            _uiState.update {
                it.copy(
                    tutorialState = TutorialState.Error(TutorialError.DeviceError)
                )
            }
        }
    }

    /**
     * The state's guid becomes the updated one and the pending add request is cleared.
     * observeDevice then replaces the running collector; that cancellation takes effect at its
     * next suspension, so saveTransferType still runs here.
     */
    private fun onDeviceGuidUpdate(update: FensalorDeviceEvent.GuidUpdate) {
        _uiState.update {
            it.copy(
                addDeviceRequest = null,
                guid = update.updatedGuid,
                deviceUploaded = true
            )
        }
        observeDevice()
        saveTransferType()
    }

    /**
     * Any progress means the device answered, so the not-found timer is stopped even if the update
     * itself is dropped.
     */
    private fun onDeviceProgressUpdate(update: FensalorDeviceEvent.ProgressUpdate) {
        stopDeviceNotFoundTimer()
        updateSyncingProgress(calculateNormalizedFensalorSyncProgress(update.percent))
    }

    private fun onDeviceStateChange(update: FensalorDeviceEvent) {
        _uiState.update {
            it.copy(
                manualSyncState = calculateManualSyncState(update.config)
            )
        }
    }

    /**
     * Event logging and goal completion run in every state; only the switch to Success requires
     * Syncing.
     */
    private fun onServerCompleteSync() {
        EventLogging.logDeviceSyncSuccessIfApplicable(syncDeviceType)
        if (isSyncingState()) {
            _uiState.update {
                it.copy(
                    tutorialState = TutorialState.Success
                )
            }
        }
        markGoalAsCompleted()
    }

    /**
     * A server failure is shown only while syncing, as DeviceError.
     */
    private fun onServerSyncError() {
        if (isSyncingState()) {
            _uiState.update {
                it.copy(
                    tutorialState = TutorialState.Error(TutorialError.DeviceError)
                )
            }
        }
    }

    private fun onServerSyncEvent(event: FensalorServerSyncEvent) {
        logger.d("onServerSyncEvent\n$event")
        when (event) {
            is FensalorServerSyncEvent.CompletedSync -> onServerCompleteSync()
            is FensalorServerSyncEvent.SyncError -> onServerSyncError()
            is FensalorServerSyncEvent.UpdateProgress -> onServerSyncUpdateProgress(event.progress)
            is FensalorServerSyncEvent.StartSync -> onServerSyncStarted()
        }
    }

    private fun onServerSyncStarted() {
        // Start of the server phase shows 90.
        updateSyncingProgress(calculateNormalizedServerSyncProgress(0))
    }

    private fun onServerSyncUpdateProgress(i: Int) {
        updateSyncingProgress(calculateNormalizedServerSyncProgress(i))
    }

    /**
     * Applies only to ContourNextOne types that have an uploadGuid. The coroutine stores the
     * connection type under uploadGuid, then clears the entry under the state's guid when that
     * guid differs.
     */
    private fun saveTransferType() {
        if (syncDeviceType.isContourNextOne()) {
            val uploadGuid = _uiState.value.uploadGuid

            if (uploadGuid != null) {
                viewModelScope.launch {
                    val deviceType = _uiState.value.deviceType
                    repository.saveTransferType(deviceType.connectionType, uploadGuid)

                    val initialGuid = _uiState.value.guid
                    if (initialGuid != null && initialGuid != uploadGuid) {
                        repository.clearTransferType(initialGuid)
                    }
                }
            }
        }
    }

    /**
     * Replaces any earlier timer. Unless progress, cancel, retry or onCleared stops it, it sets
     * DeviceNotFound after the timeout whatever the state is by then.
     */
    private fun startDeviceNotFoundTimer() {
        setManualSyncDeviceNotFoundTimerJob(
            timerJobScope.launch {
                delay(DEVICE_SYNC_NOT_FOUND_TIMEOUT)
                _uiState.update {
                    it.copy(tutorialState = TutorialState.Error(TutorialError.DeviceNotFound))
                }
            }
        )
    }

    private fun stopDeviceNotFoundTimer() {
        manualSyncDeviceNotFoundTimerJob?.cancel()
    }

    /**
     * timerJobScope is not tied to viewModelScope, so it must be cancelled here explicitly.
     */
    override fun onCleared() {
        timerJobScope.cancel()
        super.onCleared()
    }

    /**
     * Update with progress percentage.
     * If the tutorial is no longer syncing or searching then stop doing updates.
     * A progress of 100% is left to onServerCompleteSync, which runs on the CompletedSync event.
     */
    private fun updateSyncingProgress(progress: Int) {
        // The first accepted update turns Searching into Syncing. Server progress of 100 maps to
        // exactly 100 and is dropped here, leaving Success to onServerCompleteSync.
        if (progress < 100 && isSyncingOrSearching()) {
            _uiState.update {
                it.copy(
                    tutorialState = TutorialState.Syncing(progress),
                )
            }
        }
    }

    /**
     * Builds the Searching(Scanning) state from a snapshot, sends the Bluetooth add request, then
     * publishes that snapshot with the request attached.
     */
    fun addBluetoothDevice() {
        val currentState = _uiState.value.copy(tutorialState = TutorialState.Searching(state = TutorialSearchState.Scanning))

        if (currentState.uploadGuid.isNullOrEmpty().not()) {
            // A device that already has an upload guid is synced through manual sync
            throw IllegalStateException("Should not be calling addDevice if already added. Use 'Manual Sync'")
        }
        logger.d("Adding bluetooth device with guid: $guid")
        val config = FensalorAddBluetoothDeviceRequest(guid = guid, fensalorDeviceType = currentState.deviceType)
        val newState = currentState.copy(addDeviceRequest = config)
        addDevice(config)
        _uiState.update { newState }
    }

    /**
     * Acts only while Searching or Syncing; the isCanceling flag stops a second call from
     * repeating the work. runBlocking blocks the calling thread until the IO work ends. A device
     * the manager already knows gets its sync aborted; otherwise the pending add is undone by
     * removing guid. tutorialState itself is left unchanged.
     */
    fun cancel() {
        if (!isSyncingOrSearching()) return
        if (_uiState.value.isCanceling) return
        _uiState.update { it.copy(isCanceling = true) }

        logger.w("Tutorial canceled")
        runBlocking {
            withContext(ioDispatcher) {
                val device = deviceManager.getDevice(guid)
                if (device != null) {
                    logger.d("Tutorial cancel - abort sync")
                    deviceManager.deviceOperation(FensalorDeviceOperationRequest.AbortSyncDevice(device))
                } else {
                    logger.d("Tutorial cancel - remove device")
                    deviceManager.removeDevice(guid, uiState.value.deviceType)
                }
                stopDeviceNotFoundTimer()
                _uiState.update {
                    it.copy(
                        addDeviceRequest = null,
                        isCanceling = false,
                    )
                }
            }
        }
    }

    /**
     * An unsupported meter only has an exception's stack trace printed; nothing is thrown and the
     * UI state is unchanged.
     */
    fun checkDeviceSupported(context: Context) {
        if (!syncDeviceType.supportedThisRelease && !AppPreferences.isTestMeterInRelease(context)) {
            val exception = MeterNotSupportedException(context.getString(R.string.not_supported))
            exception.printStackTrace()
        }
    }

    fun goToInstructions() {
        _uiState.update {
            it.copy(
                tutorialState = TutorialState.Instructions
            )
        }
    }

    /**
     * Either shows the SyncTime prompt or starts the USB add at once.
     */
    fun initiateAddUsbDevice() {
        askSetMeterTimeOrAction {
            addUsbDevice()
        }
    }

    /**
     * A missing device throws inside the coroutine. CONNECTED sends a sync request and shows
     * Syncing(0). NOT_CONNECTED starts the not-found timer and shows DisconnectedManualSync. Any
     * other connection state changes nothing.
     */
    fun manualSync() {
        viewModelScope.launch {
            val device = deviceManager.getDevice(guid)
                ?: throw IllegalStateException("Invalid state, need device exist to do manual sync")

            when (device.connectionState) {
                FensalorConnectionState.CONNECTED -> {
                    deviceManager.deviceOperation(FensalorDeviceOperationRequest.SyncDevice(device))
                    _uiState.update {
                        it.copy(
                            tutorialState = TutorialState.Syncing(calculateNormalizedFensalorSyncProgress(0))
                        )
                    }
                }

                FensalorConnectionState.NOT_CONNECTED -> {
                    startDeviceNotFoundTimer()
                    _uiState.update { it.copy(tutorialState = TutorialState.Searching(state = TutorialSearchState.DisconnectedManualSync)) }
                }

                else -> { }
            }
        }
    }

    /**
     * Stops the timer and returns to Instructions; device operations already sent are not aborted.
     */
    fun retry() {
        stopDeviceNotFoundTimer()
        _uiState.update {
            it.copy(
                tutorialState = TutorialState.Instructions
            )
        }
    }

    /**
     * Saves the time choice before addUsbDevice reads repository.isMeterAutoTimeSet for the
     * request.
     */
    fun saveAutoSyncTimeAndAddDevice(autoSyncTime: Boolean) {
        viewModelScope.launch {
            repository.saveSyncTime(syncDeviceType, autoSyncTime)
            addUsbDevice()
        }
    }

    fun showSnackbar(
        permissionSnackbarData: PermissionsUtil.PermissionSnackbarData,
    ) {
        // Appends to the list read before update, not inside the update lambda.
        val newSnackbarToShow = (_uiState.value.snackbarToShow + permissionSnackbarData).toList()
        _uiState.update {
            it.copy(snackbarToShow = newSnackbarToShow)
        }
    }

    /**
     * The new value is persisted to the repository before the state shows it.
     */
    fun toggleBackgroundSync() {
        viewModelScope.launch {
            val newBackgroundSync = _uiState.value.isBackgroundSync.not()
            repository.setBackgroundSync(newBackgroundSync)
            _uiState.update {
                it.copy(isBackgroundSync = newBackgroundSync)
            }
        }
    }

    companion object {
        /**
         * How long a manual sync waits for device progress before showing DeviceNotFound.
         */
        private val DEVICE_SYNC_NOT_FOUND_TIMEOUT = 2.minutes
        /**
         * Engine error codes that handleFensalorError reports as DeviceNotFound instead of
         * DeviceError.
         */
        private val DEVICE_NOT_FOUND_ERRORS = setOf(DeviceErrorCode.SCAN_FAILED, DeviceErrorCode.CONNECT_FAILED)

        /**
         * Device phase share of the bar; with SERVER_PROGRESS_RATIO the two shares sum to 1, a
         * 90/10 split.
         */
        private const val FENSALOR_PROGRESS_RATIO = 0.9f

        private const val SERVER_PROGRESS_RATIO = 0.1f
    }
}
