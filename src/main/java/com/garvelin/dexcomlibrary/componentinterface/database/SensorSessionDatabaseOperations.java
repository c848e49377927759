package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.SensorSession;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface SensorSessionDatabaseOperations {
    void createSensorSessionRecord(SensorSession sensorSession);

    /**
     * Records for sessions can be queried by the time they were originally recorded in the database,
     * and by the time of the session itself. Normally these will be the same except in the case
     * of session data being backfilled.
     *
     */
    enum SessionTimeType {
        RecordedSystemTime,
        SessionSystemTime
    }

    /**
     * The range is compared with the timestamp that timeType selects. A backfilled session can
     * fall outside a RecordedSystemTime range that its SessionSystemTime would match.
     */
    List<SensorSession> readSensorSessionRecords(SystemTime startTime,
                               SystemTime endTime,
                               SensorSessionDatabaseOperations.SessionTimeType timeType
                               );
}
