/*
 * Wraps a search response that holds one food: the constructor parses the "food" element into a
 * single-item list and sets the paging fields directly rather than from JSON.
 */
package com.garvelin.library.models;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class FatSecretSearchHolder {

  @SerializedName("total_results")
  private final int totalResults;

  @SerializedName("page_number")
  public final int pageNumber;

  @SerializedName("max_results")
  private final int maxResults;

  @SerializedName("food")
  public final ArrayList<FatSecretFood> foodList;


  public FatSecretSearchHolder(JsonObject jsonObject) {
    totalResults = 1;
    pageNumber = 0;
    maxResults = 20;

    Gson gson = new Gson();
    foodList = new ArrayList<FatSecretFood>();
    foodList.add(gson.fromJson(jsonObject.get("food"), FatSecretFood.class));

  }

  public int getHowManyMoreResults() {
    // With the values set in the constructor this is 1 - (0 + 1) * 20 = -19.
    return totalResults - ((pageNumber + 1) * maxResults);
  }

}
