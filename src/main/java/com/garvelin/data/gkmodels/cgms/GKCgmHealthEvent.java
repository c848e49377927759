/*
 * Models a health event made of a health label and an event time, stored as an ORMLite row, passed
 * between Android components as a Parcelable and converted to and from JSON through the nested
 * holder class. Outgoing conversion fills the holder with the base fields first and then health
 * and the ISO 8601 GMT form of eventTime. The holder constructor restores the base fields and
 * parses the time string back into a Date.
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
@DatabaseTable(tableName = GKCgmHealthEvent.TABLE_NAME)
public class GKCgmHealthEvent extends GKCgmObject
{
    /**
     * The Parcelable contract requires this exact static field name, CREATOR, for Android to
     * recreate the object.
     */
    public static final Parcelable.Creator<GKCgmHealthEvent> CREATOR = Parcelables.getCreator(GKCgmHealthEvent.class);

    public static final String TABLE_NAME = "gkcgmhealthevent";
    public static final String HEALTH_JSON_NAME = "health";
    public static final String EVENT_TIME_JSON_NAME = "eventTime";

    /**
     * NOT NULL and without a default, so health must be non-null before the row is written; the
     * no-arg constructor starts it as an empty string.
     */
    @DatabaseField(columnName = HEALTH_JSON_NAME, canBeNull = false)
    public String health;

    /**
     * Held as epoch milliseconds in an indexed long column; NOT NULL, so the null set by the
     * no-arg constructor must be replaced before saving.
     */
    @DatabaseField(columnName = EVENT_TIME_JSON_NAME, dataType = DataType.DATE_LONG, canBeNull = false, index = true)
    public Date eventTime;

    /**
     * ORMLite needs this no-arg constructor when it builds objects from query results.
     */
    public GKCgmHealthEvent()
    {
        health = "";
        eventTime = null;
    }

    public GKCgmHealthEvent(String health, Date eventTime)
    {
        this.health = health;
        this.eventTime = eventTime;
    }

    public GKCgmHealthEvent(String health, Date eventTime, Date systemTime, Date displayTime)
    {
        super(systemTime, displayTime);
        this.health = health;
        this.eventTime = eventTime;
    }


    @Override
    public GKCgmObjectGson toGson(Context context) {
        return getGsonFields(context, new GKCgmHealthEventGson());
    }

    /**
     * Base fields are written into the holder before health and eventTime.
     */
    protected GKCgmHealthEventGson getGsonFields(Context context, GKCgmHealthEventGson obj) {
        super.getGsonFields(context, obj);
        obj.health = this.health;
        obj.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);

        return obj;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKCgmHealthEventGson obj = new GKCgmHealthEventGson();

        // This path skips the context: the one-argument getGsonFields fills the holder, the own
        // fields are set, and a new Gson builds the tree.
        getGsonFields(obj);

        obj.health = this.health;
        obj.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);

        Gson gson = new Gson();
        return gson.toJsonTree(obj, GKCgmHealthEventGson.class);
    }

    /**
     * Its JSON keys reuse the column constants, so a JSON key always matches its column name.
     */
    public class GKCgmHealthEventGson extends GKCgmObjectGson implements Gsonable<GKCgmHealthEvent>
    {
        @SerializedName(HEALTH_JSON_NAME)
        public String health;

        @SerializedName(EVENT_TIME_JSON_NAME)
        public String eventTime;
    }

    public GKCgmHealthEvent(GKCgmHealthEventGson gson) {
        // Base fields come back through fromGson first; eventTime is then parsed from ISO 8601 GMT
        // text.
        super.fromGson(gson);

        this.health = gson.health;
        this.eventTime = DateUtil.parseDateFromISO8601GmtString(gson.eventTime);
    }
}
