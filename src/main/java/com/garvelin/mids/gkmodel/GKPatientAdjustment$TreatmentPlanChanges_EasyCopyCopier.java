/*
 * Copies the six plan-change references into an existing target. The nested change objects are
 * shared, not cloned, so editing target.currentDose.newValue also changes the source.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$TreatmentPlanChanges_EasyCopyCopier implements Copier<GKPatientAdjustment.TreatmentPlanChanges> {
  @Override
  public void copy(GKPatientAdjustment.TreatmentPlanChanges source,
      GKPatientAdjustment.TreatmentPlanChanges target) {
    target.titrationPeriod = source.titrationPeriod;
    target.insulinType = source.insulinType;
    target.currentDose = source.currentDose;
    target.clinicianName = source.clinicianName;
    target.targetRangeMin = source.targetRangeMin;
    target.targetRangeMax = source.targetRangeMax;
  }
}
