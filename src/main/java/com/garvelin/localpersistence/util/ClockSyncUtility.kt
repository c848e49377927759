package com.garvelin.localpersistence.util

import android.content.Context
import app.preferences.AppPreferences
import com.garvelin.localpersistence.DefaultCookieProvider
import com.garvelin.localpersistence.DefaultUrlProvider
import com.garvelin.networking.ApiListener
import com.garvelin.networking.GKServerTimeTask
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging

/**
 * Keeps the offset between the server clock and this device's clock, which stamps every local
 * change (AppPreferences.getServerOffset).
 */
object ClockSyncUtility {
    private val logger = Logging.getLoggerForThisClass()

    /**
     * Asks the server for its time and stores server time minus the middle of the request as the
     * offset, in milliseconds; onDone runs afterwards whether or not that succeeded.
     */
    @JvmStatic
    @JvmOverloads
    fun updateServerOffset(context: Context, onDone: Runnable? = null) {
        val retrofit = RetrofitUtil.createRetrofit(context, DefaultUrlProvider, AppPreferences.getGKUser(context), DefaultCookieProvider)
        GKServerTimeTask(retrofit, object : ApiListener<GKServerTimeTask.ServerTimeResponse>() {
            override fun onSuccess(result: GKServerTimeTask.ServerTimeResponse) {
                val serverTime = DateUtil.parseDateFromISO8601GmtString(result.serverTime)
                if (serverTime != null) {
                    val requestMiddle = (result.clientTimestamp + System.currentTimeMillis()) / 2
                    AppPreferences.setServerOffset(context, serverTime.time - requestMiddle)
                }
                onDone?.run()
            }

            override fun onError(e: Throwable?) {
                logger.e("Unable to get the server time", e)
                onDone?.run()
            }
        }).execute()
    }
}
