/*
 * Checks that the programme's alert screen keeps its text through activity recreation and closes
 * when Continue is clicked. Each test instance joins the programme and stores a started plan as
 * the instance is built, and leaves after the test. The alert intent carries the "high" type, a
 * params bundle and the fasting flag. The alert fragment is looked up again after recreate,
 * because recreation builds a new activity.
 */
package com.garvelin.mids.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.garvelin.mids.MidsProgram
import com.garvelin.mids.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlertActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new instance for each test, so every test gets its own joined programme and
     * plan.
     */
    private val program = MidsProgram(context).join().storePlan()

    @After
    fun tearDown() = program.leave()

    /** A high-readings alert, started as AlertManager starts it, still reads the same after the screen turns, and Continue closes it. */
    @Test
    fun aHighReadingsAlertOutlastsTheScreenTurning() {
        // The bundle holds a reading count of 3 over 2 days with a value of 250, and the text
        // check below looks for 250.
        val params = Bundle().apply { putInt("readingCount", 3); putInt("days", 2); putInt("value", 250) }
        val intent = Intent(context, AlertActivity::class.java).putExtra("alertType", "high")
            .putExtra("calledAfterSync", false).putExtra("params", params).putExtra("fasting", true)
        val controller = Robolectric.buildActivity(AlertActivity::class.java, intent).setup()
        // This reads whichever activity the controller currently holds, so after recreate it finds
        // the new fragment.
        fun alert() = controller.get().supportFragmentManager.findFragmentById(R.id.fragment_holder)!!.requireView()
        val text = alert().findViewById<TextView>(R.id.alert_text).text.toString()
        assertTrue(text.contains("250"))

        controller.recreate()
        // Idling runs any work posted while the activity was recreated.
        shadowOf(controller.get().mainLooper).idle()

        assertEquals(text, alert().findViewById<TextView>(R.id.alert_text).text.toString())
        alert().findViewById<View>(R.id.button).performClick()
        assertTrue(controller.get().isFinishing)
    }
}
