/*
 * Writes a GKValidicNutrition to an Android Parcel and reads it back. The reader must take values
 * in the exact order the writer put them: base event fields, then Validic fields, then seven
 * nullable measures, then the meal string. The timestamp and each Float measure are preceded by a
 * presence byte (1 present, 0 null), so a null survives the trip instead of becoming zero. Strings
 * and the long are written directly. The nested creator starts from an empty entity and fills it
 * through the library's readFromParcel.
 */
package com.garvelin.data.gkmodels.validic;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvelin.util.Logging;

import java.util.Date;

import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.Parceler;

public class GKValidicNutrition_EasyParcelParceler implements Parceler<GKValidicNutrition> {
    private static final GKValidicNutritionCreator CREATOR = new GKValidicNutritionCreator();

    @Override
    public void readFromParcel(GKValidicNutrition target, Parcel in) {
        target.guid = in.readString();
        target.updatedAt = in.readLong();
        // A boolean is one byte; any value other than 1 reads back as false.
        target.softDeleted = in.readByte() == (byte) 1;
        target.updatedByClient = in.readByte() == (byte) 1;
        target.syncTimestamp = in.readString();
        // The logger is carried by Java serialization and cast back to Logging on read.
        target.logger = (Logging) in.readSerializable();
        // A 1 here means a long of epoch milliseconds follows; 0 means the timestamp was null and
        // nothing else was written for it.
        if (in.readByte() == (byte) 1) {
            target.timestampGMT = new Date(in.readLong());
        } else {
            target.timestampGMT = null;
        }
        target.fromValidic = in.readByte() == (byte) 1;
        target.utcOffset = in.readString();
        target.source = in.readString();
        target.data = in.readString();
        // Every measure repeats the flag-then-value pattern: fat 12.5 is written as byte 1 then
        // the float 12.5, while a null fat is written as byte 0 with no float and read back as
        // null.
        if (in.readByte() == (byte) 1) {
            target.calories = in.readFloat();
        } else {
            target.calories = null;
        }
        if (in.readByte() == (byte) 1) {
            target.carbohydrates = in.readFloat();
        } else {
            target.carbohydrates = null;
        }
        if (in.readByte() == (byte) 1) {
            target.fat = in.readFloat();
        } else {
            target.fat = null;
        }
        if (in.readByte() == (byte) 1) {
            target.fiber = in.readFloat();
        } else {
            target.fiber = null;
        }
        if (in.readByte() == (byte) 1) {
            target.protein = in.readFloat();
        } else {
            target.protein = null;
        }
        if (in.readByte() == (byte) 1) {
            target.sodium = in.readFloat();
        } else {
            target.sodium = null;
        }
        if (in.readByte() == (byte) 1) {
            target.water = in.readFloat();
        } else {
            target.water = null;
        }
        // Read last because it is written last; moving either side breaks the other.
        target.meal = in.readString();
    }

    @Override
    public void writeToParcel(GKValidicNutrition target, Parcel dest, int flags) {
        dest.writeString(target.guid);
        dest.writeLong(target.updatedAt);
        dest.writeByte((byte) (target.softDeleted ? 1 : 0));
        dest.writeByte((byte) (target.updatedByClient ? 1 : 0));
        dest.writeString(target.syncTimestamp);
        dest.writeSerializable(target.logger);
        // The presence flag is written first, so the reader knows whether to read a long next.
        dest.writeByte((byte) (target.timestampGMT != null ? 1 : 0));
        if (target.timestampGMT != null) {
            dest.writeLong(target.timestampGMT.getTime());
        }
        dest.writeByte((byte) (target.fromValidic ? 1 : 0));
        dest.writeString(target.utcOffset);
        dest.writeString(target.source);
        dest.writeString(target.data);
        // The flag is always written, even for null, so the byte sequence stays aligned with what
        // readFromParcel expects.
        dest.writeByte((byte) (target.calories != null ? 1 : 0));
        if (target.calories != null) {
            dest.writeFloat(target.calories);
        }
        dest.writeByte((byte) (target.carbohydrates != null ? 1 : 0));
        if (target.carbohydrates != null) {
            dest.writeFloat(target.carbohydrates);
        }
        dest.writeByte((byte) (target.fat != null ? 1 : 0));
        if (target.fat != null) {
            dest.writeFloat(target.fat);
        }
        dest.writeByte((byte) (target.fiber != null ? 1 : 0));
        if (target.fiber != null) {
            dest.writeFloat(target.fiber);
        }
        dest.writeByte((byte) (target.protein != null ? 1 : 0));
        if (target.protein != null) {
            dest.writeFloat(target.protein);
        }
        dest.writeByte((byte) (target.sodium != null ? 1 : 0));
        if (target.sodium != null) {
            dest.writeFloat(target.sodium);
        }
        dest.writeByte((byte) (target.water != null ? 1 : 0));
        if (target.water != null) {
            dest.writeFloat(target.water);
        }
        // The meal is written as a plain string with no flag, so null is handled by the Parcel
        // string encoding itself.
        dest.writeString(target.meal);
    }

    @Override
    public Parcelable.Creator<GKValidicNutrition> getCreator() {
        return CREATOR;
    }

    /**
     * Builds an empty entity with the no-argument constructor and lets the library populate it
     * from the parcel.
     */
    private static class GKValidicNutritionCreator implements Parcelable.Creator<GKValidicNutrition> {
        @Override
        public GKValidicNutrition createFromParcel(Parcel source) {
            GKValidicNutrition target = new GKValidicNutrition();
            Parcelables.readFromParcel(target, source);
            return target;
        }

        @Override
        public GKValidicNutrition[] newArray(int size) {
            return new GKValidicNutrition[size];
        }
    }
}
