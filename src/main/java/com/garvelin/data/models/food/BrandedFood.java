/*
 * A branded food row from a Gson-parsed search answer, exposed through FoodSearchResultItem.
 */
package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

/**
 * A brand's food of a search result, found again by its external id.
 */
public class BrandedFood implements FoodSearchResultItem {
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
    @SerializedName("nf_calories")
    public Double calories;

    /**
     * These Java getters implement the Kotlin interface's uniqueId, name, thumb and isBranded
     * properties. The external id identifies the food, so two branded foods with the same name
     * stay distinct.
     */
    @Override
    public String getUniqueId() {
        return externalId;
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
        return true;
    }
}
