/*
 * Removes a device on the server by POSTing its serial number in a JSON body. HandledCallback
 * routes the response to the optional listener.
 */
package com.garvelin.library.servertasks

import android.content.Context
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.HandledCallback
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

class IGlucoseDisconnectTask(val context: Context) :
        BaseTask<IGlucoseDisconnectTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java),
        IGlucoseDisconnectApi {

    override fun disconnect(serialNumber: String, listener: ApiListener<Void>?) {
        // An empty serial number returns at once: no request is made and the listener is never
        // called.
        if (serialNumber.isEmpty()) return

        val json = JsonObject()
        json.addProperty(SERIAL_NUMBER, serialNumber)
        // The body becomes {"serialNumber": <value>}. The call is kept in activeCall before it is
        // enqueued.
        activeCall = service.removeDevice(json)
        (activeCall as Call<Void>?)?.enqueue(object : HandledCallback<Void>(listener) {})
    }

    interface Service {
        @POST(ENDPOINT)
        fun removeDevice(@Body json: JsonObject): Call<Void>
    }

    companion object {
        const val ENDPOINT = "/iglucose/remove_device"
        const val SERIAL_NUMBER = "serialNumber"
    }
}
