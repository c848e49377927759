/*
 * Stores an alert schedule, creating or replacing it, and reads one back by integer index.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.DexAlertSchedule;

public interface AlertScheduleDatabaseOperations {
    void createOrUpdateAlertSchedule(DexAlertSchedule dexAlertSchedule);

    DexAlertSchedule readAlertSchedule(int index);
}
