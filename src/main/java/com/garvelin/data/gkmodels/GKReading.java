/*
 * Models one blood-glucose reading in three forms: an ORMLite row in the meterreadings table, an
 * Android Parcelable, and a JSON payload built through the inner GKReadingGson class. The row
 * holds the raw value, a meal tag from the user and one from the meter, an optional detailed tag,
 * a meter index, a time offset and a foreign link to a GKMeter. Outgoing JSON is produced by
 * getGsonFields filling a GKReadingGson. Incoming JSON goes through the GKReadingGson constructor,
 * which looks the meter up in a GKMeterForeignKeyUpdateCache. Range classification and the debug
 * label both go through getMealTag, where a meter tag overrides the user tag.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.database.GKMeterForeignKeyUpdateCache;
import com.garvelin.data.models.BgRange;
import com.garvelin.util.ConversionUtil;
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

@DatabaseTable(tableName = GKReading.TABLE_NAME)
@EasyCopy @EasyParcel
public class GKReading extends GKEvent implements GKReadingEntry {

    /**
     * Each constant carries the string used in JSON, while the database column stores the enum
     * name (ENUM_STRING). THREE_AM is therefore stored as "THREE_AM" but sent as "3am".
     */
    public enum DetailedTag {
        THREE_AM("3am"),
        BEFORE_BREAKFAST("before_breakfast"),
        AFTER_BREAKFAST("after_breakfast"),
        BEFORE_LUNCH("before_lunch"),
        AFTER_LUNCH("after_lunch"),
        BEFORE_DINNER("before_dinner"),
        AFTER_DINNER("after_dinner"),
        AT_BEDTIME("at_bedtime"),
        OTHER("other");

        /**
         * Scans values() linearly and returns null for a null input or for any string that matches
         * no jsonValue, so an unrecognised tag becomes null instead of throwing.
         */
        public static DetailedTag fromJsonValue(String value) {
            if (value == null) {
                return null;
            }
            for (DetailedTag detailedTag : values()) {
                if (detailedTag.jsonValue.equals(value)) {
                    return detailedTag;
                }
            }
            return null;
        }

        public final String jsonValue;

        DetailedTag(String detailedTagJsonValue) {
            jsonValue = detailedTagJsonValue;
        }
    }

    /**
     * These codes are also used as indices into DEBUG_READING_TAGS, so 0, 1 and 2 map to "N", "B"
     * and "A".
     */
    public static final int MEAL_TAG_NONE = 0;
    public static final int MEAL_TAG_BEFORE = 1;
    public static final int MEAL_TAG_AFTER = 2;

    public static final String TABLE_NAME = "meterreadings";

    public static final String METER_INDEX_FIELD_NAME = "meterIndex";
    public static final String BG_FIELD_NAME = "bg";

    public static final String DETAILED_MEAL_TAG_JSON_NAME = "detailedMealTag";
    public static final String METER_MEAL_TAG_JSON_NAME = "meterMealTag";
    public static final String USER_MEAL_TAG_JSON_NAME = "userMealTag";
    public static final String TIME_OFFSET_JSON_NAME = "timeOffset";

    private static final String[] DEBUG_READING_TAGS = {
            "N", "B", "A"
    };

    /**
     * Sentinel stored in bg to mark a controlled reading. It is written by setControlled and
     * tested by isControlled.
     */
    private static final Integer BG_VALUE_CONTROLLED = -100;

    public static final Integer BG_VALUE_LO_MGDL = 20;
    public static final Integer BG_VALUE_HI_MGDL = 550;
    public static final Integer BG_VALUE_LO = 100;
    public static final Integer BG_VALUE_HI = 200100;

    /**
     * Converting the mg/dL bounds with ConversionUtil.mgdlToInternal puts them in the same unit as
     * bg, which HYPO_VALUE is compared against directly in isHypo.
     */
    public static final Integer BG_INTERPRETED_VALUE_LO = ConversionUtil.mgdlToInternal(BG_VALUE_LO_MGDL.intValue());

    public static final Integer BG_INTERPRETED_VALUE_HI = ConversionUtil.mgdlToInternal(BG_VALUE_HI_MGDL.intValue());
    public static final Integer HYPO_VALUE = ConversionUtil.mgdlToInternal(70.0);

    private static final String BG_JSON_NAME = "value";
    private static final String METER_INDEX_JSON_NAME = "index";

    public static final Parcelable.Creator<GKReading> CREATOR = Parcelables.getCreator(GKReading.class);

    /**
     * Boxed, so it can be null after a parcel read. equals, isControlled and isHypo unbox or
     * dereference it.
     */
    @DatabaseField(columnName = BG_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public Integer bg;

    @DatabaseField(columnName = "userMealTag", canBeNull = true, defaultValue = "0")
    public int userMealTag;

    @DatabaseField(columnName = "meterMealTag", canBeNull = true, defaultValue = "0")
    public int meterMealTag;

    @DatabaseField(columnName = "detailedMealTag", canBeNull = true, dataType = DataType.ENUM_STRING)
    public DetailedTag detailedMealTag;

    /**
     * The column default of -1 applies only when the database fills the column itself; the no-arg
     * constructor sets 0.
     */
    @DatabaseField(columnName = METER_INDEX_FIELD_NAME, canBeNull = true, defaultValue = "-1")
    public int meterIndex;

    /**
     * ORMLite foreign field stored in the meterGuid column; unless refreshed, the loaded GKMeter
     * holds only its id.
     */
    @DatabaseField(columnName = "meterGuid", canBeNull = true, foreign = true)
    public GKMeter meter;

    @DatabaseField(columnName = "timeOffset", canBeNull = true, defaultValue = "0")
    public long timeOffset;

    /**
     * Used by the parcel creator and by ORMLite, which then overwrite the fields; detailedMealTag
     * and meter stay null.
     */
    public GKReading() {
        bg = 0;
        userMealTag = 0;
        meterMealTag = 0;
        meterIndex = 0;
        timeOffset = 0;
    }

    public GKReading(Date timestampGMT, int bg, int userMealTag, int meterMealTag) {
        this();
        this.timestampGMT = timestampGMT;
        this.bg = bg;
        this.userMealTag = userMealTag;
        this.meterMealTag = meterMealTag;
    }

    public GKReading(Date timestampGMT, int bg) {
        this();
        this.timestampGMT = timestampGMT;
        this.bg = bg;
        this.userMealTag = 0;
        this.meterMealTag = 0;
    }

    /**
     * Equality uses only bg and timestampGMT, so two rows with different guids or tags but the
     * same value and time compare equal; hashCode uses the same two fields.
     */
    @Override
    public boolean equals(Object object) {
        boolean readingsAreEqual = false;

        if (object instanceof GKReading) {
            GKReading reading = (GKReading) object;
            readingsAreEqual = this.bg.equals(reading.bg) &&
                    this.timestampGMT.equals(reading.timestampGMT);
        }

        return readingsAreEqual;
    }

    @Override
    public BgRange getBgRange(GKPreferences gkPreferences) {
        int mealTag = this.getMealTag();

        // Checks run in order: below normalGlucoseMin is LO regardless of tag. With min 70,
        // before-meal max 130 and after-meal max 180, a before-meal 150 is HI, while the same 150
        // with tag NONE or AFTER is IN_RANGE; any other tag code never matches and falls to HI.
        return bg < gkPreferences.normalGlucoseMin ? BgRange.LO
                : bg <= gkPreferences.beforeMealNormalGlucoseMax
                && mealTag == GKReading.MEAL_TAG_BEFORE ? BgRange.IN_RANGE
                : bg <= gkPreferences.afterMealNormalGlucoseMax
                && (mealTag == GKReading.MEAL_TAG_AFTER || mealTag == GKReading.MEAL_TAG_NONE) ? BgRange.IN_RANGE
                : BgRange.HI;
    }

    @Override
    public int getBgValue() {
        return bg;
    }

    protected GKReadingGson getGsonFields(GKReadingGson gson) {
        super.getGsonFields(gson);
        gson.bg = bg;
        gson.userMealTag = userMealTag;
        gson.meterMealTag = meterMealTag;
        // A null tag stays null in JSON; otherwise the lowercase jsonValue is sent, not the enum
        // name.
        if (detailedMealTag == null) {
            gson.detailedMealTag = null;
        } else if (!detailedMealTag.toString().isEmpty()) {
            gson.detailedMealTag = detailedMealTag.jsonValue;
        } else {
            gson.detailedMealTag = null;
        }
        gson.meterIndex = meterIndex;
        gson.timeOffset = timeOffset;
        // Only the meter's guid goes into JSON; with no meter, meterGuid keeps its default of
        // null.
        if (meter != null) {
            gson.meterGuid = meter.guid;
        }
        return gson;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKReadingGson gkReadingGson = new GKReadingGson();
        getGsonFields(gkReadingGson);
        return new Gson().toJsonTree(gkReadingGson, GKReadingGson.class);
    }

    @Override
    public int getMealTag() {
        // A meter tag of 2 with a user tag of 1 gives 2; only when the meter tag is NONE does the
        // user's choice count.
        if (this.meterMealTag != MEAL_TAG_NONE) {
            return this.meterMealTag;
        }
        return this.userMealTag;
    }

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public int getMeterMealTag() {
        return meterMealTag;
    }

    @Override
    public String getSyncTimestamp() {
        return syncTimestamp;
    }

    @Override
    public Date getTimestamp() {
        return timestampGMT;
    }

    @Override
    public int getUserMealTag() {
        return userMealTag;
    }

    /**
     * The effective meal tag indexes DEBUG_READING_TAGS directly, so a tag outside 0 to 2
     * propagates the ArrayIndexOutOfBoundsException to the caller.
     */
    public String getStringLabelForMealTag () {
        int mealTag = getMealTag();
        try {
            return DEBUG_READING_TAGS[mealTag];
        } catch (ArrayIndexOutOfBoundsException ex) {
            throw ex;
        }
    }

    @Override
    public int hashCode() {
        // For bg 5: hash is 37, then 37 + 1147 = 1184, then 1184 + 36704 plus the timestamp hash.
        // A null bg or timestamp counts as 0.
        int hash = (this.bg == null ? 0 : this.bg.hashCode()) + 32;

        hash += hash * 31;

        hash += hash * 31 + (this.timestampGMT == null ? 0 : this.timestampGMT.hashCode());

        return hash;
    }

    public boolean isControlled() {
        return this.bg.equals(BG_VALUE_CONTROLLED);
    }

    public boolean isHypo() {
        // The controlled sentinel is negative and would otherwise always sit below the threshold,
        // so it is excluded explicitly.
        return this.bg < HYPO_VALUE && !isControlled();
    }

    @Override
    public boolean isCgmReading() {
        return false;
    }

    @Override
    public boolean isUsedInStatistics() {
        return true;
    }

    @Override
    public boolean isUsedInHypoDetection() {
        // Soft-deleted readings are left out of hypo detection, although isUsedInStatistics still
        // returns true for them.
        return isHypo() && !this.softDeleted;
    }


    public void setControlled() {
        this.bg = BG_VALUE_CONTROLLED;
    }

    @Override
    public GKReadingGson toGson(Context context) {
        GKReadingGson gkReadingGson = new GKReadingGson();
        gkReadingGson = getGsonFields(gkReadingGson);
        return gkReadingGson;
    }

    /**
     * Inner, non-static class, so each instance is tied to an enclosing GKReading. bg, meterIndex
     * and timeOffset travel as floats in JSON.
     */
    public class GKReadingGson extends GKEvent.GKEventGson implements Gsonable<GKReading> {

        @SerializedName(BG_JSON_NAME)
        public float bg;

        @SerializedName(USER_MEAL_TAG_JSON_NAME)
        public int userMealTag;

        @SerializedName(METER_MEAL_TAG_JSON_NAME)
        public int meterMealTag;

        @SerializedName(DETAILED_MEAL_TAG_JSON_NAME)
        public String detailedMealTag;

        @SerializedName(METER_INDEX_JSON_NAME)
        public float meterIndex;

        @SerializedName("meterGuid")
        public String meterGuid;

        @SerializedName(TIME_OFFSET_JSON_NAME)
        public float timeOffset;
    }

    /**
     * Rebuilds a reading from JSON without calling this(); inherited fields come from
     * super.fromGson. The float casts truncate, so 123.9 becomes 123. An unknown detailed tag
     * becomes null, and the meter reference is whatever the cache returns for the guid.
     */
    public GKReading(GKReadingGson gkReadingGson, GKMeterForeignKeyUpdateCache gkMeterForeignKeyUpdateCache) {
        super.fromGson(gkReadingGson);
        this.bg = (int) gkReadingGson.bg;
        this.userMealTag = gkReadingGson.userMealTag;
        this.meterMealTag = gkReadingGson.meterMealTag;
        this.detailedMealTag = gkReadingGson.detailedMealTag == null ? null : DetailedTag.fromJsonValue(gkReadingGson.detailedMealTag);
        this.meterIndex = (int) gkReadingGson.meterIndex;
        this.timeOffset = (long) gkReadingGson.timeOffset;
        this.meter = gkMeterForeignKeyUpdateCache.getForGuid(gkReadingGson.meterGuid);
    }

}
