/*
 * Runs Bluetooth LE scans for device configs, one coroutine job per guid, each collecting a
 * channelFlow that wraps the platform scanner callback. startScan replaces any job for that guid
 * and builds the flow, which takes one slot from a scan limiter, starts the platform scan with
 * filters from the device's bluetooth specification, and arms a timeout that closes the flow with
 * ScanFailedException. The first DeviceFound result is handled under a mutex: the address is saved
 * to preferences, bonding may be requested, the event is emitted, and the job cancels itself,
 * which stops the platform scan in awaitClose. When the limiter is used up, the flow fails with
 * ScanLimitException and is retried until a window timer refills the limiter.
 */
package com.fensalor.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import com.fensalor.FensalorLogger
import com.fensalor.config.FensalorEngineConfigurationManager
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.event.FensalorEventHandlerProtocol
import com.fensalor.event.FensalorScanEvent
import com.fensalor.extensions.checkBluetoothPermission
import com.fensalor.util.preferences.FensalorDevicePreferenceKey
import com.fensalor.util.preferences.FensalorPreferences
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.retry
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.awaitClose

/**
 * Lint's permission check is suppressed here because permission is checked at run time, through
 * checkBluetoothPermission before starting a scan and checkAndExecuteActionIfPermission around
 * stopScan and createBond.
 */
@SuppressLint("MissingPermission")
internal class FensalorBluetoothScanner constructor(
    private val immediateMainDispatcher: CoroutineContext,
    private val ioDispatcher: CoroutineContext,
    private val defaultDispatcher: CoroutineContext,
    private val mainDispatcher: CoroutineContext,
    private val context: Context,
    private val engineConfigManager: FensalorEngineConfigurationManager,
    private val fensalorPrefs: FensalorPreferences,
    private val fensalorEventHandler: FensalorEventHandlerProtocol,
    private val bluetoothManager: BluetoothManager,
    private val limitScanWindow: Duration = BLUETOOTH_SCANNER_DURATION_LIMIT
) : FensalorBluetoothScannerProtocol {

    companion object {
        /**
         * Passed as errorCode when a scan's timeout closes its flow, so a timeout can be told
         * apart from a code reported by onScanFailed.
         */
        const val ERROR_CODE_TIMEOUT = 1000
        private const val ERROR_CODE_SCAN_FAILED = -1
        const val MAX_SCAN_LIMIT_TIME_WINDOW = 4
        /**
         * Default length of the window after which the limiter is refilled.
         */
        val BLUETOOTH_SCANNER_DURATION_LIMIT = 30.seconds
        /**
         * How long a scan waits before failing again when no limiter slots remain, which spaces
         * out the retries.
         */
        val BLUETOOTH_SCANNER_WAIT_INTERVAL = 5.seconds
    }

    /**
     * Read and replaced only inside synchronized(this).
     */
    private var scanLimitTimerJob: Job? = null

    /**
     * The SupervisorJob keeps one failed or cancelled scan job from cancelling the other guids'
     * scans.
     */
    private val scanningJobScope = CoroutineScope(SupervisorJob() + ioDispatcher)
    private val timerJobScope = CoroutineScope(SupervisorJob() + defaultDispatcher)

    /**
     * Lazy, so the adapter's scanner is first read when a scan starts or stops.
     */
    private val bluetoothScanner by lazy { bluetoothManager.adapter.bluetoothLeScanner }
    /**
     * A report delay of 0 delivers each result through onScanResult instead of in batches.
     */
    private val scanConfig: ScanSettings =
        ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .setReportDelay(0)
            .build()

    /**
     * Keyed by device guid, so each guid has at most one scan job.
     */
    private val scanningJobs: ConcurrentHashMap<String, Job> = ConcurrentHashMap()

    /**
     * Remaining scan slots in the current window, refilled from the engine config scanLimit by
     * start() and by the window timer.
     */
    private val scanLimiter: AtomicInteger = AtomicInteger(engineConfigManager.engineConfig.scanLimit)

    /**
     * Serializes handling of found results so the first-result flag is checked and set atomically.
     */
    private val scanEventsLock: Mutex = Mutex()

    override fun start() {
        // Refills the limiter without starting the window timer; the timer starts with the first
        // scan.
        scanLimiter.set(engineConfigManager.engineConfig.scanLimit)
    }

    override fun stop() {
        scanningJobs.values.forEach { it.cancel() }
        scanningJobs.clear()
        // Cancels the refill timer but leaves the limiter count as it is.
        synchronized(this) { scanLimitTimerJob?.cancel() }
    }

    override fun stopScan(guid: String) {
        scanningJobs[guid]?.cancel()
        scanningJobs.remove(guid)
    }

    override fun startScan(
        config: FensalorDeviceConfig,
        timeout: Duration,
        newDevice: Boolean
    ) {
        cancelAndCreateScanningJob(fensalorDeviceConfig = config) {
            // Declared outside the flow, so it survives retries and only one found device is
            // handled per startScan.
            var receivedScanTimeoutAndTimeLimitReached = false

            createScanFlow(
                fensalorDeviceConfig = config,
                timeoutDuration = timeout,
                forceNewDevice = newDevice
            )
                .onStart { FensalorLogger.d("Scan started for ${config.guid}") }
                .onCompletion { FensalorLogger.d("Scan flow completed for ${config.guid}") }
                // A reached scan limit fails the flow, so it is collected again
                .retry { cause -> cause is ScanLimitException }
                .catch { cause -> FensalorLogger.e(cause, "Scan stopped for ${config.guid}") }
                .collect { found ->
                    scanEventsLock.withLock {
                        // cancel() cancels this job's own scope, which ends collection and runs
                        // the flow's awaitClose cleanup to stop the platform scan.
                        if (!receivedScanTimeoutAndTimeLimitReached) {
                            receivedScanTimeoutAndTimeLimitReached = true
                            onDeviceFound(found)
                            cancel()
                        }
                    }
                }
        }
    }

    private fun cancelAndCreateScanningJob(
        fensalorDeviceConfig: FensalorDeviceConfig,
        createJob: suspend CoroutineScope.() -> Unit
    ) {
        FensalorLogger.d("current scan limit range is ${scanLimiter.get()}")
        // The old job for this guid is cancelled before the new one takes its map slot.
        stopScan(fensalorDeviceConfig.guid)
        scanningJobs[fensalorDeviceConfig.guid] = scanningJobScope.launch { createJob() }
    }

    private fun createScanCallback(
        scope: ProducerScope<FensalorScanEvent.DeviceFound>,
        deviceConfig: FensalorDeviceConfig,
        newDevice: Boolean
    ): ScanCallback {
        return object : ScanCallback() {
            /**
             * trySend does not block the callback thread; a result the channel cannot accept is
             * dropped.
             */
            override fun onScanResult(callbackType: Int, result: ScanResult?) {
                result?.let {
                    // A scan for a new device skips devices that are already bonded
                    if (newDevice && it.device.bondState == BluetoothDevice.BOND_BONDED) return
                    scope.trySend(
                        FensalorScanEvent.DeviceFound(
                            fensalorDeviceConfig = deviceConfig,
                            scanResult = it
                        )
                    )
                }
            }

            override fun onBatchScanResults(results: MutableList<ScanResult>?) {
                FensalorLogger.w("Not expecting bluetooth batch scan results")
            }

            /**
             * Cancelling the producer scope ends the flow and runs awaitClose, which stops the
             * platform scan.
             */
            override fun onScanFailed(errorCode: Int) {
                FensalorLogger.w("Failed bluetooth scan. Error code $errorCode")
                scope.cancel(
                    "Failed bluetooth scan",
                    ScanFailedException(errorCode = errorCode)
                )
            }
        }
    }

    @SuppressLint("MissingPermission")
    private fun createScanFlow(
        fensalorDeviceConfig: FensalorDeviceConfig,
        timeoutDuration: Duration,
        forceNewDevice: Boolean
    ): Flow<FensalorScanEvent.DeviceFound> {
        // Runs once per startScan, not on each retry, so every new scan request restarts the
        // refill window from now.
        restartOrStartScanLimitTimer()
        return channelFlow<FensalorScanEvent.DeviceFound> {
            val scanCallback: ScanCallback = createScanCallback(this, fensalorDeviceConfig, forceNewDevice)

            // With scanLimit 4, three scans start (3, 2, 1); the fourth decrements to 0 and fails,
            // and each retry then lands here, waiting 5 seconds before failing again until the
            // timer refills.
            if (scanLimiter.get() <= 0) {
                // Waits before failing, so the retried scan starts after the wait interval
                val scanLimitDeferred = async(defaultDispatcher) {
                    delay(BLUETOOTH_SCANNER_WAIT_INTERVAL)
                    throw ScanLimitException
                }
                awaitClose { scanLimitDeferred.cancel() }
            } else {

                // Reaching exactly 0 fails immediately, so a limit of N lets N-1 scans start per
                // window.
                val currentValue = scanLimiter.decrementAndGet()
                if (currentValue == 0) {
                    FensalorLogger.w("Too many scans running during past $limitScanWindow. Trying again after $BLUETOOTH_SCANNER_WAIT_INTERVAL.")
                    throw ScanLimitException
                }

                // Without permission the producer is cancelled, so no platform scan is started for
                // it.
                if (context.checkBluetoothPermission()) {
                    val bleFilterList: List<ScanFilter> = getScanFilter(fensalorDeviceConfig)
                    bluetoothScanner.startScan(bleFilterList, scanConfig, scanCallback)
                    fensalorEventHandler.emitScanEvent(
                        FensalorScanEvent.StartScan(fensalorDeviceConfig, bleFilterList)
                    )
                } else {
                    FensalorLogger.d("Close down, missing Bluetooth permission")
                    cancel(
                        "Bluetooth permission missing",
                        IllegalStateException("Bluetooth permission missing")
                    )
                }
                // Started as a child of the producer, so it is cancelled with the flow; when it
                // fires, the ScanFailedException is not retried and is logged by catch.
                val scanTimeoutDeferred: Deferred<*> = timeoutEmitterAsync(
                    scope = this,
                    deviceConfig = fensalorDeviceConfig,
                    timeout = timeoutDuration
                )

                // Runs however the flow ends: first result, timeout, failure, stopScan or stop.
                awaitClose {
                    scanTimeoutDeferred.cancel()
                    onScanClosed(
                        bluetoothDeviceScanCallback = scanCallback,
                        deviceConfig = fensalorDeviceConfig
                    )
                }
            }
        }.flowOn(immediateMainDispatcher)
    }

    private fun getScanFilter(fensalorDeviceConfig: FensalorDeviceConfig): List<ScanFilter> {
        return fensalorDeviceConfig.bluetoothSpecification
            .getScanFilter(fensalorDeviceConfig)
    }

    private fun onDeviceFound(found: FensalorScanEvent.DeviceFound) {
        // Devices that must be bonded manually and are not yet bonded get a bond request before
        // they are reported.
        found.scanResult.device.let { scannedDevice ->
            if (scannedDevice.bondState != BluetoothDevice.BOND_BONDED &&
                found.fensalorDeviceConfig.bluetoothSpecification.requiresCreateBondManually
            ) {
                // Bonding and persisting run in separate coroutines on the main dispatcher, so
                // reporting the device does not wait on createBond.
                scanningJobScope.launch {
                    withContext(mainDispatcher) {
                        fensalorEventHandler.checkAndExecuteActionIfPermission {
                            scannedDevice.createBond()
                        }
                    }
                }
                scanningJobScope.launch {
                    withContext(mainDispatcher) {
                        persistFoundDevice(found.fensalorDeviceConfig, scannedDevice)
                        fensalorEventHandler.emitScanEvent(found)
                    }
                }
            } else {
                // Runs directly on the collecting coroutine while the mutex is held.
                persistFoundDevice(found.fensalorDeviceConfig, scannedDevice)
                fensalorEventHandler.emitScanEvent(found)
            }
        }
    }

    private fun persistFoundDevice(deviceConfig: FensalorDeviceConfig, device: BluetoothDevice) {
        // One address is stored per guid; a later found device overwrites it.
        fensalorPrefs.putValue(
            key = FensalorDevicePreferenceKey.BluetoothAddress(
                guid = deviceConfig.guid
            ),
            value = device.address
        )
    }

    private fun onScanClosed(
        bluetoothDeviceScanCallback: ScanCallback,
        deviceConfig: FensalorDeviceConfig
    ) {
        // Errors are logged rather than thrown so awaitClose cleanup always completes.
        try {
            fensalorEventHandler.checkAndExecuteActionIfPermission {
                bluetoothScanner.stopScan(bluetoothDeviceScanCallback)
            }

            fensalorEventHandler.emitScanEvent(FensalorScanEvent.StopScan(deviceConfig))
        } catch (throwable: Throwable) {
            FensalorLogger.e(throwable, "Failed stop scan for callback")
        }
    }

    /**
     * errorCode is either a platform code from onScanFailed or ERROR_CODE_TIMEOUT.
     */
    data class ScanFailedException(val errorCode: Int) :
        IllegalStateException("Bluetooth scan failed with error code $errorCode")

    /**
     * A single object, so the retry predicate can match it by type.
     */
    object ScanLimitException :
        IllegalStateException("Scan limit reached")


    /**
     * The timer reschedules itself after each refill, keeping the limiter refilled every window; a
     * new call cancels the running timer and starts the window over.
     */
    private fun restartOrStartScanLimitTimer(): Unit = synchronized(this) {
        scanLimitTimerJob?.cancel()
        scanLimitTimerJob = timerJobScope.launch {
            delay(limitScanWindow)
            FensalorLogger.i("BLE scanner resetting limit after $limitScanWindow to ${engineConfigManager.engineConfig.scanLimit}")
            scanLimiter.set(engineConfigManager.engineConfig.scanLimit)
            restartOrStartScanLimitTimer()
        }
    }

    private fun timeoutEmitterAsync(
        scope: ProducerScope<FensalorScanEvent.DeviceFound>,
        deviceConfig: FensalorDeviceConfig,
        timeout: Duration
    ): Deferred<*> =
        scope.async(ioDispatcher) {
            // The timeout counts from when this flow collection began, so each retry gets a fresh
            // timeout.
            delay(timeout)
            FensalorLogger.d("Scan timeout reached for ${deviceConfig.guid}")
            scope.close(ScanFailedException(errorCode = ERROR_CODE_TIMEOUT))
        }
}
