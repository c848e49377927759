/*
 * Adds transmitter info records and reads back only the most recent one.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.TransmitterInfo;

public interface TransmitterInfoDatabaseOperations {
    void createTransmitterInfoRecord(TransmitterInfo transmitterInfo);

    TransmitterInfo readLatestTransmitterInfoRecord();
}
