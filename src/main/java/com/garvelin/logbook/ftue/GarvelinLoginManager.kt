/*
 * Runs the pre-login step for this variant. It clears stored data, looks up the region URLs for
 * the email, and saves the API, web app, Omnipod middleware and analyzer URLs in preferences. It
 * then calls performLogin whether the lookup succeeds or fails.
 */
package com.garvelin.logbook.ftue

import com.garvelin.data.models.RegionUrls
import com.garvelin.library.servertasks.GKGetUrlsTask
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.utility.LogoutUtil
import com.garvelin.networking.ApiListener
import app.preferences.AppPreferences

class GarvelinLoginManager(activity: LogbookBaseActivity, email: String, password: String) :
    LoginManager(activity, email, password) {

    /**
     * Because this is false, LoginManager always sends an empty Bundle in LoginAction.Success.
     */
    override val isC4C: Boolean = false

    override fun preLogin() {
        // Runs before the URL lookup, so it happens even when that lookup fails.
        LogoutUtil.clearData(activity)
        GKGetUrlsTask(activity, email).execute(object : ApiListener<RegionUrls>() {
            override fun onPreExecute() {

            }

            override fun onSuccess(regionUrls: RegionUrls) {
                AppPreferences.setApiBaseUrl(activity, regionUrls.apiBase)
                AppPreferences.setWebAppUrl(activity, regionUrls.webApp)
                AppPreferences.setOmnipodMiddlewareUrl(activity, regionUrls.omnipodMiddleware)
                AppPreferences.setAnalyzerUrl(activity, regionUrls.analyzer)
                performLogin()
            }

            // On failure each stored URL is overwritten rather than keeping earlier values, and
            // login still proceeds.
            override fun onError(e: Throwable?) {
                AppPreferences.setApiBaseUrl(activity, "")
                AppPreferences.setWebAppUrl(activity, "")
                AppPreferences.setOmnipodMiddlewareUrl(activity, "")
                AppPreferences.setAnalyzerUrl(activity, "")
                performLogin()
            }
        })
    }
}
