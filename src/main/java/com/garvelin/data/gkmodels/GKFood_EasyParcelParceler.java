/*
 * Copies every GKFood field into an Android Parcel and restores it from one, in a single fixed
 * order that both directions must share, since a Parcel is read back by position and not by name.
 * Strings, longs and the serializable logger are written directly. Booleans become one byte each,
 * and each nullable boxed number and the Date get a presence byte before the value. The nested
 * creator makes an empty GKFood and hands it, with the parcel, to the EasyParcel helper to be
 * filled.
 */
package com.garvelin.data.gkmodels;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

/**
 * This is a generated Parceler implementation of the model.
 * It is based on the @EasyParcel annotation in the model class,
 * and it'll be picked up by the EasyParcel solution on the model.
 */
public class GKFood_EasyParcelParceler implements Parceler<GKFood> {
    /**
     * A single stateless creator is shared by every call to getCreator.
     */
    private static final GKFoodCreator CREATOR = new GKFoodCreator();

    @Override
    public void readFromParcel(GKFood object, Parcel parcel) {
        // Each read here must match the write at the same position in writeToParcel; reordering,
        // adding or dropping one field on only one side shifts every later read onto the wrong
        // bytes.
        object.guid = parcel.readString();
        object.updatedAt = parcel.readLong();
        // Only a byte equal to 1 gives true; writeToParcel writes 1 or 0.
        object.softDeleted = parcel.readByte() == 1;
        object.updatedByClient = parcel.readByte() == 1;
        object.syncTimestamp = parcel.readString();
        // The logger goes through Java serialization, so its class must stay Serializable for both
        // sides to work.
        object.logger = (Logging)parcel.readSerializable();
        // A presence byte of 1 means a long of epoch milliseconds follows; 0 means nothing follows
        // and the field is left null.
        if (parcel.readByte() == 1) {
            long time = parcel.readLong();
            object.timestampGMT = new Date(time);
        } else {
            object.timestampGMT = null;
        }
        if (parcel.readByte() == 1) {
            object.carbs = parcel.readFloat();
        } else {
            object.carbs = null;
        }
        if (parcel.readByte() == 1) {
            object.calories = parcel.readFloat();
        } else {
            object.calories = null;
        }
        if (parcel.readByte() == 1) {
            object.fat = parcel.readFloat();
        } else {
            object.fat = null;
        }
        if (parcel.readByte() == 1) {
            object.protein = parcel.readFloat();
        } else {
            object.protein = null;
        }
        object.name = parcel.readString();
        object.brand = parcel.readString();
        // Loads the meter with GKMeter's class loader so its nested Parcelable can be recreated.
        object.meter = parcel.readParcelable(GKMeter.class.getClassLoader());
        object.manuallyEnteredText = parcel.readByte() == 1;
        // numberOfServings is the only optional value stored as an int; the other optional numbers
        // are floats.
        if (parcel.readByte() == 1) {
            object.numberOfServings = parcel.readInt();
        } else {
            object.numberOfServings = null;
        }
        if (parcel.readByte() == 1) {
            object.servingQuantity = parcel.readFloat();
        } else {
            object.servingQuantity = null;
        }
        object.servingUnit = parcel.readString();
        object.imageUrl = parcel.readString();
        object.source = parcel.readString();
        object.externalId = parcel.readString();
        object.locale = parcel.readString();
    }

    @Override
    public void writeToParcel(GKFood object, Parcel parcel, int i) {
        parcel.writeString(object.guid);
        parcel.writeLong(object.updatedAt);
        parcel.writeByte((byte) (object.softDeleted ? 1 : 0));
        parcel.writeByte((byte) (object.updatedByClient ? 1 : 0));
        parcel.writeString(object.syncTimestamp);
        parcel.writeSerializable(object.logger);
        // Each optional value writes a marker byte and only writes its payload when it is present:
        // a null carbs adds the single byte 0, while carbs of 12.5 adds 1 followed by the float
        // 12.5.
        parcel.writeByte((byte) (object.timestampGMT != null ? 1 : 0));
        if (object.timestampGMT != null) {
            parcel.writeLong(object.timestampGMT.getTime());
        }
        parcel.writeByte((byte) (object.carbs != null ? 1 : 0));
        if (object.carbs != null) {
            parcel.writeFloat(object.carbs);
        }
        parcel.writeByte((byte) (object.calories != null ? 1 : 0));
        if (object.calories != null) {
            parcel.writeFloat(object.calories);
        }
        parcel.writeByte((byte) (object.fat != null ? 1 : 0));
        if (object.fat != null) {
            parcel.writeFloat(object.fat);
        }
        parcel.writeByte((byte) (object.protein != null ? 1 : 0));
        if (object.protein != null) {
            parcel.writeFloat(object.protein);
        }
        parcel.writeString(object.name);
        parcel.writeString(object.brand);
        // The Parcelable flags received by this method are passed on to the nested meter.
        parcel.writeParcelable(object.meter, i);
        parcel.writeByte((byte) (object.manuallyEnteredText ? 1 : 0));
        parcel.writeByte((byte) (object.numberOfServings != null ? 1 : 0));
        if (object.numberOfServings != null) {
            parcel.writeInt(object.numberOfServings);
        }
        parcel.writeByte((byte) (object.servingQuantity != null ? 1 : 0));
        if (object.servingQuantity != null) {
            parcel.writeFloat(object.servingQuantity);
        }
        parcel.writeString(object.servingUnit);
        parcel.writeString(object.imageUrl);
        parcel.writeString(object.source);
        parcel.writeString(object.externalId);
        parcel.writeString(object.locale);
    }

    @Override
    public Parcelable.Creator<GKFood> getCreator() {
        return CREATOR;
    }

    private static class GKFoodCreator implements Parcelable.Creator<GKFood> {
        @Override
        public GKFood createFromParcel(Parcel parcel) {
            // The model needs a no-argument constructor, because it is built empty and only then
            // filled from the parcel.
            GKFood instance = new GKFood();
            Parcelables.readFromParcel(instance, parcel);
            return instance;
        }

        @Override
        public GKFood[] newArray(int size) {
            // The array has the requested length with every slot null.
            return new GKFood[size];
        }
    }
}
