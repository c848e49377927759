/*
 * Parcels the fields common to all patterns models in a fixed order: id first, then
 * presence-flagged dates and numbers mixed with plain strings. Its layout matches the opening
 * fields written by the GKPatternsBestDays parceler.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;

import net.belnozo.easyparcel.Parceler;

@SuppressWarnings("all")
public class GKPatternsObjectFromServer_EasyParcelParceler implements Parceler<GKPatternsObjectFromServer> {
  @Override
  public void readFromParcel(GKPatternsObjectFromServer obj, Parcel in) {
    obj.id = in.readString();
    // Presence byte: 1 means a long of epoch millis follows, and anything else yields null without
    // reading further.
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
    // The int is only present when the writer saw a non-null value; it is boxed into the Integer
    // field.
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
  }

  @Override
  public void writeToParcel(GKPatternsObjectFromServer obj, Parcel out, int flags) {
    out.writeString(obj.id);
    // A null date or number costs one zero byte, and a non-null one costs the flag byte plus the
    // value. For example, errorCode 404 writes [1][404].
    out.writeByte((byte) (obj.syncTimestamp != null ? 1: 0));
    if (obj.syncTimestamp != null) {
      out.writeLong(obj.syncTimestamp.getTime());
    }
    out.writeByte((byte) (obj.updatedAt != null ? 1: 0));
    if (obj.updatedAt != null) {
      out.writeLong(obj.updatedAt.getTime());
    }
    // Parcel.writeString accepts null and readString returns it, so strings need no separate flag.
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
  }

  /**
   * GKPatternsObjectFromServer is abstract and cannot be instantiated, so there is no creator to
   * return.
   */
  @Override
  public android.os.Parcelable.Creator<GKPatternsObjectFromServer> getCreator() {
    // Unsupported.
    return null;
  }
}
