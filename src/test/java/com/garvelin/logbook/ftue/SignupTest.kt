/*
 * Drives the sign-up and onboarding screens under Robolectric against a StandInServer that start
 * creates before each test and stop ends after it. Each step builds the activity named by the
 * intent the previous screen started, taken from Host.nextStarted or Host.nextScreen, fills its
 * fields and taps its buttons; open fails at once when the flow reached a different screen.
 * preSignup, signup and agree are chained in that order to reach an account, and choose and row
 * tick list rows on the onboarding screens. Work that finishes off the main thread is waited for
 * with settle or similar polling loops before results are checked in AppPreferences, the local
 * database and the data the server stored.
 */
package com.garvelin.logbook.ftue

import android.app.Activity
import android.app.DatePickerDialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import app.preferences.AppPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ShoppingCartActivity
import com.garvelin.logbook.activity.ftue.ConfirmInformationActivity
import com.garvelin.logbook.activity.ftue.WelcomeKitActivity
import com.garvelin.logbook.activity.redesign.AccountActivity
import com.garvelin.logbook.activity.sync.SelectUsbTypeActivity
import com.garvelin.logbook.ui.EditTextWithTitleField
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.ftue.PreSignupActivity
import com.garvelin.logbook.activity.ftue.RootRiskConsentActivity
import com.garvelin.logbook.activity.ftue.SignupActivity
import com.garvelin.logbook.activity.ftue.SignupAsMinorActivity
import com.garvelin.logbook.activity.ftue.SignupGuardianDataActivity
import com.garvelin.logbook.activity.ftue.SignupTermsActivity
import com.garvelin.logbook.activity.ftue.activation.EmailPasswordDobActivity
import com.garvelin.logbook.activity.ftue.activation.FnLnActivity
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.ftue.GetStartedActivity
import com.garvelin.logbook.activity.ftue.onboarding.DiabetesDurationActivity
import com.garvelin.logbook.activity.ftue.onboarding.FtueMedicationsActivity
import com.garvelin.logbook.activity.ftue.onboarding.TherapyTypeActivity
import com.garvelin.logbook.activity.ftue.onboarding.TimeOnTherapyActivity
import com.garvelin.logbook.activity.ftue.onboarding.TypeOfDiabetesActivity
import com.garvelin.logbook.activity.ftue.onboarding.UnitOfMeasurementActivity
import com.garvelin.logbook.ui.dialog.CountrySelectionDialogFragment
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.Country
import com.garvelin.data.models.MedicationConstants
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.meds.GKMedicationReference
import androidx.fragment.app.DialogFragment
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.cro.TestCroApplication
import com.garvelin.library.ui.ListItemTextCheckbox
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ServerSyncSession
import java.net.URL
import java.time.Duration
import java.util.Calendar
import org.junit.After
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDatePickerDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

@RunWith(RobolectricTestRunner::class)
class SignupTest {
    private lateinit var server: StandInServer

    @Before
    fun start() {
        server = Host.startServer()
    }

    @After
    fun stop() = server.stop()

    /**
     * The reified type lets the class-name check run before the build, so a flow that went
     * elsewhere fails here naming both screens instead of later on a missing view; setup() takes
     * the activity through create, start and resume.
     */
    private inline fun <reified A : Activity> open(intent: Intent): A {
        assertEquals(A::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(A::class.java, intent).setup().get()
    }

    /**
     * Polls up to 300 times, each round advancing the main looper 20 ms and sleeping 20 ms of real
     * time so background threads can finish; once done() is true the remaining rounds do nothing.
     * It never fails on its own, so callers assert after it, and a condition that never holds
     * costs about 6 seconds.
     */
    private fun settle(done: () -> Boolean) = repeat(300) { if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }

    /** Welcome -> sign up -> (root risk) -> the name and birth date screen, filled in. */
    private fun preSignup(birthYear: Int): PreSignupActivity {
        // Tapping sign up on the welcome screen starts the next screen, whose intent
        // Host.nextStarted returns.
        Robolectric.buildActivity(FtueActivity::class.java).setup().get().findViewById<View>(R.id.signUpButton).performClick()
        var intent = Host.nextStarted()
        // The root risk consent screen may come first; this branch ticks its terms and continues,
        // so either path ends on the name and birth date screen.
        if (intent.component!!.className == RootRiskConsentActivity::class.java.name) {
            val consent = open<RootRiskConsentActivity>(intent)
            consent.findViewById<View>(R.id.termsCheckbox).performClick()
            consent.findViewById<View>(R.id.continueButton).performClick()
            intent = Host.nextStarted()
        }
        val pre = open<PreSignupActivity>(intent)
        pre.findViewById<FtueEditTextWithTitle>(R.id.firstNameEditText).setText("Sam")
        pre.findViewById<FtueEditTextWithTitle>(R.id.lastNameEditText).setText("Lee")
        pre.findViewById<FtueEditTextWithTitle>(R.id.dateOfBirthEditText).editText.performClick()
        (ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months start at 0, so this picks 1 January of birthYear.
            updateDate(birthYear, 0, 1)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        // Runs the work the picker's button posted, so the field holds the date before the screen
        // is returned.
        shadowOf(Looper.getMainLooper()).idle()
        return pre
    }

    /**
     * Fills and submits the sign-up form and returns the next started intent without opening it;
     * the caller decides what that must be: the terms screen for adults, the main screen for the
     * minor with a ticked parent box.
     */
    private fun signup(intent: Intent, email: String, code: String = "", parentAgrees: Boolean = false): Intent {
        val signup = open<SignupActivity>(intent)
        signup.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText(email)
        signup.findViewById<EditTextWithTitleField>(R.id.proconnectCode).setText(code)
        signup.findViewById<FtueEditTextWithTitle>(R.id.passwordEditText).setText("Secret123!")
        // performClick toggles the box, so it is clicked once from unticked.
        if (parentAgrees) signup.findViewById<CheckBox>(R.id.parentTermsCheckbox).performClick()
        signup.findViewById<View>(R.id.signUpButton).performClick()
        return Host.nextStarted()
    }

    /** Agrees to the terms and privacy policy and taps Next. */
    private fun agree(intent: Intent) = open<SignupTermsActivity>(intent).apply {
        // Sets the boxes directly rather than clicking them; apply returns the terms screen so a
        // caller can read its intent.
        findViewById<CheckBox>(R.id.termsCheckBox).isChecked = true
        findViewById<CheckBox>(R.id.privacyPolicyCheckBox).isChecked = true
        findViewById<View>(R.id.nextButton).performClick()
    }

    /** Ticks the rows titled [titles] in the screen's list (their radio button or check box), then taps Next. */
    private fun choose(screen: Activity, vararg titles: String) {
        val list = screen.findViewById<ListView>(R.id.listView)
        for (title in titles) {
            // Single-choice rows carry a radio button and multi-choice rows a check box; the elvis
            // on the next line picks whichever the row has.
            val row = row(list, R.id.lblTitle, title)
            (row.findViewById<View>(R.id.rdbCheck) ?: row.findViewById(R.id.chbCheck)).performClick()
        }
        screen.findViewById<View>(R.id.btnNext).performClick()
    }

    /** The list's row whose [textId] reads [text], as the list shows it. */
    private fun row(list: ListView, textId: Int, text: String): View {
        // Lets the list lay out its rows before they are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Rows not laid out as children of the list are built from the adapter, so titles off the
        // screen can still be matched; when nothing matches, the error lists every title seen.
        val rows = (0 until list.adapter.count).map { list.getChildAt(it) ?: list.adapter.getView(it, null, list) }
        return rows.firstOrNull { it.findViewById<TextView>(textId)?.text?.toString() == text }
            ?: error("no row $text in " + rows.map { it.findViewById<TextView>(textId)?.text })
    }

    /** The cro flavour runs the classic profile onboarding after sign-up, then orders hardware and gets started. */
    @Test
    @Config(application = TestCroApplication::class)
    fun aNewUsersProfileOnboardingRunsToGetStarted() {
        val pre = preSignup(1980)
        // A country where both glucose units are in use (the server's countries.json: "mixed"), so the unit is asked.
        pre.findViewById<FtueEditTextWithTitle>(R.id.countryEditText).editText.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The country picker is a dialog fragment tagged with its class name; its list is read
        // from the dialog once the looper has run.
        val countries = (pre.supportFragmentManager.findFragmentByTag(CountrySelectionDialogFragment::class.java.name) as DialogFragment).dialog!!.findViewById<ListView>(R.id.listView)
        val germany = (0 until countries.count).first { (countries.adapter.getItem(it) as Country).name == "Germany" }
        // Clicks by position with no view; the list's item click handler does the selection.
        countries.performItemClick(null, germany, germany.toLong())
        pre.findViewById<View>(R.id.nextButton).performClick()
        agree(signup(Host.nextStarted(), "sam@example.com"))
        // The type screen's resume saves the device's UTC offset the new account lacks and syncs the user; that sync
        // stores the user it uploaded when it ends, so the type is picked after it, as a person reading the screen would.
        val type = open<TypeOfDiabetesActivity>(Host.nextStarted())
        // Stops polling as soon as no sync session is active; it does not fail if one is still
        // running after 200 rounds.
        repeat(200) { if (ServerSyncSession.isSessionActive) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        choose(type, "Type 2")
        choose(open<DiabetesDurationActivity>(Host.nextStarted()), "3-5 years")
        choose(open<TherapyTypeActivity>(Host.nextStarted()), "Pills")
        // The medications the server lists; the time on therapy for each one picked.
        choose(open<FtueMedicationsActivity>(Host.nextStarted()), "Glipizide")
        val time = open<TimeOnTherapyActivity>(Host.nextStarted())
        // The Glipizide row's popup sets that medication's time on therapy.
        row(time.findViewById(R.id.listView), R.id.lblTitle, "Glipizide").findViewById<View>(R.id.lblPopup).performClick()
        // Menu item 1 is the range that the profile posted at the end carries as 6-12 months.
        ShadowPopupMenu.getLatestPopupMenu().let { shadowOf(it).onMenuItemClickListener.onMenuItemClick(it.menu.getItem(1)) }
        time.findViewById<View>(R.id.btnNext).performClick()
        choose(open<UnitOfMeasurementActivity>(Host.nextStarted()), "mmol/L")
        val types = open<FtueDeviceTypeSelectionActivity>(Host.nextStarted())
        shadowOf(Looper.getMainLooper()).idle()
        // Only the blood glucose meter type is ticked before Next.
        types.findViewById<ListItemTextCheckbox>(R.id.bgmRow).checkbox.performClick()
        types.findViewById<View>(R.id.btnNext).performClick()
        val devices = open<DeviceListActivity>(Host.nextStarted())
        // The device list adds its page fragment after creation; up to 100 polls wait for it
        // before first() reads it.
        repeat(100) { if (devices.supportFragmentManager.fragments.isEmpty()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        val page = devices.supportFragmentManager.fragments.first().requireView()
        row(page.findViewById(R.id.listView), R.id.device_name_text, "Express Mobile").findViewById<View>(R.id.device_checkbox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        page.findViewById<View>(R.id.doneButton).performClick()
        val getStarted = open<GetStartedActivity>(Host.nextStarted())
        getStarted.findViewById<View>(R.id.action_button).performClick()
        // Get started passes the picked device type to the screen it starts.
        assertEquals(SyncDeviceType.ON_CALL_EXPRESS_MOBILE, Host.nextStarted().getSerializableExtra("sync_device_type"))

        // The local device storage holds that one device and nothing else.
        assertEquals(listOf(SyncDeviceType.ON_CALL_EXPRESS_MOBILE), SyncDeviceStorageManager.getDevices(RuntimeEnvironment.getApplication()))
        // The chosen type and unit are stored with the user.
        val app = RuntimeEnvironment.getApplication()
        assertEquals(GKUser.DiabetesType.TYPE_2, AppPreferences.getGKUser(app).diabetesType)
        assertEquals(BloodGlucoseUnits.MMOL.value, AppPreferences.getGKPreferences(app).meterUnits)
        // The profile posted to the server: the diabetes type and time since diagnosis, the medication and its time on therapy.
        val profile = server.stored("sam@example.com", "medication_profiles")!!.asJsonObject.getAsJsonArray("medicationProfiles").last().asJsonObject
        assertEquals("type_2", profile.getAsJsonArray("diabetes")[0].asJsonObject.get("name").asString)
        assertEquals("3-5 years", profile.getAsJsonArray("diabetes")[0].asJsonObject.get("monthRange").asString)
        val pill = profile.getAsJsonArray("pill")[0].asJsonObject
        // The guid the server's medication list gives Glipizide.
        assertEquals("med-glipizide", pill.get("medicationGuid").asString)
        assertEquals("6-12 months", pill.get("monthRange").asString)
    }

    /** The medications screen given back its saved picks (an OK result with their guids) shows them ticked, and Next goes on. */
    @Test
    fun theMedicationsScreenGivenBackItsSavedPicksShowsThemAndGoesOn() {
        // Seeds one oral medication locally so the screen has a Glipizide row whose guid matches
        // the result handed back below.
        val app = RuntimeEnvironment.getApplication()
        DatabaseHelper.getHelper(app).medicationReferenceDao.create(GKMedicationReference().apply {
            guid = "med-glipizide"; type = GKMedicationReference.Type.ORAL; generic = "Glipizide"; units = "mg"
        })
        val screen = Robolectric.buildActivity(FtueMedicationsActivity::class.java, Intent(app, FtueMedicationsActivity::class.java)
            .putExtra("firstScreen", true).putExtra("medication", MedicationConstants.MedicationType.ALL)).setup().get()
        val away = Intent(app, TimeOnTherapyActivity::class.java)
        // Starting a screen for a result and handing back RESULT_OK with the saved guids under the
        // screen's save-state key plays the return from the time on therapy screen.
        screen.startActivityForResult(away, 1)
        shadowOf(screen).receiveResult(away, Activity.RESULT_OK, Intent().putStringArrayListExtra("bundle_isi_medication_save_state_list", arrayListOf("med-glipizide")))
        assertTrue(row(screen.findViewById(R.id.listView), R.id.lblTitle, "Glipizide").findViewById<CheckBox>(R.id.chbCheck).isChecked)
        // Next is enabled with the restored pick alone, with no row clicked on this screen.
        assertTrue(screen.findViewById<View>(R.id.btnNext).isEnabled)
    }

    /** The country list open when the screen is recreated (turned, say) closes, and opens again to pick from. */
    @Test
    fun theCountryListOpenWhenTheScreenIsRecreatedOpensAgain() {
        // A second pre-sign-up screen is built from the intent of the one preSignup filled; screen
        // is its controller, so screen.get() is the current instance after recreate.
        val screen = Robolectric.buildActivity(PreSignupActivity::class.java, preSignup(1980).intent).setup()
        // Opens the country picker on whichever instance is current and returns its list.
        fun countries() = screen.get().run {
            findViewById<FtueEditTextWithTitle>(R.id.countryEditText).editText.performClick()
            shadowOf(Looper.getMainLooper()).idle()
            (supportFragmentManager.findFragmentByTag(CountrySelectionDialogFragment::class.java.name) as DialogFragment).dialog!!.findViewById<ListView>(R.id.listView)
        }
        countries()
        // Recreation destroys the activity with the picker open and builds a new one; the list is
        // then fetched again from the new instance.
        screen.recreate()
        shadowOf(Looper.getMainLooper()).idle()
        val list = countries()
        val germany = (0 until list.count).first { (list.adapter.getItem(it) as Country).name == "Germany" }
        list.performItemClick(null, germany, germany.toLong())
        assertEquals("Germany", screen.get().findViewById<FtueEditTextWithTitle>(R.id.countryEditText).text.toString())
    }

    @Test
    fun anAdultSignsUpAndReachesTheMainScreenWithTheAccountOnTheServer() {
        val pre = preSignup(1980)
        // Born in 1980, so Next goes to the sign-up form, not the minor screens.
        pre.findViewById<View>(R.id.nextButton).performClick()
        val terms = agree(signup(Host.nextStarted(), "sam@example.com"))
        // The terms screen is opened with the sign-up flow's tag.
        assertEquals("signupTerms", terms.intent.getStringExtra("flow_intent_activity_tag"))
        assertEquals(MainActivity::class.java.name, Host.nextStarted().component!!.className)
        // The server has the account with the first name typed on the name screen.
        assertEquals("Sam", server.storedUser("sam@example.com")!!.get("firstName").asString)
        // The sign-in after the enrollment stores the user (its download may still be running).
        val app = RuntimeEnvironment.getApplication()
        // Polls up to 100 times until a user is stored locally.
        repeat(100) { if (AppPreferences.getGKUser(app) == null) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertEquals("sam@example.com", AppPreferences.getGKUser(app)?.email)
    }

    /** A minor's way through the guardian's data to the sign-up screen. */
    private fun minorToSignup(): Intent {
        // Born 1 January twelve years before the current year, the user is 12 all year, and Next
        // leads to the minor screen.
        val pre = preSignup(Calendar.getInstance().get(Calendar.YEAR) - 12)
        pre.findViewById<View>(R.id.nextButton).performClick()
        val minor = open<SignupAsMinorActivity>(Host.nextStarted())
        minor.findViewById<View>(R.id.nextButton).performClick()
        val guardian = open<SignupGuardianDataActivity>(Host.nextStarted())
        guardian.findViewById<FtueEditTextWithTitle>(R.id.guardianFirstName).setText("Kim")
        guardian.findViewById<FtueEditTextWithTitle>(R.id.guardianLastName).setText("Lee")
        guardian.findViewById<FtueEditTextWithTitle>(R.id.guardianEmail).setText("kim@example.com")
        guardian.findViewById<View>(R.id.nextButton).performClick()
        return Host.nextStarted()
    }

    @Test
    fun aMinorsSignupKeepsTheGuardiansData() {
        // A minor's sign-up with the parent box ticked starts the main screen directly, with no
        // terms screen.
        val main = signup(minorToSignup(), "sam.minor@example.com", parentAgrees = true)
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("kim@example.com", server.storedUser("sam.minor@example.com")!!.get("guardianEmail").asString)
        // The server counts a user under the country's majority age a minor: the main screen is locked until the guardian consents.
        settle { AppPreferences.isMinor(RuntimeEnvironment.getApplication()) }
        val screen = Host.synced { Robolectric.buildActivity(MainActivity::class.java, main).setup() }
        val lock = ShadowDialog.getLatestDialog()
        // The lock dialog is the latest one shown and names the guardian's email.
        assertTrue(lock.isShowing && lock.findViewById<TextView>(android.R.id.message).text.contains("kim@example.com"))
        // Fetching the consent link records the guardian's consent on the server.
        URL(server.guardianConsentLink("sam.minor@example.com")).readText()
        // The user comes back to the app once the screen's syncs are done.
        screen.pause().resume()
        // After the pause and resume the screen checks the account again; settle waits until the
        // lock closes.
        settle { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    /** A minor's sign-up waits for the box that a parent or guardian agrees to the terms and privacy policy. */
    @Test
    fun aMinorsSignupWaitsForTheParentsAgreement() {
        val signup = open<SignupActivity>(minorToSignup())
        signup.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText("sam.minor@example.com")
        signup.findViewById<FtueEditTextWithTitle>(R.id.passwordEditText).setText("Secret123!")
        val button = signup.findViewById<View>(R.id.signUpButton)
        // With email and password filled, the button stays disabled until the parent box is
        // ticked.
        assertFalse(button.isEnabled)
        signup.findViewById<CheckBox>(R.id.parentTermsCheckbox).performClick()
        assertTrue(button.isEnabled)
    }

    @Test
    fun aTakenEmailShowsTheAppsOwnMessage() {
        // The account exists before the sign-up, so the email is taken.
        Host.createAccount(server, "sam@example.com", "Secret123!")
        preSignup(1980).findViewById<View>(R.id.nextButton).performClick()
        agree(signup(Host.nextStarted(), "sam@example.com"))
        // The error shows on a new sign-up form started after the terms step, with the app's
        // string rather than the server's text.
        val again = open<SignupActivity>(Host.nextStarted())
        assertEquals(again.getString(R.string.signup_error_existing_account), again.findViewById<TextView>(R.id.serverErrorText).text.toString())
    }

    /** A care team's code at sign-up joins that care team: the app keeps its name and the main screen names it. */
    @Test
    fun aCareTeamsCodeAtSignupJoinsTheCareTeam() {
        preSignup(1980).findViewById<View>(R.id.nextButton).performClick()
        // CARE42 is a code the server accepts for a care team; the provider name arrives
        // asynchronously, so settle waits for it.
        agree(signup(Host.nextStarted(), "sam@example.com", "CARE42"))
        val app = RuntimeEnvironment.getApplication()
        settle { !AppPreferences.getSignupProconnectProviderName(app).isNullOrEmpty() }
        assertEquals(GKUser.EnrollmentType.PROCONNECT, AppPreferences.getEnrollmentType(app))
        assertEquals("Riverside Diabetes Clinic", AppPreferences.getSignupProconnectProviderName(app))
        // The main screen is built from the next screen intent; its care team button shows the
        // name only after the provider group sites are stored and the screen resumes.
        val main = Robolectric.buildActivity(MainActivity::class.java, Host.nextScreen()).setup()
        settle { AppPreferences.getProviderGroupSites(app)?.isNotEmpty() == true }
        main.pause().resume()
        assertEquals("Riverside Diabetes Clinic", main.get().findViewById<TextView>(R.id.pgsHealthcareButton).text.toString())
    }

    /** The account's creating progress of a sign-up with a care team's code closes once the care team is joined. */
    @Test
    fun aCareTeamsCodeAtSignupClosesTheCreatingProgress() {
        preSignup(1980).findViewById<View>(R.id.nextButton).performClick()
        agree(signup(Host.nextStarted(), "sam@example.com", "CARE42"))
        settle { !AppPreferences.getSignupProconnectProviderName(RuntimeEnvironment.getApplication()).isNullOrEmpty() }
        // Only progress dialogs still showing count.
        fun showing() = ShadowDialog.getShownDialogs().filter { it is ProgressDialog && it.isShowing }
        // Waits for the creating progress to close once the care team is joined.
        settle { showing().isEmpty() }
        assertTrue(showing().isEmpty())
    }

    @Test
    fun aWrongCodeAtSignupShowsTheAppsInvalidCodeMessage() {
        preSignup(1980).findViewById<View>(R.id.nextButton).performClick()
        // ZZ-404 is a code the server does not accept: sign-up starts its form again with the
        // invalid code message and no account is stored.
        agree(signup(Host.nextStarted(), "sam@example.com", "ZZ-404"))
        val again = open<SignupActivity>(Host.nextStarted())
        assertEquals(again.getString(R.string.invalid_code), again.findViewById<TextView>(R.id.serverErrorText).text.toString())
        assertNull(server.storedUser("sam@example.com"))
    }

    @Test
    fun theActivationLinkActivatesTheAccountForTheCode() {
        // The welcome screen opened with the link the care team sent (resolved by the link service) starts the activation.
        Robolectric.buildActivity(FtueActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(server.activationLink("ACT123")))).setup()
        // The link's handling opens the names screen as the next screen.
        val names = open<FnLnActivity>(Host.nextScreen())
        // The names the care team set up for the code are filled in from the server.
        val firstName = names.findViewById<FtueEditTextWithTitle>(R.id.firstNameEditText)
        // The names arrive from the server after the screen opens; up to 100 polls wait for the
        // first one.
        repeat(100) { if (firstName.text.isEmpty()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertEquals("Ann", firstName.text.toString())
        names.findViewById<View>(R.id.nextButton).performClick()
        val account = open<EmailPasswordDobActivity>(Host.nextStarted())
        account.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText("ann@example.com")
        account.findViewById<FtueEditTextWithTitle>(R.id.passwordEditText).setText("Secret123!")
        // The birth date picker is accepted at its default date.
        account.findViewById<FtueEditTextWithTitle>(R.id.dateOfBirthEditText).editText.performClick()
        (ShadowDatePickerDialog.getLatestDialog() as DatePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        account.findViewById<View>(R.id.nextButton).performClick()
        // The screen started after the terms is taken from the queue but not opened.
        agree(Host.nextStarted())
        Host.nextStarted()
        // The account stores the activation code it was created from.
        assertEquals("ACT123", server.storedUser("ann@example.com")!!.get("uniqueCode").asString)
        assertEquals("ann@example.com", AppPreferences.getGKUser(RuntimeEnvironment.getApplication())?.email)
    }

    /** A user who signs up with the code a care team set up orders the kit: the address on file is confirmed and posted, the kit ordered. */
    @Test
    fun aCodeEnrolledUserConfirmsTheAddressAndGetsTheWelcomeKit() {
        preSignup(1980).findViewById<View>(R.id.nextButton).performClick()
        // KIT789 enrolls the user with a care team whose address the server holds, as the confirm
        // screen's filled address later shows.
        agree(signup(Host.nextStarted(), "cal@example.com", "KIT789"))
        // The main screen is only created, not resumed; awaitAppConfig then waits before the
        // account screen is built.
        Robolectric.buildActivity(MainActivity::class.java, Host.nextStarted()).create()
        Host.awaitAppConfig()
        Robolectric.buildActivity(AccountActivity::class.java).setup().get().findViewById<View>(R.id.orderSyncHardwareButton).performClick()
        val types = open<FtueDeviceTypeSelectionActivity>(Host.nextStarted())
        shadowOf(Looper.getMainLooper()).idle()
        types.findViewById<ListItemTextCheckbox>(R.id.bgmRow).checkbox.performClick()
        types.findViewById<View>(R.id.btnNext).performClick()
        val devices = open<DeviceListActivity>(Host.nextStarted())
        settle { devices.supportFragmentManager.fragments.isNotEmpty() }
        val page = devices.supportFragmentManager.fragments.first().requireView()
        // A cable meter: picking it leads to the USB type screen, then the cart.
        row(page.findViewById(R.id.listView), R.id.device_name_text, "Contour USB").findViewById<View>(R.id.device_checkbox).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        page.findViewById<View>(R.id.doneButton).performClick()
        open<SelectUsbTypeActivity>(Host.nextStarted()).findViewById<View>(R.id.continueButton).performClick()
        val cart = open<ShoppingCartActivity>(Host.nextStarted())
        // The cart fills its layout after it opens; Continue is tapped once it has rows.
        settle { cart.findViewById<LinearLayout>(R.id.shoppingCartLayout).childCount > 0 }
        cart.findViewById<View>(R.id.continueButton).performClick()

        // The code's enrollment has the care team's address on file: the form is filled in and confirmed.
        val confirm = open<ConfirmInformationActivity>(Host.nextStarted())
        val next = confirm.findViewById<View>(R.id.nextButton)
        // Waits for Next to become enabled before reading the filled address.
        settle { next.isEnabled }
        assertEquals("1 Main St", confirm.findViewById<FtueEditTextWithTitle>(R.id.address).text.toString())
        next.performClick()
        // Next posts the address and opens the welcome kit screen; the server then has the user's
        // city.
        val kit = open<WelcomeKitActivity>(Host.nextScreen())
        assertEquals("Austin", server.storedUser("cal@example.com")!!.getAsJsonObject("address").get("city").asString)
        // The kit order is posted after the screen opens, so settle waits for it.
        settle { server.stored("cal@example.com", "enrollments/welcome_kit_orders") != null }
        // The kit ordered for the cable meter (devices.json's reference id).
        assertEquals("[\"dev-contour-usb\"]", server.stored("cal@example.com", "enrollments/welcome_kit_orders")!!.asJsonObject.get("referenceDeviceIds").toString())
        // Done: a cable meter has no sync tutorial to get started with, so the main screen follows.
        kit.findViewById<View>(R.id.welcomeKitDone).performClick()
        assertEquals(MainActivity::class.java.name, Host.nextScreen().component!!.className)
    }
}
