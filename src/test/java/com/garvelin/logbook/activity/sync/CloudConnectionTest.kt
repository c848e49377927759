package com.garvelin.logbook.activity.sync

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.flows.cloudConnectionFlow
import com.garvelin.logbook.start.Host
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.server.StandInServer
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.ErrorLogger
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class CloudConnectionTest {
    private lateinit var server: StandInServer
    private lateinit var main: MainActivity
    private val app get() = RuntimeEnvironment.getApplication()
    private val type = SyncDeviceType.MENARINI_GLUCOMEN_DAY_CLOUD

    @Before
    fun signIn() {
        server = Host.startServer()
        main = Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).create().get()
    }

    @After
    fun stop() = server.stop()

    /** Downloads the server's connection list as the app does, and answers whether type is connected. */
    private fun connected(): Boolean {
        var done = false
        DeviceListManager.downloadCloudConnections(app) { _, _ -> done = true }
        repeat(200) { if (!done) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertTrue(done)
        return DeviceListManager.isCloudConnected(app, type)
    }

    @Test
    fun aCloudConnectionConnectsWithItsCredentialsAndDisconnects() {
        assertFalse(connected())
        ErrorLogger.start(main.cloudConnectionFlow(type), main)
        val welcome = Robolectric.buildActivity(CloudConnectionWelcomeActivity::class.java, Host.nextStarted()).setup().get()
        welcome.findViewById<View>(R.id.action_button).performClick()
        val credentials = Robolectric.buildActivity(CloudConnectionCredentialsActivity::class.java, Host.nextStarted()).setup().get()
        val fields = credentials.findViewById<ViewGroup>(R.id.credentials_layout)
        (0 until fields.childCount).map { fields.getChildAt(it) as EditText }.forEach { it.setText("pat") }
        credentials.findViewById<View>(R.id.action_button).performClick()
        // The main screen's permission request comes first.
        val next = Host.nextScreen()
        assertEquals(CloudConnectionSuccessActivity::class.java.name, next.component!!.className)
        assertTrue(connected())

        var disconnected = false
        get<CloudConnectionsApi>(CloudConnectionsApi::class.java).disconnect(type.toString()) { ok, _ -> disconnected = ok }
        repeat(200) { if (!disconnected) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertFalse(connected())
    }
}
