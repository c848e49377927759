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
}
