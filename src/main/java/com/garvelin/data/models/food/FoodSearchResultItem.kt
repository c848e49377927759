package com.garvelin.data.models.food

import java.io.Serializable

/**
 * One row of a food search: a common or a branded food, or a recent one rebuilt from a logged food.
 * isBranded tells which; the detailed food is fetched by uniqueId.
 */
interface FoodSearchResultItem : Serializable {
    val uniqueId: String?
    val name: String?
    val thumb: String?
    val isBranded: Boolean
}
