/*
 * Writes a GKSyncEvent into an Android Parcel and restores it in the same field order. A field
 * added to one method needs a matching read or write at the same position in the other.
 */
package com.garvelin.data.gkmodels;

public class GKSyncEvent_EasyParcelParceler implements net.belnozo.easyparcel.Parceler<GKSyncEvent> {

  private static final android.os.Parcelable.Creator<GKSyncEvent> CREATOR = new GKSyncEventCreator();

  /**
   * Reads must match writeToParcel's order exactly, starting with the six base fields.
   */
  public void readFromParcel(GKSyncEvent data, android.os.Parcel in) {
    data.guid = in.readString();
    data.updatedAt = in.readLong();
    data.softDeleted = in.readByte() == 1;
    data.updatedByClient = in.readByte() == 1;
    data.syncTimestamp = in.readString();
    // logger goes through Java serialization and is cast back to Logging.
    data.logger = (com.garvelin.util.Logging) in.readSerializable();
    data.source = in.readString();
    data.sourceType = in.readString();
    data.deviceInformation = in.readString();
    // authCode is carried across the parcel even though it has no database column.
    data.authCode = in.readString();
  }

  public void writeToParcel(GKSyncEvent data, android.os.Parcel out, int flags) {
    out.writeString(data.guid);
    out.writeLong(data.updatedAt);
    out.writeByte((byte) (data.softDeleted ? 1 : 0));
    out.writeByte((byte) (data.updatedByClient ? 1 : 0));
    out.writeString(data.syncTimestamp);
    out.writeSerializable(data.logger);
    out.writeString(data.source);
    out.writeString(data.sourceType);
    out.writeString(data.deviceInformation);
    out.writeString(data.authCode);
  }

  public android.os.Parcelable.Creator<GKSyncEvent> getCreator() {
    return CREATOR;
  }

  private static class GKSyncEventCreator implements android.os.Parcelable.Creator<GKSyncEvent> {
    public GKSyncEvent createFromParcel(android.os.Parcel in) {
      GKSyncEvent data = new GKSyncEvent();
      net.belnozo.easyparcel.Parcelables.readFromParcel(data, in);
      return data;
    }

    public GKSyncEvent[] newArray(int size) {
      return new GKSyncEvent[size];
    }
  }
}
