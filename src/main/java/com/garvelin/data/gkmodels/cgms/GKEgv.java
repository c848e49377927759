/*
 * Models one glucose reading as an ORMLite row in table egv that can also be parcelled, copied and
 * turned into JSON. The reading fields sit on top of the inherited guid, sync and time fields. The
 * same string constants name both the database columns and the JSON keys. As a GKReadingEntry it
 * reports its value in internal units, uses displayTime as its timestamp and classifies the value
 * against user preferences. JSON goes out through toGson, which fills a GKEgvGson via
 * getGsonFields, and comes back through fromGson; in both directions the superclass handles its
 * own fields first.
 */
package com.garvelin.data.gkmodels.cgms;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.data.models.BgRange;
import com.garvelin.data.models.TrendArrow;
import com.garvelin.util.ConversionUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = "egv")
public class GKEgv extends GKCgmObject implements GKReadingEntry {

    public static final String TABLE_NAME = "egv";

    /**
     * This constant and EGV_VALUE_LO below are 401 and 39 mg/dL converted by ConversionUtil into
     * internal units, the same units glucoseValue holds.
     */
    public static final Integer EGV_VALUE_HI = ConversionUtil.mgdlToInternal(401.0);

    public static final Integer EGV_VALUE_LO = ConversionUtil.mgdlToInternal(39.0);

    //region = Columns = //

    @DatabaseField(canBeNull = false, columnName = GLUCOSE_VALUE_JSON_NAME, defaultValue = "0")
    public int glucoseValue;

    /**
     * ORMLite stores enums by name by default, so the column default NONE matches TrendArrow.NONE;
     * the column allows null, but getGsonFields calls a method on this value.
     */
    @DatabaseField(canBeNull = true, columnName = TREND_ARROW_JSON_NAME, defaultValue = "NONE")
    public TrendArrow trendArrow;

    @DatabaseField(canBeNull = false, columnName = CALCULATED_JSON_NAME, defaultValue = "false")
    public boolean calculated;

    /**
     * Indexed column; null is allowed.
     */
    @DatabaseField(canBeNull = true, columnName = PUMP_GUID_JSON_NAME, index = true)
    public String pumpGuid;

    @DatabaseField(columnName = CGM_TYPE_JSON_NAME)
    public String cgmType;

    //endregion

    //region = Constructors = //

    public GKEgv() {
        // ORMLite needs a no-argument constructor to build rows, and GKEgvCreator in the parceler
        // also starts from it before reading a parcel.
        this.glucoseValue = 0;
        this.trendArrow = TrendArrow.NONE;
        this.calculated = false;
        this.pumpGuid = null;
        this.cgmType = null;
    }
    
    /**
     * The superclass no-argument constructor runs implicitly; calculated stays false and pumpGuid
     * and cgmType stay null by Java field defaults.
     */
    public GKEgv(int glucoseValue, TrendArrow trendArrow) {
        this.glucoseValue = glucoseValue;
        this.trendArrow = trendArrow;
    }

    /**
     * The two times are handed to the superclass, which holds systemTime and displayTime.
     */
    public GKEgv(int glucoseValue, TrendArrow trendArrow, Date systemTime, Date displayTime) {
        super(systemTime, displayTime);
        this.glucoseValue = glucoseValue;
        this.trendArrow = trendArrow;
    }

    /**
     * fromGson overwrites every GKEgv field after the superclass reads its own fields from the
     * same object.
     */
    public GKEgv(GKEgvGson gsonObject) {
        fromGson(gsonObject);
    }

    //endregion

    //region = ReadingEntry interface = //

    @Override
    public String getGuid() {
        return guid;
    }

    @Override
    public String getSyncTimestamp() {
        return syncTimestamp;
    }

    @Override
    public Date getTimestamp() {
        // The entry's timestamp is displayTime; systemTime is not consulted here.
        return displayTime;
    }

    @Override
    public int getMealTag() {
        // Delegates to getMeterMealTag, which is fixed at 0, so this is always 0 too.
        return getMeterMealTag();
    }

    @Override
    public int getBgValue() {
        // Returned in internal units, exactly as getBgInternal does.
        return glucoseValue;
    }

    @Override
    public int getMeterMealTag() {
        return 0;
    }

    @Override
    public int getUserMealTag() {
        return 0;
    }

    @Override
    public boolean isCgmReading() {
        return true;
    }

    @Override
    public boolean isUsedInStatistics() {
        // Readings of this type count toward statistics but are excluded from hypo detection.
        return true;
    }

    @Override
    public boolean isUsedInHypoDetection() {
        return false;
    }

    //endregion

    public Integer getBgInternal() {
        return glucoseValue;
    }

    public TrendArrow getTrendArrow() {
        return trendArrow;
    }

    public Integer getBgMgdl() {
        // The int cast drops any fraction instead of rounding, so a converted 119.7 becomes 119.
        return (int)(ConversionUtil.internalToMgdl(this.glucoseValue));
    }

    public Double getBgMmol() {
        // Unlike getBgMgdl, this keeps one decimal place, rounded by ConversionUtil.
        return ConversionUtil.roundOneDecimalPlace(ConversionUtil.internalToMmol(this.glucoseValue));
    }

    @Override
    public BgRange getBgRange(GKPreferences prefs) {
        // The lower bound is exclusive for LO and the upper bound inclusive for IN_RANGE. For
        // example, with normalGlucoseMin 70 and afterMealNormalGlucoseMax 180, a value of 69 is
        // LO, 70 and 180 are IN_RANGE, and 181 is HI.
        Integer bgValue = getBgValue();
        if (bgValue < prefs.normalGlucoseMin) {
            return BgRange.LO;
        } else if (bgValue <= prefs.afterMealNormalGlucoseMax) {
            return BgRange.IN_RANGE;
        } else {
            return BgRange.HI;
        }
    }

    protected GKEgvGson getGsonFields(Context context, GKEgvGson toJson) {
        // The superclass fills its shared fields into the same object first, then the reading
        // fields are added.
        super.getGsonFields(context, toJson);

        toJson.glucoseValue = glucoseValue;
        toJson.calculated = calculated;
        // trendArrow must be non-null here, because a method is called on it; JSON carries its
        // friendly name rather than the enum constant.
        toJson.trendArrow = trendArrow.friendlyTrendName();
        toJson.pumpGuid = pumpGuid;
        toJson.cgmType = cgmType;

        return toJson;
    }

    public void fromGson(GKEgvGson fromJson) {
        super.fromGson(fromJson);
        glucoseValue = fromJson.glucoseValue;
        calculated = fromJson.calculated;
        // The friendly name string is turned back into an enum by TrendArrow.getTrendArrow.
        trendArrow = TrendArrow.getTrendArrow(fromJson.trendArrow);
        pumpGuid = fromJson.pumpGuid;
        cgmType = fromJson.cgmType;
    }

    @Override
    public GKCgmObjectGson toGson(Context context) {
        // GKEgvGson is an inner class, so the new instance is bound to this GKEgv as its enclosing
        // object.
        return getGsonFields(context, new GKEgvGson());
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast relies on toGson returning a GKEgvGson, which this class's version does.
        GKEgvGson thisObject = (GKEgvGson) toGson(context);
        // A new Gson is built on each call, and passing GKEgvGson.class makes the keys come from
        // its @SerializedName annotations.
        return  new Gson().toJsonTree(thisObject, GKEgvGson.class);
    }

    // Just the json fields for this class.
    public class GKEgvGson extends GKCgmObjectGson implements Gsonable<GKEgv> {

        /**
         * Each field's JSON key is one of the constants below, so the JSON keys match the database
         * column names.
         */
        @SerializedName(GLUCOSE_VALUE_JSON_NAME)
        public int glucoseValue;

        @SerializedName(TREND_ARROW_JSON_NAME)
        public String trendArrow;

        @SerializedName(CALCULATED_JSON_NAME)
        public boolean calculated;

        @SerializedName(PUMP_GUID_JSON_NAME)
        public String pumpGuid;

        @SerializedName(CGM_TYPE_JSON_NAME)
        public String cgmType;
    }
    
    /**
     * These constants serve both as ORMLite column names and as Gson keys, so renaming one changes
     * both the table schema and the JSON format.
     */
    public static final String GLUCOSE_VALUE_JSON_NAME = "glucoseValue";
    
    public static final String TREND_ARROW_JSON_NAME = "trendArrow";
    
    public static final String CALCULATED_JSON_NAME = "calculated";
    
    public static final String PUMP_GUID_JSON_NAME = "pumpGuid";

    public static final String CGM_TYPE_JSON_NAME = "cgmType";

    /**
     * Android needs a static CREATOR for Parcelable types; this one is obtained from Parcelables
     * for GKEgv.
     */
    public static final Parcelable.Creator<GKEgv> CREATOR = Parcelables.getCreator(GKEgv.class);
}
