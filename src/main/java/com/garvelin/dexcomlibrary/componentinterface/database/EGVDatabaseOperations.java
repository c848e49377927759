package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.Glucose;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface EGVDatabaseOperations {
    void createEGVRecord(Glucose glucose);

    /**
     * Batch form of createEGVRecord that takes a whole list in one call.
     */
    void createEGVRecords(List<Glucose> glucoseValues);

    List<Glucose> readEGVRecords(SystemTime startTime, SystemTime endTime, GlucoseTimeType timeType);

    /**
     * Limits the time range to one transmitter and one EGV sequence number.
     */
    List<Glucose> readEGVRecordsWithSequenceNumber(SystemTime startTime, SystemTime endTime, TransmitterId transmitterId, int sequenceNumberEGV);

    Glucose readLatestEGVRecord();

    /**
     * Type for reading glucose records either by the time recorded as the database, or by the
     * time egv was read and saved to it. Normally they will be the same, but in the case of
     * backfilling, they can differ.
     *
     */
    enum GlucoseTimeType {
        RecordedSystemTime,
        EgvSystemTime
    }
}
