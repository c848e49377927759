/*
 * Posts notifications on one fixed channel. postBigTextNotification builds a low-priority,
 * auto-cancelling notification with expandable text and passes it to post. post drops the
 * notification when the user has turned off notifications for the app, registers the channel on
 * Android O and later, and then shows it under the given id.
 */
package com.garvelin.util

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

object NotificationUtil {
  @JvmStatic
  @JvmOverloads
  fun post(context: Context, notification: Notification, id: Int = 0) {
    val notificationManagerCompat = NotificationManagerCompat.from(context)

    if (!notificationManagerCompat.areNotificationsEnabled()) return // notifications disabled

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // The channel id is also its visible name, and creating it again on each later post still
      // leaves a single channel.
      val garvelinNotifChannel = NotificationChannel(REDESIGN_CHANNEL, REDESIGN_CHANNEL, NotificationManager.IMPORTANCE_DEFAULT).apply {
        lockscreenVisibility = Notification.VISIBILITY_PUBLIC
      }
      notificationManager.createNotificationChannel(garvelinNotifChannel)
    }
    @Suppress("DEPRECATION")
    notificationManager.notify(id, notification)
  }

  fun postBigTextNotification(context: Context, icon: Int, title: String, message: String) {
    val builder = NotificationCompat.Builder(context, REDESIGN_CHANNEL).setSmallIcon(icon).setContentTitle(title).setPriority(NotificationCompat.PRIORITY_LOW).setStyle(NotificationCompat.BigTextStyle().bigText(message)).setAutoCancel(true)

    // Every big-text notification uses id 0, so each one replaces the one before.
    post(context, builder.build())
  }

  private const val REDESIGN_CHANNEL = "garvelin_notif_channel"
}
