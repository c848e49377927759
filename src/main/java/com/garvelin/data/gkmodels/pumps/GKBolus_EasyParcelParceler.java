/*
 * Moves a GKBolus in and out of an Android Parcel. The record fields are written first, then the
 * bolus dose and calculator values, and the read method consumes them in the same order. Booleans
 * travel as bytes, the optional pump Date travels as a presence byte plus epoch millis, and logger
 * and type go through Java serialization. The nested creator fills a new GKBolus through
 * Parcelables.readFromParcel.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKBolus_EasyParcelParceler implements Parceler<GKBolus> {

    /**
     * Stateless creator shared by every getCreator call.
     */
    private static final GKBolusCreator CREATOR = new GKBolusCreator();

    @Override
    public void readFromParcel(GKBolus object, Parcel parcel) {
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        // Booleans are stored as one byte each; only the value 1 reads as true, and any other byte
        // reads as false.
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        // Read back through Java serialization, so the stored object must be a Logging or the cast
        // throws ClassCastException.
        object.logger = (Logging) parcel.readSerializable();
        // Presence flag: 1 means an epoch-millis long follows, 0 means the writer had null and no
        // long was written, so nothing more is read.
        if (parcel.readByte() == 1) {
            long _pumpTimestamp = parcel.readLong();
            object.pumpTimestamp = new Date(_pumpTimestamp);
        } else {
            object.pumpTimestamp = null;
        }
        object.pumpGuid = parcel.readString();
        object.insulinProgrammed = parcel.readFloat();
        object.insulinDelivered = parcel.readFloat();
        // bloodGlucoseInput, insulinSensitivityFactor and targetBloodGlucose are ints while their
        // neighbours are floats; each read type must match its write, or the bytes are misread as
        // the wrong type.
        object.bloodGlucoseInput = parcel.readInt();
        object.carbsInput = parcel.readFloat();
        object.insulinRecommendationForCorrection = parcel.readFloat();
        object.insulinRecommendationForCarbs = parcel.readFloat();
        object.insulinSensitivityFactor = parcel.readInt();
        object.carbsRatio = parcel.readFloat();
        object.totalInsulinRecommendation = parcel.readFloat();
        object.override = parcel.readFloat();
        object.targetBloodGlucose = parcel.readInt();
        object.insulinOnBoard = parcel.readFloat();
        // The enum travels as a Serializable, so a null type comes back as null.
        object.type = (GKBolus.Type) parcel.readSerializable();
    }

    /**
     * Must stay in step with readFromParcel: adding a field means writing and reading it at the
     * same position in both methods.
     */
    @Override
    public void writeToParcel(GKBolus object, Parcel dest, int flags) {
        dest.writeString(object.guid);
        dest.writeLong(object.updatedAt);
        dest.writeByte((byte) (object.softDeleted ? 1 : 0));
        dest.writeByte((byte) (object.updatedByClient ? 1 : 0));
        dest.writeString(object.syncTimestamp);
        dest.writeSerializable(object.logger);
        // Writes 1 plus getTime() for a present date, such as 1 then 1700000000000, or only 0 for
        // null.
        dest.writeByte((byte) (object.pumpTimestamp != null ? 1 : 0));
        if (object.pumpTimestamp != null) {
            dest.writeLong(object.pumpTimestamp.getTime());
        }
        dest.writeString(object.pumpGuid);
        dest.writeFloat(object.insulinProgrammed);
        dest.writeFloat(object.insulinDelivered);
        dest.writeInt(object.bloodGlucoseInput);
        dest.writeFloat(object.carbsInput);
        dest.writeFloat(object.insulinRecommendationForCorrection);
        dest.writeFloat(object.insulinRecommendationForCarbs);
        dest.writeInt(object.insulinSensitivityFactor);
        dest.writeFloat(object.carbsRatio);
        dest.writeFloat(object.totalInsulinRecommendation);
        dest.writeFloat(object.override);
        dest.writeInt(object.targetBloodGlucose);
        dest.writeFloat(object.insulinOnBoard);
        dest.writeSerializable(object.type);
    }

    @Override
    public Parcelable.Creator<GKBolus> getCreator() {
        return CREATOR;
    }

    /**
     * Creates a GKBolus by filling a new no-argument instance from the Parcel, and makes typed
     * arrays for Parcel array reads.
     */
    private static class GKBolusCreator implements Parcelable.Creator<GKBolus> {

        @Override
        public GKBolus createFromParcel(Parcel parcel) {
            GKBolus object = new GKBolus();
            Parcelables.readFromParcel(object, parcel);
            return object;
        }

        @Override
        public GKBolus[] newArray(int size) {
            return new GKBolus[size];
        }
    }
}
