/*
 * Holds state for the event confirmation screen, filled by setup from the launching Intent. setup
 * records when the screen opened, the event, the mode and the radial menu close date. Save is
 * enabled only in EDIT mode. Logging applies only in CREATE mode when a close date was passed.
 */
package com.garvelin.logbook.viewmodel.event

import android.content.Context
import android.content.Intent
import com.garvelin.data.gkmodels.GKEvent
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.util.DateUtil
import java.util.Date

class EventConfirmationActivityViewModel(override val context: Context) :
    AddEventBaseActivityViewModel(context) {

    /**
     * Set only by setup, so formatting before setup throws.
     */
    lateinit var activityOpened: Date
    var gkEvent: GKEvent? = null
    var mode: EventConfirmationActivity.Mode? = null
    var menuClosed: String? = null

    fun getActivityOpenedFormatted(): String {
        return DateUtil.formatDateAsISO8601GmtString(activityOpened) ?: ""
    }

    fun setup(intent: Intent) {
        activityOpened = DateUtil.nowLocal
        gkEvent = intent.getParcelableExtra("event")
        // The cast is to a non-null type, so the intent must carry a mode.
        mode = intent.getSerializableExtra("mode") as EventConfirmationActivity.Mode
        val extras = intent.extras
        menuClosed = extras?.getString("radial_menu_closed_date")
    }

    fun shouldEnableSaveIcon(): Boolean {
        return mode == EventConfirmationActivity.Mode.EDIT
    }

    fun shouldLogEvent(): Boolean {
        return mode == EventConfirmationActivity.Mode.CREATE && menuClosed != null
    }

}
