/*
 * Pairs each broadcast receiver class with the intent action strings it is associated with.
 * Several receivers take more than one action, so each value is a list. Most actions are
 * app-defined strings, while the connectivity and package-replaced entries are system actions.
 */
package com.garvelin.logbook.utility

import android.content.BroadcastReceiver
import android.net.ConnectivityManager
import com.garvelin.library.broadcastreceiver.LillyBroadcastReceiver
import com.garvelin.library.receiver.SyncV2SessionReceiver
import com.garvelin.logbook.receiver.CancelAllRemindersReceiver
import com.garvelin.logbook.receiver.ConnectivityReceiver
import com.garvelin.logbook.receiver.FensalorEventReceiver
import com.garvelin.logbook.receiver.RefreshBackgroundServiceReceiver
import com.garvelin.logbook.receiver.UpgradeReceiver
import com.garvelin.mids.receiver.MidsUpdatedReceiver

object BroadcastReceiverHelper {

    /**
     * The getter builds a new map on every access, so callers never share or alter one instance.
     */
    @JvmStatic
    val broadcastReceiverMap: Map<Class<out BroadcastReceiver>, List<String>>
        get() {
            // linkedMapOf keeps declaration order for iteration. If a receiver class were listed
            // twice, its later list would replace the earlier one but keep the first position.
            return linkedMapOf(
                ConnectivityReceiver::class.java to listOf(ConnectivityManager.CONNECTIVITY_ACTION),
                SyncV2SessionReceiver::class.java to listOf("garvelin_action_server_sync_v2_session"),
                MidsUpdatedReceiver::class.java to listOf(
                    "garvelin_action_mids_updated",
                    "garvelin_action_mids_reminders_updated"
                ),
                CancelAllRemindersReceiver::class.java to listOf("garvelin_action_cancel_all_reminders"),
                UpgradeReceiver::class.java to listOf("android.intent.action.MY_PACKAGE_REPLACED"),
                LillyBroadcastReceiver::class.java to listOf(
                        "garvelin_action_sync_complete",
                        "garvelin_action_lilly_broadcast_receiver_failed_connection",
                        "garvelin_action_lilly_broadcast_receiver_dose_gaps"
                ),
                RefreshBackgroundServiceReceiver::class.java to listOf("garvelin_action_refresh_background_service"),
                FensalorEventReceiver::class.java to listOf("garvelin_action_fensalor_event")
            )
        }
}
