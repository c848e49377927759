/*
 * Writes a GKCgmCarbsEvent to an Android Parcel and reads it back in the same fixed field order,
 * base fields first. A Parcel has no field names, so readFromParcel and writeToParcel must stay in
 * step, and any field that is added, removed or reordered has to change in both. Each of the four
 * dates is sent as a presence byte followed, only when present, by its millisecond time; the
 * private Creator fills a default instance when unparceling.
 */
package com.garvelin.data.gkmodels.cgms;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

// @formatter:off

public class GKCgmCarbsEvent_EasyParcelParceler implements Parceler<GKCgmCarbsEvent> {

    private static final Parcelable.Creator<GKCgmCarbsEvent> CREATOR = new GKCgmCarbsEventCreator();

    public GKCgmCarbsEvent_EasyParcelParceler() {
    }

    @Override
    public void readFromParcel(final GKCgmCarbsEvent instance, final Parcel parcel) {
        instance.guid = parcel.readString();
        instance.updatedAt = parcel.readLong();
        // Booleans are one byte each; only 1 reads back as true.
        instance.softDeleted = parcel.readByte() == 1;
        instance.updatedByClient = parcel.readByte() == 1;
        instance.syncTimestamp = parcel.readString();
        // The logger goes through Java serialization, so its class must remain Serializable.
        instance.logger = (Logging) parcel.readSerializable();
        // A presence byte of 1 means a long of milliseconds follows; 0 means null, and nothing
        // more was written for this date.
        if (parcel.readByte() == 1) {
            long dateTime = parcel.readLong();
            instance.systemTime = new Date(dateTime);
        } else {
            instance.systemTime = null;
        }
        if (parcel.readByte() == 1) {
            long dateTime = parcel.readLong();
            instance.displayTime = new Date(dateTime);
        } else {
            instance.displayTime = null;
        }
        instance.cgmGuid = parcel.readString();
        // carbs is a primitive float, so it is written without a presence byte; a value of 12.5
        // goes out and comes back as 12.5.
        instance.carbs = parcel.readFloat();
        if (parcel.readByte() == 1) {
            long dateTime = parcel.readLong();
            instance.eventTime = new Date(dateTime);
        } else {
            instance.eventTime = null;
        }
        if (parcel.readByte() == 1) {
            long dateTime = parcel.readLong();
            instance.timestampGMT = new Date(dateTime);
        } else {
            instance.timestampGMT = null;
        }
    }

    @Override
    public void writeToParcel(final GKCgmCarbsEvent instance, final Parcel parcel, final int flags) {
        parcel.writeString(instance.guid);
        parcel.writeLong(instance.updatedAt);
        parcel.writeByte((byte) (instance.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (instance.updatedByClient ? 1 : 0));
        parcel.writeString(instance.syncTimestamp);
        parcel.writeSerializable(instance.logger);
        // Example: a systemTime of 1,700,000,000,000 ms writes byte 1 then that long, while a null
        // systemTime writes only byte 0.
        parcel.writeByte((byte) (instance.systemTime != null ? 1 : 0));
        if (instance.systemTime != null) {
            parcel.writeLong(instance.systemTime.getTime());
        }
        parcel.writeByte((byte) (instance.displayTime != null ? 1 : 0));
        if (instance.displayTime != null) {
            parcel.writeLong(instance.displayTime.getTime());
        }
        parcel.writeString(instance.cgmGuid);
        parcel.writeFloat(instance.carbs);
        parcel.writeByte((byte) (instance.eventTime != null ? 1 : 0));
        if (instance.eventTime != null) {
            parcel.writeLong(instance.eventTime.getTime());
        }
        parcel.writeByte((byte) (instance.timestampGMT != null ? 1 : 0));
        if (instance.timestampGMT != null) {
            parcel.writeLong(instance.timestampGMT.getTime());
        }
    }

    @Override
    public Parcelable.Creator<GKCgmCarbsEvent> getCreator() {
        return CREATOR;
    }

    private static class GKCgmCarbsEventCreator implements Parcelable.Creator<GKCgmCarbsEvent> {
        @Override
        public GKCgmCarbsEvent createFromParcel(Parcel parcel) {
            // Uses the no-argument constructor, then Parcelables.readFromParcel fills the instance
            // from the parcel.
            GKCgmCarbsEvent instance = new GKCgmCarbsEvent();
            Parcelables.readFromParcel(instance, parcel);
            return instance;
        }

        @Override
        public GKCgmCarbsEvent[] newArray(int size) {
            return new GKCgmCarbsEvent[size];
        }
    }
}

// @formatter:on
