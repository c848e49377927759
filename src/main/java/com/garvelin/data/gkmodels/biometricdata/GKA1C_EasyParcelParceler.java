/*
 * Flattens a GKA1C into an Android Parcel and rebuilds it from one. writeToParcel and
 * readFromParcel handle the fields in one fixed order, and both must keep it, since a Parcel
 * stores no field names. Booleans travel as one byte each, and the nullable date as a presence
 * byte followed by its millisecond value. The static creator makes an empty GKA1C and passes it
 * with the parcel to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.biometricdata;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKA1C_EasyParcelParceler implements Parceler<com.garvelin.data.gkmodels.biometricdata.GKA1C> {

    /**
     * One shared creator instance, returned by getCreator on every call.
     */
    private static final Parcelable.Creator<GKA1C> CREATOR = new GKA1CCreator();

    @Override
    public void readFromParcel(com.garvelin.data.gkmodels.biometricdata.GKA1C item, Parcel in) {
        item.guid = in.readString();
        item.updatedAt = in.readLong();
        // Only byte 1 reads as true; any other byte value gives false.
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
    public void writeToParcel(com.garvelin.data.gkmodels.biometricdata.GKA1C item, Parcel dest, int flags) {
        dest.writeString(item.guid);
        dest.writeLong(item.updatedAt);
        dest.writeByte(item.softDeleted ? (byte) 1 : (byte) 0);
        dest.writeByte(item.updatedByClient ? (byte) 1 : (byte) 0);
        dest.writeString(item.syncTimestamp);
        dest.writeSerializable(item.logger);
        // A null date writes byte 0 and no long; a date whose getTime is 5000 writes byte 1 and
        // then 5000.
        dest.writeByte(item.timestampGMT != null ? (byte) 1 : (byte) 0);
        if (item.timestampGMT != null) {
            dest.writeLong(item.timestampGMT.getTime());
        }
        dest.writeByte(item.manual ? (byte) 1 : (byte) 0);
        dest.writeString(item.source);
        dest.writeInt(item.value);
    }

    @Override
    public Parcelable.Creator<com.garvelin.data.gkmodels.biometricdata.GKA1C> getCreator() {
        return CREATOR;
    }

    private static class GKA1CCreator implements Parcelable.Creator<GKA1C> {

        @Override
        public GKA1C createFromParcel(Parcel source) {
            GKA1C item = new GKA1C();
            Parcelables.readFromParcel(item, source);
            return item;
        }

        @Override
        public GKA1C[] newArray(int size) {
            return new GKA1C[size];
        }

    }

}
