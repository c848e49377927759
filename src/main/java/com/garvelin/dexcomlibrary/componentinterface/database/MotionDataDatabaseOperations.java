package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.MotionDataRecord;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

/**
 * A database exposing motion data records
 */
public interface MotionDataDatabaseOperations {
    /**
     * Create motion data records in the database {@link MotionDataRecord}.
     *
     * @param records the records to store
     */
    void createMotionDataRecords(List<MotionDataRecord> records);

    /**
     * Read a list of motion data records from the database {@link MotionDataRecord} between the
     * given times.
     *
     * @param startTime the beginning {@link SystemTime} for the query.
     * @param endTime the end {@link SystemTime} for the query.
     *
     * @return the matching motion data records.
     */
    List<MotionDataRecord> readMotionDataRecords(SystemTime startTime, SystemTime endTime,
                                TransmitterId transmitterId, MotionTimeType timeType);

    /**
     * Retrieve the most recent motion data record for a particular transmitter.
     * @param transmitterId the transmitter to look up
     * @return the latest motion data record for that transmitter
     */
    MotionDataRecord readLatestMotionData(TransmitterId transmitterId);

    /**
     * Type for reading motion data records either by the time recorded in the database, or by
     * the time of the egv they belong to.
     */
    enum MotionTimeType {
        /**
         * Passed as the last argument of readMotionDataRecords to pick the timestamp the range is
         * compared with. transmitterId further limits the results to one transmitter.
         */
        RecordedSystemTime,
        EgvSystemTime
    }

}
