/*
 * Supplies the text, image and button visibility for an information screen before syncing a
 * glucose device or tracking insulin, and logs the matching analytics events. Every value is
 * chosen by the goal sync type that setUp reads from the launching Intent. setUp must therefore
 * run before any property or method is used, because the lateinit fields throw until they are set.
 * An optional device type passed in the Intent switches the body text to a device-specific message
 * and switches the logged event to its "existing" variant.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.app.Application
import android.content.Intent
import android.view.View
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKGoal.GoalSyncType
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind
import com.segment.analytics.Properties

class RedesignSyncGlucoseDeviceInformationActivityViewModel(private val app: Application) : AndroidViewModel(app) {

    /**
     * Sent unchanged as the goal start timestamp property on every event this class logs.
     */
    private lateinit var goalStartTimestamp: String
    private lateinit var goalSyncType: GKGoal.GoalSyncType

    /**
     * Stays null when the Intent carries no device type, and then the generic text and events are
     * used.
     */
    private var syncDeviceType: SyncDeviceType? = null

    val title: Int
        @StringRes
        get() =
            when (goalSyncType) {
                GoalSyncType.SYNC_GLUCOSE_DEVICE -> R.string.are_you_ready_to_get_better_look
                GoalSyncType.SYNC_INSULIN_DEVICE -> R.string.track_your_insulin_with_garvelin
            }

    val toolbarTitle: Int
        @StringRes
        get() =
            when (goalSyncType) {
                GoalSyncType.SYNC_GLUCOSE_DEVICE -> R.string.device_setup
                GoalSyncType.SYNC_INSULIN_DEVICE -> R.string.insulin_routine
            }

    val body: String
        get() =
            when (goalSyncType) {
                GoalSyncType.SYNC_GLUCOSE_DEVICE -> {
                    // The device name comes from the cloud connection list for V3 cloud devices
                    // and from a string resource for all other devices.
                    syncDeviceType?.let {
                        val name = if (it.isV3CloudConnection) DeviceListManager.getCloudConnection(app,
                            it)?.name
                        else app.getString(it.displayNameResourceId)

                        // If the cloud lookup returns no connection, name is null and the let
                        // yields null, so the elvis falls back to the generic glucose explanation.
                        name?.let { n -> app.getString(R.string.how_to_sync_specific_glucose_device_explanation, n) }
                    } ?: app.getString(R.string.how_to_sync_glucose_device_explanation)
                }

                GoalSyncType.SYNC_INSULIN_DEVICE -> app.getString(R.string.track_your_insulin_content)
            }

    val illustrationDrawable: Int
        @DrawableRes
        get() =
            when (goalSyncType) {
                GoalSyncType.SYNC_GLUCOSE_DEVICE -> R.drawable.goal_sync_device_illustration
                GoalSyncType.SYNC_INSULIN_DEVICE -> R.drawable.goal_track_insulin_illustration
            }

    /**
     * The skip button is shown only on the insulin screen; the glucose screen hides it with GONE.
     */
    val skipInsulinButtonVisibility: Int
        get() =
            when (goalSyncType) {
                GoalSyncType.SYNC_GLUCOSE_DEVICE -> View.GONE
                GoalSyncType.SYNC_INSULIN_DEVICE -> View.VISIBLE
            }

    fun setUp(intent: Intent) {
        // The hard cast throws if the extra is missing or has another type, so the caller must
        // always supply it.
        goalSyncType = intent.getSerializableExtra("goalSyncType") as GKGoal.GoalSyncType

        goalStartTimestamp = requireNotNull(intent.getStringExtra("goalStartTimestamp"))

        // The safe cast makes a missing or wrongly typed extra simply leave the device type null.
        syncDeviceType = intent.getSerializableExtra("sync_device_type") as? SyncDeviceType
    }

    fun logEvent() {
        val event =
            when (goalSyncType) {
                GoalSyncType.SYNC_GLUCOSE_DEVICE -> {
                    // For example, a glucose goal that received a device type logs
                    // GOAL_BG_EXISTING_INFO_SCREEN, and one without a device type logs
                    // GOAL_BG_INFO_SCREEN.
                    if (syncDeviceType != null) AnalyticsEvent.GOAL_BG_EXISTING_INFO_SCREEN
                    else AnalyticsEvent.GOAL_BG_INFO_SCREEN
                }

                GoalSyncType.SYNC_INSULIN_DEVICE -> {
                    if (syncDeviceType != null) AnalyticsEvent.GOAL_INSULIN_EXISTING_INFO_SCREEN
                    else AnalyticsEvent.GOAL_INSULIN_INFO_SCREEN
                }
            }

        EventLogging.logEvent(
            event,
            EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp
        )
    }

    fun onClickNoInsulin() {
        // Marks the insulin tracking goal as completed from the goal source, then logs the choice
        // as if NO_INSULIN had been picked on the selection screen.
        GoalsUtil.markTrackInsulinAsCompleted(app, GKGoal.GoalCompletionSource.GOAL, false, goalStartTimestamp)

        EventLogging.logEvent(
            AnalyticsEvent.GOAL_INSULIN_SELECT_DEVICE_TYPE,
            Properties()
                .putValue(EventProperty.GOAL_START_TIMESTAMP.toString(), goalStartTimestamp)
                .putValue(EventProperty.SELECTED_OPTION.toString(), Kind.NO_INSULIN.segmentValue)
        )
    }
}
