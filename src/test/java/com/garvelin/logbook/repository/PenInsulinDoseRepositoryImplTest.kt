/*
 * Robolectric test that runs the pen-insulin dose edit view model against the real database helper
 * and the repository taken from the global Koin context. A stored dose is loaded into the UI
 * state, its units are changed and confirmed, and the row is read back from the insulin DAO to
 * check what was written.
 */
package com.garvelin.logbook.repository

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.models.CompatiblePenList
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseActivityViewModel
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseScreenEvent
import com.garvelin.logbook.viewmodel.insulin.EditPenInsulinDoseSelectState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class PenInsulinDoseRepositoryImplTest {
    private val context: Application = RuntimeEnvironment.getApplication()

    @Test
    fun aDoseEditedOnTheScreenIsStoredWithItsNewUnitsAndQueuedForUpload() = runBlocking {
        val helper = DatabaseHelper.getHelper(context)
        // The dose starts with incomplete set to true, so the final check that it is false shows
        // the confirmed edit changed it.
        val dose = GKInsulin("Pen", 2.0, "units").apply { timestampGMT = Date(); incomplete = true }
        helper.createOrUpdate(context, dose, false)
        AppPreferences.setCompatiblePenList(context, CompatiblePenList(emptyList()))
        // The guid in the saved state names the dose stored just above.
        val viewModel = EditPenInsulinDoseActivityViewModel(context, SavedStateHandle(mapOf("guid" to dose.guid)),
            GlobalContext.get().get<PenInsulinDoseRepository>(), Dispatchers.Unconfined)
        // Waits up to 5 s until the loaded dose shows in the state (2.0 units read as 2f), so the
        // edit does not run before the load.
        withTimeout(5_000) { viewModel.uiState.first { it.originalUnitValue == 2f } }

        viewModel.saveUnits(EditPenInsulinDoseScreenEvent.SaveUnits("5"))
        viewModel.confirmChanges()
        withTimeout(5_000) { viewModel.uiState.first { it.selectState == EditPenInsulinDoseSelectState.Close } }

        val row = helper.insulinDao.queryForId(dose.guid)
        // Expected: override 5f from the text "5", incomplete cleared, and updatedByClient set.
        assertEquals(listOf(5f, false, true), listOf(row.overrideValue, row.incomplete, row.updatedByClient))
    }
}
