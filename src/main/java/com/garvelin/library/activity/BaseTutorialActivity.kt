/*
 * Runs a multi-page device-sync tutorial in a pager, built from the SyncTutorial passed in the
 * launching intent, and gives subclasses shared helpers for Bluetooth sync: receiver registration,
 * a sync dialog, a sync timeout, and permission and notification checks. onCreate reads the intent
 * extras and builds one page per screen. It then wires the pager to the subclass's page-change
 * listener, may ask to enable Bluetooth, and may jump to the instructions screen. Moves between
 * pages go through setViewPagerScreen, which first stops a running clock on the page being left.
 * Pages are found by screen type or by next-button action, with INVALID_PAGE_INDEX when nothing
 * matches. Subclasses supply the receiver, the listeners and the notification and stop-pairing
 * hooks.
 */
package com.garvelin.library.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.ble.events.BleSyncErrorEvent
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.R
import com.garvelin.library.dialogs.LightBlueSyncDialog
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.tutorial.LightBlueTutorialPage
import com.garvelin.library.tutorial.SyncTutorial
import com.garvelin.library.tutorial.SyncTutorialScreen
import com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType
import com.garvelin.library.tutorial.TutorialScreenActions.Action
import com.garvelin.library.tutorial.TutorialSelectedScreen
import com.garvelin.library.ui.NonLinearTutorialViewPager
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.syncdevicetypes.SyncDeviceType
import java.util.ArrayList
import org.greenrobot.eventbus.EventBus
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/**
 * Base activity providing sync tutorial UI management functionality.
 */
abstract class BaseTutorialActivity : GarvelinBaseActivity(),
    LightBlueTutorialPage.TutorialClickListener,
    LightBlueSyncDialog.SyncDoneListener,
    TutorialActivity,
    KoinComponent {

    companion object {
        /**
         * Timeout in milliseconds used by startSyncTimeoutTimer: 30 * 1000 = 30000, so 30 seconds.
         */
        private const val SYNC_TIMEOUT: Long = 30 * 1000

        /**
         * Returned by getScreenTypePosition and getScreenWithNextActionPosition when no page
         * matches.
         */
        @JvmStatic
        protected val INVALID_PAGE_INDEX = -1
    }

    /**
     * Assigned once in onCreate; readable from outside, but only this class can set it.
     */
    lateinit var viewPager: NonLinearTutorialViewPager
        private set
    /**
     * Holds one page per tutorial screen, in screen order, so a page index equals its screen
     * index; the same list backs the pager adapter and skinning.
     */
    internal val pages = ArrayList<LightBlueTutorialPage>()
    protected lateinit var tutorial: SyncTutorial
    protected lateinit var deviceType: SyncDeviceType
    /**
     * Holds the dialog created by showSyncDialog until dismissSyncDialog clears it.
     */
    protected var lightBlueSyncDialog: LightBlueSyncDialog? = null

    /**
     * Looked up from stored meters by guid in onCreate; stays null when no "guid" extra is given.
     */
    protected var bleAddress: String? = null
    protected var guid: String? = null

    private var selectedDeviceType: SelectedDeviceType? = null
    protected var fensalorDeviceData: FensalorDeviceData? = null
    protected var isBleScanStarted = false
    /**
     * startSyncTimeoutTimer sets both fields together and cancelSyncTimeoutTimer clears both
     * together, so a non-null handler comes with a non-null runnable.
     */
    private var timeoutHandler: Handler? = null
    private var timeoutRunnable: Runnable? = null
    /**
     * Read by the timeout runnable; if it is still false when the timeout fires, the sync is
     * treated as failed.
     */
    protected var syncStarted = false
    protected var fensalorEnginePairingSuccess = false

    val fensalorDeviceManager: DeviceManagerProtocol by inject()
    private val penTutorialRepository: PenInsulinDoseRepository by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_Garvelin)
        setContentView(R.layout.activity_ble_tutorial)
        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
        // The "tutorial" extra is required: missing extras, or a value that is not a SyncTutorial,
        // make this line throw.
        tutorial = intent.extras!!.get("tutorial") as SyncTutorial
        fensalorDeviceData = intent.getParcelableExtra("fensalorDeviceData")
        // The device type comes from the first screen, so the tutorial needs at least one screen
        // and its first must be a SyncTutorialScreen.
        deviceType = (tutorial.screens[0] as SyncTutorialScreen).syncDeviceType
        val guid = intent.extras?.getString("guid")
        if (guid != null) {
            bleAddress = BleMeterStorageManager.getAddressFromGuid(this, guid)
        }
        this.guid = guid
        // The typed getSerializable overload exists from API 33 (TIRAMISU); older releases use the
        // untyped call with a safe cast. A missing or wrongly typed extra falls back to NONE.
        selectedDeviceType = intent.extras?.let { extra ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extra.getSerializable("selectedDeviceType", SelectedDeviceType::class.java)
            } else {
                extra.getSerializable("selectedDeviceType") as? SelectedDeviceType
            }
        } ?: SelectedDeviceType.NONE

        pages.clear()

        val options = intent.extras
        tutorial.screens.forEachIndexed { index, screen ->
            val page = LightBlueTutorialPage.TutorialPageBuilder(this)
                .position(index)
                .progresBarDots(screen.progressDots)
                .tutorialClickListener(this)
                .tutorialScreenType(screen.screenType)
                .tutorialScreenActions(screen.screenActions)
                .actionButtonText(screen.buttonStringId)
                .tutorialImageOverlay(screen.overlayImageId)
                .alertMeterNotConnected(screen.alertMeterNotConnected)
                .options(options)
                .selectableInsulins(penTutorialRepository.getCachedSelectableCompatiblePens(deviceType))
            // A zero id means no image resource, so an image is set only for a non-zero id.
            if (screen.imageId != 0) {
                page.tutorialImage(screen.imageId)
            }
            // Title precedence is resource id, then literal string, then a title derived from the
            // device type; for example, id 0 with a null titleString uses deviceType.
            if (screen.titleStringId != 0) {
                page.mainTitle(screen.titleStringId)
            } else if (screen.titleString != null) {
                page.mainTitle(screen.titleString)
            } else {
                page.mainTitle(deviceType)
            }
            // The subtitle uses the same id-then-string order but has no fallback, so with neither
            // it is left unset.
            if (screen.textStringId != 0) {
                page.subtitle(screen.textStringId)
            } else if (screen.textString != null) {
                page.subtitle(screen.textString)
            }
            pages.add(page.build())
        }

        viewPager = findViewById(R.id.viewPager)
        viewPager.adapter = NonLinearTutorialViewPager.LightBluePagerAdapter(pages)
        viewPager.clearJumpMap()
        viewPager.addOnPageChangeListener(onPageChangeListener)
        // Adding a listener does not report the page already showing, so page 0's selection is
        // dispatched by hand so the subclass handles the first page.
        onPageChangeListener.onPageSelected(0)

        readAndApplySkin()
        // Only device types that use Bluetooth prompt, and only while Bluetooth is off.
        if (deviceType.usesBluetooth() && !BleSyncService.isBluetoothOn(this)) {
            showBlePermissionDialog()
        }
        // Runs last so that any jump to the instructions screen happens after the pages and the
        // listener are in place.
        checkShowSpecificScreen()
    }

    /**
     * Reads the optional "tutorialSelectedScreen" extra; only INSTRUCTIONS has an effect, and a
     * missing or other value leaves the pager where it is.
     */
    private fun checkShowSpecificScreen() {
        intent?.extras?.let { extras ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                extras.getSerializable("tutorialSelectedScreen", TutorialSelectedScreen::class.java)
            } else {
                extras.getSerializable("tutorialSelectedScreen") as? TutorialSelectedScreen
            }
        }?.let { selectedScreen ->
            when (selectedScreen) {
                TutorialSelectedScreen.INSTRUCTIONS -> {
                    goToInstructions()
                }
                else -> {}
            }
        }
    }

    /**
     * True when any page is a background-sync screen whose next button triggers a manual sync;
     * goToInstructions uses it to choose its target.
     */
    private fun isManualSync(): Boolean {
        return pages.any { page ->
            page.tutorialScreenType == TutorialScreenType.BACKGROUND_SYNC &&
                    page.nextButtonScreenAction == Action.MANUAL_SYNC
        }
    }

    override val syncDeviceType: SyncDeviceType
        get() = deviceType

    override fun onTutorialCloseImageButtonClick() {
        finishWithResult(Activity.RESULT_CANCELED)
    }

    /**
     * Registers the subclass receiver for the sync start, complete, error and progress actions. As
     * a not-exported receiver it gets no broadcasts from other apps; unregisterBleSyncReceiver
     * undoes this.
     */
    protected fun registerBleSyncReceiver() {
        val syncIntentFilters = IntentFilter()
        syncIntentFilters.addAction("garvelin_action_sync_started")
        syncIntentFilters.addAction("garvelin_action_sync_complete")
        syncIntentFilters.addAction("garvelin_action_sync_error")
        syncIntentFilters.addAction("com.garvelin.library.PROGRESS")
        ContextCompat.registerReceiver(this, bleSyncReceiver, syncIntentFilters, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    protected abstract val bleSyncReceiver: BroadcastReceiver

    /**
     * Unregistering a receiver that is not registered throws IllegalArgumentException; catching it
     * lets this run twice, or before registration, with only a warning.
     */
    protected fun unregisterBleSyncReceiver() {
        try {
            unregisterReceiver(bleSyncReceiver)
        } catch (e: IllegalArgumentException) {
            logger.w("Sync completed receiver not registered")
        }
    }

    protected fun stopBleScan() {
        isBleScanStarted = false
        // A pending Fensalor device is removed only for types that have a Fensalor device type and
        // only when pairing did not succeed.
        if (syncDeviceType.fensalorDeviceType != null && !fensalorEnginePairingSuccess) {
            removePendingFensalorDevice()
        }
        // onStopPairing runs on every call, after the flag reset and the optional removal.
        onStopPairing()
    }

    /**
     * Returns true whenever a dialog object was held, even if it was no longer showing. With
     * stopBleSync true it also cancels the pending timeout.
     */
    protected fun dismissSyncDialog(stopBleSync: Boolean): Boolean {
        var dismissed = false
        lightBlueSyncDialog?.let {
            if (it.isShowing) {
                it.dismissDialog()
            }
            dismissed = true
            lightBlueSyncDialog = null
        }
        if (stopBleSync) {
            cancelSyncTimeoutTimer()
        }
        return dismissed
    }

    protected fun hideSoftKeyBoard() {
        val inputManager = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        if (inputManager.isAcceptingText) {
            inputManager.hideSoftInputFromWindow(this.currentFocus!!.windowToken, 0)
        }
    }

    fun goToPreviousScreen() {
        setViewPagerScreen(viewPager.currentItem - 1)
    }

    fun goToNextScreen() {
        setViewPagerScreen(viewPager.currentItem + 1)
    }

    override fun getSkinnableChildren(): List<View> {
        return ArrayList<View>(pages)
    }

    protected fun showSyncDialog() {
        // Drops any earlier dialog without cancelling the timeout, so a running timer keeps
        // running.
        dismissSyncDialog(false)
        // The skin extra is optional; if it is missing or of another type, the dialog gets null.
        val skin = intent.getSerializableExtra("skin") as? Skin
        val dialog =
            LightBlueSyncDialog(
                this,
                deviceType,
                skin,
                syncDialogBackPressedListener,
                this,
                goalCompletionSource,
                goalStartTimestamp,
                goalType,
                selectedDeviceType
            )
        dialog.setCloseButtonListener(syncDialogCloseButtonListener)
        dialog.showDialog()
        // Kept so dismissSyncDialog can close this dialog later.
        lightBlueSyncDialog = dialog
    }

    /**
     * Advances while a later page exists, otherwise finishes. For example, with 5 pages, current 3
     * gives 4 > 3 and moves to 4, while current 4 gives 4 > 4 false and finishes.
     */
    fun goToNextScreenOrFinish() {
        if (pages.size - 1 > viewPager.currentItem) {
            goToNextScreen()
        } else {
            finish()
        }
    }

    /**
     * Does nothing when no timer is pending; otherwise removes the runnable and clears both
     * fields.
     */
    protected fun cancelSyncTimeoutTimer() {
        timeoutHandler?.let {
            it.removeCallbacks(timeoutRunnable!!)
            timeoutHandler = null
            timeoutRunnable = null
        }
    }

    protected fun startSyncTimeoutTimer() {
        // Handler() with no arguments binds to the calling thread's looper, so this must run on a
        // thread that has one.
        timeoutHandler = Handler()
        // After 30 seconds, if the sync has not started, this dismisses the dialog (which also
        // clears the timer fields), moves to the first SYNC_ERROR page, logs, and posts a
        // BleSyncErrorEvent on the default EventBus.
        timeoutRunnable = Runnable {
            if (!syncStarted) {
                dismissSyncDialog(true)
                setViewPagerScreen(getScreenTypePosition(TutorialScreenType.SYNC_ERROR))
                logger.e("LightBlueTutorialActivity Sync timeout")
                EventBus.getDefault().post(BleSyncErrorEvent(""))
            }
        }
        timeoutHandler!!.postDelayed(timeoutRunnable!!, SYNC_TIMEOUT)
    }

    protected fun goToInstructions() {
        // Only NOVO_NORDISK_DIALOQ routes anywhere: a manual sync goes to the first CUSTOM screen,
        // otherwise to the first screen whose next action starts a scan. Other device types stay
        // on the current page.
        when (deviceType) {
            SyncDeviceType.NOVO_NORDISK_DIALOQ -> {
                if (isManualSync()) {
                    val overviewPosition = getScreenTypePosition(TutorialScreenType.CUSTOM)
                    setViewPagerScreen(overviewPosition)
                } else {
                    val scanPosition = getScreenWithNextActionPosition(Action.START_SCAN)
                    setViewPagerScreen(scanPosition)
                }
            }
            else -> {}
        }
    }

    /**
     * Requests any Bluetooth sync permissions not yet granted and goes on only when none are still
     * needed. With notifications enabled, it calls handleNotificationsEnabled if bleScanHandle is
     * true. Otherwise a dialog offers notification settings, or cancels and finishes the activity.
     */
    protected fun checkPermissions(bleScanHandle: Boolean = true) {
        val deniedPermissions = PermissionsUtil.getNotGrantedPermissions(
            this,
            PermissionsUtil.getBluetoothSyncPermissions()
        )
        PermissionsUtil.checkPermissions(this, *deniedPermissions)
        if (!PermissionsUtil.needPermissions()) {
            logger.d("BLEREFACTOR startScanning called from checkPermissions")
            val notificationsManager = NotificationManagerCompat.from(this)
            if (notificationsManager.areNotificationsEnabled()) {
                if (bleScanHandle) {
                    handleNotificationsEnabled()
                }
            } else {
                AlertDialog.Builder(this)
                    .setTitle(R.string.allow_notifications)
                    .setMessage(R.string.notifications_must_be_enabled)
                    .setPositiveButton(R.string.settings) { _, _ ->
                        PermissionsUtil.openNotificationSettings(this)
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        finishWithResult(Activity.RESULT_CANCELED)
                    }
                    .show()
            }
        }
    }

    protected abstract fun handleNotificationsEnabled()

    protected fun showBlePermissionDialog() {
        PermissionsUtil.requestEnableBluetooth(this)
    }

    /**
     * For request code 36, a cancelled result finishes the activity only while notifications are
     * still off; any other cancelled request moves to the SCAN_ERROR screen. An OK result while on
     * the scan-start page reruns the permission check without calling handleNotificationsEnabled.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_CANCELED) {
            if (requestCode == 36) {
                val notificationsManager = NotificationManagerCompat.from(this)
                if (!notificationsManager.areNotificationsEnabled()) {
                    finishWithResult(Activity.RESULT_CANCELED)
                }
            } else {
                setViewPagerScreen(getScreenTypePosition(TutorialScreenType.SCAN_ERROR))
            }
        } else if (resultCode == Activity.RESULT_OK && viewPager.currentItem
            == getScreenWithNextActionPosition(Action.START_SCAN)
        ) {
            logger.d("BLEREFACTOR startScanning called from onActivityResult")
            checkPermissions(false)
        }
    }

    protected abstract val onPageChangeListener: ViewPager.OnPageChangeListener
    protected abstract val syncDialogBackPressedListener: LightBlueSyncDialog.BackPressedListener
    protected abstract val syncDialogCloseButtonListener: View.OnClickListener
    abstract fun onStopPairing()

    /**
     * Only a METER_SEARCH page animates; any other current page is left unchanged.
     */
    fun startMeterSearchAnimation() {
        val currentPage = pages[viewPager.currentItem]
        if (currentPage.tutorialScreenType == TutorialScreenType.METER_SEARCH) {
            currentPage.startSearchAnimation()
        }
    }

    /**
     * Stops the clock of the page being left, not the target page. runOnUiThread switches at once
     * on the UI thread and posts the switch from other threads.
     */
    protected fun setViewPagerScreen(position: Int) {
        val tutorialPage = pages[viewPager.currentItem]
        if (tutorialPage.tutorialScreenType == TutorialScreenType.CLOCK_VIEW) {
            tutorialPage.stopClock()
        }
        runOnUiThread { viewPager.currentItem = position }
    }

    /**
     * Linear scan that returns the first matching index; for example, if only page 2 has the type,
     * it returns 2, and with no match it returns -1.
     */
    fun getScreenTypePosition(screenType: TutorialScreenType): Int {
        for (i in pages.indices) {
            if (pages[i].tutorialScreenType == screenType) {
                return i
            }
        }
        return INVALID_PAGE_INDEX
    }

    /**
     * Same first-match scan as getScreenTypePosition, keyed on the page's next-button action
     * instead of its screen type.
     */
    protected fun getScreenWithNextActionPosition(nextScreenAction: Action): Int {
        for (i in pages.indices) {
            if (pages[i].nextButtonScreenAction == nextScreenAction) {
                return i
            }
        }
        return INVALID_PAGE_INDEX
    }

    /**
     * Sets the result before finishing so that the caller receives it.
     */
    override fun finishWithResult(resultCode: Int) {
        setResult(resultCode)
        finish()
    }
}
