/*
 * Exercises the add-event pages under Robolectric. Each test opens a page from the add-event list,
 * fills in the page or a confirmation screen it starts, saves through the toolbar, and then reads
 * what the database stored. Each screen is built from the intent the previous one started. Results
 * are handed back by hand in returnResult, so a chain of screens must be unwound in reverse order:
 * confirmation to search, then search to page. Most tests sign in through openPage, against one
 * server per test. The first test instead stores a logged-in user in AppPreferences and starts no
 * server. settle advances the main looper and sleeps so that replies from other threads can
 * arrive.
 */
package com.garvelin.logbook.activity.event

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Bundle
import android.os.Looper
import android.os.Parcelable
import android.speech.SpeechRecognizer
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKFood
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.library.ui.skin.Skin
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.ui.views.EditTextWithTitleArea
import java.net.URL
import java.time.Duration
import java.util.Date
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class AddEventTest {

    /** The add-event list has no blood-glucose row (readings come from meters); A1C is its glucose value. */
    @Test
    fun anA1cAddedFromTheAddEventScreenIsStoredAndListedInTheHistory() {
        val app = RuntimeEnvironment.getApplication()
        // No server is started in this test, so the user exists only in local preferences.
        AppPreferences.setGKUser(app, GKUser().apply { garvelinCode = "ABC123"; guid = "user-guid" })
        AppPreferences.setLoggedIn(app, true) // a stored user is logged in and has preferences
        AppPreferences.setGKPreferences(app, GKPreferences())
        val looper = shadowOf(Looper.getMainLooper())

        // setup runs create, start and resume. The idle that follows lets the list bind its rows.
        val select = Robolectric.buildActivity(SelectAddEventActivity::class.java).setup().get()
        looper.idle()
        // Only rows that are currently attached as children are searched, so the A1C row must fit
        // on screen at the default size, and first throws if it is not there.
        val rows = select.findViewById<RecyclerView>(R.id.list)
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<View>(R.id.title_a1c) != null }.performClick()
        looper.idle()
        // The A1C page is built from the intent the select screen started, so it gets the same
        // extras as after a real tap.
        val add = Robolectric.buildActivity(SimpleEventActivity::class.java, shadowOf(select).nextStartedActivity).setup().get()
        // Drawn at the start's size, the field and the Add button (the only save control when adding) show.
        add.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        // The field and Add are looked up on the page after it has been drawn.
        val field = add.findViewById<EditTextWithTitleField>(R.id.a1c)
        val button = add.findViewById<View>(R.id.add)
        // A view pushed outside the window gets no visible rect. This line therefore fails if
        // layout hides the field or the button, or gives either of them zero size.
        for (v in listOf(field, button)) assertTrue(v.getGlobalVisibleRect(Rect()) && v.width > 0 && v.height > 0)
        field.setText("6.5")
        assertTrue(button.isEnabled) // a tap on a disabled button does nothing
        button.performClick()
        looper.idle()

        // single() fails unless exactly one A1C is stored, so it catches both a missed save and a
        // double save.
        val a1c = DatabaseHelper.getHelper(app).a1CsDao.queryForAll().single()
        // The value is stored in an internal unit. internalToValue converts it back, and 6.5 must
        // survive that round trip to within 0.001.
        assertEquals(6.5, com.garvelin.util.ConversionUtil.internalToValue(a1c.value), 0.001)
        // After saving, the page has closed itself.
        assertTrue(add.isFinishing)

        // The history list shows it.
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        // The history loads its rows asynchronously, so the test polls for them.
        val list = history.findViewById<ListView>(R.id.history_list)
        // Polls for up to 200 rounds of 20 ms each. Once a row appears, the remaining rounds do
        // nothing.
        repeat(200) { if (list.adapter.count == 0) { looper.idle(); Thread.sleep(20) } }
        assertEquals(1, list.adapter.count)
    }

    /**
     * Null until openPage signs in, or until a test sets it directly. stopServer skips it when it
     * is still null.
     */
    private var server: StandInServer? = null

    @After
    fun stopServer() { server?.stop() }

    /**
     * Getters, so each use reads the current main looper and the database helper of the current
     * application.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val db get() = DatabaseHelper.getHelper(RuntimeEnvironment.getApplication())

    /** Lets posted work, frames and server round trips run. */
    private fun settle(rounds: Int = 6) = repeat(rounds) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /**
     * Keeps each screen's controller, keyed by the activity instance, so returnResult can later
     * pause, stop, start and resume that screen.
     */
    private val screens = mutableMapOf<Activity, ActivityController<Activity>>()

    /**
     * Builds whatever screen the intent names, by loading its component class by name. It records
     * the controller and settles so the screen's first server calls can finish. The !! throws on
     * an intent with no component.
     */
    private fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(type, intent).setup()
        return screen.get().also { screens[it] = screen; settle() }
    }

    /** Signs in on the stand-in, opens the add-event list (in this skin) and taps the row with this title. */
    private fun openPage(rowTitle: Int, skin: Skin? = null): Activity {
        // Signs in only once per test, so a test that opens several pages shares one server and
        // one session.
        if (server == null) server = Host.startServer().also { Host.signIn(it, "pat@example.com", "Secret123!") }
        val list = Intent(RuntimeEnvironment.getApplication(), SelectAddEventActivity::class.java).putExtra("skin", skin)
        val select = Robolectric.buildActivity(SelectAddEventActivity::class.java, list).setup().get()
        settle()
        val rows = select.findViewById<RecyclerView>(R.id.list)
        // Scrolls to a position and forces an exact 1080 by 1920 measure and layout, so the holder
        // for that position exists. Without this, findViewHolderForAdapterPosition returns null
        // for a row that has not been laid out, and the !! throws.
        fun row(at: Int): View {
            rows.scrollToPosition(at)
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 1080, 1920)
            return rows.findViewHolderForAdapterPosition(at)!!.itemView
        }
        // Lays out each position in turn until a row holding the wanted title view is found. first
        // throws if no row has it.
        row((0 until rows.adapter!!.itemCount).first { row(it).findViewById<View>(rowTitle) != null }).performClick()
        // The tap started the page. Its intent is taken from the select screen's shadow and built
        // through start, so the page's controller is recorded.
        return start(shadowOf(select).nextStartedActivity)
    }

    /** Taps a toolbar item; false when the screen keeps it disabled (a disabled item does nothing). */
    private fun tap(screen: Activity, item: Int): Boolean {
        // Reads the item's enabled state before the action runs, then settles after it. findItem
        // returns null for an id the menu lacks, and the call then throws.
        settle()
        val menu = screen.findViewById<Toolbar>(R.id.toolbar).menu
        return menu.findItem(item).isEnabled.also { menu.performIdentifierAction(item, 0); settle() }
    }

    /** The screen a page started for its result, and that screen's result handed back to the page. */
    private fun startedFrom(page: Activity) = start(shadowOf(page).nextStartedActivityForResult.intent)
    /**
     * Matches what happens when a covering screen closes: the page is paused and stopped, then
     * receives the result, and only then is started and resumed. The screen's own intent is used
     * as the request. Only screens built through start have a controller, and getValue throws for
     * any other.
     */
    private fun returnResult(page: Activity, screen: Activity) {
        screens.getValue(page).pause().stop() // the page was covered by the screen
        shadowOf(page).receiveResult(screen.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        screens.getValue(page).start().resume()
        settle()
    }

    /** On the page's Custom tab, the first row creates one: the confirmation screen it opens. */
    private fun createCustom(page: Activity): Activity {
        // button_right switches the page to its Custom tab.
        page.findViewById<View>(R.id.button_right).performClick()
        val list = page.findViewById<ListView>(R.id.listView)
        // The first row is built from the adapter and clicked, and the screen it starts for a
        // result is then built.
        list.adapter.getView(0, null, list).performClick()
        return startedFrom(page)
    }

    @Test
    fun aNoteWrittenOnTheNotesPageIsStoredAndAnEmptyOneCannotBeSaved() {
        val page = openPage(R.id.title_note)
        // Save is an action in the toolbar itself, not only in its overflow.
        assertTrue((page.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.save_checkmark) as androidx.appcompat.view.menu.MenuItemImpl).isActionButton)
        // While the note is empty, the save item is disabled, so tap returns false and nothing is
        // stored.
        assertFalse(tap(page, R.id.save_checkmark))

        page.findViewById<EditTextWithTitleArea>(R.id.customNoteEditText).text = "Felt dizzy after lunch"
        // Once the note has text, the same item is enabled and saving goes through.
        assertTrue(tap(page, R.id.save_checkmark))

        assertEquals("Felt dizzy after lunch", db.noteDao.queryForAll().single().comments)
        assertTrue(page.isFinishing)

        // edited from the daily log, the note is listed with its new text at once
        val history = start(Intent(RuntimeEnvironment.getApplication(), HistoryActivity::class.java))
        // The history is built through start, so it settles after its first load.
        val list = history.findViewById<ListView>(R.id.history_list)
        // listed builds a fresh view for row 0 on each call, so it reads the adapter's current
        // data rather than an old view.
        fun listed() = list.adapter.getView(0, null, list).findViewById<TextView>(R.id.history_comment_text).text.toString()
        // Waits up to 100 rounds of two settles each for the saved note to appear.
        repeat(100) { if (list.adapter.count == 0) settle(2) }
        list.adapter.getView(0, null, list).performClick()
        // Tapping the row starts the note's edit screen, which is built from that intent.
        val edit = start(shadowOf(history).nextStartedActivity)
        edit.findViewById<EditTextWithTitleArea>(R.id.customNoteEditText).text = "Felt fine after a walk"
        assertTrue(tap(edit, R.id.save_checkmark))
        // The edit reaches the still-open history asynchronously, so the row is polled until it
        // shows the new text.
        repeat(50) { if (listed() != "Felt fine after a walk") settle(2) }
        assertEquals("Felt fine after a walk", listed())
    }

    /** Insulin and oral medication share their page: a custom one is made on the confirmation screen, then saved. */
    @Test
    fun insulinAndMedicationMadeOnTheirPagesAreStoredAndAMissingDoseIsRefused() {
        // Runs the same flow for both rows. The medication pass reuses the server and the sign-in
        // from the first openPage.
        for ((row, name) in listOf(R.id.title_insulin to "Humalog", R.id.title_medication to "Metformin")) {
            val page = openPage(row)
            val confirm = createCustom(page)
            confirm.findViewById<EditTextWithTitleField>(R.id.medication_name_edit_text).setText(name)
            // Only insulin asks for a regimen type. It is picked in a dialog, where the first row
            // of the list is chosen and then confirmed.
            if (row == R.id.title_insulin) {
                confirm.findViewById<EditTextWithTitleField>(R.id.medication_type_text).editText.performClick()
                settle()
                val dialog = ShadowDialog.getLatestDialog() as AlertDialog
                val regimens = dialog.findViewById<ListView>(R.id.insulinTypeList)!!
                regimens.adapter.getView(0, null, regimens).performClick() // Bolus
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
                settle()
            }
            // The result of tap is not checked here. The point is that the screen stays open while
            // units are still empty.
            tap(confirm, R.id.add_more)
            assertFalse(confirm.isFinishing) // no dose yet

            confirm.findViewById<EditTextWithTitleField>(R.id.edit_text_units).setText("4")
            tap(confirm, R.id.add_more)
            assertTrue(confirm.isFinishing)
            returnResult(page, confirm)
            assertTrue(tap(page, R.id.save_checkmark))
        }
        // Each dao must hold exactly one entry, so insulin and oral medication are stored through
        // separate daos.
        assertEquals("Humalog", db.insulinDao.queryForAll().single().name)
        assertEquals(4.0, db.insulinDao.queryForAll().single().value.toDouble(), 0.0)
        assertEquals("Metformin", db.otherMedicationDao.queryForAll().single().name)
    }

    @Test
    fun anExerciseMadeOnTheExercisePageIsStoredAndANamelessOneIsRefused() {
        val page = openPage(R.id.title_exercise)
        val confirm = createCustom(page)
        // Name and duration are both empty at this point.
        tap(confirm, R.id.add_more)
        assertFalse(confirm.isFinishing) // no name yet

        confirm.findViewById<EditTextWithTitleField>(R.id.exerciseNameEditText).setText("Cycling")
        // Both name and duration are filled in before the second try.
        confirm.findViewById<EditTextWithTitleField>(R.id.exerciseDurationEditText).setText("30")
        tap(confirm, R.id.add_more)
        assertTrue(confirm.isFinishing)
        returnResult(page, confirm)
        assertTrue(tap(page, R.id.save_checkmark))

        assertEquals("Cycling", db.exerciseDao.queryForAll().single().name)
    }

    @Test
    fun aFoodPickedFromTheVoiceResultsIsStored() {
        val page = openPage(R.id.title_food, RedesignSkin) // as the home's Add button opens it
        // The permission is granted before the voice button is tapped.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        page.findViewById<View>(R.id.bVoiceAddRedesign).performClick()
        // The voice screen is started for a result. As the flow's first screen, it later returns
        // the foods to the page.
        val speech = startedFrom(page)
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Banana")) }
        // Delivers "Banana" as the recognizer's result through Robolectric's shadow, in place of
        // speech.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        val next = speech.findViewById<View>(R.id.bContinue)
        repeat(100) { if (!next.isShown) settle(2) } // once the server found what was heard
        next.performClick()
        // Skips other started intents until the results screen's intent comes up. generateSequence
        // ends at the first null from nextStarted, and first then throws.
        val results = start(generateSequence { Host.nextStarted() }.first { it.component!!.className.endsWith("VoiceSearchResultsActivity") })
        // Only the first attached row is read.
        val row = results.findViewById<RecyclerView>(R.id.rvFood).getChildAt(0)
        assertEquals("Banana", row.findViewById<TextView>(R.id.tvItemTitle).text)
        results.findViewById<View>(R.id.bContinue).performClick()
        returnResult(page, speech) // the flow's first screen returns the foods
        assertTrue(tap(page, R.id.save_checkmark))

        assertEquals("Banana", db.foodDao.queryForAll().single().name)
    }

    @Test
    fun aFoodFoundByTextSearchIsStoredFromTheFoodPage() {
        val page = openPage(R.id.title_food)
        page.findViewById<View>(R.id.searchEditText).performClick()
        val search = startedFrom(page)
        search.findViewById<EditText>(R.id.searchEditText).setText("Banana")
        val results = search.findViewById<ListView>(R.id.foodList)
        // Waits until the search returns rows. An adapter that is not yet set counts as zero rows.
        repeat(100) { if (results.adapter?.count ?: 0 == 0) settle(2) }
        // Rows are built from the adapter rather than read as children, so a match that is
        // off-screen still counts. first throws if no row reads Banana.
        val position = (0 until results.adapter.count).first { results.adapter.getView(it, null, results).findViewById<android.widget.TextView>(R.id.title)?.text == "Banana" }
        // A null view is passed, so only the list's item listener runs for that position.
        results.performItemClick(null, position, 0)
        settle()
        val confirm = startedFrom(search)
        // tap returns true only once Add is enabled, and only then has it acted. The labelled
        // return leaves the loop at the first success. Otherwise up to 50 rounds wait for the
        // food's details.
        run { repeat(50) { if (tap(confirm, R.id.add_more)) return@run; settle(2) } } // once the food's details came
        // Results are unwound in reverse: first the confirmation to the search, then the search to
        // the page.
        returnResult(search, confirm)
        returnResult(page, search)
        assertTrue(tap(page, R.id.save_checkmark))

        val food = db.foodDao.queryForAll().single()
        assertEquals("Banana", food.name)

        // A sync takes it to the server, which then counts it among the user's frequent foods.
        Host.synced { ServerSyncUtility.sync(RuntimeEnvironment.getApplication(), null, true) }
        // Reads the frequents endpoint directly with the app's stored cookies, so the check sees
        // the server's own state.
        val frequents = URL(server!!.url() + "/api/v2/foods/frequents").openConnection()
            .apply { setRequestProperty("Cookie", AppPreferences.getCookiesString(RuntimeEnvironment.getApplication())) }
            .getInputStream().reader().readText()
        // The whole response body is the failure message. The check only asks that the stored
        // food's guid appears somewhere in it.
        assertTrue(frequents, food.guid in frequents)
    }

    /** In a comma-decimal locale, a food from the daily log is saved with half a serving typed with a comma. */
    @Test
    fun aHalfServingTypedWithACommaIsSavedInACommaLocale() {
        // The default locale is kept and restored in finally, so a failing assertion cannot leave
        // German as the default for later tests in the same process.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            server = Host.startServer().also { Host.signIn(it, "pat@example.com", "Secret123!") }
            // The food page is opened directly with a food plus the editMode and from_history
            // extras, skipping the add-event list.
            val edit = start(Intent(RuntimeEnvironment.getApplication(), CustomFoodActivity::class.java)
                .putExtra("food", GKFood(Date(), "", 12f) as Parcelable).putExtra("editMode", true).putExtra("from_history", true))
            fun field(id: Int) = edit.findViewById<EditTextWithTitleField>(id)
            // 0,5 is half a serving written with a comma decimal, as the German locale expects.
            field(R.id.numOfServings).setText("0,5")
            tap(edit, R.id.save_checkmark)
            assertFalse(edit.isFinishing) // the name is asked for
            field(R.id.foodName).setText("Toast")
            field(R.id.servingSize).setText("Slice")
            field(R.id.carbs).setText("12")
            tap(edit, R.id.save_checkmark)
            // After the save, the field still shows the comma form.
            assertEquals("0,5", field(R.id.numOfServings).text.toString())
            assertTrue(edit.isFinishing)
        } finally {
            Locale.setDefault(locale)
        }
    }
}
