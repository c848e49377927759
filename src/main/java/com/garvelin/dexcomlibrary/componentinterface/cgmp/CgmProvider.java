/*
 * Declares the CGM provider that sits between callers and sensor data. It takes in sensor codes,
 * transmitter ids, connection results, sensor start and stop times, calibrations, user events and
 * alert updates. It answers reads of glucose, calibration, alert state, schedule and settings
 * data. It pushes changes to three separately registered listener kinds (data, alerts and alert
 * settings), and updateListeners lets a caller trigger that notification. startServices and
 * teardown are its lifecycle entry and exit points.
 */
package com.garvelin.dexcomlibrary.componentinterface.cgmp;

import com.garvelin.dexcomlibrary.componentinterface.dal.KeyValueAccessor;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CgmCommandResponses;
import com.garvelin.dexcomlibrary.model.AlertSettings;
import com.garvelin.dexcomlibrary.model.AlertStateRecord;
import com.garvelin.dexcomlibrary.model.CalBounds;
import com.garvelin.dexcomlibrary.model.CgmData;
import com.garvelin.dexcomlibrary.model.DexAlertSchedule;
import com.garvelin.dexcomlibrary.model.DisplayGlucose;
import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.Meter;
import com.garvelin.dexcomlibrary.model.SensorCode;
import com.garvelin.dexcomlibrary.model.SmoothGlucose;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.model.UserAlertProperties;
import com.garvelin.dexcomlibrary.model.UserEvent;
import com.garvelin.dexcomlibrary.model.UserEventImage;
import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.AlgorithmState;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TimeSpan;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

import java.util.List;

public interface CgmProvider {
    /**
     * Interface fields are implicitly static and final, so every implementer shares this one
     * instance, built from the arguments (0, 30, 0).
     */
    public static final TimeSpan TimeSpanForPairingFailed = new TimeSpan(0, 30, 0);

    void startServices();
    List<Meter> getMetersFromCurrentSession();
    void setSensorCode(SensorCode sensorCode);

    SensorCode getSensorCode();
    SystemTime getSensorInsertionTime();
    void setTransmitterId(TransmitterId transmitterId);

    /**
     * Delivers everything gathered when a transmitter connection completes in one call. The
     * parameter name says the EGV list arrives already sorted, and the latest real EGV is passed
     * apart from that list.
     */
    void receiveConnectionCompleteData(TransmitterTime txTime, TransmitterSyncTime txSyncTime, Glucose latestRealEGV,
            CalBounds calBounds, CgmCommandResponses
            commandResponses, List<Glucose> sortedEGVData, boolean isInCalibrationMode);

    // Sensor Lifecycle
    void startSensor(SystemTime insertionTime);
    void stopSensor(SystemTime expirationTime);

    /**
     * Calibration is selected by an integer meter index plus a time, not by passing a Meter
     * object.
     */
    void calibrate(int meterIndex, SystemTime time);

    Meter getLastCalibration();

    void setUserEventImage(UserEventImage userEventImage);

    /**
     * Keyed by the same long type that setUserEvent returns.
     */
    UserEventImage getUserEventImageRecord(long userEventId);

    DisplayGlucose getCurrentDisplayGlucoseRecord();
    AlgorithmState getCurrentAlgorithmState();

    void setActiveNoReadingsAcknowledged();

    AlertStateRecord readAlertStateRecord(AlertKind alert);

    void updateListeners();

    /**
     * Each listener kind has its own nested single-method interface and its own register and
     * unregister pair, so a listener subscribes only to the updates it needs.
     */
    public interface CgmDataUpdateCallback {
        void evCgmData(EvCgmDataUpdate evCgmDataUpdate);
    }

    void registerCgmDataUpdateCallback(CgmDataUpdateCallback cgmDataUpdateCallback);

    void unregisterCgmDataUpdateCallback(CgmDataUpdateCallback cgmDataUpdateCallback);

    public interface CgmAlertUpdateCallback {
        void evAlertData(EvCgmAlertUpdate evCgmAlertUpdate);
    }

    void registerCgmAlertUpdateCallback(CgmAlertUpdateCallback cgmAlertUpdateCallback);

    void unregisterCgmAlertUpdateCallback(CgmAlertUpdateCallback cgmAlertUpdateCallback);

    public interface CgmAlertSettingsUpdateCallback {
        void evAlertSettingsData(EvCgmAlertSettingsUpdate evCgmAlertSettingsUpdate);
    }

    void registerAlertSettingsUpdateCallback(CgmAlertSettingsUpdateCallback cgmAlertSettingsUpdateCallback);

    void unregisterAlertSettingsUpdateCallback(CgmAlertSettingsUpdateCallback callback);

    KeyValueAccessor getKeyValues();
    TransmitterInfo getTransmitterInfo();
    CgmData getCgmDataInInterval(SystemTime startTime, SystemTime endTime);
    /**
     * Returns the active settings, while getAlertSettings below picks settings by integer segment
     * id.
     */
    AlertSettings getActiveAlertSettings();
    AlertSettings getAlertSettings(int segmentId);
    /**
     * The boolean parameter selects whether high glucose is used when producing the smoothed list.
     */
    List<SmoothGlucose> getSmoothedCgmDataInInterval(SystemTime startTime, SystemTime endTime, boolean
            useHighGlucose);
    /**
     * Returns a long id for the stored event, the same type that getUserEventImageRecord takes.
     */
    long setUserEvent(UserEvent userEvent);
    List<UserEvent> getUserEvents(SystemTime startTime, SystemTime endTime);

    /**
     * Schedules are looked up by integer algorithm version, and updateAlertSchedule writes a whole
     * schedule object back.
     */
    DexAlertSchedule getAlertSchedule(int algorithmVersion);

    void updateAlertSchedule(DexAlertSchedule alertSchedule);
    void updateAlertSettings(UserAlertProperties userAlertProperties);
    void updateAlertStateRecord(AlertStateRecord alertStateRecordUpdate);

    void teardown();
}
