package com.garvelin.logbook.activity.reminders

import android.app.AlarmManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.util.AlarmUtility
import com.garvelin.logbook.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SetReminderActivityTest {

    @Test
    fun aReminderSetOnItsScreenIsStoredAndSchedulesItsAlarm() {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.setGKUser(app, GKUser().apply { garvelinCode = "ABC123"; guid = "user-guid" })
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user granted exact alarms
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())

        activity.findViewById<android.view.View>(R.id.lblTime).performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        activity.findViewById<android.view.View>(R.id.lblDayOfWeek).performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle() // the dialog hands the click on through its handler
        activity.findViewById<CheckBox>(R.id.chbTestBloodSugar).isChecked = true
        shadowOf(activity).clickMenuItem(R.id.mniSaveReminder)
        looper.idle()

        val db = DatabaseHelper.getHelper(app)
        val reminder = db.reminderDao.queryForAll().single()
        assertEquals(7 * 60 + 30, reminder.minutesFromMidnight)
        assertEquals(127.toByte(), reminder.daysOfWeek)
        assertEquals(AdherenceCardType.TEST, db.adherenceCardDao.queryForAll().single().type)
        val alarm = shadowOf(activity.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmUtility.getNextAlarmTimeForReminder(reminder).timeInMillis / 60_000, alarm.triggerAtTime / 60_000)
        assertEquals(reminder.guid, shadowOf(alarm.operation).savedIntent.action)
        assertTrue(activity.isFinishing)
    }
}
