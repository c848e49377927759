/*
 * Checks the add path for a blood-pressure event. The view model comes from Koin, is set up with
 * the add intent for GKBloodPressure and builds its form in a themed context. Once the upper and
 * lower fields hold values, save writes a single blood-pressure row and sets a Finish action. The
 * row must carry the typed values, manual=true and the given time, and the finish intent must
 * report one selected item.
 */
package com.garvelin.logbook.viewmodel.event

import android.view.ContextThemeWrapper
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.SimpleEventActivity
import com.garvelin.logbook.model.activity.SimpleEventActivityAction
import com.garvelin.logbook.ui.EditTextWithTitleField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class SimpleEventActivityViewModelTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aBloodPressureTypedOnTheAddScreenIsStoredAsAManualEntry() {
        // The platform creates the manifest's providers at process start, Robolectric on first use.
        app.contentResolver.acquireContentProviderClient("com.garvelin.cro.EventProvider")!!.close()
        // The view model is resolved from the global Koin container, so Koin must already be
        // running when the test starts.
        val viewModel = GlobalContext.get().get<SimpleEventActivityViewModel>()
        viewModel.setUp(SimpleEventActivity.add(app, GKBloodPressure::class.java))
        // The screen builds the form with its own (themed) context.
        val form = viewModel.getContentView(ContextThemeWrapper(app, R.style.AppTheme))
        // The assertion below maps the upper field to systolic and the lower field to diastolic.
        form.findViewById<EditTextWithTitleField>(R.id.upper).setText("128")
        form.findViewById<EditTextWithTitleField>(R.id.lower).setText("84")
        assertTrue(viewModel.isInputValid)

        // A fixed epoch-millisecond value lets the stored timestamp be compared for exact
        // equality.
        val taken = Date(1_700_000_000_000L)
        viewModel.save(form, taken)

        val stored = DatabaseHelper.getHelper(app).bloodPressuresDao.queryForAll().single()
        // All four fields are compared as one list, so a single failure message shows every
        // mismatch.
        assertEquals(listOf(128, 84, true, taken), listOf(stored.systolic, stored.diastolic, stored.manual, stored.timestampGMT))
        val finish = viewModel.action.value as SimpleEventActivityAction.Finish
        // The default of 0 makes a missing extra fail the assertion.
        assertEquals(1, finish.intent.getIntExtra("selected_items_count", 0))
    }
}
