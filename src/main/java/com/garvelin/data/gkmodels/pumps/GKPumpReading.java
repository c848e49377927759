/*
 * Models a reading whose value is classed against glucose limits from GKPreferences. It is stored
 * as an ORMLite row in pump_readings, passed as a Parcelable, and sent as JSON through
 * GKPumpReadingGson. The three enums are stored as ordinals in the database but travel as
 * lowercase strings in JSON, converted by their fromString and toString pairs. toGson and the Gson
 * constructor first hand the shared pump fields to GKPumpObject, then handle this class's four
 * fields. getBgRange, isUsedInStatistics and isUsedInHypoDetection classify the reading from
 * value, mealTag, type and softDeleted.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.models.BgRange;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@SuppressWarnings("unused")
@DatabaseTable(tableName = GKPumpReading.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKPumpReading extends GKPumpObject implements GKReadingEntry {

    public static final String TABLE_NAME = "pump_readings";
    public static final String MEAL_TAG_JSON_NAME = "mealTag";
    public static final String MEAL_TAG_SOURCE_JSON_NAME = "mealTagSource";
    public static final String VALUE_JSON_NAME = "value";
    public static final String TYPE_JSON_NAME = "type";

    /**
     * Stored with ENUM_INTEGER, so the column holds the constant's ordinal: NONE 0, BEFORE 1,
     * AFTER 2. Reordering the constants changes the meaning of stored rows and of the numbers
     * getBgRange compares against.
     */
    @DatabaseField(columnName = "mealTag", canBeNull = false, dataType = DataType.ENUM_INTEGER)
    public MealTag mealTag;

    /**
     * Nullable. A null source is treated like METER by isMeterMealTag, and fromGson sets METER
     * when the JSON omits the field.
     */
    @DatabaseField(columnName = "mealTagSource", canBeNull = true, dataType = DataType.ENUM_INTEGER)
    public MealTagSource mealTagSource;

    @DatabaseField(columnName = "value", canBeNull = false)
    public int value;

    /**
     * Also stored as an ordinal (MANUAL 0, PUMP 1). MANUAL readings are kept out of statistics and
     * hypo detection.
     */
    @DatabaseField(columnName = "type", canBeNull = false, dataType = DataType.ENUM_INTEGER)
    public Type type;

    public GKPumpReading() {}

    public enum MealTag {NONE, BEFORE, AFTER;

        private static final String NONE_STRING = "none";
        private static final String BEFORE_STRING = "before";
        private static final String AFTER_STRING = "after";

        /**
         * Maps the JSON spelling back to a constant, and an unrecognised string gives null. A null
         * argument throws NullPointerException, because a switch on a null String throws; the
         * other two enums' fromString behave the same way.
         */
        public static MealTag fromString(String repr) {
            switch (repr) {
                case NONE_STRING:
                    return MealTag.NONE;
                case BEFORE_STRING:
                    return MealTag.BEFORE;
                case AFTER_STRING:
                    return MealTag.AFTER;
            }

            return null;
        }

        @Override
        public String toString() {
            // Produces the lowercase spelling that fromString accepts, so the two round-trip. The
            // empty-string fallback is what getGsonFields would turn into a JSON null.
            switch (this) {
                case NONE:
                    return NONE_STRING;
                case BEFORE:
                    return BEFORE_STRING;
                case AFTER:
                    return AFTER_STRING;
            }
            return "";
        }
    }

    public enum MealTagSource {METER, USER;

        private static final String METER_STRING = "meter";
        private static final String USER_STRING = "user";

        public static MealTagSource fromString(String repr) {
            switch (repr) {
                case METER_STRING:
                    return MealTagSource.METER;
                case USER_STRING:
                    return MealTagSource.USER;
            }

            return null;
        }

        @Override
        public String toString() {
            switch (this) {
                case METER:
                    return METER_STRING;
                case USER:
                    return USER_STRING;
            }
            return "";
        }
    }

    public enum Type {MANUAL, PUMP;

        private static final String MANUAL_STRING = "manual";
        private static final String PUMP_STRING = "pump";

        public static Type fromString(String repr) {
            switch (repr) {
                case MANUAL_STRING:
                    return Type.MANUAL;
                case PUMP_STRING:
                    return Type.PUMP;
            }

            return null;
        }

        @Override
        public String toString() {
            switch (this) {
                case MANUAL:
                    return MANUAL_STRING;
                case PUMP:
                    return PUMP_STRING;
            }

            return "";
        }
    }

    public int getBgValue() {
        return value;
    }

    /**
     * Returns the ordinal, so it throws if mealTag is null. getBgRange relies on 1 meaning BEFORE
     * and on 0 or 2 meaning NONE or AFTER.
     */
    public int getMealTag() {
        return mealTag.ordinal();
    }

    private boolean isMeterMealTag() {
        return mealTagSource == null || mealTagSource == MealTagSource.METER;
    }

    /**
     * getMeterMealTag and getUserMealTag split the same tag by source: one returns the ordinal and
     * the other returns 0, the NONE ordinal. Example: AFTER with source USER gives meter 0 and
     * user 2, while AFTER with a null source gives meter 2 and user 0.
     */
    public int getMeterMealTag() {
        return isMeterMealTag() ? mealTag.ordinal() : 0;
    }

    public int getUserMealTag() {
        return isMeterMealTag() ? 0 : mealTag.ordinal();
    }

    @Override
    public boolean isCgmReading() {
        return false;
    }

    @Override
    public boolean isUsedInHypoDetection() {
        // Counts only positive values strictly below GKReading.HYPO_VALUE, so a value of 0 or one
        // equal to HYPO_VALUE is excluded. Soft-deleted and MANUAL readings are excluded too.
        return (getBgValue() < GKReading.HYPO_VALUE && getBgValue() > 0) && !softDeleted && type != Type.MANUAL;
    }

    @Override
    public BgRange getBgRange(GKPreferences preferences) {
        int bgValue = getBgValue();
        int mealTag = getMealTag();
        // The checks run in order, so a value below normalGlucoseMin is LO whatever its tag.
        // Example with normalGlucoseMin 70, beforeMealNormalGlucoseMax 130,
        // afterMealNormalGlucoseMax 180 and value 150: tagged BEFORE, it fails the 130 test, and
        // tag 1 does not match the after branch, so it falls to HI; tagged NONE or AFTER, it
        // passes the 180 test and is IN_RANGE.
        if (!isUsedInStatistics()) {
            return BgRange.NONE;
        } else if (bgValue < preferences.normalGlucoseMin) {
            return BgRange.LO;
        } else if (bgValue <= preferences.beforeMealNormalGlucoseMax  && mealTag == 1) {
            return BgRange.IN_RANGE;
        } else if (bgValue <= preferences.afterMealNormalGlucoseMax && (mealTag == 2 || mealTag == 0)) {
            return BgRange.IN_RANGE;
        }
        return BgRange.HI;
    }

    @Override
    public boolean isUsedInStatistics() {
        // A null type is not MANUAL, so such a reading counts as used.
        return type != Type.MANUAL;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getSyncTimestamp() {
        return syncTimestamp;
    }

    @Override
    public JsonElement getJsonElement(Context ctx) {
        // Builds the JSON tree from the Gson mirror, so the field names follow its @SerializedName
        // keys.
        GKPumpReadingGson gkPumpReadingGson = toGson(ctx);
        return new Gson().toJsonTree(gkPumpReadingGson, GKPumpReadingGson.class);
    }

    @Override
    public Date getTimestamp() {
        return pumpTimestamp;
    }

    /**
     * Android requires this field for Parcelable, and Parcelables supplies the creator for this
     * class.
     */
    public static final Parcelable.Creator<GKPumpReading> CREATOR = Parcelables.getCreator(GKPumpReading.class);

    /***** GKPump conversion *****/

    private class GKPumpReadingErrorGson extends GKPumpObjectErrorGson {

        @SerializedName(MEAL_TAG_JSON_NAME)
        public String mealTag;

        @SerializedName(MEAL_TAG_SOURCE_JSON_NAME)
        public String mealTagSource;

        @SerializedName(VALUE_JSON_NAME)
        public String value;

        @SerializedName(TYPE_JSON_NAME)
        public String type;

    }

    /**
     * A non-static inner class, so each instance needs an enclosing GKPumpReading. The enums are
     * carried as their string forms and value as a plain int.
     */
    public class GKPumpReadingGson extends GKPumpObjectGson implements Gsonable<GKPumpReading> {

        @SerializedName(MEAL_TAG_JSON_NAME)
        public String mealTag;

        @SerializedName(MEAL_TAG_SOURCE_JSON_NAME)
        public String mealTagSource;

        @SerializedName(VALUE_JSON_NAME)
        public int value;

        @SerializedName(TYPE_JSON_NAME)
        public String type;
    }

    /**
     * Builds a reading entirely from its JSON mirror; fromGson decides how missing or unknown
     * strings are handled.
     */
    public GKPumpReading(GKPumpReadingGson gkPumpReading) {
        fromGson(gkPumpReading);
    }


    @Override
    public GKPumpReadingGson toGson(Context ctx) {
        GKPumpReadingGson gkPumpReadingGson = new GKPumpReadingGson();
        // getGsonFields fills and returns the same instance, so the reassignment keeps the object
        // just created.
        gkPumpReadingGson = getGsonFields(ctx, gkPumpReadingGson);
        return gkPumpReadingGson;
    }


    public void fromGson(GKPumpReadingGson gkPumpReadingGson) {
        // Parent fields are filled first. mealTag and type must then be non-null strings, because
        // fromString switches on them.
        super.fromGson(gkPumpReadingGson);
        mealTag = MealTag.fromString(gkPumpReadingGson.mealTag);
        // A missing source defaults to METER rather than null, but an unrecognised one still
        // becomes null.
        mealTagSource = gkPumpReadingGson.mealTagSource == null ? MealTagSource.METER :
                MealTagSource.fromString((gkPumpReadingGson.mealTagSource));
        value = gkPumpReadingGson.value;
        type = Type.fromString(gkPumpReadingGson.type);
    }

    private GKPumpReadingGson getGsonFields(Context ctx, GKPumpReadingGson gkPumpReadingGson) {
        // Shared fields come from GKPumpObject first. mealTag and type must be non-null here since
        // toString is called on them, while a null mealTagSource becomes a JSON null.
        super.getGsonFields(ctx, gkPumpReadingGson);
        gkPumpReadingGson.mealTag = !mealTag.toString().isEmpty() ?
                mealTag.toString() :
                null;
        gkPumpReadingGson.mealTagSource = mealTagSource != null && !mealTagSource.toString().isEmpty() ?
                mealTagSource.toString() :
                null;
        gkPumpReadingGson.value = value;
        gkPumpReadingGson.type = !type.toString().isEmpty() ?
                type.toString() :
                null;
        return gkPumpReadingGson;
    }
}
