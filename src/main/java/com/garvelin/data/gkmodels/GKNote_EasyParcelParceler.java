/*
 * Writes a GKNote into an Android Parcel and reads it back field by field. readFromParcel must
 * take values in exactly the order writeToParcel wrote them, because Parcel values carry no names
 * and one misstep shifts every later field. Booleans travel as a byte of 1 or 0. Nullable boxed or
 * date values are preceded by a presence byte. GKNoteCreator builds an empty GKNote and fills it
 * through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKNote_EasyParcelParceler implements Parceler<GKNote> {
    @Override
    public void readFromParcel(GKNote object, Parcel in) {
        object.guid = in.readString();
        object.updatedAt = in.readLong();
        object.softDeleted = in.readByte() == 1;
        object.updatedByClient = in.readByte() == 1;
        object.syncTimestamp = in.readString();
        object.logger = (Logging) in.readSerializable();
        // Presence byte: 1 means a millisecond timestamp follows, and 0 means the date was null
        // and nothing follows.
        if (in.readByte() == 1) {
            object.timestampGMT = new Date(in.readLong());
        } else {
            object.timestampGMT = null;
        }
        // stockNotes is a boxed Long, so it gets the same presence byte as the date, and a missing
        // value reads back as null rather than 0.
        if (in.readByte() == 1) {
            object.stockNotes = in.readLong();
        } else {
            object.stockNotes = null;
        }
        object.comments = in.readString();
        // writeParcelable also records a null meter, so readParcelable can return null here.
        object.meter = (GKMeter) in.readParcelable(GKMeter.class.getClassLoader());
        object.manuallyEnteredText = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKNote object, Parcel out, int flags) {
        out.writeString(object.guid);
        out.writeLong(object.updatedAt);
        out.writeByte((byte) (object.softDeleted ? 1 : 0));
        out.writeByte((byte) (object.updatedByClient ? 1 : 0));
        out.writeString(object.syncTimestamp);
        out.writeSerializable(object.logger);
        out.writeByte((byte) (object.timestampGMT != null ? 1 : 0));
        if (object.timestampGMT != null) {
            out.writeLong(object.timestampGMT.getTime());
        }
        // This writes the presence byte before the optional long, matching the two reads above.
        out.writeByte((byte) (object.stockNotes != null ? 1 : 0));
        if (object.stockNotes != null) {
            out.writeLong(object.stockNotes);
        }
        out.writeString(object.comments);
        out.writeParcelable(object.meter, flags);
        out.writeByte((byte) (object.manuallyEnteredText ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKNote> getCreator() {
        return CREATOR;
    }

    private static final GKNoteCreator CREATOR = new GKNoteCreator();

    private static class GKNoteCreator implements Parcelable.Creator<GKNote> {
        @Override
        public GKNote createFromParcel(Parcel source) {
            // Uses the no-argument constructor so default values exist before the parcel
            // overwrites them.
            GKNote object = new GKNote();
            Parcelables.readFromParcel(object, source);
            return object;
        }

        @Override
        public GKNote[] newArray(int size) {
            return new GKNote[size];
        }
    }
}
