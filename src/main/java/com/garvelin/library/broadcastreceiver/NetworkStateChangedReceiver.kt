package com.garvelin.library.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import com.garvelin.util.NetworkUtil

/**
 * Receives the app's "networkChangeAction" broadcast and tells the listener whether the network
 * is now available.
 */
class NetworkStateChangedReceiver(private val listener: OnNetworkStateChange) : BroadcastReceiver() {

    enum class NetworkState(val jsonValue: String) {
        CONNECTED("connected"),
        DISCONNECTED("disconnected"),
    }

    fun interface OnNetworkStateChange {
        fun networkStateChanged(state: NetworkState)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The state a sender put on the broadcast wins; without one the network is checked now.
        val state = NetworkState.values().firstOrNull { it.jsonValue == intent.getStringExtra(EXTRA_STATE) }
            ?: if (NetworkUtil.isNetworkAvailable(context)) NetworkState.CONNECTED else NetworkState.DISCONNECTED
        listener.networkStateChanged(state)
    }

    companion object {
        const val ACTION = "networkChangeAction"
        const val EXTRA_STATE = "networkState"

        private var watching = false

        /**
         * Sends "networkChangeAction" to this app whenever the default network comes or goes.
         * Registers the system callback once per process.
         */
        /** Sends "networkChangeAction" to this app with the given NetworkState.jsonValue. */
        @JvmStatic
        fun send(context: Context, state: String) {
            context.sendBroadcast(Intent(ACTION).setPackage(context.packageName).putExtra(EXTRA_STATE, state))
        }

        @JvmStatic
        @Synchronized
        fun watchNetwork(context: Context) {
            if (watching) return
            val appContext = context.applicationContext
            val connectivityManager = appContext.getSystemService(ConnectivityManager::class.java) ?: return
            connectivityManager.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) = notifyChange()
                override fun onLost(network: Network) = notifyChange()

                private fun notifyChange() {
                    appContext.sendBroadcast(Intent(ACTION).setPackage(appContext.packageName))
                }
            })
            watching = true
        }
    }
}
