/*
 * Closed set of commands the reminder screen reacts to; being sealed, a `when` over it can be
 * exhaustive.
 */
package com.garvelin.logbook.model.activity.reminders

import android.content.Intent

sealed class SetReminderActivityAction {
    data class ShowTimePickerDialog(val hourOfDay: Int, val minute: Int) : SetReminderActivityAction()
    data class UpdateTime(val text: String, val color: Int) : SetReminderActivityAction()
    /**
     * Day text may be null, unlike the time text.
     */
    data class UpdateDayOfWeek(val text: String?, val color: Int) : SetReminderActivityAction()
    data class ShowSaveReminderErrorMessage(val messageId: Int) : SetReminderActivityAction()

    /**
     * Carries the Intent to return as the result on finishing.
     */
    data class Finish(val result: Intent) : SetReminderActivityAction()
}
