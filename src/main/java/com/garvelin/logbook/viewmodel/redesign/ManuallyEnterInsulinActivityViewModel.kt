/*
 * Supplies the content of a manual insulin entry screen: resource IDs for the toolbar,
 * illustration and title, plus an HTML-formatted body. It also logs one analytics event carrying
 * the goal start timestamp, which setUp must load first.
 */
package com.garvelin.logbook.viewmodel.redesign

import android.app.Application
import android.content.Intent
import android.text.Html
import android.text.Spanned
import androidx.lifecycle.AndroidViewModel
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.logbook.R

class ManuallyEnterInsulinActivityViewModel(private val app: Application) :
    AndroidViewModel(app) {

    var contactUsClicked = false

    private lateinit var goalStartTimestamp: String
    fun setUp(intent: Intent) {
        goalStartTimestamp = requireNotNull(intent.getStringExtra("goalStartTimestamp"))
    }

    /**
     * These getters return raw resource IDs, and the caller resolves them.
     */
    fun getToolbarTitle() = R.string.insulin_routine

    fun getIllustrationDrawable() = R.drawable.ic_syringe

    fun getTitle() = R.string.manually_enter_insulin

    /**
     * Unlike the other getters, this one resolves its string here and parses it as HTML in legacy
     * mode, so markup in the resource becomes styled spans.
     */
    fun getBody(): Spanned = Html.fromHtml(app.getString(R.string.no_device_manually_enter), Html.FROM_HTML_MODE_LEGACY)

    fun logEvent() {
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.GOAL_INSULIN_MISSING_DEVICE,
            EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
            goalStartTimestamp,
        )
    }
}
