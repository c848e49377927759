package com.garvelin.logbook.ftue

import android.content.Intent
import android.os.Looper
import android.view.View
import app.preferences.AppPreferences
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.ftue.LoginActivity
import com.garvelin.logbook.ui.FtueEditTextWithTitle
import com.garvelin.server.StandInServer
import com.garvelin.util.GKConfig
import java.net.HttpURLConnection
import java.net.URL
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginTest {
    private lateinit var server: StandInServer

    @Before
    fun startServer() {
        server = StandInServer.start()
        GKConfig.GLOBAL_API_BASE_URL = server.url()
        GKConfig.DEFAULT_US_API_BASE_URL = server.url()
        GKConfig.WEB_API_BASE_URL = server.url()
    }

    @After
    fun stopServer() = server.stop()

    @Test
    fun loggingInOnTheLoginScreenReachesTheMainScreenWithTheUserStored() {
        createAccount("pat@example.com", "Secret123!")
        val app = RuntimeEnvironment.getApplication()

        val welcome = Robolectric.buildActivity(FtueActivity::class.java).setup().get()
        welcome.findViewById<View>(R.id.logInButton).performClick()
        val loginIntent = nextStarted()
        assertEquals(LoginActivity::class.java.name, loginIntent.component!!.className)

        val login = Robolectric.buildActivity(LoginActivity::class.java, loginIntent).setup().get()
        login.findViewById<FtueEditTextWithTitle>(R.id.emailEditText).setText("pat@example.com")
        login.findViewById<FtueEditTextWithTitle>(R.id.passwordEditText).setText("Secret123!")
        login.findViewById<View>(R.id.logInButton).performClick()

        assertEquals(MainActivity::class.java.name, nextStarted().component!!.className)
        assertEquals("pat@example.com", AppPreferences.getGKUser(app)?.email)
    }

    private fun createAccount(email: String, password: String) {
        val c = URL(server.url() + "/api/v2/users").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("Content-Type", "application/json")
        c.outputStream.use { it.write("""{"user":{"email":"$email","password":"$password"}}""".toByteArray()) }
        assertEquals(200, c.responseCode)
    }

    /** The next activity the app starts, waiting for the server round trips on their threads. */
    private fun nextStarted(): Intent {
        val shadow = shadowOf(RuntimeEnvironment.getApplication())
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idle()
            shadow.nextStartedActivity?.let { return it }
            Thread.sleep(50)
        }
        error("no activity was started")
    }
}
