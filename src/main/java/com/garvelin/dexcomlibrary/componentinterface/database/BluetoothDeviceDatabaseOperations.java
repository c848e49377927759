/*
 * Adds Bluetooth device records and reads back the latest one; no query for older records is
 * declared.
 */
package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.BluetoothDeviceRecord;

public interface BluetoothDeviceDatabaseOperations {
    void createBluetoothDeviceRecord(BluetoothDeviceRecord bluetoothDeviceRecord);

    BluetoothDeviceRecord readLatestBluetoothDeviceRecord();
}
