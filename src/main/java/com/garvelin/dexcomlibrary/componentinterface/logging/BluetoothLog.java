/*
 * Declares one sink that receives Bluetooth event records to be logged.
 */
package com.garvelin.dexcomlibrary.componentinterface.logging;

import com.garvelin.dexcomlibrary.model.BluetoothEventRecord;

public interface BluetoothLog {
    void log(BluetoothEventRecord bluetoothEventRecord);
}
