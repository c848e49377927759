/*
 * Runs an NFC and Bluetooth scan, passes port-handler events on to the registered EngineCallback,
 * and uploads extracted data when an upload config is set. startScan builds the handlers in a
 * coroutine and sets SCANNING, and syncDevice then launches connection jobs that are recorded in
 * jobs. A handler error or a finished extraction leads to stopWithError. That method stops the
 * native engine, joins every recorded job, releases the handlers and completes
 * deferredUntilStopped. The caller's thread and the coroutines share status, isStopping and the
 * deferred, and a start made during a stop first waits on that deferred.
 */
package com.fenlevio.fensalor

import android.content.Context
import android.nfc.Tag
import androidx.annotation.VisibleForTesting
import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.error.EngineError
import com.fenlevio.fensalor.error.ErrorCode
import com.fenlevio.fensalor.jni.INativeEngine
import com.fenlevio.fensalor.network.UploadConfig
import com.fenlevio.fensalor.port.PortHandlerStatus
import com.fenlevio.fensalor.port.bt.BtPortHandler
import com.fenlevio.fensalor.port.nfc.NfcPortHandler
import com.fenlevio.fensalor.jni.StandInNativeEngine
import kotlin.math.roundToInt
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.fenlevio.fensalor.network.Uploader
import com.fenlevio.fensalor.port.PortHandlerCallback
import timber.log.Timber

class InternalEngine constructor(
        private val applicationContext: Context,
        private val nativeEngine: INativeEngine = StandInNativeEngine()
) : PortHandlerCallback {
    /**
     * STOPPED and COMPLETED both count as not started, and syncDevice only acts in SCANNING.
     */
    private var status = EngineStatus.STOPPED
    /**
     * Set from the start of stopWithError until its coroutine ends; while it is set, further stops
     * only report their error and startScan waits.
     */
    private var isStopping = false
    private var engineCallback: EngineCallback? = null
    private var uploadConfig: UploadConfig? = null
    @VisibleForTesting private var nfcPortHandler: NfcPortHandler? = null
    @VisibleForTesting private var btPortHandler: BtPortHandler? = null
    /**
     * Connection coroutines from both syncDevice paths, guarded by locking the list itself;
     * stopWithError joins every one, and a finished job joins at once.
     */
    private var jobs: ArrayList<Job> = arrayListOf()
    /**
     * Completed by the stop coroutine; a new instance is made when each stop begins and after a
     * waiting startScan resumes.
     */
    private var deferredUntilStopped: CompletableDeferred<Unit> = CompletableDeferred()

    private val isScanning: Boolean
        get() = status == EngineStatus.SCANNING

    @VisibleForTesting
    fun isStarted(): Boolean {
        return status != EngineStatus.STOPPED && status != EngineStatus.COMPLETED
    }

    /**
     * With a config, upload is tried up to three times until Uploader returns 0. For example,
     * codes 5, 5, 0 succeed on the third try, while 5, 5, 5 report UPLOAD_FAILED with code 5.
     * Progress then jumps to 100, the data is forwarded, and the engine stops. COMPLETED is set
     * once stop() returns, and the stop coroutine does not replace it with STOPPED.
     */
    override fun onDeviceExtracted(type: String, extractorName: String, data: ByteArray) {
        uploadConfig?.let { config ->
            setStatus(EngineStatus.UPLOADING)
            // -1 only forces the first pass; any nonzero code counts as a failure.
            var code = -1
            var attempt = 0
            while (code != 0 && attempt < 3) {
                code = Uploader.upload(
                        applicationContext,
                        config,
                        type,
                        extractorName,
                        data)
                attempt++
            }
            if (code != 0) {
                engineCallback?.onErrorOccurred(EngineError(BaseError.UPLOAD_FAILED, code))
            }
        }
        engineCallback?.onProgressUpdated(100)
        engineCallback?.onDeviceExtracted(extractorName, data)
        stop()
        setStatus(EngineStatus.COMPLETED)
    }

    override fun onDeviceInfoUpdated(deviceInfo: DeviceInfo) {
        engineCallback?.onDeviceInfoUpdated(deviceInfo)
    }

    override fun onDeviceListUpdated(deviceList: Set<DeviceInfo>) {
        engineCallback?.onDeviceListUpdated(deviceList.toList())
    }

    /**
     * A port-handler error always stops the engine; the error is reported after shutdown, or at
     * once if the engine is already stopped or stopping.
     */
    override fun onErrorOccurred(baseError: BaseError, errorCode: Int) {
        stopWithError(EngineError(baseError, errorCode))
    }

    override fun onProgressUpdated(progress: Int) {
        // Extraction is reported as the first 85 percent of the total progress
        val scaledProgress = (progress * 85 / 100.0).roundToInt()
        // For example, a raw 50 gives 42.5, which roundToInt rounds to 43, and a raw 100 gives 85.
        engineCallback?.onProgressUpdated(scaledProgress)
    }

    /**
     * Only connection and extraction change the engine status; other handler states are just
     * logged.
     */
    override fun onStatusUpdated(status: PortHandlerStatus) {
        when (status) {
            PortHandlerStatus.DEVICE_CONNECTED -> setStatus(EngineStatus.CONNECTED)
            PortHandlerStatus.EXTRACTING -> setStatus(EngineStatus.EXTRACTING)
            else -> Timber.d("Got PortHandler status update: $status")
        }
    }

    /**
     * Ignored unless scanning, and the upload config is stored only then, whereas the Bluetooth
     * overload stores it before checking.
     */
    fun syncDevice(tag: Tag, uploadConfig: UploadConfig?, extractorType: String?) {
        if (isScanning) {
            this.uploadConfig = uploadConfig
            nfcPortHandler?.let {
                // Recorded so that stopWithError can wait for this connection before disconnecting
                // the handler.
                synchronized(jobs) { jobs.add(GlobalScope.launch { it.connectTag(tag, extractorType) }) }
            }
        }
    }

    fun syncDevice(deviceInfo: DeviceInfo, uploadConfig: UploadConfig?) {
        this.uploadConfig = uploadConfig
        if (isScanning) {
            selectDevice(deviceInfo)
        }
    }

    private fun selectDevice(info: DeviceInfo) {
        btPortHandler?.let {
            synchronized(jobs) { jobs.add(GlobalScope.launch { it.connectDevice(info) }) }
        }
    }

    fun setCallback(engineCallback: EngineCallback) {
        this.engineCallback = engineCallback
    }

    /**
     * Goes ahead when the engine is stopped or completed, or while a stop is under way; otherwise
     * it reports ENGINE_ALREADY_STARTED, using its ordinal as the code. If NFC is unavailable or
     * the Bluetooth adapter check fails, the coroutine returns without a status change or error.
     */
    fun startScan(scanConfig: ScanConfig) {
        if (!isStarted() || isStopping) {
            // Started from a coroutine so that a pending stop can be awaited first
            GlobalScope.launch {
                if (isStopping) {
                    Timber.d("Waiting for engine to stop before starting.")
                    deferredUntilStopped.await()
                    Timber.d("Engine has now stopped. Ready to start.")
                    // Replaced because an already-completed deferred would let any later wait pass
                    // at once.
                    deferredUntilStopped = CompletableDeferred()
                }
                val nfc = if (scanConfig.hasNfcExtractor()) {
                    val nfcPortHandler = NfcPortHandler(this@InternalEngine)
                    if (!nfcPortHandler.isAvailable()) return@launch
                    nfcPortHandler
                } else {
                    null
                }
                val bt = if (scanConfig.hasBtExtractor()) {
                    val btPortHandler = BtPortHandler(applicationContext, this@InternalEngine, scanConfig.btExtractors)
                    if (!btPortHandler.checkDefaultAdapter()) return@launch
                    btPortHandler
                } else {
                    null
                }
                startScan(scanConfig, nfc, bt)
            }
        } else {
            engineCallback?.onErrorOccurred(
                    EngineError(BaseError.FENSALOR_FAILED, ErrorCode.ENGINE_ALREADY_STARTED.ordinal))
        }
    }

    /**
     * Either handler may be null. The NFC handler is reset and Bluetooth scanning begins before
     * SCANNING is set, and the native engine receives only the native extractors.
     */
    @VisibleForTesting
    fun startScan(
            scanConfig: ScanConfig,
            nfcPortHandler: NfcPortHandler?,
            btPortHandler: BtPortHandler?
    ) {
        this.nfcPortHandler = nfcPortHandler
        this.btPortHandler = btPortHandler
        nfcPortHandler?.onReset()
        btPortHandler?.startDefaultScan()
        setStatus(EngineStatus.SCANNING)
        nativeEngine.start(scanConfig.syncableExtractors)
    }

    fun stop() {
        stopWithError(null)
    }

    private fun setStatus(status: EngineStatus) {
        this.status = status
        engineCallback?.onStatusUpdated(status)
    }

    /**
     * A call made while stopping or stopped only reports the given error. Otherwise the native
     * engine is stopped on this thread, and the rest of the shutdown runs in a coroutine.
     */
    private fun stopWithError(engineError: EngineError?) {
        if (isStopping || status == EngineStatus.STOPPED || status == EngineStatus.COMPLETED) {
            engineError?.let {
                engineCallback?.onErrorOccurred(engineError)
            }
            return
        }
        // Made before isStopping is set, so a startScan that sees isStopping awaits this stop's
        // deferred.
        deferredUntilStopped = CompletableDeferred()
        isStopping = true
        // Request the engine to stop
        nativeEngine.stop()
        // Do things that need to be done async
        GlobalScope.launch {
            // Wait for all current connections to finish
            synchronized(jobs) { jobs.toList() }.map { it.join() }
            // Handlers are released only after every recorded job has ended.
            nfcPortHandler?.disconnect()
            btPortHandler?.release()
            // Completed before isStopping is cleared, which releases any startScan waiting on it.
            deferredUntilStopped.complete(Unit)
            isStopping = false
            // The engine has been shut down so update the status unless it is where it should be
            if (status != EngineStatus.COMPLETED) {
                setStatus(EngineStatus.STOPPED)
            }
            // Propagate the error
            engineError?.let {
                engineCallback?.onErrorOccurred(engineError)
            }
        }
    }
}
