/*
 * Writes a GKValidicRoutine's base fields and five nullable Float measures into an Android Parcel,
 * then reads them back in the same order. Each measure is encoded as a presence byte, followed by
 * a float only when the value is non-null, so read and write must stay in lockstep. The nested
 * creator builds an empty routine and fills it through Parcelables.readFromParcel. getCreator
 * exposes that single shared creator instance.
 */
package com.garvelin.data.gkmodels.validic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKValidicRoutine_EasyParcelParceler implements Parceler<GKValidicRoutine> {
    /**
     * One stateless creator instance is shared by every call to getCreator.
     */
    private static final GKValidicRoutine_EasyParcelParceler.GKValidicRoutineCreator CREATOR = new GKValidicRoutine_EasyParcelParceler.GKValidicRoutineCreator();

    @Override
    public void readFromParcel(GKValidicRoutine routine, Parcel parcel) {
        // Base fields come first, in the same order and encoding that writeToParcel uses, before
        // the five measures.
        routine.guid = parcel.readString();
        routine.updatedAt = parcel.readLong();
        routine.softDeleted = parcel.readByte() == 1;
        routine.updatedByClient = parcel.readByte() == 1;
        routine.syncTimestamp = parcel.readString();
        routine.logger = (Logging)parcel.readSerializable();
        if(parcel.readByte() == 1) {
            long time = parcel.readLong();
            routine.timestampGMT = new Date(time);
        } else {
            routine.timestampGMT = null;
        }

        routine.fromValidic = parcel.readByte() == 1;
        routine.utcOffset = parcel.readString();
        routine.source = parcel.readString();
        routine.data = parcel.readString();
        // Byte 1 means a float follows and is boxed. Any other byte leaves the measure null
        // without consuming a float.
        if(parcel.readByte() == 1) {
            routine.steps = Float.valueOf(parcel.readFloat());
        } else {
            routine.steps = null;
        }

        if(parcel.readByte() == 1) {
            routine.distance = Float.valueOf(parcel.readFloat());
        } else {
            routine.distance = null;
        }

        if(parcel.readByte() == 1) {
            routine.floors = Float.valueOf(parcel.readFloat());
        } else {
            routine.floors = null;
        }

        if(parcel.readByte() == 1) {
            routine.elevation = Float.valueOf(parcel.readFloat());
        } else {
            routine.elevation = null;
        }

        if(parcel.readByte() == 1) {
            routine.calories = Float.valueOf(parcel.readFloat());
        } else {
            routine.calories = null;
        }

    }

    @Override
    public void writeToParcel(GKValidicRoutine routine, Parcel parcel, int flags) {
        parcel.writeString(routine.guid);
        parcel.writeLong(routine.updatedAt);
        parcel.writeByte((byte)(routine.softDeleted?1:0));
        parcel.writeByte((byte)(routine.updatedByClient?1:0));
        parcel.writeString(routine.syncTimestamp);
        parcel.writeSerializable(routine.logger);
        parcel.writeByte((byte)(routine.timestampGMT != null?1:0));
        if(routine.timestampGMT != null) {
            parcel.writeLong(routine.timestampGMT.getTime());
        }

        parcel.writeByte((byte)(routine.fromValidic?1:0));
        parcel.writeString(routine.utcOffset);
        parcel.writeString(routine.source);
        parcel.writeString(routine.data);
        // For steps of 1200 this writes byte 1 then float 1200.0. Null steps writes byte 0 only,
        // so the reader restores it as null.
        parcel.writeByte((byte)(routine.steps != null?1:0));
        if(routine.steps != null) {
            parcel.writeFloat(routine.steps.floatValue());
        }

        parcel.writeByte((byte)(routine.distance != null?1:0));
        if(routine.distance != null) {
            parcel.writeFloat(routine.distance.floatValue());
        }

        parcel.writeByte((byte)(routine.floors != null?1:0));
        if(routine.floors != null) {
            parcel.writeFloat(routine.floors.floatValue());
        }

        parcel.writeByte((byte)(routine.elevation != null?1:0));
        if(routine.elevation != null) {
            parcel.writeFloat(routine.elevation.floatValue());
        }

        parcel.writeByte((byte)(routine.calories != null?1:0));
        if(routine.calories != null) {
            parcel.writeFloat(routine.calories.floatValue());
        }

    }

    @Override
    public Parcelable.Creator<GKValidicRoutine> getCreator() {
        return CREATOR;
    }

    private static class GKValidicRoutineCreator implements Parcelable.Creator<GKValidicRoutine> {
        @Override
        public GKValidicRoutine createFromParcel(Parcel parcel) {
            // Starts from a routine built with the empty constructor and hands it to
            // Parcelables.readFromParcel to populate.
            GKValidicRoutine routine = new GKValidicRoutine();
            Parcelables.readFromParcel(routine, parcel);
            return routine;
        }

        @Override
        public GKValidicRoutine[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new GKValidicRoutine[size];
        }
    }
}
