/*
 * Maps one exercise entry to the exercises table through ORMLite annotations and converts it to
 * and from a Gson holder object. On the way out, toGson and getJsonElement both fill a fresh
 * GKExerciseGson through getGsonFields, which lets the superclass copy its shared event fields
 * first. On the way in, the constructor taking a GKExerciseGson reverses that. The GKExerciseEntry
 * getters expose the nullable whole-number columns as Floats and report no distance or steps.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * Corresponds to the exercises table
 */
@DatabaseTable(tableName = GKExercise.TABLE_NAME)
@EasyCopy
@EasyParcel
public class GKExercise extends GKEvent implements GKExerciseEntry {

    /**
     * Name of table in DB
     */
    public static final String TABLE_NAME = "exercises";

    public static final String NAME_JSON_NAME = "name";
    @DatabaseField(columnName = "name", canBeNull = true)
    public String name;

    public static final String INTENSITY_JSON_NAME = "intensity";
    /**
     * Stored as a primitive in a column that cannot be null, so every row has an intensity; new
     * instances start at EXERCISE_DEFAULT_INTENSITY, which is 50.
     */
    @DatabaseField(columnName = "intensity", canBeNull = false)
    public int intensity;

    public static final String DURATION_JSON_NAME = "duration";
    @DatabaseField(columnName = "duration", canBeNull = true)
    public Integer duration;

    /**
     * The column name and the JSON key differ for this value: calories_burned in the table,
     * caloriesBurned in JSON.
     */
    public static final String CALORIES_BURNED_FIELD_NAME = "calories_burned";
    private static final String CALORIES_BURNED_JSON_NAME = "caloriesBurned";
    @DatabaseField(columnName = CALORIES_BURNED_FIELD_NAME, canBeNull = true)
    public Integer caloriesBurned;

    /**
     * Defaults to false in the table and is carried unchanged to and from JSON.
     */
    @DatabaseField(columnName = "manuallyEnteredText", canBeNull = false, defaultValue = "false")
    public boolean manuallyEnteredText;

    private static final int EXERCISE_DEFAULT_INTENSITY = 50;

    /**
     * name starts empty rather than null, while duration and caloriesBurned start null to mean not
     * recorded; manuallyEnteredText keeps Java's default of false.
     */
    public GKExercise() {
        this.name = "";
        this.intensity = EXERCISE_DEFAULT_INTENSITY;
        this.duration = null;
        this.caloriesBurned = null;
    }

    /**
     * The superclass writes its fields into the same holder before the exercise fields are added.
     * The holder passed in is returned, so toGson can return the result directly.
     */
    private GKExerciseGson getGsonFields(Context context, GKExerciseGson gson) {
        super.getGsonFields(gson);
        gson.name = name;
        gson.intensity = intensity;
        gson.duration = duration;
        gson.caloriesBurned = caloriesBurned;
        gson.manuallyEnteredText = manuallyEnteredText;
        return gson;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKExerciseGson gson = new GKExerciseGson();
        getGsonFields(context, gson);
        // Passing the holder class explicitly makes Gson serialize the GKExerciseGson field list
        // under its SerializedName keys.
        return new Gson().toJsonTree(gson, GKExercise.GKExerciseGson.class);
    }

    /**
     * JSON representation of an exercise
     */
    public class GKExerciseGson extends GKEventGson implements Gsonable<GKExercise> {
        @SerializedName(NAME_JSON_NAME)
        public String name;

        @SerializedName(INTENSITY_JSON_NAME)
        public int intensity;

        @SerializedName(DURATION_JSON_NAME)
        public Integer duration;

        @SerializedName(CALORIES_BURNED_JSON_NAME)
        public Integer caloriesBurned;

        @SerializedName("manuallyEnteredText")
        public boolean manuallyEnteredText;
    }

    /**
     * Reverses getGsonFields: fromGson restores the superclass fields, then each exercise field is
     * taken as is, so a null duration or calorie value in JSON stays null.
     */
    public GKExercise(GKExerciseGson gson) {
        super.fromGson(gson);
        this.name = gson.name;
        this.intensity = gson.intensity;
        this.duration = gson.duration;
        this.caloriesBurned = gson.caloriesBurned;
        this.manuallyEnteredText = gson.manuallyEnteredText;
    }

    public static final Parcelable.Creator<GKExercise> CREATOR = Parcelables.getCreator(GKExercise.class);

    @Override
    public GKExerciseGson toGson(Context context) {
        return getGsonFields(context, new GKExerciseGson());
    }

    @Override
    public Float getDistance() {
        // Exercises record no distance, so this is always null.
        return null;
    }

    @Override
    public Float getCalories() {
        // Widens the stored whole number to a Float, e.g. 250 becomes 250.0f; null stays null so
        // callers can tell a missing value from zero.
        return caloriesBurned == null ? null : Float.valueOf(caloriesBurned.floatValue());
    }

    @Override
    public Float getDuration() {
        return duration == null ? null : Float.valueOf(duration.floatValue());
    }

    @Override
    public Float getSteps() {
        // Exercises record no step count, so this is always null.
        return null;
    }

    @Override
    public Date getTimestamp() {
        // Returns the inherited timestampGMT field unchanged.
        return timestampGMT;
    }

}
