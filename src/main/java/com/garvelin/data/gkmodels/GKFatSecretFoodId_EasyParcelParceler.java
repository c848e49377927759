/*
 * Parcels a GKFatSecretFoodId and restores it, reading values in exactly the order they are
 * written. That order is the inherited fields, then foodId, then a presence byte and, only when
 * present, the timestamp in epoch milliseconds. The creator starts from the no-arg constructor and
 * fills it through Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKFatSecretFoodId_EasyParcelParceler implements Parceler<GKFatSecretFoodId> {

    @Override
    public void readFromParcel(GKFatSecretFoodId obj, Parcel parcel) {
        obj.guid = parcel.readString();
        obj.updatedAt = parcel.readLong();
        obj.softDeleted = parcel.readByte() == 1;
        obj.updatedByClient = parcel.readByte() == 1;
        obj.syncTimestamp = parcel.readString();
        obj.logger = (Logging) parcel.readSerializable();
        // foodId is a primitive that is always written, so unlike the timestamp after it, it needs
        // no presence byte.
        obj.foodId = parcel.readInt();
        if (parcel.readByte() == 1) {
            obj.timestampGMT = new Date(parcel.readLong());
        } else {
            obj.timestampGMT = null;
        }
    }

    @Override
    public void writeToParcel(GKFatSecretFoodId obj, Parcel parcel, int flags) {
        parcel.writeString(obj.guid);
        parcel.writeLong(obj.updatedAt);
        parcel.writeByte((byte) (obj.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (obj.updatedByClient ? 1 : 0));
        parcel.writeString(obj.syncTimestamp);
        parcel.writeSerializable(obj.logger);
        parcel.writeInt(obj.foodId);
        // Example: a timestamp of 1000 ms is written as byte 1 then long 1000, while null is
        // written as byte 0 alone and read back as null.
        parcel.writeByte((byte) (obj.timestampGMT != null ? 1 : 0));
        if (obj.timestampGMT != null) {
            parcel.writeLong(obj.timestampGMT.getTime());
        }
    }

    private static final GKFatSecretFoodIdCreator CREATOR = new GKFatSecretFoodIdCreator();

    @Override
    public Parcelable.Creator<GKFatSecretFoodId> getCreator() {
        return CREATOR;
    }

    private static class GKFatSecretFoodIdCreator implements Parcelable.Creator<GKFatSecretFoodId> {

        @Override
        public GKFatSecretFoodId createFromParcel(Parcel parcel) {
            // Starts from the no-arg defaults, which the parcel read then replaces.
            GKFatSecretFoodId obj = new GKFatSecretFoodId();
            Parcelables.readFromParcel(obj, parcel);
            return obj;
        }

        @Override
        public GKFatSecretFoodId[] newArray(int size) {
            return new GKFatSecretFoodId[size];
        }
    }

}
