/*
 * Adapts each cloud_connections endpoint to a plain callback that takes two arguments. Every
 * public method builds its Call and hands it to run. run records the call as the active call,
 * enqueues it and turns the outcome into either a body or an error. The list call unwraps
 * cloudConnections from its response. The credential and disconnect calls reduce the outcome to a
 * success flag.
 */
package com.garvelin.networking

import android.content.Context
import com.garvelin.data.models.device.CloudConnection
import com.garvelin.networking.retrofit2.RetrofitUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The user's cloud (partner account) connections: list, connection page URL, credential
 * sign-in, Hedia URL and disconnect. Callbacks get the body, or null and the error.
 */
class CloudConnectionsTask(retrofit: Retrofit, private val context: Context) :
    BaseTask<CloudConnectionsTask.Service>(retrofit, Service::class.java), CloudConnectionsApi {

    interface Service {
        /**
         * Every path is API_V3 followed directly by cloud_connections. For example,
         * getConnectionUrl("42", url) requests …cloud_connections/42/connection_url with url as
         * the redirectUrl query parameter.
         */
        @GET(API_V3 + ENDPOINT)
        fun getAll(): Call<CloudConnection.Response>

        @GET("$API_V3$ENDPOINT/{id}/connection_url")
        fun getConnectionUrl(@Path("id") id: String, @Query("redirectUrl") redirectUrl: String): Call<CloudConnection.ConnectionResponse>

        @POST("$API_V3$ENDPOINT/{id}/credentials")
        fun postCredentials(@Path("id") id: String, @Body request: CloudConnection.CredentialConnectionRequest): Call<Unit>

        @GET("$API_V3$ENDPOINT/hedia/url")
        fun getHediaUrl(@Query("timeZone") timeZone: String): Call<CloudConnection.HediaUrlResponse>

        @DELETE("$API_V3$ENDPOINT/{id}")
        fun disconnect(@Path("id") id: String): Call<Unit>
    }

    /**
     * A successful reply with no body reaches the callback as a null list with a null error, which
     * is not the same as a failure.
     */
    override fun getCloudConnections(callback: (List<CloudConnection>?, Throwable?) -> Unit) =
        run(service.getAll()) { body, error -> callback(body?.cloudConnections, error) }

    override fun getConnectionUrl(
        connectionId: String,
        redirectUrl: String,
        callback: (CloudConnection.ConnectionResponse?, Throwable?) -> Unit
    ) = run(service.getConnectionUrl(connectionId, redirectUrl), callback)

    /**
     * Success means only that no error arrived; the body is ignored. An empty 2xx reply therefore
     * reports true.
     */
    override fun postConnectWithCredentials(
        id: String,
        request: CloudConnection.CredentialConnectionRequest,
        callback: (Boolean, Throwable?) -> Unit
    ) = run(service.postCredentials(id, request)) { _, error -> callback(error == null, error) }

    override fun getHediaUrl(id: String, callback: (CloudConnection.HediaUrlResponse?, Throwable?) -> Unit) =
        run(service.getHediaUrl(id), callback)

    override fun disconnect(connectionId: String, callback: (Boolean, Throwable?) -> Unit) =
        run(service.disconnect(connectionId)) { _, error -> callback(error == null, error) }

    /**
     * A non-2xx response becomes the exception that RetrofitUtil builds from its error body. A
     * transport failure passes its Throwable through unchanged. In both cases the body is null,
     * and each request ends in exactly one callback call.
     */
    private fun <T> run(call: Call<T>, callback: (T?, Throwable?) -> Unit) {
        // Overwrites activeCall, so it holds only the latest request made through this task.
        activeCall = call
        call.enqueue(object : Callback<T> {
            override fun onResponse(call: Call<T>, response: Response<T>) {
                if (response.isSuccessful) {
                    callback(response.body(), null)
                } else {
                    callback(null, RetrofitUtil.getExceptionFromErrorBody(response))
                }
            }

            override fun onFailure(call: Call<T>, t: Throwable) = callback(null, t)
        })
    }

    companion object {
        private const val ENDPOINT = "cloud_connections"
    }
}
