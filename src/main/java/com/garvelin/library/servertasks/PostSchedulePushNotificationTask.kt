/*
 * Asks the server to schedule an onboarding event by POSTing the event name in a JSON body under
 * the key event. The event name is the first execute parameter, and SYNC_TOOLTIP and
 * ADD_EVENT_TOOLTIP are names callers can pass. The listener gets onPreExecute first, then either
 * onSuccess with the fixed string success or onError. Failures are also logged.
 */
package com.garvelin.library.servertasks

import android.content.Context
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.ServerTask
import com.garvelin.util.MockUtil
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST

class PostSchedulePushNotificationTask(val context: Context) :
        BaseTask<PostSchedulePushNotificationTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java),
        ServerTask<String, String> {

    override fun execute(listener: ApiListener<String>?, vararg params: String?) {
        listener?.onPreExecute()
        val json = JsonObject()
        // params.first() throws NoSuchElementException when no parameter is passed. A null first
        // parameter is added as a JSON null.
        json.addProperty(EVENT, params.first())
        activeCall = service.post(json)

        // When MockUtil.isRunningTest() is true, the call is built and stored but never enqueued.
        // Success is then reported synchronously.
        if (MockUtil.isRunningTest()) {
            listener?.onSuccess("success")
            return
        }

        (activeCall as Call<Void>?)?.enqueue(object : Callback<Void> {

            override fun onFailure(call: Call<Void>?, t: Throwable?) {
                logger.e(t?.localizedMessage)
                listener?.onError(t)
            }

            override fun onResponse(call: Call<Void>?, response: Response<Void>?) {
                // Unlike the client alerts task, any 2xx status counts as success here.
                if (response != null && response.isSuccessful) {
                    listener?.onSuccess("success")
                } else {
                    val exc = Exception(RetrofitUtil.readErrorBody(response))
                    logger.e(exc.localizedMessage)
                    listener?.onError(exc)
                }
            }
        })
    }

    interface Service {
        @POST("/api/v3/$ENDPOINT")
        fun post(@Body json: JsonElement): Call<Void>
    }

    companion object {
        private const val ENDPOINT = "users/onboarding_events/schedule"
        private const val EVENT = "event"
        const val SYNC_TOOLTIP = "sync_tooltip"
        const val ADD_EVENT_TOOLTIP = "add_event_tooltip"
    }

}
