package com.garvelin.cro

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.CursorAdapter
import android.widget.GridView
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKObject
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.adapter.sync_device.BlindedSyncDeviceScreenAdapter
import com.garvelin.logbook.fragment.GarvelinOverlayFragment
import com.garvelin.logbook.fragment.GraphsFragment
import com.garvelin.logbook.fragment.HistoryFragment
import com.garvelin.logbook.fragment.HomeFragment
import com.garvelin.logbook.fragment.ProfileFragment
import com.garvelin.logbook.fragment.SyncSplashFragment
import com.garvelin.logbook.fragment.TrendsFragment
import com.garvelin.logbook.start.Host
import com.garvelin.ui.views.EditTextWithTitleArea
import com.garvelin.server.StandInServer
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.ConversionUtil
import com.garvelin.util.GKConfig
import com.garvelin.util.IntentConstants
import java.time.Duration
import java.util.Date
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The cro flavour (com.garvelin.cro.CroApplication): its classic main screen, signed in on the stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = TestCroApplication::class)
class ClassicMainTest {
    private val app = RuntimeEnvironment.getApplication()
    private val looper = shadowOf(Looper.getMainLooper())
    private val server = Host.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun theClassicMainScreensTabsAndDrawerOpenTheirFragments() {
        val main = signedInMain()
        assertTrue(GKConfig.isCro(app))
        assertTrue(shown(main) is HomeFragment)

        main.findViewById<View>(R.id.graphs_button).performClick()
        settle()
        assertTrue(shown(main) is GraphsFragment)
        assertTrue(shown(main)!!.childFragmentManager.fragments.single() is GarvelinOverlayFragment)

        main.findViewById<View>(R.id.history_button).performClick()
        settle()
        assertTrue(shown(main) is HistoryFragment)

        fromDrawer(main, R.id.navigation_profile)
        assertTrue(shown(main) is ProfileFragment)
    }

    @Test
    fun aHypoTheSyncFindsIsListedAndItsSurveyIsSaved() {
        val screen = Host.synced { Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).setup() }
        // meanwhile another device synced a low reading to the account; back in the app, its sync downloads it and its hypo detection stores a hypo
        val meter = GKMeter().apply { guid = "m-1"; lastSyncTimestamp = Date() } // every reading comes from a meter
        upload("meters", meter)
        upload("readings", GKReading().apply { guid = "low-1"; timestampGMT = Date(); bg = ConversionUtil.mgdlToInternal(50.0); this.meter = meter })
        Host.synced { screen.pause().resume() }
        val hypos = DatabaseHelper.getHelper(app).hypoDao
        assertEquals(1L, hypos.countOf())
        val main = screen.get()
        Host.synced { main.goToFragment(MainActivity.Tab.HYPO) } // what the sync-finished dialog's hypo button calls
        // the tab lists what its cursor loader delivers (a background query of the event provider, handed over on the main thread)
        val list = main.findViewById<ListView>(R.id.hypo_list)
        settleUntil { ((list.adapter as? HeaderViewListAdapter)?.wrappedAdapter as? CursorAdapter)?.cursor != null }
        rows(list).single { it.findViewById<View>(R.id.hypo_reading_item) != null }.performClick()

        val survey = Robolectric.buildActivity(HypoSurveyActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        val pager = survey.findViewById<ViewPager>(R.id.viewPager)
        while (!survey.isFinishing) {
            val page = survey.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:${pager.currentItem}")!!.requireView()
            // the first answer of symptoms, causes and treatment, then Next (the first tap closes the tooltip)
            page.findViewById<GridView?>(R.id.multiselect_grid)?.let { it.performItemClick(it.adapter.getView(0, null, it), 0, 0) }
            repeat(2) { page.findViewById<View>(R.id.action_button).performClick(); looper.idle() }
        }
        val hypo = hypos.queryForAll().single()
        assertNotEquals(0L, hypo.symptoms)
        assertNotEquals(0L, hypo.causes)
        assertNotEquals(0L, hypo.treatments)
    }

    @Test
    fun loggingOutFromTheProfileReturnsToTheWelcomeScreen() {
        // as a user would, after the main screen's sync: one still running stores the user again after the logout
        val main = signedInMain(synced = true)
        Host.synced { fromDrawer(main, R.id.navigation_profile) }
        assertEquals("Pat Doe", main.findViewById<View>(R.id.userName).findViewById<TextView>(R.id.lblPopup).text.toString())
        assertEquals("pat@example.com", main.findViewById<View>(R.id.userEmail).findViewById<TextView>(R.id.lblPopup).text.toString())
        while (shadowOf(app).nextStartedActivity != null) Unit // what opened before
        main.findViewById<View>(R.id.logOutButton).performClick()
        // the logout runs once the upload reports complete, while its second user sync may still store the server's user (LoginTest)
        Host.synced { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }

        val next = Host.nextScreen()
        assertEquals(FtueActivity::class.java.name, next.component!!.className)
        assertFalse(AppPreferences.isLoggedIn(app))
    }

    @Test
    fun aLogbookEntryIsEditedAndDeletedFromTheHistoryTab() {
        val notes = DatabaseHelper.getHelper(app).noteDao
        // the edits wait for the main screen's sync, as a user would: its upload stores its own copy of each note it marks
        val main = signedInMain(synced = true) {
            DatabaseHelper.getHelper(app).createOrUpdate(app, GKNote().apply { comments = "Felt shaky"; timestampGMT = Date() })
            upload("blood_pressures", GKBloodPressure().apply { guid = "bp-1"; timestampGMT = Date(); systolic = 128; diastolic = 84 })
        }
        Host.synced { main.findViewById<View>(R.id.history_button).performClick() }
        val list = main.findViewById<ListView>(R.id.history_list)
        settleUntil { list.adapter.count == 2 }
        // the blood pressure the sync downloaded is listed as its two values
        assertEquals("128/84", rows(list).single { it.getTag(R.id.tag_event) is GKBloodPressure }.findViewById<TextView>(R.id.biometricDataValue).text.toString())
        rows(list).single { it.getTag(R.id.tag_event) is GKNote }.performClick()

        val editIntent = shadowOf(main).nextStartedActivity
        val edit = Robolectric.buildActivity(EventConfirmationActivity::class.java, editIntent).setup().get()
        edit.findViewById<EditTextWithTitleArea>(R.id.customNoteEditText).text = "Felt better"
        shadowOf(edit).clickMenuItem(R.id.save_checkmark)
        assertEquals("Felt better", notes.queryForAll().single().comments)
        // the edit's result starts a server sync; its end tells the history to reload, which shows the new text without reopening
        shadowOf(main).receiveResult(editIntent, shadowOf(edit).resultCode, shadowOf(edit).resultIntent)
        settleUntil { shownNote(list) == "Felt better" }
        assertEquals("Felt better", shownNote(list))

        val delete = Robolectric.buildActivity(EventConfirmationActivity::class.java, editIntent).setup().get()
        delete.findViewById<View>(R.id.delete_button).performClick()
        assertTrue(notes.queryForAll().single().softDeleted)
    }

    @Test
    fun theGraphsTabShowsTheAveragesOfTheSyncedReadingsAndBloodPressures() {
        // another device of the user synced its meter with a reading, and two blood pressures; the main screen's sync downloads them
        val main = signedInMain(synced = true) {
            val meter = GKMeter().apply { guid = "m-1"; lastSyncTimestamp = Date() }
            upload("meters", meter)
            upload("readings", GKReading().apply { guid = "r-1"; timestampGMT = Date(); bg = ConversionUtil.mgdlToInternal(120.0); this.meter = meter })
            upload("blood_pressures", GKBloodPressure().apply { guid = "bp-1"; timestampGMT = Date(); systolic = 120; diastolic = 80 })
            upload("blood_pressures", GKBloodPressure().apply { guid = "bp-2"; timestampGMT = Date(System.currentTimeMillis() - 86_400_000L); systolic = 130; diastolic = 84 })
        }
        main.findViewById<View>(R.id.graphs_button).performClick()
        fun text(graph: Int, id: Int) = main.findViewById<View>(graph)?.findViewById<TextView>(id)?.text.toString()
        settleUntil { text(R.id.averageGraphBgCgm, R.id.scanText) == "120" && text(R.id.averageGraphBloodPressure, R.id.scanText) == "125/82" }
        main.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) } // a drawn frame

        assertEquals("120", text(R.id.averageGraphBgCgm, R.id.scanText))
        assertEquals("125/82", text(R.id.averageGraphBloodPressure, R.id.scanText))
        assertEquals(app.getString(R.string.mmhg), text(R.id.averageGraphBloodPressure, R.id.unitText))

        // its trends over one week: the patterns the server computed for that span from the reading
        val graphs = shown(main) as GraphsFragment
        graphs.requireView().findViewById<TabLayout>(R.id.sliding_tabs).getTabAt(1)!!.select()
        settle()
        val trends = graphs.childFragmentManager.fragments.single() as TrendsFragment
        trends.timeFrameControl.selectTab(1) // 2 wk, then 1 wk: a change of tab reloads the trends
        trends.timeFrameControl.selectTab(0)
        settle()
        assertEquals(7, AppPreferences.getDayCount(app))
        assertEquals(View.GONE, trends.requireView().findViewById<View>(R.id.emptyDataView).visibility)
        assertEquals(View.VISIBLE, trends.requireView().findViewById<View>(R.id.bestDaysCard).visibility)
    }

    @Test
    fun aBlindedStudysHomeListsTheDeviceAdded() {
        val main = signedInMain(synced = true) {
            AppPreferences.setProviderGroupSites(app, listOf(ProviderGroupSite().apply { name = "Study site"; blindedExperience = true }))
        }
        val home = shown(main) as SyncSplashFragment
        // the device picked in the add-device screen, handed back to the home screen
        home.onActivityResult(IntentConstants.REQUEST_DEVICE_LIST, Activity.RESULT_OK, Intent().putExtra("deviceList", arrayOf(SyncDeviceType.BAYER_CONTOUR_USB.uniqueName)))
        settle()
        val list = main.findViewById<ListView>(R.id.syncDeviceList)
        assertTrue(list.adapter is BlindedSyncDeviceScreenAdapter)
        // its row is drawn from the blinded row layout, with the device's name
        assertTrue(rows(list).any { it.findViewById<TextView>(R.id.device_name)?.text?.contains("Contour") == true })
    }

    /** Uploads a record of [path] to the signed-in account as another device of the user would. */
    private fun upload(path: String, record: GKObject) {
        val signIn = Host.request(server, "POST", "/api/v2/users/sign_in", """{"userLogin":{"email":"pat@example.com","password":"Secret123!"}}""", null)
        val key = if (path == "blood_pressures") "bloodPressures" else path
        val upload = Host.request(server, "POST", "/api/v2/$path", """{"$key":[${record.getJsonElement(app)}]}""", signIn.getHeaderField("Set-Cookie").substringBefore(';'))
        assertTrue(upload.responseCode in 200..201)
    }

    /**
     * Signs in; with [synced] the main screen is returned once its server syncs have ended (Host.synced),
     * so what [beforeOpening] put on the account is stored.
     */
    private fun signedInMain(synced: Boolean = false, beforeOpening: () -> Unit = {}): MainActivity {
        val intent = Host.signIn(server, "pat@example.com", "Secret123!")
        beforeOpening()
        if (synced) return Host.synced { Robolectric.buildActivity(MainActivity::class.java, intent).setup().get() }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { settle() }
    }

    /** The text the history's note row shows. */
    private fun shownNote(list: ListView) =
        rows(list).single { it.getTag(R.id.tag_event) is GKNote }.findViewById<TextView>(R.id.history_comment_text).text.toString()

    /** The list's rows, laid out as on a phone screen. */
    private fun rows(list: ListView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /** Lets the main looper and the app's threads run until the condition holds (at most 20 s). */
    private fun settleUntil(condition: () -> Boolean) {
        repeat(200) { if (condition()) return; settle(1) }
    }

    /** The drawer opened, the item tapped and the drawer closed (the close animation ends at once). */
    private fun fromDrawer(main: MainActivity, item: Int) {
        val drawer = main.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawer.openDrawer(GravityCompat.START, false)
        main.findViewById<View>(item).performClick()
        drawer.closeDrawer(GravityCompat.START, false)
        settle()
    }

    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.content)

    /** Lets the screen's server round trips answer on their threads. */
    private fun settle(times: Int = 20) = repeat(times) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(50) }
}
