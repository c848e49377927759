/*
 * Copies the five fields it assigns from src onto dest by plain assignment, overwriting what dest
 * held and leaving src unchanged.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKTreatmentPlan$GlucoseAdjustment_EasyCopyCopier implements Copier<GKTreatmentPlan.GlucoseAdjustment> {
    public GKTreatmentPlan$GlucoseAdjustment_EasyCopyCopier() {
        super();
    }

    @Override
    public void copy(GKTreatmentPlan.GlucoseAdjustment src, GKTreatmentPlan.GlucoseAdjustment dest) {
        dest.glucoseComparison = src.glucoseComparison;
        dest.insulinCorrection = src.insulinCorrection;
        dest.glucoseMinimum = src.glucoseMinimum;
        dest.glucoseMaximum = src.glucoseMaximum;
        dest.insulinCorrectionUnits = src.insulinCorrectionUnits;
    }

}
