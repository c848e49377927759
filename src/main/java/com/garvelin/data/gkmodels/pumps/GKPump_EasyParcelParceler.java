/*
 * Writes every persisted field of a GKPump into an Android Parcel and reads them back in the same
 * order. writeToParcel and readFromParcel must stay field-for-field mirrors, because the parcel
 * carries no field names: adding, removing or reordering a field on one side alone shifts every
 * later read. Nullable Date and Boolean fields travel as a presence byte, followed by the value
 * only when it is present. The nested creator builds an empty GKPump and fills it through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPump_EasyParcelParceler implements Parceler<GKPump> {
    @Override
    public void readFromParcel(GKPump t, Parcel parcel) {
        // Reads in exactly the order writeToParcel writes, starting with guid and updatedAt.
        t.guid = parcel.readString();
        t.updatedAt = parcel.readLong();
        // Booleans travel as a single byte. Only the value 1 reads back as true; any other byte
        // reads as false.
        t.softDeleted = parcel.readByte() == 1;
        t.updatedByClient = parcel.readByte() == 1;
        t.syncTimestamp = parcel.readString();
        // The logger round-trips through Java serialization, so the stored object must be
        // Serializable and must cast back to Logging.
        t.logger = (Logging) parcel.readSerializable();
        // Presence flag: 1 means a millisecond timestamp follows, and 0 means the field was null
        // and nothing else was written for it.
        if (parcel.readByte() == 1) {
            t.pumpTimestamp = new Date(parcel.readLong());
        } else {
            t.pumpTimestamp = null;
        }
        t.pumpGuid = parcel.readString();
        t.brand = parcel.readString();
        t.model = parcel.readString();
        t.serialNumber = parcel.readString();
        // The four indexes are plain ints with no null marker, so they are always present in the
        // parcel.
        t.nextIndex = parcel.readInt();
        t.lastHistoryIndex = parcel.readInt();
        t.lastGlucoseHistoryIndex = parcel.readInt();
        t.lastAlarmIndex = parcel.readInt();
        if (parcel.readByte() == 1) {
            t.lastHistoryTimestamp = new Date(parcel.readLong());
        } else {
            t.lastHistoryTimestamp = null;
        }
        if (parcel.readByte() == 1) {
            t.lastAlarmTimestamp = new Date(parcel.readLong());
        } else {
            t.lastAlarmTimestamp = null;
        }
        // clientDeviceOffset sits between the alarm timestamp and the sync timestamp on both
        // sides; moving it on one side only would misread everything after it.
        t.clientDeviceOffset = parcel.readInt();
        if (parcel.readByte() == 1) {
            t.lastSyncTimestamp = new Date(parcel.readLong());
        } else {
            t.lastSyncTimestamp = null;
        }
        t.referenceDeviceId = parcel.readString();
        // activelyUploaded is a nullable Boolean, so it uses two bytes: a presence flag, then the
        // value. This keeps null, false and true distinct.
        if (parcel.readByte() == 1) {
            t.activelyUploaded = parcel.readByte() == 1;
        } else {
            t.activelyUploaded = null;
        }
        if (parcel.readByte() == 1) {
            t.hidden = parcel.readByte() == 1;
        } else {
            t.hidden = null;
        }
    }

    @Override
    public void writeToParcel(GKPump t, Parcel dest, int flags) {
        dest.writeString(t.guid);
        dest.writeLong(t.updatedAt);
        dest.writeByte((byte) (t.softDeleted ? 1 : 0));
        dest.writeByte((byte) (t.updatedByClient ? 1 : 0));
        dest.writeString(t.syncTimestamp);
        dest.writeSerializable(t.logger);
        // Writes 1 and then the getTime() millis when the date is set, or only 0 when it is null,
        // matching the branch in readFromParcel.
        dest.writeByte((byte) (t.pumpTimestamp != null ? 1 : 0));
        if (t.pumpTimestamp != null) {
            dest.writeLong(t.pumpTimestamp.getTime());
        }
        dest.writeString(t.pumpGuid);
        dest.writeString(t.brand);
        dest.writeString(t.model);
        dest.writeString(t.serialNumber);
        dest.writeInt(t.nextIndex);
        dest.writeInt(t.lastHistoryIndex);
        dest.writeInt(t.lastGlucoseHistoryIndex);
        dest.writeInt(t.lastAlarmIndex);
        dest.writeByte((byte) (t.lastHistoryTimestamp != null ? 1 : 0));
        if (t.lastHistoryTimestamp != null) {
            dest.writeLong(t.lastHistoryTimestamp.getTime());
        }
        dest.writeByte((byte) (t.lastAlarmTimestamp != null ? 1 : 0));
        if (t.lastAlarmTimestamp != null) {
            dest.writeLong(t.lastAlarmTimestamp.getTime());
        }
        dest.writeInt(t.clientDeviceOffset);
        dest.writeByte((byte) (t.lastSyncTimestamp != null ? 1 : 0));
        if (t.lastSyncTimestamp != null) {
            dest.writeLong(t.lastSyncTimestamp.getTime());
        }
        dest.writeString(t.referenceDeviceId);
        // Same two-byte scheme as the reader: flag first, then 1 or 0 for the value only when it
        // is non-null.
        dest.writeByte((byte) (t.activelyUploaded != null ? 1 : 0));
        if (t.activelyUploaded != null) {
            dest.writeByte((byte) (t.activelyUploaded ? 1 : 0));
        }
        dest.writeByte((byte) (t.hidden != null ? 1 : 0));
        if (t.hidden != null) {
            dest.writeByte((byte) (t.hidden ? 1 : 0));
        }
    }

    @Override
    public Parcelable.Creator<GKPump> getCreator() {
        return CREATOR;
    }

    /**
     * Implements the Parcelable.Creator contract. createFromParcel starts from the no-arg
     * constructor and lets Parcelables fill in the fields. newArray returns a typed array whose
     * slots are all null.
     */
    private static class GKPumpCreator implements Parcelable.Creator<GKPump> {
        @Override
        public GKPump createFromParcel(Parcel source) {
            GKPump t = new GKPump();
            Parcelables.readFromParcel(t, source);
            return t;
        }

        @Override
        public GKPump[] newArray(int size) {
            return new GKPump[size];
        }
    }

    /**
     * One shared creator instance, which getCreator hands out on every call.
     */
    private static final GKPumpCreator CREATOR = new GKPumpCreator();
}
