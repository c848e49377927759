/*
 * Drives a Medtronic sync session over a MedtronicDeviceCommunication that it builds bound to
 * itself. startSync adopts the device, starts communication and then tells the device the sync
 * began. Bytes from the transport flow through onBytesReceived into the sync device, and
 * onDeviceReady becomes connectionEstablished. updateProgress and saveParams write to the device
 * cast in startSync, so they must not run before it.
 */
package com.garvelin.devicesync.metersync.medtronic;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garvelin.devicesync.meter.MedtronicDevice;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.MeterSyncManager;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.networking.retrofit2.ProgressListener;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.OmniPodException;

import app.preferences.AppPreferences;

public class MedtronicSyncManager extends SyncManager implements DeviceCommunicationListener, ProgressListener {

	private static final Logging logger = Logging.getLoggerForThisClass();
    private MedtronicDevice medtronicDevice;

	public MedtronicSyncManager(Context context, MeterSyncManager meterSyncManager) {
		super(context, meterSyncManager);
		deviceCommunication = new MedtronicDeviceCommunication(this);
	}

	@Override
	public synchronized void cancelSync() {
		super.cancelSync();
		deviceCommunication.stopCommunication();
	}

	@Override
	public Context getContext() {
		return getActivity().getBaseContext();
	}

	@Override
	public TransportType getTransportType() {
		return TransportType.MEDTRONIC;
	}

	@Override
	public void onBytesReceived(byte[] bytes) {
        syncDevice.onBytesReceived(bytes);
	}

	@Override
	public void outputDirect(byte[] outputBytes) {}

	@Override
	public void onDeviceReady() {
		connectionEstablished();
	}

	public void saveParams(String serialNumber, long lastHistoryPageNumber, long lastGlucosePageNumber) {
        medtronicDevice.setSerialNumber(serialNumber);
        medtronicDevice.setLastHistoryPageNumber(lastHistoryPageNumber);
        medtronicDevice.setLastGlucoseHistoryPageNumber(lastGlucosePageNumber);
	}

	@Override
	public void startSync(SyncDevice syncDevice) {
		AppPreferences.CarelinkPreferences.setInCarelinkFlow(getActivity(), true);
        // A device already attached is kept and the argument is ignored; the cast below applies to
        // whichever device is current and throws ClassCastException, outside the try, if it is not
        // a MedtronicDevice.
        if (this.syncDevice == null) {
            this.syncDevice = syncDevice;
        }
        this.medtronicDevice = (MedtronicDevice) this.syncDevice;
        // An existing handler is left in place.
        if (this.syncDevice.getSyncHandler() == null) {
            this.syncDevice.setSyncHandler(this);
        }
		logger.i("-- Medtronic Sync started --");
		// Communication is initialized, then started, and only then is the device told the sync
		// began; a MeterSyncException is reported as is, any other failure as an OmniPodException.
		try {
            deviceCommunication.initializeCommunication(getActivity().getApplicationContext(), this);
            deviceCommunication.start();
            this.syncDevice.onSyncStart();
		} catch (MeterSyncException e) {
			handleMeterSyncException(e);
		} catch (Exception e) {
			handleMeterSyncException(new OmniPodException());
		}
	}

	@Override
	public void updateProgress(int itemNumber) {
        // Reports the item number against a fixed total of 100.
        medtronicDevice.progressChanged(itemNumber, 100);
	}

    @Override
    public void outputDirect(byte[] outputBytes, BluetoothGattCharacteristic characteristic) {
	    // Not supported for this transport.
	    throw new IllegalStateException();
    }

    @Override
    public void outputAsCommand(byte[] outputBytes, int commandCode, int mainThreadCallId) {
    }
}
