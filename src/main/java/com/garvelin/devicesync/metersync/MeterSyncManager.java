package com.garvelin.devicesync.metersync;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import app.preferences.AppPreferences;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.Country;
import com.garvelin.devicesync.meter.SyncDevice;
import com.garvelin.devicesync.meter.SyncDeviceFactory;
import com.garvelin.devicesync.metersync.audio.AudioMeterSyncManager;
import com.garvelin.devicesync.metersync.audio.AudioSampleRecorder;
import com.garvelin.devicesync.util.TimeLog;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.DeviceConstants;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterSyncException;
import com.garvelin.util.exception.TransportNotSupportedException;

/**
 * Runs one meter sync session for a MeterSyncListener. It creates the SyncManager, settles which
 * glucose units to use, forwards progress, completion and errors to the listener, and logs timing
 * totals when the sync ends.
 */
public class MeterSyncManager {
    private static final Logging logger = Logging.getLoggerForThisClass();

    private static final boolean ENCRYPTION_ENABLED = true;

    private final MeterSyncListener meterSyncListener;
    private final boolean          encryptionEnabled;
    private       SyncManager      syncManager;
    private       BloodGlucoseUnits units;
    private       Context          mContext;
    private       Activity         baseActivity;

    /**
     * Create a new MeterSyncManager that will call back to the provided MeterSyncListener when the
     * sync starts, completes, or errors.
     *
     * @param meterSyncListener MeterSyncListener to call back to when the sync starts and completes (or fails).
     */
    public MeterSyncManager(MeterSyncListener meterSyncListener) {
        // Meters are encrypted unless a caller picks the two-argument constructor and passes
        // false.
        this(meterSyncListener, ENCRYPTION_ENABLED);
    }

    /**
     * Create a new MeterSyncManager that will call back to the provided MeterSyncListener when the
     * sync starts, completes, or errors.
     *
     * @param meterSyncListener MeterSyncListener to call back to when the sync starts and completes (or fails).
     * @param encryptionEnabled boolean True if communication with meters should be encrypted.
     */
    public MeterSyncManager(MeterSyncListener meterSyncListener, boolean encryptionEnabled) {
        this.meterSyncListener = meterSyncListener;
        // mContext stays null here, so getContext falls back to this activity.
        this.baseActivity = meterSyncListener.getActivity();
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Create a new MeterSyncManager that will call back to the provided MeterSyncListener when the
     * sync starts, completes, or errors.
     *
     * @param meterSyncListener MeterSyncListener to call back to when the sync starts and completes (or fails).
     * @param encryptionEnabled boolean True if communication with meters should be encrypted.
     * @param context           Context for this sync session.
     */
    public MeterSyncManager(MeterSyncListener meterSyncListener, Context context, boolean encryptionEnabled) {
        // This constructor leaves baseActivity null, so getActivity returns null and getContext
        // returns the given context.
        this.meterSyncListener = meterSyncListener;
        this.mContext = context;
        this.encryptionEnabled = encryptionEnabled;
    }

    /**
     * Check to see if the units in the GKPreferences match the parameter
     *
     * @param units BloodGlucoseUnits
     * @return true if the units match, or if the GKPreferences or GKUser are missing
     */
    public boolean checkUnits(BloodGlucoseUnits units) {
        GKPreferences gkPreferences = AppPreferences.getGKPreferences(getContext());
        GKUser gkUser = AppPreferences.getGKUser(getContext());
        // If preferences or user are missing, the check passes rather than rejecting the meter.
        if (gkPreferences == null || gkUser == null) {
            logger.e("GKPreferences or GKUser were null when checking units!");
            return true;
        } else {
            // With no saved meter units, the country default decides. If that is also NOT_SET, any
            // units are accepted.
            if (gkPreferences.meterUnits == BloodGlucoseUnits.NOT_SET.getValue()) {
                BloodGlucoseUnits countryUnits = Country.defaultBloodGlucoseUnits(gkUser.countryOfResidence);
                return countryUnits == BloodGlucoseUnits.NOT_SET || countryUnits == units;
            } else {
                return gkPreferences.meterUnits == units.getValue();
            }
        }
    }

    /**
     * TimeLog is closed before its totals are read. The totals are only logged when level 4 is
     * loggable.
     */
    private void cleanUpSync() {
        TimeLog.endTime();
        if (logger.isLoggable(4)) {
            logger.i("Total time of sync: " + TimeLog.totalTime() + " ms");
            logger.i("Total time in processBuffer: " + TimeLog.processBufferTotal() + " ms" + " count: " + TimeLog.processBufferCount());
            logger.i("Total time in passParsedBytes: " + TimeLog.passParsedBytesTotal() + " ms" + " count: " + TimeLog.passParsedBytesCount());
            logger.i("Total time decrypting: " + TimeLog.decryptTotal() + " ms" + " count: " + TimeLog.decryptCount());
            logger.i("Total time writing audio: " + TimeLog.audioTrackWriteTotal() + " ms");
            logger.i("Total bytes: " + TimeLog.totalBytes());
            logger.i("Valid bytes: " + TimeLog.validBytes());
        }
    }

    /**
     * Cancel the sync session if one is ongoing. Does nothing if a sync is not occurring.
     */
    public synchronized void cancelSync() {
        // Synchronized with startSync, so a cancel never runs while syncManager is being replaced.
        // Without a session, nothing happens.
        if (syncManager != null) {
            syncManager.cancelSync();
        }
    }

    public void onComplete(DeviceSyncParameters deviceSyncParameters) {
        meterSyncListener.onComplete(deviceSyncParameters);
    }

    /**
     * Cleanup tasks to be done when a sync is finished.
     */
    public void onFinishSync() {
        cleanUpSync();
    }

    /**
     * Clean up tasks and notify callback of a failed sync.
     *
     * @param e MeterSyncException that occurred
     */
    public void onFinishSync(MeterSyncException e) {
        // Timing is closed before the listener hears of the failure.
        cleanUpSync();
        meterSyncListener.onError(e);
        logger.e("Sync exception", e);
    }

    /**
     * Notify the callback with the progress of the sync
     *
     * @param progressPercentage progress percentage
     * @param bytesReceived      total bytes received
     * @param errorBytes         total errors
     */
    public void onProgressChanged(int progressPercentage, int bytesReceived, int errorBytes,
                                  MeterSyncListener.MeterSyncProgressState progressState) {
        meterSyncListener.onProgressUpdate(progressPercentage, bytesReceived, errorBytes, progressState);
    }

    /**
     * Notify the callback that we have successfully synced and are saving the data to the database
     */
    public void onSavingToDatabase() {
        meterSyncListener.onSavingToDatabase();
    }

    public void setBatteryVoltage(Integer batteryVoltage) {
        meterSyncListener.setBatteryVoltage(batteryVoltage);
    }

    public void setFirmwareVersion(String firmwareVersion) {
        meterSyncListener.setFirmwareVersion(firmwareVersion);
    }

    /**
     * Validate that the units we expect the device to have are correct, storing them if no units are set yet
     *
     * @param units the expected units of the device
     * @return true if the units of the device match the given units
     */
    public boolean setUnits(BloodGlucoseUnits units) {
        GKPreferences gkPreferences = AppPreferences.getGKPreferences(getContext());

        // Rules: null gives false. Missing preferences store the units as kiosk units and still
        // give false. NOT_SET gives false. Otherwise, the first units seen are saved, matching
        // units give true, and a mismatch gives false without overwriting the saved value.
        if (units == null) {
            return false;

        } else if (gkPreferences == null) {
            logger.e("GKPreferences were null when setting units!");
            AppPreferences.KioskPreferences.setKioskUnits(getContext(), units);
            return false;

        } else if (units.equals(BloodGlucoseUnits.NOT_SET)) {
            logger.e("Attempting to set BloodGlucoseUnits as NOT_SET!");
            return false;

        } else {
            boolean validUnit;
            boolean setPreference;

            if (gkPreferences.meterUnits == BloodGlucoseUnits.NOT_SET.getValue()) {
                validUnit = true;
                setPreference = true;
            } else if (gkPreferences.meterUnits == units.getValue()) {
                validUnit = true;
                setPreference = false;
            } else {
                validUnit = false;
                setPreference = false;
            }

            if (setPreference) {
                gkPreferences.meterUnits = units.getValue();
                AppPreferences.setGKPreferences(getContext(), gkPreferences);
            }

            return validUnit;
        }
    }

    /**
     * Takes precedence over saved preferences in startSync. Because startSync only fills units
     * when null, this value stays in force for later syncs on this manager.
     */
    public void setUnitsInMeter(BloodGlucoseUnits units) {
        this.units = units;
    }

    public synchronized void startSync(SyncDeviceType deviceType, AudioSampleRecorder recorder, boolean wakeDevice) {
        SyncDevice syncDevice = null;

        try {
            // On a factory failure the error goes through onFinishSync and syncDevice stays null,
            // so no session starts.
            syncDevice = SyncDeviceFactory.buildSyncDevice(deviceType, null, getContext());
        } catch (MeterSyncException e) {
            onFinishSync(e);
        }

        if (syncDevice != null) {
            startSync(syncDevice, recorder, wakeDevice);
        }
    }

    /**
     * Start meter download with this sync device object
     *
     * @param syncDevice sync device used to download
     * @param recorder   for handling audio sampling
     * @param wakeDevice  flag passed on when creating the SyncManager
     */
    public synchronized void startSync(SyncDevice syncDevice, AudioSampleRecorder recorder, boolean wakeDevice) {
        TimeLog.startTime();
        syncManager = SyncManager.createInstance(meterSyncListener.getActivity(), this, syncDevice, wakeDevice);
        // onSyncStarted fires before the null check, so a listener can receive onSyncStarted
        // followed by onError.
        meterSyncListener.onSyncStarted();

        if (syncManager == null) {
            // Error creating SyncManager instance
            meterSyncListener.onError(new TransportNotSupportedException());
            return;
        }

        // Units come from setUnitsInMeter first, then from saved preferences, and default to MGDL
        // only when preferences are missing.
        if (units == null) {
            GKPreferences gkPreferences = AppPreferences.getGKPreferences(getContext());
            if (gkPreferences != null) {
                units = BloodGlucoseUnits.getUnitFromValue(gkPreferences.meterUnits);
            } else {
                units = BloodGlucoseUnits.MGDL;
            }
        }

        // The device must know the units before the transport starts reading.
        syncDevice.setUnits(units);

        if (logger.isLoggable(4)) {
            logger.i("Device:" + "\n"
                    + "   DISPLAY=" + Build.DISPLAY + "\n"
                    + "   PRODUCT=" + Build.PRODUCT + "\n"
                    + "   DEVICE=" + Build.DEVICE + "\n"
                    + "   MANUFACTURER=" + Build.MANUFACTURER + "\n"
                    + "   BRAND=" + Build.BRAND + "\n"
                    + "   MODEL=" + Build.MODEL + "\n"
                    + "   friendly=" + DeviceConstants.friendlyDeviceName());
        }

        // The recorder only applies to the audio transport and is ignored for any other.
        if (syncManager instanceof AudioMeterSyncManager && recorder != null) {
            ((AudioMeterSyncManager) syncManager).setAudioSampleRecorder(recorder);
        }
        syncManager.startSync(syncDevice);
    }

    public Activity getActivity() {
        return baseActivity;
    }

    public Context getContext() {
        // An explicit context wins over the listener's activity.
        return mContext == null ? baseActivity : mContext;
    }

    public MeterSyncListener getMeterSyncListener() {
        return meterSyncListener;
    }

    public SyncManager getSyncManager() {
        return syncManager;
    }

    boolean isEncryptionEnabled() {
        return encryptionEnabled;
    }
}
