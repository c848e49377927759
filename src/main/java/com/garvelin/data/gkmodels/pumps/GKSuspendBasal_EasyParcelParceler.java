/*
 * Writes a GKSuspendBasal into an Android Parcel and reads it back in one fixed order that both
 * methods must keep identical. The inherited fields come first, ending with startTime and
 * duration, followed by type, rateAtStart and rateAtResume. Only pumpTimestamp carries a presence
 * byte. The nested creator builds an empty GKSuspendBasal and fills it through Parcelables.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKSuspendBasal_EasyParcelParceler implements Parceler<GKSuspendBasal> {
    @Override
    public void readFromParcel(GKSuspendBasal t, Parcel parcel) {
        t.guid = parcel.readString();
        t.updatedAt = parcel.readLong();
        t.softDeleted = parcel.readByte() == 1;
        t.updatedByClient = parcel.readByte() == 1;
        t.syncTimestamp = parcel.readString();
        t.logger = (Logging) parcel.readSerializable();
        // A 1 means a millisecond long follows; 0 means the timestamp was null.
        if (parcel.readByte() == 1) {
            t.pumpTimestamp = new Date(parcel.readLong());
        } else {
            t.pumpTimestamp = null;
        }
        t.pumpGuid = parcel.readString();
        t.startTime = parcel.readInt();
        t.duration = parcel.readInt();
        // type goes through Java serialization, which handles enums by constant name, so renaming
        // a Type constant breaks reading parcels written before the rename.
        t.type = (GKSuspendBasal.Type) parcel.readSerializable();
        t.rateAtStart = parcel.readFloat();
        t.rateAtResume = parcel.readFloat();
    }

    @Override
    public void writeToParcel(GKSuspendBasal t, Parcel dest, int flags) {
        dest.writeString(t.guid);
        dest.writeLong(t.updatedAt);
        // Written as 1 or 0; the reader treats only 1 as true.
        dest.writeByte((byte) (t.softDeleted ? 1 : 0));
        dest.writeByte((byte) (t.updatedByClient ? 1 : 0));
        dest.writeString(t.syncTimestamp);
        dest.writeSerializable(t.logger);
        dest.writeByte((byte) (t.pumpTimestamp != null ? 1 : 0));
        if (t.pumpTimestamp != null) {
            dest.writeLong(t.pumpTimestamp.getTime());
        }
        dest.writeString(t.pumpGuid);
        dest.writeInt(t.startTime);
        dest.writeInt(t.duration);
        // Must stay between duration and rateAtStart, matching the read order.
        dest.writeSerializable(t.type);
        dest.writeFloat(t.rateAtStart);
        dest.writeFloat(t.rateAtResume);
    }

    @Override
    public Parcelable.Creator<GKSuspendBasal> getCreator() {
        return CREATOR;
    }

    private static class GKSuspendBasalCreator implements Parcelable.Creator<GKSuspendBasal> {
        @Override
        public GKSuspendBasal createFromParcel(Parcel source) {
            // Starts from the no-arg constructor; every field is then overwritten from the parcel.
            GKSuspendBasal t = new GKSuspendBasal();
            Parcelables.readFromParcel(t, source);
            return t;
        }

        @Override
        public GKSuspendBasal[] newArray(int size) {
            return new GKSuspendBasal[size];
        }
    }

    private static final GKSuspendBasalCreator CREATOR = new GKSuspendBasalCreator();
}
