/*
 * Flattens a GKMedication into an Android Parcel and fills one back from it, with fifteen fields
 * written in a fixed order that readFromParcel consumes in the same order. Nullable fields carry a
 * presence byte first, and booleans travel as single bytes. A Parcel has no field names, so any
 * change to one method must be mirrored in the other, or every later read shifts onto the wrong
 * value.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parceler;

public class GKMedication_EasyParcelParceler implements Parceler<GKMedication> {
    @Override
    public void readFromParcel(GKMedication object, Parcel in) {
        object.guid = in.readString();
        object.updatedAt = in.readLong();
        // Any byte other than 1 reads as false, and the writer only ever emits 0 or 1.
        object.softDeleted = in.readByte() == 1;
        object.updatedByClient = in.readByte() == 1;
        object.syncTimestamp = in.readString();
        object.logger = (Logging) in.readSerializable();
        // A leading 1 means a long of epoch milliseconds follows; 0 means nothing was written for
        // the date, so readLong must not be called.
        if (in.readByte() == 1) {
            object.timestampGMT = new Date(in.readLong());
        } else {
            object.timestampGMT = null;
        }
        object.name = in.readString();
        if (in.readByte() == 1) {
            object.value = in.readDouble();
        } else {
            object.value = null;
        }
        object.units = in.readString();
        object.meter = in.readParcelable(GKMeter.class.getClassLoader());
        object.medicationGuid = in.readString();
        object.medicationReference = in.readParcelable(GKMedicationReference.class.getClassLoader());
        object.manuallyEnteredText = in.readByte() == 1;
        object.insulinPenGuid = in.readString();
    }

    @Override
    public void writeToParcel(GKMedication object, Parcel dest, int flags) {
        dest.writeString(object.guid);
        dest.writeLong(object.updatedAt);
        dest.writeByte((byte) (object.softDeleted ? 1 : 0));
        dest.writeByte((byte) (object.updatedByClient ? 1 : 0));
        dest.writeString(object.syncTimestamp);
        dest.writeSerializable(object.logger);
        // The presence flag comes first. A date of 1000 ms writes byte 1 and then long 1000, while
        // a null date writes only byte 0.
        dest.writeByte((byte) (object.timestampGMT != null ? 1 : 0));
        if (object.timestampGMT != null) {
            dest.writeLong(object.timestampGMT.getTime());
        }
        dest.writeString(object.name);
        dest.writeByte((byte) (object.value != null ? 1 : 0));
        if (object.value != null) {
            dest.writeDouble(object.value);
        }
        dest.writeString(object.units);
        dest.writeParcelable(object.meter, flags);
        dest.writeString(object.medicationGuid);
        dest.writeParcelable(object.medicationReference, flags);
        dest.writeByte((byte) (object.manuallyEnteredText ? 1 : 0));
        dest.writeString(object.insulinPenGuid);
    }

    @Override
    public Parcelable.Creator<GKMedication> getCreator() {
        return null;
    }
}
