/*
 * Writes a GKValidicWeight's base fields and six nullable Float measures into an Android Parcel,
 * then restores them in the same order. Base fields use the same layout as the routine parceler:
 * strings, a long, booleans as 1 or 0 bytes, a serializable logger and a flagged date. Each
 * measure is a presence byte followed by a float only when non-null, so reads and writes must stay
 * in lockstep. The nested creator builds an empty weight and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.validic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKValidicWeight_EasyParcelParceler implements Parceler<GKValidicWeight> {
    /**
     * A single stateless creator instance is shared by every getCreator call.
     */
    private static final GKValidicWeight_EasyParcelParceler.GKValidicWeightCreator CREATOR = new GKValidicWeight_EasyParcelParceler.GKValidicWeightCreator();

    @Override
    public void readFromParcel(GKValidicWeight weight, Parcel parcel) {
        weight.guid = parcel.readString();
        weight.updatedAt = parcel.readLong();
        weight.softDeleted = parcel.readByte() == 1;
        weight.updatedByClient = parcel.readByte() == 1;
        weight.syncTimestamp = parcel.readString();
        weight.logger = (Logging)parcel.readSerializable();
        // Byte 1 means a millisecond long follows. Otherwise the date is null and nothing more is
        // read for it.
        if(parcel.readByte() == 1) {
            long time = parcel.readLong();
            weight.timestampGMT = new Date(time);
        } else {
            weight.timestampGMT = null;
        }

        weight.fromValidic = parcel.readByte() == 1;
        weight.utcOffset = parcel.readString();
        weight.source = parcel.readString();
        weight.data = parcel.readString();
        // Measures are read in the order weight, height, freeMass, fatPercent, massWeight, bmi,
        // which is the order writeToParcel writes them. Swapping two would silently assign one
        // value to the other field.
        if(parcel.readByte() == 1) {
            weight.weight = Float.valueOf(parcel.readFloat());
        } else {
            weight.weight = null;
        }

        if(parcel.readByte() == 1) {
            weight.height = Float.valueOf(parcel.readFloat());
        } else {
            weight.height = null;
        }

        if(parcel.readByte() == 1) {
            weight.freeMass = Float.valueOf(parcel.readFloat());
        } else {
            weight.freeMass = null;
        }

        if(parcel.readByte() == 1) {
            weight.fatPercent = Float.valueOf(parcel.readFloat());
        } else {
            weight.fatPercent = null;
        }

        if(parcel.readByte() == 1) {
            weight.massWeight = Float.valueOf(parcel.readFloat());
        } else {
            weight.massWeight = null;
        }

        if(parcel.readByte() == 1) {
            weight.bmi = Float.valueOf(parcel.readFloat());
        } else {
            weight.bmi = null;
        }

    }

    @Override
    public void writeToParcel(GKValidicWeight weight, Parcel parcel, int flags) {
        parcel.writeString(weight.guid);
        parcel.writeLong(weight.updatedAt);
        parcel.writeByte((byte)(weight.softDeleted?1:0));
        parcel.writeByte((byte)(weight.updatedByClient?1:0));
        parcel.writeString(weight.syncTimestamp);
        parcel.writeSerializable(weight.logger);
        // A date of 1000 ms becomes byte 1 then long 1000, while a null date is just byte 0.
        parcel.writeByte((byte)(weight.timestampGMT != null?1:0));
        if(weight.timestampGMT != null) {
            parcel.writeLong(weight.timestampGMT.getTime());
        }

        parcel.writeByte((byte)(weight.fromValidic?1:0));
        parcel.writeString(weight.utcOffset);
        parcel.writeString(weight.source);
        parcel.writeString(weight.data);
        // A weight of 72.5 writes byte 1 then float 72.5. A null weight writes byte 0 alone, which
        // the reader maps back to null.
        parcel.writeByte((byte)(weight.weight != null?1:0));
        if(weight.weight != null) {
            parcel.writeFloat(weight.weight.floatValue());
        }

        parcel.writeByte((byte)(weight.height != null?1:0));
        if(weight.height != null) {
            parcel.writeFloat(weight.height.floatValue());
        }

        parcel.writeByte((byte)(weight.freeMass != null?1:0));
        if(weight.freeMass != null) {
            parcel.writeFloat(weight.freeMass.floatValue());
        }

        parcel.writeByte((byte)(weight.fatPercent != null?1:0));
        if(weight.fatPercent != null) {
            parcel.writeFloat(weight.fatPercent.floatValue());
        }

        parcel.writeByte((byte)(weight.massWeight != null?1:0));
        if(weight.massWeight != null) {
            parcel.writeFloat(weight.massWeight.floatValue());
        }

        parcel.writeByte((byte)(weight.bmi != null?1:0));
        if(weight.bmi != null) {
            parcel.writeFloat(weight.bmi.floatValue());
        }

    }

    @Override
    public Parcelable.Creator<GKValidicWeight> getCreator() {
        return CREATOR;
    }

    private static class GKValidicWeightCreator implements Parcelable.Creator<GKValidicWeight> {
        @Override
        public GKValidicWeight createFromParcel(Parcel parcel) {
            // Starts from a weight built with the empty constructor and hands it to
            // Parcelables.readFromParcel to populate.
            GKValidicWeight weight = new GKValidicWeight();
            Parcelables.readFromParcel(weight, parcel);
            return weight;
        }

        @Override
        public GKValidicWeight[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new GKValidicWeight[size];
        }
    }
}
