/*
 * A temporary basal record stored in the temporary_basals table. It adds a percentage, a rate, a
 * scheduled rate and a scheduled start time to the GKBasal fields. It converts to and from
 * GKTemporaryBasalGson, with GKBasal handling the inherited fields before this class's own in both
 * directions. getJsonElement serializes that Gson object. getMedicationValue uses only rate, not
 * percentage or scheduledRate.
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

@DatabaseTable(tableName = GKTemporaryBasal.TABLE_NAME)
@EasyParcel
@EasyCopy
public class GKTemporaryBasal extends GKBasal{
    private static final String PERCENTAGE_JSON_NAME = "percentage";
    private static final String RATE_JSON_NAME = "rate";
    private static final String SCHEDULED_RATE_JSON_NAME = "scheduledRate";
    private static final String SCHEDULED_START_TIME_JSON_NAME = "scheduledStartTime";

    public static final String TABLE_NAME = "temporary_basals";

    /**
     * Column names reuse the JSON key constants, so renaming a constant changes both the column
     * and the JSON key. canBeNull is false for all four columns.
     */
    @DatabaseField(canBeNull = false, columnName = PERCENTAGE_JSON_NAME)
    public float percentage;

    @DatabaseField(canBeNull = false, columnName = RATE_JSON_NAME)
    public float rate;

    @DatabaseField(canBeNull = false, columnName = SCHEDULED_RATE_JSON_NAME)
    public float scheduledRate;

    @DatabaseField(canBeNull = false, columnName = SCHEDULED_START_TIME_JSON_NAME)
    public int scheduledStartTime;

    public GKTemporaryBasal(){
        super();
    }

    /**
     * Without an explicit super() call, Java still runs GKBasal's no-arg constructor before
     * fromGson copies the fields.
     */
    public GKTemporaryBasal(GKTemporaryBasalGson fromGson){
        this.fromGson(fromGson);
    }

    /**
     * GKBasal fills the inherited fields first, then the four temporary-basal fields are added. It
     * is private, so it is reached through toGson.
     */
    private GKTemporaryBasalGson getGsonFields(Context context, GKTemporaryBasalGson gsonObject){
        super.getGsonFields(context,gsonObject);
        gsonObject.percentage = this.percentage;
        gsonObject.rate = this.rate;
        gsonObject.scheduledRate = this.scheduledRate;
        gsonObject.scheduledStartTime = this.scheduledStartTime;
        return gsonObject;
    }

    public void fromGson(GKTemporaryBasalGson gsonObject) {
        super.fromGson(gsonObject);
        this.percentage = gsonObject.percentage;
        this.rate = gsonObject.rate;
        this.scheduledRate = gsonObject.scheduledRate;
        this.scheduledStartTime = gsonObject.scheduledStartTime;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // The cast always holds because toGson builds a GKTemporaryBasalGson, and naming that
        // class makes Gson serialize it as that type.
        GKTemporaryBasalGson tempSaved = (GKTemporaryBasalGson) this.toGson(context);

        return new Gson().toJsonTree(tempSaved, GKTemporaryBasalGson.class);
    }

    @Override
    public GKPumpObjectGson toGson(Context context){
        GKTemporaryBasalGson objectToReturn = new GKTemporaryBasalGson();
        objectToReturn = this.getGsonFields(context,objectToReturn);

        return objectToReturn;
    }

    @Override
    public float getMedicationValue(){
        // Multiplies rate by getDuration()/3600 in float arithmetic. For a duration of 5400 and a
        // rate of 0.8, this gives 1.5 × 0.8 = 1.2. Changing percentage or scheduledRate does not
        // affect the result.
        return (this.getDuration() / (60f * 60f)) * rate;
    }

    /**
     * JSON shape of a temporary basal: the GKBasalGson keys plus percentage, rate, scheduledRate
     * and scheduledStartTime.
     */
    public static class GKTemporaryBasalGson extends GKBasalGson implements Gsonable <GKTemporaryBasal>{
        @SerializedName(PERCENTAGE_JSON_NAME)
        public float percentage;

        @SerializedName(RATE_JSON_NAME)
        public float rate;

        @SerializedName(SCHEDULED_RATE_JSON_NAME)
        public float scheduledRate;

        @SerializedName(SCHEDULED_START_TIME_JSON_NAME)
        public int scheduledStartTime;

    }

    /**
     * Uses the same four JSON keys as GKTemporaryBasalGson, but holds each value as a String.
     */
    private class GKTemporaryBasalErrorGson extends GKBasalErrorGson{
        @SerializedName(PERCENTAGE_JSON_NAME)
        public String percentage;

        @SerializedName(RATE_JSON_NAME)
        public String rate;

        @SerializedName(SCHEDULED_RATE_JSON_NAME)
        public String scheduledRate;

        @SerializedName(SCHEDULED_START_TIME_JSON_NAME)
        public String scheduledStartTime;
    }

    /**
     * Creator obtained from Parcelables for this class, under the static name CREATOR that
     * Android's Parcel code looks up.
     */
    public static final Parcelable.Creator<GKTemporaryBasal> CREATOR = Parcelables.getCreator(GKTemporaryBasal.class);
}
