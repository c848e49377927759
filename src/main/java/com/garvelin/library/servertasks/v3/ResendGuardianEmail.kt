package com.garvelin.library.servertasks.v3

import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.POST

/**
 * Asks the server to send the guardian's consent email of the signed-in minor again.
 */
class ResendGuardianEmail(retrofit: Retrofit) : BaseTask<ResendGuardianEmail.Service>(retrofit, Service::class.java) {

    interface Service {
        @POST(ENDPOINT)
        fun post(): Call<Void>
    }

    fun execute(listener: ApiListener<Response<Void>>) {
        listener.onPreExecute()
        val call = service.post()
        activeCall = call
        call.enqueue(ResendCallback(listener))
    }

    companion object {
        const val ENDPOINT = "/api/v3/users/resend_guardian_email"
    }
}

/**
 * A 2xx answer is a success with the response itself; any other answer or a failure is an error.
 */
internal class ResendCallback(private val listener: ApiListener<Response<Void>>) : Callback<Void> {
    override fun onResponse(call: Call<Void>, response: Response<Void>) {
        if (response.isSuccessful) listener.onSuccess(response) else listener.onError(HttpException(response))
    }

    override fun onFailure(call: Call<Void>, t: Throwable) {
        listener.onError(t)
    }
}
