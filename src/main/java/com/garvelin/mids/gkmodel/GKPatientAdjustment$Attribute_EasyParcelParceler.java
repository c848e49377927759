/*
 * Writes an Attribute to an Android Parcel and reads it back in the same field order: value,
 * timestamp, syncTimestamp. The nullable Double and Date each get a presence byte, either 1
 * followed by the payload or 0 alone. The Date travels as epoch milliseconds. The nested creator
 * builds an empty Attribute and fills it through Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment$Attribute_EasyParcelParceler implements Parceler<GKPatientAdjustment.Attribute> {
  private static final AttributeCreator CREATOR = new AttributeCreator();

  @Override
  public void readFromParcel(GKPatientAdjustment.Attribute target, Parcel in) {
    // Any byte other than 1 means null, so a reader out of step with the writer yields nulls here
    // rather than failing.
    if (in.readByte() == 1) {
      target.value = in.readDouble();
    } else {
      target.value = null;
    }
    if (in.readByte() == 1) {
      long temp = in.readLong();
      target.timestamp = new Date(temp);
    } else {
      target.timestamp = null;
    }
    // writeString and readString carry null themselves, so syncTimestamp needs no presence byte.
    target.syncTimestamp = in.readString();
  }

  @Override
  public void writeToParcel(GKPatientAdjustment.Attribute source, Parcel out, int flags) {
    out.writeByte((byte) (source.value != null ? 1 : 0));
    if (source.value != null) {
      out.writeDouble(source.value);
    }
    out.writeByte((byte) (source.timestamp != null ? 1 : 0));
    if (source.timestamp != null) {
      out.writeLong(source.timestamp.getTime());
    }
    out.writeString(source.syncTimestamp);
  }

  @Override
  public Parcelable.Creator<GKPatientAdjustment.Attribute> getCreator() {
    return CREATOR;
  }

  private static class AttributeCreator implements Parcelable.Creator<GKPatientAdjustment.Attribute> {
    @Override
    public GKPatientAdjustment.Attribute createFromParcel(Parcel in) {
      GKPatientAdjustment.Attribute target = new GKPatientAdjustment.Attribute();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatientAdjustment.Attribute[] newArray(int size) {
      return new GKPatientAdjustment.Attribute[size];
    }
  }
}
