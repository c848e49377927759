package com.garvelin.logbook.activity.tutorials

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Looper
import android.content.pm.PackageManager
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import com.fenlevio.fensalor.InternalEngine
import com.fenlevio.fensalor.PenTagShadow
import com.fenlevio.fensalor.port.nfc.NfcPortHandler
import com.garvelin.logbook.fragment.novo.NovoInsulinDialog
import com.garvelin.serversync.ServerSyncSession
import java.time.Duration
import org.junit.Assert.assertFalse
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.fragment.app.DialogFragment
import app.preferences.AppPreferences
import com.fensalor.device.FensalorConnectionType
import com.google.android.material.chip.Chip
import com.garvelin.devicesync.testdevices.BleWorld
import com.garvelin.glookoble.util.BluetoothAdapterInterface
import com.garvelin.library.activity.BaseTutorialActivity
import com.garvelin.library.activity.GenericFensalorTutorialActivity
import com.garvelin.library.ui.SelectDeviceTypeDialog
import com.garvelin.logbook.ui.dialog.AscensiaTransportTypeDialog
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.viewmodel.GenericFensalorTutorialViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.start.Host
import com.garvelin.server.StandInServer
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.fensalor.device.FensalorDeviceType
import com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType
import com.garvelin.library.tutorial.event.TutorialState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.loadKoinModules
import org.koin.dsl.module
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Each kind of tutorial the sync screen opens, stepped through as the user does until its sync starts. */
@RunWith(RobolectricTestRunner::class)
class TutorialsTest {
    /**
     * The Robolectric application all intents, permissions and preferences in these tests go
     * through.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The main looper's shadow: posted clicks, dialogs and started activities take effect only
     * after it is idled.
     */
    private val looper = shadowOf(Looper.getMainLooper())
    /**
     * Set in signIn before every test and stopped in stop after it.
     */
    private lateinit var server: StandInServer

    /**
     * Runs before each test, so every tutorial opens for a signed-in user with Bluetooth on and
     * all these permissions held.
     */
    @Before
    fun signIn() {
        server = Host.startServer()
        Host.signIn(server, "pat@example.com", "Secret123!")
        // What the user grants when the app asks.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        // Without an enabled adapter the tutorials' Bluetooth checks would not pass; the Bluetooth
        // tutorial test relies on this.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
    }

    /**
     * Stops the server signIn started, once per test.
     */
    @After
    fun stop() = server.stop()

    /** The sync screen for [type], as the hub starts it. */
    private fun syncScreen(type: SyncDeviceType) = Robolectric.buildActivity(SyncActivity::class.java,
        Intent(app, SyncActivity::class.java).putExtra("sync_device_type", type)).setup().get()

    /** The tutorial the sync screen opens for [type], as the hub starts the sync screen. */
    private fun tutorialFor(type: SyncDeviceType): Activity {
        // The class to build is read from the started intent, so each test follows whichever
        // tutorial the sync screen picks for the type.
        val intent = shadowOf(syncScreen(type)).nextStartedActivityForResult.intent
        // Class.forName returns Class<*>, so the cast to Class<Activity> is unchecked.
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
    }

    /** Taps the current page's button; [idle] runs what it posted (not once a scan animates). */
    private fun BaseTutorialActivity.next(idle: Boolean = true) {
        // Only the page at the pager's current index is tapped, so each call advances from
        // wherever the pager stands.
        pages[viewPager.currentItem].findViewById<Button>(R.id.action_button).performClick()
        if (idle) looper.idle()
    }

    @Test
    fun theBlePairingTutorialStepsToThePairingScan() {
        // A fake Bluetooth world advertising one device at METER's address, with a display name.
        val world = BleWorld().advertise(METER).named(METER, "Express Mobile")
        // Registers the fake world as the BluetoothAdapterInterface, so the app's Bluetooth
        // lookups get it.
        loadKoinModules(module { single<BluetoothAdapterInterface> { world } })
        // Drops any existing BLE manager, so the manager read below is created after the module
        // swap.
        MyApplication.application.clearBleManager()
        val tutorial = tutorialFor(SyncDeviceType.ON_CALL_EXPRESS_MOBILE) as BaseTutorialActivity
        // Two taps move the pager from page 0 to page 2, as the next assertion checks.
        tutorial.next()
        tutorial.next()
        assertEquals(2, tutorial.viewPager.currentItem)
        // No pairing scanner exists until the third page's button is tapped.
        assertNull(MyApplication.application.getABleManager().bluetoothPairingScanner)
        // The looper is left un-idled, so the scanner started by this tap is read while it is
        // still set.
        tutorial.next(idle = false)
        assertNotNull(MyApplication.application.getABleManager().bluetoothPairingScanner)
        // Cancels the pairing so the scan started here does not outlive the test.
        MyApplication.application.getABleManager().cancelPairing()
    }

    /** A NovoPen: its insulin chosen (Done waits for a choice), the pen held to the phone is read and its data uploaded. */
    @Test
    @Config(shadows = [PenTagShadow::class])
    fun aNovoPenIsReadWithTheChosenInsulinAndItsDataUploaded() {
        // NFC needs all three: the hardware flag, the system feature and an enabled default
        // adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true) // a phone with NFC switched on
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val tutorial = tutorialFor(SyncDeviceType.NOVO_NOVOPEN) as LogbookFensalorTutorialActivity
        assertEquals(TutorialScreenType.BEGIN, tutorial.pages[0].tutorialScreenType)
        tutorial.next()
        // single() fails if the Next tap opened no insulin dialog or more than one.
        val choice = tutorial.supportFragmentManager.fragments.filterIsInstance<NovoInsulinDialog>().single().requireView()
        // Done starts disabled until a row is picked.
        assertFalse(choice.findViewById<View>(R.id.done_button).isEnabled)
        // Clicking the list's first row picks the first insulin listed.
        choice.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        choice.findViewById<View>(R.id.done_button).performClick()
        looper.idle()

        // The pen at the phone's reader, read by the app's engine; the native extractor's part hands its data over.
        val engine = MyApplication.application.getFensalorEngine()
        // Reads the engine's private nfcPortHandler by reflection; it stays null until the engine
        // has set up its NFC port.
        val port = InternalEngine::class.java.getDeclaredField("nfcPortHandler").apply { isAccessible = true }
        // Waits up to 200 × 20 ms = 4 s for the handler; once it is set, the remaining iterations
        // skip the sleep.
        repeat(200) { if (port.get(engine) == null) Thread.sleep(20) }
        // Clearing here means the wait below counts only commands sent to this test's tag.
        PenTagShadow.commands.clear() // the commands InternalEngineTest's pen was sent
        // A mock tag offering only ISO-DEP, with one empty extras Bundle for its one technology,
        // dispatched through the tutorial's adapter.
        shadowOf(NfcAdapter.getDefaultAdapter(tutorial)).dispatchTagDiscovered(
            Tag.createMockTag(byteArrayOf(1, 2, 3, 4), intArrayOf(TagTechnology.ISO_DEP), arrayOf(Bundle()), 0))
        // Waits up to 4 s until the shadow has recorded at least 4 commands to the tag.
        repeat(200) { if (PenTagShadow.commands.size < 4) Thread.sleep(20) }
        // The cast fails if the engine never created its handler.
        val handler = port.get(engine) as NfcPortHandler
        // Reads the handler's private medicationGuid, proving the choice made in the dialog
        // reached the NFC reader.
        assertEquals("33c0e118-052d-11e8-aba6-0ed1be8aa32c", // Fiasp, the first insulin listed
            NfcPortHandler::class.java.getDeclaredField("medicationGuid").apply { isAccessible = true }.get(handler))
        handler.onDeviceExtracted("default", byteArrayOf(9, 8, 7))
        // Read and uploaded: the tutorial's end names the pen's insulin.
        val end = tutorial.pages.first { it.tutorialScreenType == TutorialScreenType.END }.findViewById<TextView>(R.id.sub_text)
        // Up to 300 rounds of 20 ms of looper time plus 20 ms of wall time, so both posted UI work
        // and background work can progress until the text names the insulin.
        repeat(300) { if (!end.text.contains("Fiasp")) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
        assertEquals("Your pen holds Fiasp", end.text.toString())
        // Waits the same way for the server sync session to end, so the upload finishes before
        // stop() shuts the server.
        repeat(300) { if (ServerSyncSession.isSessionActive) { looper.idleFor(Duration.ofMillis(20)); Thread.sleep(20) } }
    }

    /** The NovoPen's insulin question open while the screen turns: the tutorial goes on, and back then Next asks again. */
    @Test
    fun theNovoPensInsulinQuestionOutlastsTheScreenTurning() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
        val intent = shadowOf(syncScreen(SyncDeviceType.NOVO_NOVOPEN)).nextStartedActivityForResult.intent
        // A controller, not a bare activity, so the tutorial can be recreated as on a screen turn.
        val controller = Robolectric.buildActivity(LogbookFensalorTutorialActivity::class.java, intent).setup()
        controller.get().next()
        // Destroys and rebuilds the activity with its saved state, as a configuration change does.
        controller.recreate()
        looper.idle()
        val tutorial = controller.get()
        // After recreation the insulin dialog is gone, and the tutorial is not stuck behind it.
        assertTrue(tutorial.supportFragmentManager.fragments.filterIsInstance<NovoInsulinDialog>().isEmpty())
        // Back returns to the page whose Next asks for the insulin.
        tutorial.onBackPressed()
        tutorial.next()
        val choice = tutorial.supportFragmentManager.fragments.filterIsInstance<NovoInsulinDialog>().single().requireView()
        choice.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(0).performClick()
        // Picking a row after the re-ask enables Done again.
        assertTrue(choice.findViewById<View>(R.id.done_button).isEnabled)
    }

    @Test
    fun theEngineTutorialOfABleMeterStartsItsPairingSearch() {
        val tutorial = tutorialFor(SyncDeviceType.BEURER_GL49) as GenericFensalorTutorialActivity
        // The screen's pair button sends AddBluetoothDevice, which the activity hands to its view model.
        val viewModel = GenericFensalorTutorialActivity::class.java.getDeclaredField("viewModel\$delegate")
            .apply { isAccessible = true }.get(tutorial).let { (it as Lazy<*>).value as GenericFensalorTutorialViewModel }
        // Called directly instead of through the Compose button.
        viewModel.addBluetoothDevice()
        val state = viewModel.uiState.value
        assertTrue(state.tutorialState is TutorialState.Searching)
        // The pending add request carries the engine's device type that matches the sync type.
        assertEquals(FensalorDeviceType.FENSALOR_DEVICE_BEURER_GL49, state.addDeviceRequest!!.fensalorDeviceType)
        viewModel.cancel() // the screen's Cancel, so the engine drops the pending device
    }

    @Test
    fun theContourNextOneAsksItsTransportAndOpensItsEngineTutorial() {
        val sync = syncScreen(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE)
        // The transport dialog is held in the child fragment manager of the sync screen's first
        // fragment, under that tag.
        val dialog = sync.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag("ASCENSIA_DIALOG") as DialogFragment
        // Bluetooth is the preselected transport.
        assertTrue(dialog.requireView().findViewById<RadioButton>(R.id.radioBluetooth).isChecked)
        // The user picks the cable instead.
        dialog.requireView().findViewById<RadioGroup>(R.id.radioGroup).getChildAt(1).performClick()
        dialog.requireView().findViewById<View>(R.id.btnOk).performClick()
        // Idling runs the OK click's posted work, so the started activity is recorded.
        looper.idle()
        val intent = shadowOf(sync).nextStartedActivityForResult.intent
        assertEquals(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE, intent.getSerializableExtra("sync_device_type"))
        // The chosen transport is stored in preferences under the intent's "guid" extra and read
        // back here.
        assertEquals(FensalorConnectionType.USB, AppPreferences.getMultiDeviceTransferType(app, intent.getStringExtra("guid")))
    }

    /** The Contour Next One over Bluetooth (the dialog's first choice): its tutorial's Next starts the pairing search. */
    @Test
    fun theContourNextOnesBluetoothTutorialStartsItsPairingSearch() {
        val sync = syncScreen(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE)
        val dialog = sync.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag("ASCENSIA_DIALOG") as DialogFragment
        // OK without touching the radios keeps the preselected Bluetooth.
        dialog.requireView().findViewById<View>(R.id.btnOk).performClick()
        looper.idle()
        val tutorial = Robolectric.buildActivity(GenericFensalorTutorialActivity::class.java, shadowOf(sync).nextStartedActivityForResult.intent).setup().get()
        // Choosing Bluetooth switches the tutorial to the Bluetooth variant of the sync type.
        assertEquals(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT, tutorial.currentDevice)
        repeat(5) { looper.idle() } // the Bluetooth checks of the screen pass (on, permissions granted)
        val nodes = mutableListOf<SemanticsNode>()
        // Recursively gathers the merged semantics nodes of every Compose root in the view tree,
        // since the tutorial's buttons are Compose nodes, not views.
        fun walk(v: View) {
            if (v is ViewRootForTest) nodes += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(tutorial.window.decorView)
        // The node carrying the Next text may not be clickable itself, so the chain of parents is
        // climbed, starting at the node, to the first one with an OnClick action, which is then
        // invoked.
        nodes.first { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == app.getString(R.string.next) } == true }
            .let { generateSequence(it) { n -> n.parent }.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        val viewModel = GenericFensalorTutorialActivity::class.java.getDeclaredField("viewModel\$delegate")
            .apply { isAccessible = true }.get(tutorial).let { (it as Lazy<*>).value as GenericFensalorTutorialViewModel }
        assertTrue(viewModel.uiState.value.tutorialState is TutorialState.Searching)
        assertEquals(FensalorDeviceType.FENSALOR_DEVICE_ASCENSIA_CONTOUR_NEXT_ONE_BLE, viewModel.uiState.value.addDeviceRequest!!.fensalorDeviceType)
        viewModel.cancel()
    }

    /** A Bluetooth permission turned down since: the engine tutorial's snackbar says so, and its Settings asks again. */
    @Test
    fun theEngineTutorialShowsTheSnackbarForADeniedBluetoothPermission() {
        // The sync screen is built while every permission is still granted; only afterwards is
        // BLUETOOTH_SCAN denied, before the tutorial starts.
        val intent = shadowOf(syncScreen(SyncDeviceType.BEURER_GL49)).nextStartedActivityForResult.intent
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN)
        // With the rationale flag set, the denial reads as one the user made earlier.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        val tutorial = Robolectric.buildActivity(GenericFensalorTutorialActivity::class.java, intent).setup().get()
        repeat(5) { looper.idle() } // the screen's Bluetooth checks run
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(v: View) {
            if (v is ViewRootForTest) nodes += v.semanticsOwner.getAllSemanticsNodes(true)
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(tutorial.window.decorView)
        // Nodes without a Text property give an empty list, so every node can be searched alike.
        fun texts(n: SemanticsNode) = n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
        // Matches the snackbar by the end of its message.
        assertTrue(nodes.any { n -> texts(n).any { it.endsWith("needs this permission to work.") } })
        nodes.first { n -> texts(n).contains(app.getString(R.string.settings)) }
            .let { generateSequence(it) { n -> n.parent }.first { n -> n.config.getOrNull(SemanticsActions.OnClick) != null } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        repeat(5) { looper.idle() }
        // Settings led to a new permission request that includes BLUETOOTH_SCAN.
        assertTrue(Manifest.permission.BLUETOOTH_SCAN in shadowOf(tutorial).lastRequestedPermission.requestedPermissions)
    }

    /** The transport question asked again after the screen turns, and answered: the Bluetooth tutorial opens. */
    @Test
    fun theContourNextOnesTransportQuestionOutlastsTheScreenTurning() {
        val controller = Robolectric.buildActivity(SyncActivity::class.java,
            Intent(app, SyncActivity::class.java).putExtra("sync_device_type", SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE)).setup()
        // Recreated right after setup, while the transport dialog is open.
        controller.recreate()
        looper.idle()
        val sync = controller.get()
        // After recreation the dialog is looked for in the child managers of all fragments;
        // single() fails unless exactly one came back.
        val dialog = sync.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }
            .filterIsInstance<AscensiaTransportTypeDialog>().single()
        dialog.requireView().findViewById<View>(R.id.btnOk).performClick()
        looper.idle()
        // OK with the restored dialog's default still opens the Bluetooth variant.
        assertEquals(SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT,
            shadowOf(sync).nextStartedActivityForResult.intent.getSerializableExtra("sync_device_type"))
    }

    @Test
    fun aMeterSoldInVariantsAsksWhichOneBeforeItsTutorial() {
        val sync = syncScreen(SyncDeviceType.GLUCOCARD_SHINE_CONNEX)
        // Idling lets the variant dialog be shown before it is looked up by tag.
        looper.idle()
        val chips = (sync.supportFragmentManager.findFragmentByTag("shineConnexDialog") as DialogFragment).requireView().findViewById<ViewGroup>(R.id.chipGroup)
        // The two variants are offered in this order.
        assertEquals(listOf("F057", "F087"), (0 until chips.childCount).map { (chips.getChildAt(it) as Chip).text.toString() })
        // Picks the second variant.
        chips.getChildAt(1).performClick()
        looper.idle()
        val intent = shadowOf(sync).nextStartedActivityForResult.intent
        val tutorial = Robolectric.buildActivity(LogbookLightBlueTutorialActivity::class.java, intent).setup().get()
        assertTrue(tutorial.pages.isNotEmpty())
    }

    /** The variant question asked again after the screen turns, and answered: the tutorial opens. */
    @Test
    fun theVariantQuestionOutlastsTheScreenTurning() {
        val controller = Robolectric.buildActivity(SyncActivity::class.java,
            Intent(app, SyncActivity::class.java).putExtra("sync_device_type", SyncDeviceType.GLUCOCARD_SHINE_CONNEX)).setup()
        // The dialog is shown first, so the recreation below has a dialog to restore.
        looper.idle()
        controller.recreate()
        looper.idle()
        val sync = controller.get()
        // Found again by the same tag after recreation.
        val dialog = sync.supportFragmentManager.findFragmentByTag("shineConnexDialog") as SelectDeviceTypeDialog
        dialog.requireView().findViewById<ViewGroup>(R.id.chipGroup).getChildAt(1).performClick()
        looper.idle()
        val intent = shadowOf(sync).nextStartedActivityForResult.intent
        // The variant choice opens the same tutorial class as without a screen turn.
        assertEquals(LogbookLightBlueTutorialActivity::class.java.name, intent.component!!.className)
    }

    @Test
    fun aNewSoloSmartOpensItsPairingTutorial() {
        val tutorial = tutorialFor(SyncDeviceType.SANOFI_SOLOSMART) as LogbookLightBlueTutorialActivity
        // A device with no stored data gets a pairing start page somewhere in its tutorial.
        assertTrue(tutorial.pages.any { it.tutorialScreenType == TutorialScreenType.START_PAIRING })
    }

    @Test
    fun aPairedPensClockCheckShowsItsClock() {
        // Stored device data with showValidateClock set, for the same sync type.
        val pen = FensalorDeviceData("pen-1", "Toujeo", null, "SN1", null, showValidateClock = true, syncDeviceType = SyncDeviceType.SANOFI_SOLOSMART)
        val sync = Robolectric.buildActivity(SyncActivity::class.java, Intent(app, SyncActivity::class.java)
            .putExtra("sync_device_type", SyncDeviceType.SANOFI_SOLOSMART).putExtra("fensalorDeviceData", pen)).setup().get()
        val tutorial = Robolectric.buildActivity(LogbookLightBlueTutorialActivity::class.java,
            shadowOf(sync).nextStartedActivityForResult.intent).setup().get()
        // The tutorial opens directly on the clock-check page rather than on page 0.
        val page = tutorial.pages[tutorial.viewPager.currentItem]
        assertEquals(TutorialScreenType.CLOCK_VIEW, page.tutorialScreenType)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.clock_view).visibility)
    }

    companion object {
        /**
         * Bluetooth address the fake world advertises in the pairing test.
         */
        const val METER = "00:11:22:33:44:55"
    }
}
