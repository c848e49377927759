package com.garvelin.logbook.activity.event

import android.os.Looper
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.ui.EditTextWithTitleField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AddEventTest {

    /** The add-event list has no blood-glucose row (readings come from meters); A1C is its glucose value. */
    @Test
    fun anA1cAddedFromTheAddEventScreenIsStoredAndListedInTheHistory() {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.setGKUser(app, GKUser().apply { garvelinCode = "ABC123"; guid = "user-guid" })
        AppPreferences.setLoggedIn(app, true) // a stored user is logged in and has preferences
        AppPreferences.setGKPreferences(app, GKPreferences())
        val looper = shadowOf(Looper.getMainLooper())

        val select = Robolectric.buildActivity(SelectAddEventActivity::class.java).setup().get()
        looper.idle()
        val rows = select.findViewById<RecyclerView>(R.id.list)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<View>(R.id.title_a1c) != null }.performClick()
        looper.idle()
        val add = Robolectric.buildActivity(SimpleEventActivity::class.java, shadowOf(select).nextStartedActivity).setup().get()
        add.findViewById<EditTextWithTitleField>(R.id.a1c).setText("6.5")
        add.findViewById<View>(R.id.add).performClick()
        looper.idle()

        val a1c = DatabaseHelper.getHelper(app).a1CsDao.queryForAll().single()
        assertEquals(6.5, com.garvelin.util.ConversionUtil.internalToValue(a1c.value), 0.001)
        assertTrue(add.isFinishing)

        // The history list shows it.
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<ListView>(R.id.history_list)
        repeat(200) { if (list.adapter.count == 0) { looper.idle(); Thread.sleep(20) } }
        assertEquals(1, list.adapter.count)
    }
}
