/*
 * A common food row from a Gson-parsed search answer, exposed through FoodSearchResultItem.
 */
package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

/**
 * A generic food of a search result, found again by its name.
 */
public class CommonFood implements FoodSearchResultItem {
    @SerializedName("food_name")
    public String foodName;
    @SerializedName("photo")
    public String photo;
    @SerializedName("serving_qty")
    public Double servingQuantity;
    @SerializedName("serving_unit")
    public String servingUnit;

    /**
     * The name doubles as the id, so two common foods with the same name get the same id, and a
     * null name gives a null id.
     */
    @Override
    public String getUniqueId() {
        return foodName;
    }

    @Override
    public String getName() {
        return foodName;
    }

    @Override
    public String getThumb() {
        return photo;
    }

    @Override
    public boolean isBranded() {
        return false;
    }
}
