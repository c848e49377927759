/*
 * Gson-mapped nutrition values for one serving, plus a helper that scales a value by a quantity.
 */
package com.garvelin.library.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FatSecretDetailedFoodServing implements Serializable {

  private static final long serialVersionUID = -8002576009812390877L;
  @SerializedName("serving_description")
  public String serving;
  /**
   * The -1 remains when the JSON lacks the key, since Gson keeps initializer values for absent
   * fields; calcium and iron have no initializer and default to 0 instead.
   */
  public float calories = -1;
  public float protein = -1;
  public float fat = -1;
  public float cholesterol = -1;
  public float sodium = -1;
  public float potassium = -1;
  public float fiber = -1;
  public float sugar = -1;
  @SerializedName("carbohydrate")
  public float carbs = -1;
  @SerializedName("saturated_fat")
  public float satFat = -1;
  @SerializedName("polyunsaturated_fat")
  public float polyFat = -1;
  @SerializedName("monounsaturated_fat")
  public float monoFat = -1;
  @SerializedName("trans_fat")
  public float transFat = -1;
  @SerializedName("vitamin_a")
  public float vitA = -1;
  @SerializedName("vitamin_c")
  public float vitC = -1;
  public float calcium;
  public float iron;


  /**
   * Rounds the product to three decimals through a float, e.g. 2.5 × 1.3333 = 3.33325 →
   * round(3333.25) = 3333 → 3.333.
   */
  public static double getMultipliedFieldValue(double value, float quantity) {
    return Math.round(value * quantity * 1000d)/1000f;
  }

}
