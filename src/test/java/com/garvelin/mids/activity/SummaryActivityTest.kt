package com.garvelin.mids.activity

import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.garvelin.mids.MidsProgram
import com.garvelin.mids.R
import com.garvelin.mids.core.MidsScheduleManager
import com.garvelin.mids.fragment.TreatmentPlanFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SummaryActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val program = MidsProgram(context).join().storePlan()

    @After
    fun tearDown() = program.leave()

    @Test
    fun theSummaryOpensTheTreatmentPlanWithItsDosingChart() {
        MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false)
        val activity = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idle()

        activity.findViewById<View>(R.id.treatment_plan_view).performClick()
        shadowOf(activity.mainLooper).idle()

        val plan = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder) as TreatmentPlanFragment
        assertTrue(plan.requireView().findViewById<TextView>(R.id.treatment_plan_text).text.contains("Dr. Ames"))
        // The +2 units above 130 mg/dL rule and the 80-130 target range.
        assertEquals(2, plan.requireView().findViewById<ListView>(R.id.dosing_chart).adapter.count)
    }

    @Test
    fun theSummaryOpensTheDoseAdjustmentHistory() {
        val activity = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idle()

        activity.findViewById<View>(R.id.adjustment_view).performClick()
        val history = Robolectric.buildActivity(AdjustmentListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(context.getString(R.string.mids_adjustment_history), history.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val rows = history.findViewById<ListView>(R.id.mListView) // a header, then the prescription as a text row
        val prescribed = rows.adapter.getView(1, null, rows)
        assertEquals(context.getString(R.string.mids_prescribed), prescribed.findViewById<TextView>(R.id.patientAction).text.toString())
        assertNull(prescribed.findViewById(R.id.newDoseValue)) // no dose fields left unfilled on a text row
    }
}
