package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.CrashLog;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

/**
 * A database exposing crash log records that hold state needed for capturing information, in temporal
 * proximity to a crash.
 */

public interface CrashLogTableDatabaseOperations {
    /**
     * Create a crash log record in the database {@link CrashLog}.
     *
     * @param record the crash log record to store
     */
    public void createCrashLog(CrashLog record);

    /**
     * Read a list of crash log records from the database {@link CrashLog} between the given times.
     *
     * @param startTime the beginning {@link SystemTime} for the query.
     * @param endTime the end {@link SystemTime} for the query.
     *
     * @return the matching crash log records.
     */
    public List<CrashLog> readCrashLogRecords(SystemTime startTime, SystemTime endTime);

    /**
     * Delete crash log records from the database {@link CrashLog} that are older than the given time.
     *
     * @param expiryTime The {@link SystemTime} to use in the query.
     */
    public void deleteCrashLogsBeforeTime(SystemTime expiryTime);
}
