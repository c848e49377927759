/*
 * Defines the callbacks between a device transport and the sync logic. It supplies the context and
 * transport type, sends bytes as a command with an expected reply length or directly (optionally
 * to one BLE characteristic), checks the meter's units, and receives progress, completion and
 * errors.
 */
package com.garvelin.devicesync.metersync;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterSyncException;

public interface SyncHandler {
    public Context getContext();
    public void onComplete(DeviceSyncParameters parameters);
    public void onProgressChanged(int numSynced, int totalBytes, int progressStage);
    public void onError(MeterSyncException e);
    public void outputAsCommand(byte[] bytes, int offset, int expectedResultLength);
    public void outputDirect(byte[] bytes);
    public void outputDirect(byte[] bytes, BluetoothGattCharacteristic charateristic);
    public boolean checkUnits(BloodGlucoseUnits meterUnits);
    public TransportType getTransportType();
}
