/*
 * Writes a GKMeter to an Android Parcel and restores it in the same field order: base fields; then
 * name, type, serial number, the sync time and both indexes, model and offset; then the optional
 * lastSyncTimestamp, referenceDeviceId and the two nullable Booleans. Plain ints and longs are
 * written bare, while the nullable Date and Boolean values each get a presence byte first. The
 * nested creator builds a default meter and fills it from the parcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKMeter_EasyParcelParceler implements Parceler<GKMeter> {

    private static final GKMeterCreator CREATOR = new GKMeterCreator();

    /**
     * Must consume bytes in the same order writeToParcel produced them; one skipped or extra read
     * misaligns every field after it.
     */
    public void readFromParcel(GKMeter object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging) parcel.readSerializable();
        object.name = parcel.readString();
        object.type = parcel.readInt();
        object.serialNumber = parcel.readString();
        object.firstSyncTimeGMT = parcel.readLong();
        object.nextReadingIndex = parcel.readInt();
        object.lastNextReadingIndex = parcel.readInt();
        object.model = parcel.readString();
        object.clientDeviceOffset = parcel.readInt();
        // Flag 1 means epoch milliseconds follow; flag 0 means none follow and the date becomes
        // null.
        if (parcel.readByte() == 1) {
            long temp = parcel.readLong();
            object.lastSyncTimestamp = new Date(temp);
        } else {
            object.lastSyncTimestamp = null;
        }
        object.referenceDeviceId = parcel.readString();
        // Nullable Booleans take one or two bytes: a presence byte, then a value byte only when
        // present, so null, false and true stay distinct.
        if (parcel.readByte() == 1) {
            object.activelyUploaded = parcel.readByte() == 1;
        } else {
            object.activelyUploaded = null;
        }
        if (parcel.readByte() == 1) {
            object.hidden = parcel.readByte() == 1;
        } else {
            object.hidden = null;
        }
    }

    /**
     * Mirrors readFromParcel step for step; a field added here must be added at the same position
     * there.
     */
    public void writeToParcel(GKMeter object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte((byte) (object.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (object.updatedByClient ? 1 : 0));
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        parcel.writeString(object.name);
        parcel.writeInt(object.type);
        parcel.writeString(object.serialNumber);
        parcel.writeLong(object.firstSyncTimeGMT);
        parcel.writeInt(object.nextReadingIndex);
        parcel.writeInt(object.lastNextReadingIndex);
        parcel.writeString(object.model);
        parcel.writeInt(object.clientDeviceOffset);
        parcel.writeByte((byte) (object.lastSyncTimestamp != null ? 1 : 0));
        if (object.lastSyncTimestamp != null) {
            parcel.writeLong(object.lastSyncTimestamp.getTime());
        }
        parcel.writeString(object.referenceDeviceId);
        // For example, activelyUploaded true is written as bytes 1,1, false as 1,0, and null as a
        // lone 0.
        parcel.writeByte((byte) (object.activelyUploaded != null ? 1 : 0));
        if (object.activelyUploaded != null) {
            parcel.writeByte((byte) (object.activelyUploaded ? 1 : 0));
        }
        parcel.writeByte((byte) (object.hidden != null ? 1 : 0));
        if (object.hidden != null) {
            parcel.writeByte((byte) (object.hidden ? 1 : 0));
        }
    }

    @Override
    public Parcelable.Creator<GKMeter> getCreator() {
        return CREATOR;
    }

    private static class GKMeterCreator implements Parcelable.Creator<GKMeter> {

        /**
         * Starts from the no-argument constructor's defaults, then fills the object through
         * Parcelables.readFromParcel.
         */
        public GKMeter createFromParcel(Parcel parcel) {
            GKMeter object = new GKMeter();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        /**
         * Returns an array whose slots all start null.
         */
        public GKMeter[] newArray(int size) {
            return new GKMeter[size];
        }
    }
}
