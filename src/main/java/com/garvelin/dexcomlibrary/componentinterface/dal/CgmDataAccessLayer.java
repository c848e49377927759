/*
 * Declares the storage layer for CGM records. Each record kind has write methods and time-range
 * reads; there are also latest-record lookups and a per-transmitter fetch of transmitter data and
 * motion records. eraseAndReset wipes all stored data, and the layer hands out the key-value
 * accessor used elsewhere for small settings.
 */
package com.garvelin.dexcomlibrary.componentinterface.dal;

import com.garvelin.dexcomlibrary.model.AlertSettings;
import com.garvelin.dexcomlibrary.model.AlertStateRecord;
import com.garvelin.dexcomlibrary.model.BluetoothDeviceRecord;
import com.garvelin.dexcomlibrary.model.BluetoothEventRecord;
import com.garvelin.dexcomlibrary.model.CalBounds;
import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.CgmData;
import com.garvelin.dexcomlibrary.model.CrashLog;
import com.garvelin.dexcomlibrary.model.DebugLogRecord;
import com.garvelin.dexcomlibrary.model.DexAlertSchedule;
import com.garvelin.dexcomlibrary.model.Follower;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.Meter;
import com.garvelin.dexcomlibrary.model.MotionDataRecord;
import com.garvelin.dexcomlibrary.model.SensorCodeInfo;
import com.garvelin.dexcomlibrary.model.SensorSession;
import com.garvelin.dexcomlibrary.model.TechSupportLogRecord;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.model.TxDataHeaderRecord;
import com.garvelin.dexcomlibrary.model.TxDownloadRecord;
import com.garvelin.dexcomlibrary.model.UserEvent;
import com.garvelin.dexcomlibrary.model.UserEventImage;
import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface CgmDataAccessLayer {
    /**
     * Returns a long, the same type getUserEventImageRecord uses to find an image by user event
     * id.
     */
    long writeUserEventRecord(UserEvent userEvent);

    /**
     * This query and the one below differ only in which time they filter on, event time or
     * recorded time. Both take a flag that controls conversion to local time.
     */
    List<UserEvent> getUserEvents(SystemTime startSystemTime, SystemTime endSystemTime, boolean calToLocalTime);

    List<UserEvent> getUserEventsByRecordedTime(SystemTime startTime, SystemTime endTime, boolean calToLocalTime);

    void writeUserEventImageRecord(UserEventImage userEventImage);

    void saveDebugLog(DebugLogRecord debugLogRecord);

    void writeTechSupportLog(TechSupportLogRecord techSupportLogRecord);

    List<TechSupportLogRecord> getTechSupportRecords(SystemTime startTime, SystemTime endTime);

    /**
     * Returns the same accessor type that CgmProvider.getKeyValues exposes.
     */
    KeyValueAccessor getKeyValues();

    void writeMotionDataRecords(List<MotionDataRecord> motionDataRecords);

    List<MotionDataRecord> getMotionDataRecords(SystemTime startTime, SystemTime endTime, TransmitterId
            transmitterId);

    void saveCrashLog(CrashLog crashLog);

    void writeTxDataRecord(TxDownloadRecord txDownloadRecord);

    void writeTxDataHeaderRecord(TxDataHeaderRecord txPrivateDataHeaderRecord);

    /**
     * Returns the last private data record for one transmitter id, paired with the header lookup
     * below.
     */
    TxDownloadRecord getLastTxPrivateDataRecord(TransmitterId transmitterId);

    TxDataHeaderRecord getTxPrivateDataHeaderRecord(TransmitterId transmitterId);

    /**
     * Stores transmitter info together with its Bluetooth device record in one call.
     */
    void writeTransmitter(TransmitterInfo transmitterInfo, BluetoothDeviceRecord bluetoothDeviceRecord);

    TransmitterInfo getTransmitterInfo();

    void writeFollowers(List<Follower> followers);

    List<Follower> getFollowers();

    void writeSessionRecord(SensorSession sensorSession);

    void writeCalBoundsRecord(CalBounds calBounds);

    void writeSensorCodeInfo(SensorCodeInfo sensorCodeDescription);

    SensorCodeInfo getSensorCodeInfo();

    void writeCommand(CgmCommand dbCommand);

    void writeBluetoothEventRecord(BluetoothEventRecord bluetoothEventRecord);

    void writeGlucoseRecords(List<Glucose> glucoseRecords);

    void writeCalibrationRecord(Meter meter);

    /**
     * This single-record update sits beside the array form below, which takes several records in
     * one call.
     */
    void updateAlertStateRecord(AlertStateRecord alertStateRecord);

    void updateAlertStateRecords(AlertStateRecord[] alertStateRecords);

    Iterable<AlertStateRecord> getAlertStateRecords();

    CgmData getCgmDataInInterval(SystemTime startTime, SystemTime endTime);

    Glucose getLatestGlucoseRecord();

    CalBounds getLatestCalBoundsRecord();

    BluetoothDeviceRecord getLatestBluetoothDeviceRecord();

    SensorSession getLatestSessionRecord();

    /**
     * Returns only start and stop commands that are still pending, unlike getLatestCommands, which
     * returns the most recent commands up to the given count.
     */
    List<CgmCommand> getPendingStartStopCommands();

    List<CgmCommand> getLatestCommands(int numberOfCommands);

    MotionDataRecord getLatestMotionDataRecord(TransmitterId transmitterId);

    void eraseAndReset();

    /**
     * Three glucose queries exist: the default time filter, a system-time filter, and one narrowed
     * by transmitter id and transmitter generation.
     */
    List<Glucose> getGlucoseRecords(SystemTime startTime, SystemTime endTime);

    List<Glucose> getGlucoseRecordsBySystemTime(SystemTime startTime, SystemTime endTime);

    List<Glucose> getGlucoseRecordsWithSequenceNumber(SystemTime startTime, SystemTime endTime, TransmitterId
            transmitterId, int transmitterGeneration);

    /**
     * Calibration records can be filtered by recorded time or, in the next method, by the default
     * time.
     */
    List<Meter> getCalibrationRecordsByRecordedTime(SystemTime startTime, SystemTime endTime);

    List<Meter> getCalibrationRecords(SystemTime startTime, SystemTime endTime);

    AlertStateRecord readAlertStateRecord(AlertKind alert);

    UserEventImage getUserEventImageRecord(long userEventId);

    void writeAlertSchedule(DexAlertSchedule dexAlertSchedule);

    /**
     * Keyed by integer algorithm version, matching CgmProvider.getAlertSchedule.
     */
    DexAlertSchedule getAlertSchedule(int algVersion);

    List<AlertSettings> getAlertSettings();

    /**
     * Takes a single method for both insert and update of an alert settings record.
     */
    void writeOrUpdateAlertSettingsRecord(AlertSettings alertSettings);

    List<CrashLog> readCrashLogRecords(SystemTime startTime, SystemTime endTime);
}
