/*
 * Declares storage for per-alert user settings: one write, a bulk read, and a read keyed by
 * AlertKind.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.AlertSettings;
import com.garvelin.dexcomlibrary.model.UserAlertProperties;
import com.garvelin.dexcomlibrary.model.enums.AlertKind;

import java.util.List;

public interface UserAlertDatabaseOperations {

    void updateUserAlertRecord(UserAlertProperties userAlertProperties);

    /**
     * The bulk read returns AlertSettings, not the UserAlertProperties the other two methods use.
     */
    List<AlertSettings> readUserAlertRecords();

    UserAlertProperties readUserAlertRecord(AlertKind alertKind);

}
