/*
 * Copies the shared base fields of a GKValidicObject into an Android Parcel and back in one fixed
 * order, so readFromParcel must consume values exactly as writeToParcel produced them. Booleans
 * travel as a 1 or 0 byte. The nullable date travels as a presence byte, followed by its
 * millisecond value only when it is present.
 */
package com.garvelin.data.gkmodels.validic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parceler;

public class GKValidicObject_EasyParcelParceler implements Parceler<GKValidicObject> {
    @Override
    public void readFromParcel(GKValidicObject object, Parcel parcel) {
        // Each read below matches the write at the same position in writeToParcel, so a moved or
        // skipped read would shift every later value.
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging)parcel.readSerializable();
        if(parcel.readByte() == 1) {
            long time = parcel.readLong();
            object.timestampGMT = new Date(time);
        } else {
            object.timestampGMT = null;
        }

        object.fromValidic = parcel.readByte() == 1;
        object.utcOffset = parcel.readString();
        object.source = parcel.readString();
        object.data = parcel.readString();
    }

    @Override
    public void writeToParcel(GKValidicObject object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte((byte)(object.softDeleted?1:0));
        parcel.writeByte((byte)(object.updatedByClient?1:0));
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        // For a date of 1000 ms this writes byte 1 then long 1000, while a null date writes byte 0
        // and nothing more.
        parcel.writeByte((byte)(object.timestampGMT != null?1:0));
        if(object.timestampGMT != null) {
            parcel.writeLong(object.timestampGMT.getTime());
        }

        parcel.writeByte((byte)(object.fromValidic?1:0));
        parcel.writeString(object.utcOffset);
        parcel.writeString(object.source);
        parcel.writeString(object.data);
    }

    @Override
    public Parcelable.Creator<GKValidicObject> getCreator() {
        return null;
    }
}
