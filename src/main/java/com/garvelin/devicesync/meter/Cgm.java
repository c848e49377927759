/*
 * Collects what a CGM device parser reads during one sync and hands it to the sync handler as a
 * single batch. Subclasses feed glucose values, meter readings and events through the add methods,
 * and fill in one shared GKCgm with serial number, times and next indices. That GKCgm must be set
 * through setCgm before those setters or syncComplete run, because they dereference it.
 * getCgmBySerialNumber prefers a stored, non-deleted record over the parser's own object.
 * syncComplete packages every list, the sync timestamp, the units and the CGM's client offset into
 * CgmSyncParameters and passes them to onComplete.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.CgmSyncParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.localpersistence.SharedPreferencesUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Cgm extends SyncDevice {

    /**
     * Each list only grows during a sync and is handed over as is in syncComplete.
     */
    private List<GKCgmCarbsEvent> carbsEvents = new ArrayList<>();
    private List<GKCgmExerciseEvent> exerciseEvents = new ArrayList<>();
    private List<GKCgmHealthEvent> healthEvents = new ArrayList<>();
    private List<GKCgmInsulinEvent> insulinEvents = new ArrayList<>();
    private List<GKCgmMeterReading> cgmMeterReadings = new ArrayList<>();
    private List<GKEgv> egvs = new ArrayList<>();
    private GKCgm cgm;

    /**
     * Taken in GMT once, at construction, so the device offset and the completed batch both refer
     * to the same moment.
     */
    private Date syncTimestamp;

    protected Cgm(SyncHandler syncHandler, int readTimeout, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, readTimeout, syncDeviceType);
        syncTimestamp = DateUtil.getNowGMT();
    }

    protected void addEgv(GKEgv egv) {
        egvs.add(egv);
        // The running count of values is reported as progress with offset -1, so the count itself
        // is what progressChanged receives.
        progressChanged(egvs.size(), -1);
    }

    /**
     * Meter readings only accumulate and do not report progress, unlike addEgv.
     */
    protected void addMeterReading(GKCgmMeterReading meterReading) {
        cgmMeterReadings.add(meterReading);
    }

    /**
     * Only the four event types below are kept; any other GKCgmObject subtype is dropped without a
     * log line.
     */
    protected void addCgmEvent(GKCgmObject event) {
        if (event instanceof GKCgmCarbsEvent) {
            carbsEvents.add((GKCgmCarbsEvent) event);
        } else if (event instanceof GKCgmExerciseEvent) {
            exerciseEvents.add((GKCgmExerciseEvent) event);
        } else if (event instanceof GKCgmHealthEvent) {
            healthEvents.add((GKCgmHealthEvent) event);
        } else if (event instanceof GKCgmInsulinEvent) {
            insulinEvents.add((GKCgmInsulinEvent) event);
        }
    }

    /**
     * Precondition: setCgm must already have been called, because activelyUploaded is copied from
     * the parser's object. If the query fails with SQLException or finds no row, the parser's
     * object is returned.
     */
    protected GKCgm getCgmBySerialNumber(String serialNumber) {
        // Let's get a CGM from the parser
        GKCgm cgmFromParser = getCgm();

        // Then let's get from the database
        List<GKCgm> cgmFromDatabase = null;
        try {
            // Matches on serial number and skips soft-deleted rows.
            cgmFromDatabase = databaseHelper.getCgmDao().queryBuilder()
                    .where()
                    .eq("serialNumber", serialNumber)
                    .and()
                    .eq("softDeleted", false)
                    .query();
            // When several rows match, the duplicate is only logged and the first row is still
            // used.
            if (cgmFromDatabase != null && !cgmFromDatabase.isEmpty()) {
                if (cgmFromDatabase.size() > 1) {
                    logger.e(Logging.Tags.METER, "Error: We are adding multiple instances of CGMs into database.");
                }
                // The stored record keeps its own fields except for this flag, which comes from
                // what the parser just read.
                cgmFromDatabase.get(0).activelyUploaded = cgmFromParser.activelyUploaded;

                return cgmFromDatabase.get(0);
            }
        } catch (SQLException e) {
            logger.e("Error getting CGM by serial number", e);
        }

        return cgmFromParser;
    }

    /**
     * Progress is always labelled with the EGV string resource, whatever value is passed.
     */
    @Override
    void progressChanged(int value, int offset) {
        // Negative values are clamped to zero unless they equal the offset. For example, value -1
        // with offset -1 passes unchanged, while value -3 with offset -1 becomes 0.
        if (value != offset) {
            value = Math.max(0, value);
        }
        syncHandler.onProgressChanged(R.string.egv, value, offset);
    }

    protected void setDisplayTime(Date displayTime) {
        getCgm().displayTime = displayTime;
        // The offset is derived from the device's display time against the timestamp taken at
        // construction.
        getCgm().setDeviceOffset(displayTime, syncTimestamp);
    }

    /**
     * Records where the next sync should resume for each of the three record streams.
     */
    protected void setLogicalIndices(int egvIndex, int meterIndex, int eventIndex) {
        getCgm().nextEgvIndex = egvIndex;
        getCgm().nextReadingIndex = meterIndex;
        getCgm().nextEventIndex = eventIndex;
    }

    protected void setSerialNumber(String serialNumber) {
        getCgm().serialNumber = serialNumber;
    }

    protected void setSystemTime(Date systemTime) {
        getCgm().systemTime = systemTime;
    }

    @Override
    protected void syncComplete() {
        logger.d("Num EGVs: " + egvs.size());
        logger.d("Num meter readings: " + cgmMeterReadings.size());
        logger.d("Num Carbs: " + carbsEvents.size());
        logger.d("Num Exercises: " + exerciseEvents.size());
        logger.d("Num Health Events: " + healthEvents.size());
        logger.d("Num insulin Events: " + insulinEvents.size());
        // Read from shared preferences and passed on with the batch as the last recorded revision.
        long lastRecordedRevision = SharedPreferencesUtility.getModificationTimestamp(context);
        // The cgm field must be non-null here, since its clientDeviceOffset is read while the
        // parameters are built.
        CgmSyncParameters parameters = new CgmSyncParameters(cgm, egvs, cgmMeterReadings, carbsEvents, exerciseEvents, healthEvents, insulinEvents, lastRecordedRevision, syncTimestamp, units, cgm.clientDeviceOffset);
        syncHandler.onComplete(parameters);
    }

    protected GKCgm getCgm() {
        return cgm;
    }

    protected void setCgm(GKCgm cgm) {
        this.cgm = cgm;
    }
}
