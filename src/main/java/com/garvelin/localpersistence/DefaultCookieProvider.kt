/*
 * Backs the networking CookieProvider with AppPreferences, so the cookies that requests read and
 * write persist in the app's stored preferences for the given Context.
 */
package com.garvelin.localpersistence

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.networking.retrofit2.CookieJar
import com.garvelin.networking.retrofit2.CookieProvider

object DefaultCookieProvider : CookieProvider {
    override fun getCookies(context: Context): CookieJar {
        return AppPreferences.getCookieJar(context)
    }

    override fun putCookies(context: Context, jar: CookieJar) {
        AppPreferences.setCookieJar(context, jar)
    }

    override fun getCookiesString(context: Context): String? {
        return AppPreferences.getCookiesString(context)
    }
}
