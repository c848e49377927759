/*
 * Collects the parameters for connecting to a CGM transmitter and hands them out as a
 * ConnectCriteria. setTransmitterId fills each field in turn. It builds transmitter and Bluetooth
 * device records stamped with the current system time, asks the library factories for motion,
 * diagnostic and backfill criteria using the given data access layer, and installs a fixed sensor
 * code. getConnection only reads these fields, so setTransmitterId, or at least setupDeviceRecord,
 * must run before it. A later setTransmitterId call replaces every field.
 */
package com.garvelin.devicesync.ble.dexcom

import com.garvelin.dexcomlibrary.componentinterface.dal.CgmDataAccessLayer
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.BackfillCriteria
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectCriteria
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.ConnectionCriteriaProvider
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.DiagnosticDataCriteria
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.MotionDataCriteria
import com.garvelin.dexcomlibrary.model.BluetoothDeviceRecord
import com.garvelin.dexcomlibrary.model.SensorCode
import com.garvelin.dexcomlibrary.model.SensorCodeInfo
import com.garvelin.dexcomlibrary.model.TransmitterId
import com.garvelin.dexcomlibrary.model.TransmitterInfo
import com.garvelin.dexcomlibrary.time.SystemTime
import com.garvelin.dexcomlibrary.time.TransmitterTime
import java.util.concurrent.TimeUnit

/*
 * This implementation of ConnectionCriteriaProvider provides default connection criteria, so that
 * the CGM data on a transmitter is backfilled by default.
 */
class GarvelinConnectionCriteriaProvider : ConnectionCriteriaProvider {

    /**
     * These fields are public vars, so callers can also set them directly and getConnection will
     * pass along whatever they hold.
     */
    var mTransmitterInfo: TransmitterInfo? = null
    var mSensorCodeInfo: SensorCodeInfo? = null
    var mMinBackfillTime = TransmitterTime.Unknown
    var mBackfillCriteria: BackfillCriteria? = null
    var mDiagnosticDataCriteria: DiagnosticDataCriteria? = null
    var mMotionDataCriteria: MotionDataCriteria? = null
    var mDeviceRecord: BluetoothDeviceRecord? = null

    /**
     * Throws NullPointerException if mDeviceRecord is still null. Each call builds a new empty
     * command list, so no commands carry over between connections.
     */
    override fun getConnection(): ConnectCriteria {
        return ConnectCriteria(
            /* transmitterInfo = */ mTransmitterInfo,
            /* sensorCodeInfo = */ mSensorCodeInfo,
            /* commands = */ ArrayList(),
            /* backfillCriteria = */ mBackfillCriteria,
            /* diagnosticDataCriteria = */ mDiagnosticDataCriteria,
            /* motionDataCriteria = */ mMotionDataCriteria,
            /* deviceAddress = */ mDeviceRecord!!.deviceAddress,
            /* primaryAuthenticationKey = */ mDeviceRecord!!.appAuthenticationPrimaryKey,
            /* secondaryAuthenticationKey = */ mDeviceRecord!!.appAuthenticationSecondaryKey,
            /* authenticationTimestamp = */ mDeviceRecord!!.appAuthenticationTimestamp
        )
    }

    // sets up all connection criteria for the given transmitter id and device address
    fun setTransmitterId(
        dal: CgmDataAccessLayer?,
        transmitterId: TransmitterId?,
        minBackfillTime: TransmitterTime?,
        deviceAddress: String?
    ) {
        setupTransmitterInfo(transmitterId)
        setupDeviceRecord(transmitterId, deviceAddress)
        setupMotionDataCriteria(dal, transmitterId)
        setupDiagnosticDataCriteria(dal, transmitterId)
        // A null minBackfillTime reuses the stored mMinBackfillTime. For example, calling first
        // with time T and later with null keeps T.
        setupBackfillCriteria(dal, transmitterId, minBackfillTime ?: mMinBackfillTime) // unknown by default
        setupSensorCodeInfo()
    }

    fun setupTransmitterInfo(transmitterId: TransmitterId?) {
        val currentTime = SystemTime.getCurrentSystemTime()
        mTransmitterInfo = TransmitterInfo.Builder()
            .setSystemTime(currentTime)
            .setTransmitterId(transmitterId)
            .build()
    }

    fun setupDeviceRecord(
        transmitterId: TransmitterId?,
        deviceAddress: String?
    ) {
        // use the device address to initialize our device record
        val currentTime = SystemTime.getCurrentSystemTime()
        // Only time, transmitter id and address are set here, so the authentication key and
        // timestamp fields read by getConnection hold whatever the builder leaves them as.
        mDeviceRecord = BluetoothDeviceRecord.Builder()
            .setRecordSystemTime(currentTime)
            .setTransmitterId(transmitterId)
            .setDeviceAddress(deviceAddress)
            .build()
    }

    fun setupMotionDataCriteria(
        dal: CgmDataAccessLayer?,
        transmitterId: TransmitterId?
    ) {
        // Rebuilt on every call from the given data access layer, replacing any earlier criteria.
        mMotionDataCriteria = MotionDataCriteria.create(dal, transmitterId)
    }

    fun setupDiagnosticDataCriteria(
        dal: CgmDataAccessLayer?,
        transmitterId: TransmitterId?
    ) {
        mDiagnosticDataCriteria = DiagnosticDataCriteria.create(dal, transmitterId)
    }

    fun setupBackfillCriteria(
        dal: CgmDataAccessLayer?,
        transmitterId: TransmitterId?,
        // the earliest time old data should be backfilled
        minBackfillTime: TransmitterTime
    ) {
        // Stored so that a later setTransmitterId call with a null time falls back to this value.
        mMinBackfillTime = minBackfillTime

        // upper bound on the amount of data to backfill
        val maxBackfillTimeSeconds = TimeUnit.HOURS.toSeconds(MAX_BACKFILL_HOURS.toLong())

        // The upper bound passed here is 240 hours converted to seconds: 240 × 3600 = 864000
        // seconds.
        mBackfillCriteria = BackfillCriteria.create(
            dal,
            transmitterId,
            mMinBackfillTime,
            maxBackfillTimeSeconds
        )
    }

    // provide a default sensor code
    fun setupSensorCodeInfo() {
        mSensorCodeInfo = SensorCodeInfo.Builder()
            .setSensorCode(SensorCode("0000"))
            .build()
    }

    companion object {
        /**
         * Cap on the backfill window, in hours; setupBackfillCriteria converts it to seconds.
         */
        private const val MAX_BACKFILL_HOURS = 240
    }
}
