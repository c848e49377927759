/*
 * Copies currentDose and insulinType into an existing target by plain assignment; both may be null
 * and neither is cloned.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$TreatmentPlanAttributes_EasyCopyCopier implements Copier<GKPatientAdjustment.TreatmentPlanAttributes> {
  @Override
  public void copy(GKPatientAdjustment.TreatmentPlanAttributes source,
      GKPatientAdjustment.TreatmentPlanAttributes target) {
    target.currentDose = source.currentDose;
    target.insulinType = source.insulinType;
  }
}
