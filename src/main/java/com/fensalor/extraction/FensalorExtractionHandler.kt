/*
 * Runs queued device extractions one at a time, optionally uploads the extracted bytes and fetches
 * the server's response, and publishes each step as an event tagged with the device config.
 * start() launches a single consumer of the channel. For each StartExtraction whose config is
 * CONNECTED, it marks pendingExtraction Active, launches an extraction job, and waits in
 * monitorExtractionJob until that job finishes or times out before taking the next operation. The
 * native engine reports back through the DeviceCallback overrides, which invoke the callback
 * stored in the Active state to resume the suspended startExtraction. pendingExtraction is the
 * shared state between these paths: it is Idle between runs, and Active carries the config, job,
 * callback, extra data and upload flags.
 */
package com.fensalor.extraction

import com.fenlevio.fensalor.device.DeviceCallback
import com.fenlevio.fensalor.device.DeviceStatus
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.extractor.ExtractorOptions
import com.fenlevio.fensalor.jni.INativeEngine
import com.fensalor.FensalorLogger
import com.fensalor.device.FensalorConnectionState
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.specification.ExtractorOptionsEvents
import com.fensalor.device.specification.ble.BluetoothDeviceSpecification
import com.fensalor.device.specification.usb.UsbDeviceSpecification
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorError
import com.fensalor.event.FensalorExtractorEvent
import com.fensalor.event.FensalorExtractorEvent.DeviceError
import com.fensalor.event.FensalorExtractorEvent.DeviceExtractData
import com.fensalor.event.FensalorExtractorEvent.DeviceNameUpdated
import com.fensalor.event.FensalorExtractorEvent.DeviceSerialnumberUpdated
import com.fensalor.event.FensalorExtractorEvent.DeviceUploaded
import com.fensalor.event.FensalorExtractorEvent.ExtractionProcessUpdate
import com.fensalor.event.FensalorExtractorEvent.ExtractorOptionsUpdated
import com.fensalor.event.FensalorExtractorEvent.ProgressUpdated
import com.fensalor.event.FensalorExtractorEvent.SelectInsulinPenRequest
import com.fensalor.event.FensalorExtractorEvent.UploadResponse
import com.fensalor.event.FensalorExtractorOperationEvent
import com.fensalor.network.FensalorResource
import com.fensalor.network.FensalorUploadResponse
import com.fensalor.network.FensalorUploader
import com.fensalor.util.UploadedGuidMapper
import com.fensalor.devicetype.DeviceTypeMapper
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Handles device extractions and uploading the extracted data to Fensalor.
 */
internal class FensalorExtractionHandler(
    private val ioDispatcher: CoroutineContext,
    private val fensalorUploader: FensalorUploader,
    internal val jniEngine: INativeEngine,
) : DeviceCallback {

    /**
     * The SupervisorJob keeps one failing child coroutine, such as a crashed extraction job, from
     * cancelling the scope and with it the channel consumer.
     */
    private val supervisorJob = SupervisorJob()
    private val scope = CoroutineScope(supervisorJob + ioDispatcher)

    /**
     * enqueueEvent sends operations into this channel and the loop in start() is its only
     * consumer. An operation that is not a StartExtraction, or whose config is not CONNECTED, is
     * consumed and dropped.
     */
    internal val channel = Channel<FensalorExtractDeviceOperation>(Channel.BUFFERED)
    /**
     * A SharedFlow with no replay or buffer. emit suspends until every current subscriber has
     * received the event, and events emitted while nobody subscribes are lost.
     */
    internal val extractorEvents = MutableSharedFlow<FensalorExtractorOperationEvent>()
    private val isStarted = AtomicBoolean(false)

    /**
     * Most helpers read this state through getActiveExtraction and quietly do nothing while it is
     * Idle.
     */
    private val pendingExtraction = MutableStateFlow<PendingExtraction>(PendingExtraction.Idle)

    /**
     * Logs exceptions that escape coroutines launched with it, including failures of
     * onStartExtraction inside the extraction job. The exception is logged and not rethrown.
     */
    private val errorHandler = CoroutineExceptionHandler { _, e ->
        FensalorLogger.e("Device operation failed: $e")
    }

    /**
     * Only Bluetooth specifications can ask for an insulin-pen check; every other specification
     * type yields false.
     */
    private fun checkInsulinPenOnUpload(deviceConfig: FensalorDeviceConfig): Boolean =
        when (deviceConfig.specification) {
            is BluetoothDeviceSpecification -> deviceConfig.specification.checkInsulinPenOnUpload(
                deviceConfig,
            )

            else -> false
        }

    /**
     * Does nothing without an Active extraction or a spec that wants the check. Otherwise it asks
     * observers to pick a pen when the config's pen is empty or "Unknown". The request is launched
     * asynchronously, so the upload goes on without waiting for a choice.
     */
    private fun checkInsulinPenSelected() {
        val activeExtraction = getActiveExtraction() ?: return
        val deviceConfig = activeExtraction.config ?: return
        if (!checkInsulinPenOnUpload(deviceConfig)) {
            return
        }

        if (deviceConfig.insulinPen.isEmpty() || deviceConfig.insulinPen == "Unknown") {
            scope.launch {
                extractorEvents.emit(
                    FensalorExtractorOperationEvent(
                        deviceConfig,
                        SelectInsulinPenRequest,
                    ),
                )
            }
        }
    }

    /**
     * Returns null for specification types other than Bluetooth and USB. needsConnection is passed
     * on only for Bluetooth.
     */
    internal fun createExtractorOptions(
        deviceConfig: FensalorDeviceConfig,
        needsConnection: Boolean = true,
    ): ExtractorOptions? {
        return when (val specification = deviceConfig.specification) {
            is BluetoothDeviceSpecification -> specification.createExtractionOptions(
                needsConnection,
                deviceConfig,
            )

            is UsbDeviceSpecification -> specification.createExtractionOptions(
                deviceConfig,
            )

            else -> null
        }
    }

    /**
     * Drops the event unless an extraction is Active, and tags it with the active config.
     * runBlocking holds the calling thread, whether a native callback thread or a coroutine
     * thread, until every subscriber has taken the event.
     */
    private fun emitEvent(event: FensalorExtractorEvent) {
        val activeExtraction = getActiveExtraction() ?: return
        val deviceConfig = activeExtraction.config ?: return
        runBlocking {
            withContext(ioDispatcher) {
                extractorEvents.emit(
                    FensalorExtractorOperationEvent(
                        deviceConfig,
                        event,
                    ),
                )
            }
        }
    }

    /**
     * Takes the config explicitly rather than going through emitEvent, so it still emits whatever
     * the pending state is.
     */
    private suspend fun emitExtractionStatus(
        deviceConfig: FensalorDeviceConfig,
        isExtracting: Boolean,
    ) {
        val event = ExtractionProcessUpdate(isExtracting)
        extractorEvents.emit(FensalorExtractorOperationEvent(deviceConfig, event))
    }

    private fun getActiveExtraction(): PendingExtraction.Active? =
        pendingExtraction.value as? PendingExtraction.Active

    /**
     * The uploader call runs synchronously inside the block, which resumes right away. On success,
     * onUploadResponse records any guid change before the response is wrapped as the final event.
     */
    private suspend fun getUploadResponse(response: DeviceUploaded): FensalorExtractorEvent =
        suspendCancellableCoroutine { continuation ->
            val result = fensalorUploader.getUploadResponse(response.data)
            FensalorLogger.d("getUploadResponse, data $response, response $result")
            val event = when (result) {
                is FensalorResource.Success -> {
                    onUploadResponse(result.data)
                    UploadResponse(result.data)
                }
                is FensalorResource.Error -> DeviceError(
                    FensalorError.DeviceError(
                        BaseError.UPLOAD_FAILED,
                        errorCode = result.errorCode,
                    ),
                )
            }
            continuation.resume(event)
        }

    /**
     * Stores the job in the Active state, which throws if the state is not Active.
     * withTimeoutOrNull returns Unit when join completes and null after 5 minutes, and only a null
     * result runs the timeout branch.
     */
    private suspend fun monitorExtractionJob(job: Job) {
        pendingExtraction.updateRequireActive {
            it.copy(job = job)
        }

        // Emit timeout error in case extraction process takes too long.
        withTimeoutOrNull(EXTRACTOR_OPERATION_DURATION_LIMIT.inWholeMilliseconds) {
            job.join()
        }?.also {
            FensalorLogger.d("Extraction COMPLETED")
        } ?: run {
            // The active state is read before cancelAndJoin because the job's finally block resets
            // it to Idle. Reading it afterwards would find nothing to notify.
            val activeExtraction = getActiveExtraction()
            val timeoutError = DeviceError(
                FensalorError.DeviceError(
                    BaseError.FENSALOR_FAILED,
                    DeviceErrorCode.TIMEOUT.errorCode,
                ),
            )
            // Invoking the callback resumes the suspended startExtraction with the timeout error
            // before the job is cancelled.
            activeExtraction?.callback?.invoke(timeoutError)
            job.cancelAndJoin()
            activeExtraction?.let { active ->
                extractorEvents.emit(FensalorExtractorOperationEvent(active.config, timeoutError))
            }
        }
    }

    /**
     * Returns null for non-Bluetooth specifications, so the options callback then leaves the state
     * unchanged and emits nothing.
     */
    private fun onExtractorOptionsUpdated(
        deviceConfig: FensalorDeviceConfig,
        extractorOptions: ExtractorOptions,
    ): ExtractorOptionsEvents? {
        return when (deviceConfig.specification) {
            is BluetoothDeviceSpecification -> deviceConfig.specification.onExtractorOptionsUpdated(
                deviceConfig,
                extractorOptions,
            )

            else -> null
        }
    }

    /**
     * Runs the pipeline extract → upload → fetch server response, and returns the first
     * non-success event as the final result. When uploadData is not true, the DeviceExtractData
     * itself is the final event.
     */
    private suspend fun onStartExtraction(
        operation: FensalorExtractDeviceOperation.StartExtraction,
    ): FensalorExtractorEvent {
        // extract data
        var event = startExtraction(operation)
        if (event !is DeviceExtractData) return event

        // upload device data
        val activeExtraction = getActiveExtraction()
        if (activeExtraction?.uploadData == true) {
            // Marking the state as uploading makes cancelExtraction ignore this run from here on.
            pendingExtraction.setUploading()
            emitEvent(event)
            event = uploadDeviceData(event)
        }

        if (event !is DeviceUploaded) return event
        // emit the same upload-event to allow observers of DeviceUploaded event
        emitEvent(event)
        // get upload response from the server
        return getUploadResponse(event)
    }

    /**
     * Runs from a finally block under NonCancellable, so it executes after success, errors and
     * timeout cancellation alike. setIdle must come last because emitEvent drops the 100% progress
     * once the state is Idle.
     */
    private suspend fun onStartExtractionOperationDone(fensalorDeviceConfig: FensalorDeviceConfig) {
        FensalorLogger.d("Extractor operation DONE")
        jniEngine.stop()
        emitExtractionStatus(fensalorDeviceConfig, false)
        emitEvent(ProgressUpdated(PROGRESS_PERCENT_COMPLETED))
        pendingExtraction.setIdle()
    }

    /**
     * When the server assigns a different guid, the specification is told and the old→new pair is
     * recorded. startExtraction then applies the new guid on the next run for that device.
     */
    private fun onUploadResponse(response: FensalorUploadResponse) {
        val activeExtraction = getActiveExtraction() ?: return
        val config = activeExtraction.config ?: return
        if (config.guid != response.guid) {
            config.specification.onGuidChanged(config.guid, response.guid)
            UploadedGuidMapper.addUpdatedGuid(config.guid, response.guid)
        }
    }

    /**
     * Replaces the whole state, so any job, callback or flags left from an earlier run are
     * discarded.
     */
    private fun MutableStateFlow<PendingExtraction>.setActive(deviceConfig: FensalorDeviceConfig) {
        update { PendingExtraction.Active(deviceConfig) }
    }

    private fun MutableStateFlow<PendingExtraction>.setIdle() {
        update { PendingExtraction.Idle }
    }

    private fun MutableStateFlow<PendingExtraction>.setUploadDataAndCallback(
        data: ByteArray?,
        callback: (FensalorExtractorEvent) -> Unit,
    ) {
        updateRequireActive {
            it.copy(extraUploadData = data, callback = callback)
        }
    }

    private fun MutableStateFlow<PendingExtraction>.setUploading() {
        updateRequireActive {
            it.copy(isUploading = true)
        }
    }

    /**
     * Suspends until a device callback, the timeout, cancelExtraction, or a startup failure
     * resumes it. If an earlier upload mapped guid A to B, a config with guid A is extracted as B.
     * The remapped config is used only for the extractor lookup and the options, while the state
     * and events keep the config from the operation.
     */
    private suspend fun startExtraction(
        extractEvent: FensalorExtractDeviceOperation.StartExtraction,
    ): FensalorExtractorEvent = suspendCancellableCoroutine { continuation ->
        val previousDeviceConfig = extractEvent.fensalorDeviceConfig
        val updatedGuid = UploadedGuidMapper.getUpdatedGuid(extractEvent.fensalorDeviceConfig.guid)
        val deviceConfig = if (updatedGuid != null) {
            previousDeviceConfig.copy(guid = updatedGuid)
        } else {
            previousDeviceConfig
        }

        // The device callbacks resume this coroutine with the extraction result
        pendingExtraction.setUploadDataAndCallback(extractEvent.extraData) { event ->
            if (continuation.isActive) {
                continuation.resume(event)
            } else {
                FensalorLogger.e("Cannot resume on cancelled coroutine")
            }
        }

        // A startup failure resumes the caller with the exception. It then propagates out of
        // onStartExtraction, the finally cleanup runs, and errorHandler logs it.
        scope.launch {
            try {
                val extractors = DeviceTypeMapper.getExtractors(deviceConfig.fensalorDeviceType)
                jniEngine.start(extractors)
                val options = createExtractorOptions(deviceConfig, extractEvent.needsConnection)
                // The handler passes itself as the DeviceCallback through which the engine reports
                // results, errors and status.
                extractEvent.extractorJNICallback.invoke(
                    this@FensalorExtractionHandler,
                    extractEvent.lastReadRecord,
                    options,
                )
            } catch (e: Throwable) {
                if (continuation.isActive) {
                    continuation.resumeWithException(e)
                } else {
                    FensalorLogger.e(e, "Cannot resume on cancelled coroutine")
                }
            }
        }
    }

    /**
     * Throws IllegalStateException unless the state is Active. transform receives the value read
     * before update, not the value update passes into its lambda.
     */
    private fun MutableStateFlow<PendingExtraction>.updateRequireActive(
        transform: (PendingExtraction.Active) -> PendingExtraction.Active,
    ) {
        val current = value
        if (current !is PendingExtraction.Active) {
            throw IllegalStateException("pending extraction is not Active")
        }
        update {
            transform(current)
        }
    }

    /**
     * The extra upload data is appended after the extracted bytes: 10 extracted bytes plus 4 extra
     * bytes upload as 14 bytes with the extracted ones first. The connection type is always sent
     * as BLE.
     */
    private suspend fun uploadDeviceData(event: DeviceExtractData): FensalorExtractorEvent {
        checkInsulinPenSelected()
        FensalorLogger.d("uploadDeviceData, extractorName ${event.name}")
        val result = fensalorUploader.uploadDeviceData(
            FensalorConnectionType.BLE,
            extractorName = event.name,
            event.data.let {
                getActiveExtraction()?.extraUploadData?.let { data -> it + data } ?: it
            },
        )
        return when (result) {
            is FensalorResource.Success -> {
                emitEvent(ProgressUpdated(PROGRESS_PERCENT_UPLOAD_COMPLETE))
                DeviceUploaded(result.data)
            }
            is FensalorResource.Error -> DeviceError(
                FensalorError.DeviceError(
                    BaseError.UPLOAD_FAILED,
                    errorCode = result.errorCode,
                ),
            )
        }
    }

    /**
     * After a 200 ms delay, cancels only an Active, not-yet-uploading extraction whose config guid
     * matches. It cancels by resuming the pending startExtraction with EXTRACTION_CANCELED, not by
     * cancelling the job, so it has no effect once that coroutine has already been resumed.
     */
    suspend fun cancelExtraction(guid: String) {
        delay(EXTRACT_UPLOAD_COOL_DOWN_DELAY)
        getActiveExtraction()?.takeIf {
            !it.isUploading && it.config.guid == guid
        }?.let {
            FensalorLogger.d("Cancel extraction for: $guid")
            it.callback?.invoke(
                DeviceError(
                    FensalorError.DeviceError(
                        BaseError.FENSALOR_FAILED,
                        DeviceErrorCode.EXTRACTION_CANCELED.errorCode,
                    ),
                ),
            )
        }
    }

    /**
     * Returns at once. The send happens in a launched coroutine and suspends while the buffered
     * channel is full.
     */
    fun enqueueEvent(event: FensalorExtractDeviceOperation) {
        scope.launch(errorHandler) {
            FensalorLogger.d("enqueueEvent $event")
            channel.send(event)
        }
    }

    /**
     * Matches on the guid of the config the event was tagged with, which for extractions is the
     * operation's config and not the remapped one. Only events emitted after subscription arrive.
     */
    fun observeDeviceEvents(guid: String): Flow<FensalorExtractorEvent> = extractorEvents
        .asSharedFlow()
        .filter { operationEvent -> operationEvent.deviceConfig.guid == guid }
        .map { it.event }

    // DeviceCallback interface implementation
    override fun onDeviceExtracted(extractorName: String, data: ByteArray) {
        FensalorLogger.d("onDeviceExtracted\n$extractorName")

        // Resumes startExtraction with the extracted data, which drives onStartExtraction into the
        // upload step.
        getActiveExtraction()?.callback?.invoke(DeviceExtractData(extractorName, data))
    }

    override fun onDeviceNameUpdated(newDeviceName: String) {
        emitEvent(DeviceNameUpdated(newDeviceName))
    }

    override fun onDeviceSerialnumberUpdated(newSerialnumber: String) {
        emitEvent(DeviceSerialnumberUpdated(newSerialnumber))
    }

    /**
     * Converts the native integer code into an EXTRACTION_FAILED error and resumes the pending
     * extraction with it. The error is ignored when no callback is stored.
     */
    override fun onErrorOccurred(code: Int) {
        getActiveExtraction()?.callback?.let { callback ->
            val error = DeviceError(
                FensalorError.DeviceError(
                    BaseError.EXTRACTION_FAILED,
                    code,
                ),
            )
            FensalorLogger.w("onError (int):\n$error")
            callback.invoke(error)
        }
    }

    /**
     * The Bluetooth specification's answer decides whether the extracted data is uploaded. A null
     * answer leaves the state unchanged and emits nothing.
     */
    override fun onExtractorOptionsUpdated(extractorOptions: ExtractorOptions) {
        FensalorLogger.d("onExtractorOptionsUpdated")
        val activeExtraction = getActiveExtraction() ?: return

        val result = onExtractorOptionsUpdated(
            activeExtraction.config,
            extractorOptions,
        )

        if (result != null) {
            // The copy is built from the snapshot taken above, not from the value update supplies.
            pendingExtraction.update {
                activeExtraction.copy(
                    uploadData = result.shouldUpload,
                    extractorOptions = extractorOptions,
                )
            }

            emitEvent(ExtractorOptionsUpdated(result))
        }
    }

    /**
     * Native progress values are ignored; progress is reported only through the fixed percentages
     * in onStatusUpdated and the extraction steps.
     */
    override fun onProgressUpdated(progress: Int) {
    }

    /**
     * Maps status to fixed percentages: scan started 2, scan complete 5, extracting 20, extraction
     * done 80. Other statuses emit nothing.
     */
    override fun onStatusUpdated(status: DeviceStatus) {
        when (status) {
            DeviceStatus.EXTRACTION_DONE -> emitEvent(
                ProgressUpdated(
                    PROGRESS_PERCENT_EXTRACT_COMPLETE,
                ),
            )

            DeviceStatus.SCAN_STARTED -> emitEvent(ProgressUpdated(PROGRESS_PERCENT_SCAN_STARTED))

            DeviceStatus.SCAN_COMPLETE -> emitEvent(ProgressUpdated(PROGRESS_PERCENT_SCAN_COMPLETE))

            DeviceStatus.EXTRACTING -> emitEvent(ProgressUpdated(PROGRESS_PERCENT_EXTRACTING))

            else -> {}
        }
    }

    /**
     * Starts consuming enqueued operations; only the first call has an effect.
     */
    fun start() {
        // compareAndSet lets only the first caller, even among concurrent calls, launch the
        // consumer.
        if (isStarted.compareAndSet(false, true)) {
            FensalorLogger.d("Start extractor handler")
            scope.launch(errorHandler) {
                channel.consumeEach {
                    FensalorLogger.d("consume operation: $it")
                    if (it is FensalorExtractDeviceOperation.StartExtraction && it.fensalorDeviceConfig.connectionState == FensalorConnectionState.CONNECTED) {
                        // Set before emitting because emitEvent drops events while the state is
                        // Idle. Connecting is reported as 0%.
                        pendingExtraction.setActive(it.fensalorDeviceConfig)
                        emitEvent(ProgressUpdated(PROGRESS_PERCENT_CONNECTED))

                        // Launched in the handler scope so its duration can be limited by
                        // monitorExtractionJob.
                        val extractorJob = scope.launch(errorHandler) {
                            // If onStartExtraction throws, the cleanup in finally still runs but
                            // the final emit below is skipped, and errorHandler logs the
                            // exception.
                            val event = try {
                                emitExtractionStatus(it.fensalorDeviceConfig, true)
                                onStartExtraction(it)
                            } finally {
                                withContext(NonCancellable) {
                                    onStartExtractionOperationDone(it.fensalorDeviceConfig)
                                }
                            }

                            FensalorLogger.d("final event from StartExtraction: $event")
                            // Emitted directly with the operation's config because the state is
                            // already Idle here, so emitEvent would drop it.
                            extractorEvents.emit(
                                FensalorExtractorOperationEvent(
                                    it.fensalorDeviceConfig,
                                    event,
                                ),
                            )
                        }
                        // The consumer suspends here, so the next queued operation is handled only
                        // after this job completes or is cancelled by the timeout.
                        monitorExtractionJob(extractorJob)
                    }
                }
            }
        }
    }

    companion object {
        /**
         * Progress runs 0 on connect, 2, 5, 20 and 80 from device status, 90 after a successful
         * upload, and 100 when the operation finishes whatever its outcome.
         */
        private const val PROGRESS_PERCENT_COMPLETED = 100
        private const val PROGRESS_PERCENT_CONNECTED = 0
        private const val PROGRESS_PERCENT_SCAN_STARTED = 2
        private const val PROGRESS_PERCENT_SCAN_COMPLETE = 5
        private const val PROGRESS_PERCENT_EXTRACTING = 20
        private const val PROGRESS_PERCENT_EXTRACT_COMPLETE = 80
        private const val PROGRESS_PERCENT_UPLOAD_COMPLETE = 90

        // Maximum time an extraction may run before a timeout error is reported
        private val EXTRACTOR_OPERATION_DURATION_LIMIT = 5.minutes

        // Delay before a cancellation request is handled
        private val EXTRACT_UPLOAD_COOL_DOWN_DELAY = 200.milliseconds
    }
}
