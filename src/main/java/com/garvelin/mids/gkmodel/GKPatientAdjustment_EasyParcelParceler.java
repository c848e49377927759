/*
 * Writes a GKPatientAdjustment into an Android Parcel and rebuilds it field by field, in one fixed
 * order. A Parcel carries no field names, so readFromParcel has to consume the fields in exactly
 * the sequence writeToParcel emits them; reordering or adding a field on one side only shifts
 * every later read. Nullable dates, numbers and booleans are preceded by a presence byte, enums go
 * through Java serialization, and arrays and nested objects use the typed-array and Parcelable
 * calls. The nested creator builds a blank instance and hands it to Parcelables.readFromParcel.
 */
package com.garvelin.mids.gkmodel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPatientAdjustment_EasyParcelParceler implements Parceler<GKPatientAdjustment> {
    /**
     * Holds no state, so this one instance serves every unparcel and is what getCreator returns.
     */
    private static final GKPatientAdjustmentCreator CREATOR = new GKPatientAdjustmentCreator();

    /**
     * Android creator that rebuilds single instances and arrays from a Parcel.
     */
    private static class GKPatientAdjustmentCreator implements Parcelable.Creator<GKPatientAdjustment> {

        public GKPatientAdjustment createFromParcel(final Parcel in) {
            // Starts from the no-argument constructor, then Parcelables.readFromParcel fills the
            // object from the parcel's current position.
            GKPatientAdjustment o = new GKPatientAdjustment();
            Parcelables.readFromParcel(o, in);
            return o;
        }

        /**
         * Every slot of the returned array starts out null.
         */
        public GKPatientAdjustment[] newArray(final int size) {
            return new GKPatientAdjustment[size];
        }
    }

    /**
     * The parcel position must sit at the start of this object's data. Each presence byte decides
     * what follows: 0x01 means a value comes next, and any other byte leaves the field null with
     * nothing more consumed.
     */
    @Override
    public void readFromParcel(GKPatientAdjustment target, Parcel in) {
        target.patientAction = (GKPatientAdjustment.PatientAction) in.readSerializable();
        // The Date is stored as its epoch-millisecond long, so a flag of 0x01 followed by 1000
        // restores a Date one second after the epoch.
        if (in.readByte() == 0x01) {
            long timestamp = in.readLong();
            target.timestamp = new Date(timestamp);
        } else {
            target.timestamp = null;
        }
        if (in.readByte() == 0x01) {
            long timestampUtc = in.readLong();
            target.timestampUtc = new Date(timestampUtc);
        } else {
            target.timestampUtc = null;
        }
        target.alertType = (GKPatientAdjustment.AlertType) in.readSerializable();
        // readString returns null for a string that was written as null, so alertDetails needs no
        // presence byte.
        target.alertDetails = in.readString();
        if (in.readByte() == 0x01) {
            target.previousDose = in.readInt();
        } else {
            target.previousDose = null;
        }
        if (in.readByte() == 0x01) {
            target.recommendedDose = in.readInt();
        } else {
            target.recommendedDose = null;
        }
        if (in.readByte() == 0x01) {
            target.selectedDose = in.readInt();
        } else {
            target.selectedDose = null;
        }
        target.insulinType = (GKTreatmentPlan.InsulinType) in.readSerializable();
        if (in.readByte() == 0x01) {
            target.titrationPeriod = in.readInt();
        } else {
            target.titrationPeriod = null;
        }
        if (in.readByte() == 0x01) {
            target.averageFbg = in.readFloat();
        } else {
            target.averageFbg = null;
        }
        // createTypedArray returns null when writeTypedArray was given null, and otherwise builds
        // each element with the Attribute creator. Arrays.copyOf then yields a new array of the
        // same length, typed exactly Attribute[] and holding the same elements.
        GKPatientAdjustment.Attribute[] fbgValues = in.createTypedArray(Parcelables.<GKPatientAdjustment.Attribute>getCreator(GKPatientAdjustment.Attribute.class));
        if (fbgValues != null) {
            target.fbgValues = Arrays.copyOf(fbgValues, fbgValues.length, GKPatientAdjustment.Attribute[].class);
        } else {
            target.fbgValues = null;
        }
        GKPatientAdjustment.Attribute[] insulinDoses = in.createTypedArray(Parcelables.<GKPatientAdjustment.Attribute>getCreator(GKPatientAdjustment.Attribute.class));
        if (insulinDoses != null) {
            target.insulinDoses = Arrays.copyOf(insulinDoses, insulinDoses.length, GKPatientAdjustment.Attribute[].class);
        } else {
            target.insulinDoses = null;
        }
        if (in.readByte() == 0x01) {
            target.dosesLogged = in.readInt();
        } else {
            target.dosesLogged = null;
        }
        if (in.readByte() == 0x01) {
            // A Boolean that is present takes two slots: the flag, then 1 for true or 0 for false.
            // False is read from 0x01 0x00 and null from a single 0x00. Any value byte other than
            // 1 reads as false.
            target.averageIsInRange = in.readByte() == 1;
        } else {
            target.averageIsInRange = null;
        }
        if (in.readByte() == 0x01) {
            target.resetTitrationPeriod = in.readByte() == 1;
        } else {
            target.resetTitrationPeriod = null;
        }
        target.insulinStrength = (GKTreatmentPlan.InsulinStrength) in.readSerializable();
        GKPatientAdjustment.SuspensionReason[] suspensionReasons = in.createTypedArray(Parcelables.<GKPatientAdjustment.SuspensionReason>getCreator(GKPatientAdjustment.SuspensionReason.class));
        if (suspensionReasons != null) {
            target.suspensionReasons = Arrays.copyOf(suspensionReasons, suspensionReasons.length, GKPatientAdjustment.SuspensionReason[].class);
        } else {
            target.suspensionReasons = null;
        }
        // Each class loader is passed so the Parcel can load the concrete Parcelable class it
        // recorded at write time.
        target.treatmentPlanChanges = in.readParcelable(GKPatientAdjustment.TreatmentPlanChanges.class.getClassLoader());
        target.treatmentPlanAttributes = in.readParcelable(GKPatientAdjustment.TreatmentPlanAttributes.class.getClassLoader());
    }

    /**
     * Writes the fields in the order readFromParcel expects, and passes flags on to the nested
     * typed arrays and Parcelables.
     */
    @Override
    public void writeToParcel(GKPatientAdjustment target, Parcel dest, int flags) {
        dest.writeSerializable(target.patientAction);
        // The presence byte comes first and the value follows only when the field is non-null, so
        // a null timestamp writes the flag and no long.
        dest.writeByte((byte) (target.timestamp == null ? 0x00 : 0x01));
        if (target.timestamp != null) {
            dest.writeLong(target.timestamp.getTime());
        }
        dest.writeByte((byte) (target.timestampUtc == null ? 0x00 : 0x01));
        if (target.timestampUtc != null) {
            dest.writeLong(target.timestampUtc.getTime());
        }
        // Enum fields must be read back with readSerializable at the same position; if the order
        // drifts, the cast on read fails or the data is misread.
        dest.writeSerializable(target.alertType);
        dest.writeString(target.alertDetails);
        // For example, a previousDose of 12 is written as flag 0x01 followed by the int 12, and a
        // null previousDose as the flag 0x00 alone.
        dest.writeByte((byte) (target.previousDose == null ? 0x00 : 0x01));
        if (target.previousDose != null) {
            dest.writeInt(target.previousDose);
        }
        dest.writeByte((byte) (target.recommendedDose == null ? 0x00 : 0x01));
        if (target.recommendedDose != null) {
            dest.writeInt(target.recommendedDose);
        }
        dest.writeByte((byte) (target.selectedDose == null ? 0x00 : 0x01));
        if (target.selectedDose != null) {
            dest.writeInt(target.selectedDose);
        }
        dest.writeSerializable(target.insulinType);
        dest.writeByte((byte) (target.titrationPeriod == null ? 0x00 : 0x01));
        if (target.titrationPeriod != null) {
            dest.writeInt(target.titrationPeriod);
        }
        dest.writeByte((byte) (target.averageFbg == null ? 0x00 : 0x01));
        if (target.averageFbg != null) {
            dest.writeFloat(target.averageFbg);
        }
        // writeTypedArray accepts a null array and marks it so that createTypedArray hands back
        // null.
        dest.writeTypedArray(target.fbgValues, flags);
        dest.writeTypedArray(target.insulinDoses, flags);
        dest.writeByte((byte) (target.dosesLogged == null ? 0x00 : 0x01));
        if (target.dosesLogged != null) {
            dest.writeInt(target.dosesLogged);
        }
        dest.writeByte((byte) (target.averageIsInRange == null ? 0x00 : 0x01));
        if (target.averageIsInRange != null) {
            dest.writeByte((byte) (target.averageIsInRange ? 0x01 : 0x00));
        }
        dest.writeByte((byte) (target.resetTitrationPeriod == null ? 0x00 : 0x01));
        if (target.resetTitrationPeriod != null) {
            dest.writeByte((byte) (target.resetTitrationPeriod ? 0x01 : 0x00));
        }
        dest.writeSerializable(target.insulinStrength);
        dest.writeTypedArray(target.suspensionReasons, flags);
        // writeParcelable records the object's class before its contents, which is why the reader
        // supplies a class loader.
        dest.writeParcelable(target.treatmentPlanChanges, flags);
        dest.writeParcelable(target.treatmentPlanAttributes, flags);
    }

    /**
     * Callers use the shared creator to unparcel GKPatientAdjustment instances and arrays.
     */
    @Override
    public Parcelable.Creator<GKPatientAdjustment> getCreator() {
        return CREATOR;
    }

}
