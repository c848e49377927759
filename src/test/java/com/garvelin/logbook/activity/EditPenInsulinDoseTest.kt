/*
 * Stores a pen and an incomplete dose directly in the database, syncs them to a per-test server,
 * then walks the screens a user would. The path runs from the daily log row to the dose details,
 * through the edit dialog's Manage Manually choice, and into the editor, where a compatible pen
 * and units are chosen and saved. Compose controls are found through their semantics trees. The
 * settle calls and bounded retry loops give background work and server answers time to land before
 * each step. Assertions read the stored dose back through insulinDao.
 */
package com.garvelin.logbook.activity

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.fragment.app.DialogFragment
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.meds.GKInsulin
import com.garvelin.data.gkmodels.pens.GKInsulinPen
import com.garvelin.logbook.R
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ServerSyncUtility
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class EditPenInsulinDoseTest {
    /**
     * Started before each test and stopped after it, so each test runs against its own server.
     */
    private lateinit var server: StandInServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Each round runs 50 ms of looper time and sleeps 20 ms of real time for background threads.
     * The default 6 rounds give 300 ms of looper time.
     */
    private fun settle(rounds: Int = 6) = repeat(rounds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /** The Compose nodes on screen under this view (the window of an activity or dialog). */
    private fun nodes(root: View): List<SemanticsNode> {
        val found = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            // getAllSemanticsNodes(true) asks for the merged tree, so a clickable node carries its
            // children's text and node() can find a button by its label.
            if (v is ViewRootForTest) found += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return found
    }

    private fun node(root: View, text: String): SemanticsNode? =
        nodes(root).firstOrNull { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }

    /** Taps the control showing this text, once it is on screen (after the server's answers). */
    private fun tap(root: View, text: String) {
        // Waits up to 100 rounds of settle(2), each 100 ms of looper time, for the control to
        // appear. If it never does, the !! on the next line throws.
        repeat(100) { if (node(root, text) == null) settle(2) }
        // Invokes the node's click action directly, so the tap reaches the control even if another
        // view is drawn over it. press is the helper for when that matters.
        node(root, text)!!.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** A finger on the place of the control showing this text: the touch goes to whatever is drawn there. */
    private fun press(root: View, text: String) {
        repeat(100) { if (node(root, text) == null) settle(2) }
        // The centre of the node's bounds in window coordinates. These coordinates fit a root that
        // is the window's decor view, as every caller passes.
        val at = node(root, text)!!.boundsInWindow.center
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // Both events use the same time and metaState 0. They are dispatched from the root, so
            // the touch lands on whatever view is on top at that point.
            root.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, at.x, at.y, 0))
        settle()
    }

    @Test
    fun aSoloSmartDoseEditedFromTheDailyLogRowIsStoredAndReadsItsChosenInsulin() {
        // A dose as the SoloSmart's sync stores it; the server's device list (devices.json) names the pen's type.
        val db = DatabaseHelper.getHelper(app)
        // The pen's reference device id names its type in the server's device list.
        db.createOrUpdate(app, GKInsulinPen().apply { guid = "pen-1"; referenceDeviceId_ = "dev-sanofi-solosmart" })
        db.createOrUpdate(app, GKInsulin().apply {
            // compatiblePenIncrements and value are both 3. The third test leaves the increments
            // unset to check that the units still come through.
            guid = "dose-1"; insulinPenGuid = "pen-1"; editable = true; incomplete = true; compatiblePenIncrements = 3
            value = 3.0; timestampGMT = Date()
        })
        // A sync takes the pen to the server, which then allows the account's prime detection (the row opens the editor).
        Host.synced { ServerSyncUtility.sync(app, null, true) }

        // logRow opens a fresh daily log. Clicking the row starts the details screen, whose intent
        // Host.nextStarted returns.
        logRow("dose-1").performClick()
        val detailsScreen = Robolectric.buildActivity(EditPenInsulinDoseDetailsActivity::class.java, Host.nextStarted()).setup()
        val details = detailsScreen.get()
        settle()
        details.findViewById<View>(R.id.editDoseButton).performClick()
        settle()
        // Exactly one DialogFragment must be attached, or single() fails.
        val dialog = details.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single()
        // The dialog's own decor view is searched, since its Compose content lives in the dialog's
        // window, not the activity's.
        tap(dialog.requireDialog().window!!.decorView, "Manage Manually")

        val editor = Robolectric.buildActivity(EditPenInsulinDoseActivity::class.java, Host.nextStarted()).setup().get()
        val screen = editor.window.decorView
        tap(screen, "Lantus SoloStar") // from the server's compatible pens
        tap(screen, app.getString(R.string.continue_caps))
        nodes(screen).first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("6"))
        settle()
        tap(screen, app.getString(R.string.button_save))
        // A real touch, not a semantics action, on the confirm-changes dialog's OK button.
        press(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(android.R.string.ok)) // the confirm-changes dialog
        // Waits up to 100 rounds for the editor to finish after saving.
        repeat(100) { if (!editor.isFinishing) settle(2) }

        val dose = db.insulinDao.queryForId("dose-1")
        // The chosen pen is stored as an override on the dose. The typed 6 units become
        // overrideValue, and incomplete is cleared.
        assertEquals("lantus_solostar", dose.overrideReferenceCompatiblePenId)
        assertEquals(6f, dose.overrideValue)
        assertEquals(false, dose.incomplete)
        // The details, back on screen, and the daily log name the chosen pen's insulin (the pen's medication).
        val name = details.findViewById<TextView>(R.id.insulinName)
        // The details screen is paused and resumed as when the user comes back to it. The loop
        // below then waits for its name text to change.
        detailsScreen.pause().resume()
        repeat(100) { if (name.text.toString() != "Lantus (SoloSmart)") settle(2) }
        assertEquals("Lantus (SoloSmart)", name.text.toString())
        // A newly opened log must show the same name on the dose's row.
        assertEquals("Lantus (SoloSmart)", logRow("dose-1").findViewById<TextView>(R.id.history_medication_text).text.toString())
    }

    @Test
    fun aSecondTapOnEditDoseKeepsTheOneConfirmDialog() {
        val db = DatabaseHelper.getHelper(app)
        db.createOrUpdate(app, GKInsulinPen().apply { guid = "pen-1"; referenceDeviceId_ = "dev-sanofi-solosmart" })
        db.createOrUpdate(app, GKInsulin().apply {
            guid = "dose-1"; insulinPenGuid = "pen-1"; editable = true; incomplete = true; compatiblePenIncrements = 3
            value = 3.0; timestampGMT = Date()
        })
        Host.synced { ServerSyncUtility.sync(app, null, true) }

        logRow("dose-1").performClick()
        val details = Robolectric.buildActivity(EditPenInsulinDoseDetailsActivity::class.java, Host.nextStarted()).setup().get()
        settle()
        val editDose = details.findViewById<View>(R.id.editDoseButton)
        editDose.performClick()
        settle()
        // The second click comes after settle, while the first dialog is already attached. The
        // assert below requires the count of DialogFragments to stay at one.
        editDose.performClick() // tapped again before the dialog's window takes the touches
        settle()
        assertEquals(1, details.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().size)
    }

    /** An incomplete dose stored without pen increments keeps its units when only the pen is changed. */
    @Test
    fun anIncompleteDoseWithoutIncrementsKeepsItsUnitsWhenOnlyThePenIsChanged() {
        val db = DatabaseHelper.getHelper(app)
        db.createOrUpdate(app, GKInsulinPen().apply { guid = "pen-1"; referenceDeviceId_ = "dev-sanofi-solosmart" })
        db.createOrUpdate(app, GKInsulin().apply {
            // Unlike the first test, compatiblePenIncrements is left unset.
            guid = "dose-1"; insulinPenGuid = "pen-1"; editable = true; incomplete = true; value = 3.0; timestampGMT = Date()
        })
        Host.synced { ServerSyncUtility.sync(app, null, true) }

        logRow("dose-1").performClick()
        val details = Robolectric.buildActivity(EditPenInsulinDoseDetailsActivity::class.java, Host.nextStarted()).setup().get()
        settle()
        details.findViewById<View>(R.id.editDoseButton).performClick()
        settle()
        tap(details.supportFragmentManager.fragments.filterIsInstance<DialogFragment>().single().requireDialog().window!!.decorView, "Manage Manually")
        val editor = Robolectric.buildActivity(EditPenInsulinDoseActivity::class.java, Host.nextStarted()).setup().get()
        val screen = editor.window.decorView
        tap(screen, "Lantus SoloStar")
        tap(screen, app.getString(R.string.continue_caps))
        val units = nodes(screen).first { it.config.getOrNull(SemanticsActions.SetText) != null }
        // The units field is the first node with a SetText action. It must already hold 3, taken
        // from the stored value.
        assertEquals("3", units.config[SemanticsProperties.EditableText].text) // the dose's units, not left empty
        tap(screen, app.getString(R.string.button_save))
        press(ShadowDialog.getLatestDialog().window!!.decorView, app.getString(android.R.string.ok))
        repeat(100) { if (!editor.isFinishing) settle(2) }

        // Saving without typing keeps the dose's 3 units as overrideValue.
        assertEquals(3f, db.insulinDao.queryForId("dose-1").overrideValue)
    }

    /** The daily log's row of this event, as a newly opened log shows it. */
    private fun logRow(guid: String): View {
        // Builds a new HistoryActivity on every call, so the row reflects the database at that
        // moment.
        val list = Robolectric.buildActivity(HistoryActivity::class.java).setup().get().findViewById<ListView>(R.id.history_list)
        // Waits up to 200 rounds of settle(2) for the adapter to load rows. It goes on even if
        // none arrive, and first() then throws.
        repeat(200) { if (list.adapter.count == 0) settle(2) }
        // Each row view is built fresh with a null convert view. The row is picked by the
        // GKInsulin in its tag_event tag whose guid matches.
        return (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { (it.getTag(R.id.tag_event) as? GKInsulin)?.guid == guid }
    }
}
