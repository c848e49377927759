/*
 * Checks where scheduleTitrationCheckupAlarm places the next titration checkup, reading the date
 * back from MidsPrefs after the call. One test runs with the injection reminder in place and one
 * with it deleted. Each test starts from a freshly joined program with a stored plan and leaves it
 * afterwards.
 */
package com.garvelin.mids.core

import android.content.Context
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.mids.MidsProgram
import com.garvelin.mids.util.MidsPrefs
import com.garvelin.util.DateUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlarmManager
import java.util.Calendar
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MidsScheduleManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val program = MidsProgram(context).join().storePlan()

    @After
    fun tearDown() = program.leave()

    @Test
    fun schedulesTheCheckupOneTitrationPeriodAfterThePrescription() {
        // Robolectric's alarm shadow is told that exact alarms are permitted, so scheduling does
        // not stop at that check.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)

        MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false)

        // The period starts at the prescription (3 days ago): the checkup falls today, 4 hours
        // before the 07:00 FBG reminder.
        val checkup = Calendar.getInstance(TimeZone.getTimeZone("GMT")).apply { time = MidsPrefs.getNextCheckupDate(context) }
        // Reading the hour from a GMT calendar keeps the expected value of 3 independent of the
        // machine's time zone.
        assertEquals(3, checkup.get(Calendar.HOUR_OF_DAY))
        // Both sides are cut to GMT midnight, so only the calendar day is compared, not the hour.
        assertEquals(DateUtil.getMidnightGmt(program.now), DateUtil.getMidnightGmt(checkup.time))
    }

    @Test
    fun schedulesTheCheckupWhenTheInjectionReminderIsGone() {
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Only the reminder with this id is removed, and the checkup must still land on the same
        // day.
        DatabaseHelper.getHelper(context).reminderDao.deleteById("lai-reminder")

        MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false)

        assertEquals(DateUtil.getMidnightGmt(program.now), DateUtil.getMidnightGmt(MidsPrefs.getNextCheckupDate(context)))
    }
}
