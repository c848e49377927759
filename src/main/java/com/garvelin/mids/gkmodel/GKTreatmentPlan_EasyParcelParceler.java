/*
 * Writes a GKTreatmentPlan into an Android Parcel and rebuilds it, using one fixed field order
 * shared by writeToParcel and readFromParcel. Only timestampUtc, currentDose and endDate carry a
 * presence byte. The other numbers and the two flags are written bare and always take their slot.
 * Strings rely on the Parcel's own null handling, enums and the logger go through Java
 * serialization, and glucoseAdjustments uses the typed-array calls.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Arrays;
import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKTreatmentPlan_EasyParcelParceler implements Parceler<GKTreatmentPlan> {
    /**
     * Holds no state, so one instance serves every unparcel and is returned from getCreator.
     */
    private static final GKTreatmentPlanCreator CREATOR = new GKTreatmentPlanCreator();

    private static class GKTreatmentPlanCreator implements Parcelable.Creator<GKTreatmentPlan> {

        public GKTreatmentPlan createFromParcel(final Parcel in) {
            // Starts from a blank plan made by the no-argument constructor, which
            // Parcelables.readFromParcel fills from the current parcel position.
            GKTreatmentPlan o = new GKTreatmentPlan();
            Parcelables.readFromParcel(o, in);
            return o;
        }

        public GKTreatmentPlan[] newArray(final int size) {
            return new GKTreatmentPlan[size];
        }
    }

    /**
     * Mirrors writeToParcel read for read: the same order and the same types, because one shifted
     * read misaligns every field after it.
     */
    @Override
    public void readFromParcel(GKTreatmentPlan target, Parcel in) {
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        // Each flag takes one byte with no presence byte; 1 reads as true and any other value as
        // false.
        target.softDeleted = in.readByte() == 1;
        target.updatedByClient = in.readByte() == 1;
        target.syncTimestamp = in.readString();
        // The logger is restored through readSerializable and cast back to Logging.
        target.logger = (Logging) in.readSerializable();
        target.insulinType = (GKTreatmentPlan.InsulinType) in.readSerializable();
        target.startingDoseType = (GKTreatmentPlan.StartingDoseType) in.readSerializable();
        target.startingDose = in.readInt();
        // A presence byte of 0x01 is followed by the epoch-millisecond long; any other byte leaves
        // timestampUtc null.
        if (in.readByte() == 0x01) {
            long timestampUtc = in.readLong();
            target.timestampUtc = new Date(timestampUtc);
        } else {
            target.timestampUtc = null;
        }
        if (in.readByte() == 0x01) {
            target.currentDose = in.readInt();
        } else {
            target.currentDose = null;
        }
        target.instructions = in.readString();
        target.name = in.readString();
        // Unlike in the GKPatientAdjustment parceler, titrationPeriod and requiredReadings have no
        // presence byte here and are read as plain ints.
        target.titrationPeriod = in.readInt();
        target.requiredReadings = in.readInt();
        target.clinicianName = in.readString();
        target.clinicianPhone = in.readString();
        target.providerGroupSite = in.readString();
        target.safetyInstructions = (GKTreatmentPlan.SafetyInstructions) in.readSerializable();
        // A null array written by writeTypedArray comes back null; otherwise copyOf yields a new
        // GlucoseAdjustment[] of the same length holding the same elements.
        GKTreatmentPlan.GlucoseAdjustment[] glucoseAdjustments = in.createTypedArray(Parcelables.<GKTreatmentPlan.GlucoseAdjustment>getCreator(GKTreatmentPlan.GlucoseAdjustment.class));
        if (glucoseAdjustments != null) {
            target.glucoseAdjustments = Arrays.copyOf(glucoseAdjustments, glucoseAdjustments.length, GKTreatmentPlan.GlucoseAdjustment[].class);
        } else {
            target.glucoseAdjustments = null;
        }
        target.status = (GKTreatmentPlan.Status) in.readSerializable();
        target.statusChangedBy = (GKTreatmentPlan.StatusChangedBy) in.readSerializable();
        target.targetRangeMin = in.readInt();
        target.targetRangeMax = in.readInt();
        target.insulinStrength = (GKTreatmentPlan.InsulinStrength) in.readSerializable();
        if (in.readByte() == 0x01) {
            long endDate = in.readLong();
            target.endDate = new Date(endDate);
        } else {
            target.endDate = null;
        }
    }

    /**
     * Writes the fields in the order readFromParcel reads them, and forwards flags to the typed
     * array.
     */
    @Override
    public void writeToParcel(GKTreatmentPlan target, Parcel dest, int flags) {
        dest.writeString(target.guid);
        dest.writeLong(target.updatedAt);
        // True is written as 0x01 and false as 0x00, matching the == 1 test on read.
        dest.writeByte((byte) (target.softDeleted ? 0x01 : 0x00));
        dest.writeByte((byte) (target.updatedByClient ? 0x01 : 0x00));
        dest.writeString(target.syncTimestamp);
        dest.writeSerializable(target.logger);
        dest.writeSerializable(target.insulinType);
        dest.writeSerializable(target.startingDoseType);
        dest.writeInt(target.startingDose);
        dest.writeByte((byte) (target.timestampUtc == null ? 0x00 : 0x01));
        if (target.timestampUtc != null) {
            dest.writeLong(target.timestampUtc.getTime());
        }
        // For example, a currentDose of 40 is written as flag 0x01 followed by the int 40, and a
        // null currentDose writes only 0x00.
        dest.writeByte((byte) (target.currentDose == null ? 0x00 : 0x01));
        if (target.currentDose != null) {
            dest.writeInt(target.currentDose);
        }
        dest.writeString(target.instructions);
        dest.writeString(target.name);
        dest.writeInt(target.titrationPeriod);
        dest.writeInt(target.requiredReadings);
        dest.writeString(target.clinicianName);
        dest.writeString(target.clinicianPhone);
        dest.writeString(target.providerGroupSite);
        dest.writeSerializable(target.safetyInstructions);
        dest.writeTypedArray(target.glucoseAdjustments, flags);
        dest.writeSerializable(target.status);
        dest.writeSerializable(target.statusChangedBy);
        dest.writeInt(target.targetRangeMin);
        dest.writeInt(target.targetRangeMax);
        dest.writeSerializable(target.insulinStrength);
        // endDate is the last field, so a null endDate ends the record with the single 0x00 flag.
        dest.writeByte((byte) (target.endDate == null ? 0x00 : 0x01));
        if (target.endDate != null) {
            dest.writeLong(target.endDate.getTime());
        }
    }

    /**
     * Callers use the shared creator to unparcel plans and arrays of plans.
     */
    @Override
    public Parcelable.Creator<GKTreatmentPlan> getCreator() {
        return CREATOR;
    }

}
