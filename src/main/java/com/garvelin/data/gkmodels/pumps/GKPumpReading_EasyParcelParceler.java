/*
 * Writes a GKPumpReading into an Android Parcel, reads it back, and supplies the creator that
 * builds a fresh reading and fills it from a parcel. readFromParcel must consume values in exactly
 * the order and form that writeToParcel produced them. Adding or moving a field therefore means
 * changing both methods together.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKPumpReading_EasyParcelParceler implements Parceler<GKPumpReading> {
    private static final GKPumpReadingCreator CREATOR = new GKPumpReadingCreator();

    @Override
    public void readFromParcel(GKPumpReading o, Parcel p) {
        o.guid = p.readString();
        o.updatedAt = p.readLong();
        // Booleans travel as one byte, 1 for true and 0 for false.
        o.softDeleted = p.readByte() == 1;
        o.updatedByClient = p.readByte() == 1;
        o.syncTimestamp = p.readString();
        o.logger = (Logging) p.readSerializable();
        // A presence byte precedes the timestamp: 1 is followed by its epoch milliseconds, and 0
        // by nothing, which reads back as null.
        o.pumpTimestamp = p.readByte() == 1 ? new Date(p.readLong()) : null;
        o.pumpGuid = p.readString();
        // The enums are written as Serializable objects, so a null enum survives the round trip.
        o.mealTag = (GKPumpReading.MealTag) p.readSerializable();
        o.mealTagSource = (GKPumpReading.MealTagSource) p.readSerializable();
        o.value = p.readInt();
        o.type = (GKPumpReading.Type) p.readSerializable();
    }

    @Override
    public void writeToParcel(GKPumpReading o, Parcel p, int i) {
        p.writeString(o.guid);
        p.writeLong(o.updatedAt);
        p.writeByte((byte) (o.softDeleted ? 1 : 0));
        p.writeByte((byte) (o.updatedByClient ? 1 : 0));
        p.writeString(o.syncTimestamp);
        p.writeSerializable(o.logger);
        p.writeByte((byte) (o.pumpTimestamp != null ? 1 : 0));
        if (o.pumpTimestamp != null) {
            p.writeLong(o.pumpTimestamp.getTime());
        }
        p.writeString(o.pumpGuid);
        p.writeSerializable(o.mealTag);
        p.writeSerializable(o.mealTagSource);
        p.writeInt(o.value);
        p.writeSerializable(o.type);
    }

    @Override
    public Parcelable.Creator<GKPumpReading> getCreator() {
        return CREATOR;
    }

    private static class GKPumpReadingCreator implements Parcelable.Creator<GKPumpReading> {
        public GKPumpReading createFromParcel(Parcel p) {
            // Starts from the no-argument constructor and lets Parcelables.readFromParcel fill the
            // fields.
            GKPumpReading o = new GKPumpReading();
            Parcelables.readFromParcel(o, p);
            return o;
        }

        public GKPumpReading[] newArray(int size) {
            return new GKPumpReading[size];
        }
    }
}
