/*
 * Stores tech support log records, reads those between two SystemTime bounds, and deletes records
 * older than an expiry time, mirroring the debug log operations.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.TechSupportLogRecord;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface TechSupportLogDatabaseOperations {
    void createTechSupportLogRecord(TechSupportLogRecord techSupportLogRecord);

    List<TechSupportLogRecord> readTechSupportLogRecords(SystemTime startTime, SystemTime endTime);

    void deleteTechSupportLogsBeforeTime(SystemTime expiryTime);
}
