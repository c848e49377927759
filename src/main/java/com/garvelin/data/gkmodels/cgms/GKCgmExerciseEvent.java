/*
 * Models an exercise event with a duration, an intensity label and an event time, stored as an
 * ORMLite row, passed between Android components as a Parcelable and converted to and from JSON
 * through the nested holder class. Outgoing conversion fills the holder with the base fields first
 * and then this class's own fields, formatting eventTime as an ISO 8601 GMT string. The holder
 * constructor reverses this by restoring the base fields and parsing that string back into a Date.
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
@DatabaseTable(tableName = GKCgmExerciseEvent.TABLE_NAME)
public class GKCgmExerciseEvent extends GKCgmObject
{
    /**
     * Android looks up the Parcelable creator by reflection on a static field that must be named
     * CREATOR, so this name cannot change.
     */
    public static final Parcelable.Creator<GKCgmExerciseEvent> CREATOR = Parcelables.getCreator(GKCgmExerciseEvent.class);

    public static final String TABLE_NAME = "gkcgmexerciseevent";
    public static final String DURATION_JSON_NAME = "duration";
    public static final String INTENSITY_JSON_NAME = "intensity";
    public static final String EVENT_TIME_JSON_NAME = "eventTime";

    /**
     * NOT NULL column with a database default of 0, so a row inserted without a duration reads
     * back as 0.
     */
    @DatabaseField(columnName = DURATION_JSON_NAME, canBeNull = false, defaultValue = "0")
    public int duration;

    /**
     * NOT NULL with no default, so intensity must be non-null when the row is written; the no-arg
     * constructor starts it as an empty string.
     */
    @DatabaseField(columnName = INTENSITY_JSON_NAME, canBeNull = false)
    public String intensity;

    /**
     * Stored as epoch milliseconds in a long column and indexed; NOT NULL, so the null left by the
     * no-arg constructor must be replaced before saving.
     */
    @DatabaseField(columnName = EVENT_TIME_JSON_NAME, dataType = DataType.DATE_LONG, canBeNull = false, index = true)
    public Date eventTime;

    /**
     * ORMLite needs a no-arg constructor to build objects from query results.
     */
    public GKCgmExerciseEvent()
    {
        duration = 0;
        intensity = "";
        eventTime = null;
    }

    public GKCgmExerciseEvent(int duration, String intensity, Date eventTime)
    {
        this.duration = duration;
        this.intensity = intensity;
        this.eventTime = eventTime;
    }

    public GKCgmExerciseEvent(int duration, String intensity, Date eventTime, Date systemTime, Date displayTime)
    {
        super(systemTime, displayTime);
        this.duration = duration;
        this.intensity = intensity;
        this.eventTime = eventTime;
    }

    @Override
    public GKCgmObjectGson toGson(Context context) {
        return getGsonFields(context, new GKCgmExerciseEventGson());
    }

    /**
     * Base fields go into the same holder first, then the three own fields, so the holder ends up
     * carrying both.
     */
    protected GKCgmExerciseEventGson getGsonFields(Context context, GKCgmExerciseEventGson obj) {
        super.getGsonFields(context, obj);
        obj.duration = this.duration;
        obj.intensity = this.intensity;
        obj.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);

        return obj;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKCgmExerciseEventGson obj = new GKCgmExerciseEventGson();

        // Unlike toGson, this path uses the one-argument getGsonFields without the context, then
        // sets the own fields and serialises the holder with a fresh Gson.
        getGsonFields(obj);

        obj.duration = this.duration;
        obj.intensity = this.intensity;
        obj.eventTime = DateUtil.formatDateAsISO8601GmtString(eventTime);

        Gson gson = new Gson();
        return gson.toJsonTree(obj, GKCgmExerciseEventGson.class);
    }

    /**
     * Its JSON keys reuse the column-name constants, so a JSON key and its column name are always
     * the same string.
     */
    public class GKCgmExerciseEventGson extends GKCgmObjectGson implements Gsonable<GKCgmExerciseEvent>
    {
        @SerializedName(DURATION_JSON_NAME)
        public int duration;

        @SerializedName(INTENSITY_JSON_NAME)
        public String intensity;

        @SerializedName(EVENT_TIME_JSON_NAME)
        public String eventTime;
    }

    public GKCgmExerciseEvent(GKCgmExerciseEventGson gson) {
        // Base fields are restored first, then the own fields; eventTime is parsed back from the
        // ISO 8601 GMT text that getGsonFields writes.
        super.fromGson(gson);

        this.duration = gson.duration;
        this.intensity = gson.intensity;
        this.eventTime = DateUtil.parseDateFromISO8601GmtString(gson.eventTime);
    }
}
