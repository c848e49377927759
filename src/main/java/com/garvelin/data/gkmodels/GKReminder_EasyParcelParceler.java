/*
 * Moves a GKReminder into and out of an Android Parcel one field at a time. readFromParcel must
 * read values in exactly the order that writeToParcel wrote them. The nullable daysOfWeek,
 * minutesFromMidnight and enabled fields are each written after a presence byte. getCreator
 * returns one shared Creator, which builds an empty GKReminder and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

public class GKReminder_EasyParcelParceler implements net.belnozo.easyparcel.Parceler<GKReminder> {

  private static final android.os.Parcelable.Creator<GKReminder> CREATOR = new GKReminderCreator();

  public void readFromParcel(GKReminder data, android.os.Parcel in) {
    data.guid = in.readString();
    data.updatedAt = in.readLong();
    data.softDeleted = in.readByte() == 1;
    data.updatedByClient = in.readByte() == 1;
    data.syncTimestamp = in.readString();
    data.logger = (com.garvelin.util.Logging) in.readSerializable();
    // A presence byte of 1 means a value follows. A byte of 0 means nothing follows and the field
    // stays null.
    if (in.readByte() == 1) {
      data.daysOfWeek = in.readByte();
    } else {
      data.daysOfWeek = null;
    }
    if (in.readByte() == 1) {
      data.minutesFromMidnight = in.readInt();
    } else {
      data.minutesFromMidnight = null;
    }
    if (in.readByte() == 1) {
      // enabled takes up to two bytes: Boolean.FALSE is written as 1 then 0, while null is written
      // as a single 0.
      data.enabled = in.readByte() == 1;
    } else {
      data.enabled = null;
    }
    data.isOnServer = in.readByte() == 1;
  }

  public void writeToParcel(GKReminder data, android.os.Parcel out, int flags) {
    out.writeString(data.guid);
    out.writeLong(data.updatedAt);
    out.writeByte((byte) (data.softDeleted ? 1 : 0));
    out.writeByte((byte) (data.updatedByClient ? 1 : 0));
    out.writeString(data.syncTimestamp);
    out.writeSerializable(data.logger);
    // The flag byte is written even when the value is null, so the reader stays aligned with later
    // fields such as isOnServer.
    out.writeByte((byte) (data.daysOfWeek != null ? 1 : 0));
    if (data.daysOfWeek != null) {
      out.writeByte(data.daysOfWeek);
    }
    out.writeByte((byte) (data.minutesFromMidnight != null ? 1 : 0));
    if (data.minutesFromMidnight != null) {
      out.writeInt(data.minutesFromMidnight);
    }
    out.writeByte((byte) (data.enabled != null ? 1 : 0));
    if (data.enabled != null) {
      out.writeByte((byte) (data.enabled ? 1 : 0));
    }
    out.writeByte((byte) (data.isOnServer ? 1 : 0));
  }

  public android.os.Parcelable.Creator<GKReminder> getCreator() {
    return CREATOR;
  }

  private static class GKReminderCreator implements android.os.Parcelable.Creator<GKReminder> {
    public GKReminder createFromParcel(android.os.Parcel in) {
      GKReminder data = new GKReminder();
      net.belnozo.easyparcel.Parcelables.readFromParcel(data, in);
      return data;
    }

    public GKReminder[] newArray(int size) {
      return new GKReminder[size];
    }
  }
}
