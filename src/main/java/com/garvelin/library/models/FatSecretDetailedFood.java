/*
 * Builds a detailed food from a FatSecret JSON object: it reads name and id, parses the servings
 * list, then derives a serving-name array and a one-line description from that list. A missing key
 * surfaces as a NullPointerException, which the constructor rethrows as JsonParseException.
 */
package com.garvelin.library.models;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.util.ArrayList;

public class FatSecretDetailedFood extends FatSecretFood {

  private static final long serialVersionUID = 6232811176187375816L;
  public final ArrayList<FatSecretDetailedFoodServing> servings;
  public CharSequence[] servingNames;

  public FatSecretDetailedFood(JsonObject jsonObject) throws JsonParseException {
    try {
      servings = new ArrayList<FatSecretDetailedFoodServing>();

      name = jsonObject.get("food_name").getAsString();
      id = jsonObject.get("food_id").getAsInt();

      // Servings must be parsed first, because the names array and the description both read the
      // list.
      parseServings(jsonObject);

      createServingNamesArray();
      createDescription();

    } catch (NullPointerException e) {
      throw new JsonParseException(e);
    }

  }

  private void createDescription() {
    if (servings.size() > 0) {
      // Only the first serving is used, e.g. "1 cup - Calories: 200.0kcal | Fat: 5.0g | Carbs:
      // 30.0g | Protein: 8.0g", since the values are floats.
      description = servings.get(0).serving + " - Calories: " + servings.get(0).calories +
          "kcal | Fat: " + servings.get(0).fat + "g | Carbs: " + servings.get(0).carbs +
          "g | Protein: " + servings.get(0).protein + "g";
    } else {
      description = "";
    }

  }

  private void createServingNamesArray() {
    // One entry per serving in list order; an empty servings list gives an empty array.
    servingNames = new CharSequence[servings.size()];
    for (int i = 0; i < servingNames.length; i++) {
      servingNames[i] = servings.get(i).serving;
    }
  }

  private void parseServings(JsonObject jsonObject) {
    JsonObject servingsObj = jsonObject.getAsJsonObject("servings");

    JsonElement jsonElement = servingsObj.get("serving");
    Gson gson = new Gson();

    // A single serving comes as an object, several as an array
    if (jsonElement.isJsonArray()) {
      JsonArray jsonArray = jsonElement.getAsJsonArray();
      for (int i = 0; i < jsonArray.size(); i++) {
        servings
            .add(gson.fromJson(jsonArray.get(i).getAsJsonObject(), FatSecretDetailedFoodServing.class));
      }
    } else {
      servings.add(gson.fromJson(jsonElement.getAsJsonObject(), FatSecretDetailedFoodServing.class));
    }
  }

}
