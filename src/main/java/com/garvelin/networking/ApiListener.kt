/*
 * Defines the callback contract for asynchronous API work. Callers must handle onSuccess and
 * onError, while onPreExecute and onProgressUpdate default to doing nothing. onGenericError builds
 * an Exception from a localized string resource and routes it through onError. The apiListener
 * builders wrap lambdas in an anonymous listener.
 */
package com.garvelin.networking

import android.content.Context

abstract class ApiListener<in Result> {

    open fun onPreExecute() {}
    open fun onProgressUpdate(progressPercent: Int) {}
    abstract fun onError(throwable: Throwable?)
    abstract fun onSuccess(result: Result)

    fun onGenericError(context: Context){
        onError(getGenericError(context))
    }

    companion object {
        @JvmStatic
        fun getGenericError(context: Context): Throwable {
            return Exception(
                context.resources.getString(com.garvelin.strings.R.string.error_making_server_request)
            )
        }
    }
}

fun <R> apiListener(
    onSuccess: (R) -> Unit
): ApiListener<R> =
    object : ApiListener<R>() {
        override fun onSuccess(result: R) {
            onSuccess.invoke(result)
        }
        override fun onError(throwable: Throwable?) {}
        override fun onPreExecute() {}
    }

/**
 * If onError is left null, errors are dropped, just as in the single-argument form.
 */
fun <R> apiListener(
    onSuccess: (R) -> Unit,
    onError: ((Throwable?) -> Unit)? = null
): ApiListener<R> =
    object : ApiListener<R>() {
        override fun onSuccess(result: R) {
            onSuccess.invoke(result)
        }
        override fun onError(throwable: Throwable?) {
            onError?.invoke(throwable)
        }
        override fun onPreExecute() {}
    }
