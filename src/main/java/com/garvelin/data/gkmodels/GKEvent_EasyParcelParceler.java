/*
 * Writes the GKObject fields and the event timestamp to a Parcel and reads them back, in the same
 * order, into an existing event.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parceler;

public class GKEvent_EasyParcelParceler implements Parceler<GKEvent> {

    @Override
    public void readFromParcel(GKEvent target, Parcel in) {
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        target.softDeleted = in.readByte() == 1;
        target.updatedByClient = in.readByte() == 1;
        target.syncTimestamp = in.readString();
        target.logger = (Logging) in.readSerializable();
        // The timestamp travels as a presence byte, followed by epoch milliseconds only when it is
        // set, so a null Date comes back as null.
        if (in.readByte() == 1) {
            long timestampGMTTime = in.readLong();
            target.timestampGMT = new Date(timestampGMTTime);
        } else {
            target.timestampGMT = null;
        }
    }

    @Override
    public void writeToParcel(GKEvent source, Parcel out, int flags) {
        out.writeString(source.guid);
        out.writeLong(source.updatedAt);
        out.writeByte((byte) (source.softDeleted ? 1 : 0));
        out.writeByte((byte) (source.updatedByClient ? 1 : 0));
        out.writeString(source.syncTimestamp);
        out.writeSerializable(source.logger);
        out.writeByte((byte) (source.timestampGMT != null ? 1 : 0));
        if (source.timestampGMT != null) {
            out.writeLong(source.timestampGMT.getTime());
        }
    }

    /**
     * GKEvent is abstract, so no creator could build an instance here and null is returned.
     */
    @Override
    public Parcelable.Creator<GKEvent> getCreator() {
        return null;
    }
}
