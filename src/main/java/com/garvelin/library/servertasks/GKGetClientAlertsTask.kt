/*
 * Fetches client alerts with a GET request and hands them to the listener in sorted order. The
 * query parameters come from the device information map. execute calls onPreExecute first, stores
 * the Retrofit call in activeCall, and then enqueues it asynchronously. The callback turns a 200
 * response into a sorted list; every other response and any transport failure goes to onError.
 */
package com.garvelin.library.servertasks

import android.content.Context
import com.garvelin.data.models.DeviceInformation
import com.garvelin.library.models.ClientAlerts
import com.garvelin.library.utilities.createRetrofitWithoutCookieJar
import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.networking.retrofit2.ServerTask
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.QueryMap

class GKGetClientAlertsTask(val context: Context) :
    BaseTask<GKGetClientAlertsTask.Service>(RetrofitUtil.createRetrofitWithoutCookieJar(context), Service::class.java),
    ServerTask<List<ClientAlerts.ClientAlert>, Void> {

    override fun execute(listener: ApiListener<List<ClientAlerts.ClientAlert>>?, vararg params: Void?) {
        listener?.onPreExecute()
        val map = DeviceInformation.getMap(context)
        activeCall = service.get(map)
        (activeCall as Call<ClientAlerts>?)?.enqueue(object : Callback<ClientAlerts> {
            override fun onFailure(call: Call<ClientAlerts>?, t: Throwable?) {
                t?.printStackTrace()
                listener?.onError(t)
            }

            override fun onResponse(call: Call<ClientAlerts>?, response: Response<ClientAlerts>?) {
                // Only status 200 counts as success here. Other 2xx codes, such as 204, go to
                // onError with the error body text.
                if (response != null && response.code() == 200) {
                    // A missing body or a null alert list becomes an empty list, so onSuccess
                    // still fires. The copy into a mutable list lets sort() order the alerts by
                    // ClientAlert's natural ordering.
                    val clientAlerts = (response.body()?.clientAlerts ?: emptyList()).toMutableList()
                    clientAlerts.sort()
                    listener?.onSuccess(clientAlerts)
                } else {
                    listener?.onError(Exception(RetrofitUtil.readErrorBody(response)))
                }
            }
        })
    }

    interface Service {
        @GET(ENDPOINT)
        fun get(@QueryMap map: Map<String, String?>): Call<ClientAlerts>
    }

    companion object {
        const val ENDPOINT = "client_alert"
    }
}
