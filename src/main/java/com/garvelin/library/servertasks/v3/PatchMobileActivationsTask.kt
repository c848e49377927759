/*
 * Sends a PATCH to the mobile activations endpoint with a user's activation details and reports
 * the returned user through an ApiListener. execute signals onPreExecute, then sends the first
 * RequestModel. Transport failures go to onError, HTTP errors to onGenericError, and success goes
 * to onSuccess with the response body. RequestModel can also be built from a Bundle whose keys
 * match its property names.
 */
package com.garvelin.library.servertasks.v3

import android.content.Context
import android.os.Bundle

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PatchMobileActivationsTask(val context: Context): BaseTask<PatchMobileActivationsTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java), PatchMobileActivationsTaskApi {
    companion object {
        private const val ENDPOINT = "/api/v3/users/mobile_activations"
    }
    interface Service {
        @retrofit2.http.PATCH(ENDPOINT)
        fun post(@retrofit2.http.Body body: RequestModel): retrofit2.Call<ResponseModel>
    }

    /**
     * Only params[0] is sent and extra params are ignored; an empty call throws after onPreExecute
     * has already fired.
     */
    override fun execute(listener: ApiListener<ResponseModel>?, vararg params: RequestModel) {
        listener?.onPreExecute()
        service.post(params[0]).enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                listener?.onError(t)
            }

            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful) {
                    listener?.onSuccess(response.body()!!)
                } else {
                    // Any non-2xx status lands here, and the error body is not read.
                    listener?.onGenericError(context)
                }
            }
        })
    }

    data class RequestModel(val uniqueCode: String,
                            val email: String,
                            val firstName: String?,
                            val lastName: String?,
                            val password: String,
                            val dateOfBirth: String?,
                            val consents: List<String>,
                            val guardianFirstName: String?,
                            val guardianLastName: String?,
                            val guardianEmail: String?) {
        /**
         * uniqueCode, email, password and consents are required and throw NullPointerException
         * when missing from the Bundle; the other keys may be absent and become null.
         */
        constructor(bundle: Bundle) : this(bundle.getString("uniqueCode")!!,
            bundle.getString("email")!!,
            bundle.getString("firstName"),
            bundle.getString("lastName"),
            bundle.getString("password")!!,
            bundle.getString("dateOfBirth"),
            bundle.getStringArrayList("consents")!!,
            bundle.getString("guardianFirstName"),
            bundle.getString("guardianLastName"),
            bundle.getString("guardianEmail"))
    }

    data class ResponseModel(val user: GKUser.GKUserGson)
}
