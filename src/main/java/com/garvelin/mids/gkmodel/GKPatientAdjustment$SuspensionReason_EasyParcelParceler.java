/*
 * Parcels a SuspensionReason as its one SuspensionType, written with Java serialization and read
 * back with a cast. writeSerializable also carries null, so a reason without a type comes back
 * with a null type. The nested creator makes an empty instance and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$SuspensionReason_EasyParcelParceler implements Parceler<GKPatientAdjustment.SuspensionReason> {
  private static final SuspensionReasonCreator CREATOR = new SuspensionReasonCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.SuspensionReason target,
      Parcel in) {
    // The cast needs the parcel to hold a SuspensionType at this point; anything else throws
    // ClassCastException.
    target.suspensionType = (GKPatientAdjustment.SuspensionType) in.readSerializable();
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.SuspensionReason source,
      Parcel out, int flags) {
    out.writeSerializable(source.suspensionType);
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.SuspensionReason> getCreator() {
    return CREATOR;
  }

  private static class SuspensionReasonCreator implements Parcelable.Creator<GKPatientAdjustment.SuspensionReason> {
    @Override
    public GKPatientAdjustment.SuspensionReason createFromParcel(Parcel in) {
      GKPatientAdjustment.SuspensionReason target = new GKPatientAdjustment.SuspensionReason();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.SuspensionReason[] newArray(int size) {
      return new GKPatientAdjustment.SuspensionReason[size];
    }
  }
}
