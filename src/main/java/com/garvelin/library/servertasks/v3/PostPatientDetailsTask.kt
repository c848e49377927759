/*
 * Sends a unique code to the patient details endpoint as a POST and reports the outcome through
 * one of three callbacks. execute wraps the code in a RequestModel, enqueues the call declared by
 * Service, and sorts the result. A successful status passes the parsed ResponseModel to onSuccess.
 * An error body whose first unique_code error equals the expired marker calls onCodeExpired.
 * Network failures and every other error, including unreadable ones, call onServerError.
 */
package com.garvelin.library.servertasks.v3

import android.content.Context
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

class PostPatientDetailsTask(context: Context) :
    BaseTask<PostPatientDetailsTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java),
    PostPatientDetailsTaskApi {

    companion object {
        private const val ENDPOINT = "/api/v3/users/patient_details"
        const val UNIQUE_CODE = "unique_code"
        /**
         * Compared against the first entry of errors.unique_code in the error body, to tell an
         * expired code apart from other failures.
         */
        private const val UNIQUE_CODE_EXPIRED = "unique_code_expired"
    }

    override fun execute(
        uniqueCode: String,
        onSuccess: (ResponseModel) -> Unit,
        onServerError: () -> Unit,
        onCodeExpired: () -> Unit
    ) {
        service.post(
            RequestModel(
                uniqueCode = uniqueCode
            )
        ).enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                onServerError()
            }

            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful) {
                    onSuccess(response.body()!!)
                } else {
                    // A missing errors object, a missing or empty unique_code array, or a non-JSON
                    // body all throw, and the catch sends them to onServerError.
                    try {
                        val error = RetrofitUtil.readErrorBody(response)
                        // For example, {"errors":{"unique_code":["unique_code_expired"]}} calls
                        // onCodeExpired, while ["invalid"] in that array calls onServerError.
                        if (Gson().fromJson(error, JsonObject::class.java)
                                .getAsJsonObject("errors").getAsJsonArray("unique_code").get(0).asString == UNIQUE_CODE_EXPIRED) {
                            onCodeExpired()
                        } else {
                            onServerError()
                        }
                    } catch (e: Exception) {
                        onServerError()
                    }
                }
            }

        })
    }

    data class RequestModel(
        val uniqueCode: String
    )

    data class ResponseModel(
        val firstName: String,
        val lastName: String?,
        val email: String?,
        val dateOfBirth: String?,
        val countryOfResidence: String?
    )

    interface Service {
        @POST(ENDPOINT)
        fun post(@Body body: RequestModel): Call<ResponseModel>
    }
}
