/*
 * Adapts a Retrofit callback to an ApiListener: a successful body, possibly null, goes through
 * transform to onSuccess, and every failure goes to onError.
 */
package com.garvelin.networking.retrofit2

import com.garvelin.networking.ApiListener

class HandledTransformingCallback<M, L>(private val listener: ApiListener<L>?, private val transform: (M?) -> L) : retrofit2.Callback<M> {
    override fun onResponse(call: retrofit2.Call<M>?, response: retrofit2.Response<M>?) {
        if (response != null && response.isSuccessful) {
            listener?.onSuccess(transform(response.body()))
        } else {
            // This covers both a null response and a non-2xx response.
            listener?.onError(Exception(RetrofitUtil.readErrorBody(response)))
        }
    }

    override fun onFailure(call: retrofit2.Call<M>, t: Throwable) {
        listener?.onError(t)
    }
}
