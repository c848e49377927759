/*
 * Copies the old and new String values into an existing target by assignment; both may be null.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$StringPlanChange_EasyCopyCopier implements Copier<GKPatientAdjustment.StringPlanChange> {
  @Override
  public void copy(GKPatientAdjustment.StringPlanChange source,
      GKPatientAdjustment.StringPlanChange target) {
    target.oldValue = source.oldValue;
    target.newValue = source.newValue;
  }
}
