/*
 * Parcels a StringPlanChange as two strings, oldValue then newValue, and reads them back in that
 * order. writeString and readString carry null themselves, so no presence bytes are used. The
 * nested creator makes an empty instance and fills it through Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$StringPlanChange_EasyParcelParceler implements Parceler<GKPatientAdjustment.StringPlanChange> {
  private static final StringPlanChangeCreator CREATOR = new StringPlanChangeCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.StringPlanChange target,
      Parcel in) {
    // Read order must match the write order, since the parcel holds no field names.
    target.oldValue = in.readString();
    target.newValue = in.readString();
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.StringPlanChange source,
      Parcel out, int flags) {
    out.writeString(source.oldValue);
    out.writeString(source.newValue);
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.StringPlanChange> getCreator() {
    return CREATOR;
  }

  private static class StringPlanChangeCreator implements Parcelable.Creator<GKPatientAdjustment.StringPlanChange> {
    @Override
    public GKPatientAdjustment.StringPlanChange createFromParcel(Parcel in) {
      GKPatientAdjustment.StringPlanChange target = new GKPatientAdjustment.StringPlanChange();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.StringPlanChange[] newArray(int size) {
      return new GKPatientAdjustment.StringPlanChange[size];
    }
  }
}
