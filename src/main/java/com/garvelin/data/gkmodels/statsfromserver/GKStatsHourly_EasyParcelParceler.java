/*
 * Writes a GKStatsHourly into an Android Parcel and reads it back field by field in one fixed
 * order: the four identity fields, then the statistics, the activity strings and the
 * manual-reading values. The nested creator rebuilds an object by constructing an empty
 * GKStatsHourly and filling it through Parcelables.readFromParcel. Both methods must list the
 * fields in the same sequence, because a parcel carries values without names.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKStatsHourly_EasyParcelParceler implements Parceler<GKStatsHourly> {
    /**
     * One stateless instance is shared by every getCreator call.
     */
    private static final GKStatsHourlyCreator CREATOR = new GKStatsHourlyCreator();

    @Override
    public void readFromParcel(GKStatsHourly object, Parcel parcel) {
        // Reads must mirror writeToParcel exactly; a missing or swapped read shifts every later
        // value onto the wrong field.
        object.guid = parcel.readString();
        object.dayCount = parcel.readInt();
        object.type = parcel.readString();
        object.identifier = parcel.readInt();
        object.average = parcel.readInt();
        // The nullable average is preceded by a presence byte: 0 means null and no int follows, 1
        // means an int follows. With beforeMealAverage null and afterMealAverage 110, the stream
        // holds 0, 1, 110.
        boolean _beforeMealAverage = parcel.readByte() == 1;
        if (_beforeMealAverage) {
            object.beforeMealAverage = parcel.readInt();
        } else {
            object.beforeMealAverage = null;
        }
        boolean _afterMealAverage = parcel.readByte() == 1;
        if (_afterMealAverage) {
            object.afterMealAverage = parcel.readInt();
        } else {
            object.afterMealAverage = null;
        }
        object.stdDev = parcel.readInt();
        object.highPercentage = parcel.readInt();
        object.lowPercentage = parcel.readInt();
        object.normalPercentage = parcel.readInt();
        object.median = parcel.readInt();
        object.count = parcel.readInt();
        object.min = parcel.readInt();
        object.max = parcel.readInt();
        object.tenthPercentile = parcel.readInt();
        object.ninetiethPercentile = parcel.readInt();
        object.twentyFifthPercentile = parcel.readInt();
        object.seventyFifthPercentile = parcel.readInt();
        object.activity = parcel.readString();
        object.activityUnits = parcel.readString();
        object.manualReadingsCount = parcel.readInt();
        // Any byte other than 1 reads as false.
        object.includeManualReadings = parcel.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKStatsHourly object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeInt(object.dayCount);
        parcel.writeString(object.type);
        parcel.writeInt(object.identifier);
        parcel.writeInt(object.average);
        // Writes flag 1 and then the value, or flag 0 alone when the value is null, matching the
        // check in readFromParcel.
        parcel.writeByte((byte) (object.beforeMealAverage != null ? 1 : 0));
        if (object.beforeMealAverage != null) {
            parcel.writeInt(object.beforeMealAverage);
        }
        parcel.writeByte((byte) (object.afterMealAverage != null ? 1 : 0));
        if (object.afterMealAverage != null) {
            parcel.writeInt(object.afterMealAverage);
        }
        parcel.writeInt(object.stdDev);
        parcel.writeInt(object.highPercentage);
        parcel.writeInt(object.lowPercentage);
        parcel.writeInt(object.normalPercentage);
        parcel.writeInt(object.median);
        parcel.writeInt(object.count);
        parcel.writeInt(object.min);
        parcel.writeInt(object.max);
        parcel.writeInt(object.tenthPercentile);
        parcel.writeInt(object.ninetiethPercentile);
        parcel.writeInt(object.twentyFifthPercentile);
        parcel.writeInt(object.seventyFifthPercentile);
        parcel.writeString(object.activity);
        parcel.writeString(object.activityUnits);
        parcel.writeInt(object.manualReadingsCount);
        // The boolean travels as a single byte, 1 for true and 0 for false.
        parcel.writeByte((byte) (object.includeManualReadings ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKStatsHourly> getCreator() {
        return CREATOR;
    }

    /**
     * Returned by getCreator; newArray gives an array of nulls of the requested length.
     */
    private static class GKStatsHourlyCreator implements Parcelable.Creator<GKStatsHourly> {
        @Override
        public GKStatsHourly createFromParcel(Parcel parcel) {
            GKStatsHourly object = new GKStatsHourly();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override
        public GKStatsHourly[] newArray(int size) {
            return new GKStatsHourly[size];
        }
    }
}
