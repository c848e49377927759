/*
 * Runs one Dexcom transmitter session for either pairing or background sync. It builds a
 * transmitter mediator whose connection criteria start from the newest stored EGV time, registers
 * a callback and enables the communication loop. On success, backfilled glucose readings become
 * EGV records on a new thread and go to a sync manager; the transmitter's remaining days are
 * saved, and when pairing, the device address is stored and the paired device is reported. On
 * error, listeners are told, and a pairing session is torn down and retried after a delay up to a
 * fixed count. startPairing or startSync must run before stopPairing or stopSync, because stopping
 * uses the lateinit mediator that only starting assigns.
 */
package com.garvelin.devicesync.ble.dexcom

import android.app.Activity
import android.content.Context
import android.os.Handler
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.devicesync.ble.BleSyncUtility
import com.garvelin.devicesync.meter.SyncDevice
import com.garvelin.devicesync.meter.SyncDeviceFactory
import com.garvelin.devicesync.metersync.DeviceParameters
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncListener
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.SyncManager
import com.garvelin.devicesync.metersync.bluetooth.DexcomTransmitterSyncManager
import com.garvelin.devicesync.util.DexcomUtility
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CommunicationCallback
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.EvConnectionError
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.EvConnectionSuccess
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.TransmitterMediator
import com.garvelin.dexcomlibrary.logger.DexLog
import com.garvelin.dexcomlibrary.model.TransmitterId
import com.garvelin.dexcomlibrary.model.enums.BluetoothRadioState
import com.garvelin.dexcomlibrary.time.TransmitterTime
import com.garvelin.dexcomlibrary.tx.ble.BluetoothDalLog
import com.garvelin.dexcomlibrary.tx.ble.TransmitterMediatorComponent
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.glookoble.GarvelinBleManager
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.ConversionUtil
import com.garvelin.util.Logging
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.MeterSyncException
import com.garvelin.util.exception.TransportNotSupportedException
import java.sql.SQLException
import java.util.ArrayList

/**
 * saveDataContext is cast to Activity by the meter sync listener and is passed to SyncManager.
 * bluetoothDeviceAddress, which may be null, goes into the connection criteria.
 */
class DexcomSyncHelper(
    val context: Context,
    val serialNumber: String,
    private val saveDataContext: Context,
    private val bleManager: GarvelinBleManager<*>,
    private val serviceIntentClass: Class<*>,
    private val serviceIconId: Int,
    private val bluetoothDeviceAddress: String? = null
) {
    /**
     * These four lateinit fields are assigned afresh on every createDexcomService call, so each
     * retry gets a new mediator, log and criteria provider.
     */
    private lateinit var transmitterMediatorComponent: TransmitterMediator
    private lateinit var bluetoothDalLog: BluetoothDalLog
    private lateinit var garvelinConnectionCriteriaProvider: GarvelinConnectionCriteriaProvider
    private lateinit var garvelinCgmDataAccessLayer: GarvelinCgmDataAccessLayer
    private var logger: Logging = Logging.getLoggerForThisClass()

    private var pairingListener: GarvelinPairingScanListener? = null

    private var syncListener: DexcomSyncListener? = null

    private var meterSyncManager: MeterSyncManager? = null
    private var syncManager: SyncManager? = null

    private var syncDeviceType: SyncDeviceType? = null
    /**
     * Only pairingRetryRunnable increments this, and evConnectionError compares it with
     * PAIRING_RETRIES; nothing shown resets it between pairing sessions.
     */
    private var retryCount = 0
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this helper, and
     * the retry runnable runs there.
     */
    private val handler = Handler()

    /**
     * stopDexcom has already torn the mediator down before this runs, so the whole service is
     * rebuilt rather than just re-enabled.
     */
    private val pairingRetryRunnable = Runnable {
        retryCount++
        startDexcomService()
    }

    /**
     * Sync start point in transmitter seconds. It stays null when there is not exactly one active
     * CGM for the serial or it has no stored EGVs, and the success path uses it to drop the
     * reading already saved.
     */
    private var time: TransmitterTime? = null

    /**
     * Set to true by both the error and the success callbacks and never cleared here; it only
     * shows that the mediator has reported at least once.
     */
    var dexcomCallbackTriggered = false
    private val dexcomCallback = object : CommunicationCallback {
        override fun evBluetoothRadioChange(state: BluetoothRadioState?) {
            logger.i("onBluetoothRadioChange")
        }

        override fun evCoarseLocationPermission(granted: Boolean) {

        }

        override fun evConnectionError(e: EvConnectionError?) {
            dexcomCallbackTriggered = true
            logger.e("DEXCOM_LOG Connection error " + (if (e == null) "null" else e.toString()))
            syncListener?.onError(Exception(if (e == null) "null" else e.toString()))
            // Retries only while pairing. With retryCount 0 through 9 the session is stopped and
            // rebuilt after 20 × 1000 = 20000 ms; the error at retryCount 10 goes to the pairing
            // listener instead, so pairing makes at most 11 attempts.
            if (pairingListener != null && retryCount < PAIRING_RETRIES) {
                stopDexcom()
                handler.postDelayed(pairingRetryRunnable, (PAIRING_RETRY_DELAY_SECS * 1000).toLong())
            } else {
                pairingListener?.onError(Exception(if (e == null) "null" else e.toString()))
            }
        }

        override fun evConnectionSuccess(success: EvConnectionSuccess?) {
            logger.i("DEXCOM_LOG Connection success\n" + if (success == null) "null" else success.toString())
            dexcomCallbackTriggered = true
            // Conversion, database work and listener calls happen on this new thread, so the
            // callback returns at once and syncListener and pairingListener are invoked off the
            // callback's thread.
            Thread {
                val data = java.util.ArrayList<GKEgv>()
                val invalidData = java.util.ArrayList<Long>()
                for (glucose in success!!.backfillGlucose) {
                    var bg = ConversionUtil.mgdlToInternal(glucose.glucoseValue.toDouble())
                    // rt is the GMT date of the reading's system time and st the date from its
                    // transmitter-time offset; GKEgv stores both.
                    val rt = DexcomUtility.dexcomSystemTimeToGmtDate(glucose.systemTimeStamp.timeInSeconds)
                    val st = DexcomUtility.receiverTimeOffsetToDate(glucose.transmitterTimeStamp.timeInSeconds)
                    val trendArrow = glucose.trendArrow

                    // Skip the reading at the sync start time, which is already stored
                    if (time != null && time!!.timeInSeconds == glucose.transmitterTimeStamp.timeInSeconds) {
                        logger.i("Duplicate, skipping glucose with value " + glucose.glucoseValue.toDouble() + " at " + rt)
                        continue
                    }

                    logger.i("Adding new glucose value : " + glucose.glucoseValue.toDouble() + " at " + glucose.transmitterTimeStamp.timeInSeconds + " with state: " + glucose.algorithmState.value)
                    // Filtering uses raw mg/dL, but clamping compares the converted value. For
                    // example, 39 mg/dL passes and becomes BG_VALUE_LO, 401 becomes BG_VALUE_HI,
                    // 250 keeps its converted value, and 402 is recorded as invalid.
                    if (isEgvAcceptableValue(glucose.glucoseValue)) {
                        if (bg <= ConversionUtil.mgdlToInternal(39.0)) {
                            bg = GKReading.BG_VALUE_LO.toInt()
                        } else if (bg >= ConversionUtil.mgdlToInternal(401.0)) {
                            bg = GKReading.BG_VALUE_HI.toInt()
                        }
                        data.add(GKEgv(bg,
                            DexcomUtility.parseArrowToGarvelinTrendArrow(trendArrow!!),
                            st, rt))
                    } else {
                        logger.i("Unacceptable value found " + glucose.glucoseValue.toDouble() + " at " + rt)
                        invalidData.add(glucose.transmitterTimeStamp.timeInSeconds)
                    }
                }
                for (t in invalidData) {
                    logger.i("INVALID EGV!, transmitter time : $t")
                }
                // Stores the last invalid time in backfill list order; the next
                // createDexcomService uses it as the start point if it is later than the last
                // valid EGV, so those readings are not requested again.
                if (invalidData.size > 0) {
                    val lastInvalidEgvTime = invalidData[invalidData.size - 1]
                    logger.i("Saving last invalid time : $lastInvalidEgvTime")
                    AppPreferences.setDexcomTransmitterLastInvalidEgvTime(context, lastInvalidEgvTime)
                }
                EventLogging.putOneShotParameterOnce(EventLoggingConstants.EventProperty.BACKGROUND_SYNC, true)
                // syncDevice stays null if the factory throws either caught exception.
                var syncDevice: SyncDevice? = null
                try {
                    syncDevice = SyncDeviceFactory.buildSyncDevice(syncDeviceType, null, context)
                } catch (e: MeterNotSupportedException) {
                    e.printStackTrace()
                } catch (e: TransportNotSupportedException) {
                    e.printStackTrace()
                }
                // Every progress, completion and error callback is a no-op, so this path reports
                // nothing back. getActivity requires saveDataContext to really be an Activity or
                // the cast throws.
                meterSyncManager = MeterSyncManager(object : MeterSyncListener {
                    override fun getActivity(): Activity {
                        return saveDataContext as Activity
                    }

                    override fun onSyncStarted() {

                    }

                    override fun setFirmwareVersion(firmwareVersion: String) {

                    }

                    override fun setBatteryVoltage(batteryVoltage: Int) {

                    }

                    override fun saveDeviceParameters(deviceParameters: DeviceParameters) {

                    }

                    override fun onComplete(params: DeviceSyncParameters) {

                    }

                    override fun onSavingToDatabase() {

                    }

                    override fun onProgressUpdate(
                        progress: Int,
                        total: Int,
                        percentage: Int,
                        progressState: MeterSyncListener.MeterSyncProgressState
                    ) {

                    }

                    override fun onError(meterSyncException: MeterSyncException) {}
                }, context, true)
                // The cast assumes createInstance returns a DexcomTransmitterSyncManager for this
                // device type. It receives the serial, the transmitter's sync time as a GMT date
                // and the filtered EGV list.
                syncManager = SyncManager.createInstance(saveDataContext, meterSyncManager, syncDevice, false)
                (syncManager as DexcomTransmitterSyncManager).setData(serialNumber, DexcomUtility.dexcomSystemTimeToGmtDate(success.transmitterSyncTime.systemTime.timeInSeconds)!!, data)
                // The background flag and the device's sync handler are set before startSync, so
                // the device and manager are linked when syncing begins.
                syncManager!!.setHandlesBackgroundSync(true)
                syncDevice!!.setSyncHandler(syncManager)
                syncManager!!.startSync(syncDevice)

                // Remaining minutes become whole days rounded up; see getDaysUntilExpiration.
                val daysUntilExpiration = getDaysUntilExpiration(success.transmitterInfo.transmitterRemainingTime.totalMinutes)
                AppPreferences.setDexcomTransmitterDaysUntilExpiration(context, daysUntilExpiration)
                syncListener?.onSuccess()
                // Only a pairing session records the transmitter address, both as the last BLE
                // address and in the sync list, and then resolves it to a BluetoothDevice for
                // onPaired.
                if (pairingListener != null) {

                    BleMeterStorageManager.putLastBleAddress(context, SyncDeviceType.DEXCOM_TRANSMITTER, success.deviceRecord.deviceAddress)
                    BleMeterStorageManager.putBleAddressToSyncList(context, SyncDeviceType.DEXCOM_TRANSMITTER, success.deviceRecord.deviceAddress)
                    val device = bleManager?.getRemoteDevice(success.deviceRecord.deviceAddress)
                    val bluetoothDevice = device?.bluetoothDevice
                    if (bluetoothDevice != null) {
                        pairingListener?.onPaired(bluetoothDevice)
                    } else {
                        pairingListener?.onError(Exception("Couldn't get remote device"))
                    }
                }
            }.start()
        }

        override fun evInterval() {

        }
    }

    /**
     * Each call replaces the data access layer, the BLE log, the mediator and the criteria
     * provider, and recomputes time from the database and preferences.
     */
    private fun createDexcomService(serialNumber: String) {
        garvelinCgmDataAccessLayer = GarvelinCgmDataAccessLayer()
        bluetoothDalLog = BluetoothDalLog(garvelinCgmDataAccessLayer)
        DexLog.initialize(BleLogs())
        transmitterMediatorComponent = TransmitterMediatorComponent.create(
            context,
            bluetoothDalLog,
            1,
            BleSyncUtility.getNotification(context, serviceIntentClass, serviceIconId)
        )
        garvelinConnectionCriteriaProvider = GarvelinConnectionCriteriaProvider()
        // Only a CGM row matching the serial and not soft-deleted counts. Zero or several matches,
        // or a query error, leave time unchanged.
        var cgms: List<GKCgm>? = ArrayList()
        try {
            cgms = DatabaseHelper.getHelper(context).cgmDao.queryBuilder()
                .where().eq("serialNumber", serialNumber)
                .and().eq("softDeleted", false)
                .query()
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        if (cgms != null && cgms.size == 1) {
            var egvs: List<GKEgv> = ArrayList()
            try {
                // No ordering is requested, so the last row returned by the query is taken as the
                // latest EGV.
                egvs = DatabaseHelper.getHelper(context).egvDao.queryBuilder().where()
                    .eq("cgmDeviceGuid", cgms[0].guid)
                    .query()
            } catch (e: SQLException) {
                e.printStackTrace()
            }
            if (!egvs.isEmpty()) {
                // Milliseconds are divided by 1000 to get seconds, then the offset from
                // DexcomUtility is subtracted to match transmitter system time; for example,
                // 1,000,000,000 ms gives 1,000,000 s minus that offset.
                time = TransmitterTime.create(
                    egvs[egvs.size - 1].systemTime.time / 1000 - DexcomUtility.getSecondsToSubtractFromSystemTime())
                logger.i("Last valid egv time: " + time?.timeInSeconds)

                val lastInvalidEgvTime = AppPreferences.getDexcomTransmitterLastInvalidEgvTime(context)
                logger.i("Last invalid egv time : $lastInvalidEgvTime")
                // A saved invalid time replaces the start point only when it is positive and
                // later, so invalid backfill readings already seen are skipped on the next sync.
                if (lastInvalidEgvTime > 0 && lastInvalidEgvTime > time!!.timeInSeconds) {
                    logger.i("Using last invalid egv time")
                    time = TransmitterTime.create(lastInvalidEgvTime)
                }
                logger.i("Starting Dexcom sync from " + time?.timeInSeconds)
            }
        }
        garvelinConnectionCriteriaProvider.setTransmitterId(garvelinCgmDataAccessLayer, TransmitterId(serialNumber), time, bluetoothDeviceAddress)
        transmitterMediatorComponent.setConnectionCriteriaProvider(garvelinConnectionCriteriaProvider)
    }

    /**
     * Days are minutes divided by 1440, rounded up: 2000 minutes gives 1.39, which becomes 2; 1440
     * gives 1; 0 gives 0.
     */
    private fun getDaysUntilExpiration(minutes: Int): Int {
        return Math.ceil((minutes / 1440f).toDouble()).toInt()
    }

    /**
     * The callback is registered before the loop is enabled so that connection results from the
     * new loop reach dexcomCallback.
     */
    private fun startDexcomService() {
        logger.i("DEXCOM_LOG startDexcomService()")
        createDexcomService(serialNumber)
        transmitterMediatorComponent.registerCommunicationCallback(dexcomCallback)
        transmitterMediatorComponent.enableCommunicationLoop()
    }

    /**
     * Unregisters the callback and disables the loop only if it is running, then always tears
     * down; the mediator must already have been created by startDexcomService.
     */
    private fun stopDexcom() {
        logger.i("DEXCOM_LOG stopDexcom()")
        transmitterMediatorComponent.unregisterCommunicationCallback(dexcomCallback)
        if (transmitterMediatorComponent.isCommunicationLoopEnabled) {
            logger.i("DEXCOM_LOG Disabling Dexcom communication loop")
            transmitterMediatorComponent.disableCommunicationLoop()
        } else {
            logger.i("DEXCOM_LOG Dexcom service already disabled")
        }
        transmitterMediatorComponent.teardown()
    }

    /**
     * Pairing and sync share startDexcomService; a non-null pairingListener is what turns on
     * retries and address saving in the callbacks.
     */
    fun startPairing(syncDeviceType: SyncDeviceType, listener: GarvelinPairingScanListener) {
        this.syncDeviceType = syncDeviceType
        this.pairingListener = listener
        startDexcomService()
    }

    fun startSync(syncDeviceType: SyncDeviceType, listener: DexcomSyncListener) {
        this.syncDeviceType = syncDeviceType
        syncListener = listener
        startDexcomService()
    }

    /**
     * The pending retry is cancelled first, so a delayed runnable cannot restart the service after
     * it has stopped.
     */
    fun stopPairing() {
        handler.removeCallbacks(pairingRetryRunnable)
        pairingListener = null
        stopDexcom()
    }

    fun stopSync() {
        logger.i("stopSync()")
        syncListener = null
        stopDexcom()
    }

    /**
     * Both bounds are inclusive, so 39 and 401 are accepted here and then clamped to the LO and HI
     * markers by the caller.
     */
    private fun isEgvAcceptableValue(bgMgdl: Int): Boolean {
        // Accepted range is 39..401 mg/dL
        if (bgMgdl >= 39 && bgMgdl <= 401) {
            return true
        }
        return false
    }

    companion object {
        /**
         * Used by evConnectionError to cap pairing retries and to set the delay between them.
         */
        private const val PAIRING_RETRIES = 10
        // 20s delay between pairing retries
        private const val PAIRING_RETRY_DELAY_SECS = 20
    }
}
