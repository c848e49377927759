/*
 * Serializes GKHourlyMonthlyOverallStats to an Android Parcel and back. The four inherited fields
 * come first, then the statistics in one fixed order, and read and write must stay in step field
 * for field. The two nullable Integer averages each carry a presence byte, and the boolean is a
 * single byte. The parceler supplies no creator, since the model class declares its own CREATOR.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parceler;

public class GKHourlyMonthlyOverallStats_EasyParcelParceler extends Object implements Parceler<GKHourlyMonthlyOverallStats> {

  @SuppressWarnings("unused")
  public void readFromParcel(GKHourlyMonthlyOverallStats instance, Parcel parcel) {
    instance.guid = parcel.readString();
    instance.dayCount = parcel.readInt();
    instance.type = parcel.readString();
    instance.identifier = parcel.readInt();
    instance.average = parcel.readInt();
    // This reads the presence byte for beforeMealAverage. If the value was 120 the parcel holds 1
    // and then 120, and if it was null the parcel holds only 0, so the int is read only after a 1.
    if (parcel.readByte() == 1) {
      instance.beforeMealAverage = parcel.readInt();
    } else {
      instance.beforeMealAverage = null;
    }
    if (parcel.readByte() == 1) {
      instance.afterMealAverage = parcel.readInt();
    } else {
      instance.afterMealAverage = null;
    }
    instance.stdDev = parcel.readInt();
    instance.highPercentage = parcel.readInt();
    instance.lowPercentage = parcel.readInt();
    instance.normalPercentage = parcel.readInt();
    instance.median = parcel.readInt();
    instance.count = parcel.readInt();
    instance.min = parcel.readInt();
    instance.max = parcel.readInt();
    instance.tenthPercentile = parcel.readInt();
    instance.ninetiethPercentile = parcel.readInt();
    instance.twentyFifthPercentile = parcel.readInt();
    instance.seventyFifthPercentile = parcel.readInt();
    instance.activity = parcel.readString();
    instance.activityUnits = parcel.readString();
    instance.manualReadingsCount = parcel.readInt();
    // The writer emits 1 for true and 0 for false, and any other byte reads as false.
    instance.includeManualReadings = parcel.readByte() == 1;
  }

  @SuppressWarnings("unused")
  public void writeToParcel(GKHourlyMonthlyOverallStats instance, Parcel parcel, int flags) {
    parcel.writeString(instance.guid);
    parcel.writeInt(instance.dayCount);
    parcel.writeString(instance.type);
    parcel.writeInt(instance.identifier);
    parcel.writeInt(instance.average);
    // The flag byte must be written before the optional int so the reader knows whether to consume
    // it. Unboxing inside the branch happens only after the null check.
    parcel.writeByte((byte) (instance.beforeMealAverage != null ? 1 : 0));
    if (instance.beforeMealAverage != null) {
      parcel.writeInt(instance.beforeMealAverage);
    }
    parcel.writeByte((byte) (instance.afterMealAverage != null ? 1 : 0));
    if (instance.afterMealAverage != null) {
      parcel.writeInt(instance.afterMealAverage);
    }
    parcel.writeInt(instance.stdDev);
    parcel.writeInt(instance.highPercentage);
    parcel.writeInt(instance.lowPercentage);
    parcel.writeInt(instance.normalPercentage);
    parcel.writeInt(instance.median);
    parcel.writeInt(instance.count);
    parcel.writeInt(instance.min);
    parcel.writeInt(instance.max);
    parcel.writeInt(instance.tenthPercentile);
    parcel.writeInt(instance.ninetiethPercentile);
    parcel.writeInt(instance.twentyFifthPercentile);
    parcel.writeInt(instance.seventyFifthPercentile);
    parcel.writeString(instance.activity);
    parcel.writeString(instance.activityUnits);
    parcel.writeInt(instance.manualReadingsCount);
    parcel.writeByte((byte) (instance.includeManualReadings ? 1 : 0));
  }

  /**
   * This always returns null. The class obtains its creator separately through
   * Parcelables.getCreator.
   */
  @SuppressWarnings("all")
  public Parcelable.Creator<GKHourlyMonthlyOverallStats> getCreator() {
    return null;
  }
}
