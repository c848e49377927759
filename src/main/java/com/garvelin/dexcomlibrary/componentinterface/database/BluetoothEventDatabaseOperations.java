/*
 * Records Bluetooth events and reads them back between two SystemTime bounds, filtered by a
 * varargs list of event types. Deletion takes a single SystemTime.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.BluetoothEventRecord;
import com.garvelin.dexcomlibrary.model.enums.BluetoothEventType;
import com.garvelin.dexcomlibrary.time.SystemTime;

import java.util.List;

public interface BluetoothEventDatabaseOperations {
    void createBluetoothEventRecord(BluetoothEventRecord bluetoothEventRecord);

    List<BluetoothEventRecord> readBluetoothEventRecords(SystemTime startTime, SystemTime endTime, BluetoothEventType... bluetoothEventTypes);

    void deleteBluetoothEventRecords(SystemTime time);
}
