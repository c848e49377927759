/*
 * Drives the dose-checkup flow activity page by page and checks what it stores, posts and shows.
 * Each test instance starts a StandInServer and a MidsProgram holding a started 20-unit plan;
 * tearDown leaves the program first and then stops the server. The main test signs in, schedules
 * the checkup alarm, stores a meter sync and three high fasting readings, then clicks through the
 * start, review, edit, confirm-dose, target-range, new-dose and daily-routine pages. It idles the
 * main looper after each step, then checks the raised dose locally and fetches it back from the
 * server. Other tests cover a lone decimal point as a dose, the mmol/L hypo threshold, and
 * recreation on each page.
 */
package com.garvelin.mids.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.preferences.AppPreferences
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.mids.MidsProgram
import com.garvelin.mids.R
import com.garvelin.mids.adapter.ConfirmDoseListAdapter
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsScheduleManager
import com.garvelin.mids.fragment.ChooseDoseFragment
import com.garvelin.mids.fragment.ConfirmDoseFragment
import com.garvelin.mids.fragment.DailyRoutineFragment
import com.garvelin.mids.fragment.EditFbgFragment
import com.garvelin.mids.fragment.HypoAlertFragment
import com.garvelin.mids.fragment.NewDoseFragment
import com.garvelin.mids.fragment.TargetRangeFragment
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.model.DoseCheckupDoses
import com.garvelin.mids.servertask.GKPatientAdjustmentTask
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DoseCheckupFlowActivityTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * The server starts per test instance, before the program joins.
     */
    private val server = StandInServer.start()
    private val program = MidsProgram(context).join().storePlan()

    @After
    fun tearDown() {
        program.leave()
        server.stop()
    }

    @Test
    fun aCheckupWithHighFastingReadingsConfirmsTheRaisedDoseAndPostsIt() {
        program.signInTo(server)
        MidsScheduleManager.scheduleTitrationCheckupAlarm(context, false)
        program.storeMeterSyncedToday()
        // Stores 150 today, 160 yesterday and 170 two days ago, scaled by 100.
        program.storeFastingReadings(150, 160, 170)
        val activity = Robolectric.buildActivity(DoseCheckupFlowActivity::class.java).setup().get()
        // Pages are identified by fragment tag, and the current one is looked up on every call.
        fun screen(): Fragment = activity.supportFragmentManager.findFragmentById(R.id.fragment_holder)!!
        fun click(id: Int) {
            screen().requireView().findViewById<View>(id).performClick()
            shadowOf(activity.mainLooper).idle()
        }
        fun row(position: Int) {
            val list = screen().requireView().findViewById<ListView>(R.id.fbg_list)
            // The view is built straight from the adapter and clicked, and any positive-button
            // dialog that opens is then confirmed.
            list.adapter.getView(position, null, list).performClick()
            (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
            shadowOf(activity.mainLooper).idle()
        }

        assertEquals("doseCheckupStartFragment", screen().tag)
        // The toolbar heads the screen; the flow's pages fill the rest below it.
        val holder = activity.findViewById<View>(R.id.fragment_holder)
        assertTrue(activity.findViewById<View>(R.id.toolbar).bottom <= holder.top && holder.height > 0)
        click(R.id.continue_button)
        // Review: each of the three days gets its fasting reading picked.
        assertEquals("reviewFbgFragment", screen().tag)
        // For each day the row opens the edit page, and picking its first reading returns to
        // review.
        repeat(3) { day ->
            row(day)
            assertEquals("editFbgFragment", screen().tag)
            row(0)
            assertEquals("reviewFbgFragment", screen().tag)
        }
        click(R.id.continue_button)
        // The doses taken were the plan's 20 units on each day.
        assertEquals("confirmDoseFragment", screen().tag)
        // Confirming the dose opens a dialog whose positive button accepts it.
        click(R.id.confirm_dose_btn)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()
        assertEquals("targetRangeFragment", screen().tag)
        click(R.id.continue_button)
        assertEquals("newDoseFragment", screen().tag)
        // Advancing the clock by 100 ms lets a layout pass run before the button's size is read.
        shadowOf(activity.mainLooper).idleFor(Duration.ofMillis(100)) // a frame: the screen is laid out
        val confirm = screen().requireView().findViewById<TextView>(R.id.button_confirm)
        assertTrue(confirm.text.isNotEmpty() && confirm.isShown && confirm.height > 0) // a worded button on the screen
        click(R.id.button_confirm)
        // The confirm click sends a request to the server, and its answer is delivered through the
        // main looper that waitFor idles.
        program.waitFor { screen().tag == "dailyRoutineFragment" }

        assertEquals("dailyRoutineFragment", screen().tag)
        // 22 is the plan's 20 units plus its 2-unit increase, since 150, 160 and 170 are all above
        // 130 mg/dL.
        assertEquals(22, MidsManager.sharedInstance().getCurrentDose(MidsManager.sharedInstance().treatmentPlan))
        // The PRESCRIBED row from storePlan is also stored, so the query filters for CONFIRM.
        val stored = MidsManager.getPatientAdjustmentDao(DatabaseHelper.getHelper(context)).queryBuilder()
            .where().eq("patientAction", GKPatientAdjustment.PatientAction.CONFIRM).queryForFirst()
        assertEquals(20, stored.previousDose)
        assertEquals(22, stored.selectedDose)
        // Sorting makes the check independent of the order in which the values were stored.
        assertEquals(listOf(15000.0, 16000.0, 17000.0), stored.fbgValues.map { it.value }.sorted())
        var posted: Array<GKPatientAdjustment>? = null
        // Reads the adjustments back from the server, where any error becomes an AssertionError.
        GKPatientAdjustmentTask.Get(RetrofitUtil.createRetrofit(context)).execute(object : ApiListener<Array<GKPatientAdjustment>>() {
            override fun onSuccess(result: Array<GKPatientAdjustment>) { posted = result }
            override fun onError(throwable: Throwable?) { throw AssertionError(throwable) }
        })
        program.waitFor { posted != null }
        // The server must hold exactly one adjustment, from 20 to 22.
        assertEquals(listOf(20 to 22), posted!!.map { it.previousDose to it.selectedDose })
    }

    @Test
    fun aLoneDecimalPointAsADoseKeepsTheDoseAndShowsTheRangeError() {
        val activity = Robolectric.buildActivity(DoseCheckupFlowActivity::class.java).setup().get()
        // The dose list holds one dose of 20.0 units taken now.
        val doses = arrayListOf(DoseCheckupDoses.Dose("dose-1", 20.0, program.now.time, null))
        // Clicking the row's units view opens the edit dialog.
        ConfirmDoseListAdapter(activity, doses, 6).getView(0, null, ListView(activity)).findViewById<View>(R.id.units).performClick()
        val edit = ShadowDialog.getLatestDialog() as AlertDialog
        edit.findViewById<EditText>(R.id.edited_value)!!.setText(".")
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(activity.mainLooper).idle()

        // A delta of 0.0 requires the dose to stay exactly 20.0.
        assertEquals(20.0, doses[0].value, 0.0)
        // A different dialog, the range error, is now on top and showing.
        assertTrue(ShadowDialog.getLatestDialog() !== edit && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun theHypoScreenShowsAnMmolThresholdWithItsDecimal() {
        // This switches to mmol/L after join set mg/dL.
        AppPreferences.setGKPreferences(context, GKPreferences().apply { meterUnits = BloodGlucoseUnits.MMOL.value })
        val activity = Robolectric.buildActivity(DoseCheckupFlowActivity::class.java).setup().get()
        // The reading of 6000 is 60 mg/dL, which is below the plan's 70 mg/dL threshold.
        val hypo = HypoAlertFragment.create(GKReading(program.now, 6000), null)
        // commitNow attaches the fragment synchronously, so requireView works on the next line.
        activity.supportFragmentManager.beginTransaction().replace(R.id.fragment_holder, hypo).commitNow()

        // the plan's 70 mg/dL threshold is 3.9 mmol/L
        assertEquals(activity.getString(R.string.mids_hypo_info, "3.9", activity.getString(R.string.mmol)),
            hypo.requireView().findViewById<TextView>(R.id.content_header).text.toString())
    }

    /** Shows [fragment] as the flow's only page, as the flow shows a new root (clears its pages, then replaces). */
    private fun showAsRoot(controller: ActivityController<DoseCheckupFlowActivity>, fragment: Fragment, tag: String) {
        val fragmentManager = controller.get().supportFragmentManager
        // Pops back to and including the first entry, which empties the stack; the stack must hold
        // at least one entry.
        fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).id, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        fragmentManager.beginTransaction().replace(R.id.fragment_holder, fragment, tag).addToBackStack(null).commit()
        // commit is asynchronous, so the page is only in place after the looper idles.
        shadowOf(controller.get().mainLooper).idle()
    }

    /**
     * This reads the activity the controller currently holds, so it follows recreation.
     */
    private fun ActivityController<DoseCheckupFlowActivity>.screen(): Fragment =
        get().supportFragmentManager.findFragmentById(R.id.fragment_holder)!!

    /** Turning the screen on the first page keeps the flow on it. */
    @Test
    fun theStartPageOutlastsTheScreenTurning() {
        // No sign-in or readings are set up, so the flow stays on its start page.
        val controller = Robolectric.buildActivity(DoseCheckupFlowActivity::class.java).setup()

        controller.recreate()
        shadowOf(controller.get().mainLooper).idle()

        assertEquals("doseCheckupStartFragment", controller.screen().tag)
    }

    /** Turning the screen on the review page starts the checkup over instead of crashing. */
    @Test
    fun theReviewPageOutlastsTheScreenTurning() {
        program.signInTo(server)
        program.storeMeterSyncedToday()
        program.storeFastingReadings(150, 160, 170)
        val controller = Robolectric.buildActivity(DoseCheckupFlowActivity::class.java).setup()
        // Readings and a meter sync are stored above, so Continue leads to the review page.
        controller.screen().requireView().findViewById<View>(R.id.continue_button).performClick()
        shadowOf(controller.get().mainLooper).idle()
        assertEquals("reviewFbgFragment", controller.screen().tag)

        controller.recreate()
        shadowOf(controller.get().mainLooper).idle()

        assertEquals("doseCheckupStartFragment", controller.screen().tag)
    }

    /** Turning the screen on any page shown as the flow's root starts the checkup over instead of crashing. */
    @Test
    fun eachRootPageOutlastsTheScreenTurning() {
        val controller = Robolectric.buildActivity(DoseCheckupFlowActivity::class.java).setup()
        val doses = arrayListOf(DoseCheckupDoses.Dose("dose-1", 20.0, program.now.time, null))
        val reading = GKReading(program.now, 15000)
        // mapOf keeps insertion order, so the pages are tried in the order listed.
        val pages = mapOf(
            "chooseDoseFragment" to ChooseDoseFragment.create(Bundle().apply { putSerializable("doseList", doses); putInt("currentDose", 20); putInt("scenario", 6) }, null),
            "targetRangeFragment" to TargetRangeFragment.create(Bundle().apply { putInt("min", 80); putInt("max", 130); putFloat("average", 150f) }, null),
            "confirmDoseFragment" to ConfirmDoseFragment.create(Bundle().apply { putSerializable("doseList", doses); putInt("currentDose", 20) }, null),
            "editFbgFragment" to EditFbgFragment.create(linkedMapOf("day" to listOf(reading)), "day", reading, null),
            "hypoAlertFragment" to HypoAlertFragment.create(reading, null),
            "newDoseFragment" to NewDoseFragment.create(Bundle().apply { putInt("currentDose", 20); putInt("newDose", 22) }, null),
            "dailyRoutineFragment" to DailyRoutineFragment.create(20, false, null))
        for ((tag, page) in pages) {
            // Each page becomes the flow's only page before the activity is recreated.
            showAsRoot(controller, page, tag)

            controller.recreate()
            shadowOf(controller.get().mainLooper).idle()

            // The tag is the failure message, so a failure names the page that did not reset.
            assertEquals(tag, "doseCheckupStartFragment", controller.screen().tag)
        }
    }
}
