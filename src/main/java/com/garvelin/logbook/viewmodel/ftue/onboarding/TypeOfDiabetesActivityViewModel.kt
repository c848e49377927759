/*
 * Backs the diabetes-type onboarding step: it offers localized options paired with English labels,
 * reads the stored type and saves a chosen one into the stored user. `setUp` keeps the goal start
 * timestamp from the intent, and `logEventTypeOfDiabetes` sends it. Before `setUp` runs, that
 * timestamp is null. `updateUser` logs an enrollment event with the CPP started timestamp, which
 * `updateCppStartedTimestamp` sets to the current time.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R
import com.garvelin.util.DateUtil

import java.util.Date

import app.preferences.AppPreferences

class TypeOfDiabetesActivityViewModel(private val context: Context): ViewModel() {

    private var goalStartTimestamp: String? = null

    val currentDiabetesType: GKUser.DiabetesType
        get() = AppPreferences.getGKUser(context).diabetesType

    // Pairs each localized option with its English counterpart
    val items
        get() = context.resources.getStringArray(R.array.type_of_diabetes_enrollment)
            .zip(context.resources.getStringArray(R.array.type_of_diabetes_enrollment_english))

    private fun logEvent() {
        EventLogging.logEnrollmentEvent(EventLoggingConstants.AnalyticsEvent.ENROLLMENT_TOD, AppPreferences.getCppStartedTimestamp(context))
    }

    fun logEventTypeOfDiabetes() {
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.GOAL_PROFILE_TYPE_OF_DIABETES,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp)
    }
    fun setUp(intent: Intent){
        goalStartTimestamp = intent.getStringExtra("goalStartTimestamp")
    }

    /**
     * Overwrites any earlier value, so later enrollment events are tied to the time of this call.
     */
    fun updateCppStartedTimestamp() {
        AppPreferences.setCppStartedTimestamp(
            context,
            DateUtil.formatDateAsISO8601GmtString(Date())
        )
    }

    fun updateUser(diabetesType: String) {
        // The user is read, changed and written back, so its other stored fields are kept as they
        // were.
        val user = AppPreferences.getGKUser(context)
        // The string is not matched exactly; `fromSimilarString` decides which type it maps to.
        user.diabetesType = GKUser.DiabetesType.fromSimilarString(diabetesType)
        AppPreferences.setGKUser(context, user)
        logEvent()
    }
}
