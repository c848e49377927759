package com.garvelin.logbook.activity.sync

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import android.hardware.usb.UsbConstants
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import app.preferences.AppPreferences
import android.widget.TextView
import androidx.core.view.isVisible
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.devicesync.testdevices.DexcomReceiver
import com.garvelin.devicesync.testdevices.InsulinPumpLink
import com.garvelin.devicesync.testdevices.OmnipodStorage
import com.garvelin.library.ui.ListItemTextCheckbox
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.library.activity.CareLinkActivity
import com.garvelin.library.fragment.carelink.CarelinkDeviceChosenFragment
import com.garvelin.logbook.activity.tutorials.LogbookCarelinkActivity
import com.garvelin.devicesync.testdevices.ContourUsbMeter
import com.garvelin.devicesync.testdevices.ShadowUsbLink
import com.garvelin.library.activity.SyncTutorialActivity
import com.garvelin.library.dialogs.LightBlueSyncDialog
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.adapter.sync_device.SyncDeviceAdapterListItem.DeviceView
import com.garvelin.logbook.R
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.syncdevicetypes.SyncDeviceType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.util.ReflectionHelpers

/** The device hub (SyncSplashActivity) as a signed-in user opens it from the main screen. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowUsbLink::class])
class DeviceHubTest {
    /**
     * Read once per test instance, and JUnit creates a new instance for each test.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The main looper's shadow, which the tests advance by hand.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    private lateinit var server: StandInServer

    @Before
    fun signIn() {
        server = Host.startServer()
        // The value that sign-in returns is discarded; each test builds its own activities
        // afterwards.
        Host.signIn(server, "pat@example.com", "Secret123!")
    }

    @After
    fun stop() = server.stop()

    /** Opens the hub and adds a device as the add-device flow returns it (request 22); returns the hub and the screen it opened. */
    private fun hubWithAddedDevice(type: SyncDeviceType): Pair<Activity, Intent> {
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        // The hub's list fragment is found by its tag and handed the result directly. A missing
        // fragment throws. The deviceList extra holds unique type names.
        hub.supportFragmentManager.findFragmentByTag("syncSplashFragment")!!
            .onActivityResult(22, Activity.RESULT_OK, Intent().putExtra("deviceList", arrayOf(type.uniqueName)))
        // Idling lets the hub act on the result and start the sync screen before the started
        // intent is read.
        looper.idle()
        return hub to shadowOf(hub).nextStartedActivityForResult.intent
    }

    /** The sync screen of [syncIntent]: its cable tutorial stepped through to its last page, which hands back to the sync. */
    private fun syncOverCable(syncIntent: Intent): ActivityController<SyncActivity> {
        // setup() runs create, start and resume. The sync screen then starts its cable tutorial
        // for a result, which the next lines check.
        val controller = Robolectric.buildActivity(SyncActivity::class.java, syncIntent).setup()
        val sync = controller.get()
        val tutorialIntent = shadowOf(sync).nextStartedActivityForResult.intent
        assertEquals(SyncTutorialActivity::class.java.name, tutorialIntent.component!!.className)
        val tutorial = Robolectric.buildActivity(SyncTutorialActivity::class.java, tutorialIntent).setup().get()
        // Each pass taps the action button of the last resumed page. The loop ends only when a tap
        // finishes the tutorial, so a page that never finishes keeps it looping.
        while (!tutorial.isFinishing) {
            tutorial.supportFragmentManager.fragments.last { it.isResumed }.requireView().findViewById<View>(R.id.action_button).performClick()
            looper.idle()
        }
        // The tutorial's result code is handed back to the sync screen with no data intent.
        shadowOf(sync).receiveResult(tutorialIntent, shadowOf(tutorial).resultCode, null)
        return controller
    }

    /**
     * Up to 300 rounds of 20 ms of looper time plus a 20 ms sleep, about 6 s in all. It returns
     * without failing, so callers assert afterwards.
     */
    private fun settle(done: () -> Boolean) = repeat(300) { if (!done()) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }

    @Test
    fun aUsbMeterAddedInTheHubIsSyncedFromTheSyncScreenItsReadingsStoredAndTheHubReopens() {
        // The meter holds two readings as timestamp-and-value pairs. It is attached as a HID
        // device whose data moves over an interrupt endpoint.
        ShadowUsbLink.attach(ContourUsbMeter(readings = listOf("201501020800" to 112, "201501021200" to 187)),
            6777, 24578, UsbConstants.USB_CLASS_HID, transfer = UsbConstants.USB_ENDPOINT_XFER_INT)
        syncOverCable(hubWithAddedDevice(SyncDeviceType.BAYER_CONTOUR_USB).second)

        val readings = DatabaseHelper.getHelper(app).readingDao
        // The wait also requires the server sync session to be over, so that the hub built below
        // sees the device as the server keeps it.
        settle { readings.countOf() == 2L && !ServerSyncSession.isSessionActive }
        // Stored bgValue is divided by 100 before comparing, so a reading of 112 is expected
        // stored as about 11200; sorting removes any dependence on row order.
        assertEquals(listOf(112, 187), readings.queryForAll().map { it.bgValue / 100 }.sorted())

        // The hub opens again with the synced meter, as the server keeps it.
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        // A freshly built hub lists exactly one device, the meter synced above.
        assertEquals(1, hub.findViewById<ListView>(R.id.syncDeviceList).adapter.count)
    }

    /** The sync screen turned while its sync's Done dialog shows: it comes back without that dialog. */
    @Test
    fun theSyncScreenTurnedWithItsDoneDialogShowing() {
        ShadowUsbLink.attach(ContourUsbMeter(readings = listOf("201501020800" to 112)),
            6777, 24578, UsbConstants.USB_CLASS_HID, transfer = UsbConstants.USB_ENDPOINT_XFER_INT)
        val sync = syncOverCable(hubWithAddedDevice(SyncDeviceType.BAYER_CONTOUR_USB).second)
        val readings = DatabaseHelper.getHelper(app).readingDao
        settle { readings.countOf() == 1L && !ServerSyncSession.isSessionActive }
        // The Done dialog is a framework fragment, so it is looked up in fragmentManager, not
        // supportFragmentManager, under its class name as the tag.
        assertTrue((sync.get().fragmentManager.findFragmentByTag(LightBlueSyncDialog::class.java.name) as LightBlueSyncDialog).isShowing)
        // recreate() rebuilds the activity as a configuration change would.
        sync.recreate()
        looper.idle()
        assertNull(sync.get().fragmentManager.findFragmentByTag(LightBlueSyncDialog::class.java.name))
    }

    /** The hub closed: the transport receiver no longer holds its list page. */
    @Test
    fun theClosedHubLeavesTheTransportReceiver() {
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup()
        val page = hub.get().supportFragmentManager.findFragmentByTag("syncSplashFragment")!!
        // The receiver's private listener list is read once by reflection, before the hub closes;
        // the hub's list page must be registered in it while open.
        val listeners = ReflectionHelpers.getField<List<*>>(TransportStatusReceiver.getInstance(), "stateChangedListeners")
        assertTrue(page in listeners)
        // The lifecycle is driven in order through pause, stop and destroy; by the end the page
        // must have left the list.
        hub.pause().stop().destroy()
        assertFalse(page in listeners)
    }

    @Test
    fun aUsbMeterAddedWithAPenIsListedAndSyncedFromItsRow() {
        ShadowUsbLink.attach(ContourUsbMeter(readings = listOf("201501020800" to 112)),
            6777, 24578, UsbConstants.USB_CLASS_HID, transfer = UsbConstants.USB_ENDPOINT_XFER_INT)
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        // A single result adds two types at once: the USB meter and a pen.
        hub.supportFragmentManager.findFragmentByTag("syncSplashFragment")!!.onActivityResult(22, Activity.RESULT_OK, Intent()
            .putExtra("deviceList", arrayOf(SyncDeviceType.BAYER_CONTOUR_USB.uniqueName, SyncDeviceType.SANOFI_SOLOSMART.uniqueName)))
        looper.idle()
        val list = hub.findViewById<ListView>(R.id.syncDeviceList)
        // Each row's item is a DeviceView, and its stored type is read from it. Order is not
        // assumed, so the types are compared as a set.
        val types = (0 until list.adapter.count).map { (list.adapter.getItem(it) as DeviceView).device.storedSyncDeviceType.syncDeviceType }
        assertEquals(setOf(SyncDeviceType.BAYER_CONTOUR_USB, SyncDeviceType.SANOFI_SOLOSMART), types.toSet())

        // The meter's row index is looked up, since the test does not fix the list order.
        val meter = types.indexOf(SyncDeviceType.BAYER_CONTOUR_USB)
        // Clicking the meter's row starts its sync screen for a result.
        list.performItemClick(list.adapter.getView(meter, null, list), meter, 0)
        syncOverCable(shadowOf(hub).nextStartedActivityForResult.intent)
        val readings = DatabaseHelper.getHelper(app).readingDao
        settle { readings.countOf() == 1L && !ServerSyncSession.isSessionActive }
        // single() requires exactly one stored reading, and the division by 100 matches the
        // scaling seen above.
        assertEquals(112, readings.queryForAll().single().bgValue / 100)
    }

    /**
     * Adds a device from the hub as a user does: Add device, its kind (Next waits for a choice), the device in the
     * server's list, Done. The flow hands the hub the device list's result; returns the sync screen the hub opens.
     */
    private fun addFromHub(kind: Int, model: String): Intent {
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.addNewDeviceButton).performClick()
        // Host.nextStarted gives the type-selection screen that the add button started.
        val types = Robolectric.buildActivity(FtueDeviceTypeSelectionActivity::class.java, Host.nextStarted()).setup().get()
        // kind is a view id such as R.id.cgmRow; its row becomes visible only after the types
        // load.
        settle { types.findViewById<View>(kind).isVisible }
        // Next stays disabled until a kind is checked.
        assertFalse(types.findViewById<View>(R.id.btnNext).isEnabled)
        types.findViewById<ListItemTextCheckbox>(kind).checkbox.performClick()
        types.findViewById<View>(R.id.btnNext).performClick()
        val devices = Robolectric.buildActivity(DeviceListActivity::class.java, Host.nextStarted()).setup().get()
        settle { devices.supportFragmentManager.fragments.isNotEmpty() }
        // single() fails unless the device list shows exactly one page.
        val page = devices.supportFragmentManager.fragments.single().requireView()
        val list = page.findViewById<ListView>(R.id.listView)
        (0 until list.adapter.count).map { list.adapter.getView(it, null, list) }
            .first { it.findViewById<TextView>(R.id.device_name_text)?.text == model }.findViewById<View>(R.id.device_checkbox).performClick()
        page.findViewById<View>(R.id.doneButton).performClick()
        // The device list's result intent is handed straight to the hub fragment as request 22, as
        // the flow would return it.
        hub.supportFragmentManager.findFragmentByTag("syncSplashFragment")!!.onActivityResult(22, Activity.RESULT_OK, devices.resultIntent)
        looper.idle()
        // A receiver's data is shared with its maker once the user agrees (SyncActivityViewModel.kt:198-203).
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.getButton(DialogInterface.BUTTON_POSITIVE)?.performClick()
        // The sync screen need not be the next start, so starts are taken until one is
        // SyncActivity. A null ends the sequence, and first() then throws.
        return generateSequence { Host.nextStarted() }.first { it.component?.className == SyncActivity::class.java.name }
    }

    @Test
    fun aCgmReceiverAndAUsbPumpAddedFromTheHubAreSyncedAndStored() {
        val database = DatabaseHelper.getHelper(app)
        // The receiver is given two glucose values in Triples; only their middle members, 120 and
        // 135, are checked as stored mg/dL values.
        ShadowUsbLink.attach(DexcomReceiver(egvs = listOf(Triple(600, 120, 4), Triple(300, 135, 4))),
            8867, 71, UsbConstants.USB_CLASS_CDC_DATA, extraInterfaceClass = UsbConstants.USB_CLASS_COMM)
        syncOverCable(addFromHub(R.id.cgmRow, "G5"))
        settle { database.egvDao.countOf() == 2L && !ServerSyncSession.isSessionActive }
        assertEquals(listOf(120, 135), database.egvDao.queryForAll().map { it.bgMgdl }.sorted())

        // The pump is attached only after the receiver's sync has settled, and is added through
        // the pump row.
        ShadowUsbLink.attach(InsulinPumpLink(), 17572, 1, UsbConstants.USB_CLASS_CDC_DATA, extraInterfaceClass = UsbConstants.USB_CLASS_COMM)
        syncOverCable(addFromHub(R.id.pumpRow, "t:slim"))
        // The wait ends when one pump is stored and the server sync is idle; the serial comes from
        // the simulated pump.
        settle { database.pumpDao.countOf() == 1L && !ServerSyncSession.isSessionActive }
        assertEquals("90000001", database.pumpDao.queryForAll().single().serialNumber)

        // The pump controller's log (the app's simulated file) goes to the analyzer, which keeps the pump and its readings for the pump sync.
        ShadowUsbLink.attach(OmnipodStorage(app.resources.openRawResource(R.raw.mgdl_new).readBytes()), 7260, 1, UsbConstants.USB_CLASS_MASS_STORAGE, 6, 0x50)
        syncOverCable(addFromHub(R.id.pumpRow, "Omnipod"))
        // Four pump readings are expected from that log before the wait ends.
        settle { database.pumpReadingDao.countOf() == 4L && !ServerSyncSession.isSessionActive }
        // The earlier pump stays, and the controller's pump is added next to it, so two serials
        // are stored.
        assertEquals(listOf("120064198", "90000001"), database.pumpDao.queryForAll().map { it.serialNumber }.sorted())
        // Pump reading values are divided by 100 before comparing, as with the meter readings.
        assertEquals(listOf(98, 120, 143, 167), database.pumpReadingDao.queryForAll().map { it.value / 100 }.sorted())

        // The hub lists both synced pumps (the server marks a pump that uploads as actively uploaded).
        val list = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get().findViewById<ListView>(R.id.syncDeviceList)
        // Names are read from freshly made row views of a newly built hub and sorted, so the row
        // order does not matter.
        val names = (0 until list.adapter.count).map { list.adapter.getView(it, null, list).findViewById<TextView>(R.id.device_name).text.toString() }
        assertEquals(listOf("Dexcom G5", "Insulet Omnipod", "Tandem t:slim"), names.sorted())
    }

    @Test
    fun theTestMeterUnlockedBehindAboutIsAddedWithTheMetersAndSyncsWhatItMakes() {
        AppPreferences.setTestMeterInRelease(app, true) // what About's pin unlocks
        val syncIntent = addFromHub(R.id.bgmRow, "Test Meter")
        // The intent for the sync screen carries the chosen type under the key sync_device_type.
        assertEquals(SyncDeviceType.TEST_METER, syncIntent.getSerializableExtra("sync_device_type"))
        syncOverCable(syncIntent)
        // The test meter asks how many readings to make; its Sync hands them to the app's meter sync.
        settle { ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.buttonSync) != null }
        val meter = ShadowDialog.getLatestDialog()
        // The count is entered as text in the dialog's field.
        meter.findViewById<TextView>(R.id.readingCount).text = "10"
        meter.findViewById<View>(R.id.buttonSync).performClick()
        // Its ten readings (about one in seven a control reading, which isn't kept) and five foods are stored.
        val database = DatabaseHelper.getHelper(app)
        // Five foods is the exact count waited for. The number of readings varies, so only its
        // range is checked.
        settle { database.foodDao.countOf() == 5L && !ServerSyncSession.isSessionActive }
        assertEquals(5L, database.foodDao.countOf())
        // Anywhere from 1 to 10 readings, since control readings among the ten are dropped.
        assertTrue(database.readingDao.countOf() in 1L..10L)
    }

    @Test
    fun theDeviceListTurnedShowsItsPageOnce() {
        val hub = Robolectric.buildActivity(SyncSplashActivity::class.java).setup().get()
        hub.findViewById<View>(R.id.addNewDeviceButton).performClick()
        val types = Robolectric.buildActivity(FtueDeviceTypeSelectionActivity::class.java, Host.nextStarted()).setup().get()
        settle { types.findViewById<View>(R.id.cgmRow).isVisible }
        types.findViewById<ListItemTextCheckbox>(R.id.cgmRow).checkbox.performClick()
        types.findViewById<View>(R.id.btnNext).performClick()
        // The controller is kept, rather than the activity, so the screen can be recreated below.
        val devices = Robolectric.buildActivity(DeviceListActivity::class.java, Host.nextStarted()).setup()
        settle { devices.get().supportFragmentManager.fragments.isNotEmpty() }
        // The phone turned: the list is made again and keeps its view model.
        devices.recreate()
        settle { devices.get().supportFragmentManager.fragments.isNotEmpty() }
        looper.idle()
        // After the rebuild, exactly one page fragment is visible, not one for each creation.
        assertEquals(1, devices.get().supportFragmentManager.fragments.count { it.isVisible })
    }

    @Test
    fun theDeviceListOpensItsPageWhenTheListCannotBeDownloaded() {
        // With the server stopped, the device list download fails.
        server.stop()
        looper.idle()
        // The stored deviceList preference is removed as well, so the page must open with neither
        // a download nor that stored value.
        AppPreferences.removePreference(app, "deviceList")
        val devices = Robolectric.buildActivity(DeviceListActivity::class.java,
            Intent(app, DeviceListActivity::class.java).putExtras(DeviceListActivity.getDeviceTypeBundle("cgm"))).setup().get()
        settle { devices.supportFragmentManager.fragments.isNotEmpty() }
        looper.idle()
        // Exactly one page fragment must be visible even though the list could not be loaded.
        assertEquals(1, devices.supportFragmentManager.fragments.count { it.isVisible })
    }

    @Test
    fun theHubListsOpensAndRemovesADevice() {
        val (hub, added) = hubWithAddedDevice(SyncDeviceType.BEURER_GL49)
        // Adding the device opens its sync screen at once.
        assertEquals(SyncActivity::class.java.name, added.component!!.className)
        val list = hub.findViewById<ListView>(R.id.syncDeviceList)
        assertEquals(1, list.adapter.count)

        // Tapping the device opens its sync screen for it.
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        val opened = shadowOf(hub).nextStartedActivityForResult.intent
        assertEquals(SyncActivity::class.java.name, opened.component!!.className)
        // The started intent names the tapped device's type under sync_device_type.
        assertEquals(SyncDeviceType.BEURER_GL49, opened.getSerializableExtra("sync_device_type"))

        // Its menu removes it.
        list.adapter.getView(0, null, list).findViewById<View>(R.id.device_menu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.delete_device_item))
        looper.idle()
        // Removal empties both the hub's list and the locally stored devices.
        assertEquals(0, list.adapter.count)
        assertEquals(emptyList<Any>(), SyncDeviceStorageManager.getDevicesWithGuids(app).toList())
    }

    @Test
    fun carelinksPartialSyncKeepsTheMonthsChosen() {
        val carelink = Robolectric.buildActivity(LogbookCarelinkActivity::class.java).setup().get()
        // Jumps straight to the partial sync page, without the earlier steps.
        carelink.goToFragment(CareLinkActivity.Tab.PARTIAL_SYNC)
        looper.idle()
        carelink.findViewById<View>(R.id.radio_button_2_months).performClick()
        carelink.findViewById<View>(R.id.nextButton).performClick()
        // The chosen number of months is stored in preferences once Next is tapped.
        assertEquals(2, AppPreferences.CarelinkHistoryPreferences.getCarelinkRequestPartialSyncMonths(carelink))
    }

    @Test
    fun backOnCarelinksPartialSyncLeavesIt() {
        val carelink = Robolectric.buildActivity(LogbookCarelinkActivity::class.java).setup().get()
        carelink.goToFragment(CareLinkActivity.Tab.PARTIAL_SYNC)
        looper.idle()
        carelink.onBackPressed()
        // Back on this page finishes the whole activity, rather than returning to an earlier page.
        assertTrue(carelink.isFinishing)
    }

    @Test
    fun carelinksMinimedLoginGoesOnWithTheUsernameAlone() {
        val carelink = Robolectric.buildActivity(LogbookCarelinkActivity::class.java).setup().get()
        // The device type is set before the login page is shown.
        carelink.setDeviceType(CarelinkDeviceChosenFragment.DeviceType.MINIMED)
        carelink.goToFragment(CareLinkActivity.Tab.LOGIN)
        looper.idle()
        carelink.findViewById<EditText>(R.id.username_field).setText("pat")
        // Only the username is filled in, yet the login still goes ahead and stores it in
        // preferences.
        carelink.findViewById<View>(R.id.login_button).performClick()
        looper.idle()
        assertEquals("pat", AppPreferences.CarelinkPreferences.getCarelinkUsernameKey(carelink))
    }
}
