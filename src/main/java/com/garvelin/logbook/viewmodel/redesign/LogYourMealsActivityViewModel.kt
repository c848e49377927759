/*
 * Backs a meal-logging info screen. It reports microphone permission and logs a screen analytics
 * event tagged with the goal start timestamp, which setUp must first read from the intent.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.PermissionsUtil

class LogYourMealsActivityViewModel(private val app: Application): AndroidViewModel(app) {

    private lateinit var goalStartTimestamp: String
    fun setUp(intent: Intent) {
        // Throws IllegalArgumentException if the intent has no goalStartTimestamp extra.
        goalStartTimestamp = requireNotNull(intent.getStringExtra("goalStartTimestamp"))
    }


    val hasMicrophonePermission get() = PermissionsUtil.hasPermissions(app, arrayOf(RECORD_AUDIO))

    fun logEvent() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.GOAL_FOOD_INFO_SCREEN,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp,
        )
    }
}
