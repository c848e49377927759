/*
 * Looks up one detailed food result on the food server, either by a free-text query or by a UPC,
 * and passes the outcome to an ApiListener. The base class builds a Retrofit client for the food
 * server and exposes it as service. Each subclass's execute calls onPreExecute, stores the call in
 * activeCall and enqueues it. The listener then gets onSuccess with the body, or onError with
 * either the transport failure or an exception built from the error body. Under tests, canned
 * MockCall objects replace the network call, so the same callback path still runs.
 */
package com.garvelin.library.servertasks

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.data.models.food.DetailedFoodResult
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.utilities.createFoodServerRetrofit
import com.garvelin.localpersistence.mock.MockCall
import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.ServerTask
import com.garvelin.util.MockUtil
import com.google.gson.Gson
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

abstract class SearchFoodItemTask(val context: Context) : BaseTask<SearchFoodItemTask.Service>(
    RetrofitUtil.createFoodServerRetrofit(context), Service::class.java), ServerTask<DetailedFoodResult?, Void> {

    /**
     * Reads the value for the x-garvelin-code header from the stored user; the !! throws a
     * NullPointerException when no user is stored, so a non-test execute fails before any call is
     * made.
     */
    protected fun getGarvelinCode(): String {
        return AppPreferences.getGKUser(context)!!.garvelinCode
    }

    /**
     * Both endpoints use the same path and differ only in whether the lookup goes out as the
     * uniqueId or the upc query parameter; the locale value comes from LocaleUtility.
     */
    interface Service {

        @GET(ENDPOINT)
        fun getByQuery(
            @Header("x-garvelin-code") garvelinCode: String,
            @Query(UNIQUE_ID) query: String,
            @Query(LOCALE) locale: String
        ) : Call<DetailedFoodResult>

        @GET(ENDPOINT)
        fun getByUpc(
            @Header("x-garvelin-code") garvelinCode: String,
            @Query(UPC) upc: String,
            @Query(LOCALE) locale: String
        ) : Call<DetailedFoodResult>

    }

    class ByQuery(context: Context, private val query: String): SearchFoodItemTask(context) {

        override fun execute(listener: ApiListener<DetailedFoodResult?>?, vararg params: Void) {
            listener?.onPreExecute()

            // Under tests only the query "Banana" yields a successful canned body; any other query
            // yields a 500 with an error body, which reaches the listener through onError in
            // onResponse, not through onFailure.
            activeCall = if (MockUtil.isRunningTest()) {
                if (query == "Banana") {
                    MockCall.Builder(DetailedFoodResult::class.java)
                        .body(Gson().fromJson(MockObjects.getDetailedCommonFoodMockJsonObject(), DetailedFoodResult::class.java))
                        .responseCode(200).build()
                } else {
                    MockCall.Builder(DetailedFoodResult::class.java)
                        .responseCode(500).errorBody("not found").build()
                }
            } else {
                service.getByQuery(getGarvelinCode(), query, LocaleUtility.getLocaleForFoodSearchQuery())
            }

            (activeCall as Call<DetailedFoodResult>).enqueue(object : Callback<DetailedFoodResult> {
                override fun onFailure(call: Call<DetailedFoodResult>?, e: Throwable?) {
                    listener?.onError(e)
                }

                override fun onResponse(
                    call: Call<DetailedFoodResult>?,
                    response: Response<DetailedFoodResult>
                ) {
                    if (response.isSuccessful) {
                        // body() can be null even on a 2xx response, and that null is passed to
                        // the listener as is.
                        listener?.onSuccess(response.body())
                    } else {
                        listener?.onError(RetrofitUtil.getExceptionFromErrorBody(response))
                    }
                }
            })
        }

    }

    class ByUpc(context: Context, private val upc: String): SearchFoodItemTask(context) {

        override fun execute(listener: ApiListener<DetailedFoodResult?>?, vararg params: Void) {
            listener?.onPreExecute()

            // Unlike ByQuery, both test branches use code 200, so an unmatched UPC still reaches
            // onSuccess, carrying whatever MockObjects supplies for an invalid search.
            activeCall = if (MockUtil.isRunningTest()) {
                val response = if (upc == "851045005013") {
                    MockObjects.getUpcValidSearchResponse()
                } else {
                    MockObjects.getUpcInvalidSearchResponse()
                }
                MockCall.Builder(DetailedFoodResult::class.java)
                    .body(response).responseCode(200).build()

            } else {
                service.getByUpc(getGarvelinCode(), upc, LocaleUtility.getLocaleForFoodSearchQuery())
            }

            (activeCall as Call<DetailedFoodResult>).enqueue(object : Callback<DetailedFoodResult> {
                override fun onFailure(call: Call<DetailedFoodResult>?, e: Throwable?) {
                    listener?.onError(e)
                }

                override fun onResponse(
                    call: Call<DetailedFoodResult>?,
                    response: Response<DetailedFoodResult>
                ) {
                    if (response.isSuccessful) {
                        listener?.onSuccess(response.body())
                    } else {
                        listener?.onError(RetrofitUtil.getExceptionFromErrorBody(response))
                    }
                }
            })
        }

    }

    companion object {

        const val LOCALE = "locale"
        const val UNIQUE_ID = "uniqueId"
        const val UPC = "upc"

        /**
         * The companion holds ENDPOINT and the parameter names as compile-time constants so the
         * Retrofit annotations in Service can refer to them.
         */
        const val ENDPOINT = "/item"

    }

}
