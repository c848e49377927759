/*
 * Writes a GKValidicFitness to an Android Parcel and reads it back, field by field. readFromParcel
 * must consume values in exactly the order writeToParcel produced them; any reordering or added
 * field on one side only shifts every later read. Nullable Date and Float fields are preceded by a
 * presence byte, 1 for present, 0 for null. Strings are written directly. The nested creator
 * builds an empty entity and fills it through the library's readFromParcel.
 */
package com.garvelin.data.gkmodels.validic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKValidicFitness_EasyParcelParceler implements Parceler<GKValidicFitness> {
    private static final GKValidicFitnessCreator CREATOR = new GKValidicFitnessCreator();

    @Override
    public void readFromParcel(GKValidicFitness target, Parcel in) {
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        // Booleans travel as one byte; only the value 1 reads back as true.
        target.softDeleted = in.readByte() == (byte) 1;
        target.updatedByClient = in.readByte() == (byte) 1;
        target.syncTimestamp = in.readString();
        // The logger goes through Java serialization, so whatever it holds must be Serializable.
        target.logger = (Logging) in.readSerializable();
        // Presence byte: 1 means a millisecond long follows; 0 means nothing follows and the field
        // is set to null.
        if (in.readByte() == (byte) 1) {
            target.timestampGMT = new Date(in.readLong());
        } else {
            target.timestampGMT = null;
        }
        target.fromValidic = in.readByte() == (byte) 1;
        target.utcOffset = in.readString();
        target.source = in.readString();
        target.data = in.readString();
        target.type = in.readString();
        target.intensity = in.readString();
        target.startTime = in.readString();
        // Same pattern for each Float: distance 5.2 is written as byte 1 then the float 5.2; a
        // null distance is written as byte 0 alone and read back as null.
        if (in.readByte() == (byte) 1) {
            target.distance = in.readFloat();
        } else {
            target.distance = null;
        }
        if (in.readByte() == (byte) 1) {
            target.duration = in.readFloat();
        } else {
            target.duration = null;
        }
        if (in.readByte() == (byte) 1) {
            target.calories = in.readFloat();
        } else {
            target.calories = null;
        }
        if (in.readByte() == (byte) 1) {
            target.steps = in.readFloat();
        } else {
            target.steps = null;
        }
    }

    @Override
    public void writeToParcel(GKValidicFitness target, Parcel dest, int flags) {
        dest.writeString(target.guid);
        dest.writeLong(target.updatedAt);
        dest.writeByte((byte) (target.softDeleted ? 1 : 0));
        dest.writeByte((byte) (target.updatedByClient ? 1 : 0));
        dest.writeString(target.syncTimestamp);
        dest.writeSerializable(target.logger);
        // The Date is stored as epoch milliseconds from getTime and rebuilt with new Date(long).
        dest.writeByte((byte) (target.timestampGMT != null ? 1 : 0));
        if (target.timestampGMT != null) {
            dest.writeLong(target.timestampGMT.getTime());
        }
        dest.writeByte((byte) (target.fromValidic ? 1 : 0));
        dest.writeString(target.utcOffset);
        dest.writeString(target.source);
        dest.writeString(target.data);
        dest.writeString(target.type);
        dest.writeString(target.intensity);
        dest.writeString(target.startTime);
        // The flag is written even when the value is null, so the reader always has a byte to
        // check before deciding whether to read a float.
        dest.writeByte((byte) (target.distance != null ? 1 : 0));
        if (target.distance != null) {
            dest.writeFloat(target.distance);
        }
        dest.writeByte((byte) (target.duration != null ? 1 : 0));
        if (target.duration != null) {
            dest.writeFloat(target.duration);
        }
        dest.writeByte((byte) (target.calories != null ? 1 : 0));
        if (target.calories != null) {
            dest.writeFloat(target.calories);
        }
        dest.writeByte((byte) (target.steps != null ? 1 : 0));
        if (target.steps != null) {
            dest.writeFloat(target.steps);
        }
    }

    @Override
    public Parcelable.Creator<GKValidicFitness> getCreator() {
        return CREATOR;
    }

    /**
     * Supplies instances for Parcelable; it creates an entity with the no-argument constructor,
     * then lets the library fill it from the parcel.
     */
    private static class GKValidicFitnessCreator implements Parcelable.Creator<GKValidicFitness> {
        @Override
        public GKValidicFitness createFromParcel(Parcel source) {
            GKValidicFitness target = new GKValidicFitness();
            Parcelables.readFromParcel(target, source);
            return target;
        }

        @Override
        public GKValidicFitness[] newArray(int size) {
            return new GKValidicFitness[size];
        }
    }
}
