package com.garvelin.logbook.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKNote
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.biometricdata.GKA1C
import com.garvelin.data.gkmodels.biometricdata.GKBloodPressure
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.devicesync.testdevices.ContourUsbMeter
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.EventConfirmationActivity
import com.garvelin.logbook.activity.event.SelectAddEventActivity
import com.garvelin.logbook.activity.event.SimpleEventActivity
import com.garvelin.logbook.activity.redesign.ChartsAndGraphsActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.adapter.HistoryAdapter
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.fragment.BaseHomeFragment
import com.garvelin.logbook.fragment.event.FoodEventFragment
import com.garvelin.logbook.fragment.event.MedicationOrInsulinEventFragment
import com.garvelin.logbook.fragment.event.NoteEventFragment
import com.garvelin.logbook.graphs.AverageGraph
import com.garvelin.logbook.graphs.AverageGraphLiveView
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.ui.GarvelinTimeFrameControl
import com.garvelin.logbook.utility.PumpCgmGraphUtility
import com.garvelin.server.StandInServer
import com.garvelin.ui.datasource.GoalsDataSource
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import java.time.Duration
import java.util.Date
import kotlin.math.abs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer

/** The redesign main screen's home dashboard, daily log and graphs, on data stored through the app's DAOs. */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper get() = DatabaseHelper.getHelper(app)
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun signedInUser() {
        val preferences = GKPreferences().apply { meterUnits = BloodGlucoseUnits.MGDL.value }
        AppPreferences.setGKUser(app, GKUser().apply {
            garvelinCode = "ABC123"; guid = "user-guid"; email = "pat@example.com"; countryOfResidence = "US"
            this.preferences = preferences; lastSyncTimestamps = GKUser.LastSyncTimestamps()
        })
        AppPreferences.setLoggedIn(app, true)
        AppPreferences.setGKPreferences(app, preferences)
    }

    /** Meter readings of the last hours, in mg/dL: 100 and 150 in range, 250 high, 60 low; average 140. */
    private fun storeReadings(): GKMeter {
        val meter = GKMeter().apply { lastSyncTimestamp = Date() }
        helper.createOrUpdate(app, meter)
        val now = System.currentTimeMillis()
        val sinceMidnight = now - DateUtil.getStartOfDay(Date(now)).time // today's readings stay today, even just after midnight
        listOf(100, 150, 250, 60).forEachIndexed { i, mgdl ->
            val reading = GKReading(Date(now - sinceMidnight * (i + 1) / 5), ConversionUtil.mgdlToInternal(mgdl.toDouble()))
            helper.createOrUpdate(app, reading.apply { this.meter = meter })
        }
        AppPreferences.updateAfterSync(app) // as at the end of a meter sync: the glucose source follows the data
        return meter
    }

    /** Lets the main looper run until the condition holds: the screens load their data on background threads. */
    private fun idleUntil(condition: () -> Boolean) {
        repeat(1000) { if (condition()) return; looper.idle(); Thread.sleep(20) }
    }

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    @Test
    fun theHomeScreenShowsTheAccountsReadingsAndItsAddButtonOpensTheAddEventList() {
        val server = Host.startServer()
        // the account's meter readings were synced by another device before the user signs in here: 4 of 8 in range
        // (100, 150, 120, 130 mg/dL), 3 high (200, 230, 250), 1 low (60); average 155
        val account = """{"user":{"email":"pat@example.com","password":"Secret123!","firstName":"Pat","lastName":"Doe","dateOfBirth":"1980-05-01T00:00:00.000Z"}}"""
        val cookie = post(server, "users", account, null).getHeaderField("Set-Cookie")
        val meter = GKMeter().apply { guid = "m-1"; lastSyncTimestamp = Date() }
        post(server, "meters", """{"meters":[${meter.getJsonElement(app)}]}""", cookie)
        val readings = listOf(100, 150, 120, 130, 200, 230, 250, 60).mapIndexed { i, mgdl ->
            GKReading(Date(System.currentTimeMillis() - (i + 1) * 600_000L), ConversionUtil.mgdlToInternal(mgdl.toDouble())).apply { guid = "r-$i"; this.meter = meter }.getJsonElement(app)
        }
        post(server, "readings", """{"readings":$readings}""", cookie)
        AppPreferences.setLoggedIn(app, false)
        val main = Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).setup().get()
        val card = main.findViewById<View>(R.id.primaryDataCard)
        val trend = main.findViewById<View>(R.id.imageViewTrendEmoji)
        idleUntil { text(card, R.id.titleValue) == "155" && trend.isShown && AppPreferences.getAppConfig(app) != null }
        draw(main) // at the start's screen size: the card and the quick buttons below the goals scroll into view

        assertEquals("155", text(card, R.id.titleValue))
        assertEquals(app.getString(R.string.value_int_percent, "50"), text(card.findViewById(R.id.btInRange), R.id.percentageText))
        assertTrue(trend.isShown) // the top trend is the server's summary of the readings
        val add = main.findViewById<View>(R.id.addButton)
        assertTrue(card.height > 0 && add.isShown && add.width > 0 && add.height > 0)
        add.performClick()
        val select = Robolectric.buildActivity(SelectAddEventActivity::class.java, started(SelectAddEventActivity::class.java)).setup().get()
        assertEquals(8, select.findViewById<RecyclerView>(R.id.list).adapter!!.itemCount)
        server.stop()
    }

    @Test
    fun theHomeCardsBarFollowsNewReadings() {
        val meter = storeReadings() // 2 of 4 in range: half the bar
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val card = main.findViewById<View>(R.id.primaryDataCard)
        idleUntil { text(card, R.id.titleValue) == "140" }
        helper.createOrUpdate(app, GKReading(Date(), ConversionUtil.mgdlToInternal(110.0)).apply { this.meter = meter })
        (main.supportFragmentManager.findFragmentById(R.id.content) as BaseHomeFragment).refresh() // as after a sync
        idleUntil { text(card.findViewById(R.id.btInRange), R.id.percentageText) == app.getString(R.string.value_int_percent, "60") }
        val bar = card.findViewById<View>(R.id.percentageBar)
        // 3 of 5 in range: the segment takes 60 % of the bar (it kept its old half)
        assertEquals(bar.width * 3 / 5f, card.findViewById<View>(R.id.viewInRange).width.toFloat(), 2f)
    }

    private fun post(server: StandInServer, path: String, body: String, cookie: String?) =
        Host.request(server, "POST", "/api/v2/$path", body, cookie).also { assertTrue(it.responseCode in 200..201) }

    @Test
    fun anEntryIsEditedAndDeletedFromTheDailyLog() {
        helper.createOrUpdate(app, GKA1C().apply { value = 650; timestampGMT = Date(); setManual() })
        helper.createOrUpdate(app, GKNote().apply { comments = "Felt shaky"; timestampGMT = Date() })
        helper.createOrUpdate(app, GKBloodPressure().apply { systolic = 128; diastolic = 84; timestampGMT = Date(); setManual() })
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<ListView>(R.id.history_list)
        idleUntil { list.adapter.count == 3 }
        assertEquals("128/84", text(rows(list).first { it.getTag(R.id.tag_event) is GKBloodPressure }, R.id.biometricDataValue))

        val row = rows(list).first { it.getTag(R.id.tag_event) is GKA1C }
        // the row shows its own kind's fields, none of another kind's
        assertTrue(row.findViewById<View>(R.id.biometricDataValue).isShown)
        assertFalse(listOf(R.id.reading_list_bg, R.id.history_food_text, R.id.history_medication_text, R.id.history_comment_text).any { row.findViewById<View>(it).isShown })
        row.performClick()
        val editIntent = shadowOf(history).nextStartedActivity
        val edit = Robolectric.buildActivity(SimpleEventActivity::class.java, editIntent).setup().get()
        edit.findViewById<EditTextWithTitleField>(R.id.a1c).setText("7.1")
        shadowOf(edit).clickMenuItem(R.id.save_checkmark)
        assertEquals(710, helper.a1CsDao.queryForAll().single().value)

        val delete = Robolectric.buildActivity(SimpleEventActivity::class.java, editIntent).setup().get()
        delete.findViewById<View>(R.id.deleteButtons).performClick()
        assertTrue(helper.a1CsDao.queryForAll().single().softDeleted)
        idleUntil { list.adapter.count == 2 }
        // a note deleted from its own screen leaves the list at once too
        rows(list).single { it.getTag(R.id.tag_event) is GKNote }.performClick()
        Robolectric.buildActivity(EventConfirmationActivity::class.java, shadowOf(history).nextStartedActivity).setup().get()
            .findViewById<View>(R.id.delete_button).performClick()
        idleUntil { list.adapter.count == 1 }
        assertEquals(1, list.adapter.count)
    }

    @Test
    fun theDailyLogFindsTheDayOfItsOnlyEntry() {
        helper.createOrUpdate(app, GKNote().apply { comments = "Felt shaky"; timestampGMT = Date() })
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<ListView>(R.id.history_list)
        idleUntil { list.adapter.count == 1 }
        // the row the list scrolls to for today, after a day's change: the one (and last) row
        assertEquals(0, (list.adapter as HistoryAdapter).getItemPosition(Date()))
    }

    @Test
    fun theDailyLogsDayGraphShowsAReadingOverTheAxisLabelOfItsHour() {
        val meter = GKMeter().apply { lastSyncTimestamp = Date() }
        helper.createOrUpdate(app, meter)
        val at = Date(DateUtil.getStartOfDayGMT(Date()).time + (6 * 60 + 26) * 60_000L) // 6:26 AM, the graph's day
        helper.createOrUpdate(app, GKReading(at, ConversionUtil.mgdlToInternal(120.0)).apply { this.meter = meter })
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val labels = (history.findViewById<ViewGroup>(R.id.time_axis_frame).getChildAt(0) as ViewGroup).children.map { it as TextView }.toList()
        idleUntil { labels[0].text.isNotEmpty() }
        draw(history)

        fun left(view: View) = IntArray(2).also { view.getLocationInWindow(it) }[0]
        val graph = history.findViewById<View>(R.id.cgm_graph_view)
        val dot = left(graph) + PumpCgmGraphUtility.getXPositionForEvent(app, at, graph.width)
        val under = labels.minByOrNull { abs(left(it) + it.totalPaddingLeft + (it.layout.getLineLeft(0) + it.layout.getLineRight(0)) / 2 - dot) }!!
        assertEquals("6am", under.text.toString())
    }

    @Test
    fun theGraphScreenShowsTheWeeksAverageAndEachDaysAverage() {
        val meter = storeReadings() // today: average 140
        for ((daysAgo, mgdl) in listOf(1 to 200, 10 to 300)) { // yesterday, and a day outside the week
            helper.createOrUpdate(app, GKReading(Date(System.currentTimeMillis() - daysAgo * 86_400_000L), ConversionUtil.mgdlToInternal(mgdl.toDouble())).apply { this.meter = meter })
        }
        val charts = Robolectric.buildActivity(ChartsAndGraphsActivity::class.java).setup().get()
        charts.findViewById<GarvelinTimeFrameControl>(R.id.time_frame_control).selectTab(0) // the "1 week" tab
        val bgAverage = charts.findViewById<AverageGraphLiveView>(R.id.averageGraphBgCgm)
        idleUntil { text(bgAverage, R.id.scanText) == "152" }
        draw(charts) // a frame as a device draws it: the graph's drawn callback hands its scan line on

        assertEquals("152", text(bgAverage, R.id.scanText)) // (100 + 150 + 250 + 60 + 200) / 5
        assertEquals(app.getString(R.string.average_small), text(bgAverage, R.id.averageText))
        val graph = bgAverage.content as AverageGraph
        val (today, yesterday) = graph.getAverageGraphView()!!.snappablePoints // newest day first
        tap(graph, yesterday)
        draw(charts)
        assertEquals("200", text(bgAverage, R.id.scanText))
        tap(graph, today)
        draw(charts)
        assertEquals("140", text(bgAverage, R.id.scanText))
        assertEquals(app.getString(R.string.today), text(bgAverage, R.id.periodText))
    }

    /** The list's rows, laid out as on a phone screen. */
    private fun rows(list: ListView): List<View> {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun draw(activity: Activity) = activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }

    /** A tap at x on the graph's plot area. */
    private fun tap(graph: View, x: Float) = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
        graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, graph.height - 10f, 0))
    }

    /** The next screen of this class the app started (the main screen also asks for permissions first). */
    private fun started(type: Class<*>) = generateSequence { Host.nextStarted() }.first { it.component?.className == type.name }

    @Test
    fun theHomeQuickButtonsOpenTheAddEventScreenOnTheirPages() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for ((button, page) in listOf(R.id.foodButton to FoodEventFragment::class.java,
                R.id.insulinButton to MedicationOrInsulinEventFragment::class.java, R.id.notesButton to NoteEventFragment::class.java)) {
            main.findViewById<View>(button).performClick()
            val add = Robolectric.buildActivity(RedesignAddEventActivity::class.java, started(RedesignAddEventActivity::class.java)).setup().get()
            assertTrue(page.isInstance(add.supportFragmentManager.findFragmentById(R.id.addEventFragmentView)))
        }
    }

    /** A new user's four goals, each followed from its Start through its screens to its end, then counted completed on the home card. */
    @Test
    fun eachGoalIsFollowedFromItsStartToItsEndAndCountedCompleted() {
        val server = Host.startServer()
        AppPreferences.setLoggedIn(app, false)
        val home = Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).setup()
        val main = home.get()
        fun start(button: Int): Activity {
            idleUntil { main.findViewById<View>(button) != null } // the goals come with the first sync
            main.findViewById<View>(button).performClick()
            return screen()
        }
        var completed = 0
        fun completes(type: GKGoal.GoalType) {
            home.pause().resume() // the user is back on the home screen
            val count = app.getString(R.string.goals_completed, "${++completed}", "4")
            val progress = main.findViewById<View>(R.id.goalsProgressView)
            idleUntil { text(progress, R.id.completedText) == count }
            assertEquals(count, text(progress, R.id.completedText))
            assertEquals(GKGoal.GoalStatus.COMPLETED, helper.goalDao.queryForEq("type", type).single().status)
        }

        // the device choice shows the glucose kinds only; "I don't check" ends the goal
        next(start(R.id.sync_glucose_deviceButton))
        val glucose = screen()
        assertEquals(listOf(true, true, false, true), listOf(R.id.bCGM, R.id.bBGM, R.id.bPump, R.id.bNoGlucose).map { glucose.findViewById<View>(it).isShown })
        pick(glucose, R.id.bNoGlucose)
        completes(GKGoal.GoalType.SYNC_BLOOD_GLUCOSE_DEVICE)

        // a syringe: the manual-entry routine, then the insulin page, where a dose is saved
        next(start(R.id.sync_insulin_deviceButton))
        pick(screen(), R.id.bSyringe)
        next(screen())
        val insulin = screen()
        insulin.findViewById<View>(R.id.button_right).performClick() // its Custom tab: the first row makes one
        val list = insulin.findViewById<ListView>(R.id.listView)
        list.adapter.getView(0, null, list).performClick()
        val confirm = screen(shadowOf(insulin).nextStartedActivityForResult.intent)
        confirm.findViewById<EditTextWithTitleField>(R.id.medication_name_edit_text).setText("Humalog")
        confirm.findViewById<EditTextWithTitleField>(R.id.medication_type_text).editText.performClick()
        looper.idle()
        val regimen = ShadowDialog.getLatestDialog() as AlertDialog
        regimen.findViewById<ListView>(R.id.insulinTypeList)!!.let { it.adapter.getView(0, null, it).performClick() }
        regimen.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        confirm.findViewById<EditTextWithTitleField>(R.id.edit_text_units).setText("4")
        menu(confirm, R.id.add_more)
        shadowOf(insulin).receiveResult(confirm.intent, shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
        menu(insulin, R.id.save_checkmark)
        completes(GKGoal.GoalType.TRACK_YOUR_INSULIN)

        // the meals page, then the microphone page: once allowed, the food said is found and saved
        val meals = start(R.id.add_foodButton)
        next(meals)
        val microphone = screen()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        next(microphone)
        val speech = screen()
        val heard = Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf("Banana")) }
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(heard)
        val found = speech.findViewById<View>(R.id.bContinue)
        idleUntil { found.isShown } // once the server found what was heard
        found.performClick()
        screen().findViewById<View>(R.id.bContinue).performClick() // the results
        menu(screen(), R.id.save_checkmark)
        completes(GKGoal.GoalType.ADD_FOOD)

        // the profile: its type and gender, each picked above its Next, then Done
        var profile = start(R.id.complete_patient_profileButton)
        repeat(2) {
            val options = profile.findViewById<ListView>(R.id.listView)
            assertTrue(options.bottom <= profile.findViewById<View>(R.id.btnNext).top)
            options.getChildAt(1).findViewById<View>(R.id.rdbCheck).performClick()
            next(profile)
            profile = screen()
        }
        next(profile)
        completes(GKGoal.GoalType.COMPLETE_PATIENT_PROFILE)
        server.stop()
    }

    /** A user whose only stored goal is to track insulin gets that goal listed, with no glucose goal before it. */
    @Test
    fun anInsulinGoalAloneIsListed() {
        helper.createOrUpdate(app, GKGoal().apply { type = GKGoal.GoalType.TRACK_YOUR_INSULIN })
        val goals = GoalsDataSource().apply { refresh(app, helper) }.data
        assertEquals(listOf(GKGoal.GoalType.TRACK_YOUR_INSULIN), goals.map { it.goal.type })
    }

    /** The next screen the app opened, as it shows: a scrolling content shows between the toolbar and the buttons below it. */
    private fun screen(intent: Intent = Host.nextScreen()): Activity {
        @Suppress("UNCHECKED_CAST")
        val opened = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        settle() // its server round trips
        draw(opened)
        opened.findViewById<ViewGroup>(R.id.nsvContent)?.let { content ->
            assertTrue(content.getChildAt(0).height > 0 && opened.findViewById<View>(R.id.bContinue).isShown)
            assertTrue(opened.findViewById<View>(R.id.toolbar).bottom <= content.top)
        }
        return opened
    }

    /** A tap on the screen's bottom button (Next, Done, Enable microphone). */
    private fun next(screen: Activity) = screen.findViewById<View>(R.id.bMain).performClick()

    /** A tap on an item of the screen's toolbar (Save, Add). */
    private fun menu(screen: Activity, item: Int) {
        settle() // the screen enables it once its fields are read
        screen.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(item, 0)
        settle()
    }

    private fun settle() = repeat(10) { looper.idleFor(Duration.ofMillis(50)); Thread.sleep(20) }

    /** A tap on a device choice, then on Next. */
    private fun pick(screen: Activity, choice: Int) {
        screen.findViewById<View>(choice).findViewById<View>(R.id.llWrapper).performClick()
        next(screen)
    }

    @Test
    fun theDevicesButtonAndTheSyncDeepLinkOpenTheDeviceHub() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.devicesButton).performClick()
        val fromButton = started(SyncSplashActivity::class.java)
        Robolectric.buildActivity(MainActivity::class.java,
            Intent(app, MainActivity::class.java).putExtra("deepLink", true).putExtra("deeplinkPath", "/sync")).setup()
        for (intent in listOf(fromButton, started(SyncSplashActivity::class.java))) {
            val hub = Robolectric.buildActivity(SyncSplashActivity::class.java, intent).setup().get()
            assertTrue(hub.supportFragmentManager.findFragmentByTag("syncSplashFragment")!!.isResumed)
        }
    }

    /** A USB meter plugged in opens its sync from the main screen, and no longer once that screen is closed. */
    @Test
    fun aUsbMeterPluggedInOpensItsSyncOnlyWhileTheMainScreenIsOpen() {
        ShadowUsbLink.attach(ContourUsbMeter(readings = emptyList()), 6777, 24578, UsbConstants.USB_CLASS_HID, transfer = UsbConstants.USB_ENDPOINT_XFER_INT)
        TransportStatusReceiver.setup(app) // as the app's first screen does, its USB broadcasts registered
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        started(SyncActivity::class.java)
        main.pause().stop().destroy()
        shadowOf(app).clearNextStartedActivities()
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        looper.idle()
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
