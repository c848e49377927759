/*
 * Parcels a TreatmentPlanAttributes as a nullable int dose followed by a Java-serialized insulin
 * type, and reads them back in the same order. The nested creator makes an empty instance and
 * fills it through Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$TreatmentPlanAttributes_EasyParcelParceler implements Parceler<GKPatientAdjustment.TreatmentPlanAttributes> {
  private static final TreatmentPlanAttributesCreator CREATOR = new TreatmentPlanAttributesCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.TreatmentPlanAttributes target,
      Parcel in) {
    // A presence byte of 1 means an int follows; 0 means currentDose was null and the next item is
    // the insulin type.
    if (in.readByte() == 1) {
      target.currentDose = in.readInt();
    } else {
      target.currentDose = null;
    }
    target.insulinType = (GKTreatmentPlan.InsulinType) in.readSerializable();
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.TreatmentPlanAttributes source,
      Parcel out, int flags) {
    // Example: a dose of 20 writes byte 1 then int 20, while a null dose writes only byte 0.
    out.writeByte((byte) (source.currentDose != null ? 1 : 0));
    if (source.currentDose != null) {
      out.writeInt(source.currentDose);
    }
    // writeSerializable carries null itself, so insulinType needs no presence byte.
    out.writeSerializable(source.insulinType);
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.TreatmentPlanAttributes> getCreator() {
    return CREATOR;
  }

  private static class TreatmentPlanAttributesCreator implements Parcelable.Creator<GKPatientAdjustment.TreatmentPlanAttributes> {
    @Override
    public GKPatientAdjustment.TreatmentPlanAttributes createFromParcel(Parcel in) {
      GKPatientAdjustment.TreatmentPlanAttributes target = new GKPatientAdjustment.TreatmentPlanAttributes();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.TreatmentPlanAttributes[] newArray(int size) {
      return new GKPatientAdjustment.TreatmentPlanAttributes[size];
    }
  }
}
