/*
 * Sends one POST request. execute tells the listener it is starting and builds the body from the
 * partner. It then keeps the call as the task's active call and enqueues it, so the result arrives
 * through ResendCallback.
 */
package com.garvelin.library.servertasks.v3

import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import retrofit2.Call
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * Asks the server to send the guardian the data-sharing consent email for one partner again.
 */
class ResendDataSharingGuardianConsentTask(retrofit: Retrofit) :
    BaseTask<ResendDataSharingGuardianConsentTask.Service>(retrofit, Service::class.java) {

    interface Service {
        @POST(ENDPOINT)
        fun post(@Body body: RequestModel): Call<Void>
    }

    /**
     * The partner is passed through as given, null included.
     */
    data class RequestModel(val partner: String?)

    fun execute(partner: String?, listener: ApiListener<Response<Void>>) {
        listener.onPreExecute()
        val call = service.post(RequestModel(partner))
        /**
         * Stored before enqueueing, so the task holds the call from the moment it starts.
         */
        activeCall = call
        call.enqueue(ResendCallback(listener))
    }

    companion object {
        /**
         * The leading slash makes Retrofit resolve the path against the base URL's host, dropping
         * any path the base URL carries.
         */
        const val ENDPOINT = "/api/v2/partners/partner_consents/resend_guardian_consent"
    }
}
