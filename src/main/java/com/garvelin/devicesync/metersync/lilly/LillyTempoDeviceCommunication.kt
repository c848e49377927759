/*
 * Runs one sync session with an insulin pen button through the InsulinDeviceStarter SDK object.
 * initializeCommunication creates that object and loads the stored sequence metadata. start then
 * restores SDK state, subscribes to the connection-state, record-publish, battery-drain and
 * dose-gap streams, and connects. Stream callbacks report progress and errors to the SyncManager
 * and set session flags, and the first record emission calls the listener's onDeviceReady.
 * extractAllData keeps the doses and events newer than the stored sequence numbers, serializes
 * them, and finalizeExtraction copies the results and flags onto the listener. stopCommunication
 * disposes every subscription and disconnects.
 */
package com.garvelin.devicesync.metersync.lilly

import android.content.Context
import android.content.Intent

import androidx.annotation.VisibleForTesting

import timing.TimeDefaults
import app.insulin.GlucoseReading
import app.preferences.AppPreferences

import com.garvelin.data.models.LillyTempoMetadata
import com.garvelin.devicesync.R
import com.garvelin.devicesync.meter.LillyTempoDevice
import com.garvelin.devicesync.metersync.DeviceCommunication
import com.garvelin.devicesync.metersync.DeviceCommunicationListener
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.Logging
import com.garvelin.util.exception.BluetoothDeviceException
import com.priveren.ddcs.lillydevice.common.ConnectionState
import com.priveren.ddcs.lillydevice.common.DeviceInfo2
import com.priveren.ddcs.lillydevice.insulin.InsulinDeviceStarter
import com.priveren.ddcs.lillydevice.insulin.Reading
import com.urbanairship.UAirship

import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

/**
 * Syncs a Lilly Tempo smart button: observes the device, serializes the new doses and injector events
 * and hands them to the DeviceCommunicationListener.
 */
class LillyTempoDeviceCommunication(private val dataSerializer: LillyDataSerializer) : DeviceCommunication {
    private val logger = Logging.getLoggerForThisClass()

    /**
     * Set by the secondary constructor or by initializeCommunication; touching it before either
     * runs throws UninitializedPropertyAccessException.
     */
    private lateinit var insulinTransmitter: InsulinDeviceStarter
    /**
     * Holds the last uploaded dose and event sequence numbers; the -1, -1 default from
     * initializeCommunication makes every sequence number of 0 or more count as new in
     * extractAllData.
     */
    private lateinit var metadata: LillyTempoMetadata

    private var syncManager: SyncManager? = null
    /**
     * There is one disposable per subscription so that stopCommunication can cancel each one;
     * onAutoSyncDone disposes the publish subscription early.
     */
    private var connectionDisposable: Disposable? = null
    private var deviceStateDisposable: Disposable? = null
    private var insulinDoseAndEventPublishDisposable: Disposable? = null
    private var batteryDrainageEventsDisposable: Disposable? = null
    private var doseGapsNumberDisposable: Disposable? = null
    private var doseGapsMismatchDisposable: Disposable? = null

    /**
     * Records that CONNECTED was seen, so that a DISCONNECTED counts as an error only after a
     * connection existed.
     */
    private var isConnected: Boolean = false
    /**
     * Session flags are set by stream callbacks and copied onto the listener in
     * finalizeExtraction; nothing here resets them, so they last for the life of this instance.
     */
    private var hasBatteryDrainageEvents = false
    private var hasConnectionFailure = false
    private var hasDoseGaps = false

    /**
     * Must be set before initializeCommunication, which uses it both to build the transmitter and
     * as the key for the stored metadata.
     */
    var address: String? = null

    private var listener: DeviceCommunicationListener? = null

    /**
     * This constructor skips initializeCommunication, so syncManager stays null and the progress
     * and error reports are silently dropped.
     */
    constructor(
        dataSerializer: LillyDataSerializer, insulinTransmitter: InsulinDeviceStarter,
        metadata: LillyTempoMetadata
    ) : this(dataSerializer) {
        this.insulinTransmitter = insulinTransmitter
        this.metadata = metadata
    }

    private fun connectToDevice() {
        // A false result goes to onConnectionReceived and an error goes to onConnectionFailed;
        // both are handled on the computation scheduler.
        connectionDisposable = insulinTransmitter.connect(insulinTransmitter.rxBleDevice)
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onConnectionReceived, this::onConnectionFailed)
    }

    private fun finalizeExtraction(insulinTransmitter: InsulinDeviceStarter, insulinDoses: List<GlucoseReading>,
                                   injectorEvents: List<Reading>, numNewIncompleteDoses: Int,
                                   jsonStrings: ByteArray) {
        // SDK state is saved first so that the next start can restore it with loadState.
        val isSaved = insulinTransmitter.saveState()
        logger.i("State was saved for Lilly device: $isSaved")

        // Update last uploaded dose and injector events sequence number.
        insulinDoses.firstOrNull()?.let {
            // Only the first element of each filtered list is stored, so the saved sequence
            // follows the order of sortedDoses and sortedRecords; an empty list leaves the stored
            // value unchanged.
            metadata.lastUploadedDoseSeq = it.sequenceNumber
        }

        injectorEvents.firstOrNull()?.let {
            metadata.lastUploadedEventSeq = it.sequenceNumber
        }

        updateProgress(85)

        (listener as? LillyTempoDevice)?.apply {
            // Counts complete doses only, for example 7 new doses with 2 incomplete give
            // numNewDoses 5 and hasNewIncompleteDoses true; if the listener is not a
            // LillyTempoDevice, none of this block runs.
            numNewDoses = insulinDoses.size - numNewIncompleteDoses
            hasNewIncompleteDoses = (numNewIncompleteDoses > 0)
            // Reads bit 0 of the flags on the first of all sorted doses, whether or not it was
            // uploaded before; the result is false when there are no doses.
            isBatteryLow = insulinTransmitter.sortedDoses.firstOrNull()?.flags?.isBit0 ?: false
            hasBatteryDrainageEvents = this@LillyTempoDeviceCommunication.hasBatteryDrainageEvents
            hasConnectionFailure = this@LillyTempoDeviceCommunication.hasConnectionFailure
            metadata = this@LillyTempoDeviceCommunication.metadata
            hasDoseGaps = this@LillyTempoDeviceCommunication.hasDoseGaps
            // When gaps were flagged, the serialized bytes are dropped: SDK doses are cleared, the
            // dose sequence is reset to 0 and the metadata is stored, so the next filter accepts
            // any dose above 0.
            if (this@LillyTempoDeviceCommunication.hasDoseGaps) {
                insulinTransmitter.clearDoses()
                this@LillyTempoDeviceCommunication.metadata.lastUploadedDoseSeq = 0
                AppPreferences.setDeviceMetadata(
                    UAirship.getApplicationContext(),
                    SyncDeviceType.TEMPO_SMART_BUTTON,
                    this@LillyTempoDeviceCommunication.address, this@LillyTempoDeviceCommunication.metadata
                )
            } else {
                // Only the no-gap path delivers the payload; the updated sequence numbers reach
                // the listener through its metadata property set above and are not stored here.
                onBytesReceived(jsonStrings)
            }
        }
    }

    private fun isIncompleteDose(dose: GlucoseReading): Boolean {
        // A dose is incomplete if any of these checks holds, and the count it feeds is subtracted
        // from the new-dose total in finalizeExtraction.
        return !dose.isValid || dose.trendTime == TimeDefaults.DEFAULT_INSTANT || dose.isFlagged ||
            dose.dose?.isDelivered == false || dose.dose?.secondaryMedication == null ||
            dose.dose?.secondaryMedication?.value == 0xffff || dose.rawRate == 0xff
    }

    private fun isInvalidDose(dose: GlucoseReading): Boolean {
        return dose.dose == null || dose.dose?.secondaryMedication == null
    }

    private fun isValidDose(dose: GlucoseReading): Boolean {
        return !isInvalidDose(dose)
    }

    private fun observeBatteryDrainageEvents() {
        batteryDrainageEventsDisposable = insulinTransmitter
            .drainMapObservable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onBatteryDrainageEventsDetected,
                this::onExtractionError)
    }

    private fun observeDeviceState() {
        deviceStateDisposable = insulinTransmitter
            .getConnectionState()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onDeviceStateChanged,
                this::onExtractionError)
    }

    private fun observeDoseGaps() {
        // Both the dose list and the dose map streams feed onDoseGapsDetected, so an emission from
        // either sets hasDoseGaps.
        doseGapsNumberDisposable = insulinTransmitter
            .doseListObservable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onDoseGapsDetected,
                this::onExtractionError)
        doseGapsMismatchDisposable = insulinTransmitter
            .doseMapObservable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onDoseGapsDetected,
                this::onExtractionError)
    }

    private fun observeInsulinDoseAndEventPublish() {
        insulinDoseAndEventPublishDisposable = insulinTransmitter.recordsObservable
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(this::onAutoSyncDone, this::onExtractionError)
    }

    @VisibleForTesting
    fun onAutoSyncDone(isPublished: Boolean) {
        insulinDoseAndEventPublishDisposable?.dispose()
        getDeviceCommunicationListener()?.onDeviceReady()
    }

    @VisibleForTesting
    fun onConnectionFailed(throwable: Throwable?) {
        logger.i("Lilly device connection failed")
        hasConnectionFailure = true
        val intent = Intent("garvelin_action_lilly_broadcast_receiver_failed_connection")
        UAirship.getApplicationContext().sendBroadcast(intent)
        syncManager?.onError(BluetoothDeviceException(throwable?.stackTraceToString()))
    }

    @VisibleForTesting
    fun onConnectionReceived(isConnected: Boolean) {
        // A true result needs no handling here because progress follows from onDeviceStateChanged.
        if (!isConnected) {
            syncManager?.onError(BluetoothDeviceException())
        }
    }

    @VisibleForTesting
    fun onDeviceStateChanged(state: ConnectionState) {
        logger.i("Lilly device state changed : $state")
        // Progress steps out of 100 are 5 at AUTHENTICATING, 30 at CONNECTED and 85 in
        // finalizeExtraction; states not listed are ignored.
        when (state) {
            ConnectionState.AUTHENTICATING -> {
                updateProgress(5)
            }
            ConnectionState.CONNECTED -> {
                isConnected = true
                (listener as? LillyTempoDevice)?.apply {
                    // The serial number is copied onto the listener as soon as the connection is
                    // up.
                    serialNumber = insulinTransmitter.cachedDeviceInfo.serialNumber
                }
                updateProgress(30)
            }
            ConnectionState.DISCONNECTED -> {
                if (isConnected) {
                    syncManager?.onError(BluetoothDeviceException())
                }
                isConnected = false
            }
            ConnectionState.CANCELLED -> {
                // CANCELLED always reports an error, whether or not a connection existed.
                syncManager?.onError(BluetoothDeviceException())
            }
            else -> {
            }
        }
    }

    /**
     * Flags the dose gaps, broadcasts them and reports an error to the sync manager.
     */
    @VisibleForTesting
    fun onDoseGapsDetected(doseGaps: Map<String, List<Int>?>) {
        // The map contents are not used; each emission reports an error, so emissions from both
        // gap streams can report more than once.
        hasDoseGaps = true
        logger.i("Tempo Smart button dose gaps detected")
        val intent = Intent("garvelin_action_lilly_broadcast_receiver_dose_gaps")
        UAirship.getApplicationContext().sendBroadcast(intent)
        syncManager?.onError(BluetoothDeviceException())
    }

    @VisibleForTesting
    fun onExtractionError(throwable: Throwable) {
        // Shared error handler for all four observed streams.
        syncManager?.onError(BluetoothDeviceException(throwable.stackTraceToString()))
    }

    private fun serializeData(
        insulinTransmitter: InsulinDeviceStarter, insulinDoses: List<GlucoseReading>,
        injectionEvents: List<Reading>, lillyDeviceInfo: DeviceInfo2
    ): ByteArray {
        // The Bluetooth device name is asserted non-null, so a device without a name throws before
        // serialization.
        return dataSerializer.serialize(insulinTransmitter.rxBleDevice.bluetoothDevice.name!!, lillyDeviceInfo, insulinDoses, injectionEvents)
    }

    private fun updateProgress(progress: Int) {
        syncManager?.onProgressChanged(R.string.reading, progress, 100)
    }

    /**
     * Extracts the new doses and injector events and finalizes the sync.
     */
    fun extractAllData() {
        // Without cached device info this returns early, and the listener receives no result for
        // the session.
        if (insulinTransmitter.cachedDeviceInfo == null) {
            logger.w("Lilly insulin device has no information, cannot extract data")
            return
        }

        val lillyDeviceInfo: DeviceInfo2 = insulinTransmitter.cachedDeviceInfo

        // Keep only the doses and injector events newer than the last uploaded ones.
        val insulinDoses: List<GlucoseReading> = insulinTransmitter.sortedDoses
            .filter { it.sequenceNumber > metadata.lastUploadedDoseSeq }

        logger.i("Number of new insulin doses from Lilly SDK: ${insulinDoses.size}")

        // Only the filtered new doses are checked, so older incomplete doses do not affect the
        // count.
        val numIncompleteDoses = insulinDoses.count { isIncompleteDose(it) }
        logger.i("Number of new incomplete insulin doses: $numIncompleteDoses")

        val injectionEvents: List<Reading> = insulinTransmitter.sortedRecords
            .filter { it.sequenceNumber > metadata.lastUploadedEventSeq }

        logger.i("Number of new injector events: ${injectionEvents.size}")

        // Serialize and finalize extraction.
        val jsonStrings = serializeData(insulinTransmitter, insulinDoses, injectionEvents, lillyDeviceInfo)
        finalizeExtraction(insulinTransmitter, insulinDoses, injectionEvents, numIncompleteDoses, jsonStrings)
    }

    override fun initializeCommunication(context: Context?, syncManager: SyncManager?) {
        insulinTransmitter = InsulinDeviceStarter(context, address)
        this.syncManager = syncManager

        // The cast falls back to fresh metadata of -1, -1 when nothing is stored or the stored
        // object has another type.
        metadata = AppPreferences.getDeviceMetadata(
            context, SyncDeviceType.TEMPO_SMART_BUTTON,
            address
        ) as? LillyTempoMetadata ?: LillyTempoMetadata(-1, -1)
    }

    override fun start() {
        // State is restored and every observer is subscribed before connect is called.
        val isStateRestored = insulinTransmitter.loadState()
        logger.d("State was restored for Lilly device: $isStateRestored")
        observeDeviceState()
        observeInsulinDoseAndEventPublish()
        observeBatteryDrainageEvents()
        observeDoseGaps()
        connectToDevice()
    }

    override fun sendSignal(bytes: ByteArray?) {
        // No-op.
    }

    override fun stopCommunication() {
        // Safe-call disposal makes this work even if start never ran, but insulinTransmitter must
        // already be initialized.
        deviceStateDisposable?.dispose()
        insulinDoseAndEventPublishDisposable?.dispose()
        batteryDrainageEventsDisposable?.dispose()
        doseGapsNumberDisposable?.dispose()
        doseGapsMismatchDisposable?.dispose()
        connectionDisposable?.dispose()
        insulinTransmitter.disconnect()
    }

    @VisibleForTesting
    fun onBatteryDrainageEventsDetected(drainMap: Map<String, List<Int>?>) {
        // Only the flag matters; the map contents are not used.
        hasBatteryDrainageEvents = true
    }

    override fun getDeviceCommunicationListener(): DeviceCommunicationListener? {
        return listener
    }

    override fun setDeviceCommunicationListener(listener: DeviceCommunicationListener) {
        this.listener = listener
    }

    override fun getMaxParsedByteCount(): Int {
        // Always returns 0, and sendSignal does nothing, because data arrives through the SDK
        // streams rather than as raw bytes.
        return 0
    }
}
