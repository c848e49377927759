/*
 * Chooses the server addresses for network calls. A non-empty value stored in AppPreferences wins,
 * and an empty one falls back to a default.
 */
package com.garvelin.localpersistence

import android.content.Context
import android.net.Uri
import app.preferences.AppPreferences
import com.garvelin.networking.retrofit2.UrlProvider
import com.garvelin.util.GKConfig

object DefaultUrlProvider : UrlProvider {
    override fun getAnalyzerUrl(context: Context): String {
        var domainUrl: String? = AppPreferences.getAnalyzerUrl(context)
        domainUrl =
            if (domainUrl!!.isEmpty()) GKConfig.FENSALOR_ANALYZER_URL else "https://" + Uri.parse(
                domainUrl
            ).host
        return domainUrl
    }

    override fun getBaseApiUrl(context: Context): String {
        var baseApiUrl = AppPreferences.getApiBaseUrl(context)

        if (baseApiUrl.isEmpty()) {
            // With nothing stored, kiosk mode uses a fixed address instead of the GKConfig
            // default.
            baseApiUrl = if (AppPreferences.KioskPreferences.isKioskMode(context)) {
                "https://api.backend.example"
            } else {
                GKConfig.WEB_API_BASE_URL
            }
        }

        return baseApiUrl
    }

    override fun getOmnipodMiddlewareUrl(context: Context): String {
        // Same rule without the kiosk case: the stored value unless empty.
        return AppPreferences.getOmnipodMiddlewareUrl(context).ifEmpty {
            GKConfig.MIDDLEWARE_BASE_URL
        }
    }
}
