/*
 * Contract for fetching the app configuration and returning it through a callback.
 */
package com.garvelin.library.servertasks.v3

import com.garvelin.config.AppConfig

interface AppConfigApi {
    fun getAppConfig(callback: (result: AppConfig?, throwable: Throwable?) -> Unit)
}
