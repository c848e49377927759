/*
 * A scheduled basal record stored in the scheduled_basals table, adding a segment id and a rate to
 * the fields inherited from GKBasal. toGson fills a fresh GKScheduledBasalGson: GKBasal copies its
 * fields first, then segmentId and rate are added. fromGson does the reverse in the same
 * base-first order. getJsonElement turns that Gson object into a JSON tree, and getMedicationValue
 * scales the rate by the duration.
 */
package com.garvelin.data.gkmodels.pumps;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKScheduledBasal.TABLE_NAME)
@EasyParcel
@EasyCopy
public class GKScheduledBasal extends GKBasal {
    public static final String TABLE_NAME = "scheduled_basals";

    private static final String SEGMENT_ID_JSON_NAME = "segmentId";
    private static final String RATE_JSON_NAME = "rate";

    /**
     * Column names reuse the JSON key constants, so renaming a constant changes both the table
     * column and the JSON key.
     */
    @DatabaseField(columnName = SEGMENT_ID_JSON_NAME)
    public String segmentId;

    @DatabaseField(canBeNull = false, columnName = RATE_JSON_NAME)
    public float rate;

    public GKScheduledBasal() {
        super();
    }

    public GKScheduledBasal(GKScheduledBasalGson fromGson) {
        super();
        this.fromGson(fromGson);
    }

    /**
     * Lets GKBasal fill the inherited fields first, then adds this class's own. It is private, so
     * it is reached only through toGson.
     */
    private GKScheduledBasalGson getGsonFields(Context context, GKScheduledBasalGson gsonObject) {
        super.getGsonFields(context, gsonObject);
        gsonObject.segmentId = this.segmentId;
        gsonObject.rate = this.rate;
        return gsonObject;
    }

    public void fromGson(GKScheduledBasalGson gsonObject) {
        super.fromGson(gsonObject);
        this.segmentId = gsonObject.segmentId;
        this.rate = gsonObject.rate;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast always holds because toGson builds a GKScheduledBasalGson. Passing that class
        // to toJsonTree makes Gson serialize it as that declared type.
        GKScheduledBasalGson scheduledSaved = (GKScheduledBasalGson) this.toGson(context);

        return new Gson().toJsonTree(scheduledSaved, GKScheduledBasalGson.class);
    }

    @Override
    public GKPumpObjectGson toGson(Context context) {
        GKScheduledBasalGson objectToReturn = new GKScheduledBasalGson();
        objectToReturn = this.getGsonFields(context, objectToReturn);

        return objectToReturn;
    }

    @Override
    public float getMedicationValue() {
        // Divides getDuration() by 3600 and multiplies by rate. The float literals force float
        // division: a duration of 1800 gives 0.5, and with a rate of 1.2 the result is 0.6 rather
        // than 0.
        return (this.getDuration() / (60f * 60f)) * rate;
    }

    public static class GKScheduledBasalGson extends GKBasalGson implements Gsonable<GKScheduledBasal> {
        @SerializedName(SEGMENT_ID_JSON_NAME)
        public String segmentId;

        @SerializedName(RATE_JSON_NAME)
        public float rate;
    }

    /**
     * Uses the same JSON keys as GKScheduledBasalGson, but holds rate as a String instead of a
     * float.
     */
    private class GKScheduledBasalErrorGson extends GKBasalErrorGson {
        @SerializedName(SEGMENT_ID_JSON_NAME)
        public String segmentId;

        @SerializedName(RATE_JSON_NAME)
        public String rate;
    }

    /**
     * Creator obtained from Parcelables for this class, published under the static name CREATOR
     * that Android's Parcel code looks up.
     */
    public static final Parcelable.Creator<GKScheduledBasal> CREATOR = Parcelables.getCreator(GKScheduledBasal.class);
}
