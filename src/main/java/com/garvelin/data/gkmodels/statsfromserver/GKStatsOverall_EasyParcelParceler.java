/*
 * Serializes GKStatsOverall to an Android Parcel and restores it, moving each field in the same
 * fixed order in both directions: guid, dayCount, type and identifier first, then the averages and
 * distribution figures, the activity strings and the manual-reading values. getCreator returns a
 * nested creator that makes an empty GKStatsOverall and has Parcelables.readFromParcel fill it.
 * Because a parcel holds values without names, adding or moving a field means changing both
 * methods together.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKStatsOverall_EasyParcelParceler implements Parceler<GKStatsOverall> {
    /**
     * A single creator instance serves every getCreator call and keeps no state.
     */
    private static final GKStatsOverallCreator CREATOR = new GKStatsOverallCreator();

    @Override
    public void readFromParcel(GKStatsOverall object, Parcel parcel) {
        // This order is the contract with writeToParcel below; the identity block comes first, as
        // it does in the base parceler.
        object.guid = parcel.readString();
        object.dayCount = parcel.readInt();
        object.type = parcel.readString();
        object.identifier = parcel.readInt();
        object.average = parcel.readInt();
        // A leading byte tells whether the nullable value is present. For beforeMealAverage 95 the
        // stream holds 1 and then 95; for null it holds only 0, and the next byte read is the
        // afterMealAverage flag.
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
        // Decoded as true only when the byte is 1.
        object.includeManualReadings = parcel.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKStatsOverall object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeInt(object.dayCount);
        parcel.writeString(object.type);
        parcel.writeInt(object.identifier);
        parcel.writeInt(object.average);
        // The flag byte is written first and the value only when it is non-null, so a null leaves
        // no int in the stream.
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
        // Stored as byte 1 or 0.
        parcel.writeByte((byte) (object.includeManualReadings ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKStatsOverall> getCreator() {
        return CREATOR;
    }

    private static class GKStatsOverallCreator implements Parcelable.Creator<GKStatsOverall> {
        @Override
        public GKStatsOverall createFromParcel(Parcel parcel) {
            GKStatsOverall object = new GKStatsOverall();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override
        public GKStatsOverall[] newArray(int size) {
            return new GKStatsOverall[size];
        }
    }
}
