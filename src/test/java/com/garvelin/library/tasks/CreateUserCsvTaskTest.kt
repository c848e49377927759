package com.garvelin.library.tasks

import android.app.Activity
import android.os.Looper
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKExercise
import com.garvelin.data.gkmodels.GKReading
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
            override fun onError(throwable: Throwable) { finished = true }
            override fun onProgressUpdate(vararg values: Int?) {}
        }).execute()
        repeat(250) { if (!finished) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }

        assertTrue("the export never finished", finished)
        assertEquals("Error generating CSV", ShadowToast.getTextOfLatestToast())
        assertTrue(written!!.readText().startsWith("Reading Timestamp,Bg,Meal Tag,Controlled\n"))
    }
}
