/*
 * Robolectric tests that drive the reminder screens as a user would and then check what the app
 * did: rows in the database, alarms held by the shadow alarm manager, data uploaded to the local
 * server, the reminders list, and posted notifications. Most tests start the server from Host,
 * sign in, and allow exact alarms before building an activity. After each click that opens a
 * dialog or posts work, the main looper is idled so queued callbacks run before the next lookup.
 * Two tests skip the screens: they store a reminder directly, then send the boot broadcast or fire
 * its alarm.
 */
package com.garvelin.logbook.activity.reminders

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.util.AlarmUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.receiver.ReminderReceiver
import com.garvelin.logbook.start.Host
import java.util.Calendar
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

    /** The user ticks Monday, Wednesday and Friday in the days dialog (every day starts ticked). */
    @Test
    fun aReminderSetOnItsScreenIsStoredSchedulesItsAlarmAndIsListed() {
        val app = RuntimeEnvironment.getApplication()
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // the user granted exact alarms
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())

        activity.findViewById<android.view.View>(R.id.lblTime).performClick()
        // The click only posts the dialog; idling shows it, so getLatestDialog returns the time
        // picker.
        looper.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).apply {
            // 7:30 becomes 7 * 60 + 30 = 450 minutes from midnight, which is checked after saving.
            updateTime(7, 30)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        val chosen = listOf("Monday", "Wednesday", "Friday")
        // Each call opens a fresh days dialog, so the latest dialog is always the one just opened.
        fun days(): AlertDialog {
            activity.findViewById<android.view.View>(R.id.lblDayOfWeek).performClick()
            looper.idle()
            return ShadowDialog.getLatestDialog() as AlertDialog
        }
        days().apply {
            // Every day starts ticked, so clicking each day not in chosen unticks it and leaves
            // only Monday, Wednesday and Friday ticked.
            for (i in 0 until listView.count) if (listView.adapter.getItem(i).toString() !in chosen) shadowOf(listView).performItemClick(i)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        looper.idle() // the dialog hands the click on through its handler
        // trim lets leading or trailing spaces in the label pass.
        assertEquals("Mon Wed Fri", activity.findViewById<TextView>(R.id.lblDayOfWeek).text.trim())
        days().apply { // opened again, it shows those days ticked
            // The comparison depends on order, so it holds only if the adapter lists these three
            // days in this order.
            assertEquals(chosen, (0 until listView.count).filter { listView.isItemChecked(it) }.map { listView.adapter.getItem(it).toString() })
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        looper.idle()
        // Ticking this box is what makes the saved card's type TEST.
        activity.findViewById<CheckBox>(R.id.chbTestBloodSugar).isChecked = true
        shadowOf(activity).clickMenuItem(R.id.mniSaveReminder)
        looper.idle()

        val db = DatabaseHelper.getHelper(app)
        // single() fails if the save stored no reminder or more than one.
        val reminder = db.reminderDao.queryForAll().single()
        assertEquals(7 * 60 + 30, reminder.minutesFromMidnight)
        // 0b10101 is 21, the value the upload check looks for in the server's JSON.
        assertEquals(0b10101.toByte(), reminder.daysOfWeek) // bit 0 Monday, bit 2 Wednesday, bit 4 Friday
        assertEquals(AdherenceCardType.TEST, db.adherenceCardDao.queryForAll().single().type)
        val alarms = activity.getSystemService(AlarmManager::class.java)
        // The alarm is identified by its intent action equalling the reminder guid; singleOrNull
        // gives null when there are none or several, so the !! below fails then.
        fun reminderAlarm() = shadowOf(alarms).scheduledAlarms.singleOrNull { shadowOf(it.operation).savedIntent.action == reminder.guid }
        val alarm = reminderAlarm()!!
        // it fires at 7:30 on the next Monday, Wednesday or Friday
        val now = Calendar.getInstance()
        // The first candidate is today at 7:30:00; milliseconds are left as they are.
        val next = (now.clone() as Calendar).apply { set(Calendar.HOUR_OF_DAY, 7); set(Calendar.MINUTE, 30); set(Calendar.SECOND, 0) }
        // The loop moves ahead a day at a time until the candidate is after now and on a chosen
        // day. For example, Wednesday at 8:00 skips today's 7:30 and Thursday, and stops on Friday
        // at 7:30.
        while (!next.after(now) || next.get(Calendar.DAY_OF_WEEK) !in listOf(Calendar.MONDAY, Calendar.WEDNESDAY, Calendar.FRIDAY)) next.add(Calendar.DATE, 1)
        // Dividing by 60 000 compares whole minutes and ignores the leftover seconds and
        // milliseconds.
        assertEquals(next.timeInMillis / 60_000, alarm.triggerAtTime / 60_000)
        // Saving closes the screen.
        assertTrue(activity.isFinishing)
        // The check polls up to 100 times, idling and sleeping 20 ms each time, while the upload
        // finishes in the background. The string template also turns a null from stored into text.
        repeat(100) { if (!"${server.stored("pat@example.com", "reminders")}".contains("\"daysOfWeek\":21")) { looper.idle(); Thread.sleep(20) } }
        assertTrue(server.stored("pat@example.com", "reminders").toString().contains("\"daysOfWeek\":21")) // uploaded

        // The reminders list shows it.
        val list = Robolectric.buildActivity(RemindersActivity::class.java).setup().get().findViewById<ListView>(R.id.lstReminders)
        // The list fills asynchronously, so the test polls until it has a row.
        repeat(100) { if (list.adapter.count == 0) { looper.idle(); Thread.sleep(20) } }
        assertEquals(1, list.adapter.count)
        // Idling lays out the rows; getChildAt(0) would be null before that.
        looper.idle()
        assertEquals("Mon Wed Fri", list.getChildAt(0).findViewById<TextView>(R.id.lblDaysOfWeek).text.trim())

        server.stop()
    }

    @Test
    fun theRemindersListShowsAReminderSavedWhileItIsOpen() {
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        ShadowAlarmManager.setCanScheduleExactAlarms(true) // no warning header in the list
        val looper = shadowOf(Looper.getMainLooper())
        // the list opened once the syncs the login started have ended, as a user would
        val reminders = Host.synced { Robolectric.buildActivity(RemindersActivity::class.java).setup().get() }
        val list = reminders.findViewById<ListView>(R.id.lstReminders)
        shadowOf(reminders).clickMenuItem(R.id.mniAddReminder)
        // The intent started by the add item builds the set screen, as in the app.
        val set = Robolectric.buildActivity(SetReminderActivity::class.java, shadowOf(reminders).nextStartedActivity).setup().get()
        set.findViewById<android.view.View>(R.id.lblTime).performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        set.findViewById<android.view.View>(R.id.lblDayOfWeek).performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        set.findViewById<CheckBox>(R.id.chbTestBloodSugar).isChecked = true
        shadowOf(set).clickMenuItem(R.id.mniSaveReminder)

        // The list is already open and is not rebuilt, so it must take up the new reminder by
        // itself.
        repeat(100) { if (list.adapter.count == 0) { looper.idle(); Thread.sleep(20) } }
        assertEquals(1, list.adapter.count)
        // the row is one line: its icon, time and switch side by side
        looper.idle()
        val row = list.getChildAt(0)
        // Gives the view's x coordinate in the window, used to check left-to-right order.
        fun x(id: Int) = IntArray(2).also { row.findViewById<View>(id).getLocationInWindow(it) }[0]
        // A row shorter than a third of the list is taken as a single line.
        assertTrue(row.height * 3 < list.height && x(R.id.imgTest) < x(R.id.lblTime) && x(R.id.lblTime) < x(R.id.swtEnabled))
        server.stop()
    }

    /** The boot receiver the manifest registers sets the alarm of each enabled reminder again. */
    @Test
    fun aRebootLeavesTheReminderAlarmsSet() {
        val app = RuntimeEnvironment.getApplication()
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // 450 is 7:30, and 127 is 0b1111111, every day of the week.
        val reminder = GKReminder().apply { guid = "reminder-guid"; minutesFromMidnight = 450; daysOfWeek = 127; enabled = true }
        DatabaseHelper.getHelper(app).reminderDao.create(reminder)

        // setPackage limits delivery to this app's receivers.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        shadowOf(Looper.getMainLooper()).idle() // the boot receiver, then any broadcast it sent

        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // The expected time comes from the same utility and is compared to the minute.
        assertEquals(AlarmUtility.getNextAlarmTimeForReminder(reminder).timeInMillis / 60_000,
            alarms.single { shadowOf(it.operation).savedIntent.action == reminder.guid }.triggerAtTime / 60_000)
    }

    /** A reminder due once the user has signed in and left the app (no screen of it in front) posts its notification. */
    @Test
    fun aReminderDueWhileTheAppIsInTheBackgroundPostsItsNotification() {
        val app = RuntimeEnvironment.getApplication()
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val reminder = GKReminder().apply { guid = "reminder-guid"; minutesFromMidnight = 450; daysOfWeek = 127; enabled = true }
        DatabaseHelper.getHelper(app).reminderDao.create(reminder)
        // The alarm is set directly, without going through the screen.
        AlarmUtility.scheduleNextAlarmForReminder(reminder, app, ReminderReceiver::class.java, null)

        // Sending the PendingIntent does what the alarm manager would do when the alarm is due.
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == reminder.guid }.operation!!.send() // due
        shadowOf(Looper.getMainLooper()).idle()

        // single() also checks that exactly one notification was posted.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(app.getString(R.string.you_have_a_reminder), shadowOf(notification).contentText)
        server.stop()
    }

    /** A medication row: the name picked from its list and the dose typed beside it are stored as the reminder's card. */
    @Test
    fun aMedicationPickedAndDosedInItsRowIsStoredWithTheReminder() {
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        activity.findViewById<View>(R.id.lblTime).performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        activity.findViewById<View>(R.id.lblDayOfWeek).performClick()
        looper.idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // Ticking medication adds the first medication row, read here at index 0.
        activity.findViewById<View>(R.id.chbMedicationReminder).performClick()
        val row = activity.findViewById<ViewGroup>(R.id.medicationListView).getChildAt(0)
        row.findViewById<View>(R.id.medication_spinner).performClick()
        looper.idle()
        // The first item of the spinner's dialog holds a field for typing a name that is not in
        // the list.
        val name = (ShadowDialog.getLatestDialog() as AlertDialog).listView.getChildAt(0).findViewById<EditText>(R.id.custom_medication_edit_text)
        name.setText("Metformin")
        // Done on the keyboard commits the typed name as the row's medication.
        name.onEditorAction(EditorInfo.IME_ACTION_DONE)
        row.findViewById<EditText>(R.id.reminders_units_edittext).setText("500")
        shadowOf(activity).clickMenuItem(R.id.mniSaveReminder)

        val card = DatabaseHelper.getHelper(activity).adherenceCardDao.queryForAll().single()
        // The dose text "500" is stored as the float 500f.
        assertEquals(listOf(AdherenceCardType.MEDICATION, "Metformin", 500f), listOf(card.type, card.name, card.quantity))
        server.stop()
    }

    /** Done on the keyboard in a medication row's dose field keeps the dose typed. */
    @Test
    fun theKeyboardsDoneKeyInAMedicationRowsDoseKeepsTheDose() {
        val server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        val activity = Robolectric.buildActivity(SetReminderActivity::class.java).setup().get()
        activity.findViewById<View>(R.id.chbMedicationReminder).performClick()
        val dose = activity.findViewById<ViewGroup>(R.id.medicationListView).getChildAt(0).findViewById<EditText>(R.id.reminders_units_edittext)
        dose.setText("500")
        // Done in the dose field must not clear the text typed.
        dose.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals("500", dose.text.toString())
        server.stop()
    }
}
