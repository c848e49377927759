/*
 * Returns the Nutritionix API key from a string literal in code.
 */
package com.garvelin.library.utilities;

public class ApiKeyUtility {
    public static String getNutritionixApiKey() {
        return "API_KEY";
    }
}
