/*
 * Adds sensor code info records and reads back only the latest stored one.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.SensorCodeInfo;

public interface SensorCodeInfoDatabaseOperations {
    void createSensorCodeInfoRecord(SensorCodeInfo sensorCodeInfo);

    SensorCodeInfo readLatestSensorCodeInfo();
}
