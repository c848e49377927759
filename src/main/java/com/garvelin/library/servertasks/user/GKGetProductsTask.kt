/*
 * Fetches the product list from the server and reports it to an ApiListener. Outside tests the
 * Retrofit call is enqueued and HandledCallback delivers the outcome; under tests a canned list is
 * returned synchronously.
 */
package com.garvelin.library.servertasks.user

import android.content.Context
import com.garvelin.library.mock.MockObjects
import com.garvelin.library.models.Product
import com.garvelin.networking.ApiListener
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.HandledCallback
import com.garvelin.networking.retrofit2.ServerTask
import com.garvelin.util.MockUtil
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.http.GET

class GKGetProductsTask(private val mContext: Context, retrofit: Retrofit)
    : BaseTask<GKGetProductsTask.Service>(retrofit, Service::class.java), ServerTask<List<Product>, Unit> {

    override fun execute(listener: ApiListener<List<Product>>?, vararg params: Unit) {
        listener?.onPreExecute()
        // activeCall is set even in tests, but that branch never enqueues it; the listener gets
        // the mock list at once and execute returns.
        activeCall = service.get()

        if (MockUtil.isRunningTest()) {
            listener?.onSuccess(MockObjects.getShopifyProductsResponse(mContext))
            return
        }

        (activeCall as Call<List<Product>>).enqueue(object : HandledCallback<List<Product>>(listener) { })
    }

    interface Service {

        @GET(ENDPOINT)
        fun get(): Call<List<Product>>

        companion object {
            const val ENDPOINT = "/api/v3/shopify/products"
        }
    }

}
