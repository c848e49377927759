/*
 * Supplies the base URLs for the API, middleware and analyzer servers for a given Context.
 */
package com.garvelin.networking.retrofit2

import android.content.Context

interface UrlProvider {
    fun getBaseApiUrl(context: Context): String
    fun getOmnipodMiddlewareUrl(context: Context): String
    fun getAnalyzerUrl(context: Context): String
}
