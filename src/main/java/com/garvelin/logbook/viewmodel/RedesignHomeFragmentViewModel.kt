/*
 * Adds redesigned home screen behavior on top of BaseHomeFragmentViewModel. It logs analytics
 * events when goals appear and when profile, food or sync-device goals start. A tapped sync-device
 * goal becomes a HomeFragmentAction posted to _action. The time frame is fixed to two weeks: setup
 * assigns the duration before delegating to the base setup, and computeTimeFrame derives startDate
 * from endDate. It also picks the intent for blood pressure or weight entry depending on whether
 * all data is manual.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.view.ViewGroup

import androidx.appcompat.widget.LinearLayoutCompat

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKSelectedDevice
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.library.models.AddEvent
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.getIntent
import com.garvelin.library.utilities.DeviceSyncUtil
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.model.fragment.HomeFragmentAction
import com.garvelin.ui.datasource.GoalsDataSource
import com.garvelin.ui.model.GoalWithRelatedData
import com.garvelin.util.DateUtil
import com.segment.analytics.Properties

import java.util.Date

open class RedesignHomeFragmentViewModel(override val applicationContext: Context): BaseHomeFragmentViewModel(applicationContext) {
    companion object {
        /**
         * Number of days subtracted from endDate in computeTimeFrame; for example, an endDate of
         * the 20th gives a startDate of the 7th.
         */
        const val LOOKBACK_PERIOD_REDESIGN = 13
    }

    /**
     * Sends one GOAL_APPEARED event. Its properties list the type values of completed and pending
     * goals, plus the device unique name of the first blood glucose sync goal and of the first
     * insulin goal that carry a device type.
     */
    fun logGoalsAppeared(goals: GoalsDataSource) {
        EventLogging.logEvent(
            AnalyticsEvent.GOAL_APPEARED,
            Properties().apply {
                put(EventProperty.COMPLETED_GOALS.toString(), goals.data
                    .filter { it.goal.status == GKGoal.GoalStatus.COMPLETED }
                    .mapNotNull { it.goal.type.getValue() }
                )
                put(EventProperty.PENDING_GOALS.toString(), goals.data
                    .filter { it.goal.status == GKGoal.GoalStatus.PENDING }
                    .mapNotNull { it.goal.type.getValue() }
                )
                // Only GoalWithSyncDeviceType entries are searched; when none matches, the
                // property is put with a null value.
                put(EventProperty.BG_GOAL_DEVICE.toString(),
                    goals.data.filterIsInstance(GoalWithRelatedData.GoalWithSyncDeviceType::class.java)
                        .firstOrNull { it.goal.type == GKGoal.GoalType.SYNC_EXISTING_BLOOD_GLUCOSE_DEVICE }
                        ?.syncDeviceType?.uniqueName
                )
                put(EventProperty.INSULIN_GOAL_DEVICE.toString(),
                    goals.data.filterIsInstance(GoalWithRelatedData.GoalWithSyncDeviceType::class.java)
                        .firstOrNull { it.goal.type == GKGoal.GoalType.TRACK_YOUR_EXISTING_INSULIN }
                        ?.syncDeviceType?.uniqueName
                )
            }
        )
    }

    fun logProfileStart(timestamp: String) {
        EventLogging.logEvent(
            AnalyticsEvent.GOAL_PROFILE_START,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            timestamp
        )
    }

    fun logFoodStart(timestamp: String) {
        EventLogging.logEvent(
            AnalyticsEvent.GOAL_FOOD_START,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            timestamp
        )
    }

    /**
     * Logs a goal start event when the goal kind is known, and then always posts a SyncDeviceGoal
     * action, even when nothing was logged.
     */
    fun syncDeviceGoalClicked(
        goal: GoalWithRelatedData?,
        goalSyncType: GKGoal.GoalSyncType
    ) {
        // A goal with a device type counts as manual (an existing device), a plain goal as not
        // manual, and a null goal or any other subtype gives null for both.
        val (syncDeviceType, isManual) = when (goal) {
            is GoalWithRelatedData.GoalWithSyncDeviceType -> goal.syncDeviceType to true
            is GoalWithRelatedData.JustGoal -> null to false
            else -> null to null
        }

        // The same timestamp goes into both the logged event and the posted action, so they share
        // one start time.
        val eventTimestamp = DateUtil.formatDateAsISO8601GmtString(Date())!!
        // A null isManual yields null here, so the second let is skipped and no event is logged.
        // Otherwise true selects the EXISTING variant; for example, an insulin goal with a device
        // type logs GOAL_INSULIN_EXISTING_START.
        isManual?.let {
            when (goalSyncType) {
                GKGoal.GoalSyncType.SYNC_GLUCOSE_DEVICE -> {
                    if (it) {
                        AnalyticsEvent.GOAL_BG_EXISTING_START
                    } else {
                        AnalyticsEvent.GOAL_BG_START
                    }
                }
                GKGoal.GoalSyncType.SYNC_INSULIN_DEVICE -> {
                    if (it) {
                        AnalyticsEvent.GOAL_INSULIN_EXISTING_START
                    } else {
                        AnalyticsEvent.GOAL_INSULIN_START
                    }
                }
            }
        }?.let {
            EventLogging.logEvent(
                it,
                Properties().apply {
                    put(EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP.toString(), eventTimestamp)
                    // Device properties are added only when the goal carried a device type.
                    // DEVICE_TYPES is also added only when a matching device is found in the
                    // stored device list.
                    syncDeviceType?.let { syncDeviceType ->
                        val allDevices = DeviceListManager.getOrEmpty(applicationContext)
                        val connectionType = GKSelectedDevice.ConnectionType.fromTransportType(syncDeviceType.transportType)
                        val foundSyncDevice = DeviceSyncUtil.getDeviceFromSyncDeviceType(allDevices, null, syncDeviceType)

                        put(EventLoggingConstants.EventProperty.DEVICE_NAME.toString(), syncDeviceType.uniqueName)
                        foundSyncDevice?.let { device -> put(EventLoggingConstants.EventProperty.DEVICE_TYPES.toString(), device.types) }
                        put(EventLoggingConstants.EventProperty.CONNECTION_TYPES.toString(), listOf(connectionType.value))
                    }
                }
            )
        }

        // A null isManual is passed on as false.
        _action.value =
            HomeFragmentAction.SyncDeviceGoal(goalSyncType, syncDeviceType, eventTimestamp, isManual ?: false)
    }

    /**
     * Sets the two-week duration before delegating to the base setup.
     */
    override fun setup(intent: Intent?) {
        timeFrameDuration = TimeFrameDuration.TWO_WEEKS
        super.setup(intent)
    }

    override fun computeTimeFrame() {
        // Without an endDate, the window is counted back from DateUtil.distantPastDate.
        startDate = DateUtil.addDays(endDate ?: DateUtil.distantPastDate, -LOOKBACK_PERIOD_REDESIGN)
        timeFrameDuration = TimeFrameDuration.TWO_WEEKS
    }

    /**
     * Manual-only data opens the blood pressure entry screen with the given skin; otherwise the
     * sync splash screen opens.
     */
    fun getBloodPressureIntent(context: Context, isAllDataManual: Boolean, skin: Skin): Intent =
        when (isAllDataManual) {
            true -> AddEvent.Type.BLOOD_PRESSURE.getIntent(context, skin = skin)
            false -> Intent(context, SyncSplashActivity::class.java)
        }

    /**
     * Same choice as for blood pressure, applied to weight entry.
     */
    fun getWeightIntent(context: Context, isAllDataManual: Boolean, skin: Skin): Intent =
        when (isAllDataManual) {
            true -> AddEvent.Type.WEIGHT.getIntent(context, skin = skin)
            false -> Intent(context, SyncSplashActivity::class.java)
        }

    /**
     * Created on first access and reused afterwards: full width, wrapping height.
     */
    val hediaCardParams: LinearLayoutCompat.LayoutParams by lazy {
        LinearLayoutCompat.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }
}
