/*
 * Stores debug log records, reads those between two SystemTime bounds, and deletes records older
 * than an expiry time so the log can be trimmed.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.DebugLogRecord;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface DebugLogDatabaseOperations {
    void createDebugLogRecord(DebugLogRecord record);
    List<DebugLogRecord> readDebugLogRecords(SystemTime start, SystemTime end);
    void deleteDebugLogsBeforeTime(SystemTime expiryTime);
}
