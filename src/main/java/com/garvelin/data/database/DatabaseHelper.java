/*
 * Manages the app's one encrypted SQLite database through OrmLite and SQLCipher. getHelper builds
 * a single shared instance after the upgrade handler has migrated the file, and onCreate or
 * onUpgrade then build the schema or step it forward by version number. Each model class gets a
 * lazily cached DAO, and createOrUpdate, deleteObject and markForDeletion route a GKObject to its
 * DAO with instanceof chains, stamping guid, updatedAt and updatedByClient before any write. Types
 * not handled here, and the table creation, upgrade, clearing, marking and closing steps, are also
 * passed on to the component helpers kept in a shared static set. The password, timestamps and
 * upgrade collaborators are static and must be injected before getHelper runs or anything is
 * saved.
 */
package com.garvelin.data.database;

import android.content.Context;

import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKExercise;
import com.garvelin.data.gkmodels.GKFatSecretFoodId;
import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKGoal;
import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.data.gkmodels.GKKetone;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKNote;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKOrder;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.gkmodels.GKSelectedDevice;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.gkmodels.SourceType;
import com.garvelin.data.gkmodels.biometricdata.GKA1C;
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure;
import com.garvelin.data.gkmodels.biometricdata.GKWeight;
import com.garvelin.data.gkmodels.careprograms.GKCareProgram;
import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.gkmodels.consents.GKConsent;
import com.garvelin.data.gkmodels.consents.GKConsentGuardianData;
import com.garvelin.data.gkmodels.meds.GKInjectableMedication;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.gkmodels.meds.GKMedicationReference;
import com.garvelin.data.gkmodels.meds.GKOralMedication;
import com.garvelin.data.gkmodels.meds.GKOtherMedication;
import com.garvelin.data.gkmodels.pens.GKInsulinPen;
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary;
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus;
import com.garvelin.data.gkmodels.pumps.GKInjectionBasal;
import com.garvelin.data.gkmodels.pumps.GKInjectionBolus;
import com.garvelin.data.gkmodels.pumps.GKPump;
import com.garvelin.data.gkmodels.pumps.GKPumpAlarm;
import com.garvelin.data.gkmodels.pumps.GKPumpEvent;
import com.garvelin.data.gkmodels.pumps.GKPumpObject;
import com.garvelin.data.gkmodels.pumps.GKPumpReading;
import com.garvelin.data.gkmodels.pumps.GKPumpSettings;
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal;
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal;
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal;
import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly;
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement;
import com.garvelin.data.gkmodels.validic.GKValidicFitness;
import com.garvelin.data.gkmodels.validic.GKValidicNutrition;
import com.garvelin.data.gkmodels.validic.GKValidicRoutine;
import com.garvelin.data.gkmodels.validic.GKValidicWeight;
import com.garvelin.data.mock.MockDatabaseHelper;
import com.garvelin.data.models.ReadingTimestampPair;
import com.garvelin.data.util.GKObjectDateUtil;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.DateUtil;
import com.garvelin.util.GKConfig;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.annimon.stream.Collectors;
import com.annimon.stream.Stream;

import net.sqlcipher.database.SQLiteDatabase;


/**
 * Master helper. It extends OrmLite's SQLCipher-aware open helper and also implements
 * GarvelinDatabaseHelper itself, so it offers the same calls as the component helpers, which
 * receive it through setMaster. Unchecked casts between wildcard DAOs and typed DAOs are used
 * throughout, hence the class-wide suppression.
 */
@SuppressWarnings("unchecked")
public class DatabaseHelper extends OrmLiteSqliteOpenHelper implements GarvelinDatabaseHelper {
    public static final String OLD_DATABASE_NAME = "garvelin.db";
    /**
     * Name of the database file that getHelper opens, with the password supplied by the password
     * provider.
     */
    public static final String DATABASE_NAME = "garvelin_secure.db";

    /**
     * Schema version handed to the superclass; when the file on disk reports a lower version,
     * onUpgrade runs with that old version. The last block in upgrade tests oldVersion below 53,
     * so raising this number needs a matching new block there.
     */
    private static final int DATABASE_VERSION = 53;

    private static final int VERSION_FOR_SQL_CIPHER_4_MIGRATION = 44;

    public static final String OLD_DATABASE_PASSWORD = "<OLD_DATABASE_PASSWORD>";

    /**
     * Process-wide singleton, set once by getHelper. It is a MockDatabaseHelper when MockUtil
     * reports a test run, and a plain DatabaseHelper otherwise.
     */
    private static DatabaseHelper instance;

    /**
     * Static collaborators injected through the three setters at the end of the class and read
     * with no null checks. getHelper and getDatabasePassword need the password provider, every
     * default updatedAt stamp needs the timestamps provider, and getHelper, onUpgrade and upgrade
     * need the upgrade handler.
     */
    private static DatabasePasswordProvider databasePasswordProvider;
    private static TimestampsProvider timestampsProvider;
    private static UpgradeHandler upgradeHandler;

    /**
     * Component helpers registered from elsewhere. Table creation, upgrades, clearing, marking as
     * deleted, closing, DAO lookup, and createOrUpdate and deleteObject for types not handled here
     * all loop over this set. Each member gets this helper as master. The set wraps a HashSet, so
     * the order in which components are visited is unspecified, and an equal helper is held only
     * once.
     */
    protected static Set<GarvelinDatabaseHelper> sComponentHelpers = Collections
            .synchronizedSet(new HashSet<>());

    protected static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * DAO cache fields. Each starts null and is filled by its getter on first call. Those listed
     * in prepareForClosing are reset to null there, so the next getter call asks the helper for a
     * DAO again.
     */
    private Dao<GKReading, String> readingDao;
    private Dao<GKSyncEvent, String> syncDao;
    private Dao<GKNote, String> noteDao;
    private Dao<GKFood, String> foodDao;
    private Dao<GKExercise, String> exerciseDao;
    private Dao<GKMedicationReference, String> medicationReferenceDao;
    private Dao<GKInjectableMedication, String> injectableMedicationDao;
    private Dao<GKInsulin, String> insulinDao;
    private Dao<GKOralMedication, String> oralMedicationDao;
    private Dao<GKOtherMedication, String> otherMedicationDao;
    private Dao<GKMeter, String> meterDao;
    private Dao<GKInsulinPen, String> penDao;

    private Dao<GKFatSecretFoodId, String> fatSecretFoodIdDao;
    private Dao<GKGoal, String> goalDao;
    private Dao<GKHypoEvent, String> hypoDao;
    private Dao<GKOrder, String> orderDao;
    private Dao<GKConsent, String> consentDao;
    private Dao<GKConsentGuardianData, String> consentGuardianDataDao;
    private Dao<GKSelectedDevice, String> selectedDevicesDao;
    private Dao<GKCareProgram, String> careProgramsDao;
    private Dao<GKValidicBiometricMeasurement, String> validicBiometricMeasurementDao;
    private Dao<GKValidicFitness, String> validicFitnessDao;
    private Dao<GKValidicNutrition, String> validicNutritionDao;
    private Dao<GKValidicRoutine, String> validicRoutineDao;
    private Dao<GKValidicWeight, String> validicWeightDao;
    private Dao<GKReminder, String> reminderDao;
    private Dao<GKAdherenceCard, String> adherenceCardDao;
    private Dao<GKCgm, String> cgmDao;
    private Dao<GKCgmCarbsEvent, String> cgmCarbsDao;
    private Dao<GKCgmExerciseEvent, String> cgmExerciseDao;
    private Dao<GKCgmHealthEvent, String> cgmHealthDao;
    private Dao<GKCgmInsulinEvent, String> cgmInsulinDao;
    private Dao<GKCgmMeterReading, String> cgmMeterReadingDao;
    private Dao<GKEgv, String> egvDao;
    private Dao<GKBolus, String> bolusDao;
    private Dao<GKExtendedBolus, String> extendedBolusDao;
    private Dao<GKSuspendBasal, String> suspendBasalDao;
    private Dao<GKTemporaryBasal, String> temporaryBasalDao;
    private Dao<GKScheduledBasal, String> scheduledBasalDao;
    private Dao<GKInjectionBolus, String> injectionBolusDao;
    private Dao<GKInjectionBasal, String> injectionBasalDao;
    private Dao<GKPumpReading, String> pumpReadingDao;
    private Dao<GKPumpEvent, String> pumpEventDao;
    private Dao<GKPumpAlarm, String> pumpAlarmDao;
    private Dao<GKPump, String> pumpDao;
    private Dao<GKPumpSettings, String> pumpSettingsDao;
    private Dao<GKDailyInsulinSummary, String> dailyInsulinSummariesDao;

    // Server-calculated stats
    private Dao<GKStatsHourly, String> statsHourlyDao;
    private Dao<GKStatsWeekly, String> statsWeeklyDao;
    private Dao<GKStatsOverall, String> statsOverallDao;

    /**
     * Stats and patterns DAOs. They are written only through the GKNonSsv2Object overload of
     * createOrUpdate, which stamps no guid or timestamps. clearAllData empties their tables, and
     * deletePatternsByType removes patterns rows by dataType.
     */
    private Dao<GKPatternsBestDays, String> patternsBestDaysDao;
    private Dao<GKPatternsSummaryStatements, String> patternsSummaryStatementsDao;
    private Dao<GKPatternsTimeOfDay, String> patternsTimeOfDaysDao;
    private Dao<GKWeight, String> weightsDao;
    private Dao<GKBloodPressure, String> bloodPressuresDao;
    private Dao<GKA1C, String> a1csDao;
    private Dao<GKInsulinPenAlarm, String> insulinPenAlarmsDao;
    /**
     * Ketone rows count as blood glucose data in hasBgData and are included in clearAllData and
     * markAllAsDeleted.
     */
    private Dao<GKKetone, String> ketoneDao;

    /**
     * GKObject DAOs collected once by getDaos. getDaoForClass searches this list by data class,
     * and dropAllTables drops one table per entry.
     */
    private List<Dao<? extends GKObject, String>> daos;
    /**
     * Stats DAOs searched by getStatsDaoForClass; getStatsDaos fills this on first use.
     */
    private List<Dao<? extends GKStatsObjectFromServer, String>> statsDaos;

    /**
     * Context given to the constructor. getHelper passes the application context, and the upgrade
     * steps, purgeDeviceSync and markAsUpdatedByClient use it for their saves and handler calls.
     */
    protected final Context context;

    /**
     * Protected, so getHelper and subclasses such as the mock helper choose the file name, version
     * and password. The null argument fills the superclass's cursor factory parameter, so the
     * default cursors are used.
     */
    protected DatabaseHelper(final Context context, final String databaseName, final int databaseVersion, final String databasePassword) {
        super(context, databaseName, null, databaseVersion, databasePassword);
        this.context = context;
    }

    /**
     * Stamps an object before it is written. A new random guid is set only when none is set yet.
     * updatedAt comes from the argument or, when that is null, from getModificationTime, and
     * updatedByClient from the argument or else true. Example: a new object saved with (null,
     * null) gets a fresh guid, the current modification time and updatedByClient true; saving it
     * again with (1700, false) keeps that guid and sets updatedAt to 1700 and updatedByClient to
     * false.
     */
    public static void prepareObjectForSaving(Context context, GKObject obj, Long updatedAt, Boolean byClient) {
        if (!obj.isGuidSet()) {
            obj.guid = getNewGuid();
        }

        // A null updatedAt calls getModificationTime, which dereferences the timestamps provider,
        // so setTimestampsProvider must have been called by then.
        if (updatedAt == null) {
            obj.updatedAt = getModificationTime(context);
        } else {
            obj.updatedAt = updatedAt;
        }

        if (byClient != null) {
            obj.updatedByClient = byClient;
        } else {
            obj.updatedByClient = true;
        }
    }

    /**
     * Re-saves a list of objects with one updatedByClient value inside a single OrmLite batch
     * task.
     */
    public static class DaoBatchSetUpdatedByClient<Type extends GKObject> {

        /**
         * The DAO argument only supplies callBatchTasks. Each object is written through the shared
         * helper's createOrUpdate, so it is routed by its own type and gets a fresh updatedAt from
         * the modification time.
         */
        public void run(Context context, Dao<Type, String> dao, final List<Type> objects, final boolean updatedByClient)
                throws Exception {

            // An empty list returns at once, with neither getHelper nor callBatchTasks being
            // called.
            if (objects.size() > 0) {
                // getHelper may build the singleton here if no instance exists yet.
                final GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
                // Any exception thrown by a save inside the lambda escapes callBatchTasks and
                // leaves run, since run declares throws Exception.
                dao.callBatchTasks(() -> {
                    for (Type obj : objects) {
                        helper.createOrUpdate(context, obj, updatedByClient);
                    }

                    return null;
                });
            }
        }
    }

    /**
     * Creates the seven CGM tables. getCgmObjectDaos lists DAOs for the same seven classes.
     */
    private void createCgmTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKCgm.class);
        TableUtils.createTable(connectionSource, GKCgmCarbsEvent.class);
        TableUtils.createTable(connectionSource, GKCgmExerciseEvent.class);
        TableUtils.createTable(connectionSource, GKCgmHealthEvent.class);
        TableUtils.createTable(connectionSource, GKCgmInsulinEvent.class);
        TableUtils.createTable(connectionSource, GKCgmMeterReading.class);
        TableUtils.createTable(connectionSource, GKEgv.class);
    }

    /**
     * Creates the thirteen pump and insulin delivery tables. getPumpObjectDaos lists DAOs for the
     * same thirteen classes.
     */
    private void createPumpTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKBolus.class);
        TableUtils.createTable(connectionSource, GKExtendedBolus.class);
        TableUtils.createTable(connectionSource, GKSuspendBasal.class);
        TableUtils.createTable(connectionSource, GKTemporaryBasal.class);
        TableUtils.createTable(connectionSource, GKScheduledBasal.class);
        TableUtils.createTable(connectionSource, GKInjectionBolus.class);
        TableUtils.createTable(connectionSource, GKInjectionBasal.class);
        TableUtils.createTable(connectionSource, GKPumpReading.class);
        TableUtils.createTable(connectionSource, GKPumpEvent.class);
        TableUtils.createTable(connectionSource, GKPumpAlarm.class);
        TableUtils.createTable(connectionSource, GKPump.class);
        TableUtils.createTable(connectionSource, GKPumpSettings.class);
        TableUtils.createTable(connectionSource, GKDailyInsulinSummary.class);
    }

    /**
     * Creates the reminder and adherence card tables.
     */
    private void createRemindersTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKReminder.class);
        TableUtils.createTable(connectionSource, GKAdherenceCard.class);
    }

    /**
     * Creates the three stats tables and the three patterns tables that the GKNonSsv2Object save
     * path writes to.
     */
    private void createStatsTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKStatsHourly.class);
        TableUtils.createTable(connectionSource, GKStatsWeekly.class);
        TableUtils.createTable(connectionSource, GKStatsOverall.class);
        TableUtils.createTable(connectionSource, GKPatternsBestDays.class);
        TableUtils.createTable(connectionSource, GKPatternsSummaryStatements.class);
        TableUtils.createTable(connectionSource, GKPatternsTimeOfDay.class);
    }

    /**
     * Creates the core tables, 25 model classes in all. Plain createTable is used, so if any of
     * these tables already exists the call throws SQLException and no later table in the list is
     * created.
     */
    private void createV1Tables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKReading.class);
        TableUtils.createTable(connectionSource, GKSyncEvent.class);
        TableUtils.createTable(connectionSource, GKNote.class);
        TableUtils.createTable(connectionSource, GKFood.class);
        TableUtils.createTable(connectionSource, GKExercise.class);
        TableUtils.createTable(connectionSource, GKMedicationReference.class);
        TableUtils.createTable(connectionSource, GKInjectableMedication.class);
        TableUtils.createTable(connectionSource, GKInsulin.class);
        TableUtils.createTable(connectionSource, GKOralMedication.class);
        TableUtils.createTable(connectionSource, GKOtherMedication.class);
        TableUtils.createTable(connectionSource, GKMeter.class);
        TableUtils.createTable(connectionSource, GKInsulinPen.class);
        TableUtils.createTable(connectionSource, GKFatSecretFoodId.class);
        TableUtils.createTable(connectionSource, GKGoal.class);
        TableUtils.createTable(connectionSource, GKHypoEvent.class);
        TableUtils.createTable(connectionSource, GKOrder.class);
        TableUtils.createTable(connectionSource, GKSelectedDevice.class);
        TableUtils.createTable(connectionSource, GKConsent.class);
        TableUtils.createTable(connectionSource, GKConsentGuardianData.class);
        TableUtils.createTable(connectionSource, GKWeight.class);
        TableUtils.createTable(connectionSource, GKBloodPressure.class);
        TableUtils.createTable(connectionSource, GKA1C.class);
        TableUtils.createTable(connectionSource, GKCareProgram.class);
        TableUtils.createTable(connectionSource, GKInsulinPenAlarm.class);
        TableUtils.createTable(connectionSource, GKKetone.class);
    }

    /**
     * Creates the five GKValidic tables.
     */
    private void createValidicTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKValidicBiometricMeasurement.class);
        TableUtils.createTable(connectionSource, GKValidicFitness.class);
        TableUtils.createTable(connectionSource, GKValidicNutrition.class);
        TableUtils.createTable(connectionSource, GKValidicRoutine.class);
        TableUtils.createTable(connectionSource, GKValidicWeight.class);
    }

    /**
     * Hard-deletes every row of clazz whose syncTimestamp equals the event's. For readings,
     * matching entries are first detached from hypo events: for GKReading, and for GKPumpReading
     * rows that are not MANUAL, a reading whose timestamp in milliseconds and integer bg both
     * match a pair in a hypo event removes that pair. A hypo event that lost pairs is saved again
     * if any remain and deleted otherwise.
     */
    @SuppressWarnings("unchecked")
    private <T extends GKObject> void deleteForSyncEvent(GKSyncEvent event, Class<T> clazz, List<GKHypoEvent> hypoEvents)
            throws SQLException {
        // Uses OrmLite's own getDao rather than the cached getters, so any model class that has a
        // table works here.
        final Dao<T, String> dao = getDao(clazz);
        // Loads every match into memory, soft-deleted rows included, since only syncTimestamp is
        // tested.
        final List<T> objectsToDelete = dao.queryBuilder().where().eq("syncTimestamp", event.syncTimestamp).query();

        // Only these two classes touch hypo events; any other class goes straight to the batch
        // delete.
        if (clazz.equals(GKReading.class) || clazz.equals(GKPumpReading.class)) { // Reading or pump reading
            // MANUAL pump readings are left out of the hypo check but are still deleted with the
            // rest. Plain readings are copied whole into a new list.
            List<T> readings = clazz.equals(GKPumpReading.class)
                    ? Stream.of(objectsToDelete).filter(reading -> ((GKPumpReading) reading).type != GKPumpReading.Type.MANUAL)
                    .collect(Collectors.toList())
                    : new ArrayList<>(objectsToDelete);

            for (GKHypoEvent hypoEvent : hypoEvents) {
                boolean hypoEventWasChanged = false;

                // Walks an array copy of the readings. Because of the break below, each reading
                // removes at most one pair from a given hypo event.
                for (Object readingObject : readings.toArray()) {
                    GKReadingEntry reading = (GKReadingEntry) readingObject;

                    for (ReadingTimestampPair hypoEventReading : hypoEvent.getReadings()) {
                        // Example: a pair with timestampGMT 1000 and bg 54 matches a reading whose
                        // getTimestamp().getTime() is 1000 and whose getBgValue() is 54. Both
                        // sides must match.
                        if (hypoEventReading.timestampGMT.longValue() == reading.getTimestamp().getTime()
                                && hypoEventReading.bg.intValue() == reading.getBgValue()) {

                            // Removal is followed at once by break, so the inner loop does not go
                            // on over the collection it has just changed.
                            hypoEvent.removeReading(hypoEventReading);
                            hypoEventWasChanged = true;
                            break;
                        }
                    }
                }

                // Example: a hypo event with three pairs, two of which belong to the purged sync,
                // keeps one pair and is saved again through createOrUpdate, which stamps a new
                // updatedAt. An event whose pairs all matched is deleted outright through
                // deleteObject.
                if (hypoEventWasChanged) {
                    if (hypoEvent.getReadingsCount() > 0) {
                        createOrUpdate(hypoEvent);
                    } else {
                        deleteObject(hypoEvent);
                    }
                }
            }
        }

        // Delete objects for sync event in batches of 500
        int i = 0;
        // Deletes in slices of at most 500 objects. With 1200 objects the slices are 0 to 500, 500
        // to 1000 and 1000 to 1200, and the method returns after the third. With no objects the
        // loop makes one call with an empty slice and returns.
        while (true) {
            final int toIndex = Math.min(i + 500, objectsToDelete.size());
            final int deleteCount = dao.delete(objectsToDelete.subList(i, toIndex));

            logger.d("Deleted " + deleteCount + " " + clazz.getSimpleName());

            if (toIndex >= objectsToDelete.size()) {
                return;
            }
            i = toIndex;
        }
    }

    /**
     * Runs SQL directly on the SQLCipher database and logs, rather than throws, any SQLCipher
     * SQLException. A DROP TABLE for a table that is absent therefore does not end the upgrade
     * sequence, unlike a DAO executeRaw, whose SQLException reaches the outer catch in upgrade.
     */
    @SuppressWarnings({"deprecation", "WeakerAccess"})
    private void executeRawSql(SQLiteDatabase db, String rawSql) {
        try {
            db.rawExecSQL(rawSql);
        } catch (net.sqlcipher.SQLException e) {
            logger.e("Error executing raw sql. " + e);
        }
    }

    /**
     * Formats the same modification time that saves put into updatedAt as an ISO 8601 GMT string.
     */
    public static String getCurrentModificationTimeISO8601GmtString(Context context) {
        return DateUtil.formatDateAsISO8601GmtString(new Date(getModificationTime(context)));
    }

    /**
     * Builds the DAO list once, under this object's lock, calling each getter so that each listed
     * DAO gets created; later calls return the same list.
     */
    private synchronized List<Dao<? extends GKObject, String>> getDaos() throws SQLException {
        if (daos == null) {
            daos = new ArrayList<>();
            daos.add(getNoteDao());
            daos.add(getFoodDao());
            daos.add(getInjectableMedicationDao());
            daos.add(getInsulinDao());
            daos.add(getOralMedicationDao());
            daos.add(getOtherMedicationDao());
            daos.add(getReadingDao());
            daos.add(getSyncEventDao());
            daos.add(getFSFoodDao());
            daos.add(getExerciseDao());
            daos.add(getMeterDao());
            daos.add(getPenDao());
            daos.add(getGoalDao());
            daos.add(getHypoDao());
            daos.add(getOrderDao());
            daos.add(getConsentDao());
            daos.add(getConsentGuardianDataDao());
            daos.add(getSelectedDevicesDao());
            daos.add(getCareProgramsDao());
            daos.add(getValidicBiometricMeasurementDao());
            daos.add(getValidicFitnessDao());
            daos.add(getValidicNutritionDao());
            daos.add(getValidicRoutineDao());
            daos.add(getValidicWeightDao());
            daos.add(getReminderDao());
            daos.add(getAdherenceCardDao());
            daos.add(getExtendedBolusDao());
            daos.add(getBolusDao());
            daos.add(getSuspendBasalDao());
            daos.add(getTemporaryBasalDao());
            daos.add(getScheduledBasalDao());
            daos.add(getInjectionBolusDao());
            daos.add(getInjectionBasalDao());
            daos.add(getPumpReadingDao());
            daos.add(getPumpEventDao());
            daos.add(getPumpAlarmDao());
            daos.add(getPumpDao());
            daos.add(getPumpSettingsDao());
            daos.add(getDailyInsulinSummariesDao());
            daos.add(getCgmDao());
            daos.add(getCgmCarbsDao());
            daos.add(getCgmExerciseDao());
            daos.add(getCgmHealthDao());
            daos.add(getCgmInsulinDao());
            daos.add(getCgmMeterReadingDao());
            daos.add(getEgvDao());
            daos.add(getWeightsDao());
            daos.add(getBloodPressuresDao());
            daos.add(getA1CsDao());
            daos.add(getInsulinPenAlarmsDao());
            daos.add(getKetoneDao());
        }

        return daos;
    }

    /**
     * Delegates to the injected provider. It throws NullPointerException if
     * setDatabasePasswordProvider has not been called.
     */
    public static String getDatabasePassword(final Context context) {
        return databasePasswordProvider.getPassword(context);
    }

    /**
     * Get the helper, possibly constructing it if necessary.
     */
    public static synchronized GarvelinDatabaseHelper getHelper(Context passedContext) {
        // Only the first call does work. It loads the SQLCipher native libraries, then either
        // builds the mock helper in tests or runs the upgrade handler's file migration before
        // opening DATABASE_NAME, so migration has finished before the superclass touches the file.
        // The method is synchronized, so concurrent first calls produce a single instance.
        if (instance == null) {

            // The application context is kept rather than the caller's, so the long-lived
            // singleton does not hold on to a short-lived context.
            final Context context = passedContext.getApplicationContext();
            SQLiteDatabase.loadLibs(context);

            if (MockUtil.isRunningTest()) {
                instance = new MockDatabaseHelper(context);
            } else {

                try {
                    // An IOException from migration is only printed. The helper is still
                    // constructed and opens the file in whatever state migration left it.
                    DatabaseHelper.upgradeHandler.migrateDb(context, true, databasePasswordProvider);
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The password is read with the caller's context, not with the application context
                // stored above.
                instance = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION,
                        databasePasswordProvider.getPassword(passedContext));
            }

            // Components registered before the instance existed receive it here; later
            // registrations get it in registerComponent.
            for (GarvelinDatabaseHelper helper : sComponentHelpers) {
                helper.setMaster(instance);
            }
        }

        return instance;
    }

    /**
     * Combines the server offset and the last sync timestamp from the timestamps provider through
     * GKObjectDateUtil. Every default updatedAt stamp, and the ISO string above, come from here.
     */
    private static long getModificationTime(Context context) {
        return GKObjectDateUtil.getModificationTime(
                timestampsProvider.getServerOffset(context),
                timestampsProvider.getLastSyncTimestamp(context)
        );
    }

    /**
     * A random UUID in its standard 36-character text form, used as a new object's guid.
     */
    public static String getNewGuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds the stats lookup list on first call. It holds only the hourly DAO, so
     * getStatsDaoForClass resolves GKStatsHourly and returns null for any other stats class.
     */
    private List<Dao<? extends GKStatsObjectFromServer, String>> getStatsDaos() throws SQLException {
        if (statsDaos == null) {
            statsDaos = new ArrayList<>();
            statsDaos.add(getStatsHourlyDao());
        }

        return statsDaos;
    }

    /**
     * True when the table has at least one row with softDeleted false. The limit of 1 means at
     * most one row is read back, whatever the table size.
     */
    private boolean hasData(Dao objectDao) throws SQLException {
        return !objectDao
                .queryBuilder()
                .limit(1L)
                .where()
                .eq("softDeleted", false)
                .query().isEmpty();
    }

    /**
     * Drops the table, ignoring errors such as a missing table, then creates it from the current
     * model class. All its rows are lost and its columns match the class again.
     */
    private void recreateTable(ConnectionSource connectionSource, Class modelClass) throws SQLException {
        TableUtils.dropTable(connectionSource, modelClass, true);
        TableUtils.createTable(connectionSource, modelClass);
    }

    /**
     * Recreates the table, then has the upgrade handler remove its server sync params for that
     * model class.
     */
    private void recreateTableAndServerSync(ConnectionSource connectionSource, Class modelClass) throws SQLException {
        recreateTable(connectionSource, modelClass);
        upgradeHandler.removeServerSyncParams(context, modelClass);
    }

    /**
     * Hands the component the master at once if the singleton exists; otherwise getHelper does so
     * when it builds the instance. Registering an equal helper twice leaves one entry in the set.
     */
    public static void registerComponent(GarvelinDatabaseHelper componentHelper) {
        if (instance != null) {
            componentHelper.setMaster(instance);
        }

        sComponentHelpers.add(componentHelper);
    }

    /**
     * Clears the component's master before removing it from the set.
     */
    public static void unregisterComponent(GarvelinDatabaseHelper componentHelper) {
        componentHelper.setMaster(null);
        sComponentHelpers.remove(componentHelper);
    }

    /**
     * Hard-deletes all rows of each listed table, soft-deleted or not, then asks each component
     * helper to clear its own tables. Unlike markAllAsDeleted, nothing is stamped or kept for
     * sync. A SQLException stops the sequence and leaves the later tables and all component tables
     * untouched.
     */
    @Override
    public void clearAllData() throws SQLException {
        // A delete builder prepared with no where clause matches every row of the table.
        getNoteDao().delete(getNoteDao().deleteBuilder().prepare());
        getFoodDao().delete(getFoodDao().deleteBuilder().prepare());
        getMedicationReferenceDao().delete(getMedicationReferenceDao().deleteBuilder().prepare());
        getInjectableMedicationDao().delete(getInjectableMedicationDao().deleteBuilder().prepare());
        getInsulinDao().delete(getInsulinDao().deleteBuilder().prepare());
        getOralMedicationDao().delete(getOralMedicationDao().deleteBuilder().prepare());
        getOtherMedicationDao().delete(getOtherMedicationDao().deleteBuilder().prepare());
        getReadingDao().delete(getReadingDao().deleteBuilder().prepare());
        getKetoneDao().delete(getKetoneDao().deleteBuilder().prepare());
        getSyncEventDao().delete(getSyncEventDao().deleteBuilder().prepare());
        getFSFoodDao().delete(getFSFoodDao().deleteBuilder().prepare());
        getExerciseDao().delete(getExerciseDao().deleteBuilder().prepare());
        getMeterDao().delete(getMeterDao().deleteBuilder().prepare());
        getPenDao().delete(getPenDao().deleteBuilder().prepare());
        getGoalDao().delete(getGoalDao().deleteBuilder().prepare());
        getHypoDao().delete(getHypoDao().deleteBuilder().prepare());
        getOrderDao().delete(getOrderDao().deleteBuilder().prepare());
        getConsentDao().delete(getConsentDao().deleteBuilder().prepare());
        getConsentGuardianDataDao().delete(getConsentGuardianDataDao().deleteBuilder().prepare());
        getSelectedDevicesDao().delete(getSelectedDevicesDao().deleteBuilder().prepare());

        getCareProgramsDao().delete(getCareProgramsDao().deleteBuilder().prepare());
        getValidicBiometricMeasurementDao().delete(getValidicBiometricMeasurementDao().deleteBuilder().prepare());
        getValidicFitnessDao().delete(getValidicFitnessDao().deleteBuilder().prepare());
        getValidicNutritionDao().delete(getValidicNutritionDao().deleteBuilder().prepare());
        getValidicRoutineDao().delete(getValidicRoutineDao().deleteBuilder().prepare());
        getValidicWeightDao().delete(getValidicWeightDao().deleteBuilder().prepare());

        getReminderDao().delete(getReminderDao().deleteBuilder().prepare());
        getAdherenceCardDao().delete(getAdherenceCardDao().deleteBuilder().prepare());

        getCgmDao().delete(getCgmDao().deleteBuilder().prepare());
        getCgmCarbsDao().delete(getCgmCarbsDao().deleteBuilder().prepare());
        getCgmExerciseDao().delete(getCgmExerciseDao().deleteBuilder().prepare());
        getCgmHealthDao().delete(getCgmHealthDao().deleteBuilder().prepare());
        getCgmInsulinDao().delete(getCgmInsulinDao().deleteBuilder().prepare());
        getCgmMeterReadingDao().delete(getCgmMeterReadingDao().deleteBuilder().prepare());
        getEgvDao().delete(getEgvDao().deleteBuilder().prepare());
        getBolusDao().delete(getBolusDao().deleteBuilder().prepare());
        getExtendedBolusDao().delete(getExtendedBolusDao().deleteBuilder().prepare());
        getSuspendBasalDao().delete(getSuspendBasalDao().deleteBuilder().prepare());
        getTemporaryBasalDao().delete(getTemporaryBasalDao().deleteBuilder().prepare());
        getScheduledBasalDao().delete(getScheduledBasalDao().deleteBuilder().prepare());
        getInjectionBolusDao().delete(getInjectionBolusDao().deleteBuilder().prepare());
        getInjectionBasalDao().delete(getInjectionBasalDao().deleteBuilder().prepare());
        getPumpReadingDao().delete(getPumpReadingDao().deleteBuilder().prepare());
        getPumpEventDao().delete(getPumpEventDao().deleteBuilder().prepare());
        getPumpAlarmDao().delete(getPumpAlarmDao().deleteBuilder().prepare());
        getPumpDao().delete(getPumpDao().deleteBuilder().prepare());
        getPumpSettingsDao().delete(getPumpSettingsDao().deleteBuilder().prepare());
        getDailyInsulinSummariesDao().delete(getDailyInsulinSummariesDao().deleteBuilder().prepare());

        getStatsHourlyDao().delete(getStatsHourlyDao().deleteBuilder().prepare());
        getStatsWeeklyDao().delete(getStatsWeeklyDao().deleteBuilder().prepare());
        getStatsOverallDao().delete(getStatsOverallDao().deleteBuilder().prepare());

        getPatternsBestDaysDao().delete(getPatternsBestDaysDao().deleteBuilder().prepare());
        getPatternsSummaryStatementsDao().delete(getPatternsSummaryStatementsDao().deleteBuilder().prepare());
        getPatternsTimeOfDaysDao().delete(getPatternsTimeOfDaysDao().deleteBuilder().prepare());

        getWeightsDao().delete(getWeightsDao().deleteBuilder().prepare());
        getBloodPressuresDao().delete(getBloodPressuresDao().deleteBuilder().prepare());
        getA1CsDao().delete(getA1CsDao().deleteBuilder().prepare());
        getInsulinPenAlarmsDao().delete(getInsulinPenAlarmsDao().deleteBuilder().prepare());

        // Clear all components tables
        for (GarvelinDatabaseHelper helper : sComponentHelpers) {
            helper.clearAllData();
        }
    }

    /**
     * Closes the superclass first, then drops the cached DAO fields here and in each component, so
     * later getter calls fetch new DAOs.
     */
    @Override
    public void close() {
        super.close();
        prepareForClosing();
        for (GarvelinDatabaseHelper helper : sComponentHelpers) {
            helper.prepareForClosing();
        }
    }

    /**
     * Passes a null context, so prepareObjectForSaving hands null to the timestamps provider when
     * it works out updatedAt.
     */
    @Override
    public void createOrUpdate(GKObject obj) throws SQLException {
        createOrUpdate(null, obj);
    }

    /**
     * Creates every table group of this helper for a fresh schema. onCreate calls it, and so does
     * the branch of upgrade for old versions below 15. Component tables are created by each
     * component's own createTables.
     */
    @Override
    public void createTables(ConnectionSource connectionSource) throws SQLException {
        createV1Tables(connectionSource);
        createValidicTables(connectionSource);
        createRemindersTables(connectionSource);
        createCgmTables(connectionSource);
        createPumpTables(connectionSource);
        createStatsTables(connectionSource);
    }

    /**
     * Soft-deletes every live GKFatSecretFoodId row for the id through markForDeletion, so each is
     * saved with softDeleted true, a new updatedAt and updatedByClient true. Rows already
     * soft-deleted are not selected or touched again.
     */
    @Override
    public void deleteFoodForIdDiary(Context context, long fatSecretId) throws SQLException {
        final List<GKFatSecretFoodId> list = getFSFoodDao()
                .queryBuilder()
                .where()
                .eq("foodfatsecretid", fatSecretId)
                .and()
                .eq("softDeleted", false)
                .query();

        for (GKFatSecretFoodId fatSecretFood : list) {
            markForDeletion(context, fatSecretFood);
        }
    }

    /**
     * Same selection as the diary variant, but it removes the rows outright with no stamping, and
     * needs no context.
     */
    public void deleteFoodForIdLogbook(long fatSecretId) throws SQLException {
        final List<GKFatSecretFoodId> list = getFSFoodDao()
                .queryBuilder()
                .where()
                .eq("foodfatsecretid", fatSecretId)
                .and()
                .eq("softDeleted", false)
                .query();

        getFSFoodDao().delete(list);
    }

    /**
     * Hard-deletes one object through its type's DAO; unknown types go to every component helper.
     * A SQLException is logged and not thrown, so the caller gets no sign that the delete failed.
     * The first matching instanceof wins, so a type that extends another listed type has to be
     * tested before it.
     */
    @Override
    public void deleteObject(GKObject object) {
        // GKUser objects are returned from untouched; neither this helper nor any component is
        // asked to delete them.
        if (object instanceof GKUser) {
            return;
        }

        try {
            if (object instanceof GKReading) {
                getReadingDao().delete((GKReading) object);
            } else if (object instanceof GKKetone) {
                getKetoneDao().delete((GKKetone) object);
            } else if (object instanceof GKNote) {
                getNoteDao().delete((GKNote) object);
            } else if (object instanceof GKExercise) {
                getExerciseDao().delete((GKExercise) object);
            } else if (object instanceof GKFood) {
                getFoodDao().delete((GKFood) object);
            } else if (object instanceof GKInjectableMedication) {
                getInjectableMedicationDao().delete((GKInjectableMedication) object);
            } else if (object instanceof GKInsulin) {
                getInsulinDao().delete((GKInsulin) object);
            } else if (object instanceof GKOralMedication) {
                getOralMedicationDao().delete((GKOralMedication) object);
            } else if (object instanceof GKOtherMedication) {
                getOtherMedicationDao().delete((GKOtherMedication) object);
            } else if (object instanceof GKGoal) {
                getGoalDao().delete((GKGoal) object);
            } else if (object instanceof GKSyncEvent) {
                getSyncEventDao().delete((GKSyncEvent) object);
            } else if (object instanceof GKMeter) {
                getMeterDao().delete((GKMeter) object);
            } else if (object instanceof GKInsulinPen) {
                getPenDao().delete((GKInsulinPen) object);
            } else if (object instanceof GKFatSecretFoodId) {
                getFSFoodDao().delete((GKFatSecretFoodId) object);
            } else if (object instanceof GKHypoEvent) {
                getHypoDao().delete((GKHypoEvent) object);
            } else if (object instanceof GKOrder) {
                getOrderDao().delete((GKOrder) object);
            } else if (object instanceof GKConsent) {
                getConsentDao().delete((GKConsent) object);
            } else if (object instanceof GKConsentGuardianData) {
                getConsentGuardianDataDao().delete((GKConsentGuardianData) object);
            } else if (object instanceof GKSelectedDevice) {
                getSelectedDevicesDao().delete((GKSelectedDevice) object);
            } else if (object instanceof GKCareProgram) {
                getCareProgramsDao().delete((GKCareProgram) object);
            } else if (object instanceof GKValidicBiometricMeasurement) {
                getValidicBiometricMeasurementDao().delete((GKValidicBiometricMeasurement) object);
            } else if (object instanceof GKValidicFitness) {
                getValidicFitnessDao().delete((GKValidicFitness) object);
            } else if (object instanceof GKValidicNutrition) {
                getValidicNutritionDao().delete((GKValidicNutrition) object);
            } else if (object instanceof GKValidicRoutine) {
                getValidicRoutineDao().delete((GKValidicRoutine) object);
            } else if (object instanceof GKValidicWeight) {
                getValidicWeightDao().delete((GKValidicWeight) object);
            } else if (object instanceof GKReminder) {
                // Reminders are deleted with a where on column _id equal to the guid rather than
                // by passing the entity, so only the guid of the given object matters.
                DeleteBuilder<GKReminder, String> deleteBuilder = getReminderDao().deleteBuilder();
                deleteBuilder.where().eq("_id", object.guid);
                getReminderDao().delete(deleteBuilder.prepare());
            } else if (object instanceof GKAdherenceCard) {
                getAdherenceCardDao().delete((GKAdherenceCard) object);
            } else if (object instanceof GKCgm) {
                getCgmDao().delete((GKCgm) object);
            } else if (object instanceof GKCgmCarbsEvent) {
                getCgmCarbsDao().delete((GKCgmCarbsEvent) object);
            } else if (object instanceof GKCgmExerciseEvent) {
                getCgmExerciseDao().delete((GKCgmExerciseEvent) object);
            } else if (object instanceof GKCgmHealthEvent) {
                getCgmHealthDao().delete((GKCgmHealthEvent) object);
            } else if (object instanceof GKCgmInsulinEvent) {
                getCgmInsulinDao().delete((GKCgmInsulinEvent) object);
            } else if (object instanceof GKCgmMeterReading) {
                getCgmMeterReadingDao().delete((GKCgmMeterReading) object);
            } else if (object instanceof GKEgv) {
                getEgvDao().delete((GKEgv) object);
            } else if (object instanceof GKExtendedBolus) {
                getExtendedBolusDao().delete((GKExtendedBolus) object);
            } else if (object instanceof GKBolus) {
                getBolusDao().delete((GKBolus) object);
            } else if (object instanceof GKSuspendBasal) {
                getSuspendBasalDao().delete((GKSuspendBasal) object);
            } else if (object instanceof GKTemporaryBasal) {
                getTemporaryBasalDao().delete((GKTemporaryBasal) object);
            } else if (object instanceof GKScheduledBasal) {
                getScheduledBasalDao().delete((GKScheduledBasal) object);
            } else if (object instanceof GKInjectionBolus) {
                getInjectionBolusDao().delete((GKInjectionBolus) object);
            } else if (object instanceof GKInjectionBasal) {
                getInjectionBasalDao().delete((GKInjectionBasal) object);
            } else if (object instanceof GKPumpReading) {
                getPumpReadingDao().delete((GKPumpReading) object);
            } else if (object instanceof GKPumpEvent) {
                getPumpEventDao().delete((GKPumpEvent) object);
            } else if (object instanceof GKPumpAlarm) {
                getPumpAlarmDao().delete((GKPumpAlarm) object);
            } else if (object instanceof GKPump) {
                getPumpDao().delete((GKPump) object);
            } else if (object instanceof GKPumpSettings) {
                getPumpSettingsDao().delete((GKPumpSettings) object);
            } else if (object instanceof GKDailyInsulinSummary) {
                getDailyInsulinSummariesDao().delete((GKDailyInsulinSummary) object);
            } else if (object instanceof GKWeight) {
                getWeightsDao().delete((GKWeight) object);
            } else if (object instanceof GKBloodPressure) {
                getBloodPressuresDao().delete((GKBloodPressure) object);
            } else if (object instanceof GKA1C) {
                getA1CsDao().delete((GKA1C) object);
            } else if (object instanceof GKInsulinPenAlarm) {
                getInsulinPenAlarmsDao().delete((GKInsulinPenAlarm) object);
            } else {
                // The loop does not check whether any component handled the object, so an unknown
                // type with no matching component is dropped silently.
                for (GarvelinDatabaseHelper helper : sComponentHelpers) {
                    helper.deleteObject(object);
                }
            }
        } catch (SQLException e) {
            logger.e("Error deleting object", e);
        }
    }

    /**
     * Loads every row of the given patterns class whose dataType equals the argument, then deletes
     * them as one collection. Any other class does nothing.
     */
    public void deletePatternsByType(Class<? extends GKPatternsObjectFromServer> clazz, String dataType) throws SQLException {
        if (GKPatternsBestDays.class.equals(clazz)) {
            getPatternsBestDaysDao().delete(getListForDeletion(getPatternsBestDaysDao(), dataType));
        } else if (GKPatternsSummaryStatements.class.equals(clazz)) {
            getPatternsSummaryStatementsDao().delete(getListForDeletion(getPatternsSummaryStatementsDao(), dataType));
        } else if (GKPatternsTimeOfDay.class.equals(clazz)) {
            getPatternsTimeOfDaysDao().delete(getListForDeletion(getPatternsTimeOfDaysDao(), dataType));
        }
    }

    /**
     * Drops the table of each DAO in getDaos, ignoring errors; building that list creates the DAOs
     * first. upgrade calls this before createTables when the old version is below 15.
     */
    protected void dropAllTables(ConnectionSource connectionSource) throws SQLException {
        for (Dao<? extends GKObject, String> dao : getDaos()) {
            TableUtils.dropTable(connectionSource, dao.getDataClass(), true);
        }
    }

    /**
     * Lazy getter pattern used by all the DAO getters: the first call asks OrmLite's getDao for
     * the class and keeps the result in the field; later calls return that DAO until
     * prepareForClosing, where the field is listed, clears it.
     */
    @Override
    public Dao<GKA1C, String> getA1CsDao() throws SQLException {
        if (a1csDao == null) {
            a1csDao = getDao(GKA1C.class);
        }
        return a1csDao;
    }

    @Override
    public Dao<GKAdherenceCard, String> getAdherenceCardDao() throws SQLException {
        if (adherenceCardDao == null) {
            adherenceCardDao = getDao(GKAdherenceCard.class);
        }
        return adherenceCardDao;
    }

    @Override
    public Dao<GKBloodPressure, String> getBloodPressuresDao() throws SQLException {
        if (bloodPressuresDao == null) {
            bloodPressuresDao = getDao(GKBloodPressure.class);
        }
        return bloodPressuresDao;
    }

    @Override
    public Dao<GKBolus, String> getBolusDao() throws SQLException {
        if (bolusDao == null) {
            bolusDao = getDao(GKBolus.class);
        }
        return bolusDao;
    }

    @Override
    public Dao<GKCareProgram, String> getCareProgramsDao() throws SQLException {
        if (careProgramsDao == null) {
            careProgramsDao = getDao(GKCareProgram.class);
        }
        return careProgramsDao;
    }

    @Override
    public Dao<GKCgmCarbsEvent, String> getCgmCarbsDao() throws SQLException {
        if (cgmCarbsDao == null) {
            cgmCarbsDao = getDao(GKCgmCarbsEvent.class);
        }
        return cgmCarbsDao;
    }

    @Override
    public Dao<GKCgm, String> getCgmDao() throws SQLException {
        if (cgmDao == null) {
            cgmDao = getDao(GKCgm.class);
        }
        return cgmDao;
    }

    @Override
    public Dao<GKCgmExerciseEvent, String> getCgmExerciseDao() throws SQLException {
        if (cgmExerciseDao == null) {
            cgmExerciseDao = getDao(GKCgmExerciseEvent.class);
        }
        return cgmExerciseDao;
    }

    @Override
    public Dao<GKCgmHealthEvent, String> getCgmHealthDao() throws SQLException {
        if (cgmHealthDao == null) {
            cgmHealthDao = getDao(GKCgmHealthEvent.class);
        }
        return cgmHealthDao;
    }

    @Override
    public Dao<GKCgmInsulinEvent, String> getCgmInsulinDao() throws SQLException {
        if (cgmInsulinDao == null) {
            cgmInsulinDao = getDao(GKCgmInsulinEvent.class);
        }
        return cgmInsulinDao;
    }

    @Override
    public Dao<GKCgmMeterReading, String> getCgmMeterReadingDao() throws SQLException {
        if (cgmMeterReadingDao == null) {
            cgmMeterReadingDao = getDao(GKCgmMeterReading.class);
        }
        return cgmMeterReadingDao;
    }

    /**
     * Builds a new list of the seven CGM DAOs on every call. A raw List lets DAOs of different
     * element types share one wildcard list. hasCgmDataInTimespan queries them in this order.
     */
    public List<Dao<? extends GKCgmObject, String>> getCgmObjectDaos() throws SQLException {
        List daos = new ArrayList<>();
        daos.add(getCgmDao());
        daos.add(getEgvDao());
        daos.add(getCgmCarbsDao());
        daos.add(getCgmExerciseDao());
        daos.add(getCgmHealthDao());
        daos.add(getCgmInsulinDao());
        daos.add(getCgmMeterReadingDao());

        return daos;
    }

    @Override
    public Dao<GKConsent, String> getConsentDao() throws SQLException {
        if (consentDao == null) {
            consentDao = getDao(GKConsent.class);
        }
        return consentDao;
    }

    @Override
    public Dao<GKConsentGuardianData, String> getConsentGuardianDataDao() throws SQLException {
        if (consentGuardianDataDao == null) {
            consentGuardianDataDao = getDao(GKConsentGuardianData.class);
        }
        return consentGuardianDataDao;
    }

    @Override
    public Dao<GKDailyInsulinSummary, String> getDailyInsulinSummariesDao() throws SQLException {
        if (dailyInsulinSummariesDao == null) {
            dailyInsulinSummariesDao = getDao(GKDailyInsulinSummary.class);
        }
        return dailyInsulinSummariesDao;
    }

    /**
     * Finds a DAO whose data class equals clazz exactly, first among this helper's DAOs, then by
     * asking each component in turn; null when none matches. A subclass of a listed model does not
     * match its parent's DAO.
     */
    @Override
    public <T extends GKObject> Dao<T, String> getDaoForClass(Class<T> clazz) throws SQLException {
        for (Dao<? extends GKObject, String> dao : getDaos()) {
            if (dao.getDataClass().equals(clazz)) {
                return (Dao<T, String>) dao;
            }
        }

        for (GarvelinDatabaseHelper helper : sComponentHelpers) {
            final Dao<T, String> componentDao = helper.getDaoForClass(clazz);
            if (componentDao != null) {
                return componentDao;
            }
        }

        return null;
    }

    /**
     * This helper keeps no DAOs for classes outside GKObject, so the lookup goes straight to the
     * components and returns null when none supplies one.
     */
    @Override
    public <T> Dao<T, String> getDaoForNonGKObjectClass(Class<T> clazz) throws SQLException {
        for (GarvelinDatabaseHelper helper : sComponentHelpers) {
            final Dao<T, String> componentDao = helper.getDaoForNonGKObjectClass(clazz);
            if (componentDao != null) {
                return componentDao;
            }
        }

        return null;
    }

    /**
     * Picks the device DAO by comparing the event's sourceType string with the SourceType names
     * for meter, CGM device and insulin pen, then returns the first row whose _id equals
     * event.source. Any other source type returns null, as does a missing row.
     */
    @Override
    public GKSyncDevice getDeviceForSyncEvent(GKSyncEvent event) throws SQLException {
        if (event.sourceType.equals(SourceType.BG_METER.toString())) {
            return getMeterDao()
                    .queryBuilder()
                    .where()
                    .eq("_id", event.source)
                    .queryForFirst();
        } else if (event.sourceType.equals(SourceType.CGM_DEVICE.toString())) {
            return getCgmDao()
                    .queryBuilder()
                    .where()
                    .eq("_id", event.source)
                    .queryForFirst();
        } else if (event.sourceType.equals(SourceType.INSULIN_PEN.toString())) {
            return getPenDao()
                    .queryBuilder()
                    .where()
                    .eq("_id", event.source)
                    .queryForFirst();
        }

        return null;
    }

    @Override
    public Dao<GKEgv, String> getEgvDao() throws SQLException {
        if (egvDao == null) {
            egvDao = getDao(GKEgv.class);
        }
        return egvDao;
    }

    /**
     * Returns the live exercise with that guid. Soft-deleted rows are not returned; a miss or a
     * failed query yields null.
     */
    @Override
    public GKExercise getExerciseByGuid(String guid) {
        try {
            return getExerciseDao().queryBuilder()
                    .where()
                    .eq("_id", guid)
                    .and()
                    .eq("softDeleted", false)
                    .queryForFirst();
        } catch (SQLException e) {
            logger.e("queryDatabaseForExercise error", e);
            return null;
        }
    }

    @Override
    public Dao<GKExercise, String> getExerciseDao() throws SQLException {
        if (exerciseDao == null) {
            exerciseDao = getDao(GKExercise.class);
        }
        return exerciseDao;
    }

    @Override
    public Dao<GKExtendedBolus, String> getExtendedBolusDao() throws SQLException {
        if (extendedBolusDao == null) {
            extendedBolusDao = getDao(GKExtendedBolus.class);
        }
        return extendedBolusDao;
    }

    @Override
    public Dao<GKFatSecretFoodId, String> getFSFoodDao() throws SQLException {
        if (fatSecretFoodIdDao == null) {
            fatSecretFoodIdDao = getDao(GKFatSecretFoodId.class);
        }
        return fatSecretFoodIdDao;
    }

    /**
     * Same live-row guid lookup for foods; a SQLException is logged and gives null.
     */
    @Override
    public GKFood getFoodByGuid(String guid) {
        try {
            QueryBuilder<GKFood, String> queryBuilder = getFoodDao().queryBuilder();
            queryBuilder.where().eq("_id", guid).and().eq("softDeleted", false);

            return queryBuilder.queryForFirst();
        } catch (SQLException e) {
            logger.e("queryDatabaseForFood error", e);
            return null;
        }
    }

    @Override
    public Dao<GKFood, String> getFoodDao() throws SQLException {
        if (foodDao == null) {
            foodDao = getDao(GKFood.class);
        }
        return foodDao;
    }

    /**
     * Same live-row guid lookup for medication references. A miss is logged as an error and
     * returns null, and any exception, not only SQLException, is logged and yields null.
     */
    @Override
    public GKMedicationReference getGKMedicationReferenceFromGuid(String guid) {
        try {
            QueryBuilder<GKMedicationReference, String> builder = getMedicationReferenceDao().queryBuilder();
            builder.where()
                    .eq("_id", guid)
                    .and()
                    .eq("softDeleted", false);
            GKMedicationReference medicationReference = builder.queryForFirst();

            if (medicationReference == null) {
                logger.e("GKMedicationReference not found by guid: " + guid);
            }

            return medicationReference;
        } catch (Exception e) {
            logger.e(e.getMessage());
            return null;
        }
    }

    @Override
    public Dao<GKGoal, String> getGoalDao() throws SQLException {
        if (goalDao == null) {
            goalDao = getDao(GKGoal.class);
        }
        return goalDao;
    }

    @Override
    public Dao<GKHypoEvent, String> getHypoDao() throws SQLException {
        if (hypoDao == null) {
            hypoDao = getDao(GKHypoEvent.class);
        }
        return hypoDao;
    }

    @Override
    public Dao<GKInjectableMedication, String> getInjectableMedicationDao() throws SQLException {
        if (injectableMedicationDao == null) {
            injectableMedicationDao = getDao(GKInjectableMedication.class);
        }
        return injectableMedicationDao;
    }

    @Override
    public Dao<GKInjectionBasal, String> getInjectionBasalDao() throws SQLException {
        if (injectionBasalDao == null) {
            injectionBasalDao = getDao(GKInjectionBasal.class);
        }
        return injectionBasalDao;
    }

    @Override
    public Dao<GKInjectionBolus, String> getInjectionBolusDao() throws SQLException {
        if (injectionBolusDao == null) {
            injectionBolusDao = getDao(GKInjectionBolus.class);
        }
        return injectionBolusDao;
    }

    @Override
    public Dao<GKInsulin, String> getInsulinDao() throws SQLException {
        if (insulinDao == null) {
            insulinDao = getDao(GKInsulin.class);
        }
        return insulinDao;
    }

    @Override
    public Dao<GKInsulinPenAlarm, String> getInsulinPenAlarmsDao() throws SQLException {
        if (insulinPenAlarmsDao == null) {
            insulinPenAlarmsDao = getDao(GKInsulinPenAlarm.class);
        }
        return insulinPenAlarmsDao;
    }

    @Override
    public Dao<GKKetone, String> getKetoneDao() throws SQLException {
        if (ketoneDao == null) {
            ketoneDao = getDao(GKKetone.class);
        }
        return ketoneDao;
    }

    /**
     * Loads all rows with the given dataType, soft-deleted or not. deletePatternsByType passes the
     * result to the same DAO's delete.
     */
    public <T extends GKPatternsObjectFromServer> List<T> getListForDeletion(Dao<T, String> tDao, String dataType)
            throws SQLException {

        return tDao.queryBuilder()
                .where()
                .eq("dataType", dataType)
                .query();
    }

    /**
     * Returns the first element of queryMedications, ordered by timestamp ascending, with a where
     * for this live guid built on the injectable medication query builder. Null when the list is
     * empty or the query fails.
     */
    @Override
    public GKMedication getMedicationByGuid(String guid) {
        try {
            List<GKMedication> medications = queryMedications(
                    "timestamp",
                    true,
                    getInjectableMedicationDao()
                            .queryBuilder()
                            .where()
                            .eq("_id", guid)
                            .and()
                            .eq("softDeleted", false)
            );

            if (!medications.isEmpty()) {
                return medications.get(0);
            }
        } catch (SQLException e) {
            logger.e("queryDatabaseForMedication error", e);
        }

        return null;
    }

    @Override
    public Dao<GKMedicationReference, String> getMedicationReferenceDao() throws SQLException {
        if (medicationReferenceDao == null) {
            medicationReferenceDao = getDao(GKMedicationReference.class);
        }

        return medicationReferenceDao;
    }

    @Override
    public Dao<GKMeter, String> getMeterDao() throws SQLException {
        if (meterDao == null) {
            meterDao = getDao(GKMeter.class);
        }
        return meterDao;
    }

    @Override
    public Dao<GKNote, String> getNoteDao() throws SQLException {
        if (noteDao == null) {
            noteDao = getDao(GKNote.class);
        }
        return noteDao;
    }

    @Override
    public Dao<GKOralMedication, String> getOralMedicationDao() throws SQLException {
        if (oralMedicationDao == null) {
            oralMedicationDao = getDao(GKOralMedication.class);
        }
        return oralMedicationDao;
    }

    @Override
    public Dao<GKOrder, String> getOrderDao() throws SQLException {
        if (orderDao == null) {
            orderDao = getDao(GKOrder.class);
        }
        return orderDao;
    }

    @Override
    public Dao<GKOtherMedication, String> getOtherMedicationDao() throws SQLException {
        if (otherMedicationDao == null) {
            otherMedicationDao = getDao(GKOtherMedication.class);
        }
        return otherMedicationDao;
    }

    @Override
    public Dao<GKPatternsBestDays, String> getPatternsBestDaysDao() throws SQLException {
        if (patternsBestDaysDao == null) {
            patternsBestDaysDao = getDao(GKPatternsBestDays.class);
        }
        return patternsBestDaysDao;
    }

    @Override
    public Dao<GKPatternsSummaryStatements, String> getPatternsSummaryStatementsDao() throws SQLException {
        if (patternsSummaryStatementsDao == null) {
            patternsSummaryStatementsDao = getDao(GKPatternsSummaryStatements.class);
        }
        return patternsSummaryStatementsDao;
    }

    @Override
    public Dao<GKPatternsTimeOfDay, String> getPatternsTimeOfDaysDao() throws SQLException {
        if (patternsTimeOfDaysDao == null) {
            patternsTimeOfDaysDao = getDao(GKPatternsTimeOfDay.class);
        }
        return patternsTimeOfDaysDao;
    }

    @Override
    public Dao<GKInsulinPen, String> getPenDao() throws SQLException {
        if (penDao == null) {
            penDao = getDao(GKInsulinPen.class);
        }
        return penDao;
    }

    @Override
    public Dao<GKPumpAlarm, String> getPumpAlarmDao() throws SQLException {
        if (pumpAlarmDao == null) {
            pumpAlarmDao = getDao(GKPumpAlarm.class);
        }
        return pumpAlarmDao;
    }

    @Override
    public Dao<GKPump, String> getPumpDao() throws SQLException {
        if (pumpDao == null) {
            pumpDao = getDao(GKPump.class);
        }
        return pumpDao;
    }

    @Override
    public Dao<GKPumpEvent, String> getPumpEventDao() throws SQLException {
        if (pumpEventDao == null) {
            pumpEventDao = getDao(GKPumpEvent.class);
        }
        return pumpEventDao;
    }

    /**
     * Builds a new list of the thirteen pump DAOs on every call, raw-typed as in getCgmObjectDaos.
     * hasPumpDataInTimespan walks it in this order.
     */
    @Override
    public List<Dao<? extends GKPumpObject, String>> getPumpObjectDaos() throws SQLException {
        List daos = new ArrayList<>();
        daos.add(getExtendedBolusDao());
        daos.add(getBolusDao());
        daos.add(getSuspendBasalDao());
        daos.add(getTemporaryBasalDao());
        daos.add(getScheduledBasalDao());
        daos.add(getInjectionBolusDao());
        daos.add(getInjectionBasalDao());
        daos.add(getPumpReadingDao());
        daos.add(getPumpEventDao());
        daos.add(getPumpAlarmDao());
        daos.add(getPumpDao());
        daos.add(getPumpSettingsDao());
        daos.add(getDailyInsulinSummariesDao());

        return daos;
    }

    @Override
    public Dao<GKPumpReading, String> getPumpReadingDao() throws SQLException {
        if (pumpReadingDao == null) {
            pumpReadingDao = getDao(GKPumpReading.class);
        }
        return pumpReadingDao;
    }

    @Override
    public Dao<GKPumpSettings, String> getPumpSettingsDao() throws SQLException {
        if (pumpSettingsDao == null) {
            pumpSettingsDao = getDao(GKPumpSettings.class);
        }
        return pumpSettingsDao;
    }

    @Override
    public Dao<GKReading, String> getReadingDao() throws SQLException {
        if (readingDao == null) {
            readingDao = getDao(GKReading.class);
        }
        return readingDao;
    }

    @Override
    public Dao<GKReminder, String> getReminderDao() throws SQLException {
        if (reminderDao == null) {
            reminderDao = getDao(GKReminder.class);
        }
        return reminderDao;
    }

    @Override
    public Dao<GKScheduledBasal, String> getScheduledBasalDao() throws SQLException {
        if (scheduledBasalDao == null) {
            scheduledBasalDao = getDao(GKScheduledBasal.class);
        }
        return scheduledBasalDao;
    }

    @Override
    public Dao<GKSelectedDevice, String> getSelectedDevicesDao() throws SQLException {
        if (selectedDevicesDao == null) {
            selectedDevicesDao = getDao(GKSelectedDevice.class);
        }
        return selectedDevicesDao;
    }

    /**
     * Exact-class lookup over getStatsDaos; null when no entry matches.
     */
    public <T extends GKStatsObjectFromServer> Dao<T, String> getStatsDaoForClass(Class<T> clazz) throws SQLException {
        for (Dao<? extends GKStatsObjectFromServer, String> dao : getStatsDaos()) {
            if (dao.getDataClass().equals(clazz)) {
                return (Dao<T, String>) dao;
            }
        }

        return null;
    }

    @Override
    public Dao<GKStatsHourly, String> getStatsHourlyDao() throws SQLException {
        if (statsHourlyDao == null) {
            statsHourlyDao = getDao(GKStatsHourly.class);
        }
        return statsHourlyDao;
    }

    @Override
    public Dao<GKStatsOverall, String> getStatsOverallDao() throws SQLException {
        if (statsOverallDao == null) {
            statsOverallDao = getDao(GKStatsOverall.class);
        }
        return statsOverallDao;
    }

    @Override
    public Dao<GKStatsWeekly, String> getStatsWeeklyDao() throws SQLException {
        if (statsWeeklyDao == null) {
            statsWeeklyDao = getDao(GKStatsWeekly.class);
        }
        return statsWeeklyDao;
    }

    @Override
    public Dao<GKSuspendBasal, String> getSuspendBasalDao() throws SQLException {
        if (suspendBasalDao == null) {
            suspendBasalDao = getDao(GKSuspendBasal.class);
        }
        return suspendBasalDao;
    }

    @Override
    public Dao<GKSyncEvent, String> getSyncEventDao() throws SQLException {
        if (syncDao == null) {
            syncDao = getDao(GKSyncEvent.class);
        }
        return syncDao;
    }

    @Override
    public Dao<GKTemporaryBasal, String> getTemporaryBasalDao() throws SQLException {
        if (temporaryBasalDao == null) {
            temporaryBasalDao = getDao(GKTemporaryBasal.class);
        }
        return temporaryBasalDao;
    }

    @Override
    public Dao<GKValidicBiometricMeasurement, String> getValidicBiometricMeasurementDao() throws SQLException {
        if (validicBiometricMeasurementDao == null) {
            validicBiometricMeasurementDao = getDao(GKValidicBiometricMeasurement.class);
        }
        return validicBiometricMeasurementDao;
    }

    @Override
    public Dao<GKValidicFitness, String> getValidicFitnessDao() throws SQLException {
        if (validicFitnessDao == null) {
            validicFitnessDao = getDao(GKValidicFitness.class);
        }
        return validicFitnessDao;
    }

    @Override
    public Dao<GKValidicNutrition, String> getValidicNutritionDao() throws SQLException {
        if (validicNutritionDao == null) {
            validicNutritionDao = getDao(GKValidicNutrition.class);
        }
        return validicNutritionDao;
    }

    @Override
    public Dao<GKValidicRoutine, String> getValidicRoutineDao() throws SQLException {
        if (validicRoutineDao == null) {
            validicRoutineDao = getDao(GKValidicRoutine.class);
        }
        return validicRoutineDao;
    }

    @Override
    public Dao<GKValidicWeight, String> getValidicWeightDao() throws SQLException {
        if (validicWeightDao == null) {
            validicWeightDao = getDao(GKValidicWeight.class);
        }
        return validicWeightDao;
    }

    @Override
    public Dao<GKWeight, String> getWeightsDao() throws SQLException {
        if (weightsDao == null) {
            weightsDao = getDao(GKWeight.class);
        }
        return weightsDao;
    }

    /**
     * True if any of the listed tables has a live row, or if hasPumpInsulinData finds one. The ||
     * chain stops at the first hit. A SQLException leaves the result false.
     */
    @Override
    public boolean hasAddEventData() {
        boolean addEventData = false;

        try {
            addEventData = hasData(getInsulinDao()) ||
                    hasData(getFoodDao()) ||
                    hasData(getExerciseDao()) ||
                    hasData(getInjectableMedicationDao()) ||
                    hasData(getOtherMedicationDao()) ||
                    hasData(getOralMedicationDao()) ||
                    hasData(getNoteDao()) ||
                    hasData(getWeightsDao()) ||
                    hasData(getValidicWeightDao()) ||
                    hasData(getBloodPressuresDao()) ||
                    hasPumpInsulinData();

        } catch (SQLException e) {
            // Swallow
        }

        return addEventData;
    }

    /**
     * Checks meter readings, then pump readings, then ketones, stopping at the first table with a
     * live row. A SQLException is printed and the value found before it, false by then, is
     * returned.
     */
    @Override
    public boolean hasBgData() {
        boolean bgData = false;
        try {
            bgData = hasData(getReadingDao());
            if (!bgData) {
                bgData = hasData(getPumpReadingDao());
            }
            if (!bgData) {
                bgData = hasData(getKetoneDao());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bgData;
    }

    /**
     * True if blood pressure rows or GKValidicBiometricMeasurement rows are live; an error is
     * printed and the result stays false.
     */
    @Override
    public boolean hasBloodPressureData() {
        boolean bloodPressureData = false;
        try {
            bloodPressureData = hasData(getBloodPressuresDao()) ||
                    hasData(getValidicBiometricMeasurementDao());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return bloodPressureData;
    }

    /**
     * CGM device rows are checked first, then EGV rows; an error is printed and the value found so
     * far is returned.
     */
    @Override
    public boolean hasCgmData() {
        boolean cgmData = false;
        try {
            cgmData = hasData(getCgmDao());
            if (!cgmData) {
                cgmData = hasData(getEgvDao());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return cgmData;
    }

    /**
     * Returns true at the first CGM table holding a live row whose displayTime lies between
     * startTime and endTime, both bounds included since SQL BETWEEN is inclusive. Unlike most of
     * the has methods, a SQLException is thrown to the caller.
     */
    @Override
    public boolean hasCgmDataInTimespan(Date startTime, Date endTime) throws SQLException {
        final List<Dao<? extends GKCgmObject, String>> daos = getCgmObjectDaos();
        for (Dao<? extends GKCgmObject, String> dao : daos) {
            List<? extends GKCgmObject> objects = dao.queryBuilder()
                    .limit(1L)
                    .where()
                    .eq("softDeleted", false)
                    .and()
                    .between("displayTime", startTime, endTime)
                    .query();

            if (!objects.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Exercise, GKValidicRoutine or GKValidicFitness rows count; errors are swallowed and leave
     * false.
     */
    @Override
    public boolean hasExerciseData() {
        boolean exerciseData = false;

        try {
            exerciseData =
                    hasData(getExerciseDao()) ||
                            hasData(getValidicRoutineDao()) ||
                            hasData(getValidicFitnessDao());
        } catch (SQLException e) {
            // Swallow
        }

        return exerciseData;
    }

    /**
     * True when at least one live GKFatSecretFoodId row has this id. Every matching row is loaded
     * and counted, with no limit.
     */
    @Override
    public boolean hasFSFood(long fatSecretId) throws SQLException {
        return getFSFoodDao()
                .queryBuilder()
                .where().eq("foodfatsecretid", fatSecretId)
                .and().eq("softDeleted", false)
                .query().size() > 0;
    }

    /**
     * Carbs events and both bolus tables count as food data as well as food rows; errors leave
     * false.
     */
    @Override
    public boolean hasFoodData() {
        boolean foodData = false;
        try {
            foodData = hasData(getFoodDao()) ||
                    hasData(getCgmCarbsDao()) ||
                    hasData(getBolusDao()) ||
                    hasData(getExtendedBolusDao());
        } catch (SQLException e) {
            // Swallow
        }

        return foodData;
    }

    /**
     * Any live insulin row counts, whatever its deviceDelivered value; a failure gives false.
     */
    @Override
    public boolean hasInsulinData() {
        boolean insulinData;

        try {
            insulinData = hasData(getInsulinDao());
        } catch (SQLException e) {
            insulinData = false;
        }

        return insulinData;
    }

    /**
     * Live insulin rows with deviceDelivered false; a failure gives false.
     */
    @Override
    public boolean hasManualInsulinData() {
        boolean manualInsulinData = false;
        try {
            manualInsulinData = hasInsulinData(false);
        } catch (SQLException e) {
            // Swallow
        }

        return manualInsulinData;
    }

    /**
     * Live insulin rows with deviceDelivered true; a failure gives false.
     */
    @Override
    public boolean hasPenInsulinData() {
        boolean penInsulinData;
        try {
            penInsulinData = hasInsulinData(true);
        } catch (SQLException e) {
            penInsulinData = false;
        }
        return penInsulinData;
    }

    /**
     * Shared query for the two methods above: at most one live insulin row whose deviceDelivered
     * equals the flag.
     */
    private boolean hasInsulinData(boolean deliveredByExternal) throws SQLException {
        return !getInsulinDao()
                .queryBuilder()
                .limit(1L)
                .where()
                .eq("softDeleted", false)
                .and()
                .eq("deviceDelivered", deliveredByExternal)
                .query().isEmpty();
    }

    /**
     * Same as the CGM version, over the pump DAOs, testing pumpTimestamp within the inclusive
     * range and throwing SQLException to the caller.
     */
    @Override
    public boolean hasPumpDataInTimespan(Date startTime, Date endTime) throws SQLException {
        final List<Dao<? extends GKPumpObject, String>> daos = getPumpObjectDaos();
        for (Dao<? extends GKPumpObject, String> dao : daos) {
            List<? extends GKPumpObject> objects = dao.queryBuilder()
                    .limit(1L)
                    .where()
                    .eq("softDeleted", false)
                    .and()
                    .between("pumpTimestamp", startTime, endTime)
                    .query();

            if (!objects.isEmpty()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Daily summaries, then scheduled, temporary and suspend basal, then bolus and extended bolus,
     * stopping at the first live row; errors leave false. hasAddEventData also relies on this.
     */
    @Override
    public boolean hasPumpInsulinData() {
        boolean insulinData = false;

        try {
            insulinData = hasData(getDailyInsulinSummariesDao()) ||
                    hasData(getScheduledBasalDao()) ||
                    hasData(getTemporaryBasalDao()) ||
                    hasData(getSuspendBasalDao()) ||
                    hasData(getBolusDao()) ||
                    hasData(getExtendedBolusDao());
        } catch (SQLException e) {
            // Swallow
        }

        return insulinData;
    }

    /**
     * Blood glucose data through hasBgData, or CGM data if there is none.
     */
    @Override
    public boolean hasReadingData() {
        return hasBgData() || hasCgmData();
    }

    /**
     * Live GKValidicBiometricMeasurement rows; an error is printed and gives false.
     */
    @Override
    public boolean hasValidicBiometricData() {
        boolean validicBiometricData = false;

        try {
            validicBiometricData = hasData(getValidicBiometricMeasurementDao());
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return validicBiometricData;
    }

    /**
     * Own weight rows or GKValidicWeight rows; errors leave false.
     */
    @Override
    public boolean hasWeightData() {
        boolean weightData = false;

        try {
            weightData = hasData(getWeightsDao()) || hasData(getValidicWeightDao());
        } catch (SQLException e) {
            // Swallow
        }

        return weightData;
    }

    /**
     * Loads every row whose softDeleted is not true from each listed table before any write, then
     * hands each list with its DAO to a DaoBatchMarkDeletedTask bound to this helper, and finally
     * lets each component helper do the same for its tables. Any exception stops the sequence
     * where it occurs, with earlier tables already processed.
     */
    @Override
    public void markAllAsDeleted(Context context) throws Exception {
        List<GKReading> readings =
                getReadingDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKKetone> ketones =
                getKetoneDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKNote> notes =
                getNoteDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKExercise> exercises =
                getExerciseDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKFood> foods =
                getFoodDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKInjectableMedication> injectables =
                getInjectableMedicationDao().queryBuilder().where().ne("softDeleted", true)
                        .query();

        List<GKInsulin> insulins =
                getInsulinDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKOralMedication> orals =
                getOralMedicationDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKOtherMedication> others =
                getOtherMedicationDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKGoal> goals =
                getGoalDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKSyncEvent> syncEvents =
                getSyncEventDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKFatSecretFoodId> fatSecretFoodIds =
                getFSFoodDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKMeter> meters =
                getMeterDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKInsulinPen> pens =
                getPenDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKHypoEvent> hypoEvents =
                getHypoDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKOrder> orders =
                getOrderDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKConsent> consents =
                getConsentDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKConsentGuardianData> consentGuardianData =
                getConsentGuardianDataDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKSelectedDevice> selectedDevices =
                getSelectedDevicesDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCareProgram> careProgramList =
                getCareProgramsDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKValidicBiometricMeasurement> validicBiometricMeasurementList =
                getValidicBiometricMeasurementDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKValidicFitness> validicFitnessList =
                getValidicFitnessDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKValidicNutrition> validicNutritionList =
                getValidicNutritionDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKValidicRoutine> validicRoutineList =
                getValidicRoutineDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKValidicWeight> validicWeightList =
                getValidicWeightDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKReminder> reminders =
                getReminderDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKAdherenceCard> adherenceCards =
                getAdherenceCardDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCgm> cgms =
                getCgmDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCgmCarbsEvent> cgmCarbsEvents =
                getCgmCarbsDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCgmExerciseEvent> cgmExerciseEvents =
                getCgmExerciseDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCgmHealthEvent> cgmHealthEvents =
                getCgmHealthDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCgmInsulinEvent> cgmInsulinEvents =
                getCgmInsulinDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKCgmMeterReading> cgmMeterReadingEvents =
                getCgmMeterReadingDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKEgv> egv =
                getEgvDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKBolus> bolus =
                getBolusDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKExtendedBolus> extendedBolus =
                getExtendedBolusDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKSuspendBasal> suspendBasal =
                getSuspendBasalDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKTemporaryBasal> temporaryBasal =
                getTemporaryBasalDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKScheduledBasal> scheduledBasal =
                getScheduledBasalDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKInjectionBolus> injectionBolus =
                getInjectionBolusDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKInjectionBasal> injectionBasal =
                getInjectionBasalDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKPumpReading> pumpReading =
                getPumpReadingDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKPumpEvent> pumpEvent =
                getPumpEventDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKPumpAlarm> pumpAlarm =
                getPumpAlarmDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKPump> pump =
                getPumpDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKPumpSettings> pumpSettings =
                getPumpSettingsDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKDailyInsulinSummary> dailyInsulinSummary =
                getDailyInsulinSummariesDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKWeight> weight =
                getWeightsDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKBloodPressure> bloodPressure =
                getBloodPressuresDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKA1C> a1c =
                getA1CsDao().queryBuilder().where().ne("softDeleted", true).query();

        List<GKInsulinPenAlarm> insulinPenAlarms =
                getInsulinPenAlarmsDao().queryBuilder().where().ne("softDeleted", true).query();

        // Writing starts only after all the queries above have finished, so each list reflects the
        // state before any table was marked.
        new DaoBatchMarkDeletedTask<GKReading>(this).run(context, getReadingDao(), readings);
        new DaoBatchMarkDeletedTask<GKKetone>(this).run(context, getKetoneDao(), ketones);
        new DaoBatchMarkDeletedTask<GKNote>(this).run(context, getNoteDao(), notes);
        new DaoBatchMarkDeletedTask<GKFood>(this).run(context, getFoodDao(), foods);
        new DaoBatchMarkDeletedTask<GKExercise>(this).run(context, getExerciseDao(), exercises);
        new DaoBatchMarkDeletedTask<GKInjectableMedication>(this).run(context, getInjectableMedicationDao(),
                injectables);
        new DaoBatchMarkDeletedTask<GKInsulin>(this).run(context, getInsulinDao(), insulins);
        new DaoBatchMarkDeletedTask<GKOralMedication>(this).run(context, getOralMedicationDao(), orals);
        new DaoBatchMarkDeletedTask<GKOtherMedication>(this).run(context, getOtherMedicationDao(), others);

        new DaoBatchMarkDeletedTask<GKMeter>(this).run(context, getMeterDao(), meters);
        new DaoBatchMarkDeletedTask<GKInsulinPen>(this).run(context, getPenDao(), pens);
        new DaoBatchMarkDeletedTask<GKSyncEvent>(this).run(context, getSyncEventDao(), syncEvents);
        new DaoBatchMarkDeletedTask<GKFatSecretFoodId>(this).run(context, getFSFoodDao(), fatSecretFoodIds);
        new DaoBatchMarkDeletedTask<GKGoal>(this).run(context, getGoalDao(), goals);
        new DaoBatchMarkDeletedTask<GKHypoEvent>(this).run(context, getHypoDao(), hypoEvents);
        new DaoBatchMarkDeletedTask<GKOrder>(this).run(context, getOrderDao(), orders);
        new DaoBatchMarkDeletedTask<GKConsent>(this).run(context, getConsentDao(), consents);
        new DaoBatchMarkDeletedTask<GKConsentGuardianData>(this).run(context, getConsentGuardianDataDao(), consentGuardianData);
        new DaoBatchMarkDeletedTask<GKSelectedDevice>(this).run(context, getSelectedDevicesDao(), selectedDevices);
        new DaoBatchMarkDeletedTask<GKCareProgram>(this).run(context, getCareProgramsDao(), careProgramList);
        new DaoBatchMarkDeletedTask<GKValidicBiometricMeasurement>(this).run(context, getValidicBiometricMeasurementDao(), validicBiometricMeasurementList);
        new DaoBatchMarkDeletedTask<GKValidicFitness>(this).run(context, getValidicFitnessDao(), validicFitnessList);
        new DaoBatchMarkDeletedTask<GKValidicNutrition>(this).run(context, getValidicNutritionDao(), validicNutritionList);
        new DaoBatchMarkDeletedTask<GKValidicRoutine>(this).run(context, getValidicRoutineDao(), validicRoutineList);
        new DaoBatchMarkDeletedTask<GKValidicWeight>(this).run(context, getValidicWeightDao(), validicWeightList);
        new DaoBatchMarkDeletedTask<GKReminder>(this).run(context, getReminderDao(), reminders);
        new DaoBatchMarkDeletedTask<GKAdherenceCard>(this).run(context, getAdherenceCardDao(), adherenceCards);
        new DaoBatchMarkDeletedTask<GKCgm>(this).run(context, getCgmDao(), cgms);
        new DaoBatchMarkDeletedTask<GKCgmCarbsEvent>(this).run(context, getCgmCarbsDao(), cgmCarbsEvents);
        new DaoBatchMarkDeletedTask<GKCgmExerciseEvent>(this).run(context, getCgmExerciseDao(), cgmExerciseEvents);
        new DaoBatchMarkDeletedTask<GKCgmHealthEvent>(this).run(context, getCgmHealthDao(), cgmHealthEvents);
        new DaoBatchMarkDeletedTask<GKCgmInsulinEvent>(this).run(context, getCgmInsulinDao(), cgmInsulinEvents);
        new DaoBatchMarkDeletedTask<GKCgmMeterReading>(this).run(context, getCgmMeterReadingDao(), cgmMeterReadingEvents);
        new DaoBatchMarkDeletedTask<GKEgv>(this).run(context, getEgvDao(), egv);
        new DaoBatchMarkDeletedTask<GKBolus>(this).run(context, getBolusDao(), bolus);
        new DaoBatchMarkDeletedTask<GKExtendedBolus>(this).run(context, getExtendedBolusDao(), extendedBolus);
        new DaoBatchMarkDeletedTask<GKSuspendBasal>(this).run(context, getSuspendBasalDao(), suspendBasal);
        new DaoBatchMarkDeletedTask<GKTemporaryBasal>(this).run(context, getTemporaryBasalDao(), temporaryBasal);
        new DaoBatchMarkDeletedTask<GKScheduledBasal>(this).run(context, getScheduledBasalDao(), scheduledBasal);
        new DaoBatchMarkDeletedTask<GKInjectionBolus>(this).run(context, getInjectionBolusDao(), injectionBolus);
        new DaoBatchMarkDeletedTask<GKInjectionBasal>(this).run(context, getInjectionBasalDao(), injectionBasal);
        new DaoBatchMarkDeletedTask<GKPumpReading>(this).run(context, getPumpReadingDao(), pumpReading);
        new DaoBatchMarkDeletedTask<GKPumpEvent>(this).run(context, getPumpEventDao(), pumpEvent);
        new DaoBatchMarkDeletedTask<GKPumpAlarm>(this).run(context, getPumpAlarmDao(), pumpAlarm);
        new DaoBatchMarkDeletedTask<GKPump>(this).run(context, getPumpDao(), pump);
        new DaoBatchMarkDeletedTask<GKPumpSettings>(this).run(context, getPumpSettingsDao(), pumpSettings);
        new DaoBatchMarkDeletedTask<GKDailyInsulinSummary>(this).run(context, getDailyInsulinSummariesDao(), dailyInsulinSummary);
        new DaoBatchMarkDeletedTask<GKWeight>(this).run(context, getWeightsDao(), weight);
        new DaoBatchMarkDeletedTask<GKBloodPressure>(this).run(context, getBloodPressuresDao(), bloodPressure);
        new DaoBatchMarkDeletedTask<GKA1C>(this).run(context, getA1CsDao(), a1c);
        new DaoBatchMarkDeletedTask<GKInsulinPenAlarm>(this).run(context, getInsulinPenAlarmsDao(), insulinPenAlarms);

        for (GarvelinDatabaseHelper helper : sComponentHelpers) {
            helper.markAllAsDeleted(context);
        }
    }

    /**
     * Saves again every row of clazz whose column equals columnValue with the given
     * updatedByClient flag, which also stamps a new updatedAt from this helper's context. clazz
     * has to resolve through getDaoForClass, here or in a component, or queryBuilder is called on
     * null.
     */
    @Override
    public <T extends GKObject> void markAsUpdatedByClient(Class<T> clazz, String fieldName, Object columnValue,
                                                           final boolean updatedByClient) throws SQLException {

        final List<T> queryResult =
                getDaoForClass(clazz).queryBuilder().where().eq(fieldName, columnValue).query();

        for (T obj : queryResult) {
            createOrUpdate(context, obj, updatedByClient);
        }
    }

    /**
     * Soft delete: sets softDeleted and saves through the normal path, giving the row a new
     * updatedAt and updatedByClient true; the row stays in its table. The flag stays set on the
     * passed object even if the save throws.
     */
    @Override
    public void markForDeletion(Context context, GKObject object) throws SQLException {
        object.softDeleted = true;
        createOrUpdate(context, object);
    }

    /**
     * Called by the superclass for a new database file: creates this helper's tables, then each
     * registered component's. A SQLException is logged and not rethrown, so a failure leaves the
     * remaining tables, component tables included, uncreated.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            createTables(connectionSource);
            for (GarvelinDatabaseHelper helper : sComponentHelpers) {
                helper.createTables(connectionSource);
            }
        } catch (SQLException e) {
            logger.e("Unable to create database tables.", e);
        }
    }

    /**
     * Runs the upgrade handler's identifyUser first, then this helper's version steps, then each
     * component's upgrade with the same old and new versions.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                          int newVersion) {

        upgradeHandler.identifyUser(context);

        upgrade(database, connectionSource, oldVersion, newVersion);

        for (GarvelinDatabaseHelper helper : sComponentHelpers) {
            helper.upgrade(database, connectionSource, oldVersion, newVersion);
        }
    }

    /**
     * Undoes one device sync found by its syncTimestamp. It rewinds the device's next-index
     * counters to their saved last values, then hard-deletes that sync's rows in each listed
     * class, ending with the sync event itself.
     */
    @Override
    public void purgeDeviceSync(String syncTimestamp, Runnable onFinished) throws SQLException {
        final GKSyncEvent event = getSyncEventDao()
                .queryBuilder()
                .where().eq("syncTimestamp", syncTimestamp)
                .queryForFirst();

        // With no event for that timestamp the method logs and returns, and onFinished is not
        // called.
        if (event == null) {
            logger.e("Nothing to purge");
            return;
        }

        // Insulin pens and unmatched source types get no counter rewind, and a missing device is
        // only logged; the purge goes on in both cases.
        final GKSyncDevice device = getDeviceForSyncEvent(event);
        if (device == null) {
            logger.e("Couldn't find sync device associated with event: " + event.source);
        } else if (device instanceof GKMeter) {
            GKMeter meter = (GKMeter) device;
            logger.d("Reverting GKMeter " + meter.guid + " old: " + meter.nextReadingIndex + ", new: " + meter.lastNextReadingIndex);
            // Example: a meter with lastNextReadingIndex 120 and nextReadingIndex 150 is set back
            // to 120 and saved with a new updatedAt.
            meter.nextReadingIndex = meter.lastNextReadingIndex;
            createOrUpdate(context, meter);
        } else if (device instanceof GKCgm) {
            GKCgm cgm = (GKCgm) device;
            logger.d("Reverting GKCgm " + cgm.guid + " old: " + cgm.nextEgvIndex + ", new: " + cgm.lastNextEgvIndex);
            // A CGM keeps three counters, for EGVs, events and readings, and each is set back to
            // its saved last value before one save.
            cgm.nextEgvIndex = cgm.lastNextEgvIndex;
            cgm.nextEventIndex = cgm.lastNextEventIndex;
            cgm.nextReadingIndex = cgm.lastNextReadingIndex;
            createOrUpdate(context, cgm);
        }

        // All hypo events are loaded, soft-deleted ones too, and passed to each class's delete. In
        // this list only GKReading enters the hypo detachment branch of deleteForSyncEvent.
        List<GKHypoEvent> hypoEvents = getHypoDao().queryForAll();

        // GKSyncEvent comes last, so the event row is kept until every class tied to its timestamp
        // has been purged. A SQLException in any class stops the loop and skips onFinished.
        final List<Class<? extends GKObject>> objectClassesToDeleteFor = Arrays.asList(
                GKReading.class,
                GKFood.class,
                GKInjectableMedication.class,
                GKOralMedication.class,
                GKInsulin.class,
                GKOtherMedication.class,
                GKEgv.class,
                GKCgmCarbsEvent.class,
                GKCgmExerciseEvent.class,
                GKCgmHealthEvent.class,
                GKCgmInsulinEvent.class,
                GKCgmMeterReading.class,
                GKSyncEvent.class
        );

        // Go through each class and delete all objects related to event
        for (Class clazz : objectClassesToDeleteFor) {
            deleteForSyncEvent(event, clazz, hypoEvents);
        }

        // onFinished runs once the purge above has taken place, whatever the device type.
        onFinished.run();
    }

    /**
     * Runs the same ordering and where on the injectable, insulin, oral and other medication
     * tables and concatenates the results in that order, so ordering holds only within each
     * table's block. Example: ordering by timestamp ascending with injectables at times 5 and 9
     * and an insulin at 3 returns 5, 9, 3. A null column adds no ORDER BY and a null where adds no
     * filter.
     */
    @Override
    public List<GKMedication> queryMedications(final String orderByColumnName, boolean ascending,
     Where<? extends GKMedication, String> where)
            throws SQLException {
        List<GKMedication> medicationList = new ArrayList<>();

        // Raw QueryBuilder types let the four differently typed builders share one list.
        List<QueryBuilder> queries = Arrays.asList(
                getInjectableMedicationDao().queryBuilder(),
                getInsulinDao().queryBuilder(),
                getOralMedicationDao().queryBuilder(),
                getOtherMedicationDao().queryBuilder()
        );

        for (QueryBuilder queryBuilder : queries) {
            if (orderByColumnName != null) {
                queryBuilder.orderBy(orderByColumnName, ascending);
            }

            if (where != null) {
                // The where is reused as its SQL statement text, added raw to each builder.
                queryBuilder.where().raw(where.getStatement());
            }

            medicationList.addAll(queryBuilder.query());
        }

        return medicationList;
    }

    /**
     * Applies the schema and data steps for each threshold the old version is below, in rising
     * order, so a database at version 47 runs the blocks for below 48 through below 53. Versions
     * below 15 drop and rebuild the schema instead of running the blocks up to 25, while the
     * blocks from 28 onward run for every old version under their threshold. All steps share one
     * try, so a SQLException in any of them is logged and every later step is skipped.
     */
    @Override
    public void upgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
                        int newVersion) {

        try {
            // Oldest schemas: clears stored preferences, drops the tables listed by getDaos and
            // recreates all of this helper's tables from the current models.
            if (oldVersion < 15) {
                upgradeHandler.clearPreferences(context);
                dropAllTables(connectionSource);
                createTables(connectionSource);
            } else {
                if (oldVersion < 16) {
                    // Stats tables are created from the current classes, and meters and cgm gain a
                    // lastSyncTimestamp column.
                    createStatsTables(connectionSource);
                    getMeterDao().executeRaw("ALTER TABLE 'meters' ADD COLUMN lastSyncTimestamp DATE_LONG;");
                    getCgmDao().executeRaw("ALTER TABLE 'cgm' ADD COLUMN lastSyncTimestamp DATE_LONG;");
                }

                if (oldVersion < 17) {
                    // Only a version 16 database has the patterns table without emoji; for older
                    // ones the step for below 16 has just created it from the current class.
                    if (oldVersion == 16) {
                        getPatternsSummaryStatementsDao().executeRaw("ALTER TABLE 'GKPatternsSummaryStatements' ADD COLUMN emoji STRING;");
                    }
                }

                if (oldVersion < 19) {
                    // Adds the medication reference table, medicationGuid and medicationReference
                    // columns on adherence cards and the four medication tables, and
                    // manuallyEnteredText flags defaulting to 0 on the entry tables.
                    TableUtils.createTable(connectionSource, GKMedicationReference.class);
                    getAdherenceCardDao().executeRaw("ALTER TABLE 'adherence_cards' ADD COLUMN medicationGuid STRING;");
                    getAdherenceCardDao().executeRaw("ALTER TABLE 'adherence_cards' ADD COLUMN medicationReference medication_reference");
                    getInjectableMedicationDao().executeRaw("ALTER TABLE 'injectable_medications' ADD COLUMN medicationGuid STRING;");
                    getInjectableMedicationDao().executeRaw("ALTER TABLE 'injectable_medications' ADD COLUMN medicationReference medication_reference");
                    getInsulinDao().executeRaw("ALTER TABLE 'insulins' ADD COLUMN medicationGuid STRING;");
                    getInsulinDao().executeRaw("ALTER TABLE 'insulins' ADD COLUMN medicationReference medication_reference");
                    getOralMedicationDao().executeRaw("ALTER TABLE 'oral_medications' ADD COLUMN medicationGuid STRING;");
                    getOralMedicationDao().executeRaw("ALTER TABLE 'oral_medications' ADD COLUMN medicationReference medication_reference");
                    getOtherMedicationDao().executeRaw("ALTER TABLE 'other_medications' ADD COLUMN medicationGuid STRING;");
                    getOtherMedicationDao().executeRaw("ALTER TABLE 'other_medications' ADD COLUMN medicationReference medication_reference");

                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getInjectableMedicationDao().executeRaw("ALTER TABLE 'injectable_medications' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getInsulinDao().executeRaw("ALTER TABLE 'insulins' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getOralMedicationDao().executeRaw("ALTER TABLE 'oral_medications' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getOtherMedicationDao().executeRaw("ALTER TABLE 'other_medications' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getExerciseDao().executeRaw("ALTER TABLE 'exercises' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getNoteDao().executeRaw("ALTER TABLE 'notes' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                    getAdherenceCardDao().executeRaw("ALTER TABLE 'adherence_cards' ADD COLUMN manuallyEnteredText BOOL DEFAULT 0;");
                }

                if (oldVersion < 20) {
                    // Rebuilds three pump tables and removes their sync params, and empties the
                    // medication reference table.
                    recreateTableAndServerSync(connectionSource, GKPumpSettings.class);
                    recreateTableAndServerSync(connectionSource, GKScheduledBasal.class);
                    recreateTableAndServerSync(connectionSource, GKExtendedBolus.class);
                    recreateTable(connectionSource, GKMedicationReference.class);
                }

                if (oldVersion < 22) {
                    // Device tables gain referenceDeviceId.
                    getMeterDao().executeRaw("ALTER TABLE 'meters' ADD COLUMN referenceDeviceId STRING;");
                    getPumpDao().executeRaw("ALTER TABLE 'pumps' ADD COLUMN referenceDeviceId STRING;");
                    getCgmDao().executeRaw("ALTER TABLE 'cgm' ADD COLUMN referenceDeviceId STRING;");
                }

                if (oldVersion < 23) {
                    // Devices already stored get activelyUploaded set to 1 by the column default.
                    getMeterDao().executeRaw("ALTER TABLE 'meters' ADD COLUMN activelyUploaded BOOL DEFAULT 1;");
                    getPumpDao().executeRaw("ALTER TABLE 'pumps' ADD COLUMN activelyUploaded BOOL DEFAULT 1;");
                    getCgmDao().executeRaw("ALTER TABLE 'cgm' ADD COLUMN activelyUploaded BOOL DEFAULT 1;");
                }

                if (oldVersion < 24) {
                    // Food rows gain serving fields; existing rows get one serving and a NULL
                    // quantity.
                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN numberOfServings INTEGER DEFAULT 1;");
                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN servingQuantity FLOAT DEFAULT NULL;");
                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN servingUnit STRING;");
                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN imageUrl STRING;");
                }

                if (oldVersion < 25) {
                    if (oldVersion >= 19) {
                        // This table was not created before version 19
                        getMedicationReferenceDao().executeRaw("ALTER TABLE 'medication_reference' ADD COLUMN softDeleted BOOL DEFAULT 0;");
                    }

                    // Foods then gain source, externalId and locale columns in the same block.
                    upgradeHandler.clearMedicationPreferencesUpgraded(context);

                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN source STRING;");
                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN externalId STRING;");
                    getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN locale STRING;");
                }
            }

            // A version 20 database calls clearMedicationPreferencesUpgraded four times in all, in
            // the steps for below 25, 28, 29 and 30.
            if (oldVersion < 28) {
                upgradeHandler.clearMedicationPreferencesUpgraded(context);
            }

            if (oldVersion < 29) {
                // Adding support for insulin pens
                TableUtils.createTable(connectionSource, GKInsulinPen.class);
                // Insulin rows gain type, deviceDelivered and pen guid columns, the other
                // medication tables gain a pen guid, and the medication references are emptied.
                getInsulinDao().executeRaw("ALTER TABLE 'insulins' ADD COLUMN insulinType INTEGER;");
                getInsulinDao().executeRaw("ALTER TABLE 'insulins' ADD COLUMN deviceDelivered INTEGER;");
                getInsulinDao().executeRaw("ALTER TABLE 'insulins' ADD COLUMN insulinPenGuid STRING;");
                getInjectableMedicationDao().executeRaw("ALTER TABLE 'injectable_medications' ADD COLUMN insulinPenGuid STRING;");
                getOralMedicationDao().executeRaw("ALTER TABLE 'oral_medications' ADD COLUMN insulinPenGuid STRING;");
                getOtherMedicationDao().executeRaw("ALTER TABLE 'other_medications' ADD COLUMN insulinPenGuid STRING;");

                recreateTable(connectionSource, GKMedicationReference.class);
                upgradeHandler.clearMedicationPreferencesUpgraded(context);
            }

            if (oldVersion < 30) {
                // Makes sure the pen table exists; recreateTable then drops and recreates it
                // together with the four medication tables, removing their rows and sync params.
                TableUtils.createTableIfNotExists(connectionSource, GKInsulinPen.class);

                recreateTableAndServerSync(connectionSource, GKInsulinPen.class);
                recreateTableAndServerSync(connectionSource, GKInsulin.class);
                recreateTableAndServerSync(connectionSource, GKInjectableMedication.class);
                recreateTableAndServerSync(connectionSource, GKOralMedication.class);
                recreateTableAndServerSync(connectionSource, GKOtherMedication.class);

                upgradeHandler.clearMedicationPreferencesUpgraded(context);
            }

            if (oldVersion < 31) {
                TableUtils.createTable(connectionSource, GKOrder.class);
            }

            if (oldVersion < 33) {
                // Devices gain a hidden flag defaulting to 0; migrateDevicesToServer runs only
                // after the columns exist.
                TableUtils.createTable(connectionSource, GKSelectedDevice.class);

                getMeterDao().executeRaw("ALTER TABLE 'meters' ADD COLUMN hidden BOOL DEFAULT 0;");
                getCgmDao().executeRaw("ALTER TABLE 'cgm' ADD COLUMN hidden BOOL DEFAULT 0;");
                getPenDao().executeRaw("ALTER TABLE 'insulin_pens' ADD COLUMN hidden BOOL DEFAULT 0;");
                getPumpDao().executeRaw("ALTER TABLE 'pumps' ADD COLUMN hidden BOOL DEFAULT 0;");

                upgradeHandler.migrateDevicesToServer(context);
            }

            if (oldVersion < 34) {
                // Foods gain a brand column, and the suspend basal table is rebuilt with its sync
                // params removed.
                getFoodDao().executeRaw("ALTER TABLE 'foods' ADD COLUMN brand STRING;");

                recreateTableAndServerSync(connectionSource, GKSuspendBasal.class);
            }

            if (oldVersion < 35) {
                upgradeHandler.migratePairedDeviceToGarvelinBleLibrary(context);
            }

            if (oldVersion < 36) {
                // The drop goes through the DAO's executeRaw, so a failure throws into the outer
                // catch and ends the upgrade; on success the carbs table is recreated and its sync
                // params removed.
                getCgmCarbsDao().executeRaw("DROP TABLE 'gkcgmcarbsevent'");
                TableUtils.createTable(connectionSource, GKCgmCarbsEvent.class);
                upgradeHandler.removeServerSyncParams(context, GKCgmCarbsEvent.class);
            }

            if (oldVersion < 37) {
                TableUtils.createTable(connectionSource, GKConsent.class);
                TableUtils.createTable(connectionSource, GKConsentGuardianData.class);
            }

            if (oldVersion < 38) {
                // Has its own try: any exception from the drop, create or sync param removal is
                // printed and the upgrade continues with the next step. The table name is used
                // exactly as written.
                try {
                    getCgmInsulinDao().executeRaw("DROP TABLE 'gkcgm\u0131nsulinevent'");
                    TableUtils.createTable(connectionSource, GKCgmInsulinEvent.class);
                    upgradeHandler.removeServerSyncParams(context, GKCgmInsulinEvent.class);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (oldVersion < 39) {
                // New tables only; existing tables are untouched.
                TableUtils.createTable(connectionSource, GKWeight.class);
                TableUtils.createTable(connectionSource, GKBloodPressure.class);
                TableUtils.createTable(connectionSource, GKCareProgram.class);
            }

            if (oldVersion < 40) {
                TableUtils.createTable(connectionSource, GKA1C.class);
                TableUtils.createTable(connectionSource, GKDailyInsulinSummary.class);
            }

            if (oldVersion < 41) {
                // GKGoal is rebuilt again in the steps for below 46 and below 49, so a version 40
                // database empties the goals table three times.
                recreateTable(connectionSource, GKGoal.class);
            }

            if (oldVersion < 42) {
                // GKInsulin is also rebuilt in the steps for below 30, 43 and 53, so each of those
                // drops its rows again.
                recreateTableAndServerSync(connectionSource, GKInsulin.class);
                TableUtils.createTable(connectionSource, GKInsulinPenAlarm.class);
                upgradeHandler.migrateStoredBleDevicesTo5_16(context);
            }

            if (oldVersion < 43) {
                recreateTableAndServerSync(connectionSource, GKInsulin.class);
            }

            if (oldVersion < 45) {
                // Pump rows are dropped and their sync params removed.
                recreateTableAndServerSync(connectionSource, GKPump.class);
            }

            if (oldVersion < 46) {
                // Pen rows are dropped and their sync params removed, then ketones get their table
                // and goals are rebuilt.
                recreateTableAndServerSync(connectionSource, GKInsulinPen.class);

                // New tables
                TableUtils.createTable(connectionSource, GKKetone.class);

                recreateTable(connectionSource, GKGoal.class);

                // rename NFC connection type
                getSelectedDevicesDao().executeRaw("UPDATE 'selected_devices' SET connectionType = '" + GKSelectedDevice.ConnectionType.NFC_PLATE + "' WHERE connectionType = 'NFC'");
                // The UPDATE above puts the NFC_PLATE constant's text, concatenated into the SQL,
                // in place of 'NFC' in stored connection types; the upgrade handler's
                // migrateNfcConnectionType runs after it.
                upgradeHandler.migrateNfcConnectionType(context);
            }

            if (oldVersion < 48) {
                // Existing EGV rows get calculated set to 0 by the column default.
                getEgvDao().executeRaw("ALTER TABLE 'egv' ADD COLUMN calculated BOOL DEFAULT 0;");
            }

            if (oldVersion < 49) {
                // Dropped through executeRawSql, so a missing table is only logged. Goals are
                // rebuilt, and when GKConfig reports the redesign, pending goals are created and
                // goal sync params removed.
                executeRawSql(database, "DROP TABLE 'gkstatsmonthly'");
                executeRawSql(database, "DROP TABLE 'c4carticle'");

                recreateTable(connectionSource, GKGoal.class);

                if (GKConfig.isRedesign(context)) {
                    upgradeHandler.createPendingGoals(context);
                    upgradeHandler.removeServerSyncParams(context, GKGoal.class);
                }
            }

            if (oldVersion < 50) {
                // The EGV table is dropped through executeRawSql, so its absence does not stop the
                // upgrade, then created again from GKEgv with sync params removed; the pen table
                // is rebuilt too.
                executeRawSql(database, "DROP TABLE 'egv'");

                TableUtils.createTable(connectionSource, GKEgv.class);
                upgradeHandler.removeServerSyncParams(context, GKEgv.class);

                recreateTableAndServerSync(connectionSource, GKInsulinPen.class);
                upgradeHandler.migrateInactiveDevices(context);
            }

            if (oldVersion < 51) {
                // Pens gain a deviceVersion column, and pen alarms and care programs are rebuilt
                // with their sync params removed.
                getPenDao().executeRaw("ALTER TABLE 'insulin_pens' ADD COLUMN deviceVersion STRING;");

                recreateTableAndServerSync(connectionSource, GKInsulinPenAlarm.class);
                recreateTableAndServerSync(connectionSource, GKCareProgram.class);
            }

            if (oldVersion < 52) {
                // delete recommendations table
                executeRawSql(database, "DROP TABLE 'recommendations'");

                // Runs after the recommendations drop; meterreadings then gains a detailedMealTag
                // column with default NULL.
                upgradeHandler.migrateToGoalsV2(context);

                // detailed meal tag
                getReadingDao().executeRaw("ALTER TABLE 'meterreadings' ADD COLUMN detailedMealTag ENUM_STRING DEFAULT NULL;");
            }

            if (oldVersion < 53) {
                recreateTableAndServerSync(connectionSource, GKInsulin.class);

                // The two meter types handed to migrateFensalorDevices; meter sync params are
                // removed after it, and EGVs gain a cgmType column.
                final EnumSet<SyncDeviceType> typesToMigrate = EnumSet.of(
                        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT,
                        SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE
                );
                upgradeHandler.migrateFensalorDevices(typesToMigrate);

                upgradeHandler.removeServerSyncParams(context, GKMeter.class);

                // cgm type
                getEgvDao().executeRaw("ALTER TABLE 'egv' ADD COLUMN cgmType STRING DEFAULT NULL;");
            }
        } catch (SQLException e) {
            // Only logged; onUpgrade still goes on to the component upgrades.
            logger.e("Error re-creating database.", e);
        }
    }

    /**
     * Leaves updatedByClient to its default of true in prepareObjectForSaving.
     */
    @Override
    public void createOrUpdate(Context context, GKObject obj, Long updatedAt)
            throws SQLException {
        createOrUpdate(context, obj, updatedAt, null);
    }

    /**
     * Leaves updatedAt to the default modification time with an explicit flag.
     */
    @Override
    public void createOrUpdate(Context context, GKObject obj, boolean updatedByClient) throws SQLException {
        createOrUpdate(context, obj, null, updatedByClient);
    }

    /**
     * Both stamps take their defaults: modification time and updatedByClient true.
     */
    @Override
    public void createOrUpdate(Context context, GKObject obj) throws SQLException {
        createOrUpdate(context, obj, null, null);
    }

    /**
     * Stamps the object, then saves it with OrmLite's createOrUpdate on its type's DAO, which
     * inserts when no row has its id and updates otherwise. The first matching instanceof branch
     * wins. Unlisted types go to every component helper with the original updatedAt and byClient
     * arguments.
     */
    @Override
    public void createOrUpdate(Context context, GKObject obj, Long updatedAt, Boolean byClient) throws SQLException {
        prepareObjectForSaving(context, obj, updatedAt, byClient);

        if (obj instanceof GKReading) {
            getReadingDao().createOrUpdate((GKReading) obj);
        } else if (obj instanceof GKKetone) {
            getKetoneDao().createOrUpdate((GKKetone) obj);
        } else if (obj instanceof GKNote) {
            getNoteDao().createOrUpdate((GKNote) obj);
        } else if (obj instanceof GKExercise) {
            getExerciseDao().createOrUpdate((GKExercise) obj);
        } else if (obj instanceof GKFood) {
            getFoodDao().createOrUpdate((GKFood) obj);
        } else if (obj instanceof GKInjectableMedication) {
            getInjectableMedicationDao().createOrUpdate((GKInjectableMedication) obj);
        } else if (obj instanceof GKInsulin) {
            getInsulinDao().createOrUpdate((GKInsulin) obj);
        } else if (obj instanceof GKOralMedication) {
            getOralMedicationDao().createOrUpdate((GKOralMedication) obj);
        } else if (obj instanceof GKOtherMedication) {
            getOtherMedicationDao().createOrUpdate((GKOtherMedication) obj);
        } else if (obj instanceof GKGoal) {
            getGoalDao().createOrUpdate((GKGoal) obj);
        } else if (obj instanceof GKSyncEvent) {
            getSyncEventDao().createOrUpdate((GKSyncEvent) obj);
        } else if (obj instanceof GKMeter) {
            getMeterDao().createOrUpdate((GKMeter) obj);
        } else if (obj instanceof GKInsulinPen) {
            getPenDao().createOrUpdate((GKInsulinPen) obj);
        } else if (obj instanceof GKFatSecretFoodId) {
            final GKFatSecretFoodId fatSecretFood = (GKFatSecretFoodId) obj;
            getFSFoodDao().createOrUpdate(fatSecretFood);
        } else if (obj instanceof GKHypoEvent) {
            getHypoDao().createOrUpdate((GKHypoEvent) obj);
        } else if (obj instanceof GKOrder) {
            getOrderDao().createOrUpdate((GKOrder) obj);
        } else if (obj instanceof GKConsent) {
            getConsentDao().createOrUpdate((GKConsent) obj);
        } else if (obj instanceof GKConsentGuardianData) {
            getConsentGuardianDataDao().createOrUpdate((GKConsentGuardianData) obj);
        } else if (obj instanceof GKSelectedDevice) {
            getSelectedDevicesDao().createOrUpdate((GKSelectedDevice) obj);
        } else if (obj instanceof GKCareProgram) {
            getCareProgramsDao().createOrUpdate((GKCareProgram) obj);
        } else if (obj instanceof GKValidicBiometricMeasurement) {
            final GKValidicBiometricMeasurement validicBiometricMeasurement = (GKValidicBiometricMeasurement) obj;
            // GKValidic types call updateDataField before the write, so the saved row includes its
            // result.
            validicBiometricMeasurement.updateDataField();
            getValidicBiometricMeasurementDao().createOrUpdate(validicBiometricMeasurement);
        } else if (obj instanceof GKValidicFitness) {
            final GKValidicFitness validicFitness = (GKValidicFitness) obj;
            validicFitness.updateDataField();
            getValidicFitnessDao().createOrUpdate(validicFitness);
        } else if (obj instanceof GKValidicNutrition) {
            final GKValidicNutrition validicNutrition = (GKValidicNutrition) obj;
            validicNutrition.updateDataField();
            getValidicNutritionDao().createOrUpdate(validicNutrition);
        } else if (obj instanceof GKValidicRoutine) {
            final GKValidicRoutine validicRoutine = (GKValidicRoutine) obj;
            validicRoutine.updateDataField();
            getValidicRoutineDao().createOrUpdate(validicRoutine);
        } else if (obj instanceof GKValidicWeight) {
            final GKValidicWeight validicWeight = (GKValidicWeight) obj;
            validicWeight.updateDataField();
            getValidicWeightDao().createOrUpdate(validicWeight);
        } else if (obj instanceof GKReminder) {
            getReminderDao().createOrUpdate((GKReminder) obj);
        } else if (obj instanceof GKAdherenceCard) {
            final GKAdherenceCard card = (GKAdherenceCard) obj;
            getAdherenceCardDao().createOrUpdate(card);

            // mids cards are also stored by the component helpers
            if (card.type.isMids()) {
                // Cards whose type reports isMids, saved above, are also passed to each component
                // helper with the same stamping arguments.
                for (GarvelinDatabaseHelper helper : sComponentHelpers) {
                    helper.createOrUpdate(context, obj, updatedAt, byClient);
                }
            }
        } else if (obj instanceof GKCgm) {
            getCgmDao().createOrUpdate((GKCgm) obj);
        } else if (obj instanceof GKCgmCarbsEvent) {
            final GKCgmCarbsEvent cgmCarbsEvent = (GKCgmCarbsEvent) obj;
            // Copies eventTime into timestampGMT before saving, so both columns hold the same
            // value.
            cgmCarbsEvent.timestampGMT = cgmCarbsEvent.eventTime;
            getCgmCarbsDao().createOrUpdate(cgmCarbsEvent);
        } else if (obj instanceof GKCgmExerciseEvent) {
            getCgmExerciseDao().createOrUpdate((GKCgmExerciseEvent) obj);
        } else if (obj instanceof GKCgmHealthEvent) {
            getCgmHealthDao().createOrUpdate((GKCgmHealthEvent) obj);
        } else if (obj instanceof GKCgmInsulinEvent) {
            getCgmInsulinDao().createOrUpdate((GKCgmInsulinEvent) obj);
        } else if (obj instanceof GKCgmMeterReading) {
            getCgmMeterReadingDao().createOrUpdate((GKCgmMeterReading) obj);
        } else if (obj instanceof GKEgv) {
            getEgvDao().createOrUpdate((GKEgv) obj);
        } else if (obj instanceof GKExtendedBolus) {
            getExtendedBolusDao().createOrUpdate((GKExtendedBolus) obj);
        } else if (obj instanceof GKBolus) {
            getBolusDao().createOrUpdate((GKBolus) obj);
        } else if (obj instanceof GKSuspendBasal) {
            getSuspendBasalDao().createOrUpdate((GKSuspendBasal) obj);
        } else if (obj instanceof GKTemporaryBasal) {
            getTemporaryBasalDao().createOrUpdate((GKTemporaryBasal) obj);
        } else if (obj instanceof GKScheduledBasal) {
            getScheduledBasalDao().createOrUpdate((GKScheduledBasal) obj);
        } else if (obj instanceof GKInjectionBolus) {
            getInjectionBolusDao().createOrUpdate((GKInjectionBolus) obj);
        } else if (obj instanceof GKInjectionBasal) {
            getInjectionBasalDao().createOrUpdate((GKInjectionBasal) obj);
        } else if (obj instanceof GKPumpReading) {
            getPumpReadingDao().createOrUpdate((GKPumpReading) obj);
        } else if (obj instanceof GKPumpEvent) {
            getPumpEventDao().createOrUpdate((GKPumpEvent) obj);
        } else if (obj instanceof GKPumpAlarm) {
            getPumpAlarmDao().createOrUpdate((GKPumpAlarm) obj);
        } else if (obj instanceof GKPump) {
            getPumpDao().createOrUpdate((GKPump) obj);
        } else if (obj instanceof GKPumpSettings) {
            getPumpSettingsDao().createOrUpdate((GKPumpSettings) obj);
        } else if (obj instanceof GKDailyInsulinSummary) {
            getDailyInsulinSummariesDao().createOrUpdate((GKDailyInsulinSummary) obj);
        } else if (obj instanceof GKWeight) {
            getWeightsDao().createOrUpdate((GKWeight) obj);
        } else if (obj instanceof GKBloodPressure) {
            getBloodPressuresDao().createOrUpdate((GKBloodPressure) obj);
        } else if (obj instanceof GKA1C) {
            getA1CsDao().createOrUpdate((GKA1C) obj);
        } else if (obj instanceof GKInsulinPenAlarm) {
            getInsulinPenAlarmsDao().createOrUpdate((GKInsulinPenAlarm) obj);
        } else {
            // With no component helper registered, an unlisted object is not saved and no error is
            // raised.
            for (GarvelinDatabaseHelper helper : sComponentHelpers) {
                helper.createOrUpdate(context, obj, updatedAt, byClient);
            }
        }
    }

    /**
     * Unordered variant: passes a null column, so no ORDER BY is added.
     */
    @Override
    public List<GKMedication> queryMedications(Where<? extends GKMedication, String> where) throws SQLException {
        return queryMedications(null, false, where);
    }

    /**
     * Server stats and patterns are saved as given, with no guid or timestamp stamping; other
     * GKNonSsv2Object types are ignored.
     */
    @Override
    public void createOrUpdate(Context context, GKNonSsv2Object obj) throws SQLException {
        if (obj instanceof GKStatsHourly) {
            getStatsHourlyDao().createOrUpdate((GKStatsHourly) obj);
        } else if (obj instanceof GKStatsWeekly) {
            getStatsWeeklyDao().createOrUpdate((GKStatsWeekly) obj);
        } else if (obj instanceof GKStatsOverall) {
            getStatsOverallDao().createOrUpdate((GKStatsOverall) obj);
        } else if (obj instanceof GKPatternsBestDays) {
            getPatternsBestDaysDao().createOrUpdate((GKPatternsBestDays) obj);
        } else if (obj instanceof GKPatternsSummaryStatements) {
            getPatternsSummaryStatementsDao().createOrUpdate((GKPatternsSummaryStatements) obj);
        } else if (obj instanceof GKPatternsTimeOfDay) {
            getPatternsTimeOfDaysDao().createOrUpdate((GKPatternsTimeOfDay) obj);
        }
    }

    /**
     * Must be set before getHelper, which reads it with no null check.
     */
    public static void setDatabasePasswordProvider(DatabasePasswordProvider databasePasswordProvider) {
        DatabaseHelper.databasePasswordProvider = databasePasswordProvider;
    }

    /**
     * Used by every default updatedAt stamp.
     */
    public static void setTimestampsProvider(TimestampsProvider timestampsProvider) {
        DatabaseHelper.timestampsProvider = timestampsProvider;
    }

    /**
     * Used by getHelper for file migration and by onUpgrade and the upgrade steps.
     */
    public static void setUpgradeHandler(UpgradeHandler upgradeHandler) {
        DatabaseHelper.upgradeHandler = upgradeHandler;
    }

    /**
     * Returns the stored context, the application context when built through getHelper.
     */
    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Nulls the cached DAO fields listed here so their getters fetch DAOs again on next use; close
     * calls this after the superclass has closed.
     */
    @Override
    public void prepareForClosing() {
        readingDao = null;
        syncDao = null;
        noteDao = null;
        foodDao = null;
        exerciseDao = null;
        medicationReferenceDao = null;
        injectableMedicationDao = null;
        insulinDao = null;
        oralMedicationDao = null;
        otherMedicationDao = null;
        meterDao = null;
        penDao = null;
        fatSecretFoodIdDao = null;
        goalDao = null;
        orderDao = null;
        consentDao = null;
        consentGuardianDataDao = null;
        selectedDevicesDao = null;
        careProgramsDao = null;
        validicBiometricMeasurementDao = null;
        validicFitnessDao = null;
        validicNutritionDao = null;
        validicRoutineDao = null;
        validicWeightDao = null;
        reminderDao = null;
        adherenceCardDao = null;
        cgmDao = null;
        cgmCarbsDao = null;
        cgmExerciseDao = null;
        cgmHealthDao = null;
        cgmInsulinDao = null;
        cgmMeterReadingDao = null;
        egvDao = null;
        bolusDao = null;
        extendedBolusDao = null;
        suspendBasalDao = null;
        temporaryBasalDao = null;
        scheduledBasalDao = null;
        injectionBolusDao = null;
        injectionBasalDao = null;
        pumpReadingDao = null;
        pumpEventDao = null;
        pumpAlarmDao = null;
        pumpDao = null;
        pumpSettingsDao = null;
        dailyInsulinSummariesDao = null;
        weightsDao = null;
        bloodPressuresDao = null;
        a1csDao = null;
        insulinPenAlarmsDao = null;
    }

    /**
     * Empty: this helper is the master handed to the components and takes none itself.
     */
    @Override
    public void setMaster(OrmLiteSqliteOpenHelper master) {
    }
}
