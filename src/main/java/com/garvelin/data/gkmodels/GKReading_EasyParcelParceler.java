/*
 * Writes a GKReading to an Android Parcel and reads it back, and supplies the Parcelable.Creator
 * that builds new readings from a parcel. writeToParcel and readFromParcel must handle the same
 * fields in the same order, because a Parcel is a plain sequential stream with no field names.
 * Booleans travel as single bytes. The nullable timestampGMT and bg are each preceded by a
 * presence byte, so nulls survive the round trip. The logger and detailed tag go through Java
 * serialization, and the meter is written as a nested Parcelable.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKReading_EasyParcelParceler implements Parceler<GKReading> {

    /**
     * Starts from the no-arg constructor and then fills every field through
     * Parcelables.readFromParcel.
     */
    private static class GKReadingCreator implements Parcelable.Creator<GKReading> {
        @Override
        public GKReading createFromParcel(Parcel in) {
            GKReading reading = new GKReading();
            Parcelables.readFromParcel(reading, in);
            return reading;
        }

        @Override
        public GKReading[] newArray(int size) {
            return new GKReading[size];
        }
    }

    private static final GKReadingCreator CREATOR = new GKReadingCreator();

    @Override
    public void readFromParcel(GKReading reading, Parcel in) {
        // Read order must mirror writeToParcel exactly; a field added on one side only shifts
        // every later read.
        reading.guid = in.readString();
        reading.updatedAt = in.readLong();
        reading.softDeleted = in.readByte() == 1;
        reading.updatedByClient = in.readByte() == 1;
        reading.syncTimestamp = in.readString();
        reading.logger = (Logging) in.readSerializable();
        // A byte of 1 means a millisecond value follows; any other byte leaves timestampGMT null.
        if (in.readByte() == 1) {
            long time = in.readLong();
            reading.timestampGMT = new Date(time);
        } else {
            reading.timestampGMT = null;
        }
        // Same presence-byte scheme as the timestamp, so a null bg is restored as null instead of
        // 0.
        if (in.readByte() == 1) {
            reading.bg = in.readInt();
        } else {
            reading.bg = null;
        }
        reading.userMealTag = in.readInt();
        reading.meterMealTag = in.readInt();
        reading.detailedMealTag = (GKReading.DetailedTag) in.readSerializable();
        reading.meterIndex = in.readInt();
        // The GKMeter class loader is passed so the nested Parcelable can be recreated.
        reading.meter = (GKMeter) in.readParcelable(GKMeter.class.getClassLoader());
        reading.timeOffset = in.readLong();
    }

    @Override
    public void writeToParcel(GKReading reading, Parcel out, int flags) {
        out.writeString(reading.guid);
        out.writeLong(reading.updatedAt);
        // Encoded as 1 or 0; the reader treats only 1 as true.
        out.writeByte((byte) (reading.softDeleted ? 1 : 0));
        out.writeByte((byte) (reading.updatedByClient ? 1 : 0));
        out.writeString(reading.syncTimestamp);
        out.writeSerializable(reading.logger);
        out.writeByte((byte) (reading.timestampGMT != null ? 1 : 0));
        if (reading.timestampGMT != null) {
            out.writeLong(reading.timestampGMT.getTime());
        }
        // The value is written only when the presence byte is 1, matching the conditional read.
        out.writeByte((byte) (reading.bg != null ? 1 : 0));
        if (reading.bg != null) {
            out.writeInt(reading.bg);
        }
        out.writeInt(reading.userMealTag);
        out.writeInt(reading.meterMealTag);
        out.writeSerializable(reading.detailedMealTag);
        out.writeInt(reading.meterIndex);
        out.writeParcelable(reading.meter, flags);
        out.writeLong(reading.timeOffset);
    }

    @Override
    public Parcelable.Creator<GKReading> getCreator() {
        return CREATOR;
    }
}
