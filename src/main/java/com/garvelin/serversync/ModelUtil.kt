/*
 * ModelUtil is a process-wide registry that, for each built-in GKObject model class, supplies a
 * Gson class, a server endpoint with a JSON key, and a constructor call that builds the model from
 * its Gson object. Three when tables hold the built-in types, and each falls back to the
 * ModelParser components held in componentParsers for any other class. A caller typically uses
 * getParams for a type's endpoint and key, getGsonClass for the class to parse into, instantiate
 * to build the model, and getUploadVerb to choose POST or PUT. A component must be registered
 * before lookups for its classes, or those lookups throw or return null. isDownloadOnly is
 * answered only by components, so every built-in type counts as uploadable.
 */
package com.garvelin.serversync

import com.garvelin.data.database.ForeignKeyUpdateCache
import com.garvelin.data.database.GKMedicationReferenceForeignKeyUpdateCache
import com.garvelin.data.database.GKMeterForeignKeyUpdateCache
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
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.data.gkmodels.GKSyncEvent
import com.garvelin.data.gkmodels.GKUser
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
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.data.gkmodels.pumps.GKPumpSettings
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement
import com.garvelin.data.gkmodels.validic.GKValidicFitness
import com.garvelin.data.gkmodels.validic.GKValidicNutrition
import com.garvelin.data.gkmodels.validic.GKValidicRoutine
import com.garvelin.data.gkmodels.validic.GKValidicWeight
import com.garvelin.networking.BaseTask
import java.util.Collections
import java.util.HashSet

/**
 * As a Kotlin object there is one instance per class loader, so the component set below is shared
 * by every caller and keeps its entries until unregisterComponent removes them.
 */
object ModelUtil {
    /**
     * Each private constant is reachable only through getParams, which pairs a URL value
     * (Params.endpoint) with a JSON_NAME value (Params.jsonName) for one model class; the two are
     * kept separate even where their strings are equal, so either can change alone.
     */
    private const val USERS_JSON_NAME = "users"
    private const val DEVICES_URL = "cgm_devices"
    /**
     * These JSON names are public, so code outside this object can read them directly; changing
     * one changes both what getParams returns and what those readers expect.
     */
    const val EGVS_JSON_NAME = "egvs"
    const val INSULINS_JSON_NAME = "insulins"
    const val KETONES_JSON_NAME = "ketones"
    const val NORMAL_BOLUSES_JSON_NAME = "normalBoluses"
    /**
     * Three types use this one key in getParams: GKReading, GKCgmMeterReading and GKPumpReading.
     * Only their endpoints tell them apart, so renaming it moves all three.
     */
    const val READINGS_JSON_NAME = "readings"
    const val PUMP_READINGS_JSON_NAME = "pumpReadings"
    const val EXTENDED_BOLUSES_JSON_NAME = "extendedBoluses"
    const val TEMPORARY_BASALS_JSON_NAME = "temporaryBasals"
    const val SUSPEND_BASALS_JSON_NAME = "suspendBasals"
    const val SCHEDULED_BASALS_JSON_NAME = "scheduledBasals"
    /**
     * The endpoint and the key hold the same text here; getParams(GKA1C) gives Params("a1cs",
     * "a1cs").
     */
    private const val A1C_JSON_NAME = "a1cs"
    private const val A1C_URL = "a1cs"
    /**
     * ALARMS_JSON_NAME and INSULIN_PEN_ALARMS_JSON_NAME hold the same text, so pump alarms and
     * insulin pen alarms share a key and differ only by endpoint.
     */
    private const val ALARMS_JSON_NAME = "alarms"
    private const val ALARMS_URL = "pumps/alarms"
    private const val BIOMETRIC_MEASUREMENT_JSON_NAME = "biometricMeasurements"
    private const val BIOMETRIC_MEASUREMENT_URL = "validic/biometric_measurements"
    private const val BLOOD_PRESSURE_JSON_NAME = "bloodPressures"
    private const val BLOOD_PRESSURE_URL = "blood_pressures"
    private const val CARBS_JSON_NAME = "carbsEvents"
    private const val CARBS_URL = "cgm/carbs_events"
    private const val CARE_PROGRAM_JSON_NAME = "carePrograms"
    private const val CARE_PROGRAM_URL = "users/care_programs"
    private const val CGM_DEVICES_JSON_NAME = "cgmDevices"
    /**
     * Paired in getParams with READINGS_JSON_NAME, not with a CGM-specific key.
     */
    private const val CGM_READINGS_URL = "cgm/readings"
    private const val CONSENTS_GUARDIAN_DATA_JSON_NAME = "guardianData"
    private const val CONSENTS_GUARDIAN_DATA_URL = "consent/guardian_data"
    private const val CONSENTS_JSON_NAME = "consents"
    private const val CONSENTS_URL = "consents"
    private const val DAILY_INSULIN_SUMMARIES_JSON_NAME = "dailyInsulinSummaries"
    private const val DAILY_INSULIN_SUMMARIES_URL = "pumps/daily_insulin_summaries"
    /**
     * EGV endpoint; its key EGVS_JSON_NAME is one of the public constants above.
     */
    private const val EGVS_URL = "cgm/egvs"
    private const val EVENTS_JSON_NAME = "events"
    private const val EVENTS_URL = "pumps/events"
    private const val EXERCISE_JSON_NAME = "exerciseEvents"
    private const val EXERCISE_URL = "cgm/exercise_events"
    private const val EXERCISES_JSON_NAME = "exercises"
    private const val EXERCISES_URL = "exercises"
    private const val EXTENDED_BOLUSES_URL = "pumps/extended_boluses"
    private const val FAT_SECRET_FOOD_IDS_JSON_NAME = "fatSecretFoodIds"
    private const val FAT_SECRET_FOOD_IDS_URL = "fat_secret_food_ids"
    private const val FITNESS_JSON_NAME = "fitnesses"
    private const val FITNESS_URL = "validic/fitnesses"
    private const val FOODS_JSON_NAME = "foods"
    private const val FOODS_URL = "foods"
    private const val GOALS_JSON_NAME = "goals"
    private const val GOALS_URL = "goals"
    private const val HEALTH_JSON_NAME = "healthEvents"
    private const val HEALTH_URL = "cgm/health_events"
    private const val HYPO_EVENTS_JSON_NAME = "hypoEvents"
    private const val HYPO_EVENTS_URL = "hypo_events"
    private const val INJECTABLE_MEDICATIONS_JSON_NAME = "injectableMedications"
    private const val INJECTABLE_MEDICATIONS_URL = "injectable_medications"
    private const val INJECTION_BASALS_JSON_NAME = "injectionBasals"
    private const val INJECTION_BASALS_URL = "pumps/injection_basals"
    private const val INJECTION_BOLUSES_JSON_NAME = "injectionBoluses"
    private const val INJECTION_BOLUSES_URL = "pumps/injection_boluses"
    /**
     * Serves GKCgmInsulinEvent; the similarly named INSULINS_JSON_NAME serves GKInsulin.
     */
    private const val INSULIN_JSON_NAME = "insulinEvents"
    private const val INSULIN_PEN_ALARMS_JSON_NAME = "alarms"
    private const val INSULIN_PEN_ALARMS_URL = "insulin_pen/alarms"
    /**
     * Serves GKCgmInsulinEvent ("cgm/insulin_events"); INSULINS_URL on the next line is the
     * GKInsulin endpoint ("insulins"), so the two are easy to swap by mistake.
     */
    private const val INSULIN_URL = "cgm/insulin_events"
    private const val INSULINS_URL = "insulins"
    private const val KETONE_URL = "ketones"
    private const val METERS_JSON_NAME = "meters"
    private const val METERS_URL = "meters"
    private const val NORMAL_BOLUSES_URL = "pumps/normal_boluses"
    private const val NOTES_JSON_NAME = "notes"
    private const val NOTES_URL = "notes"
    private const val NUTRITION_JSON_NAME = "nutritions"
    private const val NUTRITION_URL = "validic/nutrition"
    private const val ORAL_MEDICATIONS_JSON_NAME = "oralMedications"
    private const val ORAL_MEDICATIONS_URL = "oral_medications"
    /**
     * The key "orderDetails" differs from the last part of its endpoint, so the two cannot be
     * derived from each other.
     */
    private const val ORDERS_JSON_NAME = "orderDetails"
    private const val ORDERS_URL = "shopify/order_details"
    private const val OTHER_MEDICATIONS_JSON_NAME = "otherMedications"
    private const val OTHER_MEDICATIONS_URL = "other_medications"
    private const val PENS_JSON_NAME = "insulinPens"
    private const val PENS_URL = "insulin_pens"
    private const val PUMP_READINGS_URL = "pumps/readings"
    private const val PUMPS_JSON_NAME = "pumps"
    private const val PUMPS_URL = "pumps"
    private const val READINGS_URL = "readings"
    private const val ROUTINE_JSON_NAME = "routines"
    private const val ROUTINE_URL = "validic/routines"
    private const val SCHEDULED_BASALS_URL = "pumps/scheduled_basals"
    private const val SELECTED_DEVICES_JSON_NAME = "selectedDevices"
    private const val SELECTED_DEVICES_URL = "generic_enrollment/selected_devices"
    private const val SETTINGS_JSON_NAME = "settings"
    private const val SETTINGS_URL = "pumps/settings"
    private const val SUSPEND_BASALS_URL = "pumps/suspend_basals"
    private const val SYNC_EVENTS_JSON_NAME = "syncEvents"
    /**
     * getUploadVerb sends GKSyncEvent with POST, so this endpoint gets POST while every other
     * built-in endpoint gets PUT.
     */
    private const val SYNC_EVENTS_URL = "sync/completed"
    private const val TEMPORARY_BASALS_URL = "pumps/temporary_basals"
    private const val USERS_URL = "users"
    /**
     * Same key as WEIGHT_JSON_NAME; GKValidicWeight and GKWeight share "weights" and differ only
     * by endpoint ("validic/weights" against "weights").
     */
    private const val VALIDIC_WEIGHT_JSON_NAME = "weights"
    private const val VALIDIC_WEIGHT_URL = "validic/weights"
    private const val WEIGHT_JSON_NAME = "weights"
    private const val WEIGHT_URL = "weights"

    /**
     * Components answer for classes absent from the when tables. The wrapper is a HashSet, so a
     * component added twice is stored once, as decided by its equals and hashCode. Lookups walk
     * the set in hash order, not registration order, so when two components answer the same class,
     * which answer first() or firstOrNull() takes is not fixed by the order of registerComponent
     * calls.
     */
    private val componentParsers: MutableSet<ModelParser> = Collections.synchronizedSet(HashSet())

    /** Get the Gson class that is used for (de)serializing the [GKObject] of [clazz] */
    @JvmStatic
    fun <T> getGsonClass(clazz: Class<T>): Class<out GKObject.GKObjectGson> {
        // Matching is by exact Class equality, as in getParams. Unlisted classes are answered by
        // the registered components, where a component returns null for a class it does not
        // handle. Those nulls are dropped before first() takes an answer.
        // This table, getParams and instantiate list the same built-in types. A type added to one
        // but not the others is resolved through the components for the rest, and getParams throws
        // if no component answers.
        return when (clazz) {
            // Each Gson class listed here is the one instantiate tests with is, so a GKBolusGson
            // passed to instantiate yields a GKBolus; changing a pair here without the matching
            // instantiate branch breaks that round trip.
            GKBolus::class.java -> GKBolus.GKBolusGson::class.java
            GKExtendedBolus::class.java -> GKExtendedBolus.GKExtendedBolusGson::class.java
            GKInjectionBasal::class.java -> GKInjectionBasal.GKInjectionBasalGson::class.java
            GKInjectionBolus::class.java -> GKInjectionBolus.GKInjectionBolusGson::class.java
            GKPumpAlarm::class.java -> GKPumpAlarm.GKPumpAlarmGson::class.java
            GKPumpEvent::class.java -> GKPumpEvent.GKPumpEventGson::class.java
            GKPumpReading::class.java -> GKPumpReading.GKPumpReadingGson::class.java
            GKPumpSettings::class.java -> GKPumpSettings.GKPumpSettingsGson::class.java
            GKPump::class.java -> GKPump.GKPumpGson::class.java
            GKScheduledBasal::class.java -> GKScheduledBasal.GKScheduledBasalGson::class.java
            GKSuspendBasal::class.java -> GKSuspendBasal.GKSuspendBasalGson::class.java
            GKTemporaryBasal::class.java -> GKTemporaryBasal.GKTemporaryBasalGson::class.java
            GKDailyInsulinSummary::class.java -> GKDailyInsulinSummary.GKDailyInsulinSummaryGson::class.java
            GKCgm::class.java -> GKCgm.GKCgmGson::class.java
            GKCgmCarbsEvent::class.java -> GKCgmCarbsEvent.GKCgmCarbsEventGson::class.java
            GKCgmExerciseEvent::class.java -> GKCgmExerciseEvent.GKCgmExerciseEventGson::class.java
            GKCgmHealthEvent::class.java -> GKCgmHealthEvent.GKCgmHealthEventGson::class.java
            GKCgmInsulinEvent::class.java -> GKCgmInsulinEvent.GKCgmInsulinEventGson::class.java
            GKCgmMeterReading::class.java -> GKCgmMeterReading.GKCgmMeterReadingGson::class.java
            GKEgv::class.java -> GKEgv.GKEgvGson::class.java
            GKExercise::class.java -> GKExercise.GKExerciseGson::class.java
            GKFatSecretFoodId::class.java -> GKFatSecretFoodId.GKFatSecretFoodIdGson::class.java
            GKFood::class.java -> GKFood.GKFoodGson::class.java
            GKHypoEvent::class.java -> GKHypoEvent.GKHypoEventGson::class.java
            GKInjectableMedication::class.java -> GKInjectableMedication.GKInjectableMedicationGson::class.java
            GKInsulin::class.java -> GKInsulin.GKInsulinGson::class.java
            GKMeter::class.java -> GKMeter.GKMeterGson::class.java
            GKInsulinPen::class.java -> GKInsulinPen.GKInsulinPenGson::class.java
            GKInsulinPenAlarm::class.java -> GKInsulinPenAlarm.GKInsulinPenAlarmGson::class.java
            GKNote::class.java -> GKNote.GKNoteGson::class.java
            GKOralMedication::class.java -> GKOralMedication.GKOralMedicationGson::class.java
            GKOtherMedication::class.java -> GKOtherMedication.GKOtherMedicationGson::class.java
            // GKReading, GKCgmMeterReading and GKPumpReading each get their own Gson class here,
            // although getParams gives all three the same JSON key.
            GKReading::class.java -> GKReading.GKReadingGson::class.java
            GKKetone::class.java -> GKKetone.GKKetoneGson::class.java
            GKSyncEvent::class.java -> GKSyncEvent.GKSyncEventGson::class.java
            GKUser::class.java -> GKUser.GKUserGson::class.java
            GKConsent::class.java -> GKConsent.GKConsentGson::class.java
            GKConsentGuardianData::class.java -> GKConsentGuardianData.GKConsentGuardianDataGson::class.java
            GKOrder::class.java -> GKOrder.GKOrderGson::class.java
            GKSelectedDevice::class.java -> GKSelectedDevice.GKSelectedDeviceGson::class.java
            GKCareProgram::class.java -> GKCareProgram.GKCareProgramGson::class.java
            GKValidicBiometricMeasurement::class.java -> GKValidicBiometricMeasurement.GKValidicBiometricMeasurementGson::class.java
            GKValidicFitness::class.java -> GKValidicFitness.GKValidicFitnessGson::class.java
            GKValidicNutrition::class.java -> GKValidicNutrition.GKValidicNutritionGson::class.java
            GKValidicRoutine::class.java -> GKValidicRoutine.GKValidicRoutineGson::class.java
            GKValidicWeight::class.java -> GKValidicWeight.GKValidicWeightGson::class.java
            GKWeight::class.java -> GKWeight.GKWeightGson::class.java
            GKBloodPressure::class.java -> GKBloodPressure.GKBloodPressureGson::class.java
            GKA1C::class.java -> GKA1C.GKA1CGson::class.java
            GKGoal::class.java -> GKGoal.GKGoalGson::class.java

            else -> componentParsers.mapNotNull { it.getGsonClass(clazz) }.first()
        }
    }

    /**
     * Components are asked in set iteration order, and the first non-null answer wins; null means
     * the component has no opinion on the class. For example, with components answering null and
     * then true, the result is true. No built-in class is listed, so built-ins are download-only
     * only if a component says so.
     */
    @JvmStatic
    fun <T> isDownloadOnly(clazz: Class<T>): Boolean {
        // forEach and let are inline, so return it leaves isDownloadOnly itself, not just the
        // lambda, and stops at the first non-null answer.
        componentParsers.forEach { c -> c.isDownloadOnly(clazz)?.let { return it } }
        // Reached when no component is registered or all of them return null.
        return false
    }

    @JvmStatic
    fun registerComponent(component: ModelParser) {
        // The Boolean from add is ignored, so registering the same component again is a silent
        // no-op.
        componentParsers.add(component)
    }

    fun <T : GKObject> getParams(clazz: Class<out T>): Params {
        return when (clazz) {
            GKExercise::class.java -> Params(EXERCISES_URL, EXERCISES_JSON_NAME)
            GKFatSecretFoodId::class.java -> Params(FAT_SECRET_FOOD_IDS_URL, FAT_SECRET_FOOD_IDS_JSON_NAME)
            GKFood::class.java -> Params(FOODS_URL, FOODS_JSON_NAME)
            GKHypoEvent::class.java -> Params(HYPO_EVENTS_URL, HYPO_EVENTS_JSON_NAME)
            GKInjectableMedication::class.java -> Params(INJECTABLE_MEDICATIONS_URL, INJECTABLE_MEDICATIONS_JSON_NAME)
            GKInsulin::class.java -> Params(INSULINS_URL, INSULINS_JSON_NAME)
            GKMeter::class.java -> Params(METERS_URL, METERS_JSON_NAME)
            GKNote::class.java -> Params(NOTES_URL, NOTES_JSON_NAME)
            GKOralMedication::class.java -> Params(ORAL_MEDICATIONS_URL, ORAL_MEDICATIONS_JSON_NAME)
            GKOtherMedication::class.java -> Params(OTHER_MEDICATIONS_URL, OTHER_MEDICATIONS_JSON_NAME)
            GKReading::class.java -> Params(READINGS_URL, READINGS_JSON_NAME)
            GKKetone::class.java -> Params(KETONE_URL, KETONES_JSON_NAME)
            GKSyncEvent::class.java -> Params(SYNC_EVENTS_URL, SYNC_EVENTS_JSON_NAME)
            GKUser::class.java -> Params(USERS_URL, USERS_JSON_NAME)
            GKConsent::class.java -> Params(CONSENTS_URL, CONSENTS_JSON_NAME)
            GKConsentGuardianData::class.java -> Params(CONSENTS_GUARDIAN_DATA_URL, CONSENTS_GUARDIAN_DATA_JSON_NAME)
            GKOrder::class.java -> Params(ORDERS_URL, ORDERS_JSON_NAME)
            GKSelectedDevice::class.java -> Params(SELECTED_DEVICES_URL, SELECTED_DEVICES_JSON_NAME)
            GKCareProgram::class.java -> Params(CARE_PROGRAM_URL, CARE_PROGRAM_JSON_NAME)
            // GKCgm is the one type whose endpoint constant has no type prefix: DEVICES_URL
            // ("cgm_devices") with key "cgmDevices".
            GKCgm::class.java -> Params(DEVICES_URL, CGM_DEVICES_JSON_NAME)
            GKCgmCarbsEvent::class.java -> Params(CARBS_URL, CARBS_JSON_NAME)
            GKCgmExerciseEvent::class.java -> Params(EXERCISE_URL, EXERCISE_JSON_NAME)
            GKCgmHealthEvent::class.java -> Params(HEALTH_URL, HEALTH_JSON_NAME)
            GKCgmInsulinEvent::class.java -> Params(INSULIN_URL, INSULIN_JSON_NAME)
            // Shares READINGS_JSON_NAME with GKReading and GKPumpReading; only CGM_READINGS_URL
            // ("cgm/readings") tells it apart.
            GKCgmMeterReading::class.java -> Params(CGM_READINGS_URL, READINGS_JSON_NAME)
            GKEgv::class.java -> Params(EGVS_URL, EGVS_JSON_NAME)
            GKBolus::class.java -> Params(NORMAL_BOLUSES_URL, NORMAL_BOLUSES_JSON_NAME)
            GKExtendedBolus::class.java -> Params(EXTENDED_BOLUSES_URL, EXTENDED_BOLUSES_JSON_NAME)
            GKInjectionBasal::class.java -> Params(INJECTION_BASALS_URL, INJECTION_BASALS_JSON_NAME)
            GKInjectionBolus::class.java -> Params(INJECTION_BOLUSES_URL, INJECTION_BOLUSES_JSON_NAME)
            GKPump::class.java -> Params(PUMPS_URL, PUMPS_JSON_NAME)
            // Same "alarms" key as GKInsulinPenAlarm below, with endpoint "pumps/alarms" against
            // "insulin_pen/alarms".
            GKPumpAlarm::class.java -> Params(ALARMS_URL, ALARMS_JSON_NAME)
            GKPumpEvent::class.java -> Params(EVENTS_URL, EVENTS_JSON_NAME)
            // Third user of READINGS_JSON_NAME, told apart by "pumps/readings".
            GKPumpReading::class.java -> Params(PUMP_READINGS_URL, READINGS_JSON_NAME)
            GKPumpSettings::class.java -> Params(SETTINGS_URL, SETTINGS_JSON_NAME)
            GKScheduledBasal::class.java -> Params(SCHEDULED_BASALS_URL, SCHEDULED_BASALS_JSON_NAME)
            GKSuspendBasal::class.java -> Params(SUSPEND_BASALS_URL, SUSPEND_BASALS_JSON_NAME)
            GKTemporaryBasal::class.java -> Params(TEMPORARY_BASALS_URL, TEMPORARY_BASALS_JSON_NAME)
            GKDailyInsulinSummary::class.java -> Params(DAILY_INSULIN_SUMMARIES_URL, DAILY_INSULIN_SUMMARIES_JSON_NAME)
            GKInsulinPen::class.java -> Params(PENS_URL, PENS_JSON_NAME)
            GKInsulinPenAlarm::class.java -> Params(INSULIN_PEN_ALARMS_URL, INSULIN_PEN_ALARMS_JSON_NAME)
            GKValidicBiometricMeasurement::class.java -> Params(BIOMETRIC_MEASUREMENT_URL, BIOMETRIC_MEASUREMENT_JSON_NAME)
            GKValidicFitness::class.java -> Params(FITNESS_URL, FITNESS_JSON_NAME)
            GKValidicNutrition::class.java -> Params(NUTRITION_URL, NUTRITION_JSON_NAME)
            GKValidicRoutine::class.java -> Params(ROUTINE_URL, ROUTINE_JSON_NAME)
            // GKValidicWeight and GKWeight on the next line both get the key "weights"; only the
            // endpoint differs.
            GKValidicWeight::class.java -> Params(VALIDIC_WEIGHT_URL, VALIDIC_WEIGHT_JSON_NAME)
            GKWeight::class.java -> Params(WEIGHT_URL, WEIGHT_JSON_NAME)
            GKBloodPressure::class.java -> Params(BLOOD_PRESSURE_URL, BLOOD_PRESSURE_JSON_NAME)
            GKA1C::class.java -> Params(A1C_URL, A1C_JSON_NAME)
            GKGoal::class.java -> Params(GOALS_URL, GOALS_JSON_NAME)
            else -> componentParsers.mapNotNull { it.getParams(clazz) }.firstOrNull() ?: run {
                // Runs only when no component returned a non-null Params. The message uses
                // Class.toString, for example "class com.example.Foo", so the fully qualified name
                // of the class appears in it.
                throw IllegalArgumentException("Unable to infer params for $clazz!")
            }
        }
    }

    /**
     * The check is exact Class equality, so only GKSyncEvent itself gets POST, and every other
     * class, including subclasses of GKSyncEvent and component types, gets PUT; components have no
     * hook to change this.
     */
    fun getUploadVerb(clazz: Class<out GKObject>): BaseTask.HttpVerb =
        if (clazz == GKSyncEvent::class.java) BaseTask.HttpVerb.POST else BaseTask.HttpVerb.PUT

    /**
     * Builds the model for a parsed Gson object. cacheArgs is positional: index 0 must be a
     * GKMeterForeignKeyUpdateCache and index 1 a GKMedicationReferenceForeignKeyUpdateCache.
     * Foods, notes and readings read only index 0. Injectable, oral and other medications and
     * insulins read both. Every other built-in type ignores cacheArgs. A shorter array throws
     * ArrayIndexOutOfBoundsException, and a null or wrong type at an index that is read fails the
     * cast with an exception. Unmatched objects, including a null gson, go to every registered
     * component with the same cacheArgs spread back out. Components that return null are dropped
     * before firstOrNull() picks from the rest.
     */
    fun instantiate(gson: GKObject.GKObjectGson?, vararg cacheArgs: ForeignKeyUpdateCache<*>?): GKObject? = when (gson) {
        is GKExercise.GKExerciseGson -> GKExercise(gson)
        is GKFatSecretFoodId.GKFatSecretFoodIdGson -> GKFatSecretFoodId(gson)
        is GKFood.GKFoodGson -> GKFood(gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache)
        is GKHypoEvent.GKHypoEventGson -> GKHypoEvent(gson)
        is GKInjectableMedication.GKInjectableMedicationGson -> GKInjectableMedication(
            gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache, cacheArgs[1] as GKMedicationReferenceForeignKeyUpdateCache
        )
        is GKInsulin.GKInsulinGson -> GKInsulin(
            gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache, cacheArgs[1] as GKMedicationReferenceForeignKeyUpdateCache
        )
        is GKMeter.GKMeterGson -> GKMeter(gson)
        is GKNote.GKNoteGson -> GKNote(gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache)
        is GKOralMedication.GKOralMedicationGson -> GKOralMedication(
            gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache, cacheArgs[1] as GKMedicationReferenceForeignKeyUpdateCache
        )
        is GKOtherMedication.GKOtherMedicationGson -> GKOtherMedication(
            gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache, cacheArgs[1] as GKMedicationReferenceForeignKeyUpdateCache
        )
        is GKReading.GKReadingGson -> GKReading(gson, cacheArgs[0] as GKMeterForeignKeyUpdateCache)
        is GKKetone.GKKetoneGson -> GKKetone(gson)
        is GKSyncEvent.GKSyncEventGson -> GKSyncEvent(gson)
        is GKUser.GKUserGson -> GKUser(gson)
        is GKConsent.GKConsentGson -> GKConsent(gson)
        is GKConsentGuardianData.GKConsentGuardianDataGson -> GKConsentGuardianData(gson)
        is GKOrder.GKOrderGson -> GKOrder(gson)
        is GKSelectedDevice.GKSelectedDeviceGson -> GKSelectedDevice(gson)
        is GKCareProgram.GKCareProgramGson -> GKCareProgram(gson)
        is GKCgm.GKCgmGson -> GKCgm(gson)
        is GKCgmCarbsEvent.GKCgmCarbsEventGson -> GKCgmCarbsEvent(gson)
        is GKCgmExerciseEvent.GKCgmExerciseEventGson -> GKCgmExerciseEvent(gson)
        is GKCgmHealthEvent.GKCgmHealthEventGson -> GKCgmHealthEvent(gson)
        is GKCgmInsulinEvent.GKCgmInsulinEventGson -> GKCgmInsulinEvent(gson)
        is GKCgmMeterReading.GKCgmMeterReadingGson -> GKCgmMeterReading(gson)
        is GKEgv.GKEgvGson -> GKEgv(gson)
        is GKExtendedBolus.GKExtendedBolusGson -> GKExtendedBolus(gson)
        is GKBolus.GKBolusGson -> GKBolus(gson)
        is GKInjectionBasal.GKInjectionBasalGson -> GKInjectionBasal(gson)
        is GKInjectionBolus.GKInjectionBolusGson -> GKInjectionBolus(gson)
        is GKPump.GKPumpGson -> GKPump(gson)
        is GKPumpAlarm.GKPumpAlarmGson -> GKPumpAlarm(gson)
        is GKPumpEvent.GKPumpEventGson -> GKPumpEvent(gson)
        is GKPumpReading.GKPumpReadingGson -> GKPumpReading(gson)
        is GKPumpSettings.GKPumpSettingsGson -> GKPumpSettings(gson)
        is GKScheduledBasal.GKScheduledBasalGson -> GKScheduledBasal(gson)
        is GKSuspendBasal.GKSuspendBasalGson -> GKSuspendBasal(gson)
        is GKTemporaryBasal.GKTemporaryBasalGson -> GKTemporaryBasal(gson)
        is GKDailyInsulinSummary.GKDailyInsulinSummaryGson -> GKDailyInsulinSummary(gson)
        is GKInsulinPen.GKInsulinPenGson -> GKInsulinPen(gson)
        is GKInsulinPenAlarm.GKInsulinPenAlarmGson -> GKInsulinPenAlarm(gson)
        is GKValidicBiometricMeasurement.GKValidicBiometricMeasurementGson -> GKValidicBiometricMeasurement(gson)
        is GKValidicFitness.GKValidicFitnessGson -> GKValidicFitness(gson)
        is GKValidicNutrition.GKValidicNutritionGson -> GKValidicNutrition(gson)
        is GKValidicRoutine.GKValidicRoutineGson -> GKValidicRoutine(gson)
        is GKValidicWeight.GKValidicWeightGson -> GKValidicWeight(gson)
        is GKWeight.GKWeightGson -> GKWeight(gson)
        is GKBloodPressure.GKBloodPressureGson -> GKBloodPressure(gson)
        is GKA1C.GKA1CGson -> GKA1C(gson)
        is GKGoal.GKGoalGson -> GKGoal(gson)
        else -> componentParsers.mapNotNull { parser -> parser.instantiate(gson, *cacheArgs) }.firstOrNull()
    }

    fun unregisterComponent(component: ModelParser) {
        // Removing a component that was never registered does nothing; the Boolean result is
        // ignored.
        componentParsers.remove(component)
    }

    /**
     * A plain class, not a data class, so equality is by identity: two results of getParams for
     * the same type are not equal even though their strings match. endpoint holds the URL
     * constant, a path with no host and no leading slash, and jsonName holds the JSON_NAME
     * constant.
     */
    class Params(val endpoint: String, val jsonName: String)
}
