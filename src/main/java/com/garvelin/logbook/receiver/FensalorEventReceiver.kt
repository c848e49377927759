/*
 * Turns device events from the pen layer into user-facing alerts. onReceive picks a handler by the
 * EventType extra. Most handlers run on a coroutine scope: they resolve the event_guid extra to
 * FensalorDeviceData through the device manager and the insulin dose repository, then build a
 * Bundle with the event type, title, message and device data. propagateEvent then either
 * rebroadcasts that bundle to the running UI or posts a notification that opens FtueActivity. The
 * server sync trigger is the exception: it calls the sync repository directly, without a coroutine
 * or any UI output.
 */
package com.garvelin.logbook.receiver

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.R
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.viewmodel.FensalorServerSyncRepository
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.di.CoroutineDispatcherQualifier
import com.garvelin.util.DateUtil
import com.garvelin.util.NotificationUtil
import java.util.Date
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.qualifier.named

class FensalorEventReceiver : BroadcastReceiver(), KoinComponent {

    /**
     * Looks up a device by guid; the handlers use this as the first step of every device lookup.
     */
    internal val fensalorDeviceManager: DeviceManagerProtocol by inject()

    /**
     * Turns a device found by fensalorDeviceManager into the FensalorDeviceData that is put in
     * each bundle.
     */
    internal val insulinDoseRepository: PenInsulinDoseRepository by inject()

    private val fensalorServerSyncRepository: FensalorServerSyncRepository by inject()


    /**
     * The coroutine context is injected under the IO qualifier, so the handlers' lookups and
     * string building run off the caller's thread.
     */
    private val ioScope: CoroutineContext by inject(named(CoroutineDispatcherQualifier.IO))

    /**
     * The scope is created lazily, the first time a handler launches. The SupervisorJob keeps one
     * failing handler coroutine from cancelling the other coroutines on this receiver's scope.
     */
    private val scope by lazy { CoroutineScope(ioScope + SupervisorJob()) }


    /**
     * onReceive returns as soon as a handler has launched its coroutine; the work then continues
     * on the scope. Nothing happens if the intent, the context or the EventType extra is null, or
     * if the action or event type is not one listed here.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        intent?.let { intentAction ->
            when (intentAction.action) {
                "garvelin_action_fensalor_event" -> {
                    context?.let { ctx ->
                        val eventType = intentAction.getStringExtra("EventType")
                        eventType?.let { eType ->
                            when (eType) {
                                "bundle_new_insulins_synced" -> {
                                    handleNewInsulinDoses(ctx, intentAction, eType)
                                }
                                "bundle_trigger_server_sync" -> {
                                    // This is the only branch that needs no context, because it
                                    // produces no bundle and no UI output.
                                    handleServerSync(intentAction)
                                }
                                "bundle_show_insulin_selection" -> {
                                    handleInsulinSelectionEvent(ctx, intentAction, eType)
                                }
                                "bundle_generic_error" -> {
                                    handleGenericErrorEvent(ctx, intentAction, eType)
                                }
                                "bundle_validate_clock" -> {
                                    handleValidateClockEvent(ctx, intentAction, eType)
                                }
                                "bundle_time_management_error" -> {
                                    handleTimeManagementError(ctx, intentAction, eType)
                                }
                                "bundle_pairing_removed" -> {
                                    handlePairingRemovedEvent(ctx, intentAction, eType)
                                }
                                else -> {
                                    // NO-OP
                                }
                            }
                        }
                    }
                }
                else -> {
                    // NO-OP
                }
            }
        }
    }

    /**
     * Missing or unknown guids end the coroutine silently, so no alert is shown for a device this
     * app cannot resolve.
     */
    private fun handleGenericErrorEvent(context: Context, intent: Intent, eventType: String) {
        scope.launch {
            val deviceSerial = intent.getStringExtra("event_guid") ?: return@launch

            val fensalorDeviceData = getFensalorDataByGuid(deviceSerial) ?: return@launch
            // A missing bundle_error_code extra is forwarded as 0.
            val errorCode = intent.getIntExtra("bundle_error_code", 0)

            val title = context.getString(R.string.solosmart_generic_error_title)
            val message = context.getString(R.string.solosmart_generic_error_message)

            val bundle = Bundle()
            bundle.putString("EventType", eventType)
            bundle.putString("bundleDataTitle", title)
            bundle.putString("bundleDataMessage", message)
            bundle.putInt("bundle_error_code", errorCode)
            bundle.putParcelable("fensalorDeviceData", fensalorDeviceData)

            propagateEvent(context, bundle)
        }
    }

    /**
     * The receiver's UI or FtueActivity gets a modified copy of the device data, so the stored
     * record is not the one carrying the selection flag.
     */
    private fun handleInsulinSelectionEvent(
        context: Context,
        intent: Intent,
        eventType: String
    ) {
        scope.launch {
            val deviceSerial = intent.getStringExtra("event_guid") ?: return@launch

            val originalFensalorData = getFensalorDataByGuid(deviceSerial) ?: return@launch
            // Clearing lastSync and setting showInsulinSelection mark the copy
            // for insulin selection. The message still uses the serial number from the unmodified
            // data.
            val fensalorDeviceData = originalFensalorData.copy(lastSync = "", showInsulinSelection = true)

            val title = context.getString(R.string.solosmart_insulin_selection_title)
            val message = context.getString(
                R.string.solosmart_insulin_selection_format,
                originalFensalorData.serialNumber
            )
            val bundle = Bundle()
            bundle.putString("EventType", eventType)
            bundle.putString("bundleDataTitle", title)
            bundle.putString("bundleDataMessage", message)
            bundle.putParcelable("fensalorDeviceData", fensalorDeviceData)

            propagateEvent(context, bundle)
        }
    }

    /**
     * The guid-to-count map is read on the calling thread before the coroutine is launched; if the
     * extra is absent, nothing is launched at all.
     */
    private fun handleNewInsulinDoses(context: Context, intent: Intent, eventType: String) {
        @Suppress("UNCHECKED_CAST") val confirmedGuidRawList =
            intent.getSerializableExtra("insulin_only") as HashMap<String, Int>?
        confirmedGuidRawList ?: return

        scope.launch {
            var totalNewConfirmedDoses = 0
            var fensalorGuidData: FensalorDeviceData? = null
            // Only devices that resolve to data with a fensalorDeviceType are counted. The last
            // such device in the map's iteration order is the one sent in the bundle. For example,
            // {a=2, b=3} with both devices known gives a total of 5, which becomes the plural
            // quantity.
            confirmedGuidRawList.forEach { (guid, insulinDoseCount) ->
                getFensalorDataByGuid(guid)?.let { fensalorDeviceData ->
                    fensalorDeviceData.syncDeviceType?.fensalorDeviceType?.let {
                        fensalorGuidData = fensalorDeviceData
                        totalNewConfirmedDoses += insulinDoseCount
                    }
                }
            }
            // If no device resolved, or the counts add up to zero or less, no goal is marked and
            // nothing is propagated.
            if (totalNewConfirmedDoses > 0) {
                // The sync-device goal is marked complete with the current time as an ISO 8601 GMT
                // string, and this happens before the UI is told about the sync.
                fensalorGuidData?.syncDeviceType?.let {
                    GoalsUtil.markSyncDeviceGoalAsComplete(context, it, GKGoal.GoalCompletionSource.AUTO_COMPLETE, DateUtil.formatDateAsISO8601GmtString(Date()), false)
                }
                val bundle = Bundle()
                bundle.putString("EventType", eventType)
                bundle.putString("bundleDataTitle", context.getString(R.string.sync_successful))
                bundle.putString(
                    "bundleDataMessage",
                    context.resources.getQuantityString(
                        R.plurals.new_insulin_doses_synced,
                        totalNewConfirmedDoses,
                        totalNewConfirmedDoses
                    )
                )
                bundle.putParcelable("fensalorDeviceData", fensalorGuidData)
                propagateEvent(context, bundle)
            }
        }
    }

    /**
     * Unlike the generic error handler, this one does not read an error code from the intent; it
     * always sends the fixed value 100000.
     */
    private fun handlePairingRemovedEvent(context: Context, intent: Intent, eventType: String) {
        scope.launch {
            val deviceSerial = intent.getStringExtra("event_guid") ?: return@launch

            val fensalorDeviceData = getFensalorDataByGuid(deviceSerial) ?: return@launch

            val title = context.getString(R.string.solosmart_pairing_removed_error_title)
            val message = context.getString(R.string.solosmart_pairing_removed_error_message_short)

            val bundle = Bundle()
            bundle.putString("EventType", eventType)
            bundle.putString("bundleDataTitle", title)
            bundle.putString("bundleDataMessage", message)
            bundle.putInt("bundle_error_code", 100000)
            bundle.putParcelable("fensalorDeviceData", fensalorDeviceData)

            propagateEvent(context, bundle)
        }
    }

    private fun handleServerSync(intent: Intent) {
        // A missing guid does not stop the call; it is passed on as an empty string, so serverSync
        // runs for every trigger event.
        val deviceGUID = intent.getStringExtra("event_guid") ?: ""
        fensalorServerSyncRepository.serverSync(deviceGUID)
    }

    /**
     * The flow is the same as the other error handlers, except that the error code is fixed at
     * 10000.
     */
    private fun handleTimeManagementError(context: Context, intent: Intent, eventType: String) {
        scope.launch {
            val deviceSerial = intent.getStringExtra("event_guid") ?: return@launch
            val device = fensalorDeviceManager.getDevice(deviceSerial)
            // This is the same lookup as getFensalorDataByGuid, written inline.
            val fensalorDeviceData = if (device == null) null else insulinDoseRepository.getFensalorDeviceData(device)

            // As in the other handlers, an unknown device ends the coroutine with no broadcast or
            // notification.
            fensalorDeviceData ?: return@launch

            val title = context.getString(R.string.solosmart_time_error_title)
            val message = context.getString(R.string.solosmart_time_error_message)

            val bundle = Bundle()
            bundle.putString("EventType", eventType)
            bundle.putString("bundleDataTitle", title)
            bundle.putString("bundleDataMessage", message)
            bundle.putInt("bundle_error_code", 10000)
            bundle.putParcelable("fensalorDeviceData", fensalorDeviceData)

            propagateEvent(context, bundle)
        }
    }

    /**
     * The UI is asked to confirm the device clock; the flag that marks this request travels only
     * on the copied device data.
     */
    private fun handleValidateClockEvent(context: Context, intent: Intent, eventType: String) {
        scope.launch {
            val deviceSerial = intent.getStringExtra("event_guid") ?: return@launch

            val originalFensalorData = getFensalorDataByGuid(deviceSerial) ?: return@launch
            // Only showValidateClock differs from the stored data.
            val fensalorDeviceData = originalFensalorData.copy(showValidateClock = true)

            val title = context.getString(R.string.sanofi_confirm_clock)
            val message = context.getString(R.string.solosmart_validate_clock_message)
            val bundle = Bundle()
            bundle.putString("EventType", eventType)
            bundle.putString("bundleDataTitle", title)
            bundle.putString("bundleDataMessage", message)
            bundle.putParcelable("fensalorDeviceData", fensalorDeviceData)

            propagateEvent(context, bundle)
        }
    }

    /**
     * Returns null if the device manager has no device for the guid or if the repository yields no
     * data for it. Every handler treats null as a reason to stay silent.
     */
    private suspend fun getFensalorDataByGuid(guid: String): FensalorDeviceData? {
        val device = fensalorDeviceManager.getDevice(guid)
        return device?.let { insulinDoseRepository.getFensalorDeviceData(it) }
    }

    /**
     * The foreground check picks the delivery path, so the same bundle goes either to live UI
     * listeners or to a notification, never to both.
     */
    private fun propagateEvent(context: Context, bundle: Bundle) {
        if (AppStateUtil.sharedInstance().isAppInForeground) {
            val intent = Intent("garvelin_action_handle_fensalor_event")
            intent.putExtras(bundle)
            // The event broadcast is sent first, followed by a bare refresh-history broadcast so
            // that history screens reload after the event.
            context.sendBroadcast(intent)
            context.sendBroadcast(Intent("garvelin_action_refresh_history"))
        } else {
            // Every event uses notification id 101.
            pushNotification(context, 101, bundle)
        }
    }

    /**
     * The bundle is copied onto the FtueActivity intent, so the activity receives the same
     * EventType and data keys as the foreground broadcast. NEW_TASK together with CLEAR_TASK
     * starts that activity in a fresh task whenever the notification is tapped.
     */
    private fun pushNotification(context: Context, id: Int, bundle: Bundle) {
        val intent = Intent(context, FtueActivity::class.java)
        intent.putExtras(bundle)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val title = bundle.getString("bundleDataTitle")
        val message = bundle.getString("bundleDataMessage")

        // Request code 0 is shared by all events, and FLAG_CANCEL_CURRENT cancels a matching
        // pending intent and creates a new one. This way a tap carries the extras of the latest
        // event rather than those of an older one.
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // BigTextStyle lets the full message show when the notification is expanded, and
        // auto-cancel removes the notification once it is tapped.
        val notification = NotificationCompat.Builder(context, "garvelin_notif_channel")
            .setContentIntent(pendingIntent)
            .setSmallIcon(R.drawable.notif_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setAutoCancel(true)
            .build()

        NotificationUtil.post(context, notification, id)
    }
}
