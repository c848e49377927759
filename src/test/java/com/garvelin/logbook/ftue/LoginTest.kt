package com.garvelin.logbook.ftue

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import app.preferences.AppPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.ForgotPasswordActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.ftue.LoginActivity
import com.garvelin.logbook.activity.redesign.AccountActivity
import com.garvelin.logbook.activity.redesign.ProfileActivity
import com.garvelin.logbook.fragment.RedesignHomeFragment
import com.garvelin.logbook.start.Host
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = Host.startServer()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun loggingInOnTheLoginScreenReachesTheMainScreenWithTheUserStored() {
        val main = Host.signIn(server, "pat@example.com", "Secret123!")

        val app = RuntimeEnvironment.getApplication()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("pat@example.com", AppPreferences.getGKUser(app)?.email)
        assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing }) // the login's progress dialog went with its screen

        // The main screen builds from that intent, shows the home dashboard and keeps the user signed in.
        val activity = Robolectric.buildActivity(MainActivity::class.java, main).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertFalse(activity.isFinishing)
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.content) is RedesignHomeFragment)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.horizontalButtons).visibility)
        assertTrue(AppPreferences.isLoggedIn(app))
    }

    @Test
    fun forgotPasswordSendsTheResetForTheEmailTypedOnTheLoginScreen() {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText("pat@example.com")
        login.findViewById<View>(R.id.forgotPasswordText).performClick()
        val forgot = Robolectric.buildActivity(ForgotPasswordActivity::class.java, Host.nextScreen()).setup().get()
        assertEquals("pat@example.com", forgot.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).text.toString())
        forgot.findViewById<View>(R.id.submitButton).performClick()
        repeat(100) { if (!forgot.isFinishing) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertTrue(forgot.isFinishing)
    }

    @Test
    fun loggingOutFromTheAccountsProfileReturnsToTheWelcomeScreen() {
        fun started(type: Class<*>) = generateSequence { Host.nextStarted() }.first { it.component?.className == type.name }
        val main = Host.synced { Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).setup().get() }
        main.findViewById<View>(R.id.accountButton).performClick()
        val account = Robolectric.buildActivity(AccountActivity::class.java, started(AccountActivity::class.java)).setup().get()
        account.findViewById<View>(R.id.profileButton).performClick()
        // logged out once the user syncs the account and profile screens started have ended, as a user would: one still running stores the user again
        val profile = Host.synced { Robolectric.buildActivity(ProfileActivity::class.java, started(ProfileActivity::class.java)).setup().get() }
        profile.findViewById<View>(R.id.logOutButton).performClick()
        // The logout runs once the upload reports complete, while the upload's second user sync still runs and, as on a
        // device, may store the user read from the server again: the user waits for it, then is signed out on the welcome screen.
        Host.synced { (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick() }

        started(FtueActivity::class.java)
        assertFalse(AppPreferences.isLoggedIn(RuntimeEnvironment.getApplication()))
    }
}
