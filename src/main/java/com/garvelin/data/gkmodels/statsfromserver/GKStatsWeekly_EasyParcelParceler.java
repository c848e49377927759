/*
 * Parcels GKStatsWeekly as nine values in a fixed order, the four identity fields and then
 * weekStart, weekEnd, average, max and min, and reads them back in that same order; the nested
 * creator constructs an empty GKStatsWeekly and fills it through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.statsfromserver;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKStatsWeekly_EasyParcelParceler implements Parceler<GKStatsWeekly> {
    private static final GKStatsWeeklyCreator CREATOR = new GKStatsWeeklyCreator();

    @Override
    public void readFromParcel(GKStatsWeekly object, Parcel parcel) {
        // The read sequence must match writeToParcel one for one; the first four reads line up
        // with the base parceler.
        object.guid = parcel.readString();
        object.dayCount = parcel.readInt();
        object.type = parcel.readString();
        object.identifier = parcel.readInt();
        object.weekStart = parcel.readString();
        object.weekEnd = parcel.readString();
        object.average = parcel.readInt();
        object.max = parcel.readInt();
        object.min = parcel.readInt();
    }

    @Override
    public void writeToParcel(GKStatsWeekly object, Parcel parcel, int flags) {
        // No field here has a presence byte, so any field added to GKStatsWeekly needs a write
        // here and a read at the same position above.
        parcel.writeString(object.guid);
        parcel.writeInt(object.dayCount);
        parcel.writeString(object.type);
        parcel.writeInt(object.identifier);
        parcel.writeString(object.weekStart);
        parcel.writeString(object.weekEnd);
        parcel.writeInt(object.average);
        parcel.writeInt(object.max);
        parcel.writeInt(object.min);
    }

    @Override
    public Parcelable.Creator<GKStatsWeekly> getCreator() {
        return CREATOR;
    }

    private static class GKStatsWeeklyCreator implements Parcelable.Creator<GKStatsWeekly> {
        @Override
        public GKStatsWeekly createFromParcel(Parcel parcel) {
            GKStatsWeekly object = new GKStatsWeekly();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override
        public GKStatsWeekly[] newArray(int size) {
            return new GKStatsWeekly[size];
        }
    }
}
