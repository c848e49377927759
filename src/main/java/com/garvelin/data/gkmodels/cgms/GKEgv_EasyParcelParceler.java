/*
 * Moves a GKEgv through an Android Parcel by writing the inherited fields and then the reading
 * fields in one fixed order, and reading them back in that same order. A field added to one method
 * must therefore be added at the same position in the other. Booleans travel as one byte each, 1
 * for true and 0 for false. The reader treats any byte other than 1 as false.
 */
package com.garvelin.data.gkmodels.cgms;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.data.models.TrendArrow;
import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKEgv_EasyParcelParceler implements Parceler<GKEgv> {
    @Override public void writeToParcel(GKEgv input, Parcel parcel, int flags) {
        parcel.writeString(input.guid);
        parcel.writeLong(input.updatedAt);
        parcel.writeByte((byte) (input.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (input.updatedByClient ? 1 : 0));
        parcel.writeString(input.syncTimestamp);
        parcel.writeSerializable(input.logger);
        // Each date is preceded by a presence byte. A null systemTime writes 0 and no long, so the
        // reader sees 0, sets null and goes straight on to the displayTime flag.
        parcel.writeByte((byte) (input.systemTime != null ? 1 : 0));
        if (input.systemTime != null) {
            parcel.writeLong(input.systemTime.getTime());
        }
        parcel.writeByte((byte) (input.displayTime != null ? 1 : 0));
        if (input.displayTime != null) {
            parcel.writeLong(input.displayTime.getTime());
        }
        parcel.writeString(input.cgmGuid);
        parcel.writeInt(input.glucoseValue);
        // The trend arrow and the logger travel by Java serialization rather than as primitive
        // values.
        parcel.writeSerializable(input.trendArrow);
        parcel.writeByte((byte) (input.calculated ? 1 : 0));
        parcel.writeString(input.pumpGuid);
        parcel.writeString(input.cgmType);
    }

    @Override public void readFromParcel(GKEgv output, Parcel parcel) {
        output.guid = parcel.readString();
        output.updatedAt = parcel.readLong();
        output.softDeleted = parcel.readByte() == 1;
        output.updatedByClient = parcel.readByte() == 1;
        output.syncTimestamp = parcel.readString();
        output.logger = (Logging) parcel.readSerializable();
        // The presence byte must be read before the long, mirroring writeToParcel; skipping it
        // would shift every later field.
        if (parcel.readByte() == 1) {
            output.systemTime = new Date(parcel.readLong());
        } else {
            output.systemTime = null;
        }
        if (parcel.readByte() == 1) {
            output.displayTime = new Date(parcel.readLong());
        } else {
            output.displayTime = null;
        }
        output.cgmGuid = parcel.readString();
        output.glucoseValue = parcel.readInt();
        output.trendArrow = (TrendArrow) parcel.readSerializable();
        output.calculated = parcel.readByte() == 1;
        output.pumpGuid = parcel.readString();
        output.cgmType = parcel.readString();
    }

    @Override public Parcelable.Creator<GKEgv> getCreator() {
        return CREATOR;
    }

    /**
     * A single creator instance is shared by every getCreator call.
     */
    private static final GKEgvCreator CREATOR = new GKEgvCreator();

    private static class GKEgvCreator implements Parcelable.Creator<GKEgv> {
        @Override public GKEgv createFromParcel(Parcel source) {
            // The object starts from the no-argument constructor, then Parcelables.readFromParcel
            // fills its fields from the parcel.
            GKEgv result = new GKEgv();
            Parcelables.readFromParcel(result, source);
            return result;
        }

        @Override public GKEgv[] newArray(int size) {
            return new GKEgv[size];
        }
    }
}
