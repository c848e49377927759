/*
 * Holds the state shared by meter sync devices: the readings, foods and medications collected from
 * a device, the logic that decides when a sync has reached data already stored, and the step that
 * turns collected data into a MeterSyncParameters for the SyncHandler. initializeMeterSync loads
 * up to MAX_DUPLICATES of the newest stored readings for this serial number. It then picks one of
 * two modes: matching against a pair of pivot readings, or a database search for each reading.
 * checkFinishedSync takes readings one at a time to detect the overlap with stored data and trim
 * it. syncComplete runs once: it removes remaining duplicates against the database and within each
 * list, attaches the meter, time offsets and indices, drops controlled readings and hands the
 * result to the handler.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.models.device.DeviceList;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.MeterSyncParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.localpersistence.DeviceListManager;
import com.garvelin.localpersistence.SharedPreferencesUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

public abstract class Meter extends SyncDevice {

    /**
     * Caps both the number of newest stored readings loaded by getMostRecentReadingsForMeter and
     * the range findPivots scans for a pair of differing readings.
     */
    private static final int MAX_DUPLICATES = 20;
    /**
     * Number of database matches the per-reading search in checkFinishedSync needs before it may
     * end the sync.
     */
    private static final int MIN_DUMP_DUPLICATES = 5;

    private GKMeter meter;
    /**
     * Set at the start of syncComplete, before its null checks, so a second call returns at once
     * even if the first one only logged an error.
     */
    private boolean syncCompleteCalled;

    // Next meter index to assign to synced readings
    private int dbSyncIndex = 0;

    /**
     * Not assigned in this class; syncComplete requires it to be non-null, and checkFinishedSync
     * and trimDuplicates remove entries from it in place.
     */
    List<GKReading> meterReadings;
    /**
     * Passed unchanged into MeterSyncParameters; nothing here updates it.
     */
    int totalRejectedReadings = 0;

    /**
     * Set once the first stored duplicate is seen; in the per-reading search, a later reading with
     * no database match then switches the early finish off.
     */
    private boolean haveStartedSyncingDuplicates = false;
    /**
     * When true, the per-reading search in checkFinishedSync returns false at once, so the sync
     * runs to the device's end and duplicates are left to trimDuplicates. Set by onSyncError for
     * data-dump meters or by a gap in the run of duplicates.
     */
    private boolean ignoreConstantSearchOptimization = false;
    /**
     * Chooses the mode in checkFinishedSync: true queries the database for each reading, false
     * matches against the two pivot readings. Starts true and stays true if loading stored
     * readings fails.
     */
    private boolean hasNegativeIndices = true;
    /**
     * Counts pivot matches or database matches; progressChanged also subtracts it from reported
     * progress.
     */
    private int duplicatesFound = 0;
    /**
     * Newest stored readings for this serial number, ordered by meterIndex from highest down.
     */
    private List<GKReading> dbReadingsList;
    private List<GKReading> pivotReadings;
    /**
     * Index in dbReadingsList of the first pivot, left there by the loop in findPivots; it adds to
     * the number of trailing readings checkFinishedSync removes.
     */
    private int pivotOffset;
    /**
     * For data-dump meters, syncComplete gives saved readings meterIndex -1, which makes a later
     * initializeMeterSync fall back to the per-reading search.
     */
    private boolean meterDoesDataDump;

    List<GKMedication> meterMedications;
    List<GKFood> meterFoods;
    Date meterDateGMT;
    /**
     * Zero means unset; a non-zero value replaces the computed nextReadingIndex in syncComplete.
     */
    protected int mNextSequenceNumber = 0;
    /**
     * Only passed on when mAutoSetTime is true.
     */
    Date mNewMeterDateGmt = null;
    /**
     * Selects the MeterSyncParameters constructor that also carries the meter's current date and
     * mNewMeterDateGmt.
     */
    protected boolean mAutoSetTime = false;

    /* Meter Constructor */
    public Meter(SyncHandler syncHandler, int context, TransportType selectedTransportType) throws MeterNotSupportedException, TransportNotSupportedException {
        // Delegates with no device type; the other public constructor passes no transport type
        // instead.
        this(syncHandler, context, null, selectedTransportType);
    }

    public Meter(SyncHandler syncHandler, int context, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        this(syncHandler, context, syncDeviceType, null);
    }

    /**
     * Walks the stored readings from the highest index down and returns the first adjacent pair
     * that differ, higher index first. Example: stored A, A, B gives [A, B] with pivotOffset 1.
     * With fewer than two readings, or no differing pair among the first MAX_DUPLICATES, the list
     * is empty. pivotOffset keeps the loop position as a side effect.
     */
    private List<GKReading> findPivots() {
        List<GKReading> pivots = new ArrayList<>();
        for (pivotOffset = 0; pivotOffset < Math.min(dbReadingsList.size(), MAX_DUPLICATES) - 1; pivotOffset++) {
            GKReading pivot1 = dbReadingsList.get(pivotOffset);
            GKReading pivot2 = dbReadingsList.get(pivotOffset+1);
            if (pivot1.equals(pivot2)) {
                continue;
            }
            pivots.add(pivot1);
            pivots.add(pivot2);
            return pivots;
        }
        return pivots;
    }

    /**
     * Returns the first non-deleted meter with this serial, or null when none match or the query
     * throws; more than one match is only logged.
     */
    public GKMeter getMeterBySerialNumber(String meterSerial) {
        logger.e("Got serial from device: " + meterSerial);

        try {
            List<GKMeter> meters = databaseHelper.getMeterDao().queryBuilder()
                    .where().eq("serialNumber", meterSerial)
                    .and().eq("softDeleted", false)
                    .query();

            if (meters == null || meters.isEmpty()) {
                return null;
            } else {
                if (meters.size() > 1) {
                    logger.e(Logging.Tags.METER, "Error: We are adding multiple instances of Meters into database.");
                }
                return meters.get(0);
            }
        } catch (SQLException ex) {
            logger.e("Error getting meter by serial number", ex);
        }

        return null;
    }

    public GKReading getMeterReading(int index) {
        return meterReadings.get(index);
    }

    public GKMedication getMeterMedications(int index){
        return meterMedications.get(index);
    }

    public List<GKReading> getMeterReadings() {
        return meterReadings;
    }

    public Date getMeterTime() {
        return meterDateGMT;
    }

    /**
     * Must run before checkFinishedSync, which reads dbReadingsList, pivotReadings and
     * hasNegativeIndices as set here.
     */
    void initializeMeterSync(boolean meterDoesDataDump) {
        this.meterDoesDataDump = meterDoesDataDump;

        this.dbReadingsList = getMostRecentReadingsForMeter(serialNumber);
        pivotReadings = findPivots();

        // Readings saved by a data-dump meter carry meterIndex -1 (see syncComplete). With such
        // pivots, or with none, the per-reading database search is used instead.
        if (pivotReadings.isEmpty() || pivotReadings.get(0).meterIndex == -1 || pivotReadings.get(1).meterIndex == -1) {
            hasNegativeIndices = true; // Do manual search for dupes
        } else {
            hasNegativeIndices = false; // Search for dupes by the pivot readings
        }
    }

    /**
     * Only the four listed errors, and only for data-dump meters, disable the early finish; other
     * errors leave the flags as they are. The base class still handles every error.
     */
    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError error) {
        // On corrupt or incomplete data, stop relying on the duplicate search optimization
        if (meterDoesDataDump) {
            switch (error) {
                case CORRUPT_DATA:
                case CORRUPT_HEADER:
                case METER_PARSE_ERROR:
                case INCOMPLETE_MESSAGE:
                    ignoreConstantSearchOptimization = true;
            }
        }

        return super.onSyncError(error);
    }

    /**
     * Removes readings that match a duplicate, then appends the remaining readings to duplicates.
     */
    protected void unionReadingsWithDuplicates(List<GKReading> readings, List<GKReading> duplicates) {
        // Each duplicate removes at most one equal reading, the first one found, so repeated
        // readings are matched one for one. Example: readings [A, B, B] and duplicates [B] leave
        // readings [A, B] and duplicates [B, A, B]. Both lists are changed in place.
        for (GKReading duplicate: duplicates) {
            int size = readings.size();
            for (int i = 0; i < size; ++i) {
                GKReading reading = readings.get(i);
                if (duplicate.equals(reading)) {
                    readings.remove(i);
                    // Breaking right after the removal keeps the loop from running on with the
                    // size taken before it.
                    break;
                }
            }
        }
        duplicates.addAll(readings);
    }

    /**
     * Matches timestamp, bg and meal tag among non-deleted readings; the join limits the result to
     * readings of a non-deleted meter with this device's serial number. Returns null if the query
     * throws.
     */
    protected List<GKReading> queryDatabaseForReading(GKReading reading) {
        List<GKReading> readings = null;

        try {
            QueryBuilder<GKReading, String> readingsQuery = databaseHelper.getReadingDao().queryBuilder();

            QueryBuilder<GKMeter, String> meterQuery = databaseHelper.getMeterDao().queryBuilder();
            meterQuery.where().eq("serialNumber", serialNumber).and().eq("softDeleted", false);

            readingsQuery.where().eq("timestamp", reading.timestampGMT)
                    .and().eq("bg", reading.bg)
                    .and().eq("meterMealTag", reading.meterMealTag)
                    .and().eq("softDeleted", false)
                    .query();

            // The readings returned come from this joined query, which applies both the reading
            // and the meter conditions.
            readings = readingsQuery.join(meterQuery).query();

        } catch (SQLException ex) {
            logger.e("queryDatabaseForReading error", ex);
        }

        return readings;
    }

    /**
     * Returns up to MAX_DUPLICATES non-deleted readings for this serial, highest meterIndex first.
     * On failure it returns the empty list and forces the per-reading search.
     */
    private List<GKReading> getMostRecentReadingsForMeter(String serialNumber) {
        List<GKReading> readings = new ArrayList<>();

        try {
            QueryBuilder<GKReading, String> readingsQuery = databaseHelper.getReadingDao().queryBuilder();
            QueryBuilder<GKMeter, String> meterQuery = databaseHelper.getMeterDao().queryBuilder();

            meterQuery.where().eq("serialNumber", serialNumber)
                    .and().eq("softDeleted", false);

            // Limit the returned rows to the newest readings created by this meter.
            readings = readingsQuery
                    .join(meterQuery)
                    .orderBy("meterIndex", false)
                    .limit(((long) MAX_DUPLICATES))
                    .where().eq("softDeleted", false)
                    .query();

        } catch(SQLException ex) {
            logger.e("getMostRecentReadingsForMeter error", ex);
            hasNegativeIndices = true;
        }

        return readings;
    }

    /**
     * Matches name, carbs and timestamp among non-deleted foods. Unlike the reading query it is
     * not joined to the meter, so a match from any meter counts. Returns null if the query throws.
     */
    private List<GKFood> queryDatabaseForFood(GKFood food) {
        List<GKFood> foods = null;
        try {
            QueryBuilder<GKFood, String> builder = databaseHelper.getFoodDao().queryBuilder();

            Where<GKFood, String> where = builder.where()
                    .eq("name", food.name).and()
                    .eq("carbs", food.carbs).and()
                    .eq("timestamp", food.timestampGMT).and()
                    .eq("softDeleted", false);
            where.query();

            foods = builder.query();
        } catch (SQLException e) {
            logger.e("queryDatabaseForFood error", e);
        }
        return foods;
    }

    /**
     * Same matching for medications on name, units and timestamp, run through
     * databaseHelper.queryMedications; also not limited to this meter, and null if the query
     * throws.
     */
    private List<GKMedication> queryDatabaseForMedication(GKMedication medication) {
        List<GKMedication> medications = null;
        try {
            Where where = databaseHelper.getInjectableMedicationDao().queryBuilder().where()
                    .eq("name", medication.name).and()
                    .eq("units", medication.units).and()
                    .eq("timestamp", medication.timestampGMT).and()
                    .eq("softDeleted", false);

            medications = databaseHelper.queryMedications(where);
        } catch (SQLException e) {
            logger.e("queryDatabaseForMedication error", e);
        }
        return medications;
    }

    /* Removes duplicates from meterReadings, meterFoods and meterMedications by checking
    the database and within themselves.
     */
    private void trimDuplicates() {
        // The sets catch repeats within one sync, so they rely on the models' equals and hashCode;
        // the first occurrence is kept.
        HashSet<GKReading> tempReadings = new HashSet<>();
        HashSet<GKFood> tempFoods = new HashSet<>();
        HashSet<GKMedication> tempMedications = new HashSet<>();

        int i = 0;
        // The index advances only when an entry is kept, because remove shifts the next entry into
        // position i. meterReadings must be non-null here, while foods and medications may be
        // null.
        while (i < meterReadings.size())
        {
            GKReading r = meterReadings.get(i);
            if (queryDatabaseForReading(r).isEmpty() && !tempReadings.contains(r))
            {
                tempReadings.add(r);
                i++;
            } else {
                meterReadings.remove(i);
            }
        }

        if (meterFoods != null) {
            i = 0;
            while (i < meterFoods.size()) {
                GKFood f = meterFoods.get(i);
                if (queryDatabaseForFood(f).isEmpty() && !tempFoods.contains(f)) {
                    tempFoods.add(f);
                    i++;
                } else {
                    meterFoods.remove(i);
                }
            }
        }

        if (meterMedications != null) {
            i = 0;
            while (i < meterMedications.size()) {
                GKMedication m = meterMedications.get(i);
                if (queryDatabaseForMedication(m).isEmpty() && !tempMedications.contains(m)) {
                    tempMedications.add(m);
                    i++;
                } else {
                    meterMedications.remove(i);
                }
            }
        }
    }

    /**
     * Returns true when the sync has reached readings already stored, after removing the
     * overlapping tail from meterReadings.
     */
    boolean checkFinishedSync(GKReading currentReading) {

        if (!hasNegativeIndices) {
            // compare duplicates based on index
            if (currentReading.equals(pivotReadings.get(duplicatesFound))) {
                duplicatesFound++;
            }

            // Example: with pivotOffset 1, matching both pivots removes 1 + 2 - 1 = 2 readings
            // from the end of meterReadings. dbSyncIndex becomes the newest stored meterIndex plus
            // one, so new readings continue the stored numbering.
            if (duplicatesFound == pivotReadings.size()) {

                haveStartedSyncingDuplicates = true;

                // Set database sync to the right point
                if (dbReadingsList.isEmpty()) {
                    dbSyncIndex = 0;
                } else {
                    // dbReadingsList is ordered by meterIndex descending, so element 0 holds the
                    // highest stored index.
                    dbSyncIndex = dbReadingsList.get(0).meterIndex + 1;
                }

                // Take off the trailing readings that are already in the database
                for (int i = 0; i < pivotOffset + duplicatesFound - 1; i++) {
                    meterReadings.remove(meterReadings.size() - 1);
                }

                return true;
            }
        } else {
            // Search the database for each reading and finish once at least
            // MIN_DUMP_DUPLICATES duplicates have been found.

            // compare to current database
            if (ignoreConstantSearchOptimization) {
                // Once disabled, this mode never finishes early; duplicates are then removed by
                // trimDuplicates in syncComplete.
                return false;
            }

            List<GKReading> dbReadings = queryDatabaseForReading(currentReading);
            if (!dbReadings.isEmpty()) {
                duplicatesFound++;
                haveStartedSyncingDuplicates = true;
            } else if (haveStartedSyncingDuplicates && dbReadings.isEmpty()) {
                ignoreConstantSearchOptimization = true;
            }

            // Finishes only after at least five database matches, with a non-empty list and a
            // current reading that differs from the last collected one. pivotOffset here is
            // whatever findPivots left, added to the removal count. Example: with pivotOffset 0
            // and five matches, four trailing readings are removed.
            if (duplicatesFound >= MIN_DUMP_DUPLICATES && meterReadings.size() > 0 && !currentReading.equals(meterReadings.get(meterReadings.size() - 1))) {
                // Take off the trailing readings that are already in the database
                for (int i = 0; i < pivotOffset + duplicatesFound - 1; i++) {
                     meterReadings.remove(meterReadings.size() - 1);
                }

                return true;
            }
        }
        return false;
    }

    @Override
    protected final void progressChanged(int currentProgress, int totalProgress) {
        // Discount duplicates until syncing is finished
        if (currentProgress != totalProgress) {
            // Example: at 30 of 50 with 5 duplicates found, 25 of 50 is reported. The floor at
            // zero keeps early duplicates from giving negative progress, and the final call passes
            // through unchanged.
            currentProgress = Math.max(0, currentProgress - duplicatesFound);
        }

        syncHandler.onProgressChanged(R.string.reading, currentProgress, totalProgress);
    }

    @Override
    protected void syncComplete() {
        if (syncCompleteCalled) {
            return;
        }

        syncCompleteCalled = true;

        /* All 3 of these should be set before complete() is called. */
        if (this.serialNumber != null && this.meterReadings != null && this.meterDateGMT != null) {
            logger.i(Logging.Tags.NONE, "Meter Sync Completed. Reading count: " + meterReadings.size());

            this.meter = getMeterBySerialNumber(this.serialNumber);
            DeviceList.Device deviceInfo;

            //Meter is not already in database
            if (this.meter == null) {
                // A new meter takes its first sync time from mSyncTimestamp and is marked actively
                // uploaded.
                this.meter = new GKMeter();
                meter.serialNumber = serialNumber;
                meter.firstSyncTimeGMT = mSyncTimestamp.getTime();
                meter.type = syncDeviceType.meterTypeId;
                meter.activelyUploaded = true;

                //Attempt to set meter model, name and reference id from the device list
                deviceInfo = DeviceListManager.getOrEmpty(context).getForName(syncDeviceType.toString());
                // Without a device list entry, model and name both fall back to the device type's
                // uniqueName.
                if (deviceInfo == null) {
                    // Set name of to SyncDeviceType uniqueName field for unknown meter
                    meter.model = meter.name = syncDeviceType.uniqueName;
                    meter.referenceDeviceId = syncDeviceType.toString();
                } else { //devideInfo is found
                    meter.model = deviceInfo.model;
                    meter.name = deviceInfo.name;
                    meter.referenceDeviceId = deviceInfo.id;
                }
            }

            //Prune duplicates from foods, medications and readings
            trimDuplicates();

            //Set next meter index
            if (mNextSequenceNumber != 0) {
                meter.nextReadingIndex = mNextSequenceNumber;
            } else {
                // Uses the count after trimming, which still includes controlled readings that are
                // filtered out later. Example: nextReadingIndex 40 with 3 new readings becomes 43.
                meter.nextReadingIndex += meterReadings.size();
            }

            long modDate = SharedPreferencesUtility.getModificationTimestamp(context);
            long meterTimeOffset = 0;

            //compute the time offset to adjust against
            if (mSyncTimestamp != null && meterDateGMT != null) {
                // Milliseconds between the meter's clock and the sync time, stored on each
                // reading; clientDeviceOffset below holds the same gap in seconds.
                meterTimeOffset = DateUtil.getMillisecondsSinceDate(meterDateGMT, mSyncTimestamp);
            }

            logger.i("Sync time: " + mSyncTimestamp.toString() + ", offset: " + meterTimeOffset);

            meter.clientDeviceOffset = DateUtil.getSecondsSinceDate(meterDateGMT, mSyncTimestamp);

            // Walking backward gives the last list entry the lowest index. Example: three readings
            // with dbSyncIndex 10 get 12, 11 and 10 for list positions 0, 1 and 2. Data-dump
            // meters get -1 instead.
            for (int i = meterReadings.size()-1; i >= 0; i--) {
                GKReading reading = meterReadings.get(i);
                reading.meter = meter;
                reading.timeOffset = meterTimeOffset;

                if (meterDoesDataDump) {
                    reading.meterIndex = -1;
                } else {
                    reading.meterIndex = dbSyncIndex;
                    ++dbSyncIndex;
                }
            }
            // Attach the meter to medications and foods
            if (this.meterMedications != null) {
                for (GKMedication medication : this.meterMedications) {
                    medication.meter = meter;
                }
            }

            if (meterFoods != null) {
                for (GKFood food : meterFoods) {
                    food.meter = meter;
                }
            }

            // Remove controlled readings
            TransportType transportType = getSyncHandler().getTransportType();
            // Controlled readings are dropped only from what is sent; they keep their assigned
            // meterIndex in meterReadings.
            List<GKReading> finalReadings = new ArrayList<>(meterReadings.size());
            for (GKReading reading : meterReadings) {
                if (!reading.isControlled()) {
                    finalReadings.add(reading);
                }
            }

            // Set constructor based on supported parameters
            MeterSyncParameters parameters;
            if (mAutoSetTime) {
                parameters = new MeterSyncParameters(mSyncTimestamp, meter, finalReadings, meterMedications,
                        meterFoods, totalRejectedReadings, modDate, meterTimeOffset, units,
                        transportType, true, meterDateGMT, mNewMeterDateGmt
                );
            }
            else {
                parameters = new MeterSyncParameters(mSyncTimestamp, meter, finalReadings, meterMedications,
                        meterFoods, totalRejectedReadings, modDate, meterTimeOffset, units,
                        transportType
                );
            }
            parameters.forceMeterUpdate = false;

            syncHandler.onComplete(parameters);
        } else if (serialNumber == null) {
            logger.e(Logging.Tags.METER, "serialNumber should not be null when complete() is called.");
        } else if (meterReadings == null) {
            logger.e(Logging.Tags.METER, "meterReadings should not be null when complete() is called.");
        } else if (meterDateGMT == null) {
            logger.e(Logging.Tags.METER, "meterDateGMT should not be null when complete() is called.");
        }
    }

    /**
     * Also true when syncComplete returned early because a required field was missing.
     */
    public boolean isSyncCompleted() {
        return syncCompleteCalled;
    }

    // Interface for devices that can set the meter's time
    public interface AutoSetMeterTimeDevice {
        void setAutoSetTimeFlag(boolean newFlag);
        void setNewMeterDate(Date newDate);
    }

    /**
     * Both public constructors end here, and all arguments are passed to SyncDevice.
     */
    protected Meter(SyncHandler syncHandler, int context, SyncDeviceType syncDeviceType,
                    TransportType transportType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, context, syncDeviceType, transportType);
    }
}
