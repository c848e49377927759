package com.garvelin.networking

interface DetailedFoodApi {
    fun getDetailedFood(
        request: DetailedFoodRequest,
        callback: suspend (Result<DetailedFood>) -> Unit
    )
}
