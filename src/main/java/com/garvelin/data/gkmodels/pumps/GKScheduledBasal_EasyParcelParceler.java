/*
 * Writes a GKScheduledBasal into an Android Parcel and reads it back, field by field, in one fixed
 * order that both methods must keep identical. The inherited fields come first, in the same order
 * the pump parceler uses for guid through pumpGuid. They are followed by startTime, duration,
 * segmentId and rate. Only pumpTimestamp carries a presence byte, and the nested creator starts
 * from an empty GKScheduledBasal and fills it through Parcelables.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKScheduledBasal_EasyParcelParceler implements Parceler<GKScheduledBasal> {
    @Override
    public void readFromParcel(GKScheduledBasal t, Parcel parcel) {
        t.guid = parcel.readString();
        t.updatedAt = parcel.readLong();
        t.softDeleted = parcel.readByte() == 1;
        // Boolean bytes read as true only when they equal 1.
        t.updatedByClient = parcel.readByte() == 1;
        t.syncTimestamp = parcel.readString();
        t.logger = (Logging) parcel.readSerializable();
        // A 1 here means a long of milliseconds follows; 0 means null, and nothing more was
        // written for this field.
        if (parcel.readByte() == 1) {
            t.pumpTimestamp = new Date(parcel.readLong());
        } else {
            t.pumpTimestamp = null;
        }
        t.pumpGuid = parcel.readString();
        // startTime and duration are ints written with writeInt, so they must be read with
        // readInt, in this order, before the subclass fields.
        t.startTime = parcel.readInt();
        t.duration = parcel.readInt();
        t.segmentId = parcel.readString();
        t.rate = parcel.readFloat();
    }

    @Override
    public void writeToParcel(GKScheduledBasal t, Parcel dest, int flags) {
        dest.writeString(t.guid);
        dest.writeLong(t.updatedAt);
        dest.writeByte((byte) (t.softDeleted ? 1 : 0));
        dest.writeByte((byte) (t.updatedByClient ? 1 : 0));
        dest.writeString(t.syncTimestamp);
        dest.writeSerializable(t.logger);
        // The presence byte must be written even when the date is null, so the reader stays
        // aligned.
        dest.writeByte((byte) (t.pumpTimestamp != null ? 1 : 0));
        if (t.pumpTimestamp != null) {
            dest.writeLong(t.pumpTimestamp.getTime());
        }
        dest.writeString(t.pumpGuid);
        dest.writeInt(t.startTime);
        dest.writeInt(t.duration);
        dest.writeString(t.segmentId);
        dest.writeFloat(t.rate);
    }

    @Override
    public Parcelable.Creator<GKScheduledBasal> getCreator() {
        return CREATOR;
    }

    private static class GKScheduledBasalCreator implements Parcelable.Creator<GKScheduledBasal> {
        @Override
        public GKScheduledBasal createFromParcel(Parcel source) {
            // Starts from the no-arg constructor, so every field is then overwritten by the parcel
            // contents.
            GKScheduledBasal t = new GKScheduledBasal();
            Parcelables.readFromParcel(t, source);
            return t;
        }

        @Override
        public GKScheduledBasal[] newArray(int size) {
            return new GKScheduledBasal[size];
        }
    }

    private static final GKScheduledBasalCreator CREATOR = new GKScheduledBasalCreator();
}
