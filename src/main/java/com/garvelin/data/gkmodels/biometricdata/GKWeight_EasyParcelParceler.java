/*
 * Converts a GKWeight to and from an Android Parcel, using a fixed field order common to both
 * methods, with value as the final int. The date is optional, so it is written as a presence byte
 * and, only when present, its getTime milliseconds. The single static creator instantiates a
 * GKWeight and passes it with the parcel to Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.biometricdata;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKWeight_EasyParcelParceler implements Parceler<com.garvelin.data.gkmodels.biometricdata.GKWeight> {

    /**
     * Built once when the class loads and reused for every getCreator call.
     */
    private static final Parcelable.Creator<GKWeight> CREATOR = new GKWeightCreator();

    @Override
    public void readFromParcel(com.garvelin.data.gkmodels.biometricdata.GKWeight item, Parcel in) {
        item.guid = in.readString();
        item.updatedAt = in.readLong();
        // Any byte other than 1 reads as false, matching the 1 or 0 the writer emits.
        item.softDeleted = in.readByte() == (byte) 1;
        item.updatedByClient = in.readByte() == (byte) 1;
        item.syncTimestamp = in.readString();
        item.logger = (com.garvelin.util.Logging) in.readSerializable();
        if (in.readByte() == (byte) 1) {
            item.timestampGMT = new java.util.Date(in.readLong());
        } else {
            item.timestampGMT = null;
        }
        item.manual = in.readByte() == (byte) 1;
        item.source = in.readString();
        item.value = in.readInt();
    }

    @Override
    public void writeToParcel(com.garvelin.data.gkmodels.biometricdata.GKWeight item, Parcel dest, int flags) {
        dest.writeString(item.guid);
        dest.writeLong(item.updatedAt);
        dest.writeByte(item.softDeleted ? (byte) 1 : (byte) 0);
        dest.writeByte(item.updatedByClient ? (byte) 1 : (byte) 0);
        dest.writeString(item.syncTimestamp);
        dest.writeSerializable(item.logger);
        // For a date with getTime 86400000 this writes byte 1 and then that long; for null it
        // writes only byte 0.
        dest.writeByte(item.timestampGMT != null ? (byte) 1 : (byte) 0);
        if (item.timestampGMT != null) {
            dest.writeLong(item.timestampGMT.getTime());
        }
        dest.writeByte(item.manual ? (byte) 1 : (byte) 0);
        dest.writeString(item.source);
        dest.writeInt(item.value);
    }

    @Override
    public Parcelable.Creator<com.garvelin.data.gkmodels.biometricdata.GKWeight> getCreator() {
        return CREATOR;
    }

    private static class GKWeightCreator implements Parcelable.Creator<GKWeight> {

        @Override
        public GKWeight createFromParcel(Parcel source) {
            GKWeight item = new GKWeight();
            Parcelables.readFromParcel(item, source);
            return item;
        }

        @Override
        public GKWeight[] newArray(int size) {
            return new GKWeight[size];
        }

    }

}
