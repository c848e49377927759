/*
 * Writes a GKInsulinPen into an Android Parcel and reads it back in the same fixed field order,
 * which both methods must keep in step. Booleans travel as single bytes. The nullable Date fields
 * go as a presence byte plus epoch milliseconds, and the nullable lastReadRecord as a presence
 * byte plus an int. The nested creator makes an empty pen and fills it through
 * Parcelables.readFromParcel, and getCreator hands that creator to the library.
 */
package com.garvelin.data.gkmodels.pens;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

@SuppressWarnings({"unchecked", "RedundantCast"})
public class GKInsulinPen_EasyParcelParceler implements Parceler<GKInsulinPen> {
    private static final Parcelable.Creator<GKInsulinPen> CREATOR = new GKInsulinPenCreator();

    @Override
    public void readFromParcel(GKInsulinPen dst, Parcel in) {
        // Each read here pairs with the write at the same position in writeToParcel. A mismatch
        // corrupts every field after it rather than failing at that field.
        dst.guid = in.readString();
        dst.updatedAt = in.readLong();
        // Only a byte of exactly 1 reads as true, matching the 1 or 0 bytes written for booleans.
        dst.softDeleted = in.readByte() == 1;
        dst.updatedByClient = in.readByte() == 1;
        dst.syncTimestamp = in.readString();
        dst.logger = (Logging) in.readSerializable();
        dst.referenceDeviceId_ = in.readString();
        dst.nextIndex = (int) in.readInt();
        dst.serialNumber_ = in.readString();
        dst.userId = in.readString();
        dst.clientDeviceOffset = (int) in.readInt();
        // For example, a null firstSyncDate is written as the single byte 0. This branch then sets
        // null and reads no long, leaving the next byte for lastSyncTimestamp_.
        byte firstSyncDateExists = in.readByte();
        if (firstSyncDateExists == 1) {
            long firstSyncDateVal = in.readLong();
            dst.firstSyncDate = new Date(firstSyncDateVal);
        } else {
            dst.firstSyncDate = null;
        }
        byte lastSyncTimestampExists = in.readByte();
        if (lastSyncTimestampExists == 1) {
            long lastSyncTimestampVal = in.readLong();
            dst.lastSyncTimestamp_ = new Date(lastSyncTimestampVal);
        } else {
            dst.lastSyncTimestamp_ = null;
        }
        byte recalledTimestampExists = in.readByte();
        if (recalledTimestampExists == 1) {
            long recalledTimestampVal = in.readLong();
            dst.recalledTimestamp = new Date(recalledTimestampVal);
        } else {
            dst.recalledTimestamp = null;
        }
        dst.activelyUploaded = in.readByte() == 1;
        dst.cloudConnection = in.readByte() == 1;
        dst.supportedDataTypes = in.readString();
        byte lastReadRecordExists = in.readByte();
        if (lastReadRecordExists == 1) {
            // The int is boxed back into an Integer. The presence byte lets a null lastReadRecord
            // survive the round trip, distinct from any int value.
            dst.lastReadRecord = (Integer) in.readInt();
        } else {
            dst.lastReadRecord = null;
        }
        dst.deviceVersion = in.readString();
        dst.hidden = in.readByte() == 1;
    }

    @Override
    public void writeToParcel(GKInsulinPen src, Parcel dest, int flags) {
        dest.writeString(src.guid);
        dest.writeLong(src.updatedAt);
        dest.writeByte((byte) (src.softDeleted ? 1 : 0));
        dest.writeByte((byte) (src.updatedByClient ? 1 : 0));
        dest.writeString(src.syncTimestamp);
        dest.writeSerializable(src.logger);
        dest.writeString(src.referenceDeviceId_);
        dest.writeInt(src.nextIndex);
        dest.writeString(src.serialNumber_);
        dest.writeString(src.userId);
        dest.writeInt(src.clientDeviceOffset);
        dest.writeByte((byte) (src.firstSyncDate != null ? 1 : 0));
        if (src.firstSyncDate != null) {
            dest.writeLong(src.firstSyncDate.getTime());
        }
        dest.writeByte((byte) (src.lastSyncTimestamp_ != null ? 1 : 0));
        if (src.lastSyncTimestamp_ != null) {
            dest.writeLong(src.lastSyncTimestamp_.getTime());
        }
        dest.writeByte((byte) (src.recalledTimestamp != null ? 1 : 0));
        if (src.recalledTimestamp != null) {
            dest.writeLong(src.recalledTimestamp.getTime());
        }
        dest.writeByte((byte) (src.activelyUploaded ? 1 : 0));
        dest.writeByte((byte) (src.cloudConnection ? 1 : 0));
        dest.writeString(src.supportedDataTypes);
        // The int follows only when lastReadRecord is non-null, so the unboxing cast never sees a
        // null.
        dest.writeByte((byte) (src.lastReadRecord != null ? 1 : 0));
        if (src.lastReadRecord != null) {
            dest.writeInt((int) src.lastReadRecord);
        }
        dest.writeString(src.deviceVersion);
        dest.writeByte((byte) (src.hidden ? 1 : 0));
    }

    @Override
    public Parcelable.Creator<GKInsulinPen> getCreator() {
        return CREATOR;
    }

    // A fresh pen from the no-argument constructor is populated through
    // Parcelables.readFromParcel.
    private static class GKInsulinPenCreator implements Parcelable.Creator<GKInsulinPen> {
        @Override
        public GKInsulinPen createFromParcel(Parcel source) {
            GKInsulinPen dst = new GKInsulinPen();
            Parcelables.readFromParcel(dst, source);
            return dst;
        }

        @Override
        public GKInsulinPen[] newArray(int size) {
            return new GKInsulinPen[size];
        }
    }
}
