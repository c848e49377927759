/*
 * Models a routine record stored in the validic_routine table, with five optional Float measures
 * on top of the inherited base fields. Data arrives from JSON through the nested
 * GKValidicRoutineGson type. The constructor fills the base fields through the superclass and the
 * five measures through the private fromGson. deserialize(JsonObject) reparses a JSON object into
 * that same type. The calories, distance and steps getters call the inherited deserialize() when
 * their field is null, and getGson and getJsonElement reverse the path back to a JSON tree.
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

@DatabaseTable(
        tableName = "validic_routine"
)
@EasyCopy
@EasyParcel
public class GKValidicRoutine extends GKValidicObject implements GKExerciseEntry {
    /**
     * Android looks up this static CREATOR when unparceling, and it is obtained from Parcelables
     * for this class.
     */
    public static final Parcelable.Creator<GKValidicRoutine> CREATOR = Parcelables.getCreator(GKValidicRoutine.class);
    public static final String TABLE_NAME = "validic_routine";
    public Float calories;
    public Float distance;
    public Float elevation;
    public Float floors;
    public Float steps;

    public GKValidicRoutine() {
    }

    public GKValidicRoutine(GKValidicRoutine.GKValidicRoutineGson gson) {
        // Base fields come from the superclass call, and the private fromGson then sets only the
        // five measures.
        super.fromGson(gson);
        this.fromGson(gson);
    }

    /**
     * Values are copied as they are, so a measure missing from the JSON becomes null here.
     */
    private void fromGson(GKValidicRoutine.GKValidicRoutineGson gson) {
        this.steps = gson.steps;
        this.distance = gson.distance;
        this.floors = gson.floors;
        this.elevation = gson.elevation;
        this.calories = gson.calories;
    }

    @Override
    protected void deserialize(JsonObject object) {
        this.fromGson((new Gson()).fromJson(object, GKValidicRoutine.GKValidicRoutineGson.class));
    }

    @Override
    public Float getCalories() {
        if(this.calories == null) {
            // A null field triggers the inherited deserialize(), and if the value is still absent
            // afterward, null is returned.
            this.deserialize();
        }

        return this.calories;
    }

    @Override
    public Float getDistance() {
        if(this.distance == null) {
            this.deserialize();
        }

        return this.distance;
    }

    @Override
    public Float getDuration() {
        // Routines carry no duration, so this always returns null.
        return null;
    }

    @Override
    protected GKValidicRoutine.GKValidicRoutineGson getGson() {
        GKValidicRoutine.GKValidicRoutineGson gson = new GKValidicRoutine.GKValidicRoutineGson();
        this.getGsonFields(gson);
        gson.steps = this.steps;
        gson.distance = this.distance;
        gson.floors = this.floors;
        gson.elevation = this.elevation;
        gson.calories = this.calories;
        return gson;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKValidicRoutine.GKValidicRoutineGson gson = this.getGson();
        return (new Gson()).toJsonTree(gson, GKValidicRoutine.GKValidicRoutineGson.class);
    }

    @Override
    public Float getSteps() {
        if(this.steps == null) {
            this.deserialize();
        }

        return this.steps;
    }

    @Override
    public Date getTimestamp() {
        return this.timestampGMT;
    }

    public class GKValidicRoutineGson extends GKValidicObjectGson implements Gsonable<GKValidicRoutine> {
        @Expose
        @SerializedName("calories")
        public Float calories;
        @Expose
        @SerializedName("distance")
        public Float distance;
        @Expose
        @SerializedName("elevation")
        public Float elevation;
        @Expose
        @SerializedName("floors")
        public Float floors;
        @Expose
        @SerializedName("steps")
        public Float steps;

        public GKValidicRoutineGson() {
            super();
        }
    }
}
