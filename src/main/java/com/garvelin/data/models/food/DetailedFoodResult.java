package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The food server's answer to a search by text or by UPC.
 */
public class DetailedFoodResult {
    @SerializedName("foods")
    public List<DetailedFood> foods;
}
