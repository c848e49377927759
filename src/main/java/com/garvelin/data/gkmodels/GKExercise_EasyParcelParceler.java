/*
 * Writes a GKExercise into an Android Parcel and reads it back field by field. The read sequence
 * must mirror the write sequence exactly; adding or reordering a field in one method but not the
 * other misreads every later value. Nullable values are stored as a presence byte, followed by the
 * value only when it is present. The nested creator builds a default instance and then fills it
 * through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKExercise_EasyParcelParceler implements Parceler<GKExercise> {

    @Override
    public void readFromParcel(GKExercise obj, Parcel parcel) {
        obj.guid = parcel.readString();
        obj.updatedAt = parcel.readLong();
        // Booleans travel as a single byte, and only 1 reads back as true.
        obj.softDeleted = parcel.readByte() == 1;
        obj.updatedByClient = parcel.readByte() == 1;
        obj.syncTimestamp = parcel.readString();
        obj.logger = (Logging) parcel.readSerializable();
        // This flag comes from writeToParcel: 1 means an epoch-milliseconds long follows, and 0
        // means nothing follows and the date is null.
        if (parcel.readByte() == 1) {
            obj.timestampGMT = new Date(parcel.readLong());
        } else {
            obj.timestampGMT = null;
        }
        obj.name = parcel.readString();
        obj.intensity = parcel.readInt();
        // Same presence-byte scheme as the timestamp, here for the nullable Integer columns.
        if (parcel.readByte() == 1) {
            obj.duration = parcel.readInt();
        } else {
            obj.duration = null;
        }
        if (parcel.readByte() == 1) {
            obj.caloriesBurned = parcel.readInt();
        } else {
            obj.caloriesBurned = null;
        }
        obj.manuallyEnteredText = parcel.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKExercise obj, Parcel parcel, int flags) {
        parcel.writeString(obj.guid);
        parcel.writeLong(obj.updatedAt);
        parcel.writeByte((byte) (obj.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (obj.updatedByClient ? 1 : 0));
        parcel.writeString(obj.syncTimestamp);
        parcel.writeSerializable(obj.logger);
        // The date is stored as its getTime() milliseconds so that readFromParcel can rebuild it
        // with new Date(long).
        parcel.writeByte((byte) (obj.timestampGMT != null ? 1 : 0));
        if (obj.timestampGMT != null) {
            parcel.writeLong(obj.timestampGMT.getTime());
        }
        parcel.writeString(obj.name);
        parcel.writeInt(obj.intensity);
        // Example: a duration of 30 is written as byte 1 then int 30, while a null duration is
        // written as byte 0 alone.
        parcel.writeByte((byte) (obj.duration != null ? 1 : 0));
        if (obj.duration != null) {
            parcel.writeInt(obj.duration);
        }
        parcel.writeByte((byte) (obj.caloriesBurned != null ? 1 : 0));
        if (obj.caloriesBurned != null) {
            parcel.writeInt(obj.caloriesBurned);
        }
        parcel.writeByte((byte) (obj.manuallyEnteredText ? 1 : 0));
    }

    private static final GKExerciseCreator CREATOR = new GKExerciseCreator();

    @Override
    public Parcelable.Creator<GKExercise> getCreator() {
        return CREATOR;
    }

    private static class GKExerciseCreator implements Parcelable.Creator<GKExercise> {

        @Override
        public GKExercise createFromParcel(Parcel parcel) {
            // The no-arg constructor's defaults are all replaced by the read that follows.
            GKExercise obj = new GKExercise();
            Parcelables.readFromParcel(obj, parcel);
            return obj;
        }

        @Override
        public GKExercise[] newArray(int size) {
            // Returns an array of nulls of the requested size, as Parcelable.Creator expects.
            return new GKExercise[size];
        }
    }

}
