package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The food server's answer to a text search: common foods and branded foods.
 */
public class FoodSearchResult {
    @SerializedName("common")
    public List<CommonFood> common;
    @SerializedName("branded")
    public List<BrandedFood> branded;
}
