package com.garvelin.logbook.ftue

import app.preferences.AppPreferences
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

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
    }
}
