/*
 * Copier for the field-less GKNonSsv2Object, so copy changes nothing on the target.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import net.belnozo.easycopy.Copier;

public class GKNonSsv2Object_EasyCopyCopier implements Copier<GKNonSsv2Object> {
  public void copy(GKNonSsv2Object s, GKNonSsv2Object t) {
  }
}
