package com.garvelin.logbook.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvelin.logbook.application.MyApplication

/**
 * Sent when the set of usable BLE devices changes: starts or stops the background sync service
 * to match.
 */
class RefreshBackgroundServiceReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        (context.applicationContext as? MyApplication)?.getABleManager()?.refreshBackgroundServiceState()
    }
}
