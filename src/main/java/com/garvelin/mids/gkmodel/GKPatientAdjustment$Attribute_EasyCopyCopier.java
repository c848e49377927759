/*
 * Copies the three Attribute fields into an existing target by plain assignment, so both objects
 * then share one Date instance.
 */
package com.garvelin.mids.gkmodel;

import net.belnozo.easycopy.Copier;

public class GKPatientAdjustment$Attribute_EasyCopyCopier implements Copier<GKPatientAdjustment.Attribute> {
  @Override
  public void copy(GKPatientAdjustment.Attribute source,
      GKPatientAdjustment.Attribute target) {
    target.value = source.value;
    target.timestamp = source.timestamp;
    target.syncTimestamp = source.syncTimestamp;
  }
}
