/*
 * Reads a list of GKFood items and an optional goal start timestamp from the launching Intent, and
 * builds a result Intent that carries the same list back. Both logging methods send a goal
 * analytics event only when that timestamp was present. setup must run before food or foodIntent
 * is read, because both are lateinit.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.content.Intent
import androidx.lifecycle.ViewModel
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants

class VoiceSearchResultsActivityViewModel : ViewModel() {

    lateinit var foodIntent: Intent
    private var goalStartTimestamp: String? = null
    lateinit var food: List<GKFood>

    fun setup(intent: Intent) {
        val arraylist = intent.extras?.getParcelableArrayList<GKFood>("food")
        goalStartTimestamp = intent.getStringExtra("goalStartTimestamp")
        food = arraylist ?: emptyList()
        // The list is copied into a new ArrayList because the extra takes an ArrayList. When the
        // "food" extra is absent, the result carries an empty list.
        foodIntent = Intent().apply {
            putParcelableArrayListExtra("food", ArrayList(food))
        }
    }

    fun logEventTryAgainIfFromGoal() {
        goalStartTimestamp?.let {
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.GOAL_FOOD_VOICE_TRY_AGAIN,
                EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
                it
            )
        }
    }

    fun logEventFoodVoiceSuccessIfFromGoal() {
        goalStartTimestamp?.let {
            EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.GOAL_FOOD_VOICE_SUCCESS,
                EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
                it
            )
        }
    }

}
