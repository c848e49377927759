/*
 * Models an insulin event made of an insulin amount and an event time, stored as an ORMLite row,
 * passed between Android components as a Parcelable and converted to and from JSON through the
 * nested holder class. Outgoing conversion fills the holder with the base fields first, then
 * insulin and the ISO 8601 GMT form of eventTime. The holder constructor restores the base fields
 * and parses the time string back into a Date.
 */
package com.garvelin.data.gkmodels.cgms;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.garvelin.util.DateUtil;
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

@EasyCopy
@EasyParcel
@DatabaseTable(tableName = GKCgmInsulinEvent.TABLE_NAME)
public class GKCgmInsulinEvent extends GKCgmObject
{
    /**
     * Android finds the Parcelable creator by reflection on a static field named CREATOR, so the
     * name is fixed.
     */
    public static final Parcelable.Creator<GKCgmInsulinEvent> CREATOR = Parcelables.getCreator(GKCgmInsulinEvent.class);

    public static final String TURKISH_TABLE_NAME = "gkcgmınsulinevent";
    public static final String TABLE_NAME = "gkcgminsulinevent";
    public static final String INSULIN_JSON_NAME = "insulin";
    public static final String EVENT_TIME_JSON_NAME = "eventTime";

    /**
     * NOT NULL float column with a database default of 0, so a row inserted without an amount
     * reads back as 0.
     */
    @DatabaseField(columnName = INSULIN_JSON_NAME, canBeNull = false, defaultValue = "0")
    public float insulin;

    /**
     * Held as epoch milliseconds in an indexed long column; NOT NULL, so the null from the no-arg
     * constructor must be replaced before saving.
     */
    @DatabaseField(columnName = EVENT_TIME_JSON_NAME, dataType = DataType.DATE_LONG, canBeNull = false, index = true)
    public Date eventTime;

    /**
     * ORMLite needs a no-arg constructor to build objects from query results.
     */
    public GKCgmInsulinEvent()
    {
        insulin = 0;
        eventTime = null;
    }

    public GKCgmInsulinEvent(float insulin, Date eventTime)
    {
        this.insulin = insulin;
        this.eventTime = eventTime;
    }

    public GKCgmInsulinEvent(float insulin, Date eventTime, Date systemTime, Date displayTime)
    {
        super(systemTime, displayTime);
        this.insulin = insulin;
        this.eventTime = eventTime;
    }

    @Override
    public GKCgmObjectGson toGson(Context context) {
        return getGsonFields(context, new GKCgmInsulinEventGson());
    }

    /**
     * Base fields go into the holder first, then insulin and the formatted eventTime.
     */
    protected GKCgmInsulinEventGson getGsonFields(Context context, GKCgmInsulinEventGson obj) {
        super.getGsonFields(context, obj);
        obj.insulin = this.insulin;
        obj.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);

        return obj;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKCgmInsulinEventGson obj = new GKCgmInsulinEventGson();

        // The one-argument getGsonFields is used here with no context, then the own fields are set
        // and a fresh Gson builds the tree.
        getGsonFields(obj);

        obj.insulin = this.insulin;
        obj.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);

        Gson gson = new Gson();
        return gson.toJsonTree(obj, GKCgmInsulinEventGson.class);
    }

    /**
     * Its keys reuse the column constants, so the JSON key and the column name are the same
     * string.
     */
    public class GKCgmInsulinEventGson extends GKCgmObjectGson implements Gsonable<GKCgmInsulinEvent>
    {
        @SerializedName(INSULIN_JSON_NAME)
        public float insulin;

        @SerializedName(EVENT_TIME_JSON_NAME)
        public String eventTime;
    }

    public GKCgmInsulinEvent(GKCgmInsulinEventGson gson) {
        // Base fields are restored first; eventTime is then parsed back from the ISO 8601 GMT text
        // written by getGsonFields.
        super.fromGson(gson);

        this.insulin = gson.insulin;
        this.eventTime = DateUtil.parseDateFromISO8601GmtString(gson.eventTime);
    }
}
