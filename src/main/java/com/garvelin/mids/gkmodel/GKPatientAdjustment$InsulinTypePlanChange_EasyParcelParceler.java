/*
 * Parcels an InsulinTypePlanChange as two Java-serialized values, oldValue then newValue, and
 * reads them back in that order with casts to GKTreatmentPlan.InsulinType. Parcel's serializable
 * methods carry null themselves, so no presence byte is written. The nested creator makes an empty
 * instance and fills it through Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$InsulinTypePlanChange_EasyParcelParceler implements Parceler<GKPatientAdjustment.InsulinTypePlanChange> {
  private static final InsulinTypePlanChangeCreator CREATOR = new InsulinTypePlanChangeCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.InsulinTypePlanChange target,
      Parcel in) {
    // Read order must mirror writeToParcel; swapping these two lines would exchange the old and
    // new values on every round trip.
    target.oldValue = (GKTreatmentPlan.InsulinType) in.readSerializable();
    target.newValue = (GKTreatmentPlan.InsulinType) in.readSerializable();
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.InsulinTypePlanChange source,
      Parcel out, int flags) {
    out.writeSerializable(source.oldValue);
    out.writeSerializable(source.newValue);
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.InsulinTypePlanChange> getCreator() {
    return CREATOR;
  }

  private static class InsulinTypePlanChangeCreator implements Parcelable.Creator<GKPatientAdjustment.InsulinTypePlanChange> {
    @Override
    public GKPatientAdjustment.InsulinTypePlanChange createFromParcel(Parcel in) {
      GKPatientAdjustment.InsulinTypePlanChange target = new GKPatientAdjustment.InsulinTypePlanChange();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.InsulinTypePlanChange[] newArray(int size) {
      return new GKPatientAdjustment.InsulinTypePlanChange[size];
    }
  }
}
