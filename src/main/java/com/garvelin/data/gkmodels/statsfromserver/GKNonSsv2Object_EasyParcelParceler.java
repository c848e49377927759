/*
 * Parceler for GKNonSsv2Object, which has no fields of its own. Reading and writing touch no
 * parcel data, and getCreator returns null.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parceler;

public class GKNonSsv2Object_EasyParcelParceler extends Object implements Parceler<GKNonSsv2Object> {

  @SuppressWarnings("unused")
  public void readFromParcel(GKNonSsv2Object instance, Parcel parcel) {
  }

  @SuppressWarnings("unused")
  public void writeToParcel(GKNonSsv2Object instance, Parcel parcel, int flags) {
  }

  @SuppressWarnings("all")
  public Parcelable.Creator<GKNonSsv2Object> getCreator() {
    return null;
  }
}
