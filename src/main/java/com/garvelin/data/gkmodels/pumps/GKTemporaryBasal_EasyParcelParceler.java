/*
 * Writes a GKTemporaryBasal's fields into an Android Parcel and reads them back in one fixed
 * order. That order is the only contract between the two methods, so a field added, removed or
 * moved in one must change the same way in the other. Booleans travel as single bytes, and the
 * nullable pumpTimestamp travels as a presence byte followed by its epoch milliseconds. getCreator
 * hands out one shared creator, which builds an empty instance and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKTemporaryBasal_EasyParcelParceler extends Object implements Parceler<GKTemporaryBasal> {

  @SuppressWarnings("unused")
  public void readFromParcel(GKTemporaryBasal instance, Parcel parcel) {
    instance.guid = parcel.readString();
    instance.updatedAt = parcel.readLong();
    // The writer only emits 0 or 1, and any byte other than 1 reads back as false.
    instance.softDeleted = parcel.readByte() == 1;
    instance.updatedByClient = parcel.readByte() == 1;
    instance.syncTimestamp = parcel.readString();
    // The cast throws ClassCastException if the serialized value is not a Logging.
    instance.logger = (Logging) parcel.readSerializable();
    // This presence byte matches the one writeToParcel emits. A null timestamp is written as 0
    // with no long after it, and a timestamp is written as 1 followed by getTime(), so the long is
    // read only when the flag is 1.
    if (parcel.readByte() == 1) {
      long tmpDate = parcel.readLong();
      instance.pumpTimestamp = new Date(tmpDate);
    } else {
      instance.pumpTimestamp = null;
    }
    instance.pumpGuid = parcel.readString();
    instance.startTime = parcel.readInt();
    instance.duration = parcel.readInt();
    instance.percentage = parcel.readFloat();
    instance.rate = parcel.readFloat();
    instance.scheduledRate = parcel.readFloat();
    instance.scheduledStartTime = parcel.readInt();
  }

  @SuppressWarnings("unused")
  public void writeToParcel(GKTemporaryBasal instance, Parcel parcel, int flags) {
    parcel.writeString(instance.guid);
    parcel.writeLong(instance.updatedAt);
    parcel.writeByte((byte) (instance.softDeleted ? 1 : 0));
    parcel.writeByte((byte) (instance.updatedByClient ? 1 : 0));
    parcel.writeString(instance.syncTimestamp);
    parcel.writeSerializable(instance.logger);
    // The flag must come before the optional long so the reader knows whether a long follows.
    parcel.writeByte((byte) (instance.pumpTimestamp != null ? 1 : 0));
    if (instance.pumpTimestamp != null) {
      parcel.writeLong(instance.pumpTimestamp.getTime());
    }
    parcel.writeString(instance.pumpGuid);
    parcel.writeInt(instance.startTime);
    parcel.writeInt(instance.duration);
    parcel.writeFloat(instance.percentage);
    parcel.writeFloat(instance.rate);
    parcel.writeFloat(instance.scheduledRate);
    parcel.writeInt(instance.scheduledStartTime);
  }

  @SuppressWarnings("all")
  public Parcelable.Creator<GKTemporaryBasal> getCreator() {
    return CREATOR;
  }

  /**
   * A single static creator is shared by every getCreator call.
   */
  private static final GKTemporaryBasalCreator CREATOR = new GKTemporaryBasalCreator();

  private static class GKTemporaryBasalCreator implements Parcelable.Creator<GKTemporaryBasal> {

    @SuppressWarnings("all")
    public GKTemporaryBasal createFromParcel(Parcel parcel) {
      // The instance starts empty and gets its fields from Parcelables.readFromParcel.
      GKTemporaryBasal instance = new GKTemporaryBasal();
      Parcelables.readFromParcel(instance, parcel);
      return instance;
    }

    @SuppressWarnings("all")
    public GKTemporaryBasal[] newArray(int size) {
      // The array has the requested size and every slot is null.
      return new GKTemporaryBasal[size];
    }
  }
}
