/*
 * Copies the single suspensionType into an existing target by assignment; null is copied as null.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$SuspensionReason_EasyCopyCopier implements Copier<GKPatientAdjustment.SuspensionReason> {
  @Override
  public void copy(GKPatientAdjustment.SuspensionReason source,
      GKPatientAdjustment.SuspensionReason target) {
    target.suspensionType = source.suspensionType;
  }
}
