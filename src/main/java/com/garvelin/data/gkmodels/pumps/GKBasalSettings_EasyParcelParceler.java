/*
 * Parcels GKBasalSettings as profileId, profileName, then the segment array as a typed array, and
 * reads them back in that order.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

@SuppressWarnings({"unchecked", "RedundantCast"})
public class GKBasalSettings_EasyParcelParceler implements Parceler<GKBasalSettings> {
    private static final Parcelable.Creator<GKBasalSettings> CREATOR = new GKBasalSettingsCreator();

    @Override
    public void readFromParcel(GKBasalSettings dst, Parcel in) {
        dst.profileId = in.readString();
        dst.profileName = in.readString();
        // createTypedArray returns null when writeTypedArray was given a null array, which becomes
        // a null segments field below.
        GKPumpEventSettingsSegment[] segmentsArr  =
            in.createTypedArray(Parcelables.getCreator(GKPumpEventSettingsSegment.class));
        if (segmentsArr != null) {
            // Arrays.copyOf with an explicit array class gives a fresh
            // GKPumpEventSettingsSegment[] of the same length, holding the same element
            // references.
            dst.segments = Arrays.copyOf(segmentsArr, segmentsArr.length, GKPumpEventSettingsSegment[].class);
        } else {
            dst.segments  = null;
        }
    }

    @Override
    public void writeToParcel(GKBasalSettings src, Parcel dest, int flags) {
        dest.writeString(src.profileId);
        dest.writeString(src.profileName);
        // The flags are passed on to each segment's own writeToParcel.
        dest.writeTypedArray(src.segments, flags);
    }

    @Override
    public Parcelable.Creator<GKBasalSettings> getCreator() {
        return CREATOR;
    }

    private static class GKBasalSettingsCreator implements Parcelable.Creator<GKBasalSettings> {
        @Override
        public GKBasalSettings createFromParcel(Parcel source) {
            // Starts from the no-argument constructor, then readFromParcel overwrites all three
            // fields.
            GKBasalSettings dst = new GKBasalSettings();
            Parcelables.readFromParcel(dst, source);
            return dst;
        }

        @Override
        public GKBasalSettings[] newArray(int size) {
            return new GKBasalSettings[size];
        }
    }
}
