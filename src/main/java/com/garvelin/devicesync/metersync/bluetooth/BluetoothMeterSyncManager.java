/*
 * Runs the Garvelin protocol sync over BLE: the constructor builds a BluetoothDeviceCommunication
 * reporting to this manager and a MicrocontrollerCommunicator over it. startSync opens the link,
 * and onDeviceReady begins device checks once notifications are set up.
 */
package com.garvelin.devicesync.metersync.bluetooth;

import android.content.Context;

import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceSyncParameters;
import com.garvelin.devicesync.metersync.GarvelinProtocolMeterSyncManager;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicator;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.exception.MeterSyncException;

/**
 * Bluetooth variant of the Garvelin protocol sync. It wires a BluetoothDeviceCommunication to this
 * manager.
 */
public class BluetoothMeterSyncManager extends GarvelinProtocolMeterSyncManager{
    public BluetoothMeterSyncManager(Context context, MeterSyncManager parentManager) {
        super(context, parentManager);
        deviceCommunication = new BluetoothDeviceCommunication(this);
        // Must follow the line above, since the communicator is built on that deviceCommunication.
        microcontrollerCommunicator = new MicrocontrollerCommunicator(deviceCommunication, this, syncProtocol);
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.BLUETOOTH;
    }

    @Override
    public void startSync(SyncDevice device) {

        super.startSync(device);

        // Proceeds only if the manager is still NOT_STARTED after the base class ran, so no
        // connection opens otherwise.
        if (!inState(State.NOT_STARTED)) {
            return;
        }

        try{
            // Initialization errors, such as having no paired address, arrive as
            // MeterSyncException and go to handleMeterSyncException instead of starting the
            // thread.
            deviceCommunication.initializeCommunication(getContext().getApplicationContext(), this);
            deviceCommunication.start();
        } catch(MeterSyncException e){
            handleMeterSyncException(e);
        }

    }

    @Override
    public synchronized void cancelSync() {
        super.cancelSync();

    }

    @Override
    public void onComplete(DeviceSyncParameters syncParameters) {
        super.onComplete(syncParameters);
    }

    @Override
    public void onDeviceReady() {
        super.onDeviceReady();
        // Called after all four notifications are enabled, so checkDeviceInfo is the first step
        // that can exchange data.
        checkDeviceInfo(true);
    }

    @Override
    public void onError(MeterSyncException error) {
        super.onError(error);
    }

    @Override
    public BluetoothDeviceCommunication getDeviceCommunication() {
        return (BluetoothDeviceCommunication) deviceCommunication;
    }
}
