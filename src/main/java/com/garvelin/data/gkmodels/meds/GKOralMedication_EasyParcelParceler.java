/*
 * Writes a GKOralMedication into an Android Parcel and rebuilds one from it. writeToParcel emits
 * fifteen fields in a fixed order, and readFromParcel reads them back in that same order, so the
 * two must change together. The nested creator makes an empty instance with the no-argument
 * constructor and hands it to Parcelables.readFromParcel for filling.
 */
package com.garvelin.data.gkmodels.meds;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKOralMedication_EasyParcelParceler implements Parceler<GKOralMedication> {
    /**
     * A single stateless creator instance is shared and returned by every getCreator call.
     */
    private static final GKOralMedicationCreator CREATOR = new GKOralMedicationCreator();

    @Override
    public void readFromParcel(GKOralMedication object, Parcel in) {
        object.guid = in.readString();
        object.updatedAt = in.readLong();
        object.softDeleted = in.readByte() == 1;
        object.updatedByClient = in.readByte() == 1;
        object.syncTimestamp = in.readString();
        object.logger = (Logging) in.readSerializable();
        // This is the presence byte: 1 means an epoch-millisecond long follows, and 0 means the
        // date is null and no long was written.
        if (in.readByte() == 1) {
            object.timestampGMT = new Date(in.readLong());
        } else {
            object.timestampGMT = null;
        }
        object.name = in.readString();
        // The boxed Double uses the same presence scheme; skipping the flag would misalign every
        // later read.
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
    public void writeToParcel(GKOralMedication object, Parcel dest, int flags) {
        dest.writeString(object.guid);
        dest.writeLong(object.updatedAt);
        dest.writeByte((byte) (object.softDeleted ? 1 : 0));
        dest.writeByte((byte) (object.updatedByClient ? 1 : 0));
        dest.writeString(object.syncTimestamp);
        dest.writeSerializable(object.logger);
        // For a date of 1000 ms this writes byte 1 and then long 1000; for null it writes only
        // byte 0.
        dest.writeByte((byte) (object.timestampGMT != null ? 1 : 0));
        if (object.timestampGMT != null) {
            dest.writeLong(object.timestampGMT.getTime());
        }
        dest.writeString(object.name);
        dest.writeByte((byte) (object.value != null ? 1 : 0));
        if (object.value != null) {
            // Unboxing is reached only after the null check, so a null value never gets here.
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
    public Parcelable.Creator<GKOralMedication> getCreator() {
        return CREATOR;
    }

    private static class GKOralMedicationCreator implements Parcelable.Creator<GKOralMedication> {
        @Override
        public GKOralMedication createFromParcel(Parcel in) {
            GKOralMedication object = new GKOralMedication();
            Parcelables.readFromParcel(object, in);
            return object;
        }

        @Override
        public GKOralMedication[] newArray(int size) {
            // Returns an array of null slots, so a size of 3 gives three empty entries.
            return new GKOralMedication[size];
        }
    }
}
