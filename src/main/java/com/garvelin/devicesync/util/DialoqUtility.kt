package com.garvelin.devicesync.util

import android.content.Context
import androidx.core.util.Pair
import app.preferences.AppPreferences
import com.fenlevio.fensalor.error.BaseError
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.devicesync.R
import com.garvelin.i18n.LocaleUtility
import com.garvelin.util.exception.BluetoothDeviceException
import com.garvelin.util.exception.FensalorDeviceException
import com.garvelin.util.exception.MeterSyncException
import com.fenlevio.fensalor.error.ErrorCode

object DialoqUtility {
    @JvmStatic
    fun getNovoNordiskRecallUrl(context: Context): String? {
        // Returns null when no user is stored.
        val user = AppPreferences.getGKUser(context)
        return user?.let { it ->
            val locale = LocaleUtility.getLocaleForCountry(it.countryOfResidence)
            // Falls back to the language when the locale has no country. For example, a country of
            // "SE" gives "se" in the path.
            val countryIso = if (locale.country.isEmpty()) {
                locale.language
            } else {
                locale.country
            }.lowercase()
            "https://www.smartpendeveloper.com/$countryIso/recall_affiliate_content.html"
        }
    }

    @JvmStatic
    fun getEventLoggingConstants(error: MeterSyncException): String {
        // Only an upload failure for a recalled device logs as "Home". Every other error logs as
        // "Sync splash".
        return if (error is FensalorDeviceException &&
            error.error.baseError == BaseError.UPLOAD_FAILED &&
            error.error.errorCode == ErrorCode.ERROR_CODE_DEVICE_RECALLED.ordinal
        ) {
            "Home"
        } else {
            "Sync splash"
        }
    }

    /**
     * Get a title and message pair for a specific error. Can be used for error dialogs and notifications
     * @param context
     * @param error the MeterSyncException
     * @param serialNumber The serial number used in some messages
     * @param isNotification A boolean which is used to show slightly different messages for notifications and dialogs
     */
    @JvmStatic
    fun getTitleAndMessageForError(
        context: Context,
        error: MeterSyncException,
        serialNumber: String = "",
        isNotification: Boolean = false
    ): Pair<String, String>? {
        // Only UPLOAD_FAILED Fensalor errors with one of the four codes below get text. Other
        // codes, and exceptions other than Bluetooth ones, give null.
        return if (error is FensalorDeviceException && error.error.baseError == BaseError.UPLOAD_FAILED) {
            when (error.error.errorCode) {
                ErrorCode.ERROR_CODE_USER_CONFIRMATION_FAILED.ordinal -> {
                    val title = context.getString(R.string.dialoq_medicine_not_matching_title)
                    val message =
                        context.getString(R.string.dialoq_medicine_not_matching_content)
                    Pair(title, message)
                }

                ErrorCode.ERROR_CODE_EXTERNAL_SERVICE_COMMUNICATION.ordinal -> {
                    val title =
                        context.getString(R.string.dialoq_nndem_communication_error_title_notification)
                    val message =
                        context.getString(R.string.dialoq_nndem_communication_error_content)
                    Pair(title, message)
                }

                ErrorCode.ERROR_CODE_USER_CONSENT_MISSING.ordinal -> {
                    val title = context.getString(R.string.dialoq_nndem_missing_error_title)
                    val message =
                        context.getString(R.string.dialoq_nndem_missing_error_content)
                    Pair(title, message)
                }

                ErrorCode.ERROR_CODE_DEVICE_RECALLED.ordinal -> {
                    val title = context.getString(R.string.dialoq_recalled_title)
                    // The notification text has no serial. The dialog formats serialNumber into
                    // its message, and it defaults to an empty string.
                    val message = if (isNotification) {
                        context.getString(R.string.dialoq_recalled_message_notification)
                    } else {
                        String.format(
                            context.getString(R.string.dialoq_recalled_message),
                            serialNumber
                        )
                    }
                    Pair(title, message)
                }

                else -> {
                    null
                }
            }
        } else if (error is BluetoothDeviceException) {
            val title = context.getString(R.string.dialoq_ble_failed_communication_notification_title)
            val message = context.getString(R.string.dialoq_ble_failed_communication_notification_content)
            Pair(title, message)
        } else {
            null
        }
    }

    /**
     * Return the relevant alarm for the alarms returned from a novo dialoq.
     * @param alarms The alarms returned from a Novo Dialoq
     * @return The most relevant alarm to display.
     **/
    fun getAlarmForNotification(alarms: List<GKInsulinPenAlarm>): GKInsulinPenAlarm? {
        // Only the end-of-life and drug-type alarms can be shown. Other alarm types are ignored.
        val relevantAlarms = alarms.filter { alarm ->
            alarm.type == GKInsulinPenAlarm.Type.NOVO_DIALOQ_WARNING_EOL ||
                alarm.type == GKInsulinPenAlarm.Type.NOVO_DIALOQ_EXPIRED_EOL ||
                alarm.type == GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED
        }

        // Sorted newest first, so the latest relevant alarm wins and null timestamps go last.
        // Returns null for an empty list or when no alarm is relevant.
        return relevantAlarms.sortedWith { a, b ->
            compareValues(b.timestamp, a.timestamp)
        }.firstOrNull()
    }

    /**
     * Get the title and text for an alarm set to create a notification for.
     * @param context Android Context
     * @param alarm GKInsulinPenAlarm to create the notification for
     * @return A pair of title and text
     **/
    fun getNotificationTitleAndText(
        context: Context,
        alarm: GKInsulinPenAlarm
    ): Pair<String, String>? {
        // The first id is the title string and the second is the notification body.
        val stringIds = when (alarm.type) {
            GKInsulinPenAlarm.Type.NOVO_DIALOQ_WARNING_EOL -> {
                Pair(
                    R.string.alarm_short_dialoq_device_warning_eol,
                    R.string.alarm_notification_dialoq_device_warning_eol
                )
            }

            GKInsulinPenAlarm.Type.NOVO_DIALOQ_EXPIRED_EOL -> {
                Pair(
                    R.string.alarm_short_dialoq_device_expired_eol,
                    R.string.alarm_notification_dialoq_device_expired_eol
                )
            }

            GKInsulinPenAlarm.Type.NOVO_DIALOQ_DRUG_TYPE_NOT_ALLOWED -> {
                Pair(
                    R.string.alarm_notification_title_dialoq_drug_type_not_allowed,
                    R.string.alarm_notification_dialoq_drug_type_not_allowed
                )
            }

            else -> {
                // Any other alarm type gets no notification, so the method returns null.
                null
            }
        }

        return stringIds?.let {
            val title = context.getString(it.first)
            val text = context.getString(it.second)
            Pair(title, text)
        }
    }
}
