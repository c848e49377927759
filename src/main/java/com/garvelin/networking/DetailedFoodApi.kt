/*
 * Fetches detailed food data, passing a nullable result and error to the callback.
 */
package com.garvelin.networking

import com.garvelin.data.models.food.DetailedFoodResult

interface DetailedFoodApi {
    fun getDetailedFood(
        request: DetailedFoodRequest,
        callback: (DetailedFoodResult?, Throwable?) -> Unit
    )
}
