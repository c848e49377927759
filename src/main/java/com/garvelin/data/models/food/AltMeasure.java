package com.garvelin.data.models.food;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Another serving unit of a food: qty of measure weighs servingWeight grams.
 */
public class AltMeasure implements Serializable {
    @SerializedName("serving_weight")
    public Double servingWeight;
    @SerializedName("measure")
    public String measure;
    @SerializedName("qty")
    public Float qty;
}
