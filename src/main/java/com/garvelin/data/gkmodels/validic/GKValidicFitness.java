/*
 * Holds one fitness workout record in the validic_fitness table: activity type, intensity, start
 * time and four numeric measures. A record is filled either from a GKValidicFitnessGson through
 * the second constructor, or lazily from the inherited data string. The calories, distance,
 * duration and steps getters call the inherited deserialize() when their field is null. That call
 * parses data and passes the object to deserialize(JsonObject), which maps it through Gson into
 * the fields. getGson goes the other way, feeding getJsonElement and the base class's
 * updateDataField.
 */
package com.garvelin.data.gkmodels.validic;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.GKExerciseEntry;
import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * Fitness workout entity
 */
@DatabaseTable(tableName = "validic_fitness")
@EasyCopy @EasyParcel
public class GKValidicFitness extends GKValidicObject implements GKExerciseEntry {

    public static final String TABLE_NAME = "validic_fitness";

    public static final Parcelable.Creator<GKValidicFitness> CREATOR = Parcelables.getCreator(GKValidicFitness.class);

    /**
     * Sets only this class's seven fields; base fields come from super.fromGson. When reached
     * through deserialize it overwrites all seven, including ones that were already set, with
     * whatever data holds, so absent keys become null.
     */
    private void fromGson(GKValidicFitnessGson gson) {
        type = gson.type;
        intensity = gson.intensity;
        startTime = gson.startTime;
        distance = gson.distance;
        duration = gson.duration;
        calories = gson.calories;
        steps = gson.steps;
    }

    @Override
    protected void deserialize(JsonObject jsonObject) {
        // A plain Gson reads every matching key, whether or not the holder's field is marked
        // @Expose.
        fromGson(new Gson().fromJson(jsonObject, GKValidicFitnessGson.class));
    }

    @Override
    public Float getCalories() {
        // If data lacks a calories value, the field stays null and every later call parses data
        // again.
        if (calories == null) deserialize();
        return calories;
    }

    @Override
    public Float getDistance() {
        if (distance == null) deserialize();
        return distance;
    }

    @Override
    public Float getDuration() {
        if (duration == null) deserialize();
        return duration;
    }

    /**
     * The time of the exercise, as a Java date.
     */
    @Override
    public Date getTimestamp() {
        // Unlike the measure getters, this never triggers deserialize; it returns the inherited
        // timestamp as stored.
        return timestampGMT;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // Built from the current fields without the lazy fill, so null measures appear as absent
        // rather than read from data.
        GKValidicFitnessGson gson = getGson();
        return new Gson().toJsonTree(gson, GKValidicFitnessGson.class);
    }

    @Override
    public Float getSteps() {
        if (steps == null) deserialize();
        return steps;
    }

    public String type;
    public String intensity;
    public String startTime;

    public Float distance;
    public Float duration;
    public Float calories;
    public Float steps;

    public GKValidicFitness() {
        super();
    }

    /**
     * Base fields first, then the workout fields, so both layers of the holder end up on the
     * entity.
     */
    public GKValidicFitness(GKValidicFitnessGson gson) {
        super.fromGson(gson);
        fromGson(gson);
    }

    @Override
    protected GKValidicFitnessGson getGson() {
        // Fills the inherited fields first via getGsonFields, then the workout fields, producing a
        // full snapshot of the entity.
        GKValidicFitnessGson gson = new GKValidicFitnessGson();
        getGsonFields(gson);

        gson.type = type;
        gson.intensity = intensity;
        gson.startTime = startTime;

        gson.distance = distance;
        gson.duration = duration;
        gson.calories = calories;
        gson.steps = steps;

        return gson;
    }

    public class GKValidicFitnessGson extends GKValidicObjectGson implements Gsonable<GKValidicFitness> {
        @Expose @SerializedName("type")         public String type;
        @Expose @SerializedName("intensity")    public String intensity;
        @Expose @SerializedName("startTime")    public String startTime;

        @Expose @SerializedName("distance")     public Float distance;
        @Expose @SerializedName("duration")     public Float duration;
        @Expose @SerializedName("calories")     public Float calories;
        @Expose @SerializedName("steps")        public Float steps;

    }
}
