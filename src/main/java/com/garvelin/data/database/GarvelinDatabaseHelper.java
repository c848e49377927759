/*
 * Declares the storage contract the data layer works through: one ORMLite dao per model type, all
 * keyed by String ids, plus generic dao lookup by class, data-presence checks, table creation and
 * clearing, deletion marking and create-or-update writes. Most dao getters and queries declare
 * SQLException, which callers such as the foreign-key caches catch and log.
 * DaoBatchMarkDeletedTask calls markForDeletion once per object inside a dao batch. The caches
 * read rows through getMeterDao and getMedicationReferenceDao.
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
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Every dao handed out is keyed by String, matching the guid strings the foreign-key caches pass
 * to queryForId.
 */
public interface GarvelinDatabaseHelper {
    Context getContext();

    void prepareForClosing();

    /**
     * Receives both schema versions along with the SQLCipher database and connection source. It
     * declares no checked exception, so an implementation cannot let a SQLException escape and
     * must handle it inside.
     */
    void upgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion);

    <T extends GKObject> Dao<T, String> getDaoForClass(Class<T> clazz) throws SQLException;
    <T> Dao<T, String> getDaoForNonGKObjectClass(Class<T> clazz) throws SQLException;
    /**
     * Each getter from here on returns the dao for one model class, typed by that class and a
     * String id, and may throw SQLException.
     */
    Dao<GKGoal, String> getGoalDao() throws SQLException;
    Dao<GKReminder, String> getReminderDao() throws SQLException;
    Dao<GKSyncEvent, String> getSyncEventDao() throws SQLException;
    Dao<GKReading, String> getReadingDao() throws SQLException;
    Dao<GKInsulinPen, String> getPenDao() throws SQLException;
    Dao<GKKetone, String> getKetoneDao() throws SQLException;
    Dao<GKFood, String> getFoodDao() throws SQLException;
    Dao<GKHypoEvent, String> getHypoDao() throws SQLException;
    Dao<GKPump, String> getPumpDao() throws SQLException;
    Dao<GKPumpReading, String> getPumpReadingDao() throws SQLException;
    Dao<GKPumpEvent, String> getPumpEventDao() throws SQLException;
    Dao<GKPumpAlarm, String> getPumpAlarmDao() throws SQLException;
    Dao<GKPumpSettings, String> getPumpSettingsDao() throws SQLException;
    Dao<GKA1C, String> getA1CsDao() throws SQLException;
    Dao<GKWeight, String> getWeightsDao() throws SQLException;
    Dao<GKBloodPressure, String> getBloodPressuresDao() throws SQLException;
    Dao<GKConsent, String> getConsentDao() throws SQLException;
    Dao<GKCareProgram, String> getCareProgramsDao() throws SQLException;
    Dao<GKConsentGuardianData, String> getConsentGuardianDataDao() throws SQLException;
    /**
     * GKMeterForeignKeyUpdateCache queries this dao by guid. On SQLException it logs the error and
     * builds a new meter.
     */
    Dao<GKMeter, String> getMeterDao() throws SQLException;
    Dao<GKTemporaryBasal, String> getTemporaryBasalDao() throws SQLException;
    Dao<GKSuspendBasal, String> getSuspendBasalDao() throws SQLException;
    Dao<GKScheduledBasal, String> getScheduledBasalDao() throws SQLException;
    Dao<GKBolus, String> getBolusDao() throws SQLException;
    Dao<GKExtendedBolus, String> getExtendedBolusDao() throws SQLException;
    Dao<GKPatternsBestDays, String> getPatternsBestDaysDao() throws SQLException;
    Dao<GKPatternsTimeOfDay, String> getPatternsTimeOfDaysDao() throws SQLException;
    Dao<GKPatternsSummaryStatements, String> getPatternsSummaryStatementsDao() throws SQLException;
    Dao<GKStatsWeekly, String> getStatsWeeklyDao() throws SQLException;
    Dao<GKStatsHourly, String> getStatsHourlyDao() throws SQLException;
    Dao<GKStatsOverall, String> getStatsOverallDao() throws SQLException;
    Dao<GKAdherenceCard, String> getAdherenceCardDao() throws SQLException;
    /**
     * Each medication subtype has its own dao. A Where built on any of them fits the wildcard
     * parameter of queryMedications below.
     */
    Dao<GKInjectableMedication, String> getInjectableMedicationDao() throws SQLException;
    Dao<GKInjectionBolus, String> getInjectionBolusDao() throws SQLException;
    Dao<GKInjectionBasal, String> getInjectionBasalDao() throws SQLException;
    Dao<GKOralMedication, String> getOralMedicationDao() throws SQLException;
    /**
     * GKMedicationReferenceForeignKeyUpdateCache queries this dao by guid and falls back to a
     * guid-only reference when the query returns null or throws.
     */
    Dao<GKMedicationReference, String> getMedicationReferenceDao() throws SQLException;
    Dao<GKDailyInsulinSummary, String> getDailyInsulinSummariesDao() throws SQLException;
    Dao<GKInsulin, String> getInsulinDao() throws SQLException;
    Dao<GKFatSecretFoodId, String> getFSFoodDao() throws SQLException;
    Dao<GKOtherMedication, String> getOtherMedicationDao() throws SQLException;
    Dao<GKOrder, String> getOrderDao() throws SQLException;
    Dao<GKCgmMeterReading, String> getCgmMeterReadingDao() throws SQLException;
    Dao<GKCgmInsulinEvent, String> getCgmInsulinDao() throws SQLException;
    Dao<GKCgmExerciseEvent, String> getCgmExerciseDao() throws SQLException;
    Dao<GKCgmCarbsEvent, String> getCgmCarbsDao() throws SQLException;
    Dao<GKCgmHealthEvent, String> getCgmHealthDao() throws SQLException;
    Dao<GKValidicBiometricMeasurement, String> getValidicBiometricMeasurementDao() throws SQLException;
    Dao<GKValidicNutrition, String> getValidicNutritionDao() throws SQLException;
    Dao<GKValidicWeight, String> getValidicWeightDao() throws SQLException;

    Dao<GKValidicRoutine, String> getValidicRoutineDao() throws SQLException;

    Dao<GKValidicFitness, String> getValidicFitnessDao() throws SQLException;
    Dao<GKInsulinPenAlarm, String> getInsulinPenAlarmsDao() throws SQLException;
    Dao<GKSelectedDevice, String> getSelectedDevicesDao() throws SQLException;
    Dao<GKEgv, String> getEgvDao() throws SQLException;
    Dao<GKCgm, String> getCgmDao() throws SQLException;
    Dao<GKNote, String> getNoteDao() throws SQLException;
    Dao<GKExercise, String> getExerciseDao() throws SQLException;
    /**
     * These presence checks declare no exception. An implementation must therefore turn a query
     * failure into a boolean result or an unchecked exception.
     */
    boolean hasBgData();
    boolean hasCgmData();
    boolean hasPenInsulinData();
    boolean hasFoodData();
    boolean hasInsulinData();
    boolean hasPumpInsulinData();
    boolean hasManualInsulinData();
    boolean hasWeightData();
    boolean hasBloodPressureData();
    boolean hasReadingData();
    boolean hasExerciseData();
    boolean hasAddEventData();
    /**
     * Unlike the checks around it, this one takes a long food id and may throw SQLException.
     */
    boolean hasFSFood(long fatsecretFoodId) throws SQLException;

    boolean hasValidicBiometricData();

    void createTables(ConnectionSource connectionSource) throws SQLException;
    /**
     * Unlike markAllAsDeleted below, this needs no Context and declares only SQLException.
     */
    void clearAllData() throws SQLException;
    void deleteFoodForIdDiary(Context context, long serverId) throws SQLException;

    /**
     * DaoBatchMarkDeletedTask calls this once per object inside callBatchTasks. A SQLException
     * thrown here ends that batch and reaches the task's caller.
     */
    void markForDeletion(final Context context, GKObject object) throws SQLException;
    /**
     * Declares the broader Exception, so callers must handle more than SQLException.
     */
    void markAllAsDeleted(final Context context) throws Exception;

    void purgeDeviceSync(String deviceSyncCommunicationId, Runnable callback) throws SQLException;

    <T extends GKObject> void markAsUpdatedByClient(Class<T> clazz, String identifier, Object value, boolean callOnFinishOnUIThread) throws SQLException;

    /**
     * The overloads differ in extractionId and resetSyncedAt. The boxed Long and Boolean in the
     * four-argument form accept null, while the boolean overload below cannot.
     */
    void createOrUpdate(Context context, GKObject object) throws SQLException;
    void createOrUpdate(Context context, GKObject object, Long extractionId, Boolean resetSyncedAt) throws SQLException;
    void createOrUpdate(Context context, GKObject object, Long extractionId) throws SQLException;

    void createOrUpdate(Context context, GKObject object, boolean resetSyncedAt) throws SQLException;
    /**
     * Java picks between this and the GKObject overloads at compile time, by the static type of
     * the argument.
     */
    void createOrUpdate(Context context, GKNonSsv2Object object) throws SQLException;
    void createOrUpdate(GKObject object) throws SQLException;

    /**
     * Unlike markForDeletion, this takes no Context and declares no SQLException, so a failure
     * cannot reach callers as a checked exception.
     */
    void deleteObject(GKObject object);

    void setMaster(OrmLiteSqliteOpenHelper master);

    ConnectionSource getConnectionSource();

    /**
     * Both take a start and an end Date and may throw SQLException, unlike the unbounded
     * hasPumpInsulinData and hasCgmData checks.
     */
    boolean hasPumpDataInTimespan(Date start, Date end) throws SQLException;
    boolean hasCgmDataInTimespan(Date start, Date end) throws SQLException;

    /**
     * The wildcard element type lets callers read GKPumpObject values from each dao. Passing a
     * specific subtype into one of these daos needs a cast.
     */
    List<Dao<? extends GKPumpObject, String>> getPumpObjectDaos() throws SQLException;

    GKSyncDevice getDeviceForSyncEvent(GKSyncEvent syncEvent) throws SQLException;

    /**
     * These guid lookups declare no SQLException, so a query failure must be handled inside the
     * implementation.
     */
    GKExercise getExerciseByGuid(String guid);

    GKFood getFoodByGuid(String guid);

    /**
     * The Where may be built on any GKMedication subtype's dao, such as the oral or injectable
     * one, and results come back as the common GKMedication type.
     */
    List<GKMedication> queryMedications(Where<? extends GKMedication, String> query) throws SQLException;

    /**
     * Besides the column to order by and its direction, extra conditions come in through
     * additionalQueries, typed the same way as above.
     */
    List<GKMedication> queryMedications(String orderByColumnName, boolean ascending, Where<? extends GKMedication, String> additionalQueries) throws SQLException;

    /**
     * Looks up a reference by guid with no checked exception, unlike
     * getMedicationReferenceDao().queryForId, which the cache has to wrap in a catch.
     */
    GKMedicationReference getGKMedicationReferenceFromGuid(String guid);

    GKMedication getMedicationByGuid(String guid);

}
