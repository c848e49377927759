/*
 * Runs a paged device-sync tutorial that pairs with and syncs a device over NFC or Bluetooth LE,
 * then uploads the data to the server and reports progress in a sync dialog. NFC tags arrive
 * through reader mode in onTagDiscovered and, on the scan page, start either a Fensalor add-device
 * request or the legacy sync. Bluetooth types scan, pair, and hand the device to BleSyncService;
 * the outcome returns as broadcasts handled by handleBleSyncIntent. Completion from either path
 * leads to startServerSync, whose progress fills the last 15% of the bar. Failures meet in
 * onError, which undoes a pairing made in this flow, stops scanning and picks the error or retry
 * screen. Shared flags such as isSyncDone and isPairingPartOfSync tie these paths together, and
 * lifecycle callbacks turn tag reading or the broadcast receiver on and off.
 */
package com.garvelin.library.activity

import android.app.Activity
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager

import com.fenlevio.fensalor.EngineCallback
import com.fenlevio.fensalor.EngineStatus
import com.fenlevio.fensalor.device.DeviceInfo
import com.fenlevio.fensalor.error.BaseError
import com.fenlevio.fensalor.error.EngineError
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.metersync.DeviceParameters
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncListener
import com.garvelin.devicesync.metersync.fensalor.NfcSyncParameters
import com.garvelin.eventlogging.EventLogging
import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.R
import com.garvelin.library.dialogs.LightBlueSyncDialog
import com.garvelin.library.models.NovoInsulin
import com.garvelin.library.tutorial.LightBlueTutorialPage
import com.garvelin.library.tutorial.LightBlueTutorialPage.ButtonType
import com.garvelin.library.tutorial.SyncTutorialScreen
import com.garvelin.library.tutorial.SyncTutorialScreen.TutorialScreenType
import com.garvelin.library.tutorial.TutorialScreenActions
import com.garvelin.library.tutorial.TutorialScreenActions.Action
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.utilities.getLocalizedString
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.util.MockUtil
import com.garvelin.util.exception.BluetoothDeviceException
import com.garvelin.util.exception.FensalorDeviceException
import com.garvelin.util.exception.MeterSyncException
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorAddDeviceRequest
import com.fensalor.event.FensalorAddNfcDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest

import java.util.ArrayList
import java.util.UUID

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.filter

import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

/**
 * Subclasses supply the engine, scanning and pairing operations through the abstract methods, and
 * this class decides when to call them from tutorial clicks, NFC tags, BLE callbacks and engine
 * events.
 */
abstract class FensalorTutorialActivity : BaseTutorialActivity(), MeterSyncListener, EngineCallback, NfcAdapter.ReaderCallback {
    /**
     * Insulin chosen for a NovoPen sync. Tags are ignored for NOVO_NOVOPEN until it is set, and
     * the end screen shows "?" while it is null.
     */
    @Nullable protected var novoInsulin: NovoInsulin? = null
    /**
     * Last tag handed to onTagDiscoverd.
     */
    private var nfcTag: Tag? = null
    /**
     * Once true, tag discoveries and back presses are ignored. It is set by a BLE sync-complete
     * broadcast or when the server upload completes.
     */
    protected var isSyncDone = false
    /**
     * While false, onResume and startNfcScan start the Fensalor scan. Once true, they only
     * re-enable tag reading.
     */
    protected var isFensalorScanInitialized = false
    /**
     * Set when a BLE pairing happens inside this flow, so a later error or an early dialog close
     * unpairs that device again.
     */
    private var isPairingPartOfSync = false

    /**
     * Latest NFC add-device request. Back presses abort it, and removePendingFensalorDevice
     * removes its device by guid and type.
     */
    protected var fensalorAddDeviceRequest: FensalorAddNfcDeviceRequest? = null
    /**
     * Collector of Fensalor device events. Assign it only through setDeviceEventsJob so the
     * previous collector is cancelled.
     */
    private var deviceEventsJob: Job? = null
    private var bleDeviceInfo: DeviceInfo? = null
    /**
     * Non-null only while reader mode was enabled by startListeningForNfcTags, so
     * stopListeningForNfcTags disables only what it enabled.
     */
    private var nfcAdapter: NfcAdapter? = null

    override fun getActivity(): Activity {
        return this@FensalorTutorialActivity
    }

    /**
     * Each abstract operation is invoked from this class. The scan callback is always this
     * activity, so engine errors, status and sync start come back to its EngineCallback methods.
     */
    protected abstract fun startFensalorScan(@NotNull callback: EngineCallback, deviceType: SyncDeviceType)
    protected abstract fun stopFensalorScan()
    protected abstract fun startFensalorSync(@NotNull addDeviceRequest: FensalorAddDeviceRequest)
    protected abstract fun startLegacyFensalorSync(@NotNull tag: Tag, @Nullable guid: String?)
    protected abstract fun showInsulinSelectionDialog()
    protected abstract fun startManualBleSync(@NotNull deviceType: SyncDeviceType, @NotNull macAddress: String, @NotNull listener: GarvelinBleScanListener)
    protected abstract fun startBleScanForPairing(@NotNull context: Context, @NotNull deviceType: SyncDeviceType, @NotNull pairingScanListener: GarvelinPairingScanListener)
    protected abstract fun dismissInsulinSelectionDialog()
    protected abstract fun removePairing(@Nullable address: String?)
    protected abstract fun refreshBleBackgroundService()

    /**
     * These engine and meter callbacks are accepted and ignored here. The dialog gets progress
     * from the onProgressUpdate overloads and from device events instead.
     */
    override fun onProgressUpdated(progress: Int) {}

    override fun onDeviceExtracted(extractorName: String, data: ByteArray) {}

    override fun onDeviceListUpdated(deviceList: List<DeviceInfo>) {
    }

    override fun onDeviceInfoUpdated(deviceInfo: DeviceInfo) {
    }

    override fun setFirmwareVersion(firmwareVersion: String?) {}

    override fun setBatteryVoltage(batteryVoltage: Int?) {}

    override fun onSavingToDatabase() {}

    override fun saveDeviceParameters(params: DeviceParameters?) {}

    /**
     * Only logs the size of the list, for example "Number of devices in list: 2".
     */
    override fun onBackgroundSyncDeviceListUpdated(addresses: ArrayList<String>) {
        logger.d("Fensalor background sync device list has been updated. Number of devices in list: " + addresses.size)
    }

    override fun onStatusUpdated(status: EngineStatus) {
        logger.d("Fensalor engine status update: $status")
    }

    /**
     * Called only by onTagDiscovered after its sync-done, scan-page and insulin checks. It picks
     * the Fensalor path when the device type maps to a Fensalor type.
     */
    fun onTagDiscoverd(@NotNull tag: Tag) {
        logger.d("Starting NFC sync")
        nfcTag = tag
        val fensalorDeviceType: FensalorDeviceType? = deviceType.fensalorDeviceType
        if (fensalorDeviceType != null) {
            // Under tests the guid is fixed. Otherwise each tag produces a fresh random UUID, so
            // each discovery makes a new request.
            val guid = if (MockUtil.isRunningTest()) "mock_guid" else UUID.randomUUID().toString()
            fensalorAddDeviceRequest = FensalorAddNfcDeviceRequest(guid, fensalorDeviceType, tag = tag)
            // The request is kept in a field so that back can abort it and
            // removePendingFensalorDevice can remove it later.
            startFensalorSync(fensalorAddDeviceRequest!!)
        } else {
            // Device types without a Fensalor type use the legacy path. The guid is null when no
            // insulin has been chosen.
            startLegacyFensalorSync(tag, novoInsulin?.guid)
        }
    }

    /**
     * Maps meter progress onto the first 85 of 100 units. For example, progress 50 of max 200
     * gives 50 * 85 / 200 = 21.25. Nothing changes if the dialog is missing or hidden.
     */
    override fun onProgressUpdate(channel: Int, progress: Int, max: Int, progressState: MeterSyncListener.MeterSyncProgressState?) {
        lightBlueSyncDialog?.let {
            if (it.isShowing) {
                it.setMax(MAX_PROGRESS_TOTAL)
                it.setProgress(progress * MAX_PROGRESS_DEVICE_EXTRACTION / max)
            }
        }
    }

    /**
     * Only NFC sync results go on to the end text and the server upload. Other parameter types are
     * ignored.
     */
    override fun onComplete(params: DeviceSyncParameters) {
        if (params !is NfcSyncParameters) return
        updateTutorialEndText()
        startServerSync()
    }

    /**
     * Shared failure path for engine errors, device events, BLE errors and failed uploads. It
     * undoes a pairing made in this flow, closes the dialog and stops the scan for the device's
     * transport before choosing a screen.
     */
    override fun onError(e: MeterSyncException?) {
        removeNewlyPairedDeviceIfAny()
        dismissSyncDialog(false)
        if (deviceType.usesNfc()) {
            stopFensalorScan()
        } else {
            stopBleScan()
        }
        val errorLayoutType = TutorialScreenType.SYNC_ERROR
        val errorLayoutPosition = getScreenTypePosition(errorLayoutType)

        // In case there is no sync error screen in this tutorial, just finish the activity
        if (errorLayoutPosition == -1) {
            runOnUiThread { Toast.makeText(this, getString(R.string.error_occurred_please_try_again), Toast.LENGTH_SHORT).show() }
            finishWithResult(RESULT_CANCELED)
            return
        }

        // A specific localized message replaces the error screen's subtitle. A null message, or
        // either default sync error text, keeps the screen's own subtitle.
        e?.let {
            val errorMessage = it.getLocalizedString(this, null)
            if (errorMessage != null) {
                if (errorMessage != getString(R.string.sync_error_default) && errorMessage != getString(R.string.sync_error_bluetooth_device_default)) {
                    runOnUiThread { pages[errorLayoutPosition].setSubtitle(errorMessage) }
                }
            }
        }
        // if sync failed because of extraction failed retry sync
        if (deviceType.usesNfc() && e is FensalorDeviceException && e.error.baseError == BaseError.EXTRACTION_FAILED) {
            // An extraction failure keeps the user scanning: tag reading and the Fensalor scan
            // restart. Generic tutorials also move to the scan error screen if one exists.
            startListeningForNfcTags()
            startFensalorScan(this, deviceType)
            if (deviceType.isGenericTutorial()) {
                val scanErrorPosition = getScreenTypePosition(TutorialScreenType.SCAN_ERROR)
                if (scanErrorPosition != -1) {
                    setViewPagerScreen(scanErrorPosition)
                }
            }
        } else {
            setViewPagerScreen(errorLayoutPosition)
        }
    }

    /**
     * Stores the chosen insulin before scanning, which lets NovoPen tags pass the check in
     * onTagDiscovered.
     */
    protected fun setNovoInsulinAndStartScan(insulin: NovoInsulin) {
        novoInsulin = insulin
        startScan()
    }

    /**
     * NFC reader-mode callback. A null tag is ignored. A tag off the scan page, or a NovoPen tag
     * before an insulin is chosen, is only logged.
     */
    override fun onTagDiscovered(tag: Tag?) {
        if (isSyncDone) {
            return
        }
        tag?.let {
            if (isOnScanPage && (deviceType != SyncDeviceType.NOVO_NOVOPEN || novoInsulin != null)) {
                onTagDiscoverd(it)
            } else {
                logger.d("Not on scan page, skipping...")
            }
        }

    }

    /**
     * Engine errors are wrapped so they follow the same onError path. The extraction-retry branch
     * there checks the wrapped error's baseError.
     */
    override fun onErrorOccurred(error: EngineError) {
        logger.e("Fensalor engine error: ${error.baseError} : ${error.errorCode}")
        onError(FensalorDeviceException(error))
    }

    /**
     * Called when the engine reports that a sync has begun.
     */
    override fun onSyncStarted() {
        showSyncDialog()
    }

    //////// UI ///////////////

    override fun onResume() {
        // NFC types resume tag reading, or on first use start the NFC scan without moving to the
        // scan screen. BLE types instead register the receiver for sync broadcasts.
        super.onResume()
        if (deviceType.usesNfc()) {
            if (isFensalorScanInitialized) {
                startListeningForNfcTags()
            } else {
                startNfcScan(false)
            }
        } else {
            registerBleSyncReceiver()
        }
    }

    override fun onPause() {
        // Mirrors onResume, so reader mode and the broadcast receiver are active only while the
        // activity is in the foreground.
        super.onPause()
        if (deviceType.usesNfc()) {
            stopListeningForNfcTags()
        } else {
            unregisterBleSyncReceiver()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Stops the Fensalor scan on destroy for every device type, Bluetooth ones included.
        stopFensalorScan()
    }

    /**
     * The TEMPO_SMART_BUTTON needs Android 10 (API 29) or later. On older systems, a dialog
     * explains this and its OK button cancels the tutorial.
     */
    private fun checkIsDeviceSupported(): Boolean {
        if (deviceType == SyncDeviceType.TEMPO_SMART_BUTTON && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            AlertDialog.Builder(this)
                    .setTitle(R.string.pairing_unavailable)
                    .setMessage(getString(R.string.tempo_smart_button_only_android_10, DeviceListManager.brandModelPairFrom(SyncDeviceType.TEMPO_SMART_BUTTON, this).model))
                    .setPositiveButton(R.string.ok) { _, _ -> finishWithResult(RESULT_CANCELED) }.show()
            return false
        }
        return true
    }

    /**
     * Branches are tried in order and the first match wins. If the device check fails for
     * START_SCAN, the dialog is shown and the type branches below are still evaluated.
     */
    override fun onTutorialButtonClick(type: TutorialScreenType?, primaryAction: ButtonType?, secondaryAction: Action?, position: Int) {
        if (secondaryAction == Action.START_SCAN && checkIsDeviceSupported()) {
            // For NovoPen without an insulin, the selection dialog opens and the scan still
            // starts. Tags stay ignored until setNovoInsulinAndStartScan supplies the insulin.
            if (deviceType == SyncDeviceType.NOVO_NOVOPEN && novoInsulin == null) {
                showInsulinSelectionDialog()
            }
            startScan()
        } else if (type == TutorialScreenType.END || type == TutorialScreenType.BACKGROUND_SYNC_END) {
            if (secondaryAction == Action.HELP_END) {
                finishWithResult(RESULT_CANCELED)
            } else {
                // After the end screen, a tutorial with a prime detection screen shows it next.
                // Otherwise it finishes with RESULT_OK.
                val primeDetectionPos = getScreenTypePosition(TutorialScreenType.PRIME_DETECTION)
                // In case there is no prime detection screen in this tutorial, just finish the activity
                if (primeDetectionPos == INVALID_PAGE_INDEX) {
                    finishWithResult(RESULT_OK)
                } else {
                    setViewPagerScreen(primeDetectionPos)
                }
            }
        } else if (type == TutorialScreenType.PRIME_DETECTION) {
            finishWithResult(RESULT_OK)
        } else if (type == TutorialScreenType.END_NO_SYNC) {
            finishWithResult(RESULT_CANCELED)
        } else if (type == TutorialScreenType.SCAN_ERROR) {
            // A scan error sends the user back to the start pairing screen and restarts the search
            // animation on the meter search page.
            val startPairingPosition = getScreenTypePosition(TutorialScreenType.START_PAIRING)
            setViewPagerScreen(startPairingPosition)
            val meterSearchLayoutPosition = getScreenTypePosition(TutorialScreenType.METER_SEARCH)
            // In case there is no meter search screen in this tutorial, just finish the activity
            if (meterSearchLayoutPosition == -1) {
                Toast.makeText(this, getString(R.string.error_occurred_please_try_again), Toast.LENGTH_SHORT).show()
                finishWithResult(RESULT_CANCELED)
                return
            }
            pages[meterSearchLayoutPosition].startSearchAnimation()
        } else if (type == TutorialScreenType.SYNC_ERROR) {
            // The sync error screen's button retries the scan for the device's transport.
            startScan()
        } else if (type == TutorialScreenType.AUTO_SEND) {
            finishWithResult(RESULT_OK)
        } else if (type == TutorialScreenType.BACKGROUND_SYNC) {
            finishWithResult(RESULT_CANCELED)
        } else {
            goToNextScreen()
        }
    }

    override fun onTutorialCloseImageButtonClick() {
        // On the help screen of NFC devices, go back instead of closing the tutorial
        if (deviceType.usesNfc() && viewPager.currentItem == getScreenWithNextActionPosition(Action.HELP_START)) {
            onBackPressed()
        } else {
            // A running BLE scan is stopped before the base class closes the tutorial.
            if (isBleScanStarted) {
                stopBleScan()
            }
            super.onTutorialCloseImageButtonClick()
        }
    }

    /**
     * Once sync is done, back is ignored entirely. Otherwise the first matching branch wins, and
     * any pending Fensalor request is aborted afterwards, even on the branches that finish the
     * activity.
     */
    override fun onBackPressed() {
        // Both the dialog and the pages are read at the current ViewPager position. Stepping back
        // one page from position 0 would give -1.
        if (isSyncDone) return
        val currentPosition = viewPager.currentItem
        val screenType = pages[currentPosition].tutorialScreenType
        val backButtonAction = pages[currentPosition].backButtonScreenAction
        // An open sync dialog is closed without completing and the user returns to the previous
        // page.
        if(lightBlueSyncDialog != null && lightBlueSyncDialog!!.isShowing) {
            dismissSyncDialog(false)
            setViewPagerScreen(currentPosition - 1)
        } else if (screenType == TutorialScreenType.SCAN_ERROR) {
            stopFensalorScan()
            finishWithResult(RESULT_CANCELED)
        } else if (screenType == TutorialScreenType.SYNC_ERROR) {
            // From a sync error, generic tutorials return to the screen with the START_SCAN action
            // and others to the one with START_SYNC.
            setViewPagerScreen(getScreenWithNextActionPosition(if (deviceType.isGenericTutorial()) Action.START_SCAN else Action.START_SYNC))
        } else if (backButtonAction == Action.START_SCAN) {
            startScan()
        } else if (backButtonAction == Action.STOP_SCAN) {
            stopFensalorScan()
            setViewPagerScreen(currentPosition - 1)
        } else if (backButtonAction == Action.HELP_END) {
            // A back press on a page whose back action is HELP_END reopens the insulin selection
            // instead of navigating.
            showInsulinSelectionDialog()
        } else if (currentPosition > 0) {
            setViewPagerScreen(currentPosition - 1)
        } else {
            super.onBackPressed()
        }

        // Abort a pending sync request, if any
        fensalorAddDeviceRequest?.let { fensalorDeviceManager.deviceOperation(FensalorDeviceOperationRequest.AbortSyncDevice(it.toDevice())) }

    }

    /**
     * Tag reading stops first, so no new tag can start another sync after the user confirms
     * completion.
     */
    override fun syncDoneButtonClicked() {
        stopListeningForNfcTags()
        if (deviceType.isGenericTutorial()) {
            finishWithResult(RESULT_OK)
        } else if (isScanOnFirstPage) {
            // Scan-first tutorials skip straight to the END screen.
            setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.END))
        } else {
            goToNextScreen()
        }
    }

    override fun onSubtitleTextClick(primaryAction: Action?, secondaryAction: Action?, type: SyncDeviceType?) {
        // Only the two Glucomen Areo types have help behind the subtitle. For others the click
        // does nothing.
        if (hasHelpInSubtitle) {
            setViewPagerScreen(getScreenTypePosition(TutorialScreenType.HELP))
        }
    }

    /**
     * Go to the scan screen: the first scan page, or the page after the screen with the start scan action.
     */
    private fun goToScanScreen() {
        // Scan-first types scan on the START_SYNC screen. For the others the scan page follows the
        // START_SCAN screen; for example, START_SCAN on page 2 means scanning on page 3.
        if (isScanOnFirstPage) {
            setViewPagerScreen(getScreenTypePosition(TutorialScreenType.START_SYNC))
        } else {
            val nextPosition = getScreenWithNextActionPosition(Action.START_SCAN)
            // Without a START_SCAN screen, the pager stays where it is.
            if (nextPosition == -1) return
            setViewPagerScreen(nextPosition + 1)
        }
    }

    protected fun showHelp() {
        // This is the same page that onTutorialCloseImageButtonClick treats as the NFC help
        // screen.
        setViewPagerScreen(getScreenWithNextActionPosition(Action.HELP_START))
    }

    override fun onBottomLinkClick(action: Action?, type: SyncDeviceType?) {
    }

    override fun removePendingFensalorDevice() {
        // Removes the device of the latest NFC request by its guid and Fensalor type. Without a
        // request, nothing happens.
        fensalorAddDeviceRequest?.let { fensalorDeviceManager.removeDevice(it.guid, it.fensalorDeviceType) }
    }

    ///////// SYNC //////////
    private fun removeNewlyPairedDeviceIfAny() {
        // Only a pairing made by startBleScan in this flow is undone. Its stored address is
        // cleared afterwards.
        if (!isPairingPartOfSync) return
        removePairing(bleAddress)
        bleAddress = null
    }

    // Bluetooth types reach this once the permission and notification checks have passed.
    override fun handleNotificationsEnabled() {
        // Bluetooth types then start the pairing scan.
        startBleScan()
    }

    private fun startBleScan() {
        // The isBleScanStarted flag keeps repeated calls from starting a second pairing scan.
        if (!isBleScanStarted) {
            isBleScanStarted = true
            startBleScanForPairing(this, deviceType, object : GarvelinPairingScanListener {
                // A pairing failure carries no MeterSyncException, so onError shows its default
                // error handling.
                override fun onError(e: Exception) {
                    stopBleScan()
                    this@FensalorTutorialActivity.onError(null)
                }

                override fun onPaired(device: BluetoothDevice) {
                    stopBleScan()
                    refreshBleBackgroundService()
                    // The paired address is stored and persisted before the sync starts.
                    // startBleSync depends on bleAddress being non-null.
                    bleAddress = device.address
                    BleMeterStorageManager.putBleMeter(this@FensalorTutorialActivity, bleAddress, deviceType)
                    isPairingPartOfSync = true
                    showSyncDialog()
                    startBleSync()
                }
            })
        }
    }

    private fun startBleSync() {
        // Called only from onPaired after bleAddress is assigned, which the non-null assertion
        // relies on.
        startManualBleSync(deviceType, bleAddress!!, object : GarvelinBleScanListener {
            override fun onError(e: Exception) {
                dismissSyncDialog(false)
                setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR))
                // Exceptions that are not MeterSyncException reach onError as null and get the
                // default error text.
                this@FensalorTutorialActivity.onError(e as? MeterSyncException)
            }

            override fun onDeviceFound(device: BluetoothDevice) {
                // The found device is synced by BleSyncService in the background, not foreground.
                // Its sync-complete, sync-error and progress actions are the ones
                // handleBleSyncIntent handles.
                val intent = Intent(this@FensalorTutorialActivity, BleSyncService::class.java).apply {
                    putExtra("isForeground", false)
                    putExtra("callerClass", FensalorTutorialActivity::class.java)
                    putExtra("notificationClass", FensalorTutorialActivity::class.java)
                    val appIntentClass = GarvelinAndroidConfig.sharedInstance()?.ftueActivityClass
                    putExtra("notificationIntentClass", appIntentClass)
                    putExtra("notificationIcon", R.drawable.notif_icon)
                    putExtra("ble_device", device)
                    putExtra("meterType", deviceType.name)
                }
                startService(intent)
            }
        })
    }

    private fun startBluetoothScan() {
        // With Bluetooth off, the permission dialog is shown instead. With it on, permission
        // checks lead to handleNotificationsEnabled and then the scan.
        if (BleSyncService.isBluetoothOn(this)) {
            checkPermissions()
        } else {
            showBlePermissionDialog()
        }
    }

    private fun setDeviceEventsJob(value: Job?) {
        // Cancels the previous collector before storing the new one, so only one guid's events are
        // observed at a time.
        deviceEventsJob?.cancel()
        deviceEventsJob = value
    }

    protected fun observeDeviceEvents(guid: String) {
        setDeviceEventsJob(
            lifecycleScope.launch {
                // Runs in lifecycleScope, so collection ends when the activity is destroyed. Only
                // events whose config guid matches are handled.
                fensalorDeviceManager.deviceEvents
                    .filter { it.config.guid == guid }
                    .collect { event ->
                        when(event) {
                            is FensalorDeviceEvent.Error -> onError(FensalorDeviceException(EngineError(event.error.baseError)))
                            is FensalorDeviceEvent.DataUpload -> startServerSync()
                            is FensalorDeviceEvent.ProgressUpdate -> onProgressUpdate(event)
                            else -> Unit
                        }
                    }
            }
        )
    }

    ///////// NFC //////////
    private fun startListeningForNfcTags() {
        // Reader mode is enabled only when an adapter exists and NFC is on. Otherwise nfcAdapter
        // keeps its old value.
        val adapter = NfcAdapter.getDefaultAdapter(this)
        if (adapter != null && adapter.isEnabled) {
            val options = Bundle().apply {
                // The presence-check delay is in milliseconds. See PRESENCE_CHECK_DELAY.
                putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, PRESENCE_CHECK_DELAY)
            }
            // Listens for NFC-A, -B, -F and -V tags and skips the NDEF check, so any tag of these
            // types reaches onTagDiscovered.
            adapter.enableReaderMode(this, this,
                NfcAdapter.FLAG_READER_NFC_A or
                        NfcAdapter.FLAG_READER_NFC_B or
                        NfcAdapter.FLAG_READER_NFC_F or
                        NfcAdapter.FLAG_READER_NFC_V or
                        NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                options
            )
            nfcAdapter = adapter
        }
    }

    private fun stopListeningForNfcTags() {
        nfcAdapter?.disableReaderMode(this)
        nfcAdapter = null
    }

    /**
     * onResume passes false so resuming never navigates. User-started scans move to the scan
     * screen.
     */
    private fun startNfcScan(onStart: Boolean = true) {
        startListeningForNfcTags()
        val adapter = nfcAdapter
        // If NFC is missing or off, the user sees a toast, and neither navigation nor the Fensalor
        // scan happens.
        if (adapter == null || !adapter.isEnabled) {
            Toast.makeText(this, R.string.novopen_nfc_disabled, Toast.LENGTH_LONG).show()
            return
        }
        if (onStart) goToScanScreen()
        // The Fensalor scan is started only while it is not yet initialized. A later call only
        // re-enables tag reading.
        if (!isFensalorScanInitialized) startFensalorScan(this, deviceType)
    }

    private fun startScan() {
        // Bluetooth is checked first. A type that uses neither transport is only logged.
        when {
            deviceType.usesBluetooth() -> startBluetoothScan()
            deviceType.usesNfc() -> startNfcScan()
            else -> logger.e("Fensalor can only scan for Bluetooth or NFC devices")
        }
    }

    private fun handleBleSyncIntent(intent: Intent) {
        when (intent.action) {
            "garvelin_action_sync_complete" -> {
                // Completion is recorded first, so later tags and back presses are ignored even if
                // no dialog is showing.
                isSyncDone = true
                lightBlueSyncDialog?.let {
                    // This `return` leaves only the lambda. Goal marking, event logging and the
                    // end text update run whether or not a dialog exists or is showing.
                    if (!it.isShowing) return@let
                    it.syncDone()
                    // A value of -1 means the broadcast carried no reading count, and then no
                    // success notification is shown.
                    val numReadings = intent.getIntExtra("num_readings", -1)
                    if (numReadings != -1) {
                        it.showSyncSuccessNotification(numReadings)
                    }
                }

                GoalsUtil.markSyncDeviceGoalAsComplete(this, syncDeviceType, goalCompletionSource, goalStartTimestamp, goalType?.isExisting == true)
                EventLogging.logDeviceSyncSuccessIfApplicable(syncDeviceType)
                updateTutorialEndText()
            }
            "garvelin_action_sync_error" -> {
                // A missing or non-MeterSyncException error becomes a BluetoothDeviceException
                // before it goes to onError.
                val error = intent.getSerializableExtra("meter_sync_error")
                onError(error as? MeterSyncException ?: BluetoothDeviceException())
            }
            "com.garvelin.library.PROGRESS" -> {
                // A progress broadcast without a bundle is ignored. Otherwise the dialog is shown
                // if needed and the values go in on channel 0.
                val bundle = intent.getBundleExtra("progress_bundle") ?: return

                if (lightBlueSyncDialog?.isShowing != true) {
                    showSyncDialog()
                }
                onProgressUpdate(0,
                    bundle.getInt("progress", 0),
                    bundle.getInt("max", 0),
                    null)
            }
        }
    }

    internal fun startServerSync() {
        // The upload starts only when a sync dialog exists. Without one, nothing is uploaded here.
        lightBlueSyncDialog?.let { dialog ->
            val uploadListener = object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) {
                    // Nothing happens here
                }

                override fun onError(error: Throwable) {
                   // Upload failures go to onError with no exception, so the default error screen
                   // applies and no extraction retry happens.
                   this@FensalorTutorialActivity.onError(null)
                }

                override fun onUpdate(current: Int, total: Int) {
                    if (dialog.isShowing) {
                        // Upload progress fills units 85 to 100. For example, 3 of 4 objects gives
                        // 85 + 0.75 * 15 = 96.25.
                        dialog.setProgress(MAX_PROGRESS_DEVICE_EXTRACTION + ((current.toFloat() / total.toFloat()) * (MAX_PROGRESS_TOTAL - MAX_PROGRESS_DEVICE_EXTRACTION)))
                    }
                }

                override fun onComplete() {
                    isSyncDone = true
                    if (dialog.isShowing) {
                        dialog.syncDone()
                    }

                    // Broadcasts the same action that handleBleSyncIntent treats as sync
                    // completion, with the device type attached.
                    val intent = Intent("garvelin_action_sync_complete")
                    intent.putExtra("sync_device_type", deviceType)
                    sendBroadcast(intent)
                }
            }

            // Picks the upload by device type: insulin pens, pumps or readings. Any other type
            // throws IllegalStateException.
            when (deviceType) {
                SyncDeviceType.NOVO_NOVOPEN -> ServerSyncUtility.syncInsulinPens(this, uploadListener)
                SyncDeviceType.TERUMO_MEDISAFE_WITH -> ServerSyncUtility.syncPumps(this, uploadListener)
                SyncDeviceType.GLUCOMEN_AREO,
                SyncDeviceType.GLUCOMEN_AREO_2K,
                SyncDeviceType.GLUCOMEN_AREO_GK,
                SyncDeviceType.MENARINI_GLUCOFIX_TECH_GK,
                SyncDeviceType.TERUMO_MEDISAFE_FIT_SMILE -> ServerSyncUtility.syncReadings(this, uploadListener)
                else -> throw IllegalStateException("Unhandled!")
            }
        }
    }

    /////////// HELPERS ////////////
    val isOnScanPage: Boolean
        get() {
            // Scan-first types scan on START_SYNC. Generic tutorials also accept the scan error
            // screen, so a retry after an extraction failure can still read tags.
            if (isScanOnFirstPage) {
                return viewPager.currentItem == getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.START_SYNC)
            } else if (deviceType.isGenericTutorial()) {
                return viewPager.currentItem == getScreenWithNextActionPosition(Action.START_SCAN) + 1 || viewPager.currentItem == getScreenTypePosition(TutorialScreenType.SCAN_ERROR)
            } else {
                return viewPager.currentItem == getScreenWithNextActionPosition(Action.START_SCAN) + 1
            }
        }

    /**
     * The same two Glucomen types are used for hasHelpInSubtitle.
     */
    private val isScanOnFirstPage: Boolean
        get() = deviceType == SyncDeviceType.GLUCOMEN_AREO || deviceType == SyncDeviceType.GLUCOMEN_AREO_2K

    private val hasHelpInSubtitle: Boolean
        get() = deviceType == SyncDeviceType.GLUCOMEN_AREO || deviceType == SyncDeviceType.GLUCOMEN_AREO_2K

    private fun updateTutorialEndText() {
        // Generic tutorials and tutorials without an END screen keep their end text unchanged.
        if (deviceType.isGenericTutorial()) return
        val tutorialEndPosition = getScreenTypePosition(TutorialScreenType.END)
        if (tutorialEndPosition == -1) return
        // Pages are updated on the UI thread because callers include engine and upload callbacks.
        runOnUiThread {
            when (deviceType) {
                SyncDeviceType.NOVO_NOVOPEN -> {
                    // Shows the chosen insulin's name, or "?" when none is set.
                    val insulinName = novoInsulin?.let { getString(it.resId) } ?: "?"
                    pages[tutorialEndPosition].setSubtitle(getString(R.string.novopen_selected_insulin, insulinName))
                }
                SyncDeviceType.TEMPO_SMART_BUTTON -> {
                    // Shows the serial stored for the paired BLE address, or "?" if none is found,
                    // together with the model name.
                    val brandModelPair = DeviceListManager.brandModelPairFrom(SyncDeviceType.TEMPO_SMART_BUTTON, this)
                    pages[tutorialEndPosition].setSubtitle(getString(R.string.lilly_tempo_bg_sync,
                        BleMeterStorageManager.getSerialNumberForAddress(this,bleAddress) ?: "?", brandModelPair.model))
                }
                else -> {}
            }
        }
    }

    override val onPageChangeListener: ViewPager.OnPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

        // Background sync pages refresh their switch when shown, and every page change calls
        // startMeterSearchAnimation.
        override fun onPageSelected(position: Int) {
            when (pages[position].tutorialScreenType) {
                SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC,
                SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END -> pages[position].refreshBackgroundSyncingSwitch()
                else -> {}
            }
            startMeterSearchAnimation()
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    override val syncDialogCloseButtonListener: View.OnClickListener = View.OnClickListener {
        // Closing the dialog before sync is done undoes a pairing made in this flow before handling back.
        if (!isSyncDone) removeNewlyPairedDeviceIfAny()
        onBackPressed()
    }

    /**
     * The dialog's back key follows the same rules as the activity's back press.
     */
    override val syncDialogBackPressedListener: LightBlueSyncDialog.BackPressedListener = LightBlueSyncDialog.BackPressedListener {
        onBackPressed()
    }

    override val bleSyncReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Broadcasts without an intent are ignored.
            intent ?: return
            handleBleSyncIntent(intent)
        }
    }

    /**
     * Maps a Fensalor percent onto the first 85 units. For example, 40% gives 85 * 40 / 100 = 34.
     * Nothing changes if the dialog is missing or hidden.
     */
    internal fun onProgressUpdate(progressEvent: FensalorDeviceEvent.ProgressUpdate) {
        lightBlueSyncDialog?.let {
            if (it.isShowing) {
                it.setMax(MAX_PROGRESS_TOTAL)
                // 85% used for device extraction and the last 15% for server sync
                it.setProgress(MAX_PROGRESS_DEVICE_EXTRACTION * progressEvent.percent / MAX_PROGRESS_TOTAL)
            }
        }
    }

    internal companion object {
        /**
         * Device extraction fills 0 to 85 and the server upload fills 85 to 100 of the 100-unit
         * bar.
         */
        private const val MAX_PROGRESS_DEVICE_EXTRACTION = 85F // 100 - 15% allocated for server sync
        private const val MAX_PROGRESS_TOTAL = 100F
        /**
         * Presence-check delay in milliseconds for reader mode.
         */
        private const val PRESENCE_CHECK_DELAY = 500
    }
}
