/*
 * Builds one fixed lookup table that maps model classes to their Parceler implementations, and
 * hands it to Parcelables when the enclosing class is initialized. The private nested class fills
 * a HashMap in its constructor. Each entry pairs a Parcelable model type with a newly built
 * parceler whose class name is the model's binary name plus the _EasyParcelParceler suffix. The
 * constructor then passes the finished object to Parcelables.setParcelerList. After that, code
 * holding the list calls getParcelerForClass to get the parceler for an exact class, or
 * getAllClasses to see every registered type. Nothing here adds or removes entries after
 * construction, so the constructor's list fixes the set of supported classes.
 */
package net.belnozo.easyparcel;

import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKAddress;
import com.garvelin.data.gkmodels.GKAddress_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKAdherenceCard_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKEvent;
import com.garvelin.data.gkmodels.GKEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKExercise;
import com.garvelin.data.gkmodels.GKExercise_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKFatSecretFoodId;
import com.garvelin.data.gkmodels.GKFatSecretFoodId_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKFood_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKHypoEvent;
import com.garvelin.data.gkmodels.GKHypoEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKKetone;
import com.garvelin.data.gkmodels.GKKetone_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.gkmodels.GKMeter_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKNote;
import com.garvelin.data.gkmodels.GKNote_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKObject_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKOrder;
import com.garvelin.data.gkmodels.GKOrder_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKPreferences_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKProvider;
import com.garvelin.data.gkmodels.GKProvider_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKPumpOrCgmObject;
import com.garvelin.data.gkmodels.GKPumpOrCgmObject_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReading_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.gkmodels.GKReminder_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKSelectedDevice;
import com.garvelin.data.gkmodels.GKSelectedDevice_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKSyncEvent;
import com.garvelin.data.gkmodels.GKSyncEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.data.gkmodels.GKUser$LastSyncTimestamps_EasyParcelParceler;
import com.garvelin.data.gkmodels.GKUser_EasyParcelParceler;
import com.garvelin.data.gkmodels.biometricdata.GKA1C;
import com.garvelin.data.gkmodels.biometricdata.GKA1C_EasyParcelParceler;
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData;
import com.garvelin.data.gkmodels.biometricdata.GKBiometricData_EasyParcelParceler;
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure;
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure_EasyParcelParceler;
import com.garvelin.data.gkmodels.biometricdata.GKWeight;
import com.garvelin.data.gkmodels.biometricdata.GKWeight_EasyParcelParceler;
import com.garvelin.data.gkmodels.careprograms.GKCareProgram;
import com.garvelin.data.gkmodels.careprograms.GKCareProgram_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading;
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.cgms.GKCgmObject_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKCgm_EasyParcelParceler;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.gkmodels.cgms.GKEgv_EasyParcelParceler;
import com.garvelin.data.gkmodels.consents.GKConsent;
import com.garvelin.data.gkmodels.consents.GKConsentGuardianData;
import com.garvelin.data.gkmodels.consents.GKConsentGuardianData_EasyParcelParceler;
import com.garvelin.data.gkmodels.consents.GKConsent_EasyParcelParceler;
import com.garvelin.data.gkmodels.meds.GKInjectableMedication;
import com.garvelin.data.gkmodels.meds.GKInjectableMedication_EasyParcelParceler;
import com.garvelin.data.gkmodels.meds.GKInsulin;
import com.garvelin.data.gkmodels.meds.GKInsulin_EasyParcelParceler;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.gkmodels.meds.GKMedicationReference;
import com.garvelin.data.gkmodels.meds.GKMedicationReference_EasyParcelParceler;
import com.garvelin.data.gkmodels.meds.GKMedication_EasyParcelParceler;
import com.garvelin.data.gkmodels.meds.GKOralMedication;
import com.garvelin.data.gkmodels.meds.GKOralMedication_EasyParcelParceler;
import com.garvelin.data.gkmodels.meds.GKOtherMedication;
import com.garvelin.data.gkmodels.meds.GKOtherMedication_EasyParcelParceler;
import com.garvelin.data.gkmodels.pens.GKInsulinPen;
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm;
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm_EasyParcelParceler;
import com.garvelin.data.gkmodels.pens.GKInsulinPen_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKBasalSettings;
import com.garvelin.data.gkmodels.pumps.GKBasalSettings_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.data.gkmodels.pumps.GKBolusSettings;
import com.garvelin.data.gkmodels.pumps.GKBolusSettingsSegment;
import com.garvelin.data.gkmodels.pumps.GKBolusSettingsSegment_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKBolusSettings_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKBolus_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary;
import com.garvelin.data.gkmodels.pumps.GKDailyInsulinSummary_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus;
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPump;
import com.garvelin.data.gkmodels.pumps.GKPumpAlarm;
import com.garvelin.data.gkmodels.pumps.GKPumpAlarm_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPumpEvent;
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettings;
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettingsSegment;
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettingsSegment_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettings_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPumpEvent_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPumpObject;
import com.garvelin.data.gkmodels.pumps.GKPumpObject_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPumpReading;
import com.garvelin.data.gkmodels.pumps.GKPumpReading_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPumpSettings;
import com.garvelin.data.gkmodels.pumps.GKPumpSettings_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKPump_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal;
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal;
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal_EasyParcelParceler;
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal;
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKHourlyMonthlyOverallStats;
import com.garvelin.data.gkmodels.statsfromserver.GKHourlyMonthlyOverallStats_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object;
import com.garvelin.data.gkmodels.statsfromserver.GKNonSsv2Object_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsBestDays_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsObjectFromServer_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsSummaryStatements_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay;
import com.garvelin.data.gkmodels.statsfromserver.GKPatternsTimeOfDay_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsHourly_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsObjectFromServer_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsOverall_EasyParcelParceler;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly;
import com.garvelin.data.gkmodels.statsfromserver.GKStatsWeekly_EasyParcelParceler;
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement;
import com.garvelin.data.gkmodels.validic.GKValidicBiometricMeasurement_EasyParcelParceler;
import com.garvelin.data.gkmodels.validic.GKValidicFitness;
import com.garvelin.data.gkmodels.validic.GKValidicFitness_EasyParcelParceler;
import com.garvelin.data.gkmodels.validic.GKValidicNutrition;
import com.garvelin.data.gkmodels.validic.GKValidicNutrition_EasyParcelParceler;
import com.garvelin.data.gkmodels.validic.GKValidicObject;
import com.garvelin.data.gkmodels.validic.GKValidicObject_EasyParcelParceler;
import com.garvelin.data.gkmodels.validic.GKValidicRoutine;
import com.garvelin.data.gkmodels.validic.GKValidicRoutine_EasyParcelParceler;
import com.garvelin.data.gkmodels.validic.GKValidicWeight;
import com.garvelin.data.gkmodels.validic.GKValidicWeight_EasyParcelParceler;
import com.garvelin.data.models.GenericEnrollmentData;
import com.garvelin.data.models.GenericEnrollmentData$PatientData_EasyParcelParceler;
import com.garvelin.data.models.GenericEnrollmentData$ShopifyOrderDetails_EasyParcelParceler;
import com.garvelin.data.models.GenericEnrollmentData_EasyParcelParceler;
import com.garvelin.data.models.MedicationListItem;
import com.garvelin.data.models.MedicationListItem_EasyParcelParceler;
import com.garvelin.data.models.MedicationProfile;
import com.garvelin.data.models.MedicationProfile$Entry_EasyParcelParceler;
import com.garvelin.data.models.MedicationProfile$Therapy_EasyParcelParceler;
import com.garvelin.data.models.MedicationProfile_EasyParcelParceler;
import com.garvelin.data.models.device.DeviceList;
import com.garvelin.data.models.device.DeviceList$Device_EasyParcelParceler;
import com.garvelin.data.models.device.DeviceList_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$Attribute_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$InsulinTypePlanChange_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$IntPlanChange_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$StringPlanChange_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$SuspensionReason_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$TreatmentPlanAttributes_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment$TreatmentPlanChanges_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKPatientAdjustment_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.gkmodel.GKTreatmentPlan$GlucoseAdjustment_EasyParcelParceler;
import com.garvelin.mids.gkmodel.GKTreatmentPlan_EasyParcelParceler;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The class has no members besides the static INSTANCE, so its only effect is the registration
 * that runs when the JVM initializes it. Code that never causes this class to be initialized never
 * gets this list installed in Parcelables.
 */
public class EasyParcelParcelerList {
    // Created on class load; its constructor registers itself with Parcelables.
    private static final EasyParcelParcelerListInner INSTANCE = new EasyParcelParcelerListInner();

    /**
     * Being private and static, it can only be constructed from inside EasyParcelParcelerList, and
     * the object held in INSTANCE is the only one this code creates. ParcelerList is not imported,
     * so it resolves to the interface of that name in this same package. That interface is the
     * view other code gets of this table.
     */
    private static class EasyParcelParcelerListInner implements ParcelerList {
        /**
         * Keys are Class objects, so a lookup matches only the exact class that was put, never a
         * superclass or subclass of it. Values are raw Parceler so that parcelers for unrelated
         * model types can share one map. The type pairing is kept only by writing each put with a
         * model class and the parceler built for that same class. A second put with an equal key
         * replaces the earlier parceler, so the later line wins.
         */
        Map<Class<? extends Parcelable>, Parceler> map = new HashMap<>();

        /**
         * The entries have no dependencies on one another, so their order does not change any
         * lookup result. Every put must still finish before the final registration call, so that
         * the list handed to Parcelables is already complete. One parceler instance is made per
         * entry, and that same object is returned on every later lookup for its class.
         */
        public EasyParcelParcelerListInner() {
            // The com.garvelin.data.models types come first. Each nested type below gets its own
            // entry, because the outer class's entry does not cover it under exact-class lookup.
            map.put(MedicationListItem.class, new MedicationListItem_EasyParcelParceler());
            map.put(GenericEnrollmentData.class, new GenericEnrollmentData_EasyParcelParceler());
            // The key names the nested type as GenericEnrollmentData.PatientData.class. The
            // parceler class spells the same type in binary form, with a dollar sign before the
            // nested name and the suffix after it.
            map.put(GenericEnrollmentData.PatientData.class, new GenericEnrollmentData$PatientData_EasyParcelParceler());
            map.put(GenericEnrollmentData.ShopifyOrderDetails.class, new GenericEnrollmentData$ShopifyOrderDetails_EasyParcelParceler());
            // DeviceList and its nested Device follow the same rule: without the second put, a
            // lookup for DeviceList.Device.class would return null even though DeviceList itself
            // is registered.
            map.put(DeviceList.class, new DeviceList_EasyParcelParceler());
            map.put(DeviceList.Device.class, new DeviceList$Device_EasyParcelParceler());
            // MedicationProfile needs three entries, one for the outer class and one for each of
            // its nested Entry and Therapy types.
            map.put(MedicationProfile.class, new MedicationProfile_EasyParcelParceler());
            map.put(MedicationProfile.Entry.class, new MedicationProfile$Entry_EasyParcelParceler());
            map.put(MedicationProfile.Therapy.class, new MedicationProfile$Therapy_EasyParcelParceler());
            // From here the keys come from com.garvelin.data.gkmodels and its subpackages. They
            // are loosely grouped by subpackage, but the order within a group follows no sorting,
            // and the order of the puts has no effect on lookups.
            map.put(GKFood.class, new GKFood_EasyParcelParceler());
            map.put(GKNote.class, new GKNote_EasyParcelParceler());
            map.put(GKSyncEvent.class, new GKSyncEvent_EasyParcelParceler());
            map.put(GKEvent.class, new GKEvent_EasyParcelParceler());
            map.put(GKPumpOrCgmObject.class, new GKPumpOrCgmObject_EasyParcelParceler());
            // The medication types from the meds package each need their own entry. Asking for
            // GKOralMedication.class returns GKOralMedication_EasyParcelParceler. If that line
            // were removed, the lookup would return null rather than fall back to the GKMedication
            // parceler, whatever supertypes the two classes share.
            map.put(GKMedication.class, new GKMedication_EasyParcelParceler());
            map.put(GKOralMedication.class, new GKOralMedication_EasyParcelParceler());
            map.put(GKInsulin.class, new GKInsulin_EasyParcelParceler());
            map.put(GKInjectableMedication.class, new GKInjectableMedication_EasyParcelParceler());
            map.put(GKMedicationReference.class, new GKMedicationReference_EasyParcelParceler());
            map.put(GKOtherMedication.class, new GKOtherMedication_EasyParcelParceler());
            // GKObject sits between the medication and validic groups and is keyed like any other
            // model, with no special handling in the lookup.
            map.put(GKObject.class, new GKObject_EasyParcelParceler());
            // Types from the validic subpackage, each paired with the parceler generated in that
            // same subpackage.
            map.put(GKValidicRoutine.class, new GKValidicRoutine_EasyParcelParceler());
            map.put(GKValidicBiometricMeasurement.class, new GKValidicBiometricMeasurement_EasyParcelParceler());
            map.put(GKValidicFitness.class, new GKValidicFitness_EasyParcelParceler());
            map.put(GKValidicObject.class, new GKValidicObject_EasyParcelParceler());
            map.put(GKValidicNutrition.class, new GKValidicNutrition_EasyParcelParceler());
            // Types from the pumps subpackage. Segment types such as GKPumpEventSettingsSegment
            // and GKBolusSettingsSegment are keyed separately from GKPumpEventSettings and
            // GKBolusSettings, so parceling either kind of object finds its own entry.
            map.put(GKBasalSettings.class, new GKBasalSettings_EasyParcelParceler());
            map.put(GKPump.class, new GKPump_EasyParcelParceler());
            map.put(GKPumpAlarm.class, new GKPumpAlarm_EasyParcelParceler());
            map.put(GKSuspendBasal.class, new GKSuspendBasal_EasyParcelParceler());
            map.put(GKPumpSettings.class, new GKPumpSettings_EasyParcelParceler());
            map.put(GKPumpEventSettingsSegment.class, new GKPumpEventSettingsSegment_EasyParcelParceler());
            map.put(GKPumpReading.class, new GKPumpReading_EasyParcelParceler());
            map.put(GKTemporaryBasal.class, new GKTemporaryBasal_EasyParcelParceler());
            map.put(GKBolus.class, new GKBolus_EasyParcelParceler());
            map.put(GKExtendedBolus.class, new GKExtendedBolus_EasyParcelParceler());
            map.put(GKPumpEventSettings.class, new GKPumpEventSettings_EasyParcelParceler());
            map.put(GKPumpEvent.class, new GKPumpEvent_EasyParcelParceler());
            map.put(GKBolusSettings.class, new GKBolusSettings_EasyParcelParceler());
            map.put(GKBolusSettingsSegment.class, new GKBolusSettingsSegment_EasyParcelParceler());
            map.put(GKPumpObject.class, new GKPumpObject_EasyParcelParceler());
            map.put(GKScheduledBasal.class, new GKScheduledBasal_EasyParcelParceler());
            // Back to top-level gkmodels types, whose parcelers are imported from that same
            // package.
            map.put(GKAddress.class, new GKAddress_EasyParcelParceler());
            map.put(GKProvider.class, new GKProvider_EasyParcelParceler());
            map.put(GKReminder.class, new GKReminder_EasyParcelParceler());
            map.put(GKHypoEvent.class, new GKHypoEvent_EasyParcelParceler());
            map.put(GKFatSecretFoodId.class, new GKFatSecretFoodId_EasyParcelParceler());
            map.put(GKExercise.class, new GKExercise_EasyParcelParceler());
            // Types from the cgms subpackage. GKCgm is registered after its related event and
            // reading types, which is harmless because no entry depends on another.
            map.put(GKCgmObject.class, new GKCgmObject_EasyParcelParceler());
            map.put(GKCgmExerciseEvent.class, new GKCgmExerciseEvent_EasyParcelParceler());
            map.put(GKEgv.class, new GKEgv_EasyParcelParceler());
            map.put(GKCgmCarbsEvent.class, new GKCgmCarbsEvent_EasyParcelParceler());
            map.put(GKCgmInsulinEvent.class, new GKCgmInsulinEvent_EasyParcelParceler());
            map.put(GKCgmMeterReading.class, new GKCgmMeterReading_EasyParcelParceler());
            map.put(GKCgmHealthEvent.class, new GKCgmHealthEvent_EasyParcelParceler());
            map.put(GKCgm.class, new GKCgm_EasyParcelParceler());
            // More top-level gkmodels types. GKUser and its nested LastSyncTimestamps are keyed
            // separately, like the nested types in the first group.
            map.put(GKPreferences.class, new GKPreferences_EasyParcelParceler());
            map.put(GKReading.class, new GKReading_EasyParcelParceler());
            map.put(GKUser.class, new GKUser_EasyParcelParceler());
            map.put(GKUser.LastSyncTimestamps.class, new GKUser$LastSyncTimestamps_EasyParcelParceler());
            // Types from the statsfromserver subpackage.
            map.put(GKPatternsSummaryStatements.class, new GKPatternsSummaryStatements_EasyParcelParceler());
            map.put(GKNonSsv2Object.class, new GKNonSsv2Object_EasyParcelParceler());
            map.put(GKStatsWeekly.class, new GKStatsWeekly_EasyParcelParceler());
            map.put(GKStatsObjectFromServer.class, new GKStatsObjectFromServer_EasyParcelParceler());
            map.put(GKPatternsBestDays.class, new GKPatternsBestDays_EasyParcelParceler());
            map.put(GKStatsOverall.class, new GKStatsOverall_EasyParcelParceler());
            map.put(GKPatternsObjectFromServer.class, new GKPatternsObjectFromServer_EasyParcelParceler());
            map.put(GKHourlyMonthlyOverallStats.class, new GKHourlyMonthlyOverallStats_EasyParcelParceler());
            map.put(GKStatsHourly.class, new GKStatsHourly_EasyParcelParceler());
            map.put(GKPatternsTimeOfDay.class, new GKPatternsTimeOfDay_EasyParcelParceler());
            // Further top-level gkmodels types, together with the pens and pumps types that were
            // listed out of package order.
            map.put(GKAdherenceCard.class, new GKAdherenceCard_EasyParcelParceler());
            map.put(GKMeter.class, new GKMeter_EasyParcelParceler());
            map.put(GKValidicWeight.class, new GKValidicWeight_EasyParcelParceler());
            map.put(GKDailyInsulinSummary.class, new GKDailyInsulinSummary_EasyParcelParceler());
            map.put(GKCareProgram.class, new GKCareProgram_EasyParcelParceler());
            map.put(GKSelectedDevice.class, new GKSelectedDevice_EasyParcelParceler());
            map.put(GKOrder.class, new GKOrder_EasyParcelParceler());
            map.put(GKInsulinPenAlarm.class, new GKInsulinPenAlarm_EasyParcelParceler());
            map.put(GKInsulinPen.class, new GKInsulinPen_EasyParcelParceler());
            // Types from the biometricdata subpackage. GKBiometricData has its own entry next to
            // GKBloodPressure, GKWeight and GKA1C, since exact-class lookup gives none of them a
            // shared fallback.
            map.put(GKBloodPressure.class, new GKBloodPressure_EasyParcelParceler());
            map.put(GKWeight.class, new GKWeight_EasyParcelParceler());
            map.put(GKA1C.class, new GKA1C_EasyParcelParceler());
            map.put(GKBiometricData.class, new GKBiometricData_EasyParcelParceler());
            map.put(GKKetone.class, new GKKetone_EasyParcelParceler());
            // Types from the consents subpackage.
            map.put(GKConsent.class, new GKConsent_EasyParcelParceler());
            map.put(GKConsentGuardianData.class, new GKConsentGuardianData_EasyParcelParceler());
            // Keys from com.garvelin.mids.gkmodel, a separate package root. GKPatientAdjustment is
            // followed by seven nested types, each keyed on its own Class with a dollar-sign
            // parceler name.
            map.put(GKPatientAdjustment.class, new GKPatientAdjustment_EasyParcelParceler());
            map.put(GKPatientAdjustment.TreatmentPlanAttributes.class, new GKPatientAdjustment$TreatmentPlanAttributes_EasyParcelParceler());
            map.put(GKPatientAdjustment.TreatmentPlanChanges.class, new GKPatientAdjustment$TreatmentPlanChanges_EasyParcelParceler());
            map.put(GKPatientAdjustment.IntPlanChange.class, new GKPatientAdjustment$IntPlanChange_EasyParcelParceler());
            map.put(GKPatientAdjustment.InsulinTypePlanChange.class, new GKPatientAdjustment$InsulinTypePlanChange_EasyParcelParceler());
            map.put(GKPatientAdjustment.StringPlanChange.class, new GKPatientAdjustment$StringPlanChange_EasyParcelParceler());
            map.put(GKPatientAdjustment.SuspensionReason.class, new GKPatientAdjustment$SuspensionReason_EasyParcelParceler());
            map.put(GKPatientAdjustment.Attribute.class, new GKPatientAdjustment$Attribute_EasyParcelParceler());
            // GKTreatmentPlan and its nested GlucoseAdjustment close the table.
            map.put(GKTreatmentPlan.class, new GKTreatmentPlan_EasyParcelParceler());
            map.put(GKTreatmentPlan.GlucoseAdjustment.class, new GKTreatmentPlan$GlucoseAdjustment_EasyParcelParceler());
            // This passes the object itself, not a copy, so lookups made through Parcelables read
            // this same map. It runs as the constructor's last statement, so the object is handed
            // over only after every entry is in place. If any parceler constructor above throws,
            // this call never runs and initializing the outer class fails with that exception
            // wrapped in ExceptionInInitializerError.
            Parcelables.setParcelerList(this);
        }

        /**
         * Returns HashMap's key-set view rather than a copy, so its size is the number of distinct
         * keys put in the constructor. Its iteration order is HashMap's and has no relation to the
         * order of the puts. Because the view is backed by the map, removing an element from it
         * also removes that class's parceler from every later lookup.
         */
        @Override
        public Set<Class<? extends Parcelable>> getAllClasses() {
            return map.keySet();
        }

        /**
         * The map holds raw Parceler values, so returning one as Parceler<T> is an unchecked
         * conversion. Whether T is right depends on each key having been paired with its own
         * parceler in the constructor. For a class with no entry, including a subclass of a
         * registered class, the result is null, and a null argument also yields null because no
         * null key was ever put.
         */
        @Override
        public <T extends Parcelable> Parceler<T> getParcelerForClass(Class<T> clazz) {
            // For example, passing GKCgm.class returns the GKCgm_EasyParcelParceler instance built
            // in the constructor. It is the same object on every call, because entries are created
            // once and never replaced.
            return map.get(clazz);
        }
    }
}
