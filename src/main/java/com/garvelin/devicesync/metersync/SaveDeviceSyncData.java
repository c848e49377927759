/*
 * Saves the result of one device sync (meter, CGM or pump) to the local database off the main
 * thread, then reports success or failure back to the sync manager. The constructor cancels the
 * last active server sync session and fixes one sync timestamp string, which is stamped on each
 * saved record and on the sync event. doInBackground picks a save method by the runtime type of
 * the parameters, and each method runs its writes in one ORMLite transaction after taking a
 * snapshot of the app preferences. On success onPostExecute calls onComplete and starts a server
 * sync for the synced classes; on failure it puts the snapshot back and reports a
 * DatabaseSaveException.
 */
package com.garvelin.devicesync.metersync;

import android.content.Context;
import android.os.AsyncTask;

import app.preferences.AppPreferences;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.gkmodels.pumps.GKPump;
import com.garvelin.data.gkmodels.pumps.GKPumpObject;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.DatabaseSaveException;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SaveDeviceSyncData extends AsyncTask<Void, Void, Boolean> {

    private static final Logging logger = Logging.getLoggerForThisClass();

    private SyncManager mSyncManager;
    private Context mContext;
    private DeviceClientSyncParameters mDeviceSyncParams;
    /**
     * Built once in the constructor, so every record and the sync event written in this run carry
     * the same string.
     */
    private String mSyncTimestampString;
    /**
     * Set at the start of each transaction body and written back by onPostExecute when the save
     * fails. It stays null if nothing reached a transaction, such as an unrecognised parameter
     * type.
     */
    private GKPreferences mOldPreferences;

    private GarvelinDatabaseHelper mDatabaseHelper;

    public SaveDeviceSyncData(Context context, SyncManager syncManager, DeviceClientSyncParameters deviceSyncParams) {
        //stop old server syncs
        ServerSyncSession.cancelLastActiveSession();
        mContext = context;
        mDeviceSyncParams = deviceSyncParams;
        mDatabaseHelper = DatabaseHelper.getHelper(mContext);

        mSyncManager = syncManager;
        // Combines the device's sync timestamp with the stored server offset; the device rows
        // instead keep the raw syncTimestamp.
        mSyncTimestampString = GKSyncEvent.getSyncTimestampString(deviceSyncParams.syncTimestamp, AppPreferences.getServerOffset(mContext));
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        // An unmatched parameter type falls through to false, which onPostExecute reports as a
        // database save error.
        if (mDeviceSyncParams instanceof MeterSyncParameters) {
            // This static field on SyncManager is set before saving, so it holds these readings
            // even when the save fails or is skipped as an empty background sync.
            SyncManager.sLatestReadings = ((MeterSyncParameters) mDeviceSyncParams).meterReadings;
            logger.i("Saved latest readings: " + SyncManager.sLatestReadings.size());
            for (GKReading reading : SyncManager.sLatestReadings)
                logger.i("Reading: " + reading.bg + " @ " + reading.timestampGMT.toString());
            return saveMeterSyncParameters((MeterSyncParameters) mDeviceSyncParams);
        } else if (mDeviceSyncParams instanceof CgmSyncParameters) {
            return saveCgmSyncParameters((CgmSyncParameters) mDeviceSyncParams);
        } else if (mDeviceSyncParams instanceof PumpSyncParameters) {
            return savePumpSyncParameters((PumpSyncParameters) mDeviceSyncParams);
        }
        return false;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // Runs on the UI thread, so the server sync goes to a new thread and gets the classes the
        // parameters report as synced.
        if (success) {
            mSyncManager.meterSyncManager.onComplete(mDeviceSyncParams);
            new Thread(() -> {
                ServerSyncUtility.sync(mContext, mDeviceSyncParams.getSyncedClasses(), ServerSyncUtility.getAppSpecificProgressListener(mContext));
            }).start();
        } else {
            // A null snapshot means the failure came before any transaction body ran, so there is
            // nothing to put back.
            if (mOldPreferences != null) {
                AppPreferences.setGKPreferences(mContext, mOldPreferences);
            }
            mSyncManager.onError(new DatabaseSaveException());
        }
    }

    private Boolean saveCgmSyncParameters(CgmSyncParameters deviceSyncParams) {
        try {
            // If the lambda throws, the whole transaction rolls back, so the device row, sync
            // event and objects are saved all together or not at all. The lambda returns null only
            // because the callable must return a value.
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(), () -> {
                    mOldPreferences = AppPreferences.getGKPreferences(mContext);
                    mSyncManager.meterSyncManager.setUnits(deviceSyncParams.units);
                    GKCgm cgm = deviceSyncParams.cgm;
                    cgm.lastSyncTimestamp = mDeviceSyncParams.syncTimestamp;
                    mDatabaseHelper.createOrUpdate(mContext, cgm, deviceSyncParams.modificationTime);
                    // Update device status
                    saveSyncEvent(deviceSyncParams.cgm);
                    //Save CgmObjects
                    List<GKCgmObject> cgmObjects = new ArrayList<>();
                    cgmObjects.addAll(deviceSyncParams.egvs);
                    cgmObjects.addAll(deviceSyncParams.carbsEvents);
                    cgmObjects.addAll(deviceSyncParams.cgmMeterReadings);
                    cgmObjects.addAll(deviceSyncParams.healthEvents);
                    cgmObjects.addAll(deviceSyncParams.insulinEvents);
                    cgmObjects.addAll(deviceSyncParams.exerciseEvents);
                    for (GKCgmObject cgmObject : cgmObjects) {
                        // Links each object to its CGM row through the CGM's guid.
                        cgmObject.setCgmGuid(deviceSyncParams.cgm.guid);
                        cgmObject.syncTimestamp = mSyncTimestampString;
                        mDatabaseHelper.createOrUpdate(mContext, cgmObject, deviceSyncParams.modificationTime);
                    }
                    return null;
            });
            return true;
        } catch (SQLException e) {
            SyncManager.logger.e("Unable to save cgm sync parameters.", e);
        }
        return false;
    }

    private Boolean saveMeterSyncParameters(MeterSyncParameters deviceSyncParams) {
        //if it's a background sync and there's no new data then return.
        if (mSyncManager.handlesBackgroundSync() && deviceSyncParams.isEmpty() && !deviceSyncParams.forceMeterUpdate) {
            logger.d("Empty background sync, not saving.");
            return true;
        }

        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(), () -> {
                    mOldPreferences = AppPreferences.getGKPreferences(mContext);
                    mSyncManager.meterSyncManager.setUnits(deviceSyncParams.units);
                    GKMeter meter = deviceSyncParams.gkMeter;
                    meter.lastSyncTimestamp = mDeviceSyncParams.syncTimestamp;
                    mDatabaseHelper.createOrUpdate(mContext, meter, deviceSyncParams.modificationTime);
                    // Update device status
                    saveSyncEvent(deviceSyncParams.gkMeter);

                    //Save meter readings from last to first
                    for (int i = deviceSyncParams.meterReadings.size() - 1; i >= 0; i--) {
                        GKReading reading = deviceSyncParams.meterReadings.get(i);
                        reading.syncTimestamp = mSyncTimestampString;
                        mDatabaseHelper.createOrUpdate(mContext, reading, deviceSyncParams.modificationTime);
                    }
                    // Medications, foods and the hypo result may be null and are then skipped,
                    // unlike meterReadings, which must be present.
                    if (deviceSyncParams.meterMedications != null) {
                        for (int i = deviceSyncParams.meterMedications.size() - 1; i >= 0; i--) {
                            GKMedication medication = deviceSyncParams.meterMedications.get(i);
                            medication.syncTimestamp = mSyncTimestampString;
                            mDatabaseHelper.createOrUpdate(mContext, medication, deviceSyncParams.modificationTime);
                        }
                    }
                    if (deviceSyncParams.meterFoods != null) {
                        for (int i = deviceSyncParams.meterFoods.size() - 1; i >= 0; i--) {
                            GKFood food = deviceSyncParams.meterFoods.get(i);
                            food.syncTimestamp = mSyncTimestampString;
                            mDatabaseHelper.createOrUpdate(mContext, food, deviceSyncParams.modificationTime);
                        }
                    }
                    // New hypos only get the sync timestamp in this block; only the modified hypos
                    // are written to the database here.
                    if (deviceSyncParams.hypoDetectionResult != null) {
                        for (GKHypoEvent hypoEvent : deviceSyncParams.hypoDetectionResult.newHypos) {
                            hypoEvent.syncTimestamp = mSyncTimestampString;
                        }
                        for (int i = deviceSyncParams.hypoDetectionResult.modifiedHypos.size() - 1; i >= 0; i--) {
                            GKHypoEvent hypoEvent = deviceSyncParams.hypoDetectionResult.modifiedHypos.get(i);
                            mDatabaseHelper.createOrUpdate(mContext, hypoEvent, deviceSyncParams.modificationTime);
                        }
                    }
                    return null;
            });
            return true;
        } catch (SQLException e) {
            SyncManager.logger.e("Unable to save meter sync parameters.", e);
        }
        return false;
    }

    private Boolean savePumpSyncParameters(PumpSyncParameters deviceSyncParams) {
        try {
            TransactionManager.callInTransaction(mDatabaseHelper.getConnectionSource(), () -> {
                    mOldPreferences = AppPreferences.getGKPreferences(mContext);
                    // With no pump, no device row or sync event is written, but the pump objects
                    // below are still saved.
                    if (deviceSyncParams.pump != null) {
                        GKPump pump = deviceSyncParams.pump;
                        pump.lastSyncTimestamp = mDeviceSyncParams.syncTimestamp;
                        // Unlike the meter and CGM paths, pump data is saved without a
                        // modification time.
                        mDatabaseHelper.createOrUpdate(mContext, pump);
                        saveSyncEvent(deviceSyncParams.pump);
                    }
                    List<GKPumpObject> pumpObjects = new ArrayList<>();
                    pumpObjects.addAll(deviceSyncParams.boluses);
                    pumpObjects.addAll(deviceSyncParams.basals);
                    pumpObjects.addAll(deviceSyncParams.readings);
                    pumpObjects.addAll(deviceSyncParams.events);
                    pumpObjects.addAll(deviceSyncParams.alarms);
                    // Settings is a single object added to the list, so its syncTimestamp is set
                    // in the same loop as the other objects.
                    pumpObjects.add(deviceSyncParams.settings);
                    for (GKPumpObject pumpObject : pumpObjects) {
                        pumpObject.syncTimestamp = mSyncTimestampString;
                        mDatabaseHelper.createOrUpdate(mContext, pumpObject);
                    }
                    return null;
            });
            return true;
        } catch (SQLException e) {
            SyncManager.logger.e("Unable to save pump data.", e);
        }
        return false;
    }

    /**
     * Writes a sync event for the device, then copies that event's timestamp into the matching
     * last-sync field of the stored user. It is called inside the transaction, so an SQLException
     * here rolls back the device save.
     */
    private void saveSyncEvent(GKSyncDevice device) throws SQLException {
        GKSyncEvent gkSyncEvent = GKSyncEvent.create(mContext, device, mSyncTimestampString);
        mDatabaseHelper.createOrUpdate(mContext, gkSyncEvent);
        //Update user
        GKUser gkUser = AppPreferences.getGKUser(mContext);
        // A missing user or missing lastSyncTimestamps skips the user update, but the sync event
        // is still saved.
        if (gkUser != null && gkUser.lastSyncTimestamps != null) {
            // Any other source type changes no timestamp field, yet the user is still stored again
            // below.
            switch (device.getSourceType()) {
                case BG_METER:
                    gkUser.lastSyncTimestamps.meter = gkSyncEvent.syncTimestamp;
                    break;
                case PUMP:
                    gkUser.lastSyncTimestamps.pump = gkSyncEvent.syncTimestamp;
                    break;
                case CGM_DEVICE:
                    gkUser.lastSyncTimestamps.cgmDevice = gkSyncEvent.syncTimestamp;
                    break;
            }
            AppPreferences.setGKUserWithFlag(mContext, gkUser, false);
        }
    }
}
