/*
 * Writes and reads the base fields in one fixed order, each boolean as a byte of 1 or 0 and the
 * logger as a Serializable. The subclass parcelers repeat this same sequence at their start, so
 * the order must stay aligned across them.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import net.belnozo.easyparcel.Parceler;

public class GKObject_EasyParcelParceler implements Parceler<GKObject> {
    @Override
    public void readFromParcel(GKObject object, Parcel in) {
        object.guid = in.readString();
        object.updatedAt = in.readLong();
        object.softDeleted = in.readByte() == 1;
        object.updatedByClient = in.readByte() == 1;
        object.syncTimestamp = in.readString();
        object.logger = (Logging) in.readSerializable();
    }

    @Override
    public void writeToParcel(GKObject object, Parcel out, int flags) {
        out.writeString(object.guid);
        out.writeLong(object.updatedAt);
        out.writeByte((byte) (object.softDeleted ? 1 : 0));
        out.writeByte((byte) (object.updatedByClient ? 1 : 0));
        out.writeString(object.syncTimestamp);
        out.writeSerializable(object.logger);
    }

    /**
     * Returns null because GKObject is abstract, so there is no instance a creator could build.
     */
    @Override
    public Parcelable.Creator<GKObject> getCreator() {
        return null;
    }
}
