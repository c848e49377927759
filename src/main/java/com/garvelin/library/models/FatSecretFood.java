/*
 * Serializable summary of a FatSecret food, with its JSON key names mapped by Gson annotations
 * onto id, name and description.
 */
package com.garvelin.library.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FatSecretFood implements Serializable {

  private static final long serialVersionUID = -8809833420151822421L;

  @SerializedName("food_id")
  public int id;

  @SerializedName("food_name")
  public String name;

  @SerializedName("food_description")
  public String description;

}
