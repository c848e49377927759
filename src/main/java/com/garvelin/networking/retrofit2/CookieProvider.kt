/*
 * Reads a Context's cookies as a CookieJar or string, and stores a CookieJar.
 */
package com.garvelin.networking.retrofit2

import android.content.Context

interface CookieProvider {
    fun getCookies(context: Context): CookieJar

    fun getCookiesString(context: Context): String?

    fun putCookies(context: Context, cookieJar: CookieJar)
}
