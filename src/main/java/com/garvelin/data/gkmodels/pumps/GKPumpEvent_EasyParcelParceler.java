/*
 * Moves a GKPumpEvent into and out of a Parcel in one fixed order: the shared pump-object fields
 * first, then pumpGuid, then the type. readFromParcel must consume exactly what writeToParcel
 * produced, so any added or reordered field has to change in both methods together. The nested
 * creator builds an empty event and passes it to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPumpEvent_EasyParcelParceler implements Parceler<GKPumpEvent> {
    private static final GKPumpEventCreator CREATOR = new GKPumpEventCreator();

    @Override public void readFromParcel(GKPumpEvent object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        // Each boolean is stored as a single byte, and only the value 1 reads back as true.
        object.softDeleted = parcel.readByte() == (byte) 1;
        object.updatedByClient = parcel.readByte() == (byte) 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging) parcel.readSerializable();
        // A presence byte comes before the date. With 1, a millisecond long follows and is read.
        // With 0, the date is null and no long is read.
        if (parcel.readByte() == 1) {
            long millis = parcel.readLong();
            object.pumpTimestamp = new Date(millis);
        } else {
            object.pumpTimestamp = null;
        }
        object.pumpGuid = parcel.readString();
        // The enum travels through Java serialization, so the cast recovers the same Type constant
        // that was written.
        object.type = (GKPumpEvent.Type) parcel.readSerializable();
    }

    @Override public void writeToParcel(GKPumpEvent object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte(object.softDeleted ? (byte) 1 : (byte) 0);
        parcel.writeByte(object.updatedByClient ? (byte) 1 : (byte) 0);
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        // The flag goes first so the reader knows whether a long follows. A null timestamp writes
        // only this byte.
        parcel.writeByte((byte) (object.pumpTimestamp != null ? 1 : 0));
        if (object.pumpTimestamp != null) {
            parcel.writeLong(object.pumpTimestamp.getTime());
        }
        parcel.writeString(object.pumpGuid);
        parcel.writeSerializable(object.type);
    }

    @Override public Parcelable.Creator<GKPumpEvent> getCreator() { return CREATOR; }

    private static class GKPumpEventCreator implements Parcelable.Creator<GKPumpEvent> {
        @Override public GKPumpEvent createFromParcel(Parcel parcel) {
            GKPumpEvent object = new GKPumpEvent();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override public GKPumpEvent[] newArray(int size) { return new GKPumpEvent[size]; }
    }
}
