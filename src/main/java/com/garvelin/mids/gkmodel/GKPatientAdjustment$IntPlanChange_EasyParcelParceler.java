/*
 * Parcels an IntPlanChange as two nullable ints, each preceded by a presence byte, and reads them
 * back in the same order. The nested creator makes an empty instance and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$IntPlanChange_EasyParcelParceler implements Parceler<GKPatientAdjustment.IntPlanChange> {
  private static final IntPlanChangeCreator CREATOR = new IntPlanChangeCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.IntPlanChange target, Parcel in) {
    // Example: oldValue null and newValue 12 are written as byte 0, byte 1, int 12. Reading sees 0
    // and sets null, then sees 1 and reads 12.
    if (in.readByte() == 1) {
      target.oldValue = in.readInt();
    } else {
      target.oldValue = null;
    }
    if (in.readByte() == 1) {
      target.newValue = in.readInt();
    } else {
      target.newValue = null;
    }
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.IntPlanChange source, Parcel out,
      int flags) {
    // The presence byte is needed because writeInt cannot carry null, and leaving it out would
    // shift every later read.
    out.writeByte((byte) (source.oldValue != null ? 1 : 0));
    if (source.oldValue != null) {
      out.writeInt(source.oldValue);
    }
    out.writeByte((byte) (source.newValue != null ? 1 : 0));
    if (source.newValue != null) {
      out.writeInt(source.newValue);
    }
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.IntPlanChange> getCreator() {
    return CREATOR;
  }

  private static class IntPlanChangeCreator implements Parcelable.Creator<GKPatientAdjustment.IntPlanChange> {
    @Override
    public GKPatientAdjustment.IntPlanChange createFromParcel(Parcel in) {
      GKPatientAdjustment.IntPlanChange target = new GKPatientAdjustment.IntPlanChange();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.IntPlanChange[] newArray(int size) {
      return new GKPatientAdjustment.IntPlanChange[size];
    }
  }
}
