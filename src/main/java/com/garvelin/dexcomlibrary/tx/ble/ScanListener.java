/*
 * Contract through which a scan reports the matched transmitter device or a failure message.
 */
package com.garvelin.dexcomlibrary.tx.ble;

import android.bluetooth.BluetoothDevice;

import com.garvelin.dexcomlibrary.model.TransmitterId;

interface ScanListener
{
    public void scanResult(TransmitterId transmitterId, BluetoothDevice device);

    public void scanFailed(String message);
}
