/*
 * Handles the result of an API call about an app upgrade: on success it stores currentVersion in
 * AppPreferences, and on error it only logs the message. The context is held weakly, so if it has
 * been collected by then, setAppVersion receives null.
 */
package com.garvelin.logbook.listener

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.networking.ApiListener
import com.garvelin.util.Logging
import java.lang.ref.WeakReference

class ApplicationUpgradeListener(
    context: Context,
    private val logging: Logging,
    private val currentVersion: String
) : ApiListener<String>() {
    private val contextWeakReference: WeakReference<Context>

    init {
        this.contextWeakReference = WeakReference(context)
    }

    override fun onPreExecute() {
    }

    override fun onError(e: Throwable?) {
        logging.e(e?.localizedMessage);
    }

    override fun onSuccess(s: String) {
        logging.d("Application upgraded info posted successfully")

        AppPreferences.setAppVersion(contextWeakReference.get(), currentVersion)
        logging.i("Stored app version: $currentVersion")
    }
}
