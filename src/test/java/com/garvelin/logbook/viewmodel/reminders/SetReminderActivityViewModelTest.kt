/*
 * Tests reminder saving and adherence-card confirmation against a StandInServer. Before each test
 * a server starts, the API base URL points at it, an account is created with a raw OkHttp POST,
 * and GKLoginTask signs that account in. The main looper is then idled until the login listener
 * reports success, and the server stops after each test. The reminder tests drive a
 * SetReminderActivityViewModel from Koin through setUp, the time, the days and saveReminder. They
 * then check the resulting action, the database rows and the alarm registered with AlarmManager.
 */
package com.garvelin.logbook.viewmodel.reminders

import android.app.AlarmManager
import android.content.Intent
import android.os.Looper
import android.util.SparseBooleanArray
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKAdherenceCard.AdherenceCardType
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.library.servertasks.user.GKLoginTask
import com.garvelin.logbook.R
import com.garvelin.logbook.model.activity.reminders.AdherenceCardsActivityAction
import com.garvelin.logbook.model.activity.reminders.SetReminderActivityAction
import com.garvelin.logbook.model.activity.reminders.SetReminderSelection
import com.garvelin.logbook.receiver.ReminderReceiver
import com.garvelin.networking.ApiListener
import com.garvelin.server.StandInServer
import com.garvelin.util.DateUtil
import java.util.Date
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

@RunWith(RobolectricTestRunner::class)
class SetReminderActivityViewModelTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is assigned in up, so each test gets its own server.
     */
    private lateinit var server: StandInServer

    @Before
    fun up() {
        server = StandInServer.start()
        AppPreferences.setApiBaseUrl(app, server.url())
        // The account-creation response is closed and never checked; only the login below has to
        // succeed.
        OkHttpClient().newCall(Request.Builder().url(server.url() + "/api/v2/users")
            .post("""{"user":{"email":"ann@example.com","password":"secret1"}}""".toRequestBody("application/json".toMediaType())).build()).execute().close()
        var signedIn = false
        // The listener only sets a flag, which idleUntil polls while it idles the main looper.
        GKLoginTask(app, "ann@example.com", "secret1", object : ApiListener<String>() {
            override fun onSuccess(result: String) { signedIn = true }
            override fun onError(throwable: Throwable?) {}
        }).execute()
        idleUntil { signedIn }
    }

    @After
    fun down() { server.stop() }

    private fun idleUntil(done: () -> Boolean) {
        // The deadline is 10,000 ms from now.
        val end = System.currentTimeMillis() + 10_000
        // Each turn runs the main looper's pending work and then sleeps 10 ms, until done holds or
        // the deadline passes.
        while (!done() && System.currentTimeMillis() < end) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        // If the deadline passed without done ever holding, this assertion fails the test.
        assertTrue(done())
    }

    @Test
    fun aNewDailyTestReminderIsStoredScheduledAndPosted() {
        // The shadow AlarmManager reports that exact alarms are allowed before the reminder is
        // saved.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        val viewModel = GlobalContext.get().get<SetReminderActivityViewModel>()
        viewModel.setUp(Intent())
        viewModel.updateReminderTime(app, 7, 30)
        // Positions 0 through 6 are all marked selected.
        viewModel.getSelectedDays(SparseBooleanArray().apply { for (day in 0..6) put(day, true) }, app)
        // Only the first flag of the selection is set, and the test expects that choice to yield a
        // TEST card and a true "chbTest" extra.
        viewModel.saveReminder(app, SetReminderSelection(true, false, false, false, arrayListOf(), arrayListOf(), ""))

        assertTrue((viewModel.actions.value as SetReminderActivityAction.Finish).result.getBooleanExtra("chbTest", false))
        val db = DatabaseHelper.getHelper(app)
        val reminder = db.reminderDao.queryForAll().single()
        // The saved 07:30 becomes 7 × 60 + 30 = 450 minutes from midnight.
        assertEquals(7 * 60 + 30, reminder.minutesFromMidnight)
        assertEquals(AdherenceCardType.TEST, db.adherenceCardDao.queryForAll().single().type)
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).nextScheduledAlarm
        // The scheduled PendingIntent's action is the reminder's guid, and its component is
        // ReminderReceiver.
        assertEquals(reminder.guid, shadowOf(alarm!!.operation).savedIntent.action)
        assertEquals(ReminderReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)

        // The test waits until the stored reminder is flagged isOnServer, which ties the save to
        // the StandInServer session opened in up.
        idleUntil { db.reminderDao.queryForId(reminder.guid).isOnServer }
    }

    @Test
    fun aNewReminderWithoutATimeAsksForOneAndStoresNothing() {
        val viewModel = GlobalContext.get().get<SetReminderActivityViewModel>()
        viewModel.setUp(Intent())
        // updateReminderTime is never called here, so saving must produce the time-of-day error
        // and create no reminder row.
        viewModel.saveReminder(app, SetReminderSelection(true, false, false, false, arrayListOf(), arrayListOf(), ""))

        assertEquals(SetReminderActivityAction.ShowSaveReminderErrorMessage(R.string.you_must_select_time_of_day), viewModel.actions.value)
        assertEquals(0L, DatabaseHelper.getHelper(app).reminderDao.countOf())
    }

    /** A medication card confirmed with no dose asks for one and stays due. */
    @Test
    fun aMedicationCardConfirmedWithoutADoseStaysDue() {
        val db = DatabaseHelper.getHelper(app)
        // 450 minutes is 07:30.
        db.reminderDao.create(GKReminder().apply { guid = "r-1"; minutesFromMidnight = 450; daysOfWeek = 127; enabled = true })
        // The card is due now; both its original and scheduled alarms get the same ISO 8601
        // string.
        val due = DateUtil.formatDateAsISO8601String(Date())
        val card = GKAdherenceCard().apply { guid = "c-1"; reminderGuid = "r-1"; type = AdherenceCardType.MEDICATION; name = "Metformin"; originalAlarm = due; scheduledAlarm = due }
        db.adherenceCardDao.create(card)
        val viewModel = AdherenceCardsActivityViewModel(app)
        // The quantity passed is null.
        viewModel.onConfirm(card, null)

        assertEquals(AdherenceCardsActivityAction.SetQuantityError, viewModel.action.value)
        // The scheduled alarm still equals its due value, so the card stays due.
        assertEquals(due, db.adherenceCardDao.queryForId("c-1").scheduledAlarm)
    }
}
