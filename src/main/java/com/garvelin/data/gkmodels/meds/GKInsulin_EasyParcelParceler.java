/*
 * Moves every field of a GKInsulin into and out of an Android Parcel in one fixed order. The order
 * holds the shared event fields first, then the medication fields, then the insulin-specific ones.
 * writeToParcel and readFromParcel must stay mirror images, because a Parcel carries no field
 * names and a single mismatch shifts every later read. Each nullable boxed field costs a one-byte
 * presence flag, followed by its value only when that flag is 1. The nested creator builds an
 * empty GKInsulin and hands it to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.data.models.MedicationConstants;
import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKInsulin_EasyParcelParceler implements Parceler<GKInsulin> {
    /**
     * One creator instance, built once per class load and returned by every getCreator call.
     */
    private static final GKInsulinCreator CREATOR = new GKInsulinCreator();

    @Override
    public void readFromParcel(GKInsulin obj, Parcel in) {
        // Reads must consume values in exactly the sequence writeToParcel emits them, so any new
        // field has to go into both methods at the same position.
        obj.guid = in.readString();
        obj.updatedAt = in.readLong();
        obj.softDeleted = in.readByte() == 1;
        obj.updatedByClient = in.readByte() == 1;
        obj.syncTimestamp = in.readString();
        obj.logger = (Logging) in.readSerializable();
        // A presence byte precedes the epoch-millisecond long; with byte 0 no long is read and the
        // field becomes null.
        obj.timestampGMT = in.readByte() == 1 ? new Date(in.readLong()) : null;
        obj.name = in.readString();
        obj.value = in.readByte() == 1 ? in.readDouble() : null;
        obj.units = in.readString();
        // The class loader of GKMeter lets the Parcel resolve the nested parcelable's type; this
        // pairs with writeParcelable for meter in writeToParcel.
        obj.meter = (GKMeter) in.readParcelable(GKMeter.class.getClassLoader());
        obj.medicationGuid = in.readString();
        obj.medicationReference = (GKMedicationReference) in.readParcelable(GKMedicationReference.class.getClassLoader());
        obj.manuallyEnteredText = in.readByte() == 1;
        obj.insulinPenGuid = in.readString();
        obj.insulinType = (MedicationConstants.InsulinType) in.readSerializable();
        obj.deviceDelivered = in.readByte() == 1;
        // A nullable Boolean takes one or two bytes: null is 0, false is 1 then 0, and true is 1
        // then 1.
        obj.suspectedPrime = in.readByte() == 1 ? in.readByte() == 1 : null;
        obj.acceptedPrime = in.readByte() == 1 ? in.readByte() == 1 : null;
        obj.updatedAtTimestamp = in.readString();
        obj.incomplete = in.readByte() == 1 ? in.readByte() == 1 : null;
        obj.editable = in.readByte() == 1 ? in.readByte() == 1 : null;
        // overrideValue travels as a float, unlike value, which travels as a double.
        obj.overrideValue = in.readByte() == 1 ? in.readFloat() : null;
        obj.overrideReferenceCompatiblePenId = in.readString();
        obj.compatiblePenIncrements = in.readByte() == 1 ? in.readInt() : null;
        obj.referenceCompatiblePenId = in.readString();
        obj.overriddenAt = in.readString();
    }

    @Override
    public void writeToParcel(GKInsulin obj, Parcel out, int flags) {
        out.writeString(obj.guid);
        out.writeLong(obj.updatedAt);
        out.writeByte(obj.softDeleted ? (byte) 1 : (byte) 0);
        out.writeByte(obj.updatedByClient ? (byte) 1 : (byte) 0);
        out.writeString(obj.syncTimestamp);
        // The logger goes through Java serialization, so its class must stay Serializable for this
        // write to succeed.
        out.writeSerializable(obj.logger);
        // The Date is flattened to getTime() milliseconds and rebuilt with new Date(long) on read.
        out.writeByte(obj.timestampGMT == null ? (byte) 0 : (byte) 1);
        if (obj.timestampGMT != null) {
            out.writeLong(obj.timestampGMT.getTime());
        }
        out.writeString(obj.name);
        out.writeByte(obj.value == null ? (byte) 0 : (byte) 1);
        if (obj.value != null) {
            out.writeDouble(obj.value);
        }
        out.writeString(obj.units);
        out.writeParcelable(obj.meter, flags);
        out.writeString(obj.medicationGuid);
        out.writeParcelable(obj.medicationReference, flags);
        out.writeByte(obj.manuallyEnteredText ? (byte) 1 : (byte) 0);
        out.writeString(obj.insulinPenGuid);
        out.writeSerializable(obj.insulinType);
        out.writeByte(obj.deviceDelivered ? (byte) 1 : (byte) 0);
        out.writeByte(obj.suspectedPrime == null ? (byte) 0 : (byte) 1);
        if (obj.suspectedPrime != null) {
            out.writeByte(obj.suspectedPrime ? (byte) 1 : (byte) 0);
        }
        out.writeByte(obj.acceptedPrime == null ? (byte) 0 : (byte) 1);
        if (obj.acceptedPrime != null) {
            out.writeByte(obj.acceptedPrime ? (byte) 1 : (byte) 0);
        }
        out.writeString(obj.updatedAtTimestamp);
        out.writeByte(obj.incomplete == null ? (byte) 0 : (byte) 1);
        if (obj.incomplete != null) {
            out.writeByte(obj.incomplete ? (byte) 1 : (byte) 0);
        }
        out.writeByte(obj.editable == null ? (byte) 0 : (byte) 1);
        if (obj.editable != null) {
            out.writeByte(obj.editable ? (byte) 1 : (byte) 0);
        }
        out.writeByte(obj.overrideValue == null ? (byte) 0 : (byte) 1);
        if (obj.overrideValue != null) {
            out.writeFloat(obj.overrideValue);
        }
        out.writeString(obj.overrideReferenceCompatiblePenId);
        out.writeByte(obj.compatiblePenIncrements == null ? (byte) 0 : (byte) 1);
        if (obj.compatiblePenIncrements != null) {
            out.writeInt(obj.compatiblePenIncrements);
        }
        out.writeString(obj.referenceCompatiblePenId);
        out.writeString(obj.overriddenAt);
    }

    @Override
    public Parcelable.Creator<GKInsulin> getCreator() {
        return CREATOR;
    }

    /**
     * Creates an object through the no-argument GKInsulin constructor before filling it, so the
     * values set by that constructor are overwritten by whatever the parcel holds.
     */
    private static class GKInsulinCreator implements Parcelable.Creator<GKInsulin> {
        @Override
        public GKInsulin createFromParcel(Parcel in) {
            GKInsulin obj = new GKInsulin();
            Parcelables.readFromParcel(obj, in);
            return obj;
        }

        @Override
        public GKInsulin[] newArray(int size) {
            return new GKInsulin[size];
        }
    }
}
