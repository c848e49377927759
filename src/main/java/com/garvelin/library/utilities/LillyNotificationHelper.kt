/*
 * Turns the outcome of a Tempo sync, carried in LillyTempoSyncParameters, into notifications shown
 * to the user. getNotificationTypesOrdered lists every condition that applies. showNotifications
 * walks that list, and for each entry showNotification takes a title from getTitle and a body from
 * getNotificationMessage, then posts it through NotificationUtil. getNotificationType reduces the
 * same inputs to a single type, and getDialogMessage uses longer wording for two of the types. A
 * null parameter object is treated as no sync having happened.
 */
package com.garvelin.library.utilities

import android.app.Notification
import android.content.Context
import androidx.core.app.NotificationCompat
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters
import com.garvelin.library.R
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.NotificationUtil

object LillyNotificationHelper {

    /**
     * DOSE_INCOMPLETE is the only type without its own branch, so it falls to else and gets the
     * sync error title.
     */
    fun getTitle(context: Context, notificationType: NotificationType): String {
        return when(notificationType) {
            NotificationType.SYNC_SUCCESSFUL -> context.getString(R.string.sync_successful)
            NotificationType.BATTERY_LOW -> context.getString(R.string.battery_low)
            NotificationType.BATTERY_DRAINAGE -> context.getString(R.string.battery_drainage_title)
            NotificationType.NO_SYNC -> context.getString(R.string.last_sync_over_14d_title)
            NotificationType.COMMUNICATION_FAILURE -> context.getString(R.string.lilly_connection_interrupted_title)
            NotificationType.DOSE_GAPS -> context.getString(R.string.lilly_dose_gaps_title)
            else -> context.getString(R.string.sync_error_title)
        }
    }

    /**
     * The dose count picks the plural form, with null treated as 0. DOSE_INCOMPLETE falls to else.
     * The drainage text is filled in with the model of the Tempo smart button, looked up through
     * DeviceListManager.
     */
    private fun getNotificationMessage(context: Context, notificationType: NotificationType, numNewDoses: Int?): String {
        return when(notificationType) {
            NotificationType.SYNC_SUCCESSFUL -> context.resources.getQuantityString(R.plurals.new_insulin_doses_synced, numNewDoses ?: 0, numNewDoses)
            NotificationType.BATTERY_LOW -> context.getString(R.string.smart_button_battery_low)
            NotificationType.BATTERY_DRAINAGE -> {
                val brandModelPair = DeviceListManager.brandModelPairFrom(SyncDeviceType.TEMPO_SMART_BUTTON, context)
                context.getString(R.string.battery_drainage_msg, brandModelPair.model)
            }
            NotificationType.NO_SYNC -> context.getString(R.string.last_sync_over_14d)
            NotificationType.COMMUNICATION_FAILURE -> context.getString(R.string.lilly_connection_interrupted)
            NotificationType.DOSE_GAPS -> context.getString(R.string.lilly_dose_gaps)
            else -> context.getString(R.string.sync_dose_incomplete)
        }
    }

    /**
     * Only NO_SYNC and DOSE_INCOMPLETE get longer wording. Every other type reuses the
     * notification body, so changing a short message changes the dialog too.
     */
    fun getDialogMessage(context: Context, notificationType: NotificationType, numNewDoses: Int?): String {
        return when (notificationType) {
            NotificationType.NO_SYNC -> context.getString(R.string.last_sync_over_14d_long)
            NotificationType.DOSE_INCOMPLETE -> context.getString(R.string.sync_dose_incomplete_long)
            else -> getNotificationMessage(context, notificationType, numNewDoses)
        }
    }

    private fun showNotification(
        context: Context,
        params: LillyTempoSyncParameters?,
        notificationType: NotificationType,
        notificationId: Int
    ) {
        val title = getTitle(context, notificationType)
        val message = getNotificationMessage(context, notificationType, params?.numNewDoses)
        // BigTextStyle repeats the message so a long body can expand past the single-line content
        // text. Auto-cancel removes the notification when it is tapped.
        val builder = NotificationCompat.Builder(context, "garvelin_notif_channel")
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(Notification.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
        val notification = builder.build()
        NotificationUtil.post(context, notification, notificationId)
    }


    /**
     * Picks one type by fixed priority: missing params, then new doses, battery low, drainage,
     * incomplete doses, connection failure, then dose gaps. For example, numNewDoses = 0 with
     * isBatteryLow and hasDoseGaps both true gives BATTERY_LOW. Non-null params with nothing set
     * also give NO_SYNC.
     */
    fun getNotificationType(params: LillyTempoSyncParameters?): NotificationType {
        return when {
            params == null -> NotificationType.NO_SYNC
            params.numNewDoses > 0 -> NotificationType.SYNC_SUCCESSFUL
            params.isBatteryLow -> NotificationType.BATTERY_LOW
            params.hasBatteryDrainageEvents -> NotificationType.BATTERY_DRAINAGE
            params.hasNewIncompleteDoses -> NotificationType.DOSE_INCOMPLETE
            params.hasConnectionFailure -> NotificationType.COMMUNICATION_FAILURE
            params.hasDoseGaps -> NotificationType.DOSE_GAPS
            else -> NotificationType.NO_SYNC
        }
    }

    /**
     * Collects every type that applies, with the battery alerts first. Null params give only
     * NO_SYNC, while non-null params with zero doses and no flags give an empty list. For example,
     * battery low, 3 new doses and dose gaps give BATTERY_LOW, SYNC_SUCCESSFUL, DOSE_GAPS.
     */
    fun getNotificationTypesOrdered(params: LillyTempoSyncParameters?): List<NotificationType> {
        val result = mutableListOf<NotificationType>()
        if (params?.isBatteryLow == true) {
            result.add(NotificationType.BATTERY_LOW)
        }

        if (params?.hasBatteryDrainageEvents == true) {
            result.add(NotificationType.BATTERY_DRAINAGE)
        }

        if (params == null) {
            result.add(NotificationType.NO_SYNC)
        }
        else if (params.numNewDoses > 0) {
            result.add(NotificationType.SYNC_SUCCESSFUL)
        }

        if (params?.hasNewIncompleteDoses == true) {
            result.add(NotificationType.DOSE_INCOMPLETE)
        }
        if (params?.hasConnectionFailure == true) {
            result.add(NotificationType.COMMUNICATION_FAILURE)
        }
        if (params?.hasDoseGaps == true) {
            result.add(NotificationType.DOSE_GAPS)
        }
        return result
    }

    /**
     * An empty list posts nothing. Ids start at 0 and depend on which other types were listed, so
     * the same type can get a different id on a later sync.
     */
    fun showNotifications(context: Context, params: LillyTempoSyncParameters?) {
        val notificationsToShow = getNotificationTypesOrdered(params)
        // The position in the list serves as the notification id
        notificationsToShow.toList().forEachIndexed { index, notificationType ->
            showNotification(context, params, notificationType, index)
        }
    }

    /**
     * The order of these constants plays no part in priority, which is set in the two selection
     * functions above.
     */
    enum class NotificationType {
        SYNC_SUCCESSFUL,
        BATTERY_LOW,
        BATTERY_DRAINAGE,
        DOSE_INCOMPLETE,
        NO_SYNC,
        COMMUNICATION_FAILURE,
        DOSE_GAPS
    }
}
