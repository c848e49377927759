package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.Meter;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface MeterDatabaseOperations {
    void createMeterRecord(Meter meter);

    /**
     * timeType chooses which timestamp the start and end range is compared with.
     */
    List<Meter> readMeterRecords(SystemTime startTime, SystemTime endTime, MeterTimeType timeType);

    Meter readLatestMeterRecord();

    /**
     * Type for reading meter records either by the time recorded as the database, or by the
     * time meter bg was read and saved to it. Normally they will be the same, but in the case of
     * backfilling, they can differ.
     *
     */

    enum MeterTimeType {
        RecordedSystemTime,
        MeterSystemTime
    }
}
