/*
 * Drives SummaryActivity under Robolectric and checks where its two entries lead. The treatment
 * plan view swaps a TreatmentPlanFragment into the fragment holder. The adjustment view starts
 * AdjustmentListActivity, whose list is read row by row through its adapter. A MidsProgram is
 * built for each test instance and left after each test, so every test starts from the plan it
 * stores. The last test draws a TreatmentPlanRangeView into bitmaps twice, with different padding,
 * to check that the high triangle follows the bar's current position.
 */
package com.garvelin.mids.activity

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.mids.MidsProgram
import com.garvelin.mids.R
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsScheduleManager
import com.garvelin.mids.fragment.TreatmentPlanFragment
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.ui.TreatmentPlanRangeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SummaryActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Built as a field, so JUnit's fresh instance per test method gives each test its own program
     * with a stored plan.
     */
    private val program = MidsProgram(context).join().storePlan()

    @After
    fun tearDown() = program.leave()

    @Test
    fun theSummaryOpensTheTreatmentPlanWithItsDosingChart() {
        MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false)
        val activity = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        // Runs the tasks posted to the main looper, so work queued during setup has finished
        // before any view is looked up.
        shadowOf(activity.mainLooper).idle()

        activity.findViewById<View>(R.id.treatment_plan_view).performClick()
        // The click only queues the fragment change, and idling commits it; without this,
        // findFragmentById would still miss the plan fragment.
        shadowOf(activity.mainLooper).idle()

        // The cast fails the test with an exception if the holder contains a different fragment or
        // none.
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
        // Robolectric records the intent the click started instead of launching it, so building
        // AdjustmentListActivity with that intent reproduces the launch with the same extras.
        val history = Robolectric.buildActivity(AdjustmentListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals(context.getString(R.string.mids_adjustment_history), history.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val rows = history.findViewById<ListView>(R.id.mListView) // a header, then the prescription as a text row
        // Position 1 skips the header at position 0, and a null convertView makes the adapter
        // inflate a new row.
        val prescribed = rows.adapter.getView(1, null, rows)
        assertEquals(context.getString(R.string.mids_prescribed), prescribed.findViewById<TextView>(R.id.patientAction).text.toString())
        assertNull(prescribed.findViewById(R.id.newDoseValue)) // no dose fields left unfilled on a text row
    }

    @Test
    fun theAdjustmentHistoryNamesAPlanStartTheServerRecorded() {
        // Written straight into the adjustment table before the activity is built, so the history
        // reads it along with the prescription; both timestamps come from the program's clock.
        MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context)).create(GKPatientAdjustment().apply {
            patientAction = GKPatientAdjustment.PatientAction.STARTED
            timestampUtc = program.now
            timestamp = program.now
        })
        val activity = Robolectric.buildActivity(SummaryActivity::class.java).setup().get()
        shadowOf(activity.mainLooper).idle()

        activity.findViewById<View>(R.id.adjustment_view).performClick()
        val history = Robolectric.buildActivity(AdjustmentListActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val rows = history.findViewById<ListView>(R.id.mListView) // a header, the start (newest), then the prescription
        val started = rows.adapter.getView(1, null, rows)
        assertEquals(context.getString(R.string.mids_started), started.findViewById<TextView>(R.id.patientAction).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theHighTriangleIsDrawnOnlyWhereTheRangeNowSits() {
        // Static fields shared by all range views, set before the row is built so that its bar is
        // placed against the range from 8000 to 13000.
        TreatmentPlanRangeView.targetRangeMin = 8000
        TreatmentPlanRangeView.targetRangeMax = 13000
        val row = TreatmentPlanRangeView(context)
        // Above 130 mg/dL with no maximum: the bar is capped with the high triangle.
        row.setDoseAdjustmentRange(2, 13000, 0, GKTreatmentPlan.InsulinCorrection.INCREASE)
        val area = row.findViewById<View>(R.id.drawing_area)
        // Re-measures the row and lays it out at 400 by 200 pixels with the given left padding,
        // then draws it into a new bitmap, so each call shows only what the current layout
        // produces.
        fun drawnWithLeftPadding(left: Int): Bitmap {
            row.setPadding(left, 0, 0, 0)
            row.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY))
            row.layout(0, 0, 400, 200)
            // Dispatches the drawing area's global-layout listeners by hand, so anything they
            // compute follows the padding just set and is ready before the row is drawn.
            area.viewTreeObserver.dispatchOnGlobalLayout()
            return Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).also { row.draw(Canvas(it)) }
        }
        val density = context.resources.displayMetrics.density
        val first = drawnWithLeftPadding(0)
        // Inside the first triangle: 3dp right of its bar's left edge, 1dp above its base.
        val x = (3 * density).toInt()
        // Takes the point halfway between the drawing area's top and bottom, less 17dp. For
        // example, at a density of 2, an area from 40 to 160 gives y = 100 - 34 = 66, and x = 6.
        val y = ((area.top + area.bottom) / 2 - 17 * density).toInt()
        assertNotEquals(0, first.getPixel(x, y))

        // A left padding of 200 pixels moves the bar, and its triangle, into the right half of the
        // 400-pixel row.
        val moved = drawnWithLeftPadding(200)

        // The old spot must now be transparent, because a triangle kept from the first layout
        // would still paint the pixel at (x, y).
        assertEquals(0, moved.getPixel(x, y))
    }
}
