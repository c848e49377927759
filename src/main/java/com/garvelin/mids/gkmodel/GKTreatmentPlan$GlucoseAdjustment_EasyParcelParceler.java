/*
 * Writes a GlucoseAdjustment into an Android Parcel and reads it back in the same field order, and
 * that shared order is what lets readFromParcel line up with writeToParcel. The two enums go
 * through Java serialization. Each nullable Integer is written as a one-byte presence flag,
 * followed by an int only when the flag is 1. GlucoseAdjustmentCreator builds an empty object and
 * fills it through Parcelables.readFromParcel, and getCreator hands out that one shared creator.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKTreatmentPlan$GlucoseAdjustment_EasyParcelParceler implements Parceler<GKTreatmentPlan.GlucoseAdjustment> {
    private static final Parcelable.Creator<GKTreatmentPlan.GlucoseAdjustment> CREATOR = new GlucoseAdjustmentCreator();

    public GKTreatmentPlan$GlucoseAdjustment_EasyParcelParceler() {
        super();
    }

    @Override
    public void readFromParcel(GKTreatmentPlan.GlucoseAdjustment obj, Parcel in) {
        obj.glucoseComparison = (GKTreatmentPlan.GlucoseComparison) in.readSerializable();
        obj.insulinCorrection = (GKTreatmentPlan.InsulinCorrection) in.readSerializable();
        // A flag of 1 means an int follows; any other byte leaves the field null without consuming
        // an int. For example, the bytes 0, then 1 followed by 120, give minimum null and maximum
        // 120.
        if (in.readByte() == 1) {
            obj.glucoseMinimum = in.readInt();
        } else {
            obj.glucoseMinimum = (null);
        }
        if (in.readByte() == 1) {
            obj.glucoseMaximum = in.readInt();
        } else {
            obj.glucoseMaximum = (null);
        }
        if (in.readByte() == 1) {
            obj.insulinCorrectionUnits = in.readInt();
        } else {
            obj.insulinCorrectionUnits = (null);
        }
    }

    @Override
    public void writeToParcel(GKTreatmentPlan.GlucoseAdjustment obj, Parcel out, int flags) {
        // The field order here must match readFromParcel exactly; adding or reordering a field on
        // only one side shifts every later read.
        out.writeSerializable(obj.glucoseComparison);
        out.writeSerializable(obj.insulinCorrection);
        out.writeByte((byte) (obj.glucoseMinimum != null ? 1 : 0));
        if (obj.glucoseMinimum != null) {
            out.writeInt((Integer) obj.glucoseMinimum);
        }
        out.writeByte((byte) (obj.glucoseMaximum != null ? 1 : 0));
        if (obj.glucoseMaximum != null) {
            out.writeInt((Integer) obj.glucoseMaximum);
        }
        out.writeByte((byte) (obj.insulinCorrectionUnits != null ? 1 : 0));
        if (obj.insulinCorrectionUnits != null) {
            out.writeInt((Integer) obj.insulinCorrectionUnits);
        }
    }

    @Override
    public Parcelable.Creator<GKTreatmentPlan.GlucoseAdjustment> getCreator() {
        return CREATOR;
    }

    private static class GlucoseAdjustmentCreator implements Parcelable.Creator<GKTreatmentPlan.GlucoseAdjustment> {
        @Override
        public GKTreatmentPlan.GlucoseAdjustment createFromParcel(Parcel in) {
            GKTreatmentPlan.GlucoseAdjustment obj = new GKTreatmentPlan.GlucoseAdjustment();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public GKTreatmentPlan.GlucoseAdjustment[] newArray(int size) {
            return new GKTreatmentPlan.GlucoseAdjustment[size];
        }

    }

}
