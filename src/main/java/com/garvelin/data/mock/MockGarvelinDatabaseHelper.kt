/*
 * Implements GarvelinDatabaseHelper as one Kotlin singleton so that code written against that
 * interface can receive it in place of a database-backed helper. The one member here that returns
 * a value is getGoalDao, which wraps a new, empty in-memory ArrayList in a MockDao on every call.
 * The object declares no properties, so no list, DAO or connection is kept between calls, and
 * calls need no particular order. Because the interface comes from Java, most parameters and the
 * generic bounds are nullable platform types.
 */
package com.garvelin.data.mock

import android.content.Context

import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFatSecretFoodId
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.data.gkmodels.GKKetone
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKOrder
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.GKSyncDevice
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.gkmodels.biometricdata.GKWeight
import com.garvelin.data.gkmodels.careprograms.GKCareProgram
import com.garvelin.data.gkmodels.cgms.GKCgm
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.gkmodels.consents.GKConsentGuardianData
import com.garvelin.data.gkmodels.meds.GKInjectableMedication
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.meds.GKMedication
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import com.garvelin.data.gkmodels.meds.GKOralMedication
import com.garvelin.data.gkmodels.meds.GKOtherMedication
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.data.gkmodels.pumps.GKBolus
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus
import com.garvelin.data.gkmodels.pumps.GKInjectionBasal
import com.garvelin.data.gkmodels.pumps.GKInjectionBolus
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.data.gkmodels.pumps.GKPumpAlarm
import com.garvelin.data.gkmodels.pumps.GKPumpEvent
import com.garvelin.data.gkmodels.pumps.GKPumpObject
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.gkmodels.pumps.GKPumpSettings
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal
import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicNutrition
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper
import com.j256.ormlite.dao.Dao
import com.j256.ormlite.stmt.Where
import com.j256.ormlite.support.ConnectionSource

import java.util.ArrayList
import java.util.Date

import net.sqlcipher.database.SQLiteDatabase

/**
 * As a Kotlin object, it has exactly one instance, created on first access under the JVM's
 * class-initialisation guarantee and shared by every reference. It has no constructor, so it never
 * receives or holds an Android Context of its own.
 */
object MockGarvelinDatabaseHelper : GarvelinDatabaseHelper {
    override fun getA1CsDao(): Dao<GKA1C, String> {
        TODO("Not yet implemented")
    }

    override fun getAdherenceCardDao(): Dao<GKAdherenceCard, String> {
        TODO("Not yet implemented")
    }

    override fun getBloodPressuresDao(): Dao<GKBloodPressure, String> {
        TODO("Not yet implemented")
    }

    override fun getBolusDao(): Dao<GKBolus, String> {
        TODO("Not yet implemented")
    }

    override fun getCareProgramsDao(): Dao<GKCareProgram, String> {
        TODO("Not yet implemented")
    }

    override fun getCgmCarbsDao(): Dao<GKCgmCarbsEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getCgmDao(): Dao<GKCgm, String> {
        TODO("Not yet implemented")
    }

    override fun getCgmExerciseDao(): Dao<GKCgmExerciseEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getCgmHealthDao(): Dao<GKCgmHealthEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getCgmInsulinDao(): Dao<GKCgmInsulinEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getCgmMeterReadingDao(): Dao<GKCgmMeterReading, String> {
        TODO("Not yet implemented")
    }

    override fun getConnectionSource(): ConnectionSource {
        TODO("Not yet implemented")
    }

    override fun getConsentDao(): Dao<GKConsent, String> {
        TODO("Not yet implemented")
    }

    override fun getConsentGuardianDataDao(): Dao<GKConsentGuardianData, String> {
        TODO("Not yet implemented")
    }

    override fun getContext(): Context {
        TODO("Not yet implemented")
    }

    override fun getDailyInsulinSummariesDao(): Dao<GKDailyInsulinSummary, String> {
        TODO("Not yet implemented")
    }

    override fun <T : GKObject?> getDaoForClass(dataClass: Class<T>?): Dao<T, String> {
        TODO("Not yet implemented")
    }

    override fun <T : Any?> getDaoForNonGKObjectClass(dataClass: Class<T>?): Dao<T, String> {
        TODO("Not yet implemented")
    }

    override fun getDeviceForSyncEvent(event: GKSyncEvent?): GKSyncDevice {
        TODO("Not yet implemented")
    }

    override fun getEgvDao(): Dao<GKEgv, String> {
        TODO("Not yet implemented")
    }

    override fun getExerciseByGuid(guid: String?): GKExercise {
        TODO("Not yet implemented")
    }

    override fun getExerciseDao(): Dao<GKExercise, String> {
        TODO("Not yet implemented")
    }

    override fun getExtendedBolusDao(): Dao<GKExtendedBolus, String> {
        TODO("Not yet implemented")
    }

    override fun getFSFoodDao(): Dao<GKFatSecretFoodId, String> {
        TODO("Not yet implemented")
    }

    override fun getFoodByGuid(guid: String?): GKFood {
        TODO("Not yet implemented")
    }

    override fun getFoodDao(): Dao<GKFood, String> {
        TODO("Not yet implemented")
    }

    override fun getGKMedicationReferenceFromGuid(guid: String?): GKMedicationReference {
        TODO("Not yet implemented")
    }

    /**
     * Each call builds a new MockDao around a new empty ArrayList, and this object keeps no
     * reference to that list. Two calls therefore never return the same DAO instance, and one
     * call's DAO is not reached through a later call to this getter. A caller that needs to see
     * goals written earlier has to keep the DAO it got first. Element type GKGoal and key type
     * String come from the Dao contract declared by GarvelinDatabaseHelper.
     */
    override fun getGoalDao(): Dao<GKGoal, String> {
        // Passing ArrayList<GKGoal> fixes the element type that MockDao is built with, which must
        // match the GKGoal element type of the declared return type for this line to compile. The
        // list is allocated here with no elements, so nothing carried over from an earlier call
        // can be in it.
        return MockDao(ArrayList<GKGoal>())
    }

    override fun getHypoDao(): Dao<GKHypoEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getInjectableMedicationDao(): Dao<GKInjectableMedication, String> {
        TODO("Not yet implemented")
    }

    override fun getInjectionBasalDao(): Dao<GKInjectionBasal, String> {
        TODO("Not yet implemented")
    }

    override fun getInjectionBolusDao(): Dao<GKInjectionBolus, String> {
        TODO("Not yet implemented")
    }

    override fun getInsulinDao(): Dao<GKInsulin, String> {
        TODO("Not yet implemented")
    }

    override fun getInsulinPenAlarmsDao(): Dao<GKInsulinPenAlarm, String> {
        TODO("Not yet implemented")
    }

    override fun getKetoneDao(): Dao<GKKetone, String> {
        TODO("Not yet implemented")
    }

    override fun getMedicationByGuid(guid: String?): GKMedication {
        TODO("Not yet implemented")
    }

    override fun getMedicationReferenceDao(): Dao<GKMedicationReference, String> {
        TODO("Not yet implemented")
    }

    override fun getMeterDao(): Dao<GKMeter, String> {
        TODO("Not yet implemented")
    }

    override fun getNoteDao(): Dao<GKNote, String> {
        TODO("Not yet implemented")
    }

    override fun getOralMedicationDao(): Dao<GKOralMedication, String> {
        TODO("Not yet implemented")
    }

    override fun getOrderDao(): Dao<GKOrder, String> {
        TODO("Not yet implemented")
    }

    override fun getOtherMedicationDao(): Dao<GKOtherMedication, String> {
        TODO("Not yet implemented")
    }

    override fun getPatternsBestDaysDao(): Dao<GKPatternsBestDays, String> {
        TODO("Not yet implemented")
    }

    override fun getPatternsSummaryStatementsDao(): Dao<GKPatternsSummaryStatements, String> {
        TODO("Not yet implemented")
    }

    override fun getPatternsTimeOfDaysDao(): Dao<GKPatternsTimeOfDay, String> {
        TODO("Not yet implemented")
    }

    override fun getPenDao(): Dao<GKInsulinPen, String> {
        TODO("Not yet implemented")
    }

    override fun getPumpAlarmDao(): Dao<GKPumpAlarm, String> {
        TODO("Not yet implemented")
    }

    override fun getPumpDao(): Dao<GKPump, String> {
        TODO("Not yet implemented")
    }

    override fun getPumpEventDao(): Dao<GKPumpEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getPumpObjectDaos(): MutableList<Dao<out GKPumpObject, String>> {
        TODO("Not yet implemented")
    }

    override fun getPumpReadingDao(): Dao<GKPumpReading, String> {
        TODO("Not yet implemented")
    }

    override fun getPumpSettingsDao(): Dao<GKPumpSettings, String> {
        TODO("Not yet implemented")
    }

    override fun getReadingDao(): Dao<GKReading, String> {
        TODO("Not yet implemented")
    }

    override fun getReminderDao(): Dao<GKReminder, String> {
        TODO("Not yet implemented")
    }

    override fun getScheduledBasalDao(): Dao<GKScheduledBasal, String> {
        TODO("Not yet implemented")
    }

    override fun getSelectedDevicesDao(): Dao<GKSelectedDevice, String> {
        TODO("Not yet implemented")
    }

    override fun getStatsHourlyDao(): Dao<GKStatsHourly, String> {
        TODO("Not yet implemented")
    }

    override fun getStatsOverallDao(): Dao<GKStatsOverall, String> {
        TODO("Not yet implemented")
    }

    override fun getStatsWeeklyDao(): Dao<GKStatsWeekly, String> {
        TODO("Not yet implemented")
    }

    override fun getSuspendBasalDao(): Dao<GKSuspendBasal, String> {
        TODO("Not yet implemented")
    }

    override fun getSyncEventDao(): Dao<GKSyncEvent, String> {
        TODO("Not yet implemented")
    }

    override fun getTemporaryBasalDao(): Dao<GKTemporaryBasal, String> {
        TODO("Not yet implemented")
    }

    override fun getValidicBiometricMeasurementDao(): Dao<GKValidicBiometricMeasurement, String> {
        TODO("Not yet implemented")
    }

    override fun getValidicFitnessDao(): Dao<GKValidicFitness, String> {
        TODO("Not yet implemented")
    }

    override fun getValidicNutritionDao(): Dao<GKValidicNutrition, String> {
        TODO("Not yet implemented")
    }

    override fun getValidicRoutineDao(): Dao<GKValidicRoutine, String> {
        TODO("Not yet implemented")
    }

    override fun getValidicWeightDao(): Dao<GKValidicWeight, String> {
        TODO("Not yet implemented")
    }

    override fun getWeightsDao(): Dao<GKWeight, String> {
        TODO("Not yet implemented")
    }

    override fun clearAllData() {
        TODO("Not yet implemented")
    }

    override fun createOrUpdate(gkObject: GKObject?) {
        TODO("Not yet implemented")
    }

    override fun createOrUpdate(context: Context?, gkObject: GKObject?) {
        TODO("Not yet implemented")
    }

    override fun createOrUpdate(context: Context?, gkObject: GKObject?, updatedByClient: Boolean) {
        TODO("Not yet implemented")
    }

    override fun createOrUpdate(context: Context?, gkObject: GKObject?, modificationTime: Long?) {
        TODO("Not yet implemented")
    }

    override fun createOrUpdate(context: Context?, gkObject: GKObject?, modificationTime: Long?, updatedByClient: Boolean?) {
        TODO("Not yet implemented")
    }

    override fun createOrUpdate(context: Context?, gkObject: GKNonSsv2Object?) {
        TODO("Not yet implemented")
    }

    override fun createTables(source: ConnectionSource?) {
        TODO("Not yet implemented")
    }

    override fun deleteFoodForIdDiary(context: Context?, foodId: Long) {
        TODO("Not yet implemented")
    }

    override fun deleteObject(gkObject: GKObject?) {
        TODO("Not yet implemented")
    }

    override fun hasAddEventData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasBgData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasBloodPressureData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasCgmData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasCgmDataInTimespan(startDate: Date?, endDate: Date?): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasExerciseData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasFSFood(foodId: Long): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasFoodData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasInsulinData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasManualInsulinData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasPenInsulinData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasPumpDataInTimespan(startDate: Date?, endDate: Date?): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasPumpInsulinData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasReadingData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasValidicBiometricData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun hasWeightData(): Boolean {
        TODO("Not yet implemented")
    }

    override fun markAllAsDeleted(context: Context?) {
        TODO("Not yet implemented")
    }

    override fun <T : GKObject?> markAsUpdatedByClient(dataClass: Class<T>?, key: String?, value: Any?, updatedByClient: Boolean) {
        TODO("Not yet implemented")
    }

    override fun markForDeletion(context: Context?, gkObject: GKObject?) {
        TODO("Not yet implemented")
    }

    override fun prepareForClosing() {
        TODO("Not yet implemented")
    }

    override fun purgeDeviceSync(syncTimestamp: String, runnable: Runnable?) {
        TODO("Not yet implemented")
    }

    override fun setMaster(helper: OrmLiteSqliteOpenHelper?) {
        TODO("Not yet implemented")
    }

    override fun upgrade(database: SQLiteDatabase?, source: ConnectionSource?, oldVersion: Int, newVersion: Int) {
        TODO("Not yet implemented")
    }

    override fun queryMedications(orderByField: String?, ascending: Boolean, where: Where<out GKMedication, String>?): MutableList<GKMedication> {
        TODO("Not yet implemented")
    }

    override fun queryMedications(where: Where<out GKMedication, String>?): MutableList<GKMedication> {
        TODO("Not yet implemented")
    }
}
