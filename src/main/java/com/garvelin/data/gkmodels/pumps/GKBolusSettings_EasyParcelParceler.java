/*
 * Moves GKBolusSettings in and out of an Android Parcel in one fixed order: profileId,
 * profileName, then four GKBolusSettingsSegment arrays (ISF, insulin-to-carb ratio, target BG, BG
 * correction threshold). Parcel reads are positional, so writeToParcel and readFromParcel must
 * list the fields in the same sequence. The nested creator makes an empty GKBolusSettings and
 * passes it to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKBolusSettings_EasyParcelParceler implements Parceler<GKBolusSettings> {

    /**
     * One stateless creator instance is shared by every getCreator call.
     */
    private static final GKBolusSettingsCreator CREATOR = new GKBolusSettingsCreator();

    /**
     * Reads the fields in exactly the order writeToParcel writes them; each segment array is
     * rebuilt with the segment creator that Parcelables supplies.
     */
    @Override
    public void readFromParcel(GKBolusSettings object, Parcel parcel) {
        object.profileId = parcel.readString();
        object.profileName = parcel.readString();
        // createTypedArray returns null when the writer stored a null array, so a null field
        // survives the round trip as null and not as an empty array.
        GKBolusSettingsSegment[] _isfSegments = parcel.createTypedArray(Parcelables.getCreator(GKBolusSettingsSegment.class));
        if (_isfSegments != null) {
            // The copy keeps the length (three segments stay three) and gives the array the
            // runtime type GKBolusSettingsSegment[], whatever array type the creator's newArray
            // produced.
            object.isfSegments = Arrays.copyOf(_isfSegments, _isfSegments.length, GKBolusSettingsSegment[].class);
        } else {
            object.isfSegments = null;
        }
        GKBolusSettingsSegment[] _insulinToCarbRatioSegments = parcel.createTypedArray(Parcelables.getCreator(GKBolusSettingsSegment.class));
        if (_insulinToCarbRatioSegments != null) {
            object.insulinToCarbRatioSegments = Arrays.copyOf(_insulinToCarbRatioSegments, _insulinToCarbRatioSegments.length, GKBolusSettingsSegment[].class);
        } else {
            object.insulinToCarbRatioSegments = null;
        }
        GKBolusSettingsSegment[] _targetBgSegments = parcel.createTypedArray(Parcelables.getCreator(GKBolusSettingsSegment.class));
        if (_targetBgSegments != null) {
            object.targetBgSegments = Arrays.copyOf(_targetBgSegments, _targetBgSegments.length, GKBolusSettingsSegment[].class);
        } else {
            object.targetBgSegments = null;
        }
        GKBolusSettingsSegment[] _bgCorrectionThresholdSegments = parcel.createTypedArray(Parcelables.getCreator(GKBolusSettingsSegment.class));
        if (_bgCorrectionThresholdSegments != null) {
            object.bgCorrectionThresholdSegments = Arrays.copyOf(_bgCorrectionThresholdSegments, _bgCorrectionThresholdSegments.length, GKBolusSettingsSegment[].class);
        } else {
            object.bgCorrectionThresholdSegments = null;
        }
    }

    /**
     * Write order mirrors the read order above; swapping two writeTypedArray lines would, for
     * example, load ISF segments into insulinToCarbRatioSegments on read.
     */
    @Override
    public void writeToParcel(GKBolusSettings object, Parcel dest, int flags) {
        dest.writeString(object.profileId);
        dest.writeString(object.profileName);
        // A null array is written as a marker that createTypedArray turns back into null.
        dest.writeTypedArray(object.isfSegments, flags);
        dest.writeTypedArray(object.insulinToCarbRatioSegments, flags);
        dest.writeTypedArray(object.targetBgSegments, flags);
        dest.writeTypedArray(object.bgCorrectionThresholdSegments, flags);
    }

    @Override
    public Parcelable.Creator<GKBolusSettings> getCreator() {
        return CREATOR;
    }

    /**
     * Builds a GKBolusSettings from a Parcel by filling a new no-argument instance, and makes
     * typed arrays for Parcel array reads.
     */
    private static class GKBolusSettingsCreator implements Parcelable.Creator<GKBolusSettings> {

        @Override
        public GKBolusSettings createFromParcel(Parcel parcel) {
            GKBolusSettings object = new GKBolusSettings();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override
        public GKBolusSettings[] newArray(int size) {
            return new GKBolusSettings[size];
        }
    }
}
