/*
 * Sync manager for Insulet devices that acts as its own communication listener. It creates an
 * InsuletDeviceCommunication that reports back to it and forwards each received byte array to the
 * bound sync device. startSync binds the device, initializes and starts the communication, and
 * then tells the device that the sync has started. MeterSyncException goes straight to
 * handleMeterSyncException, and any other exception becomes a generic OmniPodException.
 */
package com.garvelin.devicesync.metersync.insulet;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.OmniPodException;

public class InsuletMeterSyncManager extends SyncManager implements DeviceCommunicationListener {
    private static final Logging logger = Logging.getLoggerForThisClass();

    public InsuletMeterSyncManager(Context context, MeterSyncManager meterSyncManager) {
        super(context, meterSyncManager);
        this.deviceCommunication = new InsuletDeviceCommunication(this);
    }

    @Override
    public Context getContext() {
        // The context comes from the activity rather than from the constructor argument.
        return getActivity().getBaseContext();
    }

    @Override
    public TransportType getTransportType() {
        return TransportType.INSULET;
    }

    @Override
    public void onBytesReceived(final byte[] bytes) {
        // syncDevice must already be bound by startSync before any bytes arrive.
        syncDevice.onBytesReceived(bytes);
    }

    @Override
    public void onDeviceReady() {
        this.connectionEstablished();
    }

    @Override
    public void outputDirect(byte[] data) {

    }

    @Override
    public void outputDirect(byte[] data, BluetoothGattCharacteristic characteristic) {
        // GATT output does not apply to this transport, so calling it is treated as a misuse.
        throw new IllegalStateException();
    }

    @Override
    public void outputAsCommand(byte[] data, int pos, int len) {
    }

    @Override
    public void startSync(SyncDevice syncDevice) {
        // A device that is already bound is kept, and the argument is ignored.
        if (this.syncDevice == null) {
            this.syncDevice = syncDevice;
        }

        if (this.syncDevice.getSyncHandler() == null) {
            this.syncDevice.setSyncHandler(this);
        }

        logger.i("-- Insulet Sync started --");

        try {
            deviceCommunication.initializeCommunication(getActivity().getApplicationContext(), this);
            deviceCommunication.start();
            // onSyncStart runs after start(), so the worker may already be delivering bytes by
            // then.
            this.syncDevice.onSyncStart();
        } catch (MeterSyncException e) {
            handleMeterSyncException(e);
        } catch (Exception ignored) {
            handleMeterSyncException(new OmniPodException());
        }
    }
}
