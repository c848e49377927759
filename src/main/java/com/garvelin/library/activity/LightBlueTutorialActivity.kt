/*
 * Runs a step-by-step pager tutorial that pairs a Bluetooth glucose meter or pen and then syncs
 * it, with subclasses supplying the scanners and the device-specific actions. Selecting a page or
 * tapping its button leads to startScanning, startBleSync or a dialog. Scanning goes either to the
 * subclass's legacy scanner or to fensalorDeviceManager under a new GUID. Engine results come back
 * as device events collected in lifecycleScope, and sync results come back as broadcasts on
 * bleSyncReceiver, which is registered only between onResume and onPause. Each path ends by moving
 * the pager to a success, error or end page, or by finishing with a result code, and three Job
 * fields hold the running coroutines.
 */
package com.garvelin.library.activity

import android.app.Activity
import android.app.ProgressDialog
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.viewpager.widget.ViewPager
import com.fenlevio.fensalor.error.BaseError
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.data.models.DialoqMetadata
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.ble.events.BleSyncErrorEvent
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.glookoble.listeners.GarvelinBleScanListener
import com.garvelin.glookoble.listeners.GarvelinPairingScanListener
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.DefaultUnpairBleHandler
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.R
import com.garvelin.library.dialogs.GKProgressDialog
import com.garvelin.library.dialogs.LightBlueSyncDialog
import com.garvelin.library.tutorial.LightBlueTutorialPage
import com.garvelin.library.tutorial.SyncTutorialScreen
import com.garvelin.library.tutorial.TutorialScreenActions
import com.garvelin.library.ui.SelectableCompatiblePen
import com.garvelin.library.ui.SoloSmartStatusView
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.GoalsUtil
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.getConnectivityStatus
import com.garvelin.library.utilities.getLocalizedString
import com.garvelin.library.utilities.isIncompatibleUnits
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.localpersistence.StoredSyncDeviceType
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.util.DateUtil
import com.garvelin.util.MockUtil
import com.garvelin.util.exception.BluetoothDeviceException
import com.garvelin.util.exception.FensalorDeviceException
import com.garvelin.util.exception.MeterSyncException
import com.fensalor.device.FensalorDeviceConfig
import com.fensalor.device.FensalorDeviceStatus
import com.fensalor.event.DeviceErrorCode
import com.fensalor.event.FensalorAddBluetoothDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorError
import com.fenlevio.fensalor.error.ErrorCode
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import app.preferences.AppPreferences
import java.util.Date
import java.util.UUID

/**
 * Subclasses supply the scanners and the per-device actions through the abstract hooks. This class
 * decides which page comes next, which result code the activity finishes with, and when pairing
 * analytics are logged.
 */
abstract class LightBlueTutorialActivity : BaseTutorialActivity() {

    companion object {
        /**
         * The exact length a serial typed on SERIAL_ENTER must have for DEXCOM_TRANSMITTER. Other
         * device types skip the length check.
         */
        private const val DEXCOM_SN_LENGTH = 6
        private const val ASCENSIA_USB_RETRY_MAX = 3
        const val DIALOQ_SN_LENGTH = 6
    }

    /**
     * Assigned to this in onCreate and used as the Context by the scan listeners, dialogs and
     * Toasts. Reading it before onCreate throws because it is lateinit.
     */
    private lateinit var activity: LightBlueTutorialActivity

    /**
     * Set when the user leaves SERIAL_ENTER, then shown on SERIAL_CONFIRMATION and
     * DIALOQ_SUCCESS_WITH_ID and passed to the legacy pairing scan. It stays null until the user
     * types one, so those pages receive null or skip the value.
     */
    protected var serialNumber: String? = null
    /**
     * Read from the launch extras in onCreate, falling back to this class. It is put into the
     * BleSyncService intent as "notificationClass".
     */
    private var notificationClass: Class<out Activity>? = null
    /**
     * Set when leaving DIALOQ_INSULIN_SELECTION. The legacy onPaired callback dereferences it with
     * !! for NOVO_NORDISK_DIALOQ, so that page must be passed before pairing finishes.
     */
    private var selectedInsulinsString: String? = null
    /**
     * A spinner shown from an END page for types that must wait before syncing. A new one replaces
     * any that is showing, and onDestroy dismisses it.
     */
    private var dlgProgress: GKProgressDialog? = null

    /**
     * Subclass scanner for a device that is already paired, looked up by its stored address.
     * startBleSync passes a listener whose onDeviceFound starts BleSyncService and whose onError
     * shows SYNC_ERROR.
     */
    abstract fun onStartManualSync(
        syncDeviceType: SyncDeviceType,
        address: String?,
        scanListener: GarvelinBleScanListener
    )

    /**
     * Subclass scanner used for pairing when the device type has no fensalorDeviceType. The
     * listener from startLegacyScan stores the paired address and moves the pager, or shows
     * SCAN_ERROR on failure.
     */
    abstract fun onStartScanForPairing(
        context: Context,
        syncDeviceType: SyncDeviceType,
        serialNumber: String?,
        scanListener: GarvelinPairingScanListener
    )

    /**
     * The last device reported by the legacy onPaired callback. Its address is what gets stored
     * for the meter.
     */
    private var bluetoothDevice: BluetoothDevice? = null

    /**
     * Replaced by the renamed GUID when the engine reports a GuidUpdate.
     */
    protected var fensalorDeviceGuid: String? = null

    /**
     * Kept so removePendingFensalorDevice can remove a device added here. It is null when only the
     * legacy scan ran.
     */
    private var fensalorAddDeviceRequest: FensalorAddBluetoothDeviceRequest? = null

    /**
     * Used on error paths that leave the tutorial. The timeout timer is cancelled first so it is
     * not left running once the activity finishes with RESULT_CANCELED.
     */
    private fun cancelSyncTimoutAndFinish() {
        cancelSyncTimeoutTimer()
        finishWithResult(Activity.RESULT_CANCELED)
    }

    /**
     * Overrides the base class listener. Only onPageSelected does any work; the two scroll
     * callbacks are empty.
     */
    override val onPageChangeListener = object : ViewPager.OnPageChangeListener {
        override fun onPageSelected(position: Int) {
            // Entering some screen types starts work, not just display.
            val screenType = pages[position].tutorialScreenType
            // Writes the selected screen type to the log at error level on every selection.
            Log.e("tag", "Screen type selected : $screenType")
            when (screenType) {
                SyncTutorialScreen.TutorialScreenType.START_SYNC -> {
                    // When units are set, sync starts as soon as the START_SYNC page is selected.
                    // Otherwise the units dialog appears and its choice starts the sync.
                    val units = AppPreferences.getUnitPreferences(this@LightBlueTutorialActivity)
                    if (units == BloodGlucoseUnits.NOT_SET) {
                        showMeterUnitsDialog(false)
                    } else {
                        startBleSync()
                    }
                }
                SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC,
                SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END -> {
                    pages[position].refreshBackgroundSyncingSwitch()
                }
                SyncTutorialScreen.TutorialScreenType.METER_SEARCH -> {
                    // Every BLE meter except the DEXCOM_TRANSMITTER starts the search page's
                    // delayed notification warning. A USB or other transport shows no warning.
                    if (deviceType.isBleMeter && deviceType != SyncDeviceType.DEXCOM_TRANSMITTER) {
                        pages[position].startNotificationWarningDelay()
                    }
                }
                SyncTutorialScreen.TutorialScreenType.SERIAL_CONFIRMATION -> {
                    // Passes the stored serial, which may still be null if SERIAL_ENTER was
                    // skipped.
                    pages[position].setSerialNumber(serialNumber)
                }
                SyncTutorialScreen.TutorialScreenType.DIALOQ_SUCCESS_WITH_ID -> {
                    // The Dialoq ID is shown only once a serial has been entered.
                    serialNumber?.let {
                        pages[position].showDialoqId(
                            it
                        )
                    }
                }
                SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW -> {
                    Log.e("tag", "Starting clock!")
                    pages[position].startClock()
                }
                SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED -> {
                    // true shows the pen type and fetches live connection status. The removal
                    // screen passes false and does neither.
                    populateSoloSmartStatusData(position, true)
                }
                SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING -> {
                    populateSoloSmartStatusData(position, false)
                }
                else -> {}
            }
            // Runs after every page selection, whatever the screen type, including the types
            // handled by else.
            startMeterSearchAnimation()
        }

        override fun onPageScrolled(
            position: Int,
            positionOffset: Float,
            positionOffsetPixels: Int
        ) {
        }

        override fun onPageScrollStateChanged(state: Int) {}
    }

    /**
     * showPenType is true for SOLOSMART_PAIRED, which also fetches live status, and false for the
     * removal screen, which hides the pen type. lastSync must parse as ISO 8601 or the !! throws.
     * Nothing happens without fensalorDeviceData.
     */
    private fun populateSoloSmartStatusData(position: Int, showPenType: Boolean) {
        fensalorDeviceData?.let {
            val penType = if (showPenType) it.penType else null
            // A null formatted date skips the status update below but not the live fetch, since
            // fetchSoloSmartData sits outside that check.
            val connectionSync = LocalizedDateUtil.formatDateShortMonthLocalized(
                DateUtil.parseDateFromISO8601GmtString(it.lastSync)!!
            )
            val serialNumber = it.serialNumber
            val deviceVersion = it.deviceVersion
            if (connectionSync != null) {
                pages[position].setSoloSmartStatusData(
                    SoloSmartStatusView.SoloSmartStatusData(
                        penType,
                        connectionSync,
                        serialNumber,
                        deviceVersion
                    )
                )
            }
            if (showPenType) {
                fetchSoloSmartData(position)
            }
        }
    }

    private fun fetchSoloSmartData(position: Int) {
        // The guid comes from the base class. The local name shadows the fensalorDeviceGuid field,
        // and with no guid neither the status lookup nor event observation starts.
        val fensalorDeviceGuid = guid ?: return
        // A one-off lookup. Replacing the status job cancels an earlier lookup still in flight,
        // and the status is only shown when the manager knows the GUID.
        setDeviceStatusJob(lifecycleScope.launch {
            val config = fensalorDeviceManager.getDevice(fensalorDeviceGuid)
            if (config != null) {
                pages[position].setConnectedStatus(
                    config.getConnectivityStatus()
                )
            }
        })
        // Starts collecting events for the same GUID, replacing any collector that was running for
        // another GUID.
        observeDeviceEvents(fensalorDeviceGuid)
    }

    // Routes the device events for the given GUID to the matching handlers
    private fun observeDeviceEvents(guid: String) {
        // Only one collector exists at a time, because the setter cancels the old one. The filter
        // drops events for any other GUID, so after a rename the new GUID has to be observed
        // again, as onGuidUpdated does.
        setDeviceEventsJob(lifecycleScope.launch {
            fensalorDeviceManager.deviceEvents
                .filter { it.config.guid == guid }
                .collect { event ->
                    when (event) {
                        is FensalorDeviceEvent.StatusUpdate -> onStatusUpdate(event)
                        is FensalorDeviceEvent.Error -> onDeviceError(event)
                        is FensalorDeviceEvent.GuidUpdate -> onGuidUpdated(event)
                        is FensalorDeviceEvent.SelectInsulinPenRequest -> onInsulinPenRequest(event)
                        is FensalorDeviceEvent.ProgressUpdate -> onProgressUpdate(event)
                        is FensalorDeviceEvent.ConnectionUpdate -> onConnectionUpdate(event)
                        is FensalorDeviceEvent.DataUpload -> onDataUpload(event)
                        is FensalorDeviceEvent.InsulinPenUpdated -> onInsulinPenUpdated(event)
                        else -> {}
                    }
                }
        })
    }

    /**
     * Each Active status update asks the subclass to apply the chosen insulin with
     * shouldProgressScreen left false, so a repeated Active update repeats the call without moving
     * the pager.
     */
    internal fun onStatusUpdate(event: FensalorDeviceEvent.StatusUpdate) {
        if (event.config.deviceStatus == FensalorDeviceStatus.Active) {
            updateFensalorWithSelectedInsulin(event.config)
        }
    }

    /**
     * The scan is stopped for every error kind. DeviceError and EngineError both show an error
     * page and log a failed pairing; only EngineError SCAN_FAILED goes to SCAN_ERROR, and every
     * other code goes to SYNC_ERROR. Other error kinds only stop the scan.
     */
    internal fun onDeviceError(event: FensalorDeviceEvent.Error) {
        stopBleScan()
        when (val error = event.error) {
            is FensalorError.DeviceError -> {
                val errorScreenPosition = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR)
                runOnUiThread { setViewPagerScreen(errorScreenPosition) }
                // Nothing is logged when no scan has set pairingStartDate.
                logEvents(pairingStartDate, false)
            }
            is FensalorError.EngineError -> {
                when (error.errorCode) {
                    DeviceErrorCode.SCAN_FAILED -> {
                        val scanErrorScreenPosition = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR)
                        runOnUiThread {
                            setViewPagerScreen(scanErrorScreenPosition)
                        }
                        logEvents(pairingStartDate, false)
                    }
                    else -> {
                        val errorPosition = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR)
                        runOnUiThread {
                            setViewPagerScreen(errorPosition)
                        }
                        logEvents(pairingStartDate, false)
                    }
                }
            }
            else -> {}
        }
    }

    internal fun onGuidUpdated(event: FensalorDeviceEvent.GuidUpdate) {
        // A GuidUpdate counts as the engine's pairing success and sets the base class flag.
        fensalorEnginePairingSuccess = true

        // When the engine reports a new GUID, the stored request takes that GUID, so
        // removePendingFensalorDevice targets the renamed device. fensalorDeviceGuid is set before
        // guid is read for the SANOFI_SOLOSMART storage removal.
        if (fensalorAddDeviceRequest?.guid != event.updatedGuid) {
            fensalorAddDeviceRequest = fensalorAddDeviceRequest?.copy(guid = event.updatedGuid)
            fensalorDeviceGuid = event.updatedGuid
            // The GUID has changed, so events are observed for the new one
            SyncDeviceStorageManager.removeDevice(
                this,
                StoredSyncDeviceType(this, SyncDeviceType.SANOFI_SOLOSMART, guid, false)
            )
            observeDeviceEvents(event.updatedGuid)
        }

        // Moves exactly one page forward from the current page, then asks the subclass to refresh
        // the background service. This mirrors the success path in the legacy onPaired callback.
        setViewPagerScreen(viewPager.currentItem + 1)
        onRefreshBleBackgroundService()

        // Combined pair-and-sync types start syncing right after pairing. The sync still waits for
        // permissions inside startBleSyncAndShowDialog.
        if (deviceType.isCombinedPairSync) {
            startBleSyncAndShowDialog()
        }

        // Logs a successful pairing only when startScanning recorded a start date.
        logEvents(pairingStartDate, true)
    }

    // The remaining device events are not handled on this screen
    internal fun onInsulinPenRequest(event: FensalorDeviceEvent.SelectInsulinPenRequest) {}

    internal fun onProgressUpdate(event: FensalorDeviceEvent.ProgressUpdate) {}

    internal fun onConnectionUpdate(event: FensalorDeviceEvent.ConnectionUpdate) {}

    internal fun onDataUpload(event: FensalorDeviceEvent.DataUpload) {}

    internal fun onInsulinPenUpdated(event: FensalorDeviceEvent.InsulinPenUpdated) {}

    /**
     * Called with false from onStatusUpdate and with true from the SOLOSMART_INSULIN_SELECTION
     * button, where the screen does not advance here.
     */
    protected abstract fun updateFensalorWithSelectedInsulin(
        fensalorConfig: FensalorDeviceConfig,
        shouldProgressScreen: Boolean = false
    )

    /**
     * Collects engine events for the one GUID being observed.
     */
    private var deviceEventsJob: Job? = null
    /**
     * Fetches the live SoloSmart connection status.
     */
    private var deviceStatusJob: Job? = null

    /**
     * Runs fensalorDeviceManager.addDevice for the current engine pairing request.
     */
    private var fensalorScanJob: Job? = null
    /**
     * Set by startScanning and read by logEvents. While it is null, pairing success or failure is
     * not logged.
     */
    private var pairingStartDate: Date? = null

    // Each setter cancels the previous job before replacing it
    private fun setDeviceEventsJob(new: Job?) {
        deviceEventsJob?.cancel()
        deviceEventsJob = new
    }
    private fun setDeviceStatusJob(new: Job?) {
        deviceStatusJob?.cancel()
        deviceStatusJob = new
    }
    private fun setFensalorScanJob(new: Job?) {
        fensalorScanJob?.cancel()
        fensalorScanJob = new
    }

    /**
     * Both the close button and the back press on the sync dialog call dismissSyncDialog(true),
     * the same argument the scan error path in startBleSync uses.
     */
    override val syncDialogCloseButtonListener = View.OnClickListener { dismissSyncDialog(true) }

    override val syncDialogBackPressedListener = LightBlueSyncDialog.BackPressedListener { dismissSyncDialog(true) }

    /**
     * Dispatches on the intent action string. It only reacts while the activity is resumed,
     * because onResume registers it and onPause unregisters it.
     */
    override val bleSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            // Runs for every broadcast before the action is checked, including progress,
            // sync-started and unknown actions.
            onSyncCompleted(context)

            when (action) {
                "garvelin_action_sync_error" -> {
                    logger.d("BLEREFACTOR SYNC ERROR INTENT LightBluetTutorialActivity")
                    dismissSyncDialog(false)
                    // A missing or null extra becomes a BluetoothDeviceException, so the branches
                    // below always have an exception and a message.
                    var meterSyncException = intent.getSerializableExtra("meter_sync_error") as MeterSyncException?
                    if (meterSyncException == null) {
                        meterSyncException = BluetoothDeviceException()
                    }
                    val screenTypePosition = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR)
                    val errorMsg = meterSyncException.getLocalizedString(context, null)
                    // FensalorDeviceException is checked first. Any other exception whose
                    // localized text differs from the default Bluetooth message gets a specific
                    // screen. An exception that produces exactly the default text falls through to
                    // the Bluetooth or generic handling.
                    if (meterSyncException is FensalorDeviceException) {
                        handleFensalorDeviceException(meterSyncException)
                    } else if (getString(R.string.sync_error_bluetooth_device_default) != errorMsg){
                        // Incompatible units get a dialog that cannot be cancelled. Its button
                        // leaves the tutorial and cancels the timer on that path, and the return
                        // skips the timer cancel at the end of this block.
                        if (meterSyncException.isIncompatibleUnits()) {
                            val builder = AlertDialog.Builder(this@LightBlueTutorialActivity)
                            builder.setTitle(R.string.sync_error_title)
                                .setMessage(errorMsg)
                                .setPositiveButton(R.string.alert_dialog_close) { _, _ ->
                                    finish()
                                    cancelSyncTimoutAndFinish() }
                                .setCancelable(false)
                                .show()
                            return
                        } else if (screenTypePosition == INVALID_PAGE_INDEX) {
                            Toast.makeText(
                                this@LightBlueTutorialActivity,
                                getString(R.string.error_occurred_please_try_again),
                                Toast.LENGTH_SHORT
                            ).show()
                            cancelSyncTimoutAndFinish()
                            return
                        } else {
                            // Otherwise the specific message replaces the SYNC_ERROR subtitle
                            // before that page is shown.
                            pages[screenTypePosition].setSubtitle(
                                errorMsg
                            )
                            setViewPagerScreen(screenTypePosition)
                        }
                    } else if (meterSyncException is BluetoothDeviceException) {
                        handleBluetoothDeviceException()
                    } else {
                        setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR))
                        // Posts an error event with an empty message on the default EventBus, as
                        // the other generic error paths do.
                        EventBus.getDefault().post(BleSyncErrorEvent(""))
                    }
                    // Reached by every branch except the two early returns above, each of which
                    // stops the timer on its own finish path.
                    cancelSyncTimeoutTimer()
                }
                "garvelin_action_sync_complete" -> {
                    // The dialog is only updated while it is still on screen. A closed dialog is
                    // left alone, but the goal and analytics below still run.
                    lightBlueSyncDialog?.let {
                        if (it.isShowing) {
                            it.syncDone()
                        }
                    }
                    // The goal is marked complete and sync success is logged on every
                    // sync-complete broadcast, whether or not the dialog is showing.
                    GoalsUtil.markSyncDeviceGoalAsComplete(
                        this@LightBlueTutorialActivity,
                        syncDeviceType,
                        goalCompletionSource,
                        goalStartTimestamp,
                        goalType?.isExisting ?: false
                    )
                    EventLogging.logDeviceSyncSuccessIfApplicable(syncDeviceType)
                    // -1 marks a missing extra, so no count is shown. A real count of 0 still
                    // reaches the dialog.
                    val readingsCount: Int = intent.getIntExtra("num_readings", -1)

                    if (readingsCount != -1) {
                        lightBlueSyncDialog?.let {
                            if (it.isShowing) {
                                it.showSyncSuccessNotification(readingsCount)
                            }
                        }
                    }
                    cancelSyncTimeoutTimer()
                }
                "com.garvelin.library.PROGRESS" -> {
                    // The bundle is dereferenced with !! only when the dialog is showing. A
                    // missing key reads as 0; for example, progress 30 of max 120 becomes
                    // setMax(120f) then setProgress(30f).
                    val bundle = intent.getBundleExtra("progress_bundle")

                    lightBlueSyncDialog?.let { blueSyncDialog ->
                        if (blueSyncDialog.isShowing) {
                            blueSyncDialog.setMax(bundle!!.getInt("max", 0).toFloat())
                            blueSyncDialog.setProgress(bundle.getInt("progress", 0).toFloat())
                        }
                    }
                }
                "garvelin_action_sync_started" -> {
                    syncStarted = true
                }
            }
        }
    }

    /**
     * Called for every broadcast the receiver gets, not only for completed syncs.
     */
    abstract fun onSyncCompleted(context: Context)

    /**
     * Resets the syncStarted flag, starts the timeout timer and scans for the paired device.
     * Finding the device starts BleSyncService; a scan error shows SYNC_ERROR.
     */
    private fun startBleSync() {
        logger.d("LightBlueTutorialActivity BLE Sync Started")
        // The flag is reset before each sync and set again by the "garvelin_action_sync_started"
        // broadcast. The timeout timer starts before scanning, so a scan that never finds the
        // device is also timed out.
        syncStarted = false
        startSyncTimeoutTimer()
        // bleAddress is the stored address of the paired device, and deviceType chooses the
        // scanner.
        onStartManualSync(deviceType, bleAddress, object : GarvelinBleScanListener {
                override fun onDeviceFound(device: BluetoothDevice) {
                    logger.d("Type : ${device.type}")
                    // Starts BleSyncService as a background service, with isForeground false. The
                    // intent carries the found device, deviceType.name as meterType, the caller
                    // and notification classes and the notification icon.
                    val serviceIntent = Intent(activity, BleSyncService::class.java)
                    serviceIntent.putExtra("isForeground", false)
                    serviceIntent.putExtra(
                        "callerClass",
                        LightBlueTutorialActivity::class.java
                    )
                    serviceIntent.putExtra(
                        "notificationClass",
                        notificationClass
                    )
                    serviceIntent.putExtra(
                        "notificationIntentClass",
                        GarvelinAndroidConfig.sharedInstance()?.ftueActivityClass
                    )
                    serviceIntent.putExtra("notificationIcon", R.drawable.notif_icon)
                    serviceIntent.putExtra("ble_device", device)
                    serviceIntent.putExtra("meterType", deviceType.name)
                    startService(serviceIntent)
                }

                override fun onError(e: Exception) {
                    // Closes the sync dialog and shows SYNC_ERROR.
                    dismissSyncDialog(true)
                    setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR))
                    logger.e("LightBlueTutorialActivity Sync timeout")
                }
            })
    }

    /**
     * Lets callers pass the nullable pairingStartDate directly. The event is dropped when no start
     * date exists.
     */
    private fun logEvents(date: Date?, success: Boolean) {
        if (date != null) {
            logEvents(success, date)
        }
    }

    /**
     * Builds one BLE_PAIRING analytics event with the success flag, the start time as an extended
     * ISO 8601 string and the device name.
     */
    private fun logEvents(success: Boolean, date: Date) {
        val syncDeviceType = if (deviceType != null) deviceType else SyncDeviceType.NO_METER

        // NO_METER is logged under the name "MSB"; any other type under its uniqueName.
        val syncDeviceName =
            if (deviceType != SyncDeviceType.NO_METER) syncDeviceType.uniqueName else "MSB"

        val params = EventLogging.ParamMap()
        params.put(EventLoggingConstants.EventProperty.PAIRING_SUCCESSFUL, success)
        params.put(
            EventLoggingConstants.EventProperty.PAIRING_START_TIMESTAMP,
            DateUtil.formatDateAsExtendedISO8601String(date)
        )
        params.put(EventLoggingConstants.EventProperty.DEVICE_NAME, syncDeviceName)
        EventLogging.logEventWithParameters(EventLoggingConstants.AnalyticsEvent.BLE_PAIRING, params)
    }

    /**
     * checkPermissions(false) handles whatever is missing. The sync and its dialog start only when
     * no permission is still needed; otherwise nothing further happens here.
     */
    private fun startBleSyncAndShowDialog() {
        checkPermissions(false)
        if (!PermissionsUtil.needPermissions()) {
            startBleSync()
            showSyncDialog()
        }
    }

    /**
     * Starts a pairing scan through the subclass's scanner when the device type has no Fensalor type.
     */
    private fun startLegacyScan() {
        onStartScanForPairing(
            this,
            deviceType,
            serialNumber,
            object : GarvelinPairingScanListener {
                override fun onError(e: Exception) {
                    // The scan is stopped both before and after moving to SCAN_ERROR.
                    // runOnUiThread makes sure the page change runs on the main thread, whichever
                    // thread the scanner calls back on.
                    stopBleScan()
                    val nextPosition = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SCAN_ERROR)
                    logger.d("BLEREFACTOR setting nextPosition: $nextPosition")
                    runOnUiThread { setViewPagerScreen(nextPosition) }

                    logger.d("BLEREFACTOR removePairingListener BleScannerListener callback.")
                    stopBleScan()

                    logger.d("BLEREFACTOR setting nextPosition to SCAN_ERROR")
                    logEvents(pairingStartDate, false)
                }

                override fun onPaired(device: BluetoothDevice) {
                    var nextPosition: Int
                    // Clearing the flag lets startScanning start a new scan later, for example
                    // after a retry from SCAN_ERROR.
                    isBleScanStarted = false
                    bluetoothDevice = device
                    // NO_METER stores the address as the app-wide Bluetooth address. Any other
                    // type stores it per meter type and keeps it in bleAddress for later syncs.
                    if (deviceType == SyncDeviceType.NO_METER) {
                        AppPreferences.setBluetoothAddress(activity, bluetoothDevice!!.address)
                    } else {
                        logger.e("Saving sync device type : ${deviceType.name}")
                        BleMeterStorageManager.putBleMeter(activity, bluetoothDevice!!.address, deviceType)
                        bleAddress = bluetoothDevice!!.address

                        if (deviceType == SyncDeviceType.NOVO_NORDISK_DIALOQ) {
                            // NOVO_NORDISK_DIALOQ also saves the serial and the insulin selection
                            // as metadata under the new address. Both must be set on earlier
                            // pages, or !! throws here.
                            val dialoqMetadata = DialoqMetadata(serialNumber!!, selectedInsulinsString!!)
                            AppPreferences.setDeviceMetadata(
                                    this@LightBlueTutorialActivity,
                                    this@LightBlueTutorialActivity.deviceType,
                                    bleAddress,
                                    dialoqMetadata
                            )
                        }
                    }

                    // NO_METER marks its first sync as not pending and jumps to END. Other types
                    // move one page forward.
                    if (deviceType == SyncDeviceType.NO_METER) {
                        SyncDeviceStorageManager.putFirstSync(activity, deviceType, false)
                        nextPosition = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.END)
                    } else {
                        nextPosition = viewPager.currentItem + 1
                    }

                    // DEXCOM_TRANSMITTER passes the entered serial and the paired device to the
                    // subclass import, but only when a serial exists.
                    if (deviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                        serialNumber?.let {
                            onImportToGarvelinBle(it, bluetoothDevice)
                        }
                    }
                    logger.d("BLEREFACTOR setting nextPosition: $nextPosition")
                    runOnUiThread { setViewPagerScreen(nextPosition) }
                    logger.d("BLEREFACTOR removePairingListener BleScannerListener callback.")
                    stopBleScan()
                    // After moving the pager and stopping the scan, the subclass refreshes the
                    // background service. Combined pair-and-sync types then start syncing, as in
                    // onGuidUpdated.
                    onRefreshBleBackgroundService()

                    if (deviceType.isCombinedPairSync) {
                        startBleSyncAndShowDialog()
                    }

                    // pairingStartDate was set by startScanning, so a success is normally logged
                    // here.
                    logEvents(pairingStartDate, true)

                }
            })
    }

    /**
     * isBleScanStarted makes repeated calls do nothing until a scan ends. For example, two quick
     * handleNotificationsEnabled calls start one scan but advance the pager twice.
     */
    private fun startScanning() {
        if (isBleScanStarted) {
            return
        }
        isBleScanStarted = true
        // Each new attempt resets the start time that pairing analytics report.
        pairingStartDate = Date()
        // Types with a fensalorDeviceType pair through the engine under a fresh random GUID. All
        // others use the subclass's legacy scanner.
        deviceType.fensalorDeviceType?.let {
            val guid = UUID.randomUUID().toString()
            startFensalorScan(FensalorAddBluetoothDeviceRequest(guid, it))
        } ?: run {
            startLegacyScan()
        }

    }

    /**
     * Called after each successful pairing, whether it came from the legacy scan or the engine.
     */
    abstract fun onRefreshBleBackgroundService()

    abstract fun onHelpPressed(context: Context, syncDeviceType: SyncDeviceType)

    /**
     * Only the ADVANCE and PRIVACY_POLICY bottom links do anything, and both advance one page.
     * Other actions are ignored.
     */
    override fun onBottomLinkClick(
        currentScreenAction: TutorialScreenActions.Action,
        syncDeviceType: SyncDeviceType
    ) {
        when (currentScreenAction) {
            TutorialScreenActions.Action.ADVANCE, TutorialScreenActions.Action.PRIVACY_POLICY -> {
                goToNextScreen()
            }
            else -> {}
        }
    }

    /**
     * The current screen's action decides first. textScreenAction is only checked when no listed
     * action matches, and then only for HELP_START.
     */
    override fun onSubtitleTextClick(
        currentScreenAction: TutorialScreenActions.Action,
        textScreenAction: TutorialScreenActions.Action,
        syncDeviceType: SyncDeviceType
    ) {
        when (currentScreenAction) {
            TutorialScreenActions.Action.HELP_START -> onHelpPressed(activity, syncDeviceType)
            TutorialScreenActions.Action.MSB_HELP -> startActivity(
                Intent(
                    activity,
                    MsbTutorialHelpActivity::class.java
                )
            )
            TutorialScreenActions.Action.AUTO_SEND -> setViewPagerScreen(
                getScreenTypePosition(
                    SyncTutorialScreen.TutorialScreenType.AUTO_SEND
                )
            )
            TutorialScreenActions.Action.PRIVACY_POLICY -> {
                // Opens the privacy policy page in a browser through an ACTION_VIEW intent.
                val browserIntent =
                    Intent(Intent.ACTION_VIEW, Uri.parse("https://www.company.example/privacy/"))
                startActivity(browserIntent)
            }
            TutorialScreenActions.Action.SHOW_TUTORIAL -> {
                // Finishes with result code 203 for the caller to act on.
                finishWithResult(203)
            }
            else -> {
                when (textScreenAction) {
                    TutorialScreenActions.Action.HELP_START -> {
                        onHelpPressed(activity, syncDeviceType)
                    }
                    else -> {}
                }
            }
        }
    }

    /**
     * Handles a page button. CANCEL records a refusal, such as manual meter time or declined
     * consent, then leaves or advances. SKIP goes to the subclass. Any other button runs the chain
     * below, where the first matching branch wins, so the START_SCAN and START_SYNC actions are
     * checked before most screen types.
     */
    override fun onTutorialButtonClick(
        currentScreenType: SyncTutorialScreen.TutorialScreenType,
        buttonType: LightBlueTutorialPage.ButtonType,
        nextButtonScreenAction: TutorialScreenActions.Action,
        pageIndex: Int
    ) {
        if (buttonType == LightBlueTutorialPage.ButtonType.CANCEL) {
            // Cancelling SET_TIME stores that the meter time is not set automatically. Cancelling
            // OMNIPOD_CONSENT records a refusal of that consent.
            if (currentScreenType == SyncTutorialScreen.TutorialScreenType.SET_TIME) {
                setMeterTime(false)
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT){
                ConsentsManager.consentTo(GKConsent.AgreementType.INSULET, GKConsent.Choice.DISAGREE)
            }
            // Cancelling SOLOSMART_PAIRED finishes with code 212 and the GUID. The removal and
            // CAMAPS screens treat cancel as Back.
            if (currentScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_PAIRED) {
                setResultAndFinish(212)
                return
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING ||
                currentScreenType == SyncTutorialScreen.TutorialScreenType.CAMAPS_SCREEN) {
                onBackPressed()
                return
            } else if (nextButtonScreenAction == TutorialScreenActions.Action.HELP_END) {
                finishWithResult(Activity.RESULT_CANCELED)
            } else {
                goToNextScreen()
            }
        } else if (buttonType == LightBlueTutorialPage.ButtonType.SKIP) {
            onSkipPressed()
        } else {
            Log.e("tag", "Alert meter not connected : ${pages[pageIndex].alertMeterNotConnected}")
            // Blocks the tap with a toast when the page needs a connected meter, the transport
            // receiver says it is not available, and the type does not wait before syncing. Test
            // runs, HELP_END actions and SANOFI_SOLOSMART are exempt.
            if (!MockUtil.isRunningTest() && pages[pageIndex]
                    .alertMeterNotConnected && !TransportStatusReceiver.getInstance()
                    .isMeterAvailable(deviceType, activity) && !deviceType.shouldWaitBeforeSync() &&
                nextButtonScreenAction != TutorialScreenActions.Action.HELP_END && syncDeviceType != SyncDeviceType.SANOFI_SOLOSMART) {

                // USB, VERIO_USB and INSULET transports ask the user to plug in the USB cable.
                // Other transports ask for a cable or for pairing, depending on
                // BlePairingUtility.isMscUser.
                val resourceId =
                    if (deviceType.transportType == TransportType.USB || deviceType.transportType == TransportType.VERIO_USB || deviceType.transportType == TransportType.INSULET) {
                        R.string.please_plug_in_usb_cable
                    } else {
                        if (BlePairingUtility.isMscUser(activity)) {
                            R.string.please_plug_in_cable
                        } else {
                            R.string.please_pair_msb
                        }
                    }
                Toast.makeText(activity, resourceId, Toast.LENGTH_SHORT).show()
                return
            }

            // With Bluetooth on, START_SCAN goes on through checkPermissions. From
            // SERIAL_CONFIRMATION, unset units are asked for first, and the units dialog then
            // calls checkPermissions itself. With Bluetooth off, the Bluetooth dialog is shown
            // instead.
            if (nextButtonScreenAction == TutorialScreenActions.Action.START_SCAN) {
                if (BleSyncService.isBluetoothOn(activity)) {
                    if (pages[pageIndex].tutorialScreenType == SyncTutorialScreen.TutorialScreenType.SERIAL_CONFIRMATION) {
                        val units = AppPreferences.getUnitPreferences(activity)
                        if (units == BloodGlucoseUnits.NOT_SET) {
                            showMeterUnitsDialog(true)
                        } else {
                            checkPermissions()
                        }
                    } else {
                        checkPermissions()
                    }
                } else {
                    showBlePermissionDialog()
                }
            } else if (nextButtonScreenAction == TutorialScreenActions.Action.START_SYNC) {
                // When units are not set, START_SYNC waits for the units dialog, whose buttons
                // start the sync and its dialog.
                val units = AppPreferences.getUnitPreferences(activity)
                if (units == BloodGlucoseUnits.NOT_SET) {
                    showMeterUnitsDialog(false)
                } else {
                    startBleSyncAndShowDialog()
                }
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.END ||
                currentScreenType === SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC_END) {
                if (nextButtonScreenAction == TutorialScreenActions.Action.HELP_END) {
                    finishWithResult(Activity.RESULT_CANCELED)
                } else {
                    // Types that must wait show a spinner the user cannot cancel and stay on the
                    // page. A spinner already showing is dismissed first, so only one is on
                    // screen.
                    if (syncDeviceType.shouldWaitBeforeSync()) {
                        if (dlgProgress != null && dlgProgress!!.isShowing) {
                            dlgProgress!!.dismiss()
                        }
                        dlgProgress = GKProgressDialog(this)
                        dlgProgress!!.setMessage(getString(R.string.ascensia_wait_message))
                        dlgProgress!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                        dlgProgress!!.setCancelable(false)

                        dlgProgress!!.show()
                    } else {
                        // Otherwise a PRIME_DETECTION page, if one exists, comes before finishing.
                        // MICROCONTROLLER transports finish OK only once no permission is still
                        // needed; other transports finish OK at once.
                        val primeDetectionPageIndex = getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION)
                        if (primeDetectionPageIndex != INVALID_PAGE_INDEX) {
                            setViewPagerScreen(primeDetectionPageIndex)
                        } else {
                            if (syncDeviceType.transportType == TransportType.MICROCONTROLLER) {
                                checkPermissions(false)
                                if (!PermissionsUtil.needPermissions()) {
                                    finishWithResult(Activity.RESULT_OK)
                                }
                            } else {
                                finishWithResult(Activity.RESULT_OK)
                            }
                        }
                    }
                }
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.END_NO_SYNC) {
                finishWithResult(Activity.RESULT_CANCELED)
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.SCAN_ERROR) {
                // Retrying from SCAN_ERROR returns DEXCOM_TRANSMITTER to serial entry and other
                // types to START_PAIRING. Without a METER_SEARCH page the tutorial then ends
                // cancelled with a toast; otherwise that page's search animation restarts.
                if (deviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                    setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER))
                } else {
                    setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.START_PAIRING))
                }
                if (getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.METER_SEARCH) == INVALID_PAGE_INDEX) {
                    Toast.makeText(
                        this,
                        getString(R.string.error_occurred_please_try_again),
                        Toast.LENGTH_SHORT
                    ).show()
                    finishWithResult(Activity.RESULT_CANCELED)
                } else {
                    pages[getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.METER_SEARCH)]
                            .startSearchAnimation()
                }
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.SYNC_ERROR ||
                currentScreenType === SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_NNDEM_COMM) {
                // Retrying from a sync error sends SANOFI_SOLOSMART back to pairing and other
                // types back to the page whose next action is START_SYNC.
                if (deviceType == SyncDeviceType.SANOFI_SOLOSMART) {
                    setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.START_PAIRING))
                } else {
                    setViewPagerScreen(getScreenWithNextActionPosition(TutorialScreenActions.Action.START_SYNC))
                }
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_WRONG_ID) {
                // Dialoq input errors return to the page that fixes the input, or to the
                // START_SYNC page when the tutorial is not a pairing one.
                setViewPagerScreen(getNextScreenPositionForDialoqError(currentScreenType))
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_MEDICINE) {
                setViewPagerScreen(getNextScreenPositionForDialoqError(currentScreenType))
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.AUTO_SEND) {
                finishWithResult(Activity.RESULT_OK)
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.OMNIPOD_CONSENT) {
                ConsentsManager.consentTo(GKConsent.AgreementType.INSULET, GKConsent.Choice.AGREE)
                goToNextScreen()
            } else if (nextButtonScreenAction === TutorialScreenActions.Action.PAIR_NEW_TRANSMITTER) {
                showNewTransmitterDialog()
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.BACKGROUND_SYNC) {
                finishWithResult(Activity.RESULT_CANCELED)
            } else if (currentScreenType === SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER) {
                val enteredSerialNumber = pages[pageIndex]
                    .enteredSerialNumber
                // Only DEXCOM_TRANSMITTER checks the length. For example, five characters shows
                // the invalid-serial dialog and stays on the page, while six are stored and the
                // pager advances; other types accept any text, even empty.
                val shouldShowDialog =
                    deviceType == SyncDeviceType.DEXCOM_TRANSMITTER && enteredSerialNumber.length != DEXCOM_SN_LENGTH

                if (shouldShowDialog) {
                    showInvalidDexcomSNDialog()
                } else {
                    serialNumber = enteredSerialNumber
                    hideSoftKeyBoard()

                    goToNextScreen()
                }
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.DIALOQ_INSULIN_SELECTION) {
                // The selection is kept for the Dialoq metadata saved when legacy pairing
                // succeeds.
                selectedInsulinsString = pages[pageIndex].dialoqInsulinsSelection
                goToNextScreen()
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.PRIME_DETECTION) {
                finishWithResult(Activity.RESULT_OK)
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_INSULIN_SELECTION) {
                // The pen is read from the current pager page and given to the subclass. With no
                // stored device data or GUID the pager just advances; otherwise the engine device
                // is fetched and updated with shouldProgressScreen true, and this method does not
                // advance.
                val insulin: SelectableCompatiblePen = pages[viewPager.currentItem]
                        .soloSmartInsulin
                solosmartInsulinSelected(insulin)
                if (fensalorDeviceData == null || guid == null) {
                    goToNextScreen()
                } else {
                    this.lifecycleScope.launch {
                        fensalorDeviceManager.getDevice(guid!!)?.let {
                            updateFensalorWithSelectedInsulin(it, true)
                        }
                    }
                }
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.SOLOSMART_REMOVE_PAIRING) {
                // Confirming removal finishes with code 211 and returns the GUID and device type
                // through setResultAndFinish.
                setResultAndFinish(211)
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW) {
                goToNextScreenOrFinish()
            } else if (currentScreenType == SyncTutorialScreen.TutorialScreenType.CAMAPS_SCREEN) {
                finishWithResult(Activity.RESULT_CANCELED)
            } else {
                // Default branch: confirming SET_TIME records automatic meter time, then every
                // screen that reaches this branch advances one page.
                if (currentScreenType == SyncTutorialScreen.TutorialScreenType.SET_TIME) {
                    setMeterTime(true)
                }
                goToNextScreen()
            }
        }
    }


    /**
     * Called when a Dialoq upload fails because a user consent is missing.
     */
    protected abstract fun getConsentsAndCheckNndem()

    /**
     * Stores, per device type, whether the meter clock is set automatically.
     */
    private fun setMeterTime(setTimeAutomatically: Boolean) {
        SyncDeviceStorageManager.addToAutoMeterTimeDevices(activity, deviceType, setTimeAutomatically)
    }

    /**
     * Writes units only while the stored preference is still NOT_SET, so a later choice never
     * overwrites an earlier one. With no stored preferences, it starts from a new GKPreferences.
     */
    private fun setUnits(units: BloodGlucoseUnits) {
        var prefs = AppPreferences.getGKPreferences(this)
        if (prefs == null) {
            prefs = GKPreferences()
        }
        if (prefs.meterUnits == BloodGlucoseUnits.NOT_SET.value) {
            prefs.meterUnits = units.value
            AppPreferences.setGKPreferences(activity, prefs)
        }
    }

    /**
     * Returns the GUID and sync device type to the caller along with the given result code.
     */
    private fun setResultAndFinish(result: Int) {
        val resultIntent = Intent()
        resultIntent.putExtra("guid", guid)
        resultIntent.putExtra("sync_device_type", syncDeviceType)
        setResult(result, resultIntent)
        finish()
    }

    /**
     * startScanWhenUnitsSelected chooses what runs after the choice: true continues pairing
     * through checkPermissions, false starts the sync and its dialog. DEXCOM_TRANSMITTER skips the
     * dialog and uses MGDL. The dialog cannot be dismissed without a choice.
     */
    private fun showMeterUnitsDialog(startScanWhenUnitsSelected: Boolean) {
        if (deviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
            setUnits(BloodGlucoseUnits.MGDL)
            if (startScanWhenUnitsSelected) {
                checkPermissions()
            } else {
                startBleSyncAndShowDialog()
            }
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.select_units_of_measurement)
            .setMessage(R.string.select_units_of_measurement_message)
            .setCancelable(false)
            .setPositiveButton(R.string.mg_dl) { _, _ ->
                setUnits(BloodGlucoseUnits.MGDL)
                if (startScanWhenUnitsSelected) {
                    checkPermissions()
                } else {
                    startBleSyncAndShowDialog()
                }
            }
            .setNegativeButton(R.string.mmol) { _, _ ->
                setUnits(BloodGlucoseUnits.MMOL)
                if (startScanWhenUnitsSelected) {
                    checkPermissions()
                } else {
                    startBleSyncAndShowDialog()
                }
            }
            .show()
    }

    /**
     * Called only for DEXCOM_TRANSMITTER after legacy pairing, with the entered serial and the
     * paired device.
     */
    abstract fun onImportToGarvelinBle(serialNumber: String, bluetoothDevice: BluetoothDevice?)

    /**
     * OK only closes the dialog, so the user stays on SERIAL_ENTER to fix the serial.
     */
    private fun showInvalidDexcomSNDialog() {
        AlertDialog.Builder(activity)
            .setTitle(R.string.invalid_sn)
            .setMessage(R.string.enter_valid_sn_message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok, null)
            .show()
    }

    private fun showNewTransmitterDialog() {
        // This local shadows the field inside the confirm handler. The builder itself uses the
        // field through this.activity.
        val activity = this
        AlertDialog.Builder(this.activity)
            .setTitle(R.string.dexcom_new_transmitter)
            .setMessage(R.string.dexcom_new_transmitter_warning)
            .setCancelable(false)
            .setPositiveButton(R.string.confirm) { _, _ ->
                // Forget the current transmitter, then restart the tutorial to pair a new one
                val prevDevice =
                    StoredSyncDeviceType(activity, deviceType, guid, false)
                // Removes the stored BLE address, the saved GUID preference and the synced-device
                // GUID for the current transmitter. It then syncs the device selection with the
                // server before finishing with a restart request.
                BleMeterStorageManager.removeBleMeterAddress(
                    activity,
                    prevDevice,
                    DefaultUnpairBleHandler,
                    BleSyncService::class.java
                )
                AppPreferences.removePartValue(
                    activity, StoredSyncDeviceType(
                        activity,
                        prevDevice.syncDeviceType,
                        "_guid"
                    ).toString(), prevDevice.guid
                )
                BleMeterStorageManager.removeSyncedDeviceGuid(activity, prevDevice)
                ServerSyncUtility.syncSelectedDevices(activity, null)
                finishAndStartNewTutorial(deviceType)
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .show()
    }

    /**
     * Result 208 carries a one-element "deviceList" holding the type's string form, for example
     * the name of the one device type being re-paired.
     */
    private fun finishAndStartNewTutorial(syncDeviceType: SyncDeviceType) {
        val meterList = arrayOf(syncDeviceType.toString())
        val intent = Intent()
        intent.putExtra("deviceList", meterList)
        setResult(208, intent)
        finish()
    }

    /**
     * Types with background sync disabled finish OK straight from the sync dialog. Others advance
     * one page.
     */
    override fun syncDoneButtonClicked() {
        if (syncDeviceType.isBackgroundSyncDisabled) {
            finishWithResult(Activity.RESULT_OK)
        } else {
            goToNextScreen()
        }
    }

    abstract fun onSkipPressed()

    /**
     * Starts scanning and advances one page. startScanning ignores the call while a scan is
     * already running, but the page still advances.
     */
    override fun handleNotificationsEnabled() {
        startScanning()
        goToNextScreen()
    }

    /**
     * NOVO_NORDISK_DIALOQ gets the subclass's BLE_COMMUNICATION error. Every other type shows
     * SYNC_ERROR and posts an error event.
     */
    fun handleBluetoothDeviceException() {
        when (deviceType) {
            SyncDeviceType.NOVO_NORDISK_DIALOQ -> showDeviceExceptionError(DeviceErrorType.BLE_COMMUNICATION)
            else -> {
                setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SYNC_ERROR))
                EventBus.getDefault().post(BleSyncErrorEvent(""))
            }
        }
    }

    abstract fun showDeviceExceptionError(deviceErrorType: DeviceErrorType)

    /**
     * Called for Dialoq wrong-ID or failed-confirmation uploads during a pairing tutorial, with
     * the current bleAddress.
     */
    protected abstract fun removePairing(bleAddress: String?)

    protected abstract fun solosmartInsulinSelected(soloSmartInsulin: SelectableCompatiblePen)

    /**
     * In a pairing tutorial, a wrong ID returns to SERIAL_ENTER and a wrong medicine to
     * DIALOQ_INSULIN_SELECTION, and any other screen type throws. Outside a pairing tutorial,
     * every screen type maps to the START_SYNC page without throwing.
     */
    private fun getNextScreenPositionForDialoqError(screenType: SyncTutorialScreen.TutorialScreenType): Int {
        var nextScreenPosition: Int

        if (isPairingTutorial()) {
            var nextScreenType: SyncTutorialScreen.TutorialScreenType
            when (screenType) {
                SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_WRONG_ID -> {
                    nextScreenType = SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER
                }
                SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_MEDICINE -> {
                    nextScreenType =
                        SyncTutorialScreen.TutorialScreenType.DIALOQ_INSULIN_SELECTION
                }
                else -> {
                    throw Exception("Invalid Dialoq screen type")
                }
            }

            nextScreenPosition = getScreenTypePosition(nextScreenType)
        } else {
            nextScreenPosition = getScreenWithNextActionPosition(TutorialScreenActions.Action.START_SYNC)
        }

        return nextScreenPosition
    }

    /**
     * Screen types are only remapped for a FensalorDeviceException whose errorType is
     * UPLOAD_FAILED; everything else stays SYNC_ERROR. For example, USER_CONSENT_MISSING maps to
     * DIALOQ_ERROR_NNDEM_COMM and also triggers getConsentsAndCheckNndem.
     */
    fun getDialoqErrorScreenType(error: MeterSyncException): SyncTutorialScreen.TutorialScreenType {
        var errorScreenType = SyncTutorialScreen.TutorialScreenType.SYNC_ERROR

        if (error is FensalorDeviceException) {
            if (error.error.baseError == BaseError.UPLOAD_FAILED) {
                // errorCode is an Int compared with ErrorCode ordinals, so the mapping depends on
                // the enum's declaration order. Codes not listed keep SYNC_ERROR.
                when (error.error.errorCode) {
                    ErrorCode.ERROR_CODE_USER_INPUT_MISMATCH.ordinal -> {
                        errorScreenType = SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_WRONG_ID
                    }
                    ErrorCode.ERROR_CODE_EXTERNAL_SERVICE_COMMUNICATION.ordinal -> {
                        // Keeps the generic sync error screen
                    }
                    ErrorCode.ERROR_CODE_USER_CONSENT_MISSING.ordinal -> {
                        errorScreenType = SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_NNDEM_COMM
                    }
                    ErrorCode.ERROR_CODE_USER_CONFIRMATION_FAILED.ordinal -> {
                        errorScreenType = SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_MEDICINE
                    }
                }

                if (error.error.errorCode == ErrorCode.ERROR_CODE_USER_CONSENT_MISSING.ordinal) {
                    getConsentsAndCheckNndem()
                }

                // For a wrong ID or a failed confirmation, a pairing tutorial also drops the
                // stored pairing, so the next attempt pairs again.
                if (isPairingTutorial() && (
                                error.error.errorCode == ErrorCode.ERROR_CODE_USER_INPUT_MISMATCH.ordinal ||
                                        error.error.errorCode == ErrorCode.ERROR_CODE_USER_CONFIRMATION_FAILED.ordinal)) {
                    removePairing(bleAddress)
                }
            }
        }

        return errorScreenType
    }

    /**
     * A recalled device shows the subclass's RECALL error and nothing more; no page changes and no
     * error event is posted. Otherwise Dialoq devices choose their page through
     * getDialoqErrorScreenType and all other types use SYNC_ERROR.
     */
    fun handleFensalorDeviceException(meterSyncException: FensalorDeviceException) {
        val syncDeviceType = this.syncDeviceType

        if (meterSyncException.error.errorCode == ErrorCode.ERROR_CODE_DEVICE_RECALLED.ordinal) {
            showDeviceExceptionError(DeviceErrorType.RECALL)
        } else {
            val errorScreenType = when (syncDeviceType) {
                SyncDeviceType.NOVO_NORDISK_DIALOQ -> getDialoqErrorScreenType(meterSyncException)
                else -> {
                    SyncTutorialScreen.TutorialScreenType.SYNC_ERROR
                }
            }

            val errorScreenPosition = getScreenTypePosition(errorScreenType)
            // Only UPLOAD_FAILED errors that land on SYNC_ERROR show the numeric error code on
            // that page. A tutorial without a SYNC_ERROR page would fail at this index.
            if (meterSyncException.error.baseError == BaseError.UPLOAD_FAILED) {
                if (errorScreenType == SyncTutorialScreen.TutorialScreenType.SYNC_ERROR) {
                    val tutorialPage = pages[errorScreenPosition]
                    tutorialPage.setErrorCodeText(meterSyncException.error.errorCode)
                }
            }
            setViewPagerScreen(errorScreenPosition)

            // Every non-recall error posts the empty error event after the page change.
            EventBus.getDefault().post(BleSyncErrorEvent(""))
        }
    }

    /**
     * The event collector is launched before addDevice. With lifecycleScope's immediate main
     * dispatcher, it is already subscribed to this GUID when the engine starts adding the device.
     * The request is kept so removePendingFensalorDevice can remove the device later.
     */
    fun startFensalorScan(addDeviceRequest: FensalorAddBluetoothDeviceRequest) {
        fensalorAddDeviceRequest = addDeviceRequest
        observeDeviceEvents(addDeviceRequest.guid)
        setFensalorScanJob(lifecycleScope.launch {
            fensalorDeviceManager.addDevice(addDeviceRequest)
        })
    }

    /**
     * A tutorial counts as a pairing one when some page has START_SCAN as its next action.
     */
    fun isPairingTutorial(): Boolean {
        return getScreenWithNextActionPosition(TutorialScreenActions.Action.START_SCAN) !=
                INVALID_PAGE_INDEX
    }

    /**
     * Removes the engine device under its current GUID, which onGuidUpdated may have replaced with
     * the renamed one.
     */
    override fun removePendingFensalorDevice() {
        fensalorAddDeviceRequest?.let {
            fensalorDeviceManager.removeDevice(it.guid, it.fensalorDeviceType)
        }
    }

    /**
     * Error pages send Back to a retry target instead of the previous page, and Back from
     * AUTO_SEND returns to END. Elsewhere Back first stops a scan or the sync timer if the page's
     * back action asks for it, then steps one page back, and on the first page leaves the
     * activity.
     */
    override fun onBackPressed() {
        var currentPosition = viewPager.currentItem
        val screenType = pages[currentPosition].tutorialScreenType
        val backScreenAction = pages[currentPosition].backButtonScreenAction

        if (screenType == SyncTutorialScreen.TutorialScreenType.SCAN_ERROR) {
            if (deviceType == SyncDeviceType.DEXCOM_TRANSMITTER) {
                setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.SERIAL_ENTER))
            } else {
                setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.START_PAIRING))
            }
        } else if (screenType == SyncTutorialScreen.TutorialScreenType.AUTO_SEND) {
            setViewPagerScreen(getScreenTypePosition(SyncTutorialScreen.TutorialScreenType.END))
        } else if (screenType == SyncTutorialScreen.TutorialScreenType.SYNC_ERROR ||
            screenType == SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_NNDEM_COMM)
        {
            setViewPagerScreen(getScreenWithNextActionPosition(TutorialScreenActions.Action.START_SYNC))
        } else if (screenType == SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_WRONG_ID){
            setViewPagerScreen(getNextScreenPositionForDialoqError(screenType))
        } else if (screenType == SyncTutorialScreen.TutorialScreenType.DIALOQ_ERROR_MEDICINE){
            setViewPagerScreen(getNextScreenPositionForDialoqError(screenType))
        } else {
            if (currentPosition > 0) {

                if (backScreenAction == TutorialScreenActions.Action.STOP_SCAN) {
                    logger.d("BLEREFACTOR removePairingListener onBackPressed()")
                    stopBleScan()
                } else if (backScreenAction == TutorialScreenActions.Action.STOP_SYNC) {
                    cancelSyncTimeoutTimer()
                }

                setViewPagerScreen(currentPosition - 1)
            } else {
                super.onBackPressed()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Has to run before anything reads activity, including the scan listeners and dialogs.
        this.activity = this
        val bundle = intent.extras
        // bundle!! requires launch extras. A missing or null notificationClass falls back to this
        // class.
        notificationClass =
                bundle!!.get("notificationClass") as Class<out Activity>? ?: LightBlueTutorialActivity::class.java
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // PermissionsUtil processes the result. This method itself starts no scan or sync and only
        // logs when nothing is still needed.
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)

        if (!PermissionsUtil.needPermissions()) {
            logger.d("StartScanning called from onRequestPermissionsResult")
        }
    }

    override fun onResume() {
        super.onResume()
        // Registration here pairs with the unregister in onPause. A CLOCK_VIEW page restarts its
        // clock when the activity comes back.
        registerBleSyncReceiver()
        if (pages[viewPager.currentItem].tutorialScreenType == SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW)
            pages[viewPager.currentItem].startClock()
    }

    override fun onPause() {
        // Stops the clock before the receiver is unregistered, mirroring onResume in reverse
        // order.
        if (pages[viewPager.currentItem].tutorialScreenType == SyncTutorialScreen.TutorialScreenType.CLOCK_VIEW)
            pages[viewPager.currentItem].stopClock()
        unregisterBleSyncReceiver()
        super.onPause()
    }

    override fun onDestroy() {
        logger.d("BLEREFACTOR removePairingListener onDestroy()")
        // Stops any scan, dismisses the spinner and sets RESULT_CANCELED before the base teardown.
        stopBleScan()
        dlgProgress?.dismiss()
        setResult(RESULT_CANCELED)
        super.onDestroy()
    }
}
