/*
 * Implements the library's CGM data access layer with no storage behind it: every write method
 * discards its argument, and every read reports that nothing is stored. Reads return null, except
 * getGlucoseRecords and getGlucoseRecordsWithSequenceNumber, which return a new empty list.
 * writeUserEventRecord returns 0L as its id. No state is held, so calls can come in any order and
 * repeated calls give the same results.
 */
package com.garvelin.devicesync.ble.dexcom

import com.garvelin.dexcomlibrary.componentinterface.dal.CgmDataAccessLayer
import com.garvelin.dexcomlibrary.componentinterface.dal.KeyValueAccessor
import com.garvelin.dexcomlibrary.model.AlertSettings
import com.garvelin.dexcomlibrary.model.AlertStateRecord
import com.garvelin.dexcomlibrary.model.BluetoothDeviceRecord
import com.garvelin.dexcomlibrary.model.BluetoothEventRecord
import com.garvelin.dexcomlibrary.model.CalBounds
import com.garvelin.dexcomlibrary.model.CgmCommand
import com.garvelin.dexcomlibrary.model.CgmData
import com.garvelin.dexcomlibrary.model.CrashLog
import com.garvelin.dexcomlibrary.model.DebugLogRecord
import com.garvelin.dexcomlibrary.model.DexAlertSchedule
import com.garvelin.dexcomlibrary.model.Follower
import com.garvelin.dexcomlibrary.model.Glucose
import com.garvelin.dexcomlibrary.model.Meter
import com.garvelin.dexcomlibrary.model.MotionDataRecord
import com.garvelin.dexcomlibrary.model.SensorCodeInfo
import com.garvelin.dexcomlibrary.model.SensorSession
import com.garvelin.dexcomlibrary.model.TechSupportLogRecord
import com.garvelin.dexcomlibrary.model.TransmitterId
import com.garvelin.dexcomlibrary.model.TransmitterInfo
import com.garvelin.dexcomlibrary.model.TxDataHeaderRecord
import com.garvelin.dexcomlibrary.model.TxDownloadRecord
import com.garvelin.dexcomlibrary.model.UserEvent
import com.garvelin.dexcomlibrary.model.UserEventImage
import com.garvelin.dexcomlibrary.model.enums.AlertKind
import com.garvelin.dexcomlibrary.time.SystemTime

/**
 * Has no fields, so results never depend on earlier writes and one instance can serve any number
 * of callers.
 */
class GarvelinCgmDataAccessLayer : CgmDataAccessLayer {

    /**
     * Returns null for any index, out-of-range ones included, so no alert schedule is ever found.
     */
    override fun getAlertSchedule(alertScheduleIndex: Int): DexAlertSchedule? {
        return null
    }

    /**
     * Gives null rather than an empty list, so a caller receives no settings collection at all.
     */
    override fun getAlertSettings(): MutableList<AlertSettings>? {
        return null
    }

    override fun getAlertStateRecords(): MutableIterable<AlertStateRecord>? {
        return null
    }

    /**
     * Returns null for every AlertKind value.
     */
    override fun readAlertStateRecord(alertKind: AlertKind): AlertStateRecord? {
        return null
    }

    /**
     * Both calibration queries ignore the time range and return null.
     */
    override fun getCalibrationRecords(
        startTime: SystemTime, endTime: SystemTime
    ): MutableList<Meter>? {
        return null
    }

    override fun getCalibrationRecordsByRecordedTime(
        startTime: SystemTime, endTime: SystemTime
    ): MutableList<Meter>? {
        return null
    }

    /**
     * The interval is ignored, and the result is null rather than an empty CgmData.
     */
    override fun getCgmDataInInterval(beginTime: SystemTime, endTime: SystemTime): CgmData? {
        return null
    }

    override fun getFollowers(): MutableList<Follower>? {
        return null
    }

    /**
     * Unlike most reads here, this returns a fresh empty mutable list, never null. For example, a
     * 24-hour range yields size 0.
     */
    override fun getGlucoseRecords(beginTime: SystemTime, endTime: SystemTime): MutableList<Glucose> {
        return mutableListOf()
    }

    /**
     * Returns null where getGlucoseRecords returns an empty list for the same range.
     */
    override fun getGlucoseRecordsBySystemTime(
        beginTime: SystemTime,
        endTime: SystemTime
    ): MutableList<Glucose>? {
        return null
    }

    /**
     * Returns an empty list regardless of transmitterId, and even when count is positive.
     */
    override fun getGlucoseRecordsWithSequenceNumber(
        beginTime: SystemTime,
        endTime: SystemTime,
        transmitterId: TransmitterId,
        count: Int
    ): MutableList<Glucose> {
        return mutableListOf()
    }

    /**
     * Null here means no key-value accessor is available to callers.
     */
    override fun getKeyValues(): KeyValueAccessor? {
        return null
    }

    override fun getLastTxPrivateDataRecord(transmitterId: TransmitterId): TxDownloadRecord? {
        return null
    }

    override fun getLatestBluetoothDeviceRecord(): BluetoothDeviceRecord? {
        return null
    }

    override fun getLatestCalBoundsRecord(): CalBounds? {
        return null
    }

    /**
     * Returns null for any count, including zero or negative values.
     */
    override fun getLatestCommands(count: Int): MutableList<CgmCommand>? {
        return null
    }

    override fun getLatestGlucoseRecord(): Glucose? {
        return null
    }

    override fun getLatestMotionDataRecord(transmitterId: TransmitterId): MotionDataRecord? {
        return null
    }

    override fun getLatestSessionRecord(): SensorSession? {
        return null
    }

    override fun getMotionDataRecords(
        beginTime: SystemTime,
        endTime: SystemTime,
        transmitterId: TransmitterId
    ): MutableList<MotionDataRecord>? {
        return null
    }

    override fun getPendingStartStopCommands(): MutableList<CgmCommand>? {
        return null
    }

    override fun getSensorCodeInfo(): SensorCodeInfo? {
        return null
    }

    override fun getTechSupportRecords(
        beginTime: SystemTime,
        endTime: SystemTime
    ): MutableList<TechSupportLogRecord>? {
        return null
    }

    override fun getTransmitterInfo(): TransmitterInfo? {
        return null
    }

    override fun getTxPrivateDataHeaderRecord(transmitterId: TransmitterId): TxDataHeaderRecord? {
        return null
    }

    override fun getUserEvents(
        beginTime: SystemTime,
        endTime: SystemTime,
        includeDeletedEvents: Boolean
    ): MutableList<UserEvent>? {
        return null
    }

    override fun getUserEventImageRecord(recordId: Long): UserEventImage? {
        return null
    }

    override fun getUserEventsByRecordedTime(
        beginTime: SystemTime,
        endTime: SystemTime,
        includeDeletedEvents: Boolean
    ): MutableList<UserEvent>? {
        return null
    }

    /**
     * Does nothing, because there is no stored data to erase.
     */
    override fun eraseAndReset() {}

    override fun readCrashLogRecords(
        startTime: SystemTime,
        endTime: SystemTime
    ): MutableList<CrashLog>? {
        return null
    }

    /**
     * Crash and debug logs are dropped, so readCrashLogRecords still returns null afterwards.
     */
    override fun saveCrashLog(crashLog: CrashLog) {}
    override fun saveDebugLog(debugLog: DebugLogRecord) {}

    /**
     * Alert state updates are discarded, and readAlertStateRecord keeps returning null.
     */
    override fun updateAlertStateRecord(oneRecord: AlertStateRecord) {}
    override fun updateAlertStateRecords(records: Array<AlertStateRecord>) {}

    override fun writeAlertSchedule(alertSchedule: DexAlertSchedule) {}

    override fun writeBluetoothEventRecord(record: BluetoothEventRecord) {}

    override fun writeCalBoundsRecord(calBounds: CalBounds) {}

    override fun writeCalibrationRecord(data: Meter) {}

    override fun writeCommand(command: CgmCommand) {}

    override fun writeFollowers(followers: List<Follower>) {}

    /**
     * Glucose records are not kept, so a later getGlucoseRecords still returns an empty list.
     */
    override fun writeGlucoseRecords(data: List<Glucose>) {}

    override fun writeMotionDataRecords(motionDataRecords: List<MotionDataRecord>) {}

    override fun writeOrUpdateAlertSettingsRecord(settings: AlertSettings) {}

    override fun writeSensorCodeInfo(sensorCodeInfo: SensorCodeInfo) {}

    override fun writeSessionRecord(data: SensorSession) {}

    override fun writeTechSupportLog(record: TechSupportLogRecord) {}

    /**
     * Both arguments are dropped, so getTransmitterInfo and getLatestBluetoothDeviceRecord stay
     * null.
     */
    override fun writeTransmitter(
        transmitterInfo: TransmitterInfo,
        deviceRecord: BluetoothDeviceRecord
    ) {}

    override fun writeTxDataHeaderRecord(header: TxDataHeaderRecord) {}

    override fun writeTxDataRecord(diagnosticDataRecord: TxDownloadRecord) {}

    override fun writeUserEventImageRecord(userEventImage: UserEventImage) {}

    /**
     * Stores nothing and returns 0L for every event, so each call yields the same id.
     */
    override fun writeUserEventRecord(userEvent: UserEvent): Long {
        return 0L
    }
}
