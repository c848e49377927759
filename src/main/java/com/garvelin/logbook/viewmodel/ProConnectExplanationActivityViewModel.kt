/*
 * Sends a pro-connect code taken from an Intent to the server through GKProConnectTask and reports
 * the outcome to the screen. setUp must run before submitCode, because the code is a lateinit
 * property. A loading counter is raised when the task starts and lowered when it finishes, and two
 * flows mapped from it drive a progress view and a button. After onFinish runs, isSuccess and
 * getBundle give the team name or the stored error.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.transform

import com.garvelin.library.servertasks.proconnect.GKProConnectTask
import com.garvelin.library.servertasks.proconnect.ProConnectResponse
import com.garvelin.networking.ApiListener
import com.garvelin.ui.live.ObservableLoadingCounter

import app.preferences.AppPreferences


class ProConnectExplanationActivityViewModel : ViewModel() {

    private var pgsName: String? = null
    private var exception: Exception? = null
    private lateinit var code: String
    private var isSuccess: Boolean = false

    private val _loadingCounter = ObservableLoadingCounter()
    /**
     * True (loading) becomes VISIBLE and false becomes INVISIBLE, so the view keeps its layout
     * space while hidden.
     */
    val loadingVisibility: Flow<Int> = _loadingCounter.getObservable().transform {
        emit(if (it) View.VISIBLE else View.INVISIBLE)
    }
    val isButtonEnabled: Flow<Boolean> = _loadingCounter.getObservable().transform { emit(!it) }

    fun getBundle(): Bundle = Bundle().apply {
        putString("proconnectTeamName", pgsName)
        putSerializable("proconnectError", exception)
    }

    fun setUp(intent: Intent?) {
        // Throws IllegalArgumentException when the intent or its extra is null.
        code = requireNotNull(intent?.getStringExtra("proconnectCode"))
    }

    fun isSuccess() = isSuccess

    fun submitCode(ctx: Context, onFinish: () -> Unit) {
        GKProConnectTask(ctx, code).execute(object : ApiListener<ProConnectResponse?>() {

            override fun onPreExecute() = _loadingCounter.addLoader()

            override fun onSuccess(response: ProConnectResponse?) {
                isSuccess = true
                // Appends the returned site to the stored list and writes the whole list back.
                AppPreferences.getProviderGroupSites(ctx).apply {
                    add(response?.providerGroupSite)
                    AppPreferences.setProviderGroupSites(ctx, this)
                }
                response?.providerGroupSite?.run {
                    // This only ever turns the hypo preference on, never off.
                    if (hypoEnabled) {
                        AppPreferences.setHypoAwarePreference(ctx, true)
                    }
                }
                pgsName = response?.providerGroupSite?.name
                // Balances addLoader from onPreExecute, so loading ends before the caller is
                // notified.
                _loadingCounter.removeLoader()
                onFinish.invoke()
            }

            override fun onError(exception: Throwable?) {
                isSuccess = false
                // A Throwable that is not an Exception is stored as null.
                this@ProConnectExplanationActivityViewModel.exception = exception as? Exception
                _loadingCounter.removeLoader()
                onFinish.invoke()
            }

        })
    }
}
