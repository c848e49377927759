/*
 * Writes the common fields of a GKBiometricData to a Parcel and reads them back in the same order.
 * Adding or moving a field in one method without the other shifts every later read. Booleans are
 * stored as byte 1 or 0, and the date is guarded by a presence byte.
 */
package com.garvelin.data.gkmodels.biometricdata;

import android.os.Parcel;
import android.os.Parcelable;

import net.belnozo.easyparcel.Parceler;

public class GKBiometricData_EasyParcelParceler implements Parceler<com.garvelin.data.gkmodels.biometricdata.GKBiometricData> {

    @Override
    public void readFromParcel(com.garvelin.data.gkmodels.biometricdata.GKBiometricData item, Parcel in) {
        item.guid = in.readString();
        item.updatedAt = in.readLong();
        item.softDeleted = in.readByte() == (byte) 1;
        item.updatedByClient = in.readByte() == (byte) 1;
        item.syncTimestamp = in.readString();
        // Read back through Java serialization and cast to Logging; the cast fails if the stored
        // object is of another type.
        item.logger = (com.garvelin.util.Logging) in.readSerializable();
        // A presence byte of 1 means a millisecond long follows; 0 means the date was null and
        // nothing more was written for it.
        if (in.readByte() == (byte) 1) {
            item.timestampGMT = new java.util.Date(in.readLong());
        } else {
            item.timestampGMT = null;
        }
        item.manual = in.readByte() == (byte) 1;
        item.source = in.readString();
    }

    @Override
    public void writeToParcel(com.garvelin.data.gkmodels.biometricdata.GKBiometricData item, Parcel dest, int flags) {
        dest.writeString(item.guid);
        dest.writeLong(item.updatedAt);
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
    }

    @Override
    public Parcelable.Creator<com.garvelin.data.gkmodels.biometricdata.GKBiometricData> getCreator() {
        return null;
    }

}
