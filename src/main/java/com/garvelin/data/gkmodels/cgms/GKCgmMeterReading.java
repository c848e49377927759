/*
 * Represents a CGM meter blood-glucose reading that is stored in an ORMLite table and converted to
 * and from a Gson transfer object. On the way in, the Gson constructor fills the inherited fields
 * through fromGson and then parses meterTime. On the way out, toGson and getJsonElement fill a
 * GKCgmMeterReadingGson and format meterTime as an ISO 8601 GMT string. The getters convert the
 * stored bgValue to mg/dL or mmol/L.
 */
package com.garvelin.data.gkmodels.cgms;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKCgmMeterReading.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKCgmMeterReading extends GKCgmObject {

    public final static String TABLE_NAME = "cgmmeterreading";

    public static final Parcelable.Creator<GKCgmMeterReading> CREATOR = Parcelables.getCreator(GKCgmMeterReading.class);

    public final static String BG_VALUE_JSON_NAME = "bgValue";
    public final static String METER_TIME_JSON_NAME = "meterTime";

    /**
     * The column name matches BG_VALUE_JSON_NAME, so the database column and the JSON key are both
     * bgValue, and the schema default of 0 mirrors the field initializer.
     */
    @DatabaseField(columnName = "bgValue", canBeNull = false, defaultValue = "0")
    public int bgValue = 0;
    /**
     * Reusing METER_TIME_JSON_NAME as the column name keeps the column and JSON key identical; the
     * column rejects null, so meterTime must be set before the row is saved.
     */
    @DatabaseField(columnName = METER_TIME_JSON_NAME, canBeNull = false)
    public Date meterTime = null;

    public GKCgmMeterReading() {}

    /**
     * Passes the two timestamps to GKCgmObject, where systemTimestamp becomes systemTime and
     * displayTimestamp becomes displayTime.
     */
    public GKCgmMeterReading(int bgValue, Date meterTime, Date systemTimestamp, Date displayTimestamp) {
        super(systemTimestamp, displayTimestamp);
        this.bgValue = bgValue;
        this.meterTime = meterTime;
    }

    /**
     * Inherited fields are filled by fromGson before the reading's own fields, and meterTime is
     * parsed in the same ISO 8601 GMT form that getGsonFields writes, so the two round-trip.
     */
    public GKCgmMeterReading(GKCgmMeterReadingGson gkCgmMeterReading) {
        super.fromGson(gkCgmMeterReading);

        this.bgValue = gkCgmMeterReading.bgValue;
        this.meterTime = DateUtil.parseDateFromISO8601GmtString(gkCgmMeterReading.meterTime);
    }

    /**
     * This overloads rather than overrides the base getGsonFields because its parameter type is
     * narrower; toGson reaches this version because its argument is statically a
     * GKCgmMeterReadingGson, and the base call fills system time, display time and GUID first.
     */
    protected GKCgmMeterReadingGson getGsonFields(Context context, GKCgmMeterReadingGson json) {
        super.getGsonFields(context, json);
        json.bgValue = bgValue;
        json.meterTime = DateUtil.formatDateAsISO8601GmtString(meterTime);
        return json;
    }

    /**
     * As a non-static inner class, each instance needs an enclosing GKCgmMeterReading.
     */
    public class GKCgmMeterReadingGson extends GKCgmObjectGson implements Gsonable<GKCgmMeterReading> {

        @SerializedName(BG_VALUE_JSON_NAME)
        public int bgValue;
        @SerializedName(METER_TIME_JSON_NAME)
        public String meterTime;

        public GKCgmMeterReadingGson() {}
    }

    @Override
    public GKCgmObjectGson toGson(Context context) {
        return getGsonFields(context, new GKCgmMeterReadingGson());
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKCgmMeterReadingGson json = new GKCgmMeterReadingGson();
        getGsonFields(json);
        json.bgValue = bgValue;
        json.meterTime = DateUtil.formatDateAsISO8601GmtString(meterTime);
        return new Gson().toJsonTree(json, GKCgmMeterReadingGson.class);
    }

    public Integer getBgMgdl() {
        // The cast truncates the converted value toward zero, so a conversion result of 99.7
        // becomes 99.
        return (int)ConversionUtil.internalToMgdl(bgValue);
    }

    public Double getBgMmol() {
        // The mmol/L value is rounded to one decimal place by ConversionUtil before it is
        // returned.
        return ConversionUtil.roundOneDecimalPlace(ConversionUtil.internalToMmol(bgValue));
    }

    public Date getMeterTime() { return meterTime; }
}
