package com.garvelin.logbook.activity.sync

import android.hardware.usb.UsbConstants
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.gkmodels.pumps.GKPump
import com.garvelin.devicesync.metersync.MeterSyncManager
import com.garvelin.devicesync.metersync.medtronic.MedtronicSyncParameters
import com.garvelin.devicesync.testdevices.PumpLinkStick
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.devicesync.testdevices.SyncSession
import com.garvelin.devicesync.testdevices.UsbDeviceModel
import com.garvelin.library.activity.CarelinkWebviewActivity
import com.garvelin.library.fragment.carelink.CarelinkDeviceListFragment
import com.garvelin.library.fragment.carelink.CarelinkSuccessLoginFragment
import com.garvelin.library.servertasks.GKPostCarelinkFileTask
import com.garvelin.library.ui.ListItemTextCheckbox
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.tutorials.LogbookCarelinkActivity
import com.garvelin.logbook.flows.cloudConnectionFlow
import com.garvelin.logbook.start.Host
import com.garvelin.networking.ApiListener
import com.garvelin.networking.CloudConnectionsApi
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import flow.FlowCoordinator
import java.nio.ByteBuffer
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
class CloudConnectionTest {
    /**
     * A new server is started in signIn for every test and stopped in stop; the failing-URL test
     * stops it early so later requests fail.
     */
    private lateinit var server: StandInServer
    private lateinit var main: MainActivity
    /**
     * A getter, so each use reads the application of the current Robolectric run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The cloud type that connected() reports on; only the first test changes its state, by
     * connecting and then disconnecting it.
     */
    private val type = SyncDeviceType.MENARINI_GLUCOMEN_DAY_CLOUD

    @Before
    fun signIn() {
        // Host.signIn returns the intent that MainActivity is built with; main is used only to
        // start a flow in the URL-error test.
        server = Host.startServer()
        main = Robolectric.buildActivity(MainActivity::class.java, Host.signIn(server, "pat@example.com", "Secret123!")).create().get()
    }

    @After
    fun stop() = server.stop()

    /**
     * Checks the condition up to 200 times. Each time it is still false, the paused looper is
     * advanced 20 ms and the thread sleeps 20 ms so background work can post back. It returns
     * silently after about 4 s either way, so callers must assert the condition afterwards.
     */
    private fun idleUntil(done: () -> Boolean) =
        repeat(200) { if (!done()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }

    /** Downloads the server's connection list as the app does, and answers whether type is connected. */
    private fun connected(): Boolean {
        var done = false
        // The callback's two arguments are ignored; only its arrival matters, so isCloudConnected
        // is asked only after the download has answered.
        DeviceListManager.downloadCloudConnections(app) { _, _ -> done = true }
        idleUntil { done }
        // Fails the test if the download never called back within the polling window, rather than
        // reading a stale answer.
        assertTrue(done)
        return DeviceListManager.isCloudConnected(app, type)
    }

    @Test
    fun aCloudConnectionPickedFromTheAddDeviceListConnectsWithItsCredentialsAndDisconnects() {
        // Precondition: the freshly signed-in account starts without this cloud connection.
        assertFalse(connected())
        // The hub's add button: device types, then the devices of the type, as the server lists them (devices.json).
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.addNewDeviceButton).performClick()
        val types = Robolectric.buildActivity(FtueDeviceTypeSelectionActivity::class.java, Host.nextStarted()).setup().get()
        // The type rows become visible only after the type list loads, so the test waits for the
        // CGM row before clicking its checkbox.
        idleUntil { types.findViewById<View>(R.id.cgmRow).visibility == View.VISIBLE }
        types.findViewById<ListItemTextCheckbox>(R.id.cgmRow).checkbox.performClick()
        types.findViewById<View>(R.id.btnNext).performClick()
        val devices = Robolectric.buildActivity(DeviceListActivity::class.java, Host.nextStarted()).setup().get()
        // The device-list page is a fragment added asynchronously; the first fragment present is
        // taken as that page.
        idleUntil { devices.supportFragmentManager.fragments.isNotEmpty() }
        val page = devices.supportFragmentManager.fragments.first().requireView()
        val list = page.findViewById<ListView>(R.id.listView)
        // Gives the list view time to lay out its rows before they are read; rows not yet laid out
        // are built from the adapter instead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (0 until list.adapter.count).map { list.getChildAt(it) ?: list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView?>(R.id.device_name_text)?.text?.startsWith("GlucoMen Day") == true }
            .findViewById<View>(R.id.device_checkbox).performClick()
        // Done ends the device list, and with it the add-device flow, with the checked device as
        // its result.
        page.findViewById<View>(R.id.doneButton).performClick()
        // The flow hands the picked device back to the hub, which opens the connection's screens.
        val request = generateSequence { shadowOf(hub).nextStartedActivityForResult }.first { it.requestCode == 22 }
        // The hub receives the type-selection screen's result code and intent as its answer to
        // that request.
        shadowOf(hub).receiveResult(request.intent, shadowOf(types).resultCode, shadowOf(types).resultIntent)
        // Host.nextScreen() gives the welcome screen that the hub opened for the picked device.
        val welcome = Robolectric.buildActivity(CloudConnectionWelcomeActivity::class.java, Host.nextScreen()).setup().get()
        welcome.findViewById<View>(R.id.action_button).performClick()
        val credentials = Robolectric.buildActivity(CloudConnectionCredentialsActivity::class.java, Host.nextStarted()).setup().get()
        val fields = credentials.findViewById<ViewGroup>(R.id.credentials_layout)
        (0 until fields.childCount).map { fields.getChildAt(it) as EditText }.forEach { it.setText("pat") }
        credentials.findViewById<View>(R.id.action_button).performClick()
        assertEquals(CloudConnectionSuccessActivity::class.java.name, Host.nextScreen().component!!.className)
        assertTrue(connected())

        var disconnected = false
        // The API instance is taken from Koin; disconnected becomes true only when the callback
        // reports success, so a failure runs out the polling window.
        get<CloudConnectionsApi>(CloudConnectionsApi::class.java).disconnect(type.toString()) { ok, _ -> disconnected = ok }
        idleUntil { disconnected }
        assertFalse(connected())
    }

    @Test
    fun aConnectionWhoseUrlRequestFailsShowsTheConnectionError() {
        connected() // the server's connection list, which the welcome reads
        // Starts the connection flow directly for a different cloud type than type, skipping the
        // add-device screens.
        FlowCoordinator.start(app.cloudConnectionFlow(SyncDeviceType.DEXCOM_CLOUD_COM), main)
        val intent = Host.nextScreen()
        // The server is stopped after the first screen is chosen but before that screen loads, so
        // the welcome's URL request fails.
        server.stop()
        val welcome = Robolectric.buildActivity(CloudConnectionWelcomeActivity::class.java, intent).setup().get()
        // The wait ends when the progress layout hides, which must happen even though the request
        // failed.
        idleUntil { welcome.findViewById<View>(R.id.progress_layout).visibility == View.GONE }
        assertEquals(View.GONE, welcome.findViewById<View>(R.id.progress_layout).visibility)
        // With no URL obtained, the action button leads to the error screen instead of a
        // connection.
        welcome.findViewById<View>(R.id.action_button).performClick()
        val error = Host.nextScreen()
        assertEquals(CloudConnectionErrorActivity::class.java.name, error.component!!.className)
        // Its Back returns to the welcome, which asks for the URL again.
        Robolectric.buildActivity(CloudConnectionErrorActivity::class.java, error).setup().get()
            .findViewById<View>(R.id.action_button).performClick()
        assertEquals(CloudConnectionWelcomeActivity::class.java.name, Host.nextScreen().component!!.className)
    }

    @Test
    fun thePumpCloudLinkCompletesAndIsKept() {
        // The account was made more than the 30 s ago in which a sync keeps the local user (GKUserServerSyncManager).
        AppPreferences.setEnrollmentCompletedTimestamp(app, 0L)
        val carelink = Robolectric.buildActivity(LogbookCarelinkActivity::class.java).setup().get()
        // A local helper that returns whichever fragment currently fills the content container,
        // since each login step replaces it.
        fun shown() = carelink.supportFragmentManager.findFragmentById(R.id.content)
        // The first tap comes before any fields are filled; idling runs the work it posts, so the
        // username and password fields can then be found.
        carelink.findViewById<View>(R.id.login_button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        carelink.findViewById<EditText>(R.id.username_field).setText("pat.pump")
        carelink.findViewById<EditText>(R.id.password_field).setText("pump-secret")
        carelink.findViewById<View>(R.id.login_button).performClick()
        idleUntil { shown() is CarelinkSuccessLoginFragment }
        // The "Logging in" dialog closed on the server's answer.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // Continue moves on from the success page to the device list.
        carelink.findViewById<View>(R.id.continue_button).performClick()
        idleUntil { shown() is CarelinkDeviceListFragment }
        // The link is checked in two places: in local preferences and in the server's stored
        // record for the account.
        assertTrue(AppPreferences.isCarelinkLinked(app))
        // storedUser returns the server's JSON record for the account; only the linked username is
        // compared.
        assertEquals("pat.pump", server.storedUser("pat@example.com")!!.get("carelinkUsername").asString)
    }

    @Test
    fun aPumpCloudAccountMadeInTheWebPageLinksWithItsWholeNameAndPassword() {
        // As in the previous test, the enrollment time is set far in the past so that the sync
        // does not keep the local user.
        AppPreferences.setEnrollmentCompletedTimestamp(app, 0L)
        val carelink = Robolectric.buildActivity(LogbookCarelinkActivity::class.java).setup().get()
        carelink.findViewById<View>(R.id.create_account_button).performClick()
        // The create-account button starts the web activity for a result; the test builds that
        // activity from the same intent.
        val request = shadowOf(carelink).nextStartedActivityForResult
        val web = Robolectric.buildActivity(CarelinkWebviewActivity::class.java, request.intent).setup().get()
        // The sign-up page opens after its short delay; its last page hands its HTML to the app's bridge.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // The interface registered under HtmlViewer is the bridge the page calls. The test invokes
        // it directly instead of loading a real page.
        val bridge = shadowOf(web.findViewById<WebView>(R.id.webTerms)).getJavascriptInterface("HtmlViewer")
        // The private constant that marks the last page is read by reflection, so the HTML matches
        // whatever text the activity holds.
        val doneText = CarelinkWebviewActivity::class.java.getDeclaredField("CARELINK_DONE_CREATING_STRING").apply { isAccessible = true }.get(null)
        // The link's query is HTML-escaped and percent-encoded, and the result must carry the
        // decoded password: Pump-secret1%21 becomes Pump-secret1!.
        bridge.javaClass.getMethod("showHTML", String::class.java).apply { isAccessible = true }.invoke(bridge,
            "<html><body><a href=\"app://signon?from=web&amp;username=pat.pump&amp;password=Pump-secret1%21&amp;done=1\">" +
                "$doneText</a></body></html>")
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(web.isFinishing)
        assertEquals("Pump-secret1!", shadowOf(web).resultIntent.getStringExtra("password"))

        // The web screen's result is delivered back to the pump-cloud activity, which then signs
        // in with the username and password it carries.
        shadowOf(carelink).receiveResult(request.intent, shadowOf(web).resultCode, shadowOf(web).resultIntent)
        idleUntil { carelink.supportFragmentManager.findFragmentById(R.id.content) is CarelinkSuccessLoginFragment }
        assertEquals("pat.pump", server.storedUser("pat@example.com")!!.get("carelinkUsername").asString)
    }

    @Test
    @Config(shadows = [ShadowUsbLink::class])
    fun thePumpSticksHistoryIsReadUploadedAndTheNextReadStartsAfterIt() {
        // The simulated stick records, in requestedFromPage, each history page it is asked to
        // start reading from.
        val stick = PumpLinkStick()
        ShadowUsbLink.attach(stick, 2593, 32769, UsbConstants.USB_CLASS_VENDOR_SPEC)
        val session = SyncSession()
        // await() blocks until the session reports its result, which must be the read parameters
        // for this sync type.
        MeterSyncManager(session).startSync(SyncDeviceType.CARELINK, null, false)
        val read = session.await().result as MedtronicSyncParameters
        // No pump was read before: the stick is asked for its history from the first page.
        assertEquals(listOf(0L), stick.requestedFromPage)
        assertEquals("PUMP554" to 3L, read.serialNumber to read.lastHistoryPageNumber)
        // The sync screen uploads what was read as the pump cloud's file (SyncFragment.onSyncCompleted).
        var uploaded: String? = null
        // Both callbacks set uploaded, so the wait ends on either outcome; the assertion tells
        // success apart from the error's text.
        GKPostCarelinkFileTask(app).execute(object : ApiListener<String>() {
            override fun onSuccess(result: String) { uploaded = result }
            override fun onError(throwable: Throwable?) { uploaded = "$throwable" }
        }, read.transferredFile, read.serialNumber, read.lastHistoryPageNumber, read.lastGlucoseHistoryPageNumber)
        idleUntil { uploaded != null }
        assertEquals("success", uploaded)
        // The server keeps the pump with the pages read; the app's sync stores it, and the next read starts after them.
        var synced = false
        // Only GKPump is synced. onComplete is the only callback that ends the wait, so an error
        // leaves synced false and the assertions below fail.
        ServerSyncUtility.sync(app, listOf(GKPump::class.java), object : ServerSyncSession.ServerSyncProgressListener {
            override fun onStart(clazz: Class<*>) {}
            override fun onError(error: Throwable) {}
            override fun onUpdate(percentage: Int, totalOfUpdates: Int) {}
            override fun onComplete() { synced = true }
        }, true)
        idleUntil { synced }
        // single() fails unless exactly one pump row is stored; its serial and last history index
        // must match what the stick reported.
        assertEquals("PUMP554" to 3, DatabaseHelper.getHelper(app).pumpDao.queryForAll().single().let { it.serialNumber to it.lastHistoryIndex })
        val next = SyncSession()
        MeterSyncManager(next).startSync(SyncDeviceType.CARELINK, null, false)
        next.await()
        // The second read starts at page 3, the last page kept, after the first read started at 0.
        assertEquals(listOf(0L, 3L), stick.requestedFromPage)
    }

    @Test
    @Config(shadows = [ShadowUsbLink::class])
    fun aHistoryCutOffByTheStickIsNotReadAsZeros() {
        // Identify is answered; the history answer announces 112 bytes, but only its first 64-byte packet comes.
        ShadowUsbLink.attach(object : UsbDeviceModel() {
            override fun onHostBytes(data: ByteArray) {
                // An identify request (first byte 'I') gets the 12-byte serial reply padded with 8
                // zero bytes; any other request gets 112 bytes of ones.
                val answer = if (data[0] == 'I'.code.toByte()) "554\nPUMP554\n".toByteArray() + ByteArray(8) else ByteArray(112) { 1 }
                // Each answer is prefixed with its 4-byte big-endian length and cut to one 64-byte
                // packet. The identify answer is 4+20=24 bytes and arrives whole, while the
                // history answer is 4+112=116 bytes, so only 60 of its 112 bytes arrive.
                send((ByteBuffer.allocate(4).putInt(answer.size).array() + answer).copyOf(minOf(64, 4 + answer.size)))
            }
        }, 2593, 32769, UsbConstants.USB_CLASS_VENDOR_SPEC)
        val session = SyncSession()
        // Started after the attach, so the sync finds the simulated device.
        MeterSyncManager(session).startSync(SyncDeviceType.CARELINK, null, false)
        // The read that times out fails the transfer: no result comes of the zeros it left.
        assertEquals(null, session.await().result)
    }
}
