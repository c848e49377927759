/*
 * Writes a segment into an Android Parcel and reads it back, field by field in one fixed order.
 * Each nullable value is preceded by a one-byte presence flag. The nested creator builds new
 * segments and arrays when a Parcel is unpacked.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKBolusSettingsSegment_EasyParcelParceler implements Parceler<GKBolusSettingsSegment> {

    /**
     * A single shared creator instance, returned by getCreator.
     */
    private static final GKBolusSettingsSegmentCreator CREATOR = new GKBolusSettingsSegmentCreator();

    @Override
    public void readFromParcel(GKBolusSettingsSegment obj, Parcel parcel) {

        // A Parcel is read back sequentially, so this order must match writeToParcel exactly,
        // flags included. Any mismatch shifts every later field.
        obj.segmentId = parcel.readString();
        obj.start = parcel.readInt();
        obj.end = parcel.readInt();
        obj.rate = parcel.readFloat();
        // A flag of 1 means the value follows. Any other flag means nothing follows and the field
        // is set to null.
        if (parcel.readByte() == 1) {
            obj.insulinSensitivityFactor = parcel.readInt();
        }
        else {
            obj.insulinSensitivityFactor = null;
        }
        if (parcel.readByte() == 1) {
            obj.insulinToCarbsRatio = parcel.readFloat();
        }
        else {
            obj.insulinToCarbsRatio = null;
        }
        if (parcel.readByte() == 1) {
            obj.targetBloodGlucose = parcel.readInt();
        }
        else {
            obj.targetBloodGlucose = null;
        }
        if (parcel.readByte() == 1) {
            obj.bgCorrectionThreshold = parcel.readInt();
        }
        else {
            obj.bgCorrectionThreshold = null;
        }
    }

    @Override
    public void writeToParcel(GKBolusSettingsSegment obj, Parcel dest, int flags) {

        dest.writeString(obj.segmentId);
        dest.writeInt(obj.start);
        dest.writeInt(obj.end);
        dest.writeFloat(obj.rate);
        // A null ISF writes only a 0 flag; an ISF of 45 writes a 1 flag and then 45.
        dest.writeByte((byte) (obj.insulinSensitivityFactor != null ? 1 : 0));
        if (obj.insulinSensitivityFactor != null) {
            dest.writeInt(obj.insulinSensitivityFactor);
        }
        dest.writeByte((byte) (obj.insulinToCarbsRatio != null ? 1 : 0));
        if (obj.insulinToCarbsRatio != null) {
            dest.writeFloat(obj.insulinToCarbsRatio);
        }
        dest.writeByte((byte) (obj.targetBloodGlucose != null ? 1 : 0));
        if (obj.targetBloodGlucose != null) {
            dest.writeInt(obj.targetBloodGlucose);
        }
        dest.writeByte((byte) (obj.bgCorrectionThreshold != null ? 1 : 0));
        if (obj.bgCorrectionThreshold != null) {
            dest.writeInt(obj.bgCorrectionThreshold);
        }
    }

    @Override
    public Parcelable.Creator<GKBolusSettingsSegment> getCreator() {
        return CREATOR;
    }

    private static class GKBolusSettingsSegmentCreator implements Parcelable.Creator<GKBolusSettingsSegment> {

        @Override
        public GKBolusSettingsSegment createFromParcel(Parcel source) {
            // Starts from an empty segment and hands it to Parcelables.readFromParcel to fill in.
            GKBolusSettingsSegment obj = new GKBolusSettingsSegment();
            Parcelables.readFromParcel(obj, source);
            return obj;
        }

        @Override
        public GKBolusSettingsSegment[] newArray(int size) {
            // Creates an array of the requested size with every element null.
            return new GKBolusSettingsSegment[size];
        }
    }
}
