/*
 * Handles four broadcast actions and keeps a no-sync alarm running. For the dose-gap,
 * failed-connection and no-sync actions, it builds a LillyTempoSyncParameters value that differs
 * only in its flags. If the app is in the foreground, it re-broadcasts that value as an extra
 * under another action. Otherwise it shows a notification. Sync-complete only notifies in the
 * background, using BleSyncService's current parameters. Every received intent, including a null
 * or unknown action, ends by pushing the alarm NO_SYNC_DAYS ahead.
 */
package com.garvelin.library.broadcastreceiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.garvelin.data.util.AlarmUtility
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.utilities.LillyNotificationHelper
import java.util.Calendar

class LillyBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // If the config or application is null this yields false, so the background notification
        // path is taken.
        val isInForeground = GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.isInForeground() ?: false

        when (intent?.action) {
            "garvelin_action_lilly_broadcast_receiver_dose_gaps" -> {
                // Only the sixth flag is true here, the failed-connection case sets only the
                // fifth, and the no-sync case sets none, so the receiver of the extra can tell the
                // three apart.
                val lillyTempoSyncParameters = LillyTempoSyncParameters(0, false, false, false, false, true)
                if (isInForeground) {
                    context.sendBroadcast(
                        Intent("garvelin_action_lilly_dose_gaps").putExtra(
                            "lillyTempoSyncParameters",
                            lillyTempoSyncParameters
                        )
                    )
                } else {
                    LillyNotificationHelper.showNotifications(context, lillyTempoSyncParameters)
                }
            }
            "garvelin_action_lilly_broadcast_receiver_failed_connection" -> {
                val lillyTempoSyncParameters = LillyTempoSyncParameters(0, false, false, false, true, false)
                if (isInForeground) {
                    context.sendBroadcast(
                        Intent("garvelin_action_lilly_failed_connection").putExtra(
                            "lillyTempoSyncParameters",
                            lillyTempoSyncParameters
                        )
                    )
                } else {
                    LillyNotificationHelper.showNotifications(context, lillyTempoSyncParameters)
                }
            }
            "garvelin_action_sync_complete" -> {
                // In the foreground nothing is sent for this action. In the background a
                // notification is shown only when the stored parameters are the Lilly type.
                if (!isInForeground) {
                    val deviceSyncParameters = BleSyncService.getDeviceSyncParameters()
                    if (deviceSyncParameters is LillyTempoSyncParameters) {
                        LillyNotificationHelper.showNotifications(context, deviceSyncParameters)
                    }
                }
            }
            "garvelin_action_lilly_no_sync_alarm" -> {
                val lillyTempoSyncParameters = LillyTempoSyncParameters(0, false, false, false, false, false)
                if (isInForeground) {
                    context.sendBroadcast(
                        Intent("garvelin_action_lilly_no_sync_alarm").putExtra(
                            "lillyTempoSyncParameters",
                            lillyTempoSyncParameters
                        )
                    )
                } else {
                    LillyNotificationHelper.showNotifications(context, lillyTempoSyncParameters)
                }
            }
        }
        // This runs after every branch and after unmatched actions, so each broadcast moves the
        // alarm forward. When the alarm itself fires, it schedules its next run, so it repeats
        // every 14 days.
        updateAlarm(context)
    }

    /**
     * Update 14 days alarm
     */
    private fun updateAlarm(context: Context) {
        val calendar = Calendar.getInstance()
        // Calendar.add rolls over month and year boundaries, so day 360 of a 365-day year plus 14
        // becomes day 9 of the next year.
        calendar.add(Calendar.DAY_OF_YEAR, NO_SYNC_DAYS)
        AlarmUtility.scheduleAlarm(
            context,
            calendar,
            "garvelin_action_lilly_no_sync_alarm",
            LillyBroadcastReceiver::class.java,
            null
        )
    }

    companion object {
        /**
         * Number of days from now at which the no-sync alarm is scheduled.
         */
        const val NO_SYNC_DAYS = 14
    }
}
