package com.garvelin.logbook.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.localpersistence.util.ClockSyncUtility
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.util.Logging
import com.garvelin.util.NetworkUtil

/**
 * Handles connectivity change broadcasts. While the app is in the foreground and the network is available,
 * updates the server clock offset, checks reminders and then syncs with the server. The connectivity state is
 * passed on through [NetworkStateChangedReceiver].
 */
class ConnectivityReceiver : BroadcastReceiver() {
    private val logger: Logging = Logging.getLoggerForThisClass()

    private fun checkConnectivity(context: Context) {
        logger.i("Connection changed")

        val appInForeground = AppStateUtil.sharedInstance().isAppInForeground
        val hasInternet = NetworkUtil.isNetworkAvailable(context)

        logger.i("Has internet ? $hasInternet ")

        // In the background nothing happens: no clock update, no sync and no state is forwarded,
        // so listeners only hear about changes while in foreground.
        if (appInForeground) {
            if (hasInternet) {
                ClockSyncUtility.updateServerOffset(context)
                // The sync starts only from the reminder check's callback, so it follows the
                // reminder check, which follows the server offset update.
                AdherenceCardsUtility.checkReminders(context) {
                    ServerSyncUtility.sync(context, LogbookServerSyncUtility.Listener(context))
                }
                // CONNECTED is sent at once, without waiting for the reminder check or the sync to
                // finish.
                NetworkStateChangedReceiver.send(context, NetworkStateChangedReceiver.NetworkState.CONNECTED.jsonValue)
            } else {
                NetworkStateChangedReceiver.send(
                    context,
                    NetworkStateChangedReceiver.NetworkState.DISCONNECTED.jsonValue
                )
            }
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        checkConnectivity(context)
    }
}
