/*
 * Writes a GKPatternsBestDays into an Android Parcel and reads it back in the same field order,
 * and supplies the Creator that builds instances from a parcel. The layout is the shared patterns
 * fields followed by bestDays and superlativeStatement. Nullable dates and numbers are each
 * preceded by a presence byte, while strings are written directly. readFromParcel and
 * writeToParcel must stay in step field by field, because a parcel carries no field names.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

@SuppressWarnings("all")
public class GKPatternsBestDays_EasyParcelParceler implements Parceler<GKPatternsBestDays> {
  /**
   * One stateless Creator instance shared by all callers; getCreator returns this same object on
   * every call.
   */
  private static final GKPatternsBestDays_EasyParcelParceler.GKPatternsBestDaysCreator CREATOR = new GKPatternsBestDays_EasyParcelParceler.GKPatternsBestDaysCreator();

  @Override
  public void readFromParcel(GKPatternsBestDays obj, Parcel in) {
    obj.id = in.readString();
    // A flag byte of 1 means a millisecond timestamp follows. Any other value, including 0, leaves
    // the date null and reads nothing more, so the next read starts at the following field.
    byte syncTimestampSet = in.readByte();
    if (syncTimestampSet == 1) obj.syncTimestamp = new java.util.Date(in.readLong()); else obj.syncTimestamp = null;
    byte updatedAtSet = in.readByte();
    if (updatedAtSet == 1) obj.updatedAt = new java.util.Date(in.readLong()); else obj.updatedAt = null;
    obj.dataType = in.readString();
    byte intervalStartDateSet = in.readByte();
    if (intervalStartDateSet == 1) obj.intervalStartDate = new java.util.Date(in.readLong()); else obj.intervalStartDate = null;
    byte intervalEndDateSet = in.readByte();
    if (intervalEndDateSet == 1) obj.intervalEndDate = new java.util.Date(in.readLong()); else obj.intervalEndDate = null;
    byte dateIntervalSpanSet = in.readByte();
    if (dateIntervalSpanSet == 1) obj.dateIntervalSpan = in.readInt(); else obj.dateIntervalSpan = null;
    obj.descriptiveStatement = in.readString();
    obj.commentStatement = in.readString();
    obj.shortStatement = in.readString();
    byte errorCodeSet = in.readByte();
    if (errorCodeSet == 1) obj.errorCode = in.readInt(); else obj.errorCode = null;
    obj.errorMessage = in.readString();
    obj.deepLink = in.readString();
    obj.exceptionStatement = in.readString();
    obj.commentUrl = in.readString();
    // The two fields specific to this subtype come last, after all the inherited fields.
    obj.bestDays = in.readString();
    obj.superlativeStatement = in.readString();
  }

  @Override
  public void writeToParcel(GKPatternsBestDays obj, Parcel out, int flags) {
    out.writeString(obj.id);
    // Writes 1 and then the getTime() millis, or a lone 0 for null. For example, a date at epoch
    // millis 86400000 becomes [1][86400000L].
    out.writeByte((byte) (obj.syncTimestamp != null ? 1: 0));
    if (obj.syncTimestamp != null) {
      out.writeLong(obj.syncTimestamp.getTime());
    }
    out.writeByte((byte) (obj.updatedAt != null ? 1: 0));
    if (obj.updatedAt != null) {
      out.writeLong(obj.updatedAt.getTime());
    }
    out.writeString(obj.dataType);
    out.writeByte((byte) (obj.intervalStartDate != null ? 1: 0));
    if (obj.intervalStartDate != null) {
      out.writeLong(obj.intervalStartDate.getTime());
    }
    out.writeByte((byte) (obj.intervalEndDate != null ? 1: 0));
    if (obj.intervalEndDate != null) {
      out.writeLong(obj.intervalEndDate.getTime());
    }
    out.writeByte((byte) (obj.dateIntervalSpan != null ? 1: 0));
    if (obj.dateIntervalSpan != null) {
      out.writeInt(obj.dateIntervalSpan);
    }
    out.writeString(obj.descriptiveStatement);
    out.writeString(obj.commentStatement);
    out.writeString(obj.shortStatement);
    out.writeByte((byte) (obj.errorCode != null ? 1: 0));
    if (obj.errorCode != null) {
      out.writeInt(obj.errorCode);
    }
    out.writeString(obj.errorMessage);
    out.writeString(obj.deepLink);
    out.writeString(obj.exceptionStatement);
    out.writeString(obj.commentUrl);
    out.writeString(obj.bestDays);
    out.writeString(obj.superlativeStatement);
  }

  @Override
  public android.os.Parcelable.Creator<GKPatternsBestDays> getCreator() {
    return CREATOR;
  }

  private static class GKPatternsBestDaysCreator implements Parcelable.Creator<GKPatternsBestDays> {
    @Override
    public GKPatternsBestDays createFromParcel(Parcel in) {
      // Starts from the no-arg constructor and lets Parcelables.readFromParcel fill the fields
      // from the parcel.
      GKPatternsBestDays target = new GKPatternsBestDays();
      Parcelables.readFromParcel(target, in);
      return target;
    }

    @Override
    public GKPatternsBestDays[] newArray(int size) {
      // Returns an array of nulls of the requested length, as Parcelable.Creator requires.
      return new GKPatternsBestDays[size];
    }
  }
}
