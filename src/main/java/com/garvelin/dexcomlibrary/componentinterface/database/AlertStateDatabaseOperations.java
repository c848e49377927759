/*
 * Reads alert state records, either for one AlertKind or all of them as a list, and writes an
 * updated record back.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.AlertStateRecord;
import com.garvelin.dexcomlibrary.model.enums.AlertKind;

import java.util.List;

public interface AlertStateDatabaseOperations {
    AlertStateRecord readAlertStateRecord(AlertKind alertKind);

    void updateAlertStateRecord(AlertStateRecord compositeClearableForAlertKind);

    List<AlertStateRecord> readAlertStateRecords();
}
