/*
 * Appends alert state history records, reads those between start and end times given as longs, and
 * deletes records older than a cutoff time.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.AlertStateHistoryRecord;

import java.util.List;

public interface AlertStateHistoryDatabaseOperations {

    void createAlertStateHistoryRecord(AlertStateHistoryRecord alertStateHistoryRecord);

    List<AlertStateHistoryRecord> readAlertStateHistoryRecords(long startTime, long endTime);

    void deleteAlertStateHistoryRecordsBeforeTime(long timeMillis);
}
