/*
 * Builds three push-related listeners around one Context: a channel listener that only logs
 * channel ids, a push callback for pushes marked as the MIDS feature, and a notification listener
 * for user taps. The push callback either reloads MIDS at once or runs a MIDS server sync and then
 * may post its own notification. Opening any notification launches FtueActivity. The listeners
 * share only the context and the companion's keys and logger.
 */
package com.garvelin.logbook.receiver

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.mids.core.MidsManager
import com.garvelin.util.Logging
import com.garvelin.util.NotificationUtil
import com.urbanairship.channel.AirshipChannelListener
import com.urbanairship.push.NotificationActionButtonInfo
import com.urbanairship.push.NotificationInfo
import push.listener.PushCallback
import push.listener.PushListener

class UrbanAirshipListeners(
    private val appContext: Context
) {

    val channelListener: AirshipChannelListener = object : AirshipChannelListener {
        override fun onChannelCreated(channelId: String) {
            logger.i("Channel id created: $channelId")
        }

        override fun onChannelUpdated(channelId: String) {
            logger.i("Channel id updated: $channelId")
        }
    }

    /**
     * Only pushes whose bundle "feature" value equals "mids", ignoring case, are acted on; a
     * missing key yields null, which never matches, so every other push is only logged.
     */
    val pushListener = PushCallback { message, notificationPosted ->
        logger.i("Received push notification. Alert: ${message.alert}. Notification Posted: $notificationPosted")
        logger.i("$message")

        val extra = message.pushBundle
        logger.i("BUNDLE TYPE")
        logger.i("${extra.getString(FEATURE_KEY)}")

        // MIDS handling
        if (MIDS.equals(extra.getString(FEATURE_KEY), ignoreCase = true)) {
            val status = extra.getString(STATUS_KEY)
            // Status reload triggers an immediate reload only in the foreground; a background
            // reload falls to the else branch, runs serverSync, and posts nothing because the
            // inner check rejects status reload.
            if (status != null && status == RELOAD_KEY && AppStateUtil.sharedInstance().isAppInForeground) {
                MidsManager.sharedInstance().reloadMids(appContext, false)
            } else {
                // Null or unrecognised status keeps the pushed alert, while ended and revised use
                // local strings; for example, status revised shows
                // R.string.mids_revised_notification instead of the alert.
                val message = when (status) {
                    null -> message.alert // use the message that was pushed
                    ENDED_KEY -> appContext.getString(R.string.mids_ended_notification)
                    REVISED_KEY -> appContext.getString(R.string.mids_revised_notification)
                    else -> message.alert // use the message that was pushed
                }
                MidsManager.sharedInstance().serverSync {
                    // Foreground state is read again inside the sync callback, so a user who
                    // opened the app in the meantime gets no notification.
                    if (!AppStateUtil.sharedInstance().isAppInForeground &&
                        (status == null || !status.equals(RELOAD_KEY))
                    ) {

                        val intent = Intent(appContext, FtueActivity::class.java)
                        intent.putExtra(MIDS_NOTIFICATION, true)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier
                        // PendingIntent for the same FtueActivity intent, so only the newest
                        // notification's tap target stays valid; FLAG_IMMUTABLE is required when
                        // targeting Android 12 and later.
                        val pendingIntent = PendingIntent.getActivity(
                            appContext,
                            0,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT or
                                    PendingIntent.FLAG_IMMUTABLE
                        )
                        // On Android 8 and later the notification only appears if a channel with
                        // this id exists.
                        val notification = NotificationCompat.Builder(appContext, "garvelin_notif_channel")
                            .setContentIntent(pendingIntent)
                            .setSmallIcon(R.drawable.notif_icon)
                            .setContentTitle(appContext.getString(R.string.mids))
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .build()
                        NotificationUtil.post(appContext, notification)
                    }
                }
            }
        }
    }

    val notificationListener = object: PushListener {
        override fun onNotificationForegroundAction(
            message: NotificationInfo,
            action: NotificationActionButtonInfo
        ): Boolean {
            logger.d("User clicked notification button. Message: ${message.message} Button ID: ${action.buttonId}")
            // Button taps are only logged, and the method returns true without further handling.
            return true
        }

        override fun onNotificationBackgroundAction(
            message: NotificationInfo,
            action: NotificationActionButtonInfo
        ) {
        }

        override fun onNotificationOpened(message: NotificationInfo): Boolean {
            logger.d("User clicked notification. Message: ${message.message}")

            // CLEAR_TOP with SINGLE_TOP reuses a running FtueActivity instead of stacking a new
            // one; NEW_TASK lets the start work when appContext is not an Activity.
            val intent = Intent(appContext, FtueActivity::class.java).apply {
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                            or Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            }
            appContext.startActivity(intent)

            return true
        }

        override fun onNotificationDismissed(notificationInfo: NotificationInfo) {
        }

        override fun onNotificationPosted(notificationInfo: NotificationInfo) {
        }
    }

    companion object {
        private val logger = Logging.getLoggerForThisClass()
        private const val MIDS = "mids"
        private const val FEATURE_KEY = "feature"
        private const val STATUS_KEY = "status"
        private const val RELOAD_KEY = "reload"
        private const val REVISED_KEY = "revised"
        private const val ENDED_KEY = "ended"
        /**
         * Public key for the boolean extra set on the intent behind notifications that the push
         * callback posts.
         */
        const val MIDS_NOTIFICATION = "midsNotification"
        const val EXTRA_MESSAGE_ID_KEY = "_uamid"
        const val ACTIVITY_NAME_KEY = "activity"
    }
}
