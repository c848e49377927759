/*
 * Fetches region URLs for an email, stores them in app preferences, then starts a password reset
 * request and reports the outcome through the success LiveData. successMessage is only meaningful
 * after success turns true, because only resetPassword records the email it formats.
 */
package com.garvelin.logbook.viewmodel.ftue

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garvelin.data.models.RegionUrls
import com.garvelin.library.servertasks.GKGetUrlsTask
import com.garvelin.library.servertasks.user.GKResetPasswordTask
import com.garvelin.logbook.R
import com.garvelin.networking.ApiListener

import app.preferences.AppPreferences

/**
 * The base class returns 0 from getLogoResId; subclasses can override it, for example to return
 * logoResIdGarvelin.
 */
open class ForgotPasswordActivityViewModel(private val context: Context) : ViewModel() {

    /**
     * Empty until a URL lookup succeeds, so successMessage formats an empty email before then.
     */
    private var userEmail = ""
    val success = MutableLiveData<Boolean>()

    open fun getLogoResId() = 0

    protected val logoResIdGarvelin
        get() = R.drawable.logo

    val successMessage
        get() = String.format(context.getString(R.string.forgot_password_email_sent), userEmail)

    fun resetPassword(email: String) {
        val getUrisTask = GKGetUrlsTask(context, email)
        getUrisTask.execute(object : ApiListener<RegionUrls>() {
            override fun onPreExecute() {
            }

            override fun onSuccess(result: RegionUrls) {
                AppPreferences.setApiBaseUrl(context, result.apiBase)
                AppPreferences.setWebAppUrl(context, result.webApp)
                AppPreferences.setOmnipodMiddlewareUrl(
                    context,
                    result.omnipodMiddleware
                )
                AppPreferences.setAnalyzerUrl(
                    context,
                    result.analyzer
                )
                // Started only after the region URLs are stored; with a null listener its outcome
                // is not observed here, so success(true) reflects the URL lookup alone.
                GKResetPasswordTask(context, email, null).execute()
                // Set before posting, so an observer of success reads the right email in
                // successMessage.
                userEmail = email
                success.postValue(true)
            }

            override fun onError(e: Throwable?) {
                success.postValue(false)
            }
        })
    }
}
