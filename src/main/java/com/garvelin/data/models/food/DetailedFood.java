/*
 * Carries one food's nutrient facts, filled by Gson from the food server's JSON and storable by
 * Java serialisation. Every nutrient is a boxed Double, so a value the server leaves out stays
 * null instead of reading as zero. copyFrom overwrites an existing instance in place with another
 * food's values. The getters give read access to the header fields, and setServingUnit lets the
 * unit be changed.
 */
package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A food with its nutrients for one serving (servingQuantity servingUnit, weighing
 * servingSizeGrams), as the food server sends it.
 */
public class DetailedFood implements Serializable {
    @SerializedName("external_id")
    public String externalId;
    @SerializedName("food_name")
    public String foodName;
    @SerializedName("brand_name")
    public String brandName;
    @SerializedName("photo")
    public String photo;
    @SerializedName("serving_qty")
    public Double servingQuantity;
    @SerializedName("serving_unit")
    public String servingUnit;
    @SerializedName("serving_weight_grams")
    public Double servingSizeGrams;
    @SerializedName("nf_calories")
    public Double calories;
    @SerializedName("nf_total_carbohydrate")
    public Double carbohydrates;
    @SerializedName("nf_dietary_fiber")
    public Double dietaryFiber;
    @SerializedName("nf_sugars")
    public Double sugars;
    @SerializedName("nf_total_fat")
    public Double totalFat;
    @SerializedName("nf_saturated_fat")
    public Double saturatedFat;
    @SerializedName("nf_protein")
    public Double protein;
    @SerializedName("nf_cholesterol")
    public Double cholesterol;
    @SerializedName("nf_sodium")
    public Double sodium;
    @SerializedName("nf_p")
    public Double phosphorus;
    @SerializedName("nf_potassium")
    public Double potassium;
    @SerializedName("nf_calcium")
    public Double calcium;
    @SerializedName("nf_iron")
    public Double iron;
    @SerializedName("nf_vitamin_a")
    public Double vitaminA;
    @SerializedName("nf_vitamin_c")
    public Double vitaminC;
    /**
     * These are the serving units other than servingUnit. The list stays null when the JSON has no
     * alt_measures.
     */
    @SerializedName("alt_measures")
    public List<AltMeasure> altMeasures;

    /**
     * Takes every value of other; the measure list is copied, its measures shared.
     */
    public void copyFrom(DetailedFood other) {
        // Every field is assigned, nulls included, so a value this object holds but other lacks is
        // cleared. A null other throws NullPointerException here.
        externalId = other.externalId;
        foodName = other.foodName;
        brandName = other.brandName;
        photo = other.photo;
        servingQuantity = other.servingQuantity;
        servingUnit = other.servingUnit;
        servingSizeGrams = other.servingSizeGrams;
        calories = other.calories;
        carbohydrates = other.carbohydrates;
        dietaryFiber = other.dietaryFiber;
        sugars = other.sugars;
        totalFat = other.totalFat;
        saturatedFat = other.saturatedFat;
        protein = other.protein;
        cholesterol = other.cholesterol;
        sodium = other.sodium;
        phosphorus = other.phosphorus;
        potassium = other.potassium;
        calcium = other.calcium;
        iron = other.iron;
        vitaminA = other.vitaminA;
        vitaminC = other.vitaminC;
        // Because the list is new, adding to or removing from one food's measures leaves the other
        // food's list unchanged.
        altMeasures = other.altMeasures != null ? new ArrayList<>(other.altMeasures) : null;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getFoodName() {
        return foodName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getPhoto() {
        return photo;
    }

    public Double getServingQuantity() {
        return servingQuantity;
    }

    public String getServingUnit() {
        return servingUnit;
    }

    /**
     * Only the unit changes. servingQuantity, servingSizeGrams and the nutrient values are left as
     * they were, so they still describe the previous unit.
     */
    public void setServingUnit(String servingUnit) {
        this.servingUnit = servingUnit;
    }

    public Double getCalories() {
        return calories;
    }
}
