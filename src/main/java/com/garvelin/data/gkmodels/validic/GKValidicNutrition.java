/*
 * Holds one nutrition (meal) record in the validic_nutrition table: calories, nutrient amounts,
 * water and a meal label. Values arrive from a GKValidicNutritionGson through the second
 * constructor, or from the inherited data string when deserialize() is called. Unlike the fitness
 * entity, no getter here triggers that parse, so callers must call deserialize() themselves before
 * reading fields that live only in data. getGson rebuilds a holder from the current fields for
 * getJsonElement and for the base updateDataField.
 */
package com.garvelin.data.gkmodels.validic;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.data.gkmodels.Gsonable;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.table.DatabaseTable;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

/**
 * Nutrition (meals) entity
 */
@DatabaseTable(tableName = "validic_nutrition")
@EasyCopy @EasyParcel
public class GKValidicNutrition extends GKValidicObject {
    public static final String TABLE_NAME = "validic_nutrition";

    public static final Parcelable.Creator<GKValidicNutrition> CREATOR = Parcelables.getCreator(GKValidicNutrition.class);

    /**
     * Each measure is nullable; null means the value was absent from the source JSON, and the
     * parceler keeps that distinction.
     */
    public Float calories;
    public Float carbohydrates;
    public Float fat;
    public Float fiber;
    public Float protein;
    public Float sodium;
    public Float water;
    public String meal;

    public GKValidicNutrition() {
        super();
    }

    /**
     * Base fields first via super.fromGson, then the nutrition fields.
     */
    public GKValidicNutrition(GKValidicNutritionGson gson) {
        super.fromGson(gson);
        fromGson(gson);
    }

    /**
     * Replaces all eight nutrition fields, so a key missing from the holder sets its field to
     * null.
     */
    private void fromGson(GKValidicNutritionGson gson) {
        calories = gson.calories;
        carbohydrates = gson.carbohydrates;
        fat = gson.fat;
        fiber = gson.fiber;
        protein = gson.protein;
        sodium = gson.sodium;
        water = gson.water;
        meal = gson.meal;
    }

    @Override
    protected GKValidicNutritionGson getGson() {
        // Inherited fields are filled first, then the nutrition fields on top.
        GKValidicNutritionGson gson = new GKValidicNutritionGson();
        getGsonFields(gson);

        gson.calories = calories;
        gson.carbohydrates = carbohydrates;
        gson.fat = fat;
        gson.fiber = fiber;
        gson.protein = protein;
        gson.sodium = sodium;
        gson.water = water;
        gson.meal = meal;

        return gson;
    }

    @Override
    protected void deserialize(JsonObject jsonObject) {
        // Reached from the inherited deserialize() only when data parses to a JSON object.
        fromGson(new Gson().fromJson(jsonObject, GKValidicNutritionGson.class));
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        // Serialized with a plain Gson, so fields without @Expose are included too.
        GKValidicNutritionGson gson = getGson();
        return new Gson().toJsonTree(gson, GKValidicNutritionGson.class);
    }

    public class GKValidicNutritionGson extends GKValidicObjectGson implements Gsonable<GKValidicNutrition> {
        @Expose @SerializedName("calories")         public Float calories;
        @Expose @SerializedName("carbohydrates")    public Float carbohydrates;
        @Expose @SerializedName("fat")              public Float fat;
        @Expose @SerializedName("fiber")            public Float fiber;
        @Expose @SerializedName("protein")          public Float protein;
        @Expose @SerializedName("sodium")           public Float sodium;
        @Expose @SerializedName("water")            public Float water;
        @Expose @SerializedName("meal")             public String meal;
    }
}
