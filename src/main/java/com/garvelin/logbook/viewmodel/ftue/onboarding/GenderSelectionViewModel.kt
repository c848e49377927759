/*
 * Backs the gender question of the profile goal. The gender is read from and written to the stored
 * user on every access, and the choices come with localized labels. setUp must run before
 * logEvent, because it fills the goal start timestamp that the event carries.
 */
package com.garvelin.logbook.viewmodel.ftue.onboarding

import android.content.Context
import android.content.Intent

import androidx.lifecycle.ViewModel

import app.preferences.AppPreferences

import com.garvelin.data.gkmodels.GKUser
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R

class GenderSelectionViewModel(private val context: Context) : ViewModel() {

    /**
     * Nothing is cached: each set reloads the stored user, changes only gender and saves it, so
     * other fields keep their stored values.
     */
    var currentGender: GKUser.Gender?
        get() = AppPreferences.getGKUser(context).gender
        set(gender) {
            AppPreferences.getGKUser(context).also {
                it.gender = gender
                AppPreferences.setGKUser(context, it)
            }
        }

    private lateinit var goalStartTimestamp: String

    /**
     * Rebuilt on every read, in the order male, female, prefer not to answer.
     */
    val genders: List<Pair<GKUser.Gender, String>>
        get() = listOf(
            Pair(GKUser.Gender.MALE, context.getString(R.string.male)),
            Pair(GKUser.Gender.FEMALE, context.getString(R.string.female)),
            Pair(GKUser.Gender.NOT_SPECIFIED, context.getString(R.string.prefer_not_to_answer))
        )

    fun logEvent() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.GOAL_PROFILE_GENDER,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp
        )
    }

    fun setUp(intent: Intent) {
        // A missing extra fails here instead of later in logEvent.
        goalStartTimestamp =
            intent.getStringExtra("goalStartTimestamp")
                ?: throw IllegalArgumentException("Required value was null.")
    }

}
