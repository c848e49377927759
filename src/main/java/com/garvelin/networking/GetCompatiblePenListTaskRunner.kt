/*
 * Fetches the compatible pen list over Retrofit and reports the outcome to an ApiListener. execute
 * calls onPreExecute on the calling thread, then runs the request in a scope built from the
 * injected dispatcher, so onSuccess and onError are called from that context, not the caller's.
 */
package com.garvelin.networking

import com.garvelin.data.models.CompatiblePenList
import com.garvelin.networking.retrofit2.RetrofitUtil
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.http.GET
import retrofit2.http.Url

class GetCompatiblePenListTaskRunner(retrofit: Retrofit, private val ioDispatcher: CoroutineContext) : GetCompatiblePenListTask {
    private val service: Service by lazy { retrofit.create(Service::class.java) }

    private val ioScope: CoroutineScope by lazy { CoroutineScope(ioDispatcher) }

    interface Service {

        @GET
        suspend fun getAll(@Url url: String): Response<CompatiblePenList>
    }

    override fun execute(listener: ApiListener<CompatiblePenList>) {
        listener.onPreExecute()
        ioScope.launch {
            try {
                val response = service.getAll(RAW_ENDPOINT)
                if (response.isSuccessful) {
                    val compatiblePenList = response.body()
                    // A 2xx reply with no body is treated like a non-2xx reply: the error is built
                    // from the error body.
                    if (compatiblePenList == null) {
                        val exception = RetrofitUtil.getExceptionFromErrorBody(response)
                        listener.onError(exception)
                    } else {
                        listener.onSuccess(compatiblePenList)
                    }
                } else {
                    val exception = RetrofitUtil.getExceptionFromErrorBody(response)
                    listener.onError(exception)
                }
            } catch (e: Throwable) {
                listener.onError(e)
            }
        }
    }

    companion object {
        private const val RAW_ENDPOINT = "/api/v3/reference/compatible_pens"
    }
}
