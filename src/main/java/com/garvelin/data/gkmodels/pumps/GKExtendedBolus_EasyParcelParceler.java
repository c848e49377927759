/*
 * Converts a GKExtendedBolus to and from an Android Parcel one field at a time. A Parcel is a
 * positional stream, so writeToParcel and readFromParcel must handle the same fields in the same
 * order with the same types. The three nullable fields are pumpTimestamp, initialDelivery and
 * extendedDelivery. Each of them is preceded by a presence byte. The nested creator makes an empty
 * bolus and hands it to Parcelables.readFromParcel to fill in.
 */
package com.garvelin.data.gkmodels.pumps;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKExtendedBolus_EasyParcelParceler implements Parceler<GKExtendedBolus> {

    /**
     * One creator instance is shared by every call to getCreator.
     */
    private static final GKExtendedBolusCreator CREATOR = new GKExtendedBolusCreator();

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding, removing or reordering
     * a field on only one side shifts every later read onto the wrong bytes.
     */
    @Override
    public void readFromParcel(GKExtendedBolus target, Parcel in) {
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        // Booleans travel as single bytes. Only the value 1 reads back as true, and any other byte
        // gives false.
        target.softDeleted = in.readByte() == 1;
        target.updatedByClient = in.readByte() == 1;
        target.syncTimestamp = in.readString();
        target.logger = (Logging) in.readSerializable();
        // A presence byte of 1 means an epoch-millisecond long follows. Any other value means
        // nothing follows and the date is null, so no long is consumed.
        if (in.readByte() == 1) {
            long rawDate_pumpTimestamp = in.readLong();
            target.pumpTimestamp = new Date(rawDate_pumpTimestamp);
        } else {
            target.pumpTimestamp = null;
        }
        target.pumpGuid = in.readString();
        target.insulinProgrammed = in.readFloat();
        target.insulinDelivered = in.readFloat();
        target.bloodGlucoseInput = in.readInt();
        target.carbsInput = in.readFloat();
        target.insulinRecommendationForCorrection = in.readFloat();
        target.insulinRecommendationForCarbs = in.readFloat();
        target.insulinSensitivityFactor = in.readInt();
        target.carbsRatio = in.readFloat();
        target.totalInsulinRecommendation = in.readFloat();
        target.override = in.readFloat();
        target.targetBloodGlucose = in.readInt();
        target.insulinOnBoard = in.readFloat();
        target.type = (GKBolus.Type) in.readSerializable();
        // initialDelivery and extendedDelivery use the same flag-then-value layout as
        // pumpTimestamp, but the value is a float.
        if (in.readByte() == 1) {
            target.initialDelivery = in.readFloat();
        } else {
            target.initialDelivery = null;
        }
        if (in.readByte() == 1) {
            target.extendedDelivery = in.readFloat();
        } else {
            target.extendedDelivery = null;
        }
        target.extendedBolusSplit = in.readInt();
        target.extendedBolusDuration = in.readFloat();
    }

    /**
     * Writes the mirror image of readFromParcel. The flags argument is not used.
     */
    @Override
    public void writeToParcel(GKExtendedBolus source, Parcel dest, int flags) {
        dest.writeString(source.guid);
        dest.writeLong(source.updatedAt);
        dest.writeByte((byte) (source.softDeleted ? 1 : 0));
        dest.writeByte((byte) (source.updatedByClient ? 1 : 0));
        dest.writeString(source.syncTimestamp);
        dest.writeSerializable(source.logger);
        // The flag is written before the optional value so the reader knows whether to consume a
        // long. For example, a null timestamp writes only the byte 0, and a set one writes 1
        // followed by getTime().
        dest.writeByte((byte) (source.pumpTimestamp != null ? 1 : 0));
        if (source.pumpTimestamp != null) {
            dest.writeLong(source.pumpTimestamp.getTime());
        }
        dest.writeString(source.pumpGuid);
        dest.writeFloat(source.insulinProgrammed);
        dest.writeFloat(source.insulinDelivered);
        dest.writeInt(source.bloodGlucoseInput);
        dest.writeFloat(source.carbsInput);
        dest.writeFloat(source.insulinRecommendationForCorrection);
        dest.writeFloat(source.insulinRecommendationForCarbs);
        dest.writeInt(source.insulinSensitivityFactor);
        dest.writeFloat(source.carbsRatio);
        dest.writeFloat(source.totalInsulinRecommendation);
        dest.writeFloat(source.override);
        dest.writeInt(source.targetBloodGlucose);
        dest.writeFloat(source.insulinOnBoard);
        dest.writeSerializable(source.type);
        dest.writeByte((byte) (source.initialDelivery != null ? 1 : 0));
        if (source.initialDelivery != null) {
            // The boxed float is unboxed only inside the null check. A null field therefore costs
            // just the 0 flag byte.
            dest.writeFloat(source.initialDelivery);
        }
        dest.writeByte((byte) (source.extendedDelivery != null ? 1 : 0));
        if (source.extendedDelivery != null) {
            dest.writeFloat(source.extendedDelivery);
        }
        dest.writeInt(source.extendedBolusSplit);
        dest.writeFloat(source.extendedBolusDuration);
    }

    @Override
    public Parcelable.Creator<GKExtendedBolus> getCreator() {
        return CREATOR;
    }

    /**
     * The framework creator builds a fresh GKExtendedBolus with its no-arg constructor, then fills
     * it from the parcel.
     */
    private static class GKExtendedBolusCreator implements Parcelable.Creator<GKExtendedBolus> {
        @Override
        public GKExtendedBolus createFromParcel(Parcel source) {
            GKExtendedBolus target = new GKExtendedBolus();
            Parcelables.readFromParcel(target, source);
            return target;
        }

        @Override
        public GKExtendedBolus[] newArray(int size) {
            return new GKExtendedBolus[size];
        }
    }
}
