/*
 * Writes and reads a GKPumpEventSettingsSegment in one fixed order: id string, start int, end int,
 * then rate float. Both methods must keep that order, because a Parcel has no field names and
 * values are matched only by position. The nested creator makes an empty segment and has
 * Parcelables.readFromParcel fill it, so creating a segment from a parcel ends in the same read
 * order.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPumpEventSettingsSegment_EasyParcelParceler implements Parceler<GKPumpEventSettingsSegment> {
    private static final GKPumpEventSettingsSegmentCreator CREATOR = new GKPumpEventSettingsSegmentCreator();

    @Override public void readFromParcel(GKPumpEventSettingsSegment object, Parcel parcel) {
        // These reads must mirror writeToParcel exactly. Swapping start and end here, for example,
        // would silently exchange their values.
        object.segmentId = parcel.readString();
        object.start = parcel.readInt();
        object.end = parcel.readInt();
        object.rate = parcel.readFloat();
    }

    @Override public void writeToParcel(GKPumpEventSettingsSegment object, Parcel parcel, int flags) {
        parcel.writeString(object.segmentId);
        parcel.writeInt(object.start);
        parcel.writeInt(object.end);
        parcel.writeFloat(object.rate);
    }

    @Override public Parcelable.Creator<GKPumpEventSettingsSegment> getCreator() { return CREATOR; }

    private static class GKPumpEventSettingsSegmentCreator implements Parcelable.Creator<GKPumpEventSettingsSegment> {
        @Override public GKPumpEventSettingsSegment createFromParcel(Parcel parcel) {
            // The no-argument constructor only allocates the segment; every field is set by the
            // read that follows.
            GKPumpEventSettingsSegment object = new GKPumpEventSettingsSegment();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override public GKPumpEventSettingsSegment[] newArray(int size) { return new GKPumpEventSettingsSegment[size]; }
    }
}
