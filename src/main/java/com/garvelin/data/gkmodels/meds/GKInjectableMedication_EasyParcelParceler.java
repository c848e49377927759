/*
 * Writes a GKInjectableMedication to an Android Parcel one field at a time and reads it back in
 * exactly the same order, since that order is the only thing lining each read up with its write.
 * The nullable Date and Double fields are each preceded by a presence byte, and booleans travel as
 * single bytes. The nested creator makes an empty instance and has it filled from the parcel.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKInjectableMedication_EasyParcelParceler implements Parceler<GKInjectableMedication> {
    /**
     * The field order here must match writeToParcel exactly. Adding, removing or reordering a
     * field on one side only shifts every later read onto the wrong bytes.
     */
    public void readFromParcel(GKInjectableMedication myObj, Parcel in) {
        myObj.guid = in.readString();
        myObj.updatedAt = in.readLong();
        myObj.softDeleted = in.readByte() == 1;
        myObj.updatedByClient = in.readByte() == 1;
        myObj.syncTimestamp = in.readString();
        myObj.logger = (Logging)in.readSerializable();
        // For the presence byte, 1 means a millisecond time follows and 0 means nothing follows,
        // so the field is set to null.
        if (in.readByte() == 1) {
            myObj.timestampGMT = new Date(in.readLong());
        } else {
            myObj.timestampGMT = null;
        }
        myObj.name = in.readString();
        // This is the same presence pattern as the timestamp, which lets a null Double survive the
        // round trip instead of becoming 0.
        if (in.readByte() == 1) {
            myObj.value = in.readDouble();
        } else {
            myObj.value = null;
        }
        myObj.units = in.readString();
        // Nested parcelables are read with their own type's class loader so they can be
        // instantiated. A null that was written reads back as null.
        myObj.meter = in.readParcelable(GKMeter.class.getClassLoader());
        myObj.medicationGuid = in.readString();
        myObj.medicationReference = in.readParcelable(GKMedicationReference.class.getClassLoader());
        myObj.manuallyEnteredText = in.readByte() == 1;
        myObj.insulinPenGuid = in.readString();
    }

    public void writeToParcel(GKInjectableMedication myObj, Parcel out, int flags) {
        out.writeString(myObj.guid);
        out.writeLong(myObj.updatedAt);
        // Booleans are sent as 1 or 0 and read back by comparing with 1.
        out.writeByte((byte)(myObj.softDeleted ? 1  : 0));
        out.writeByte((byte)(myObj.updatedByClient ? 1  : 0));
        out.writeString(myObj.syncTimestamp);
        out.writeSerializable(myObj.logger);
        // A null timestampGMT writes only a 0 byte with no long after it. A set date writes 1
        // followed by its getTime() milliseconds.
        out.writeByte((byte)(myObj.timestampGMT != null ? 1  : 0));
        if (myObj.timestampGMT != null) {
            out.writeLong(myObj.timestampGMT.getTime());
        }
        out.writeString(myObj.name);
        out.writeByte((byte)(myObj.value != null ? 1  : 0));
        if (myObj.value != null) {
            out.writeDouble(myObj.value);
        }
        out.writeString(myObj.units);
        out.writeParcelable(myObj.meter, flags);
        out.writeString(myObj.medicationGuid);
        out.writeParcelable(myObj.medicationReference, flags);
        out.writeByte((byte)(myObj.manuallyEnteredText ? 1  : 0));
        out.writeString(myObj.insulinPenGuid);
    }

    @Override
    public Parcelable.Creator<GKInjectableMedication> getCreator() {
        return CREATOR;
    }

    private static final GKInjectableMedicationCreator CREATOR = new GKInjectableMedicationCreator();

    private static class GKInjectableMedicationCreator implements Parcelable.Creator<GKInjectableMedication> {
        public GKInjectableMedication createFromParcel(Parcel in) {
            GKInjectableMedication res = new GKInjectableMedication();
            // Parcelables.readFromParcel fills the freshly built empty instance from the parcel.
            Parcelables.readFromParcel(res, in);
            return res;
        }

        public GKInjectableMedication[] newArray(int size) {
            return new GKInjectableMedication[size];
        }
    }
}
