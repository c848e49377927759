/*
 * Exports the user's data to a CSV file with CreateUserCsvTask, run from a set-up Activity, and
 * waits by pumping the main looper until its TaskListener is called. One test breaks a query by
 * dropping the exercise table, then checks that the export still finishes, shows an error toast
 * and keeps the readings. The other stores names containing commas and quotes and checks that each
 * one stays in a single quoted column.
 */
package com.garvelin.library.tasks

import android.app.Activity
import android.os.Looper
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.meds.GKOtherMedication
import java.io.File
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The CSV export of the user's data, run as the app runs it: an AsyncTask reporting to its listener. */
@RunWith(RobolectricTestRunner::class)
class CreateUserCsvTaskTest {

    @Test
    fun aQueryFailingDuringTheExportIsReportedAndTheTaskStillFinishes() {
        // The task and the database helper both get this set-up Activity as their context.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = DatabaseHelper.getHelper(activity)
        helper.readingDao.create(GKReading(Date(1_000_000), 120).apply { guid = "r1" })
        // The exercise query fails: its table is gone.
        helper.exerciseDao.executeRaw("DROP TABLE " + GKExercise.TABLE_NAME)

        var finished = false
        var written: File? = null
        CreateUserCsvTask(activity, object : TaskListener<File>() {
            override fun onPreExecute() {}
            override fun onComplete(result: File?) { written = result; finished = true }
            // onError also marks finished, so the wait ends whichever way the task reports.
            override fun onError(throwable: Throwable) { finished = true }
            override fun onProgressUpdate(vararg values: Int?) {}
        }).execute()
        // Up to 250 rounds of running the main looper and sleeping 20 ms, about five seconds in
        // all, because the task's callbacks arrive on that looper.
        repeat(250) { if (!finished) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        assertTrue("the export never finished", finished)
        // The failed query shows up as a toast, yet the file is still handed to onComplete.
        assertEquals("Error generating CSV", ShadowToast.getTextOfLatestToast())
        // The readings section, header line first, was written before the failing query.
        assertTrue(written!!.readText().startsWith("Reading Timestamp,Bg,Meal Tag,Controlled\n"))
    }

    @Test
    fun namesWithACommaOrAQuoteStayInTheirColumn() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val helper = DatabaseHelper.getHelper(activity)
        helper.readingDao.create(GKReading(Date(1_000_000), 120).apply { guid = "r1" })
        helper.foodDao.create(GKFood().apply {
            // A name with both a comma and a double quote, the hardest case for a CSV field.
            guid = "f1"; timestampGMT = Date(1_000_000); name = "Pizza, 12\" slice"; carbs = 45f
        })
        helper.exerciseDao.create(GKExercise().apply {
            guid = "e1"; timestampGMT = Date(1_000_000); name = "Walk, brisk"; duration = 30
        })
        helper.meterDao.create(GKMeter().apply { guid = "m1"; serialNumber = "SN1"; name = "Contour, Next" })
        helper.otherMedicationDao.create(GKOtherMedication("Metformin, 500 mg", 1.0, "mg").apply {
            guid = "d1"; timestampGMT = Date(1_000_000)
        })

        var written: File? = null
        CreateUserCsvTask(activity, object : TaskListener<File>() {
            override fun onPreExecute() {}
            override fun onComplete(result: File?) { written = result }
            override fun onError(throwable: Throwable) {}
            override fun onProgressUpdate(vararg values: Int?) {}
        }).execute()
        // This loop waits only on written, so it runs its full length if the task reports an error
        // instead.
        repeat(250) { if (written == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        val rows = written!!.readLines()
        // 1,000,000 ms is 16 min 40 s after the epoch, shown as 12:16 AM; the food name is quoted
        // with its inner quote doubled, and the two columns after the carbs are empty.
        assertEquals(listOf("\"Jan 01, 1970 12:16 AM\",\"Pizza, 12\"\" slice\",45.0,,"), rows.filter { "Pizza" in it })
        assertEquals(listOf("\"Jan 01, 1970 12:16 AM\",\"Walk, brisk\",50,30"), rows.filter { "Walk" in it })
        // In the meter row the serial number stays unquoted, while the name is quoted because of
        // its comma.
        assertEquals(listOf("SN1,\"Contour, Next\",\"Jan 01, 1970 12:00 AM\""), rows.filter { "Contour" in it })
        assertEquals(listOf("\"Jan 01, 1970 12:16 AM\",\"Metformin, 500 mg\",1.0"), rows.filter { "Metformin" in it })
    }
}
