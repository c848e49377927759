/*
 * Issues one GET for a food item, taking every header and query value from the
 * DetailedFoodRequest. The call is recorded as the active call and then enqueued through
 * HandledTransformingCallback with an identity transform. That callback's listener maps success to
 * (result, null) and error to (null, throwable).
 */
package com.garvelin.networking

import android.content.Context
import com.garvelin.data.models.food.DetailedFoodResult
import com.garvelin.networking.retrofit2.HandledTransformingCallback
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Fetches one food's nutrition details from the food server (the Retrofit given is the food
 * server's). The callback gets the result, or null and the error.
 */
class DetailedFoodTask(retrofit: Retrofit, private val context: Context) :
    BaseTask<DetailedFoodTask.Service>(retrofit, Service::class.java), DetailedFoodApi {

    interface Service {
        /**
         * Retrofit leaves out any header or query parameter whose value is null, so request fields
         * that are unset are simply not sent.
         */
        @GET(ENDPOINT)
        fun get(
            @Header("x-garvelin-foods-api-key") apiKey: String?,
            @Header(X_GARVELIN_CODE) garvelinCode: String?,
            @Header("x-garvelin-app-version") appVersion: String?,
            @Header(COOKIE) cookie: String?,
            @Query("uniqueId") uniqueId: String?,
            @Query("isBranded") isBranded: Boolean?,
            @Query("locale") locale: String?
        ): Call<DetailedFoodResult>
    }

    override fun getDetailedFood(request: DetailedFoodRequest, callback: (DetailedFoodResult?, Throwable?) -> Unit) {
        val call = with(request) {
            service.get(apiKey, garvelinCode, appVersion, cookie, uniqueId, isBranded, locale)
        }
        activeCall = call
        // The trailing lambda keeps the parsed result as it is. Because the target type is
        // nullable, a success can carry a null result.
        call.enqueue(HandledTransformingCallback<DetailedFoodResult, DetailedFoodResult?>(
            object : ApiListener<DetailedFoodResult?>() {
                override fun onSuccess(result: DetailedFoodResult?) = callback(result, null)
                override fun onError(throwable: Throwable?) = callback(null, throwable)
            }
        ) { it })
    }

    companion object {
        private const val ENDPOINT = "/item"
    }
}
