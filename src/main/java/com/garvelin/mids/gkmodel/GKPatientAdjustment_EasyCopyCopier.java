/*
 * Copies one GKPatientAdjustment into another by assigning each listed field from source to target
 * in a single pass. Every assignment copies a reference, so the Date, array and nested-object
 * fields end up shared. Changing an element of fbgValues, insulinDoses or suspensionReasons, or
 * mutating a timestamp, through one object is visible through the other. A null source or target
 * throws NullPointerException on the first assignment.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment_EasyCopyCopier implements Copier<GKPatientAdjustment> {
    @Override
    public void copy(GKPatientAdjustment source, GKPatientAdjustment target) {
        target.patientAction = source.patientAction;
        target.timestamp = source.timestamp;
        target.timestampUtc = source.timestampUtc;
        target.alertType = source.alertType;
        target.alertDetails = source.alertDetails;
        target.previousDose = source.previousDose;
        target.recommendedDose = source.recommendedDose;
        target.selectedDose = source.selectedDose;
        target.insulinType = source.insulinType;
        target.titrationPeriod = source.titrationPeriod;
        target.averageFbg = source.averageFbg;
        target.fbgValues = source.fbgValues;
        target.insulinDoses = source.insulinDoses;
        target.dosesLogged = source.dosesLogged;
        target.averageIsInRange = source.averageIsInRange;
        target.resetTitrationPeriod = source.resetTitrationPeriod;
        target.insulinStrength = source.insulinStrength;
        target.suspensionReasons = source.suspensionReasons;
        target.treatmentPlanChanges = source.treatmentPlanChanges;
        target.treatmentPlanAttributes = source.treatmentPlanAttributes;
    }

}
