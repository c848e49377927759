/*
 * Runs a device-type selection screen for either the glucose goal or the insulin goal, and reports
 * UI state through LiveData. setUp reads the goal type and timestamp from the Intent and publishes
 * the title, the three choices and their visibilities. setDeviceType records the user's pick and
 * rebuilds the selection map. continueClick then logs the pick and emits either proceedFlow or
 * markCompletedAndTerminate. getDeviceTypeBundle converts the pick into a one-flag Bundle for the
 * next step. setUp must run before the other methods, and setDeviceType must run before
 * continueClick.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.GKGoal.GoalSyncType
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants.AnalyticsEvent
import com.garvelin.eventlogging.EventLoggingConstants.EventProperty
import com.garvelin.logbook.R
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.BGM
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.CGM
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.NO_GLUCOSE
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.NO_INSULIN
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.PEN
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.PUMP
import com.garvelin.ui.views.OnboardingGiantGlucoseButton.ViewModel.Kind.SYRINGE
import com.segment.analytics.Properties
import java.util.EnumMap

class RedesignSyncGlucoseDeviceSelectionActivityViewModel : ViewModel() {

    /**
     * Public so callers can read it; it throws until setUp assigns it.
     */
    lateinit var goalStartTimestamp: String

    private lateinit var choiceList: List<Kind>
    private lateinit var goalSyncType: GoalSyncType
    private var selectedDeviceKind: Kind? = null

    // LiveData ----------------------------------------------------------------------------------------------------------------------------------------------------------------

    val viewVisibilityMap = MutableLiveData<EnumMap<Kind, Int>>()
    val viewSelectionMap = MutableLiveData<EnumMap<Kind, Boolean>>()
    val title = MutableLiveData<Int>()
    val deviceSelected = MutableLiveData<Boolean>()
    /**
     * Emits Unit to tell the observer to go on to the next step.
     */
    val proceedFlow = MutableLiveData<Unit>()
    /**
     * Carries the selected kind when the goal should be marked completed and the screen closed;
     * only NO_GLUCOSE triggers it.
     */
    val markCompletedAndTerminate = MutableLiveData<Kind>()
    val otherDevicesVisibility = MutableLiveData<Int>()

    // Public methods ----------------------------------------------------------------------------------------------------------------------------------------------------------------

    fun setUp(intent: Intent) {
        goalSyncType = intent.getSerializableExtra("goalSyncType") as GoalSyncType

        goalStartTimestamp = requireNotNull(intent.getStringExtra("goalStartTimestamp"))

        // Both branches build a three-entry list, so the EnumMap copy constructor never gets an
        // empty plain map, which it would reject.
        when (goalSyncType) {
            GoalSyncType.SYNC_GLUCOSE_DEVICE -> {
                title.value = R.string.please_select_how_you_check_bg
                choiceList = listOf(CGM, BGM, NO_GLUCOSE)
                viewVisibilityMap.value = EnumMap<Kind, Int>(choiceList.associateWith { View.VISIBLE })
                otherDevicesVisibility.value = View.GONE
            }

            GoalSyncType.SYNC_INSULIN_DEVICE -> {
                title.value = R.string.please_select_how_you_take_insulin
                choiceList = listOf(PUMP, PEN, SYRINGE)
                viewVisibilityMap.value = EnumMap<Kind, Int>(choiceList.associateWith { View.VISIBLE })
                // The other-devices control is shown only in the insulin flow; NO_INSULIN is not
                // among the insulin choices.
                otherDevicesVisibility.value = View.VISIBLE
            }
        }
    }

    fun setDeviceType(type: Kind) {
        selectedDeviceKind = type

        // Only kinds in choiceList get entries; for example, picking BGM in the glucose flow gives
        // CGM=false, BGM=true and NO_GLUCOSE=false.
        val selectionMap = EnumMap(choiceList.associate { it to (selectedDeviceKind == it) })

        viewSelectionMap.value = selectionMap

        // This method only ever sets the flag to true; nothing here clears it again.
        deviceSelected.value = true
    }

    fun continueClick() {
        // Throws a NullPointerException if no kind has been selected yet.
        selectedDeviceKind!!.let { deviceKind ->
            val event =
                when (deviceKind) {
                    CGM,
                    BGM,
                    NO_GLUCOSE -> AnalyticsEvent.GOAL_BG_SELECT_DEVICE_TYPE

                    PUMP,
                    PEN -> AnalyticsEvent.GOAL_INSULIN_SELECT_DEVICE_TYPE

                    // A syringe is logged as a missing device rather than as a device-type
                    // selection.
                    SYRINGE -> AnalyticsEvent.GOAL_INSULIN_MISSING_DEVICE

                    NO_INSULIN -> AnalyticsEvent.GOAL_INSULIN_SELECT_DEVICE_TYPE
                }

            EventLogging.logEvent(
                event,
                Properties()
                    .putValue(EventProperty.GOAL_START_TIMESTAMP.toString(), goalStartTimestamp)
                    .putValue(EventProperty.SELECTED_OPTION.toString(), deviceKind.segmentValue)
            )


            // Choosing no glucose device ends the flow; every other kind continues to the next
            // step.
            if (selectedDeviceKind == NO_GLUCOSE) markCompletedAndTerminate.value = selectedDeviceKind
            else proceedFlow.value = Unit
        }
    }

    fun getDeviceTypeBundle(): Bundle =
        Bundle().apply {
            // NO_GLUCOSE, NO_INSULIN and no selection at all produce an empty Bundle.
            when (selectedDeviceKind) {
                CGM -> putBoolean("cgms", true)
                BGM -> putBoolean("meters", true)
                PUMP -> putBoolean("pumps", true)
                PEN -> putBoolean("insulinPens", true)
                SYRINGE -> putBoolean("syringe", true)
                else -> Unit
            }
        }
}
