/*
 * Copies oldValue and newValue into an existing target by assignment; each is a nullable Integer
 * and is copied as null when null.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$IntPlanChange_EasyCopyCopier implements Copier<GKPatientAdjustment.IntPlanChange> {
  @Override
  public void copy(GKPatientAdjustment.IntPlanChange source,
      GKPatientAdjustment.IntPlanChange target) {
    target.oldValue = source.oldValue;
    target.newValue = source.newValue;
  }
}
