/*
 * Writes a GKSelectedDevice into an Android Parcel and reads it back, one field at a time.
 * readFromParcel must mirror the order in writeToParcel exactly, or every later value lands in the
 * wrong field. The shared Creator makes an empty GKSelectedDevice and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

public class GKSelectedDevice_EasyParcelParceler implements net.belnozo.easyparcel.Parceler<GKSelectedDevice> {

  private static final android.os.Parcelable.Creator<GKSelectedDevice> CREATOR = new GKSelectedDeviceCreator();

  public void readFromParcel(GKSelectedDevice data, android.os.Parcel in) {
    data.guid = in.readString();
    data.updatedAt = in.readLong();
    data.softDeleted = in.readByte() == 1;
    data.updatedByClient = in.readByte() == 1;
    data.syncTimestamp = in.readString();
    data.logger = (com.garvelin.util.Logging) in.readSerializable();
    // Parcel string reads and writes carry null, so null ids and serial numbers round-trip as
    // null.
    data.referenceDeviceId = in.readString();
    data.serialNumber = in.readString();
    // connectionType goes through Java serialization and is cast back, which matches
    // writeSerializable below.
    data.connectionType = (com.garvelin.data.gkmodels.GKSelectedDevice.ConnectionType) in.readSerializable();
  }

  public void writeToParcel(GKSelectedDevice data, android.os.Parcel out, int flags) {
    out.writeString(data.guid);
    out.writeLong(data.updatedAt);
    out.writeByte((byte) (data.softDeleted ? 1 : 0));
    out.writeByte((byte) (data.updatedByClient ? 1 : 0));
    out.writeString(data.syncTimestamp);
    out.writeSerializable(data.logger);
    out.writeString(data.referenceDeviceId);
    out.writeString(data.serialNumber);
    out.writeSerializable(data.connectionType);
  }

  public android.os.Parcelable.Creator<GKSelectedDevice> getCreator() {
    return CREATOR;
  }

  private static class GKSelectedDeviceCreator implements android.os.Parcelable.Creator<GKSelectedDevice> {
    public GKSelectedDevice createFromParcel(android.os.Parcel in) {
      GKSelectedDevice data = new GKSelectedDevice();
      net.belnozo.easyparcel.Parcelables.readFromParcel(data, in);
      return data;
    }

    public GKSelectedDevice[] newArray(int size) {
      return new GKSelectedDevice[size];
    }
  }
}
