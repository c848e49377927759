/*
 * Keeps the MIDS treatment plans and patient adjustments in tables reached through DAOs from a
 * master OrmLiteSqliteOpenHelper, and sends broadcasts when plans or adherence cards change.
 * setMaster has to run first, because the lazy DAO getters and getContext both read mMaster.
 * Writes come in through the createOrUpdate overloads, which all end in the four-argument one.
 * Treatment-plan changes go through treatmentPlanUpdated, which saves the last dose settings and
 * broadcasts. Adherence cards are only compared by timestamp and may trigger a reminders
 * broadcast. Most other interface members return null or false, or do nothing.
 */
package com.garvelin.mids.database;

import android.content.Context;
import android.content.Intent;

import com.garvelin.data.database.DaoBatchMarkDeletedTask;
import com.garvelin.data.database.GarvelinDatabaseHelper;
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
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.gkmodels.GKSelectedDevice;
import com.garvelin.data.gkmodels.GKSyncDevice;
import com.garvelin.data.gkmodels.GKSyncEvent;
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
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly;
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement;
import com.garvelin.data.gkmodels.validic.GKValidicFitness;
import com.garvelin.data.gkmodels.validic.GKValidicNutrition;
import com.garvelin.data.gkmodels.validic.GKValidicRoutine;
import com.garvelin.data.gkmodels.validic.GKValidicWeight;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.serversync.GetParamManager;
import com.garvelin.util.Logging;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements the full GarvelinDatabaseHelper interface, but createTables creates tables for
 * GKTreatmentPlan and GKPatientAdjustment only, so most type-specific members are stubs.
 */
public class MidsDatabaseHelper implements GarvelinDatabaseHelper {
    /**
     * Action of the broadcast sent by midsCardUpdated after an adherence card passes the
     * two-minute check in createOrUpdate.
     */
    public static final String INTENT_ACTION_MIDS_REMINDERS_UPDATED = "garvelin_action_mids_reminders_updated";
    /**
     * Action of the broadcast sent by treatmentPlanUpdated after a plan is saved or deleted.
     */
    public static final String INTENT_ACTION_MIDS_UPDATED = "garvelin_action_mids_updated";
    protected static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Lazily built by getDaos and searched by getDaoForClass; prepareForClosing sets it back to
     * null.
     */
    private List<Dao<? extends GKObject, String>> daos;
    /**
     * Set only by setMaster; every DAO lookup and getContext go through it, so a null master makes
     * the DAO getters throw NullPointerException.
     */
    private OrmLiteSqliteOpenHelper mMaster;

    /**
     * Cached on first call to getTreatmentPlanDao and cleared by prepareForClosing, so after
     * closing the next call fetches a fresh DAO from the master.
     */
    private Dao<GKTreatmentPlan, String> treatmentPlanDao;
    /**
     * Cached by getPatientAdjustmentDao under the same lazy rule as treatmentPlanDao.
     */
    private Dao<GKPatientAdjustment, String> patiendAdjustmentDao;

    /**
     * updatedAt of the last adherence card that led to a broadcast; it starts at this constant,
     * and clearAllData restores it so the next card is compared against the same start value.
     */
    private long mLastMidsAdherenceCardUpdatedAt = -62135769600L;

    /**
     * The list is built on first use and again after prepareForClosing, and only the
     * treatment-plan DAO is in it.
     * getDaoForClass therefore finds GKTreatmentPlan and returns null for every other class,
     * including GKPatientAdjustment.
     */
    private synchronized List<Dao<? extends GKObject, String>> getDaos() throws SQLException {
        if (daos == null) {
            daos = new ArrayList<>();
            daos.add(getTreatmentPlanDao());
        }
        return daos;
    }

    /**
     * Fires INTENT_ACTION_MIDS_REMINDERS_UPDATED; getContext must return a context here, or
     * sendBroadcast throws.
     */
    private void midsCardUpdated() {
        Intent intent = new Intent(INTENT_ACTION_MIDS_REMINDERS_UPDATED);
        getContext().sendBroadcast(intent);
        logger.d(Logging.Tags.MIDS, "Sent MIDS reminders updated broadcast");
    }

    /**
     * Drops the table for clazz and creates it empty again, which discards all of its rows.
     */
    private void recreateTable(ConnectionSource connectionSource, Class clazz) throws SQLException {
        // With ignoreErrors set to true, a table that does not exist yet does not stop the create
        // step.
        TableUtils.dropTable(connectionSource, clazz, true);
        TableUtils.createTable(connectionSource, clazz);
    }

    /**
     * Recreates the table and then clears the sync markers stored for that class, so the empty
     * table is not paired with old server-sync state.
     */
    private void recreateTableAndServerSync(ConnectionSource connectionSource, Class clazz) throws SQLException{
        recreateTable(connectionSource, clazz);

        // Both removals use clazz as the key, so they must get the same class that was just
        // recreated.
        GetParamManager.lastUpdatedAt().remove(getContext(), clazz);
        GetParamManager.lastGuid().remove(getContext(), clazz);
    }

    /**
     * Runs after a plan is saved or deleted: it saves the plan's starting dose and insulin type to
     * MidsPrefs, unless the plan is REVISED, and then always sends INTENT_ACTION_MIDS_UPDATED.
     */
    private void treatmentPlanUpdated(GKTreatmentPlan treatmentPlan) {

        // A REVISED plan leaves the saved last dose and insulin type as they were; every other
        // status overwrites them with this plan's values.
        if (treatmentPlan.status != GKTreatmentPlan.Status.REVISED) {
            // Remember the last parameters used
            logger.d(Logging.Tags.MIDS,  "Setting last starting dose to: " + treatmentPlan.startingDose + ", insulin type: " + treatmentPlan.insulinType);
            MidsPrefs.putLastStartingDose(getContext(), treatmentPlan.startingDose);
            MidsPrefs.putLastInsulinType(getContext(), treatmentPlan.insulinType.jsonValue);
        }

        // The broadcast is sent whatever the status, so listeners hear about REVISED plans too.
        Intent intent = new Intent(INTENT_ACTION_MIDS_UPDATED);
        getContext().sendBroadcast(intent);
        logger.d(Logging.Tags.MIDS, "Sent MIDS updated broadcast");
    }

    @Override
    public void clearAllData() throws SQLException {
        // A DeleteBuilder with no where clause prepares a delete of every row, so the table is
        // emptied but not dropped.
        DeleteBuilder deleteBuilder = getTreatmentPlanDao().deleteBuilder();
        PreparedDelete preparedDelete = deleteBuilder.prepare();
        getTreatmentPlanDao().delete(preparedDelete);

        // The adjustments table is emptied the same way; if the plan delete throws, this step does
        // not run.
        deleteBuilder = getPatientAdjustmentDao().deleteBuilder();
        preparedDelete = deleteBuilder.prepare();
        getPatientAdjustmentDao().delete(preparedDelete);

        // Resets the throttle so the first card after clearing is measured against the start value
        // rather than the last card seen before the clear.
        mLastMidsAdherenceCardUpdatedAt = -62135769600L;
    }

    /**
     * Does nothing; non-SSv2 objects are not stored by this helper.
     */
    @Override
    public void createOrUpdate(Context context, GKNonSsv2Object nonSsv2Object) throws SQLException {

    }

    /**
     * Uses plain createTable, so a table that already exists makes this throw; upgrade calls it
     * only for versions 15 and 16.
     */
    @Override
    public void createTables(ConnectionSource connectionSource) throws SQLException {
        TableUtils.createTable(connectionSource, GKTreatmentPlan.class);
        TableUtils.createTable(connectionSource, GKPatientAdjustment.class);
    }

    /**
     * Acts only on GKTreatmentPlan; any other object is ignored without error.
     */
    @Override
    public void deleteObject(GKObject gkObject) {
        if (gkObject instanceof GKTreatmentPlan) {
            GKTreatmentPlan treatmentPlan = (GKTreatmentPlan) gkObject;
            try {
                getTreatmentPlanDao().delete(treatmentPlan);
                // Runs only after the delete succeeds, so a failed delete skips both the prefs
                // update and the broadcast.
                treatmentPlanUpdated(treatmentPlan);
            } catch (SQLException e) {
                // The SQLException is printed and swallowed, so callers cannot tell that the
                // delete failed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public Context getContext() {
        // This returns null unless the master set by setMaster is itself a GarvelinDatabaseHelper.
        // Both broadcast paths call sendBroadcast on this result, so they need such a master.
        Context context = null;
        if (mMaster instanceof GarvelinDatabaseHelper)
            context = ((GarvelinDatabaseHelper) mMaster).getContext();

        return context;
    }

    @Override
    public <T extends GKObject> Dao<T, String> getDaoForClass(Class<T> clazz) throws SQLException {
        // Builds the DAO list on first use, which requires the master to be set.
        List<Dao<? extends GKObject, String>> daos = getDaos();
        Dao<T, String> dao = null;
        // Linear scan that stops at the first DAO whose data class equals clazz exactly; a
        // subclass or superclass does not match, and null is returned when nothing matches.
        for (Dao<? extends GKObject, String> daoItem : daos) {
            if (daoItem.getDataClass().equals(clazz)) {
                dao = (Dao<T, String>) daoItem;
                break;
            }
        }
        return dao;
    }

    @Override
    public <T> Dao<T, String> getDaoForNonGKObjectClass(Class<T> clazz) throws SQLException {
        // Exact class match on GKPatientAdjustment; any other class, subclasses included, gets
        // null.
        if (clazz.equals(GKPatientAdjustment.class)) {
            return (Dao<T, String>) getPatientAdjustmentDao();
        } else {
            return null;
        }
    }

    /**
     * Fetches the DAO from the master on first call and reuses it until prepareForClosing clears
     * it.
     */
    public Dao<GKPatientAdjustment, String> getPatientAdjustmentDao() throws SQLException {
        if (patiendAdjustmentDao == null) {
            patiendAdjustmentDao = mMaster.getDao(GKPatientAdjustment.class);
        }
        return patiendAdjustmentDao;
    }

    /**
     * Same lazy caching as getPatientAdjustmentDao; getDaos and clearAllData both depend on it.
     */
    public Dao<GKTreatmentPlan, String> getTreatmentPlanDao() throws SQLException {
        if (treatmentPlanDao == null) {
            treatmentPlanDao = mMaster.getDao(GKTreatmentPlan.class);
        }
        return treatmentPlanDao;
    }

    @Override
    public void markAllAsDeleted(Context context) throws Exception {
        List<GKTreatmentPlan> treatmentPlans;

        // Selects plans whose softDeleted column is not true, so plans already marked are not
        // marked a second time.
        Where<GKTreatmentPlan, String> treatmentPlanWhere = getTreatmentPlanDao().queryBuilder().where();
        treatmentPlans = treatmentPlanWhere
                .ne("softDeleted", true)
                .query();

        getPatientAdjustmentDao().queryForAll();

        // Hands only the selected treatment plans to the batch task, passing this helper to it;
        // patient adjustments are not part of the batch.
        DaoBatchMarkDeletedTask<GKTreatmentPlan> task = new DaoBatchMarkDeletedTask<>(this);
        task.run(context, getTreatmentPlanDao(), treatmentPlans);

    }

    @Override
    public List<GKMedication> queryMedications(Where<? extends GKMedication, String> queryBuilder) throws SQLException {
        return null;
    }

    @Override
    public void upgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // Databases older than version 15 skip every MIDS step here.
        if (oldVersion >= 15) {
            try {

                // For example, oldVersion 16 creates both tables here and then also drops and
                // recreates them below, because 16 is less than 32.
                if (oldVersion < 17) {
                    // create the MIDS tables from scratch
                    createTables(connectionSource);
                } else {
                    // Only a database at exactly version 17 gets the averageIsInRange column;
                    // versions 18 to 31 rely on the recreate below, and 32 and later change
                    // nothing.
                    if (oldVersion == 17) {  // the version 17 schema lacks the averageIsInRange column
                        getPatientAdjustmentDao().executeRaw("ALTER TABLE 'patientAdjustments' ADD COLUMN averageIsInRange BOOL;");
                    }
                }

                // For example, oldVersion 31 skips the block above and only recreates both tables
                // and clears their sync markers here.
                if (oldVersion < 32){
                    // drop and recreate the tables, and reset their server sync state
                    recreateTableAndServerSync(connectionSource, GKTreatmentPlan.class);
                    recreateTableAndServerSync(connectionSource, GKPatientAdjustment.class);
                }
            } catch (SQLException e) {
                // The error is logged and not rethrown, so one failing step leaves the later steps
                // undone and the upgrade still returns normally.
                logger.e("Error re-creating database.", e);
            }
        }
    }

    @Override
    public void createOrUpdate(GKObject object) throws SQLException {
        // Passes a null context; the four-argument overload gets its broadcast context from
        // getContext, not from this argument.
        createOrUpdate(null, object);
    }

    @Override
    public List<GKMedication> queryMedications(String orderByColumnName, boolean ascending, Where<? extends GKMedication, String> query) throws SQLException {
        return null;
    }

    @Override
    public void createOrUpdate(Context context, GKObject object) throws SQLException {
        // With null for notifyListeners, a saved treatment plan does not trigger
        // treatmentPlanUpdated.
        createOrUpdate(context, object, null, null);
    }

    @Override
    public void createOrUpdate(Context context, GKObject object, boolean notifyListeners) throws SQLException {
        // Autoboxes notifyListeners; passing false is what makes treatmentPlanUpdated run for a
        // saved plan.
        createOrUpdate(context, object, null, notifyListeners);
    }

    @Override
    public void createOrUpdate(Context context, GKObject gkObject, Long timeAdjustment) throws SQLException {
        // Like the two-argument overload, this passes null for notifyListeners, so no plan
        // broadcast is sent.
        createOrUpdate(context, gkObject, timeAdjustment, null);
    }

    /**
     * Every createOrUpdate overload ends here; only treatment plans and adherence cards are
     * handled, and any other GKObject is ignored.
     */
    @Override
    public void createOrUpdate(Context context, GKObject gkObject, Long timeAdjustment, Boolean notifyListeners) throws SQLException {
        // The plan is written with the DAO's createOrUpdate, which inserts or updates depending on
        // whether its id already exists.
        if (gkObject instanceof GKTreatmentPlan) {
            GKTreatmentPlan gkTreatmentPlan = (GKTreatmentPlan) gkObject;
            getTreatmentPlanDao().createOrUpdate(gkTreatmentPlan);

            // treatmentPlanUpdated runs only when notifyListeners is exactly Boolean.FALSE; null
            // and TRUE both skip it.
            if (Boolean.FALSE.equals(notifyListeners)) {
                treatmentPlanUpdated(gkTreatmentPlan);
            }
        } else if (gkObject instanceof GKAdherenceCard) {
            GKAdherenceCard gkAdherenceCard = (GKAdherenceCard) gkObject;
            // The card itself is not stored here; only its updatedAt is compared. For example,
            // last 1,000,000 and new 1,100,000 give 100,000, which is not over 120,000, so nothing
            // happens; a new value of 1,200,000 gives 200,000, so it is stored and broadcast.
            double diffOfCurrentAndLastCard = Math.abs(gkAdherenceCard.updatedAt - mLastMidsAdherenceCardUpdatedAt);

            // don't let too many broadcasts get made; only broadcast when the card changed by more than two minutes
            if (diffOfCurrentAndLastCard > 2 * 60 * 1000) {
                mLastMidsAdherenceCardUpdatedAt = gkAdherenceCard.updatedAt;
                midsCardUpdated();
            }
        }
    }

    /**
     * Does nothing; this helper keeps no food data.
     */
    @Override
    public void deleteFoodForIdDiary(Context context, long idDiary) throws SQLException {

    }

    /**
     * This and every other type-specific DAO getter down to getWeightsDao returns null, so callers
     * must check for null before using one of them through this helper.
     */
    @Override
    public Dao<GKA1C, String> getA1CsDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKAdherenceCard, String> getAdherenceCardDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKBloodPressure, String> getBloodPressuresDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKBolus, String> getBolusDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCareProgram, String> getCareProgramsDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCgmCarbsEvent, String> getCgmCarbsDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCgm, String> getCgmDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCgmExerciseEvent, String> getCgmExerciseDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCgmHealthEvent, String> getCgmHealthDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCgmInsulinEvent, String> getCgmInsulinDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKCgmMeterReading, String> getCgmMeterReadingDao() throws SQLException {
        return null;
    }

    /**
     * Returns null rather than the master's connection source; table work here takes its
     * ConnectionSource as an argument.
     */
    @Override
    public ConnectionSource getConnectionSource() {
        return null;
    }

    @Override
    public Dao<GKConsent, String> getConsentDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKConsentGuardianData, String> getConsentGuardianDataDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKDailyInsulinSummary, String> getDailyInsulinSummariesDao() throws SQLException {
        return null;
    }

    /**
     * Always null; this helper stores no sync devices.
     */
    @Override
    public GKSyncDevice getDeviceForSyncEvent(GKSyncEvent gkSyncEvent) throws SQLException {
        return null;
    }

    @Override
    public Dao<GKEgv, String> getEgvDao() throws SQLException {
        return null;
    }

    /**
     * Lookups by guid return null, just as the DAO getters do.
     */
    @Override
    public GKExercise getExerciseByGuid(String guid) {
        return null;
    }

    @Override
    public Dao<GKExercise, String> getExerciseDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKExtendedBolus, String> getExtendedBolusDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKFatSecretFoodId, String> getFSFoodDao() throws SQLException {
        return null;
    }

    @Override
    public GKFood getFoodByGuid(String guid) {
        return null;
    }

    @Override
    public Dao<GKFood, String> getFoodDao() throws SQLException {
        return null;
    }

    @Override
    public GKMedicationReference getGKMedicationReferenceFromGuid(String guid) {
        return null;
    }

    @Override
    public Dao<GKGoal, String> getGoalDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKHypoEvent, String> getHypoDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKInjectableMedication, String> getInjectableMedicationDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKInjectionBasal, String> getInjectionBasalDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKInjectionBolus, String> getInjectionBolusDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKInsulin, String> getInsulinDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKInsulinPenAlarm, String> getInsulinPenAlarmsDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKKetone, String> getKetoneDao() throws SQLException {
        return null;
    }

    @Override
    public GKMedication getMedicationByGuid(String guid) {
        return null;
    }

    @Override
    public Dao<GKMedicationReference, String> getMedicationReferenceDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKMeter, String> getMeterDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKNote, String> getNoteDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKOralMedication, String> getOralMedicationDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKOrder, String> getOrderDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKOtherMedication, String> getOtherMedicationDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPatternsBestDays, String> getPatternsBestDaysDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPatternsSummaryStatements, String> getPatternsSummaryStatementsDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPatternsTimeOfDay, String> getPatternsTimeOfDaysDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKInsulinPen, String> getPenDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPumpAlarm, String> getPumpAlarmDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPump, String> getPumpDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPumpEvent, String> getPumpEventDao() throws SQLException {
        return null;
    }

    @Override
    public List<Dao<? extends GKPumpObject, String>> getPumpObjectDaos() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPumpReading, String> getPumpReadingDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKPumpSettings, String> getPumpSettingsDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKReading, String> getReadingDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKReminder, String> getReminderDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKScheduledBasal, String> getScheduledBasalDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKSelectedDevice, String> getSelectedDevicesDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKStatsHourly, String> getStatsHourlyDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKStatsOverall, String> getStatsOverallDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKStatsWeekly, String> getStatsWeeklyDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKSuspendBasal, String> getSuspendBasalDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKSyncEvent, String> getSyncEventDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKTemporaryBasal, String> getTemporaryBasalDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKValidicBiometricMeasurement, String> getValidicBiometricMeasurementDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKValidicFitness, String> getValidicFitnessDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKValidicNutrition, String> getValidicNutritionDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKValidicRoutine, String> getValidicRoutineDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKValidicWeight, String> getValidicWeightDao() throws SQLException {
        return null;
    }

    @Override
    public Dao<GKWeight, String> getWeightsDao() throws SQLException {
        return null;
    }

    /**
     * This and the other has*Data checks below always report false, since this helper holds none
     * of these data types.
     */
    @Override
    public boolean hasAddEventData() {
        return false;
    }

    @Override
    public boolean hasBgData() {
        return false;
    }

    @Override
    public boolean hasBloodPressureData() {
        return false;
    }

    @Override
    public boolean hasCgmData() {
        return false;
    }

    @Override
    public boolean hasCgmDataInTimespan(Date start, Date end) throws SQLException {
        return false;
    }

    @Override
    public boolean hasExerciseData() {
        return false;
    }

    @Override
    public boolean hasFSFood(long fatsecretFoodId) throws SQLException {
        return false;
    }

    @Override
    public boolean hasFoodData() {
        return false;
    }

    @Override
    public boolean hasInsulinData() {
        return false;
    }

    @Override
    public boolean hasManualInsulinData() {
        return false;
    }

    @Override
    public boolean hasPenInsulinData() {
        return false;
    }

    @Override
    public boolean hasPumpDataInTimespan(Date start, Date end) throws SQLException {
        return false;
    }

    @Override
    public boolean hasPumpInsulinData() {
        return false;
    }

    @Override
    public boolean hasReadingData() {
        return false;
    }

    @Override
    public boolean hasValidicBiometricData() {
        return false;
    }

    @Override
    public boolean hasWeightData() {
        return false;
    }

    /**
     * No-op for every class.
     */
    @Override
    public <T extends GKObject> void markAsUpdatedByClient(Class<T> clazz, String identifier, Object value, boolean callOnFinishOnUIThread) throws SQLException {

    }

    /**
     * No-op; deletions of plans go through deleteObject or markAllAsDeleted instead.
     */
    @Override
    public void markForDeletion(Context context, GKObject gkObject) throws SQLException {

    }

    /**
     * Drops every cached DAO and the DAO list, so the next lookup rebuilds them from the master;
     * call it before the master's connection closes.
     */
    @Override
    public void prepareForClosing() {
        treatmentPlanDao = null;
        patiendAdjustmentDao = null;
        daos = null;
    }

    /**
     * No-op; this helper keeps no device sync data.
     */
    @Override
    public void purgeDeviceSync(String deviceSyncCommunicationId, Runnable callback) throws SQLException {

    }

    /**
     * Must run before any DAO access or broadcast; getContext yields a context only if this helper
     * is also a GarvelinDatabaseHelper.
     */
    @Override
    public void setMaster(OrmLiteSqliteOpenHelper ormLiteSqliteOpenHelper) {
        mMaster = ormLiteSqliteOpenHelper;
    }

}
