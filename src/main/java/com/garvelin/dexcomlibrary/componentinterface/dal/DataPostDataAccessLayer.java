/*
 * Declares the storage behind data uploads. It keeps a queue of post strings with add, read and
 * delete, plus bookkeeping for upload times and whether the last post succeeded. It provides range
 * reads of records to upload and pruning that deletes old logs and alert history before a cutoff.
 * Most range reads take long Unix UTC bounds, while transmitter private data and motion data take
 * SystemTime bounds and a transmitter id.
 */
package com.garvelin.dexcomlibrary.componentinterface.dal;

import com.garvelin.dexcomlibrary.model.AlertSettings;
import com.garvelin.dexcomlibrary.model.AlertStateHistoryRecord;
import com.garvelin.dexcomlibrary.model.BluetoothEventRecord;
import com.garvelin.dexcomlibrary.model.CrashLog;
import com.garvelin.dexcomlibrary.model.DebugLogRecord;
import com.garvelin.dexcomlibrary.model.DexAlertSchedule;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.Meter;
import com.garvelin.dexcomlibrary.model.MotionDataRecord;
import com.garvelin.dexcomlibrary.model.SensorSession;
import com.garvelin.dexcomlibrary.model.TechSupportLogRecord;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TxDataHeaderRecord;
import com.garvelin.dexcomlibrary.model.TxDownloadRecord;
import com.garvelin.dexcomlibrary.model.UserEvent;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;
import java.util.UUID;

public interface DataPostDataAccessLayer {

    /**
     * Alert settings and device settings each keep their own last upload time, stored as a long.
     */
    long getLastAlertSettingsUploadTime();
    void setLastAlertSettingsUploadTime(long alertSettingsTime);

    long getLastDeviceSettingsUploadTime();
    void setLastDeviceSettingsUploadTime(long deviceTime);

    List<String> readDataPosts();
    /**
     * Each post is stored with a long creation time; deleteDataPost removes one by its long id.
     */
    void addDataPost(long createdAtTime, String dataToPost);
    void deleteDataPost(long dataPostId);

    List<Meter> readMeters(long startTimeUnixUtc, long endTimeUnixUtc);
    List<Glucose> readRealEGVs(long startTimeUnixUtc, long endTimeUnixUtc);

    List<UserEvent> readUserEvents(long startTimeUnixUtc, long endTimeUnixUtc);
    List<SensorSession> readSensorSessions(long startTimeUnixUtc, long endTimeUnixUtc);
    List<BluetoothEventRecord> readBluetoothLogs(long startTimeUnixUtc, long endTimeUnixUtc);

    List<AlertStateHistoryRecord> readAlertStateHistoryRecords(long startTimeUnixUtc, long endTimeUnixUtc);
    /**
     * The parameter is named as a count of Unix UTC seconds, while the other delete-before methods
     * take a plain long time.
     */
    void deleteAlertStateHistoryRecordsBeforeTime(long unixUtcSeconds);

    List<TechSupportLogRecord> readTechSupportLogs(long startTimeUnixUtc, long endTimeUnixUtc);

    List<DebugLogRecord> readDebugLogs(long startTimeUnixUtc, long endTimeUnixUtc);

    List<AlertSettings> readAlertSettings();

    DexAlertSchedule readAlertSchedule();

    List<CrashLog> readCrashLogs(long startTimeUnixUtc, long endTimeUnixUtc);

    List<TxDownloadRecord> getTxPrivateDataRecords(SystemTime startTime, SystemTime endTime, TransmitterId
            transmitterId);

    List<MotionDataRecord> getMotionDataRecords(SystemTime startTime, SystemTime endTime, TransmitterId
            transmitterId);

    TxDataHeaderRecord getTxPrivateDataHeaderRecord(TransmitterId transmitterId);

    TransmitterId getTransmitterID();

    UUID getPatientID();

    UUID getInstallationID();

    /**
     * This success flag and the last post time below are upload bookkeeping that callers read and
     * write between posts.
     */
    boolean wasLastPostSuccessful();

    void setWasLastPostSuccessful(boolean wasSuccessful);

    long getLastPostTime();

    void setLastPostTime(long dateTime);

    /**
     * These four delete-before methods prune crash, Bluetooth, tech support and debug logs older
     * than the given long time.
     */
    void deleteCrashLogsBeforeTime(long time);

    void deleteBluetoothLogsBeforeTime(long time);

    void deleteTechSupportLogsBeforeTime(long time);

    void deleteDebugLogsBeforeTime(long time);
}
