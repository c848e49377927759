/*
 * Callback contract through which a meter sync reports start, progress, completion, saving,
 * errors, battery voltage, firmware version and device parameters to its caller, and supplies the
 * Activity it runs in.
 */
package com.garvelin.devicesync.metersync;

import android.app.Activity;

import com.garvelin.util.exception.MeterSyncException;

public interface MeterSyncListener
{
	public static enum MeterSyncProgressState {
		INITIALIZING,
		STARTING_SYNC,
		DOWNLOADING
	}

    public void onSyncStarted();
	public void onProgressUpdate(int index, int total, int seq, MeterSyncProgressState progressState);
	public void onComplete(DeviceSyncParameters params);
	public void onSavingToDatabase();
	public void onError(MeterSyncException exception);
	public void setBatteryVoltage(Integer batteryVoltage);
	public Activity getActivity();
	public void setFirmwareVersion(String firmwareVersion);
	public void saveDeviceParameters(DeviceParameters deviceParameters);


}
