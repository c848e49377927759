/*
 * Finishes the profile goal when the user taps done: it logs the success event and marks the
 * complete-patient-profile goal as completed. Both are tagged with the goal start timestamp taken
 * from the launch intent in setUp.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.GoalsUtil

class ProfileOnboardingCompleteActivityViewModel(private val context: Context) : ViewModel() {

    /**
     * Stays null if setUp was not called or the extra is absent, and that null is then passed to
     * both calls in onClickDone.
     */
    private var goalStartTimestamp: String? = null

    fun onClickDone() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.GOAL_PROFILE_SUCCESS,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp
        )
        GoalsUtil.markGoalAsCompleted(
            context,
            GKGoal.GoalType.COMPLETE_PATIENT_PROFILE,
            GKGoal.GoalCompletionSource.GOAL,
            goalStartTimestamp,
            false
        )
    }

    fun setUp(intent: Intent) {
        goalStartTimestamp =
            intent.getStringExtra("goalStartTimestamp")
    }

}
