/*
 * Runs a Bluetooth meter sync by handing transport work to a StandardBluetoothMeterCommunication,
 * which the constructor creates and later getters cast back from the inherited deviceCommunication
 * field. startSync binds the sync device, makes it the communication listener when it implements
 * one, optionally initializes the channel and then starts it, sending any MeterSyncException to
 * handleMeterSyncException. The status field records which step of the exchange is in progress,
 * and callers change it through setStatus. On completion, the connection address is stored against
 * the meter's serial number before the base completion runs.
 */
package com.garvelin.devicesync.metersync.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.DeviceSyncParameters;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.localpersistence.BleMeterStorageManager;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterSyncException;

public class StandardBluetoothSyncManager extends
        SyncManager {
    private static final Logging logger = Logging.getLogger(StandardBluetoothSyncManager.class.getSimpleName());

    private Status status = Status.NOT_STARTED;

    public StandardBluetoothSyncManager(Context context, SyncDevice syncDevice, MeterSyncManager meterSyncManager) {
        super(context, meterSyncManager);

        this.syncDevice = syncDevice;

        // A null context falls back to the parent manager's context, so meterSyncManager must be
        // non-null in that case.
        deviceCommunication = new StandardBluetoothMeterCommunication(context != null ? context : meterSyncManager.getContext(), this);
    }

    @Override
    public synchronized void cancelSync() {
        // Communication is stopped before the base cancellation runs.
        getDeviceCommunication().stopCommunication();
        super.cancelSync();
    }

    public Status getStatus() {
        return status;
    }

    @Override
    public Context getContext() {
        // This returns the parent manager's context, not the context passed to the constructor.
        return meterSyncManager.getContext();
    }

    @Override
    public StandardBluetoothMeterCommunication getDeviceCommunication() {
        return (StandardBluetoothMeterCommunication) deviceCommunication;
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.BLUETOOTH;
    }

    @Override
    public void onComplete(DeviceSyncParameters deviceSyncParameters) {
        // The address comes from the Params given to setParams; the serial number mapping is
        // written only when that address is non-null.
        String address = getDeviceCommunication().getParams().address;

        if (address != null) {
            BleMeterStorageManager.putSerialNumberForAddress(getContext(), address,
                    getMeter().getSerialNumber());
        }

        super.onComplete(deviceSyncParameters);
    }

    @Override
    public void onError(MeterSyncException e) {
        super.onError(e);
    }

    @Override
    public void outputDirect(byte[] data) {}

    @Override
    public void outputDirect(byte[] data, BluetoothGattCharacteristic characteristic) {
        getDeviceCommunication().sendRequest(characteristic, data);
    }

    @Override
    public void outputAsCommand(byte[] data, int offset, int length) {}

    public void powerDown(BluetoothGattCharacteristic characteristic, byte[] input) {
        getDeviceCommunication().powerDown(characteristic, input);
    }

    public void requestMeterUnits(BluetoothGattCharacteristic characteristic, byte[] input) {
        getDeviceCommunication().requestMeterUnits(characteristic, input);
    }

    /**
     * This uses the same cast as getDeviceCommunication, so the field must still hold a
     * StandardBluetoothMeterCommunication.
     */
    public void setParams(Params params) {
        ((StandardBluetoothMeterCommunication) deviceCommunication).setParams(params);
    }

    public void setStatus(Status status) {
        // Each status change is logged at error level.
        logger.e("SETTING STATUS " + status);
        this.status = status;
    }

    /**
     * The Continua flow starts by asking the device for its model number.
     */
    public void startContinuaSync() {
        getDeviceCommunication().requestModelNumber();
    }

    @Override
    public void startSync(SyncDevice syncDevice) {
        // By default the channel is initialized before it is started.
        startSync(syncDevice, true);
    }

    public void startSync(SyncDevice syncDevice, boolean initializeCommunication) {
        // The constructor already assigned syncDevice, so this block runs only if the constructor
        // received null and no step has begun.
        if (this.syncDevice == null && status.equals(Status.NOT_STARTED)) {
            this.syncDevice = syncDevice;

            if (this.syncDevice.getSyncHandler() == null) {
                this.syncDevice.setSyncHandler(this);
            }

            logger.i("-- Bluetooth Sync started --");
        }

        // The listener is taken from the argument, not from the bound this.syncDevice, so the two
        // can differ.
        if (syncDevice instanceof DeviceCommunicationListener) {
            deviceCommunication.setDeviceCommunicationListener((DeviceCommunicationListener) syncDevice);
        }

        try {
            // Passing false skips initializeCommunication, and only start() is called.
            if (initializeCommunication) {
                deviceCommunication.initializeCommunication(getContext().getApplicationContext(), this);
            }

            deviceCommunication.start();
        } catch (MeterSyncException e) {
            handleMeterSyncException(e);
        }
    }

    /**
     * These are the steps of the Bluetooth exchange; this class sets only NOT_STARTED itself, and
     * every other value arrives through setStatus.
     */
    public static enum Status {
        NOT_STARTED,
        CONNECTING,
        DISCOVERY,
        CHECK_UNITS_PHASE_ONE,
        CHECK_UNITS_PHASE_TWO,
        GET_MODEL_NUMBER,
        GET_SERIAL_NUMBER,
        GET_DATE_TIME,
        INITIALIZATION_ONE,
        INITIALIZATION_TWO,
        INITIALIZATION_THREE,
        GET_NUMBER_OF_READINGS,
        GET_STORED_READINGS,
        POWER_DOWN_PHASE_ONE,
        POWER_DOWN_PHASE_TWO
    }

    /**
     * These are the connection details that the communication object reads; address is also used
     * as the storage key in onComplete.
     */
    public static class Params {
        public String address;
        public BluetoothGatt gatt;
    }
}
