/*
 * Holds the state of a food-adding screen that offers voice input: whether microphone access is
 * denied, whether the skip-voice button shows and whether the user skipped voice. The screen
 * pushes toggles in through onToggleAllowMicAccess and onToggleShowSkipButton and collects the
 * flows back. Analytics events carry the goal start timestamp, so setUp must run before any
 * logging.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.Manifest.permission.RECORD_AUDIO
import android.app.Application
import android.content.Intent
import android.view.View.GONE
import android.view.View.VISIBLE
import androidx.lifecycle.AndroidViewModel
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.utilities.PermissionsUtil
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.transform

class LetsAddFoodActivityViewModel(private val app: Application) : AndroidViewModel(app) {

    var proceededAfterMicPermissionGranted = false

    private val _microphonePermissionDenied = MutableStateFlow(false)

    val microphonePermissionDenied: StateFlow<Boolean> = _microphonePermissionDenied

    private val _shouldShowSkipVoiceButton = MutableStateFlow(false)
    /**
     * Maps the flag to a View visibility constant. The flag starts false, so the button starts
     * GONE.
     */
    val skipVoiceAddButtonVisibility =
        _shouldShowSkipVoiceButton.transform {
            emit(if (it) VISIBLE else GONE)
        }

    private fun logEventSkipVoiceAdd() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.GOAL_FOOD_SKIP_VOICE_ADD,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp
        )
    }

    var skipVoice: Boolean = false
        private set

    /**
     * Only a skip of true logs the analytics event; passing false clears the flag without logging.
     */
    fun onSkipVoice(skip: Boolean = true) {
        if (skip) logEventSkipVoiceAdd()
        skipVoice = skip
    }

    /**
     * Queried anew on each read, so it reflects a permission granted after the screen opened.
     */
    val hasMicrophonePermission: Boolean
        get() = PermissionsUtil.hasPermissions(app, arrayOf(RECORD_AUDIO))

    fun logEventAccessMicrophone() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.GOAL_FOOD_ACCESS_MICROPHONE,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp
        )
    }

    fun onToggleAllowMicAccess(canAccessMic: Boolean) {
        // Stored inverted: false from the caller marks the permission as denied.
        _microphonePermissionDenied.value = !canAccessMic
    }

    fun onToggleShowSkipButton(shouldShow: Boolean) {
        _shouldShowSkipVoiceButton.value = shouldShow
    }

    private lateinit var goalStartTimestamp: String
    fun setUp(intent: Intent) {
        // requireNotNull throws IllegalArgumentException when the extra is absent.
        goalStartTimestamp = requireNotNull(intent.getStringExtra("goalStartTimestamp"))
    }
}
