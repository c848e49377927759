/*
 * Writes a GKInsulinPenAlarm into an Android Parcel and reads it back, field by field, in one
 * fixed order that readFromParcel and writeToParcel must both keep. Booleans travel as single
 * bytes. The nullable timestamp and errorCode are each preceded by a presence byte, and logger and
 * type go through Java serialization. The nested creator makes a fresh alarm and fills it through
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
public class GKInsulinPenAlarm_EasyParcelParceler implements Parceler<GKInsulinPenAlarm> {
    private static final Parcelable.Creator<GKInsulinPenAlarm> CREATOR = new GKInsulinPenAlarmCreator();

    @Override
    public void readFromParcel(GKInsulinPenAlarm dst, Parcel in) {
        // Reads must mirror writeToParcel step for step. Moving or adding a field on one side only
        // shifts every later read onto the wrong bytes.
        dst.guid = in.readString();
        dst.updatedAt = in.readLong();
        dst.softDeleted = in.readByte() == 1;
        dst.updatedByClient = in.readByte() == 1;
        dst.syncTimestamp = in.readString();
        dst.logger = (Logging) in.readSerializable();
        dst.alarmId = (int) in.readInt();
        dst.type = (GKInsulinPenAlarm.Type) in.readSerializable();
        // A byte of 1 means a millisecond value follows. Any other byte means the date was null
        // and nothing else was written for it.
        byte timestampExists = in.readByte();
        if (timestampExists == 1) {
            long timestampVal = in.readLong();
            dst.timestamp = new Date(timestampVal);
        } else {
            dst.timestamp = null;
        }
        dst.insulinPenGuid = in.readString();
        dst.externalId = in.readString();
        byte errorCodeExists = in.readByte();
        if (errorCodeExists == 1) {
            dst.errorCode = (Integer) in.readInt();
        } else {
            dst.errorCode = null;
        }
    }

    @Override
    public void writeToParcel(GKInsulinPenAlarm src, Parcel dest, int flags) {
        dest.writeString(src.guid);
        dest.writeLong(src.updatedAt);
        dest.writeByte((byte) (src.softDeleted ? 1 : 0));
        dest.writeByte((byte) (src.updatedByClient ? 1 : 0));
        dest.writeString(src.syncTimestamp);
        dest.writeSerializable(src.logger);
        dest.writeInt(src.alarmId);
        dest.writeSerializable(src.type);
        // The flag byte goes first so the reader knows whether to consume the following long. For
        // a null timestamp only the 0 byte is written.
        dest.writeByte((byte) (src.timestamp != null ? 1 : 0));
        if (src.timestamp != null) {
            dest.writeLong(src.timestamp.getTime());
        }
        dest.writeString(src.insulinPenGuid);
        dest.writeString(src.externalId);
        dest.writeByte((byte) (src.errorCode != null ? 1 : 0));
        if (src.errorCode != null) {
            dest.writeInt((int) src.errorCode);
        }
    }

    @Override
    public Parcelable.Creator<GKInsulinPenAlarm> getCreator() {
        return CREATOR;
    }

    private static class GKInsulinPenAlarmCreator implements Parcelable.Creator<GKInsulinPenAlarm> {
        @Override
        public GKInsulinPenAlarm createFromParcel(Parcel source) {
            GKInsulinPenAlarm dst = new GKInsulinPenAlarm();
            Parcelables.readFromParcel(dst, source);
            return dst;
        }

        @Override
        public GKInsulinPenAlarm[] newArray(int size) {
            return new GKInsulinPenAlarm[size];
        }
    }
}
