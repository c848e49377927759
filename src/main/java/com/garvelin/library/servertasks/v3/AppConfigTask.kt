/*
 * Fetches the mobile app configuration over Retrofit and returns it to a callback, the only path
 * through the class. On a successful body it also stores a copy in AppPreferences, with the device
 * ids rewritten by the mapping method. Under tests the network is skipped and a default config is
 * returned at once.
 */
package com.garvelin.library.servertasks.v3

import app.preferences.AppPreferences
import android.content.Context
import com.garvelin.config.AppConfig
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.networking.BaseTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.util.MockUtil
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.http.GET

class AppConfigTask(val context: Context) : BaseTask<AppConfigTask.Service>(RetrofitUtil.createRetrofit(context), Service::class.java), AppConfigApi {
    companion object {
        const val LIST_ENDPOINT = "/api/v3/users/mobile_app_config"
    }

    interface Service {
        @GET(LIST_ENDPOINT)
        fun get(): Call<AppConfig>
    }

    // Maps the server's device names to the matching Android device names
    fun convertAvailableDeviceIdsToAndroidIds(appConfig: AppConfig): AppConfig =
        AppConfig(
            appConfig.availableFeatures,
            appConfig.deviceFeatures.copy(
                availableDeviceIds = DeviceListManager
                    .getOrEmpty(context)
                    .devices!!
                    .filter { appConfig.deviceFeatures.availableDeviceIds.contains(it.name) }
                    .map { it.nameAndroid }
            )
        )

    /**
     * The callback always receives exactly one of a config or a throwable, except when the body is
     * null, when both are null.
     */
    override fun getAppConfig(callback: (result: AppConfig?, throwable: Throwable?) -> Unit) {
        // The call object is built before the test check, but under tests it is never enqueued.
        val call = service.get()

        if (MockUtil.isRunningTest()) {
            callback.invoke(AppConfig.defaultConfig, null)
            return
        }

        call.enqueue(
            object : Callback<AppConfig> {
                override fun onResponse(call: Call<AppConfig>, response: Response<AppConfig>) {
                    // Retrofit gives a null body for non-2xx responses, so an error status reaches
                    // the callback as (null, null) and nothing is stored.
                    val appConfig = response.body()
                    appConfig?.let {
                        // Only the stored copy carries Android device names; the callback below
                        // receives the unconverted server config.
                        AppPreferences.setAppConfig(context, convertAvailableDeviceIdsToAndroidIds(it))
                    }
                    callback.invoke(appConfig, null)
                }

                // Network or parsing failures arrive here; preferences stay unchanged.
                override fun onFailure(call: Call<AppConfig>, t: Throwable) {
                    callback.invoke(null, t)
                }
            }
        )
    }
}
