/*
 * Covers the account screens under Robolectric. Before every test, signIn builds a main screen
 * signed in to a fresh server. Screens are reached through the intents the app starts. next walks
 * Host.nextStarted() until it finds the wanted class and builds it. fromAccount goes from the main
 * screen to Account and on to a button's screen, and connectCareTeam walks the care-team code
 * flow. Data the server must already hold is posted with Host.request under a second session from
 * session(), and Host.synced wraps steps whose syncs must finish first. idleUntil polls while
 * advancing the main looper and sleeping, before checks on views, AppPreferences, the database or
 * the server's stored user.
 */
package com.garvelin.logbook.activity.redesign

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.GKAdherenceCard
import com.garvelin.data.gkmodels.GKHypoEvent
import com.garvelin.data.gkmodels.GKMeter
import com.garvelin.data.gkmodels.GKReading
import com.garvelin.data.gkmodels.GKReminder
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.PartnerConsent
import com.garvelin.data.util.AlarmUtility
import com.garvelin.library.servertasks.v3.AppConfigTask
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import androidx.recyclerview.widget.RecyclerView
import com.garvelin.library.servertasks.proconnect.GKProConnectTask
import com.garvelin.library.servertasks.proconnect.ProConnectResponse
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.AboutActivity
import com.garvelin.logbook.activity.DeleteAccountActivity
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.activity.HypoMapActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.PartnerConsentActivity
import com.garvelin.logbook.activity.SendFaxActivity
import com.garvelin.logbook.activity.SetTargetBGActivity
import com.garvelin.logbook.activity.ShareActivity
import com.garvelin.logbook.activity.ShareOptionsActivity
import com.garvelin.logbook.activity.proconnect.ProConnectActivity
import com.garvelin.logbook.activity.proconnect.ProConnectCodeActivity
import com.garvelin.logbook.activity.proconnect.ProConnectExplanationActivity
import com.garvelin.logbook.activity.proconnect.ProConnectSuccessActivity
import com.garvelin.mids.activity.OnboardingActivity
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.fragment.OnboardingNextStepsFragment
import com.garvelin.mids.fragment.ShareDataFragment
import com.garvelin.mids.gkmodel.GKPatientAdjustment
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.R as MidsR
import com.garvelin.networking.ApiListener
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import com.google.gson.JsonParser
import java.io.File
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Date
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.koin.java.KoinJavaComponent.get
import android.hardware.usb.UsbConstants
import com.garvelin.devicesync.testdevices.ContourUsbMeter
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.library.activity.SyncTutorialActivity
import com.garvelin.library.dialogs.LightBlueSyncDialog
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.syncdevicetypes.SyncDeviceType
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest {
    /**
     * lateinit fields are set in signIn before every test. Reading one before that throws.
     */
    private lateinit var server: StandInServer
    /**
     * The main screen's controller is kept so tests can pause and resume it, which runs the main
     * screen's user sync.
     */
    private lateinit var mainScreen: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    /**
     * A getter, so each use gets the current application.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun signIn() {
        // Each test gets its own server, and stop shuts it down after the test.
        server = Host.startServer()
        // Builds the main screen from the intent Host.signIn returns, inside Host.synced.
        mainScreen = Host.synced { Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).setup() }
        main = mainScreen.get()
    }

    @After
    fun stop() = server.stop()

    /** Builds the next screen of this type the app starts (the main screen's permission request may come first). */
    private fun <T : Activity> next(type: Class<T>): T =
        Robolectric.buildActivity(type, generateSequence { Host.nextStarted() }.first { it.component?.className == type.name }).setup().get()

    /**
     * Opens Account from the main screen's account button, taps one of its buttons, and returns
     * the screen that tap starts. Each step takes its intent through next, so earlier intents that
     * were not taken are skipped.
     */
    private fun <T : Activity> fromAccount(button: Int, type: Class<T>): T {
        main.findViewById<View>(R.id.accountButton).performClick()
        next(AccountActivity::class.java).findViewById<View>(button).performClick()
        return next(type)
    }

    /**
     * Polls up to 200 rounds of 20 ms looper time plus 20 ms sleep. It never fails by itself, so
     * the assertion after it reports a timeout.
     */
    private fun idleUntil(done: () -> Boolean) =
        repeat(200) { if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }

    /** A 140 mg/dL meter reading ten minutes ago, stored as a meter sync stores it. */
    /** A session of the signed-in account on the stand-in, as another device of the user opens one. */
    private fun session() = Host.request(server, "POST", "/api/v2/users/sign_in",
        """{"userLogin":{"email":"pat@example.com","password":"Secret123!"}}""", null).getHeaderField("Set-Cookie")

    /**
     * Stores a meter first so the reading can point at it. The reading is 600,000 ms (ten minutes)
     * old, and its 140 mg/dL is converted to the internal unit.
     */
    private fun storeReading() {
        val helper = DatabaseHelper.getHelper(app)
        val meter = GKMeter().apply { lastSyncTimestamp = Date() }
        helper.createOrUpdate(app, meter)
        helper.createOrUpdate(app, GKReading(Date(System.currentTimeMillis() - 600_000L), ConversionUtil.mgdlToInternal(140.0)).apply { this.meter = meter })
    }

    /** Chooses the delivery button on the share screen and creates the report on the options screen it opens (for the [period] picked). */
    private fun createReport(share: ShareActivity, button: Int, period: String? = null) {
        share.findViewById<View>(button).performClick()
        // Takes started-for-result requests until it reaches the options screen's request. Other
        // requests are skipped.
        val request = generateSequence { shadowOf(share).nextStartedActivityForResult }
            .first { it.intent.component?.className == ShareOptionsActivity::class.java.name }
        val options = Robolectric.buildActivity(ShareOptionsActivity::class.java, request.intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle() // the period spinner lays out its first entry
        // Selects the spinner entry whose text equals the period. first throws if no entry
        // matches.
        if (period != null) options.findViewById<Spinner>(R.id.share_spinner).run {
            setSelection((0 until count).first { getItemAtPosition(it) == period })
            shadowOf(Looper.getMainLooper()).idle()
        }
        options.findViewById<View>(R.id.create_button).performClick()
        // The options screen's result goes back to the share screen by hand, with the request
        // intent that started it.
        shadowOf(share).receiveResult(request.intent, shadowOf(options).resultCode, shadowOf(options).resultIntent)
    }

    /**
     * Reads the value line (lblPopup) inside the row with that id.
     */
    private fun subtext(screen: android.app.Activity, button: Int) =
        screen.findViewById<View>(button).findViewById<TextView>(R.id.lblPopup).text.toString()

    @Test
    fun theProfileShowsTheUsersNameAndUnitsAndAWrongPasswordDoesNotDeleteTheAccount() {
        val profile = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()
        assertEquals("Pat Doe", subtext(profile, R.id.userName))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertEquals(settings.getString(R.string.mg_dl), subtext(settings, R.id.meterUnits))

        // Delete is opened from the profile and built from the intent the profile starts.
        profile.findViewById<View>(R.id.deleteAccountButton).performClick()
        val delete = Robolectric.buildActivity(DeleteAccountActivity::class.java, Host.nextStarted()).setup().get()
        delete.findViewById<View>(R.id.btnDeleteAccount).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.findViewById<EditText>(R.id.edit_input_value)!!.setText("wrong")
        // The dialog's positive button sends the deletion with the wrong password.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val error = delete.findViewById<TextView>(R.id.deactivateError)
        // The error shows only after the server replies, so it is polled for up to 100 rounds.
        repeat(100) { if (error.visibility != View.VISIBLE) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertEquals(delete.getString(R.string.password_was_incorrect_please_try_again), error.text.toString())
        assertEquals(View.VISIBLE, delete.findViewById<View>(R.id.deleteAccountLabel).visibility)
        // After the refused deletion, the server still holds the account.
        assertNotNull(server.storedUser("pat@example.com"))
    }

    @Test
    fun theHypoMapListsTheHypoOfALowReading() {
        // another device synced a low reading; back in the app, the user sync downloads it and its hypo detection stores a hypo
        val cookie = session()
        // The meter and the reading are posted under a second session, so the app's own database
        // holds neither of them.
        val meter = GKMeter().apply { guid = "m-1"; lastSyncTimestamp = Date() }
        // The meter is posted before the reading that refers to it.
        Host.request(server, "POST", "/api/v2/meters", """{"meters":[${meter.getJsonElement(app)}]}""", cookie)
        // 50 mg/dL is the low reading that the hypo detection turns into a hypo.
        val low = GKReading(Date(), ConversionUtil.mgdlToInternal(50.0)).apply { guid = "low-1"; this.meter = meter }
        Host.request(server, "POST", "/api/v2/readings", """{"readings":[${low.getJsonElement(app)}]}""", cookie)
        // Pausing and resuming the main screen runs its user sync, and Host.synced waits for it to
        // finish.
        Host.synced { mainScreen.pause().resume() }

        val map = Robolectric.buildActivity(HypoMapActivity::class.java).setup().get()
        assertEquals(map.getString(R.string.hypo_map), map.findViewById<TextView>(R.id.toolbar_title).text.toString())
        val list = map.findViewById<ListView>(R.id.hypo_list)
        // Collects the shown glucose text of every adapter row, skipping rows that lack that view.
        fun shown() = (0 until list.adapter.count).mapNotNull { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.hypo_reading_list_bg)?.text?.toString() }
        idleUntil { shown().isNotEmpty() }
        // Exactly one hypo is listed, and it shows 50.
        assertEquals(listOf("50"), shown())
    }

    @Test
    fun viewAllOnTheHypoMapListsAHypoOlderThanTwoWeeks() {
        val helper = DatabaseHelper.getHelper(app)
        val meter = GKMeter().apply { lastSyncTimestamp = Date() }
        helper.createOrUpdate(app, meter)
        // 20 × 86,400,000 ms puts the reading twenty days in the past, older than two weeks.
        val low = GKReading(Date(System.currentTimeMillis() - 20 * 86_400_000L), ConversionUtil.mgdlToInternal(50.0)).apply { this.meter = meter }
        helper.createOrUpdate(app, low)
        helper.createOrUpdate(app, GKHypoEvent(low)) // as the hypo detection stores it

        val map = Robolectric.buildActivity(HypoMapActivity::class.java).setup().get()
        val list = map.findViewById<ListView>(R.id.hypo_list)
        fun shown() = (0 until list.adapter.count).mapNotNull { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.hypo_reading_list_bg)?.text?.toString() }
        // The list's parent is the page. A view added to it besides the list stands for the empty
        // state.
        val page = list.parent as android.view.ViewGroup
        idleUntil { page.childCount > 2 } // no recent hypo: a full-screen View All stands in for the list
        // The last child added holds the View All button.
        page.getChildAt(page.childCount - 1).findViewById<View>(R.id.btnViewAll).performClick()
        idleUntil { shown().isNotEmpty() }
        assertEquals(listOf("50"), shown())
    }

    @Test
    fun aTargetRangeSetInSettingsIsStoredAndSentToTheServer() {
        fromAccount(R.id.settingsButton, SettingsActivity::class.java).findViewById<View>(R.id.setTargetBGRange).performClick()
        // Host.synced makes the targets screen get built only after the screens' syncs have ended.
        val targets = Host.synced { next(SetTargetBGActivity::class.java) } // once the user syncs the screens started have ended
        val beforeMeal = targets.findViewById<EditText>(R.id.upperLimitBeforeEdit)
        // Focus is given before typing. The back press then saves the value.
        beforeMeal.requestFocus()
        beforeMeal.setText("140")
        targets.onBackPressed()
        // The value is stored locally, in the internal unit, as soon as the screen is left.
        assertEquals(ConversionUtil.mgdlToInternal(140.0), AppPreferences.getGKPreferences(app).beforeMealNormalGlucoseMax)
        // Reads the preference from the server's stored user JSON. Any missing level yields null.
        fun onServer() = server.storedUser("pat@example.com")?.getAsJsonObject("preference")?.get("beforeMealNormalGlucoseMax")?.asInt
        // The upload runs in the background, so the server is polled for the value.
        idleUntil { onServer() == ConversionUtil.mgdlToInternal(140.0) }
        assertEquals(ConversionUtil.mgdlToInternal(140.0), onServer())
    }

    @Test
    fun aReportOfTheReadingsOnTheServerIsCreatedAndOfferedByEmail() {
        // One reading is stored, so the report has exactly one value to count.
        storeReading()
        val share = fromAccount(R.id.shareReportButton, ShareActivity::class.java)
        // Both periods run on the same share screen, one after the other.
        for (period in listOf("Last month", "Last 2 weeks")) {
            createReport(share, R.id.emailPdfButton, period)
            // The share screen uploads the reading first; the stand-in computes the report from what it stores.
            val chooser = generateSequence { Host.nextStarted() }.first { it.action == android.content.Intent.ACTION_CHOOSER }
            // The chooser found above wraps an intent whose type is application/pdf.
            assertEquals("application/pdf", chooser.getParcelableExtra<android.content.Intent>(android.content.Intent.EXTRA_INTENT)!!.type)
            // Searches the app's data directory, the parent of filesDir, for a PDF. Each file is
            // deleted after it is read, so the next period finds only its own report.
            val file = app.filesDir.parentFile!!.walk().first { it.name.endsWith(".pdf") }
            val pdf = file.readText().also { file.delete() }
            // The report text gives the count and the average of the one stored reading.
            assertTrue(pdf, pdf.contains("1 readings, average 140 mg/dL"))
            // the report covers the period picked: "Report <start> - <end>: ..."
            val (start, end) = Regex("Report (\\S+) - (\\S+):").find(pdf)!!.destructured
            // A month spans more than 20 days and two weeks spans fewer, so the length of the span
            // tells which period was used. For example, a start 30 days before the end gives true,
            // which must match "Last month". The report text is the failure message.
            assertEquals(pdf, period == "Last month", ChronoUnit.DAYS.between(LocalDate.parse(start), LocalDate.parse(end)) > 20)
        }
    }

    @Test
    fun withTheCareTeamAndTheDailyLogHiddenTheAccountIconStillOpensAccount() {
        // the server's app config for the account hides both (features.json's flags), as a study's config does
        val cookie = session()
        // Reads the account's app config as JSON through the second session.
        val config = JsonParser.parseString(Host.request(server, "GET", AppConfigTask.LIST_ENDPOINT, null, cookie).inputStream.reader().readText()).asJsonObject
        // Marks both navigation features disabled_for_study in availableFeatures.
        listOf("home_navigation_provider", "home_navigation_dailyLog").forEach { config.getAsJsonObject("availableFeatures").addProperty(it, "disabled_for_study") }
        // Writes the changed config back. A 200 response confirms the server took it.
        assertEquals(200, Host.request(server, "PUT", AppConfigTask.LIST_ENDPOINT, config.toString(), cookie).responseCode)
        // the user leaves and comes back twice: the config arrives on one return, the care team button hides on the next
        repeat(2) { Host.synced { mainScreen.pause().resume() } }
        // Care team and daily log are hidden, while Devices still shows.
        assertEquals(listOf(false, false, true), listOf(R.id.pgsHealthcareButton, R.id.dailyLogButton, R.id.devicesButton).map { main.findViewById<View>(it).isShown })

        // a touch on the account icon, where the user sees it, opens Account
        val icon = main.findViewById<View>(R.id.accountButton)
        // Works out the icon's centre in window coordinates, which is where the touch is sent.
        val at = IntArray(2).also { icon.getLocationInWindow(it) }
        val (x, y) = at[0] + icon.width / 2f to at[1] + icon.height / 2f
        // Drains the intents started during the returns, so the next intent read is the one the
        // touch starts.
        while (shadowOf(app).nextStartedActivity != null) Unit // screens the returns started
        // Sends a down and then an up at the same point through the window's decor view. A view
        // drawn above the icon would therefore take the touch instead of it.
        listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { main.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, it, x, y, 0)) }
        shadowOf(Looper.getMainLooper()).idle() // the click the touch posts
        assertEquals(AccountActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun afterThreeFaxesInAMonthTheFaxOptionIsRefused() {
        storeReading()
        // Records three fax timestamps now, all within the current month.
        repeat(3) { AppPreferences.setNewEFaxTimestamp(app) }
        val share = fromAccount(R.id.shareReportButton, ShareActivity::class.java)
        // With the limit reached, creating a fax report shows an alert instead of sending.
        createReport(share, R.id.eFaxButton)
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(share.getString(R.string.efax_limit_reached), alert.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun theFaxFormNamesEachMissingFieldAndAShortNumber() {
        // The fax form is built directly with a report file extra, skipping the share flow.
        val fax = Robolectric.buildActivity(SendFaxActivity::class.java,
            android.content.Intent(app, SendFaxActivity::class.java).putExtra(SendFaxActivity.INTENT_EXTRA_FILE, File(app.cacheDir, "report.pdf"))).setup().get()
        val recipient = fax.findViewById<EditText>(R.id.recipientField)
        val number = fax.findViewById<EditText>(R.id.faxNumberField)
        // Each field names what it takes.
        assertTrue(listOf(R.id.recipientField, R.id.faxNumberField, R.id.senderField, R.id.confirmationEmailField).all { fax.findViewById<EditText>(it).hint.isNotBlank() })
        // The number 555123456 has nine digits. The form still puts its number error on it, next
        // to the recipient and sender errors for the empty fields.
        number.setText("555123456")
        fax.findViewById<View>(R.id.send_button).performClick()
        assertEquals(fax.getString(R.string.efax_no_recipient), recipient.error.toString())
        assertEquals(fax.getString(R.string.efax_no_sender), fax.findViewById<EditText>(R.id.senderField).error.toString())
        assertEquals(fax.getString(R.string.efax_no_number), number.error.toString())
        recipient.setText("Dr Lee")
        // The recipient's error clears as soon as text is typed, before any new send.
        assertNull(recipient.error)
    }

    @Test
    fun tappingTheAboutLogoAndEnteringThePinUnlocksTheTestMeter() {
        val about = fromAccount(R.id.aboutButton, AboutActivity::class.java)
        // Eight taps on the logo open the PIN dialog.
        repeat(8) { about.findViewById<View>(R.id.about_logo).performClick() }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Finds the first EditText in the dialog's view tree by a depth-first walk, because the
        // field is not looked up by id here.
        fun edit(v: View): EditText? = v as? EditText ?: (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { edit(g.getChildAt(it)) } }
        // The PIN is typed into that field before it is confirmed.
        edit(dialog.window!!.decorView)!!.setText("1807")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(AppPreferences.isTestMeterInRelease(app))
    }

    /** Enters a care team's code from the main screen and connects; returns the care team screen the connection opens. */
    private fun <T : Activity> connectCareTeam(code: String, type: Class<T>): T {
        main.findViewById<View>(R.id.pgsHealthcareButton).performClick()
        val team = next(ProConnectActivity::class.java)
        // Lets the care-team list settle into its empty state.
        shadowOf(Looper.getMainLooper()).idle()
        // With no care team yet the empty list's add button offers it; only the cro flavour hides it (DeferredAction.run).
        assertTrue(team.findViewById<View>(R.id.bEmptyAddCareTeam).isShown)
        team.findViewById<View>(R.id.bEmptyAddCareTeam).performClick()
        val entry = next(ProConnectCodeActivity::class.java)
        entry.findViewById<EditText>(R.id.inputCode).setText(code)
        // Waits until Continue becomes enabled after the code is typed.
        idleUntil { entry.findViewById<View>(R.id.bContinue).isEnabled }
        entry.findViewById<View>(R.id.bContinue).performClick()
        // Connect sends the code. The screen the app starts next depends on the server's answer:
        // success, or back to code entry for an unknown code.
        next(ProConnectExplanationActivity::class.java).findViewById<View>(R.id.bConnect).performClick()
        return next(type)
    }

    @Test
    fun aCareTeamCodeFromTheMainScreenReachesItsSuccessScreen() {
        val success = connectCareTeam("CARE42", ProConnectSuccessActivity::class.java)
        // The care team the stand-in keeps for the code (care_teams.json).
        assertEquals(success.getString(R.string.you_are_sharing_data_with, "Riverside Diabetes Clinic"), success.findViewById<TextView>(R.id.tvBody).text.toString())
        // The joined site is stored in preferences under its code.
        assertEquals(listOf("CARE42"), AppPreferences.getProviderGroupSites(app).map { it.authCode })
    }

    @Test
    fun withADetailedTaggingCareTeamAReadingIsTaggedFromTheDailyLog() {
        connectCareTeam("TAG55", ProConnectSuccessActivity::class.java) // its site's features name "Detailed BG Tagging"
        storeReading()
        val log = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = log.findViewById<ListView>(R.id.history_list)
        // Waits until the stored reading is listed.
        idleUntil { list.adapter.count == 1 }
        // Builds row 0 afresh on each call, so it reflects the updated tag.
        fun row() = list.adapter.getView(0, null, list)
        // With detailed tagging on, tapping the reading opens the detailed tag screen.
        row().performClick()
        val tags = next(DetailedMealTagActivity::class.java).findViewById<RecyclerView>(R.id.detailedTagList)
        // Tag titles are matched against the app's own string, so the test follows the current
        // locale.
        val before = app.getString(R.string.before_breakfast)
        (0 until tags.childCount).map { tags.getChildAt(it) }.first { it.findViewById<TextView>(R.id.mealTagTitle).text == before }.performClick()
        idleUntil { row().findViewById<TextView>(R.id.detailed_meal_tag_text).text == before }
        // The tag is stored on the reading itself, not only shown in the list.
        assertEquals(GKReading.DetailedTag.BEFORE_BREAKFAST, DatabaseHelper.getHelper(app).readingDao.queryForAll().single().detailedMealTag)
        assertEquals(before, row().findViewById<TextView>(R.id.detailed_meal_tag_text).text.toString())
    }

    @Test
    @Config(shadows = [ShadowUsbLink::class])
    fun afterJoiningAHypoEnabledCareTeamASyncsLowsAreInItsSummaryAndAccountOffersTheHypoMap() {
        AppPreferences.setEnrollmentCompletedTimestamp(app, 0L) // the first login is past its 30 s, when a user sync keeps the phone's user
        connectCareTeam("CARE42", ProConnectSuccessActivity::class.java)
        Host.synced { mainScreen.pause().resume() } // back on the main screen, whose user sync downloads the server's copy
        // Meter times are written in GMT, in the yyyyMMddHHmm format.
        val gmt = SimpleDateFormat("yyyyMMddHHmm", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        // hoursAgo(3) is the time three hours before now, in that format. The meter's clock is set
        // to hoursAgo(0).
        fun hoursAgo(h: Int) = gmt.format(Date(System.currentTimeMillis() - h * 3_600_000L))
        // Five readings are loaded: 52, 58 and 64 are low, while 120 and 140 are not. The link is
        // attached through the USB shadow with the interface class and transfer type shown.
        ShadowUsbLink.attach(ContourUsbMeter(readings = listOf(hoursAgo(9) to 52, hoursAgo(6) to 58, hoursAgo(5) to 64, hoursAgo(3) to 120, hoursAgo(1) to 140),
            clock = hoursAgo(0)), 6777, 24578, UsbConstants.USB_CLASS_HID, transfer = UsbConstants.USB_ENDPOINT_XFER_INT)
        // the device hub adds the meter (the add-device flow's result) and opens its sync, whose cable tutorial hands back to it
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        // The result lists one device type, Contour USB, by its unique name.
        hub.supportFragmentManager.findFragmentByTag("syncSplashFragment")!!.onActivityResult(22, Activity.RESULT_OK,
            android.content.Intent().putExtra("deviceList", arrayOf(SyncDeviceType.BAYER_CONTOUR_USB.uniqueName)))
        shadowOf(Looper.getMainLooper()).idle()
        // The sync screen is built from the intent the hub started for a result.
        val sync = Robolectric.buildActivity(SyncActivity::class.java, shadowOf(hub).nextStartedActivityForResult.intent).setup().get()
        val tutorialIntent = shadowOf(sync).nextStartedActivityForResult.intent
        val tutorial = Robolectric.buildActivity(SyncTutorialActivity::class.java, tutorialIntent).setup().get()
        // Presses the action button on the resumed tutorial page until the tutorial finishes
        // itself.
        while (!tutorial.isFinishing) {
            tutorial.supportFragmentManager.fragments.last { it.isResumed }.requireView().findViewById<View>(R.id.action_button).performClick()
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The tutorial's result code goes back to the sync screen, which then goes on with its
        // sync.
        shadowOf(sync).receiveResult(tutorialIntent, shadowOf(tutorial).resultCode, null)
        // Waits until all five readings are stored and no server sync session is running.
        idleUntil { DatabaseHelper.getHelper(app).readingDao.countOf() == 5L && !ServerSyncSession.isSessionActive }
        (sync.fragmentManager.findFragmentByTag(LightBlueSyncDialog::class.java.name) as LightBlueSyncDialog).dialog!!.findViewById<View>(R.id.sync_done_button).performClick()
        // Done starts the main screen again. Its intent is delivered to the kept main controller
        // as a new intent, rather than building a second main screen.
        mainScreen.newIntent(generateSequence { Host.nextStarted() }.first { it.component?.className == MainActivity::class.java.name })
        shadowOf(Looper.getMainLooper()).idle()

        // two lows (52; 58 and 64 mg/dL), with See
        val summary = (main.supportFragmentManager.findFragmentByTag("syncfinisheddialog") as SyncFinishedDialogFragment).dialog!!
        // The summary counts 2 hypo events, next to its new-events label.
        assertEquals(listOf("2", main.getString(R.string.new_hypo_events)), listOf(R.id.num_hypo_events, R.id.new_hypo_events).map { summary.findViewById<TextView>(it).text.toString() })
        assertTrue(summary.findViewById<View>(R.id.see).isShown)
        // back again later: the user sync downloads the server's user, which the readings' upload changed
        Host.synced { mainScreen.pause().resume() }
        // Account is opened again after that sync.
        main.findViewById<View>(R.id.accountButton).performClick()
        // The hypo map button shows on Account only once the synced user says so.
        assertTrue(next(AccountActivity::class.java).findViewById<View>(R.id.hypoMapButton).isShown)
    }

    @Test
    fun aTitrationCareTeamsPlanOnboardsWithTheConsentAgreedAndStarts() {
        connectCareTeam("MIDS63", ProConnectSuccessActivity::class.java) // its site's features name "MIDS" and "Novo C4C"
        // The clinic prescribes a 12-week Tresiba plan for its site (its prescription an adjustment), with its fasting-check
        // (07:00) and injection (21:00) reminders and their cards.
        val cookie = session()
        // The plan is built as a model, turned into JSON, and given its site name before it is
        // posted.
        val plan = GKTreatmentPlan().apply {
            guid = "plan-1"; insulinType = GKTreatmentPlan.InsulinType.TRESIBA; insulinStrength = GKTreatmentPlan.InsulinStrength.U100
            status = GKTreatmentPlan.Status.PRESCRIBED; timestampUtc = Date(); startingDose = 10; titrationPeriod = 3; requiredReadings = 3
            clinicianName = "Dr. Ames"; targetRangeMin = 8000; targetRangeMax = 13000; endDate = DateUtil.addDays(Date(), 84)
        }.getJsonElement(app).asJsonObject.apply { add("providerGroupSite", JsonParser.parseString("""{"siteName":"Titration Clinic"}""")) }
        Host.request(server, "POST", "/api/v2/mids/treatment_plans", """{"treatmentPlans":[$plan]}""", cookie)
        // The prescription's dose of 10 matches the plan's starting dose, and it resets the
        // titration period.
        val prescription = GKPatientAdjustment().apply {
            patientAction = GKPatientAdjustment.PatientAction.PRESCRIBED; timestampUtc = Date(); timestamp = timestampUtc; selectedDose = 10; resetTitrationPeriod = true
        }
        Host.request(server, "POST", "/api/v3/mids/patient_adjustments", """{"patientAdjustment":${prescription.getJsonElement()}}""", cookie)
        // Pairs each reminder time with its card type. The times are counted in minutes from
        // midnight: 7×60 = 420 and 21×60 = 1260.
        val reminders = listOf(7 * 60 to GKAdherenceCard.AdherenceCardType.MIDS_CHECK_FASTING_BG, 21 * 60 to GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI)
            .map { (minutes, type) -> GKReminder().apply { guid = "r-$minutes"; minutesFromMidnight = minutes; daysOfWeek = 127; enabled = true } to type }
            .map { (reminder, type) -> reminder to GKAdherenceCard().apply { guid = "c-${reminder.guid}"; this.type = type; reminderGuid = reminder.guid
                // Each card's alarm is its reminder's next alarm time, written in ISO 8601. It
                // starts unmoved, with the scheduled alarm equal to the original.
                originalAlarm = DateUtil.formatDateAsISO8601String(AlarmUtility.getNextAlarmTimeForReminder(reminder).time); scheduledAlarm = originalAlarm } }
        // Reminders are posted before the cards that name them by guid.
        Host.request(server, "POST", "/api/v2/reminders", """{"reminders":[${reminders.joinToString { it.first.getJsonElement(app).toString() }}]}""", cookie)
        Host.request(server, "POST", "/api/v2/adherence_cards", """{"adherenceCards":[${reminders.joinToString { it.second.getJsonElement(app).toString() }}]}""", cookie)
        // Reloads the titration data from the server inside Host.synced.
        Host.synced { MidsManager.sharedInstance().reloadMids(app, false) }
        // the main screen offers the new plan's start
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Accepting the dialog that offers the plan opens onboarding.
        val onboarding = next(OnboardingActivity::class.java)
        // Three taps on Continue reach the data-sharing page.
        repeat(3) { onboarding.findViewById<View>(MidsR.id.continue_button).performClick(); shadowOf(Looper.getMainLooper()).idle() }
        assertTrue(onboarding.supportFragmentManager.findFragmentById(MidsR.id.fragment_holder) is ShareDataFragment)
        // Answering yes here is what records the NOVO_MIDS agreement checked below.
        onboarding.findViewById<View>(MidsR.id.share_data_yes_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val nextSteps = onboarding.supportFragmentManager.findFragmentById(MidsR.id.fragment_holder) as OnboardingNextStepsFragment
        // The next-steps text names the plan's insulin.
        assertTrue(nextSteps.requireView().findViewById<TextView>(MidsR.id.next_steps_text).text.contains("Tresiba"))
        onboarding.findViewById<View>(MidsR.id.start_button).performClick()
        // Start finishes onboarding after its server calls. The poll runs inside Host.synced.
        Host.synced { idleUntil { onboarding.isFinishing } }
        assertTrue(onboarding.isFinishing)
        assertEquals(GKTreatmentPlan.Status.STARTED, MidsManager.sharedInstance().treatmentPlan.status)
        assertTrue(ConsentsManager.hasAgreedTo(GKConsent.AgreementType.NOVO_MIDS))
        // the agreement is uploaded to the account (consents sync)
        val consents = JsonParser.parseString(Host.request(server, "GET", "/api/v2/consents", null, cookie).inputStream.reader().readText())
            .asJsonObject["consents"].asJsonArray.map { it.asJsonObject }
        // Keeps only the NOVO_MIDS consents on the server. There must be exactly one, with the
        // choice agree.
        assertEquals(listOf("agree"), consents.filter { it["agreementType"].asString == GKConsent.AgreementType.NOVO_MIDS.json }.map { it["choice"].asString })
    }

    @Test
    fun anUnknownCareTeamCodeIsRefusedAndTheCodeScreenSaysSo() {
        // An unknown code leads back to the code entry screen.
        val entry = connectCareTeam("NOPE99", ProConnectCodeActivity::class.java)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(entry.getString(R.string.this_pronnect_code_not_valid), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // No site is stored for a refused code.
        assertEquals(emptyList<String>(), AppPreferences.getProviderGroupSites(app).map { it.authCode })
    }

    @Test
    fun aDiabetesTypeChosenOnTheProfileIsSaved() {
        // picked once the user sync the screen starts (LogbookBaseActivity.checkAuthAndTrial) has ended, which stores back the copy it read
        val profile = Host.synced { Robolectric.buildActivity(ProfileActivity::class.java).setup().get() }
        // The row's title is checked before it is tapped.
        val row = profile.findViewById<View>(R.id.typeOfDiabetes)
        assertEquals(profile.getString(R.string.type_of_diabetes), row.findViewById<TextView>(R.id.lblTitle).text.toString())
        row.performClick()
        // The row opens a popup menu. Its listener is called directly with the Type 2 item.
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.type2))
        shadowOf(Looper.getMainLooper()).idle()
        // The choice is saved to the stored user at once.
        assertEquals(GKUser.DiabetesType.TYPE_2, AppPreferences.getGKUser(app).diabetesType)
        assertEquals(profile.getString(R.string.type_2), subtext(profile, R.id.typeOfDiabetes))
    }

    @Test
    fun theDataSharingScreenListsThePendingPartnerConsents() {
        // The consents API is taken from the Koin container.
        val consents = get<PartnerConsentsApi>(PartnerConsentsApi::class.java)
        var stored: List<PartnerConsent>? = null
        // The second consent is created only inside the first one's callback, so they are stored
        // in order. stored is the list the second call returns.
        consents.createConsent(PartnerConsent("Acme Health", "", "1", PartnerConsent.Choice.PENDING)) { _, _ ->
            consents.createConsent(PartnerConsent("Beta Labs", "", "1", PartnerConsent.Choice.PENDING)) { list, _ -> stored = list }
        }
        idleUntil { stored != null }
        val screen = Robolectric.buildActivity(DataSharingActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val list = screen.get().findViewById<RecyclerView>(R.id.consentsLayout)
        // Rows appear in the order the consents were created.
        assertEquals(listOf("Acme Health", "Beta Labs"), (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.tvTitle).text.toString() })
        val row = list.getChildAt(0)
        assertEquals(list.width, row.width) // the row spans the list, its switch beside the name
        // The info icon ends at or before the switch's left edge, so the two never overlap.
        assertTrue(row.findViewById<View>(R.id.ivInfo).right <= row.findViewById<View>(R.id.buttonSwitch).left)

        // the main screen opens a pending consent's screen, which asks for an answer
        PartnerConsentActivity.startActivityForConsent(main, stored!!.first { it.partner == "Acme Health" })
        // The consent screen is started from the main screen for the Acme consent taken from the
        // stored list.
        val ask = next(PartnerConsentActivity::class.java)
        shadowOf(Looper.getMainLooper()).idle()
        // A pending consent shows agree and disagree, but no OK.
        assertEquals(listOf(true, true, false), listOf(R.id.disagreeButton, R.id.agreeButton, R.id.okBtn).map { ask.findViewById<View>(it).isShown })
        // The web view has been given a real height, so its text has room.
        assertTrue(ask.findViewById<View>(R.id.contentWebView).measuredHeight > 0)
        ask.findViewById<View>(R.id.agreeButton).performClick()
        idleUntil { ask.isFinishing }
        assertTrue(ask.isFinishing)
        // back on the list, the answered consent's row shows its switch on and since when it is shared
        screen.pause().resume()
        // After the pause and resume, the list waits for both rows again.
        idleUntil { list.childCount == 2 }
        val agreed = list.getChildAt(0)
        // The Acme row, now answered, has its switch on.
        assertTrue(agreed.findViewById<androidx.appcompat.widget.SwitchCompat>(R.id.buttonSwitch).isChecked)
        assertTrue(agreed.findViewById<TextView>(R.id.tvSubtitle).let { it.isShown && it.text.isNotEmpty() })
    }

    @Test
    fun aCodeAlreadyJoinedGetsTheServersConflict() {
        // Each callback adds one entry, null for a success or the error otherwise, so the list's
        // order follows the two calls.
        val errors = mutableListOf<Throwable?>()
        val listener = object : ApiListener<ProConnectResponse?>() {
            override fun onSuccess(result: ProConnectResponse?) { errors += null }
            override fun onError(e: Throwable?) { errors += e }
        }
        // The same code is joined twice. The second call is made only after the first one has
        // answered.
        GKProConnectTask(app, "CARE42").execute(listener)
        idleUntil { errors.size == 1 }
        GKProConnectTask(app, "CARE42").execute(listener)
        idleUntil { errors.size == 2 }
        assertNull(errors[0])
        // The repeated join comes back as a conflict, surfaced as ConflictException.
        assertTrue(errors[1] is GKProConnectTask.ConflictException)
    }
}
