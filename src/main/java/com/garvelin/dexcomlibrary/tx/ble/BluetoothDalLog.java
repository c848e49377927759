/*
 * Implements BluetoothLog by handing each Bluetooth event record to the CGM data access layer,
 * which does the storing.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import com.garvelin.dexcomlibrary.componentinterface.dal.CgmDataAccessLayer;
import com.garvelin.dexcomlibrary.componentinterface.logging.BluetoothLog;
import com.garvelin.dexcomlibrary.model.BluetoothEventRecord;

/**
 * Bluetooth log that writes event records through the data access layer
 */

public class BluetoothDalLog implements BluetoothLog {

    private final CgmDataAccessLayer m_dal;

    public BluetoothDalLog(CgmDataAccessLayer dal) {
        m_dal = dal;
    }

    @Override
    public void log(BluetoothEventRecord bluetoothEventRecord) {
        // The same record object is passed on unchanged; storage and error handling are left to
        // the data access layer.
        m_dal.writeBluetoothEventRecord(bluetoothEventRecord);
    }
}
