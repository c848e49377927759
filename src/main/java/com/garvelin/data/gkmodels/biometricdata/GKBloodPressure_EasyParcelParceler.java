/*
 * Serializes a GKBloodPressure into a Parcel and restores it. writeToParcel emits the shared
 * record fields, then systolic, diastolic and heartRate as ints, and readFromParcel consumes them
 * in exactly that sequence. The format is positional, so the two methods must change together.
 * getCreator hands out one static creator that builds an empty GKBloodPressure and lets
 * Parcelables.readFromParcel fill it from the parcel.
 */
package com.garvelin.data.gkmodels.biometricdata;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKBloodPressure_EasyParcelParceler implements Parceler<com.garvelin.data.gkmodels.biometricdata.GKBloodPressure> {

    private static final Parcelable.Creator<GKBloodPressure> CREATOR = new GKBloodPressureCreator();

    @Override
    public void readFromParcel(com.garvelin.data.gkmodels.biometricdata.GKBloodPressure item, Parcel in) {
        item.guid = in.readString();
        item.updatedAt = in.readLong();
        item.softDeleted = in.readByte() == (byte) 1;
        item.updatedByClient = in.readByte() == (byte) 1;
        item.syncTimestamp = in.readString();
        item.logger = (com.garvelin.util.Logging) in.readSerializable();
        // Reads the presence byte written before the date; only 1 makes it read the millisecond
        // long that follows.
        if (in.readByte() == (byte) 1) {
            item.timestampGMT = new java.util.Date(in.readLong());
        } else {
            item.timestampGMT = null;
        }
        item.manual = in.readByte() == (byte) 1;
        item.source = in.readString();
        // The three readings come back in write order; swapping two reads would silently exchange
        // values, for example systolic 120 and diastolic 80.
        item.systolic = in.readInt();
        item.diastolic = in.readInt();
        item.heartRate = in.readInt();
    }

    @Override
    public void writeToParcel(com.garvelin.data.gkmodels.biometricdata.GKBloodPressure item, Parcel dest, int flags) {
        dest.writeString(item.guid);
        dest.writeLong(item.updatedAt);
        // Booleans are stored as byte 1 for true and 0 for false.
        dest.writeByte(item.softDeleted ? (byte) 1 : (byte) 0);
        dest.writeByte(item.updatedByClient ? (byte) 1 : (byte) 0);
        dest.writeString(item.syncTimestamp);
        dest.writeSerializable(item.logger);
        dest.writeByte(item.timestampGMT != null ? (byte) 1 : (byte) 0);
        if (item.timestampGMT != null) {
            dest.writeLong(item.timestampGMT.getTime());
        }
        dest.writeByte(item.manual ? (byte) 1 : (byte) 0);
        dest.writeString(item.source);
        dest.writeInt(item.systolic);
        dest.writeInt(item.diastolic);
        dest.writeInt(item.heartRate);
    }

    @Override
    public Parcelable.Creator<com.garvelin.data.gkmodels.biometricdata.GKBloodPressure> getCreator() {
        return CREATOR;
    }

    private static class GKBloodPressureCreator implements Parcelable.Creator<GKBloodPressure> {

        @Override
        public GKBloodPressure createFromParcel(Parcel source) {
            GKBloodPressure item = new GKBloodPressure();
            Parcelables.readFromParcel(item, source);
            return item;
        }

        @Override
        public GKBloodPressure[] newArray(int size) {
            return new GKBloodPressure[size];
        }

    }

}
