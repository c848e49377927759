/*
 * Moves every field of a GKPumpAlarm into and out of an Android Parcel in one fixed order: first
 * the shared pump-object fields, then the alarm's pumpGuid and value strings. writeToParcel and
 * readFromParcel must stay in step, because each read takes exactly what the matching write put.
 * Adding or reordering a field in one method without the other shifts every field after it. The
 * nested creator builds an empty alarm and passes it to Parcelables.readFromParcel to be filled.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPumpAlarm_EasyParcelParceler implements Parceler<GKPumpAlarm> {
    private static final GKPumpAlarmCreator CREATOR = new GKPumpAlarmCreator();

    @Override public void readFromParcel(GKPumpAlarm object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        // Each boolean travels as one byte, and only the byte value 1 reads back as true.
        object.softDeleted = parcel.readByte() == (byte) 1;
        object.updatedByClient = parcel.readByte() == (byte) 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging) parcel.readSerializable();
        // A presence byte comes before the date. With 1, a millisecond long follows and is turned
        // back into a Date. With 0, nothing more is read for this field and the field becomes
        // null.
        if (parcel.readByte() == 1) {
            long millis = parcel.readLong();
            object.pumpTimestamp = new Date(millis);
        } else {
            object.pumpTimestamp = null;
        }
        object.pumpGuid = parcel.readString();
        object.value = parcel.readString();
    }

    @Override public void writeToParcel(GKPumpAlarm object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte(object.softDeleted ? (byte) 1 : (byte) 0);
        parcel.writeByte(object.updatedByClient ? (byte) 1 : (byte) 0);
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        // The flag is written before the optional long so the reader knows whether to take one. A
        // null date therefore costs a single byte and no long.
        parcel.writeByte((byte) (object.pumpTimestamp != null ? 1 : 0));
        if (object.pumpTimestamp != null) {
            parcel.writeLong(object.pumpTimestamp.getTime());
        }
        parcel.writeString(object.pumpGuid);
        parcel.writeString(object.value);
    }

    @Override public Parcelable.Creator<GKPumpAlarm> getCreator() { return CREATOR; }

    private static class GKPumpAlarmCreator implements Parcelable.Creator<GKPumpAlarm> {
        @Override public GKPumpAlarm createFromParcel(Parcel parcel) {
            GKPumpAlarm object = new GKPumpAlarm();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override public GKPumpAlarm[] newArray(int size) { return new GKPumpAlarm[size]; }
    }
}
