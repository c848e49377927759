/*
 * Copies one GKTreatmentPlan into another by assigning each listed field from source to target.
 * The fields cover sync metadata (guid, update and sync stamps, the delete and client-update
 * flags) as well as plan content. Because assignments copy references, the target shares the
 * source's logger, Dates and glucoseAdjustments array, so a later change to that array or to a
 * Date through either object shows in both.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKTreatmentPlan_EasyCopyCopier implements Copier<GKTreatmentPlan> {
    @Override
    public void copy(GKTreatmentPlan source, GKTreatmentPlan target) {
        target.guid = source.guid;
        target.updatedAt = source.updatedAt;
        target.softDeleted = source.softDeleted;
        target.updatedByClient = source.updatedByClient;
        target.syncTimestamp = source.syncTimestamp;
        target.logger = source.logger;
        target.insulinType = source.insulinType;
        target.startingDoseType = source.startingDoseType;
        target.startingDose = source.startingDose;
        target.timestampUtc = source.timestampUtc;
        target.currentDose = source.currentDose;
        target.instructions = source.instructions;
        target.name = source.name;
        target.titrationPeriod = source.titrationPeriod;
        target.requiredReadings = source.requiredReadings;
        target.clinicianName = source.clinicianName;
        target.clinicianPhone = source.clinicianPhone;
        target.providerGroupSite = source.providerGroupSite;
        target.safetyInstructions = source.safetyInstructions;
        // Afterwards both plans hold the same array object; its elements are not copied.
        target.glucoseAdjustments = source.glucoseAdjustments;
        target.status = source.status;
        target.statusChangedBy = source.statusChangedBy;
        target.targetRangeMin = source.targetRangeMin;
        target.targetRangeMax = source.targetRangeMax;
        target.insulinStrength = source.insulinStrength;
        target.endDate = source.endDate;
    }

}
