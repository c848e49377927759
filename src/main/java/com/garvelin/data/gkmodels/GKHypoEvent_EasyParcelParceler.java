/*
 * Writes a GKHypoEvent to an Android Parcel and reads it back in one fixed field order, so a
 * parcelled event can be rebuilt field for field. writeToParcel and readFromParcel walk the same
 * sequence: the shared base fields, the timestamp, the readings, the three nullable Long values,
 * then the eight comment strings. Each nullable value is preceded by a one-byte presence flag. The
 * nested creator builds an empty event and fills it from the parcel.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKHypoEvent_EasyParcelParceler implements Parceler<GKHypoEvent> {

    /**
     * A single creator instance with no fields, returned by every call to getCreator.
     */
    private static final GKHypoEventCreator CREATOR = new GKHypoEventCreator();

    /**
     * Reads values in exactly the order writeToParcel wrote them; Parcel reads are positional, so
     * any mismatch shifts every later read onto the wrong bytes.
     */
    public void readFromParcel(GKHypoEvent object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        // A flag byte counts as true only when it is exactly 1; 0 or any other value reads as
        // false.
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        object.logger = (Logging) parcel.readSerializable();
        // Presence flag for the date: 1 means epoch milliseconds follow, 0 means nothing follows
        // and the field becomes null.
        if (parcel.readByte() == 1) {
            long temp = parcel.readLong();
            object.timestampGMT = new Date(temp);
        } else {
            object.timestampGMT = null;
        }
        object.readings = parcel.readSerializable();
        // Each of the three nullable Long values uses the same flag-then-value layout, e.g.
        // symptoms of 5 arrives as byte 1 then long 5, while a null one arrives as byte 0 alone.
        if (parcel.readByte() == 1) {
            object.symptoms = Long.valueOf(parcel.readLong());
        } else {
            object.symptoms = null;
        }
        if (parcel.readByte() == 1) {
            object.causes = Long.valueOf(parcel.readLong());
        } else {
            object.causes = null;
        }
        if (parcel.readByte() == 1) {
            object.treatments = Long.valueOf(parcel.readLong());
        } else {
            object.treatments = null;
        }
        // The eight comment strings come last, one readString each, matching the eight writeString
        // calls at the end of writeToParcel.
        object.symptomsComment = parcel.readString();
        object.causesComment = parcel.readString();
        object.treatmentsComment = parcel.readString();
        object.requiredAssistanceComment = parcel.readString();
        object.juiceComment = parcel.readString();
        object.foodComment = parcel.readString();
        object.glucoseTabletComment = parcel.readString();
        object.glucoseGelComment = parcel.readString();
    }

    /**
     * Produces the layout readFromParcel expects; adding a field means adding it at the same
     * position in both methods.
     */
    public void writeToParcel(GKHypoEvent object, Parcel parcel, int flags) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte((byte) (object.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (object.updatedByClient ? 1 : 0));
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        // The flag byte is written even when the value is absent, so the reader always finds it
        // before deciding whether a long follows.
        parcel.writeByte((byte) (object.timestampGMT != null ? 1 : 0));
        if (object.timestampGMT != null) {
            parcel.writeLong(object.timestampGMT.getTime());
        }
        parcel.writeSerializable(object.readings);
        parcel.writeByte((byte) (object.symptoms != null ? 1 : 0));
        if (object.symptoms != null) {
            parcel.writeLong(object.symptoms);
        }
        parcel.writeByte((byte) (object.causes != null ? 1 : 0));
        if (object.causes != null) {
            parcel.writeLong(object.causes);
        }
        parcel.writeByte((byte) (object.treatments != null ? 1 : 0));
        if (object.treatments != null) {
            parcel.writeLong(object.treatments);
        }
        parcel.writeString(object.symptomsComment);
        parcel.writeString(object.causesComment);
        parcel.writeString(object.treatmentsComment);
        parcel.writeString(object.requiredAssistanceComment);
        parcel.writeString(object.juiceComment);
        parcel.writeString(object.foodComment);
        parcel.writeString(object.glucoseTabletComment);
        parcel.writeString(object.glucoseGelComment);
    }

    @Override
    public Parcelable.Creator<GKHypoEvent> getCreator() {
        return CREATOR;
    }

    private static class GKHypoEventCreator implements Parcelable.Creator<GKHypoEvent> {

        /**
         * Creates a blank event with the no-argument constructor, then fills it through
         * Parcelables.readFromParcel.
         */
        public GKHypoEvent createFromParcel(Parcel parcel) {
            GKHypoEvent object = new GKHypoEvent();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        /**
         * Returns an array whose slots all start null.
         */
        public GKHypoEvent[] newArray(int size) {
            return new GKHypoEvent[size];
        }
    }
}
