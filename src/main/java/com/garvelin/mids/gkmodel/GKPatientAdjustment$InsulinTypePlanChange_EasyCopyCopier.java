/*
 * Copies the old and new insulin-type values into an existing target by plain assignment; nothing
 * is cloned.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$InsulinTypePlanChange_EasyCopyCopier implements Copier<GKPatientAdjustment.InsulinTypePlanChange> {
  @Override
  public void copy(GKPatientAdjustment.InsulinTypePlanChange source,
      GKPatientAdjustment.InsulinTypePlanChange target) {
    target.oldValue = source.oldValue;
    target.newValue = source.newValue;
  }
}
