/*
 * Parcels the six fields a GKPumpOrCgmObject carries: guid, updatedAt, the softDeleted and
 * updatedByClient flags as bytes, syncTimestamp, and logger as a Serializable. readFromParcel must
 * read them in the order writeToParcel writes them, with booleans as 1 or 0.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import net.belnozo.easyparcel.Parceler;

public class GKPumpOrCgmObject_EasyParcelParceler implements Parceler<GKPumpOrCgmObject> {

    @Override
    public void readFromParcel(GKPumpOrCgmObject target, Parcel in) {
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        target.softDeleted = in.readByte() == 1;
        target.updatedByClient = in.readByte() == 1;
        target.syncTimestamp = in.readString();
        // The cast expects the serialized object to be a Logging instance; a null written value
        // reads back as null.
        target.logger = (Logging) in.readSerializable();
    }

    @Override
    public void writeToParcel(GKPumpOrCgmObject target, Parcel out, int flags) {
        out.writeString(target.guid);
        out.writeLong(target.updatedAt);
        out.writeByte((byte) (target.softDeleted ? 1 : 0));
        out.writeByte((byte) (target.updatedByClient ? 1 : 0));
        out.writeString(target.syncTimestamp);
        out.writeSerializable(target.logger);
    }

    /**
     * Returns null instead of a creator, since the class is abstract and no instance of it can be
     * created here.
     */
    @Override
    public Parcelable.Creator<GKPumpOrCgmObject> getCreator() {
        return null;
    }
}
