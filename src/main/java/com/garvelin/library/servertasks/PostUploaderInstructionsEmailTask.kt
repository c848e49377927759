/*
 * Requests an uploader instructions email for a set of guids by POSTing them in a RequestModel
 * body. The result comes back through two plain callbacks rather than a listener. The call is
 * enqueued directly, without storing it in activeCall and without any onPreExecute step.
 */
package com.garvelin.library.servertasks

import android.content.Context
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

class PostUploaderInstructionsEmailTask(context: Context) :
    BaseTask<PostUploaderInstructionsEmailTask.Service>(
            RetrofitUtil.createRetrofit(context), Service::class.java), PostUploaderInstructionsEmailTaskApi {

    override fun execute(
        guids: Array<String>,
        onSuccess: (PostUploaderInstructionsEmailTask.ResponseModel) -> Unit,
        onServerError: () -> Unit
    ) {
        // Transport failures and non-2xx responses both end in onServerError, which carries no
        // detail about the cause.
        service.post(RequestModel(guids = guids)).enqueue(object : Callback<ResponseModel> {
            override fun onFailure(call: Call<ResponseModel>, t: Throwable) {
                onServerError()
            }

            override fun onResponse(call: Call<ResponseModel>, response: Response<ResponseModel>) {
                if (response.isSuccessful) {
                    // A successful response with an empty body makes the !! throw here instead of
                    // calling either callback.
                    onSuccess(response.body()!!)
                } else {
                    onServerError()
                }
            }
        })
    }

    data class ResponseModel(val success: String)

    data class RequestModel(val guids: Array<String>)

    interface Service {

        @POST(ENDPOINT)
        fun post(@Body requestModel: RequestModel): Call<ResponseModel>
    }

    companion object {
        private const val ENDPOINT = "/api/v2/generic_enrollment/uploader_instructions"
    }
}
