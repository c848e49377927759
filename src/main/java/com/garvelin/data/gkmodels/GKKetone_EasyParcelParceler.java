/*
 * Writes a GKKetone to an Android Parcel and reads it back in the same field order: the shared
 * base fields, an optional timestamp, an optional valueMmoll float and the isHigh flag. Each
 * optional value carries a one-byte presence flag before it. The nested creator makes an empty
 * ketone and fills it from the parcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKKetone_EasyParcelParceler implements Parceler<GKKetone> {

    private static final GKKetoneCreator CREATOR = new GKKetoneCreator();

    /**
     * Order must match writeToParcel exactly, since Parcel reads are positional.
     */
    public void readFromParcel(GKKetone object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging) parcel.readSerializable();
        if (parcel.readByte() == 1) {
            long temp = parcel.readLong();
            object.timestampGMT = new Date(temp);
        } else {
            object.timestampGMT = null;
        }
        // Flag 1 means a float follows; flag 0 leaves valueMmoll null rather than 0, keeping null
        // distinct from 0.0.
        if (parcel.readByte() == 1) {
            object.valueMmoll = Float.valueOf(parcel.readFloat());
        } else {
            object.valueMmoll = null;
        }
        // isHigh is a plain boolean with no presence flag, so it always takes exactly one byte.
        object.isHigh = parcel.readByte() == 1;
    }

    public void writeToParcel(GKKetone object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte((byte) (object.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (object.updatedByClient ? 1 : 0));
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        parcel.writeByte((byte) (object.timestampGMT != null ? 1 : 0));
        if (object.timestampGMT != null) {
            parcel.writeLong(object.timestampGMT.getTime());
        }
        // For example, valueMmoll 1.2 is written as byte 1 then float 1.2, while null is written
        // as byte 0 and nothing else.
        parcel.writeByte((byte) (object.valueMmoll != null ? 1 : 0));
        if (object.valueMmoll != null) {
            parcel.writeFloat(object.valueMmoll);
        }
        parcel.writeByte((byte) (object.isHigh ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKKetone> getCreator() {
        return CREATOR;
    }

    private static class GKKetoneCreator implements Parcelable.Creator<GKKetone> {

        /**
         * Creates with the no-argument constructor and fills the object through
         * Parcelables.readFromParcel.
         */
        public GKKetone createFromParcel(Parcel parcel) {
            GKKetone object = new GKKetone();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        public GKKetone[] newArray(int size) {
            return new GKKetone[size];
        }
    }
}
