/*
 * Writes and reads the base pump-object fields of a GKPumpObject in one fixed order: guid,
 * updatedAt, the two flags, syncTimestamp, logger, the optional pump timestamp and pumpGuid. The
 * read method must follow the write order exactly, because a Parcel matches values only by
 * position.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parceler;

public class GKPumpObject_EasyParcelParceler implements Parceler<GKPumpObject> {
    @Override public void readFromParcel(GKPumpObject object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        object.softDeleted = parcel.readByte() == (byte) 1;
        object.updatedByClient = parcel.readByte() == (byte) 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging) parcel.readSerializable();
        // A presence byte of 1 means a millisecond long follows. Any other value leaves the date
        // null and reads nothing more for it.
        if (parcel.readByte() == 1) {
            long millis = parcel.readLong();
            object.pumpTimestamp = new Date(millis);
        } else {
            object.pumpTimestamp = null;
        }
        object.pumpGuid = parcel.readString();
    }

    @Override public void writeToParcel(GKPumpObject object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte(object.softDeleted ? (byte) 1 : (byte) 0);
        parcel.writeByte(object.updatedByClient ? (byte) 1 : (byte) 0);
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        parcel.writeByte((byte) (object.pumpTimestamp != null ? 1 : 0));
        if (object.pumpTimestamp != null) {
            parcel.writeLong(object.pumpTimestamp.getTime());
        }
        parcel.writeString(object.pumpGuid);
    }

    /**
     * GKPumpObject is abstract, so this parceler offers no creator and returns null.
     */
    @Override public Parcelable.Creator<GKPumpObject> getCreator() { return null; }
}
