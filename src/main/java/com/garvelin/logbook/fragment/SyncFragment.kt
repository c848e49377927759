/*
 * Runs the sync flow for one device type passed in the fragment arguments, deciding per device
 * whether to start syncing at once, open a tutorial or choice screen, or show a dialog. syncDevice
 * is the central decision tree, and onActivityCreated, the start-sync broadcast, onResume and
 * several activity results all re-enter it. Results come back through onActivityResult or the
 * generic tutorial contract; most of them either start the sync or finish the host SyncActivity.
 * Broadcast receivers registered in onStart track background BLE syncs, and success paths store a
 * SyncFinishedRunnable in the intent that reopens MainActivity when the done button is pressed.
 * Fensalor USB syncs go through the injected device manager, with progress collected from its
 * event flow, and errors end in dialogs that are skipped when they repeat within three seconds.
 */
package com.garvelin.logbook.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.garvelin.data.gkmodels.consents.GKConsent
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.metersync.CgmSyncParameters
import com.garvelin.devicesync.metersync.DeviceSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncParameters
import com.garvelin.devicesync.metersync.PenSyncParameters
import com.garvelin.devicesync.metersync.insulet.InsuletSyncParameters
import com.garvelin.devicesync.metersync.medtronic.MedtronicSyncParameters
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.activity.GenericFensalorTutorialActivity
import com.garvelin.library.activity.GenericFensalorTutorialActivityResultContract
import com.garvelin.library.activity.LightBlueTutorialActivity
import com.garvelin.library.activity.MsbTutorialActivity
import com.garvelin.library.activity.MsbTutorialHelpActivity
import com.garvelin.library.activity.MsbVsMscScreenActivity
import com.garvelin.library.activity.SyncTutorialActivity
import com.garvelin.library.dialogs.OmnipodErrorDialog
import com.garvelin.library.fragment.DeviceSyncBaseFragment
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.servertasks.GKPostCarelinkFileTask
import com.garvelin.library.tutorial.SyncTutorial
import com.garvelin.library.tutorial.SyncTutorialFactory
import com.garvelin.library.ui.SelectDeviceTypeDialog
import com.garvelin.library.ui.SelectDeviceTypeListener
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.ConsentsManager
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.library.utilities.SelectedDeviceTypeUtil
import com.garvelin.library.utilities.doesUseBluetooth
import com.garvelin.library.utilities.doesUseUSB
import com.garvelin.library.utilities.getLocalizedString
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.sync.SyncActivity
import com.garvelin.logbook.activity.tutorials.LogbookCarelinkActivity
import com.garvelin.logbook.activity.tutorials.LogbookFensalorTutorialActivity
import com.garvelin.logbook.activity.tutorials.LogbookLightBlueTutorialActivity
import com.garvelin.logbook.activity.tutorials.LogbookReadyToSyncActivity
import com.garvelin.logbook.background.CgmSyncFinishedRunnable
import com.garvelin.logbook.background.MeterSyncFinishedRunnable
import com.garvelin.logbook.background.PenSyncFinishedRunnable
import com.garvelin.logbook.background.PumpSyncFinishedRunnable
import com.garvelin.logbook.background.SyncFinishedRunnable
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.ui.dialog.AscensiaTransportTypeDialog
import com.garvelin.mids.core.AlertManager
import com.garvelin.networking.ApiListener
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceManufacturer
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.syncdevicetypes.isContourNextOne
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.ui.utils.runIfRedesign
import com.garvelin.util.GKConfig
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.NetworkUtil
import com.garvelin.util.exception.BluetoothDeviceException
import com.garvelin.util.exception.MeterNotSupportedException
import com.garvelin.util.exception.MeterParserException
import com.garvelin.util.exception.MeterSyncException
import com.garvelin.util.exception.SyncDeviceError
import com.garvelin.util.exception.TransportNotSupportedException
import com.garvelin.util.exception.UsbDeviceException
import com.fensalor.device.FensalorConnectionType
import com.fensalor.device.FensalorDeviceType
import com.fensalor.event.FensalorAddUsbDeviceRequest
import com.fensalor.event.FensalorDeviceEvent
import com.fensalor.event.FensalorDeviceOperationRequest
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import app.preferences.AppPreferences
import java.util.UUID
import kotlin.math.min

/**
 * DEPRECATION is suppressed for the whole class because it relies on startActivityForResult,
 * onActivityCreated, untyped Bundle/Intent getters, the no-argument Handler constructor and the
 * single-argument Html.fromHtml.
 */
@Suppress("DEPRECATION")
class SyncFragment : DeviceSyncBaseFragment(), KoinComponent {
    /**
     * Created in onCreateView and used by onSyncError to post dialogs; before a view exists it is
     * null, and the safe calls drop those posts.
     */
    private var handler: Handler? = null
    /**
     * Set in onActivityCreated from the host activity; every launch, preference lookup and finish
     * goes through it, so calls made before that point see null.
     */
    private var syncActivity: SyncActivity? = null
    /**
     * Resolved lazily by Koin on first access, so the manager is only looked up once a Fensalor
     * sync, cancel or event collection touches it.
     */
    internal val fensalorDeviceManager: DeviceManagerProtocol by inject()
    /**
     * Set by startFensalorEngineSync and cleared only by onCancelSync, which uses it to build the
     * abort request for the same device.
     */
    private var fensalorAddUsbDeviceRequest: FensalorAddUsbDeviceRequest? = null
    /**
     * True from the sync-started broadcast until the complete or error broadcast; onActivityResult
     * uses it to defer the meter sync dialog rather than finishing.
     */
    private var bleMeterBackgroundSyncInProgress = false
    /**
     * Armed in onActivityResult when a tutorial returns OK during a background BLE sync, and
     * consumed once in onResume to show the meter sync dialog.
     */
    private var showMeterSyncDialogOnResume = false
    /**
     * Makes onStart register the receivers only once; onDetach clears it so a later attach
     * registers them again.
     */
    private var receiversRegistered = false
    /**
     * Marks that the current syncDevice call was triggered by a start-sync broadcast or an
     * automatic start rather than by opening the screen, which steers several branches away from
     * tutorials; syncDevice clears it when it ends.
     */
    private var syncReceived = false
    /**
     * Built either by postSyncSuccess, carrying the finished-sync runnable, or as a fallback
     * without a runnable by onSyncDoneButtonClicked.
     */
    private var mainActivityIntent: Intent? = null
    /**
     * Lets postSyncSuccess, when it runs after the user already pressed done, go straight to
     * MainActivity with the runnable attached.
     */
    private var syncDoneButtonClicked = false
    /**
     * Parcelable read from the arguments; launchTutorialIntent uses it to choose the SoloSmart
     * device-information tutorial, and launchDeviceInformationLightBlueTutorial forwards it.
     */
    private var fensalorDeviceData: FensalorDeviceData? = null
    /**
     * Job of the current device-event collector.
     */
    private var deviceEventsJob: Job? = null
        set(value) {
            // Cancelling the previous job on every assignment keeps at most one collector alive,
            // so a second Fensalor sync stops the first sync's progress updates.
            field?.cancel()
            field = value
        }
    /**
     * Always true; passed to TransportStatusReceiver.isMeterAvailable as its
     * peripheral-availability argument.
     */
    private val blePeripheralAvailable = true

    /**
     * Registered as a property initializer so the launcher exists before the fragment is created,
     * as the Activity Result API requires; used for Fensalor tutorials launched through the
     * generic contract.
     */
    private val genericTutorialResult = registerForActivityResult(
        GenericFensalorTutorialActivityResultContract
    ) { result ->
        if (result!!) {
            activity?.setResult(Activity.RESULT_OK)
        } else {
            activity?.setResult(Activity.RESULT_CANCELED)
        }
        // Every generic tutorial result ends the host activity, so nothing after a Fensalor
        // tutorial goes back through syncDevice.
        finish()
    }

    /**
     * Reacts to the in-app start-sync broadcast, which can arrive while a tutorial covers this
     * fragment because the receivers stay registered after onStop.
     */
    private val startSyncReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Setting the flag before syncDevice makes that call skip the video tutorial and the
            // already-paired BLE check, and take the tutorial route when the meter is not
            // available.
            syncReceived = true
            syncDevice(mType)
        }
    }

    /**
     * Only records that a background BLE sync began; the completion receiver clears the flag
     * again.
     */
    private val syncStartedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            bleMeterBackgroundSyncInProgress = true
        }
    }

    /**
     * Receives both the sync-complete and the sync-error broadcasts; the action string tells them
     * apart only for success logging and the readings alert.
     */
    private val syncCompletedReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "garvelin_action_sync_complete") {
                EventLogging.logDeviceSyncSuccessIfApplicable(mType)
            }
            // The extra names the activity that started the sync; only LightBlueTutorialActivity
            // gets the extra tutorial clean-up below.
            val callerClass = intent.getSerializableExtra("callerClass") as Class<Activity?>?
            if (callerClass != null && callerClass == LightBlueTutorialActivity::class.java) {
                logger.e(
                    Logging.Tags.MIDS,
                    "::bleDebug::hit SyncFragment.onReceive(), LightBlueTutorial active, SP : " + AppPreferences.isLightBlueTutorialActive(
                        context
                    )
                        .toString()
                )
                // Clears the stored "LightBlue tutorial active" flag for both outcomes, but the
                // readings alert is checked only after a successful sync.
                AppPreferences.setLightBlueTutorialActive(context, false)
                if (intent.action == "garvelin_action_sync_complete") {
                    // Uses the live MainActivity instance as context when one is initialized,
                    // otherwise the receiver's context.
                    AlertManager.checkAndShowReadingsAlert(
                        if (MainActivity.isInstanceInitialized()) MainActivity.instance else context
                    )
                }
            }
            // Both outcomes close the meter sync dialog and reset the background-sync flags, so
            // onResume no longer shows the dialog.
            closeMeterSyncDialog()
            bleMeterBackgroundSyncInProgress = false
            showMeterSyncDialogOnResume = false
            // A missing extra counts as a background sync; when foregroundSync is true the
            // receiver does nothing more.
            if (!intent.getBooleanExtra("foregroundSync", false)) {
                // Results are read from BleSyncService. Meter parameters become a
                // MeterSyncFinishedRunnable and pen parameters a PenSyncFinishedRunnable; any
                // other parameter type is ignored.
                val syncParameters = BleSyncService.getDeviceSyncParameters()
                if (syncParameters != null) {
                    if (syncParameters is MeterSyncParameters) {
                        postSyncSuccess(
                            MeterSyncFinishedRunnable(
                                mType, syncParameters,
                                sIsBleSync, batteryVoltage, lowBatteryWarningLevel
                            )
                        )
                    } else if (syncParameters is PenSyncParameters) {
                        postSyncSuccess(
                            PenSyncFinishedRunnable(
                                mType,
                                sIsBleSync, syncParameters
                            )
                        )
                    }
                } else {
                    // With no parameters the sync is treated as failed even for the complete
                    // action; the error extra is used when present, otherwise a generic
                    // BluetoothDeviceException is reported through onSyncError.
                    val exception = intent.getSerializableExtra("meter_sync_error") as MeterSyncException?

                    onSyncError(exception ?: BluetoothDeviceException())
                }
            }
        }
    }

    /**
     * Picks the variant for device types with several variants before launching the LightBlue
     * tutorial. A valid fragment-level selection is used directly; otherwise the stored selection
     * for this device and guid is looked up, and NONE means the user is asked in a dialog.
     */
    private fun checkSelectedDeviceType(
        deviceType: SyncDeviceType,
        guid: String?,
        showLastScreenOnly: Boolean,
        showDeviceNotReadyScreenOnly: Boolean,
    ) {
        if (!SelectedDeviceTypeUtil.isSelectedTypeValid(mSelectedDeviceType)) {
            val selectedDeviceType = SelectedDeviceTypeUtil.getSelectedDeviceType(
                requireContext(), deviceType, guid
            )
            when (selectedDeviceType) {
                SelectedDeviceType.NONE -> showSelectDeviceTypeDialog(
                    deviceType, guid,
                    showLastScreenOnly, showDeviceNotReadyScreenOnly
                )

                else -> launchLightBlueTutorial(
                    deviceType, guid, showLastScreenOnly, showDeviceNotReadyScreenOnly,
                    selectedDeviceType
                )
            }
        } else {
            launchLightBlueTutorial(
                deviceType, guid, showLastScreenOnly, showDeviceNotReadyScreenOnly,
                mSelectedDeviceType
            )
        }
    }

    /**
     * Every "leave this screen" path funnels here; nothing happens when syncActivity is null.
     */
    private fun finish() {
        syncActivity?.finish()
    }

    /**
     * Decides what a BLE sync press does; the first matching branch wins: LightBlue tutorial,
     * auto-set-meter-time page, Aviva Expert handling, video tutorial, then a direct sync.
     */
    private fun handleBLESyncClick(deviceType: SyncDeviceType) {
        if (deviceType.isLightBlueTutorial) {
            // showLastScreenOnly is the inverse of the tutorial preference, so a user who turned
            // tutorials off sees only the last screen.
            launchTutorialIntent(
                deviceType, mGuid,
                !AppPreferences.doShowTutorialForDevice(syncActivity, mType), false
            )
        } else if (SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(
                requireContext(),
                deviceType
            )
        ) {
            // Request code 25, like the video tutorial's 24 below, returns to onActivityResult,
            // where OK reruns syncDevice and CANCELED finishes the host.
            logger.d("Starting video tutorial activity")
            val intent = Intent(syncActivity, LogbookReadyToSyncActivity::class.java)
            intent.putExtra("called_from_home_fragment", true)
            intent.putExtra("sync_device_type", deviceType)
            startActivityForResult(intent, 25)
        } else if (deviceType == SyncDeviceType.ACCU_CHEK_AVIVA_EXPERT && !syncReceived) {
            // The Aviva Expert tutorial only runs while the tutorial preference is on;
            // syncReceived being false was already checked.
            if (AppPreferences.doShowTutorialForDevice(syncActivity, mType)) {
                logger.d("Launching BLE Aviva Expert Tutorial.")
                launchTutorialIntent(
                    deviceType, mGuid,
                    !AppPreferences.doShowTutorialForDevice(syncActivity, mType), false
                )
            } else {
                // With a stored Bluetooth address the sync waits for the adapter to be on and is
                // marked as BLE; without one, sync starts without the check and sIsBleSync stays
                // false.
                if (AppPreferences.getBluetoothAddress(syncActivity) != null) {
                    if (isBluetoothOn) {
                        startSync()
                        sIsBleSync = true
                    }
                } else {
                    startSync()
                }
            }
        } else if (!AppPreferences.isDontShowThisMessageAgainVideoTutorial(syncActivity) && !syncReceived) {
            // The video tutorial is skipped when its "don't show again" preference is set or the
            // call came from a start-sync broadcast.
            logger.d("Starting video tutorial activity")
            val intent = Intent(syncActivity, LogbookReadyToSyncActivity::class.java)
            intent.putExtra("called_from_home_fragment", true)
            intent.putExtra("sync_device_type", deviceType)
            startActivityForResult(intent, 24)
        } else {
            logger.d("Attempting connection to BLE")
            // isBluetoothOn asks the user to enable Bluetooth when it is off, and nothing else
            // happens here; onActivityResult reruns syncDevice on an OK REQUEST_ENABLE_BT result.
            if (isBluetoothOn) {
                startSync()
                sIsBleSync = true
            }
        }
    }

    /**
     * Chooses the first screen for a device; the order matters because a device can match several
     * checks: CareLink/MiniMed, USB, Bluetooth, MSC user, paired MeterSync Blue, then the default
     * tutorial.
     */
    private fun handleGetStartedScreenTutorial(deviceType: SyncDeviceType) {
        if (deviceType == SyncDeviceType.CARELINK || deviceType == SyncDeviceType.MINIMED_CONNECT) {
            // The CareLink screen returns with REQUEST_CARELINK, and onActivityResult finishes on
            // any result code.
            val intent = Intent(syncActivity, LogbookCarelinkActivity::class.java)
            startActivityForResult(intent, IntentConstants.REQUEST_CARELINK)
        } else if (deviceType.doesUseUSB(requireContext(), mGuid ?: "")) {
            // USB devices with the tutorial preference on get the MSB main tutorial; otherwise
            // launchTutorialIntentOrFinish chooses the tutorial length.
            if (AppPreferences.doShowTutorialForDevice(syncActivity, deviceType)) {
                startMainTutorialActivity()
            } else {
                launchTutorialIntentOrFinish(deviceType)
            }
        } else if (deviceType.doesUseBluetooth(requireContext(), mGuid ?: "")) {
            launchTutorialIntentOrFinish(deviceType)
        } else if (AppPreferences.checkUser(syncActivity, BlePairingUtility::isMscUser)) {
            startMainTutorialActivity()
        } else if (isMeterSyncBluePaired) {
            handleBLESyncClick(deviceType)
        } else {
            launchTutorialIntentOrFinish(deviceType)
        }
    }

    /**
     * Reading this property has a side effect: when Bluetooth is off or there is no adapter, it
     * asks the user to enable Bluetooth before returning false.
     */
    @get:SuppressLint("NewApi")
    private val isBluetoothOn: Boolean
        get() {
            // The !! throws if the fragment is not attached to a SyncActivity yet.
            val bluetoothManager = syncActivity!!.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter = bluetoothManager.adapter
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                return true
            }
            if (syncActivity != null) {
                PermissionsUtil.requestEnableBluetooth(syncActivity!!)
            }
            return false
        }

    /**
     * Also counts the meter as available while its tutorial is still to be shown and the call is
     * not broadcast-triggered, which sends syncDevice down the available branch where the tutorial
     * gets launched.
     */
    private fun isMeterAvailable(meterPreference: SyncDeviceType): Boolean {
        return TransportStatusReceiver.getInstance(
        ).isMeterAvailable(meterPreference, activity, blePeripheralAvailable)
                || (AppPreferences.doShowTutorialForDevice(syncActivity, mType) && !syncReceived)
    }

    /**
     * A MeterSync Blue pairing is assumed whenever any Bluetooth address is stored in preferences.
     */
    private val isMeterSyncBluePaired: Boolean
        get() = AppPreferences.getBluetoothAddress(syncActivity) != null

    /**
     * Contour Next One needs a transport choice: the transfer type stored for the guid maps BLE to
     * the BT variant and USB to the USB variant, and any other stored type throws
     * IllegalStateException.
     */
    private fun launchContourNextOneTutorial(guid: String?, intent: Intent) {
        var dialogWillShow = false
        if (guid != null) {
            val transmissionMethod: FensalorConnectionType? =
                AppPreferences.getMultiDeviceTransferType(requireContext(), guid)
            if (transmissionMethod != null) {
                val deviceType = when (transmissionMethod) {
                    FensalorConnectionType.BLE -> SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE_BT
                    FensalorConnectionType.USB -> SyncDeviceType.ASCENSIA_CONTOUR_NEXT_ONE
                    else -> throw IllegalStateException("Current transfer method $transmissionMethod not supported for CNO")
                }
                // Launched through the generic contract, so the host activity finishes when this
                // tutorial returns.
                genericTutorialResult.launch(
                    GenericFensalorTutorialActivityResultContract.GenericFensalorTutorialActivityResultContractInput(
                        deviceType, guid, intent
                    )
                )
                // dialogWillShow starts false, so this makes it true and the transport dialog
                // below is skipped.
                dialogWillShow = !dialogWillShow
            }
        }
        if (!dialogWillShow) {
            // With no guid, or no stored transfer type, the user picks a transport; the callback
            // re-enters with the selected guid, and the dialog appears again until a type is
            // stored for that guid.
            val dialog = AscensiaTransportTypeDialog(guid) { selectedGuid, _ ->
                launchContourNextOneTutorial(selectedGuid, intent)
            }
            dialog.isCancelable = true
            dialog.show(childFragmentManager, "ASCENSIA_DIALOG")
        }
    }

    /**
     * Builds the device-information variant of the LightBlue tutorial, which takes remove-device,
     * insulin-selection and clock-validation flags, and also forwards fensalorDeviceData.
     */
    private fun launchDeviceInformationLightBlueTutorial(
        syncDeviceType: SyncDeviceType, guid: String?,
        showLastScreenOnly: Boolean,
        showRemoveDevice: Boolean, showInsulinSelection: Boolean, showValidateClock: Boolean
    ) {
        val intent = Intent(syncActivity, LogbookLightBlueTutorialActivity::class.java)
        intent.putExtra("notificationClass", MainActivity::class.java)
        intent.putExtra("skin", skin)
        val arguments = arguments
        if (arguments != null) {
            // The arguments are copied in before the tutorial extra, and startTutorialForResult
            // writes sync_device_type, guid and selectedDeviceType last, so those three values
            // override any copies in the arguments.
            intent.putExtras(arguments)
        }
        var syncTutorial: SyncTutorial?
        try {
            syncTutorial = SyncTutorialFactory.buildTutorial(
                syncDeviceType, requireContext(),
                showLastScreenOnly, showRemoveDevice,
                showInsulinSelection, showValidateClock
            )
        } catch (e: MeterNotSupportedException) {
            // An unsupported meter does not abort the launch; the tutorial starts with a null
            // tutorial extra.
            e.printStackTrace()
            syncTutorial = null
        }
        intent.putExtra("tutorial", syncTutorial)
        intent.putExtra("fensalorDeviceData", fensalorDeviceData)
        startTutorialForResult(intent, syncDeviceType, guid)
    }

    /**
     * Fensalor devices use the generic tutorial through the result contract, and Contour Next One
     * first resolves its transport. Other devices get the LightBlue tutorial built for the chosen
     * variant, returning through REQUEST_SYNC_TUTORIAL.
     */
    private fun launchLightBlueTutorial(
        deviceType: SyncDeviceType, guid: String?,
        showLastScreenOnly: Boolean, showDeviceNotReadyScreenOnly: Boolean,
        selectedDeviceType: SelectedDeviceType?
    ) {
        if (deviceType.isFensalorDevice) {
            val intent = Intent(syncActivity, GenericFensalorTutorialActivity::class.java)
            // runIfRedesign sets the redesign skin only when the redesign applies; otherwise the
            // generic activity gets no skin extra.
            runIfRedesign {
                intent.putExtra("skin", RedesignSkin)
            }
            if (deviceType.isContourNextOne()) {
                launchContourNextOneTutorial(guid, intent)
            } else {
                genericTutorialResult.launch(
                    GenericFensalorTutorialActivityResultContract.GenericFensalorTutorialActivityResultContractInput(
                        deviceType, guid, intent
                    )
                )
            }
        } else {
            val intent = Intent(syncActivity, LogbookLightBlueTutorialActivity::class.java)
            intent.putExtra("notificationClass", MainActivity::class.java)
            // Unlike the Fensalor branch, this forwards the fragment's own skin, which
            // startTutorialForResult may then replace with the redesign skin.
            intent.putExtra("skin", skin)
            val arguments = arguments
            if (arguments != null) {
                intent.putExtras(arguments)
            }
            var syncTutorial: SyncTutorial?
            try {
                // selectedDeviceType only shapes the built tutorial; the selectedDeviceType extra
                // is still taken from mSelectedDeviceType in startTutorialForResult.
                syncTutorial = SyncTutorialFactory.buildTutorial(
                    deviceType, showLastScreenOnly,
                    showDeviceNotReadyScreenOnly, requireContext(),
                    selectedDeviceType
                )
            } catch (e: MeterNotSupportedException) {
                e.printStackTrace()
                syncTutorial = null
            }
            intent.putExtra("tutorial", syncTutorial)
            startTutorialForResult(intent, deviceType, guid)
        }
    }

    /**
     * Chooses one of three tutorial families from flags on the device type: LightBlue (with
     * variant and SoloSmart handling), Fensalor, or the classic SyncTutorialActivity. All of them
     * return through REQUEST_SYNC_TUTORIAL or the generic contract.
     */
    private fun launchTutorialIntent(
        deviceType: SyncDeviceType, guid: String?,
        showLastScreenOnly: Boolean, showDeviceNotReadyScreenOnly: Boolean = false
    ) {
        var intent: Intent
        var syncTutorial: SyncTutorial? = null
        if (deviceType.isLightBlueTutorial) {
            // Devices with several variants go through variant selection, which handles the launch
            // itself, so this call stops here.
            if (deviceType.hasMultipleDeviceType()) {
                checkSelectedDeviceType(
                    deviceType, guid, showLastScreenOnly,
                    showDeviceNotReadyScreenOnly
                )
                return
            }
            // SoloSmart: show the device information tutorial when the pen is already known.
            if (deviceType == SyncDeviceType.SANOFI_SOLOSMART && fensalorDeviceData != null) {
                // Cached insulin selections keyed by guid; a pen counts as known when it reports a
                // pen type or its guid has a cached entry.
                val penPodsPaired: Map<String, String?> = AppPreferences.getSoloSmartInsulinSelectionCache(
                    context
                )
                fensalorDeviceData?.apply {
                    if (penType != null || penPodsPaired[this.guid] != null) {
                        // The remove-device, insulin-selection and clock-validation flags come
                        // from fensalorDeviceData, and showLastScreenOnly is forced to true for
                        // this screen.
                        launchDeviceInformationLightBlueTutorial(
                            deviceType, guid, true, showRemoveDevice,
                            showInsulinSelection, showValidateClock
                        )
                        // Labelled return leaves launchTutorialIntent itself, not just the apply
                        // block, so the plain LightBlue launch below is skipped.
                        return@launchTutorialIntent
                    }
                }
            }
            launchLightBlueTutorial(
                deviceType, guid, showLastScreenOnly,
                showDeviceNotReadyScreenOnly, null
            )
            return
        } else if (deviceType.isFensalorTutorial) {
            // The Fensalor tutorial always gets the redesign skin and is built without a variant;
            // an unsupported meter leaves the tutorial extra null.
            intent = Intent(syncActivity, LogbookFensalorTutorialActivity::class.java)
            intent.putExtra("notificationClass", MainActivity::class.java)

            intent.putExtra("skin", RedesignSkin)
            val arguments = arguments

            if (arguments != null) {
                intent.putExtras(arguments)
            }

            try {
                syncTutorial = SyncTutorialFactory.buildTutorial(
                    deviceType, showLastScreenOnly,
                    showDeviceNotReadyScreenOnly, requireContext(),
                    null
                )
            } catch (e: MeterNotSupportedException) {
                e.printStackTrace()
            }

            intent.putExtra("tutorial", syncTutorial)
        } else {
            // The classic tutorial; unsupported meter or transport errors are logged to crash
            // reporting and the activity still launches with a null tutorial.
            intent = Intent(syncActivity, SyncTutorialActivity::class.java)
            try {
                syncTutorial = SyncTutorialFactory.buildTutorial(
                    deviceType, showLastScreenOnly,
                    requireContext()
                )
            } catch (e: MeterNotSupportedException) {
                e.printStackTrace()
                EventLogging.logCrashlyticsException(e)
            } catch (e: TransportNotSupportedException) {
                e.printStackTrace()
                EventLogging.logCrashlyticsException(e)
            }
            intent.putExtra("tutorial", syncTutorial)
        }
        // Only the Fensalor and classic branches reach this line; the LightBlue branch has already
        // returned.
        startTutorialForResult(intent, deviceType, guid)
    }

    /**
     * With tutorials turned off, non-Bluetooth devices show only the last tutorial screen;
     * Bluetooth devices, or users with tutorials on, get the full tutorial.
     */
    private fun launchTutorialIntentOrFinish(deviceType: SyncDeviceType) {
        if (!AppPreferences.doShowTutorialForDevice(syncActivity, mType)) {
            if (!deviceType.doesUseBluetooth(
                    requireContext(),
                    mGuid ?: ""
                )
            ) {
                launchTutorialIntent(deviceType, mGuid, true)
                return
            }
        }
        launchTutorialIntent(deviceType, mGuid, false)
    }

    /**
     * Reads every argument into fields, then starts the flow with syncDevice; this is the only
     * entry point that does not need a broadcast or a result.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The cast throws if the host is not a SyncActivity; a null activity stays null and the
        // action bar step is skipped.
        syncActivity = activity as SyncActivity?
        if (syncActivity != null) {
            val actionBar = syncActivity!!.supportActionBar
            actionBar?.hide()
        }
        // Non-null cast, so a missing sync_device_type argument throws here.
        this.mType = arguments?.getSerializable("sync_device_type") as SyncDeviceType
        this.mSelectedDeviceType = arguments?.let {
            // API 33 and above use the typed getter; older versions use a safe cast. A missing or
            // mistyped value becomes SelectedDeviceType.NONE, which checkSelectedDeviceType treats
            // as "ask or look up".
            if (Build.VERSION.SDK_INT >= 33) {
                it.getSerializable("selectedDeviceType", SelectedDeviceType::class.java)
            } else {
                it.getSerializable("selectedDeviceType") as? SelectedDeviceType
            }
        } ?: SelectedDeviceType.NONE
        this.mGuid = arguments?.getString("guid")
        // A safe cast, so a missing skin leaves the field null instead of throwing.
        this.skin = arguments?.getSerializable("skin") as? Skin
        this.fensalorDeviceData = arguments?.getParcelable("fensalorDeviceData")
        // syncDevice reads mType, mGuid, mSelectedDeviceType, skin and fensalorDeviceData, so it
        // must run after all of them are read from the arguments.
        syncDevice(mType)
    }

    /**
     * Dispatches tutorial, video, Bluetooth, CareLink and MSB/MSC results; result codes not listed
     * leave the fragment as it is.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == IntentConstants.REQUEST_SYNC_TUTORIAL) {
            if (resultCode == Activity.RESULT_OK) {
                // Remembers in the base class that the tutorial was seen before the next step is
                // chosen.
                viewedSyncTutorials = true

                // Devices that are neither BLE meters nor Fensalor tutorials sync right after the
                // tutorial. BLE or Fensalor devices with a background sync running defer the
                // progress dialog to onResume, and the rest set a result and finish.
                if (!mType.isBleMeter && !mType.isFensalorTutorial) {
                    startSync()
                } else if (bleMeterBackgroundSyncInProgress) {
                    showMeterSyncDialogOnResume = true
                } else {
                    // NFC devices with the generic tutorial report RESULT_OK; every other device
                    // sends the host back home with RESULT_GO_TO_HOME.
                    activity?.setResult(if (mType.usesNfc() && mType.isGenericTutorial) Activity.RESULT_OK else IntentConstants.RESULT_GO_TO_HOME)
                    finish()
                }
            } else if (resultCode == IntentConstants.RESULT_SHOW_TUTORIAL) {
                // The tutorial asked to be shown again, in full this time.
                launchTutorialIntent(mType, mGuid, false)
            } else if (resultCode == IntentConstants.RESULT_START_NEW_TUTORIAL && data != null) {
                // Forwards the tutorial's data to the host under result code 25, then closes.
                activity?.setResult(25, data)
                finish()
            } else if (resultCode == Activity.RESULT_CANCELED) {
                activity?.setResult(Activity.RESULT_CANCELED)
                finish()
            }
        } else if ((requestCode == 25 || requestCode == 24)
            && resultCode == Activity.RESULT_OK
        ) {
            // Request code 24 is also used by startMainTutorialActivity, so an OK from the MSB
            // tutorial reruns syncDevice too.
            syncDevice(mType)
        } else if ((requestCode == 25 || requestCode == 24)
            && resultCode == Activity.RESULT_CANCELED
        ) {
            finish()
        } else if (requestCode == IntentConstants.REQUEST_ENABLE_BT) {
            // A refused Bluetooth request leaves the screen as it is, with no retry.
            if (resultCode == Activity.RESULT_OK) {
                syncDevice(mType)
            }
        } else if (requestCode == IntentConstants.REQUEST_CARELINK) {
            finish()
        } else if (requestCode == IntentConstants.REQUEST_MSB_VS_MSC) {
            // MSB sends the user to the main tutorial, MSC to the ready-to-sync screen, and cancel
            // finishes; other codes do nothing.
            when (resultCode) {
                IntentConstants.RESULT_MSB -> {
                    startMainTutorialActivity()
                }

                IntentConstants.RESULT_MSC -> {
                    val intent = Intent(syncActivity, LogbookReadyToSyncActivity::class.java)
                    intent.putExtra("called_from_home_fragment", true)
                    intent.putExtra("sync_device_type", mType)
                    // override_dont_show_video makes the ready-to-sync screen ignore the "don't
                    // show again" preference; its result comes back as REQUEST_MSC_SYNC.
                    intent.putExtra("override_dont_show_video", true)
                    startActivityForResult(intent, IntentConstants.REQUEST_MSC_SYNC)
                }

                Activity.RESULT_CANCELED -> {
                    finish()
                }
            }
        } else if (requestCode == IntentConstants.REQUEST_MSC_SYNC) {
            if (resultCode == Activity.RESULT_OK) {
                // OK from the MSC path starts the sync directly; any other result closes the
                // screen.
                startSync()
            } else {
                finish()
            }
        }
    }

    override fun onCancelSync() {
        // Only an in-flight Fensalor USB request is aborted. The request is cleared, so a second
        // cancel does nothing.
        fensalorAddUsbDeviceRequest?.let {
            // The abort targets the device built from the stored request, so it reaches the same
            // guid that startFensalorEngineSync added.
            fensalorDeviceManager.deviceOperation(
                FensalorDeviceOperationRequest.AbortSyncDevice(
                    it.toDevice()
                )
            )
            fensalorAddUsbDeviceRequest = null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflated without a parent, so the root's layout params come from the fragment container
        // only; the handler binds to the thread running onCreateView, which is the main thread.
        val view: View = inflater.inflate(R.layout.fragment_sync, null)
        handler = Handler()
        return view
    }

    override fun onDetach() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException; it is
        // logged as a warning and detaching continues.
        try {
            syncActivity?.unregisterReceiver(startSyncReceiver)
            syncActivity?.unregisterReceiver(syncStartedReceiver)
            syncActivity?.unregisterReceiver(syncCompletedReceiver)
        } catch (e: IllegalArgumentException) {
            logger.w("Start sync receiver not registered")
        }
        // Cleared even when unregistering failed, so the next onStart registers the receivers
        // again.
        receiversRegistered = false
        super.onDetach()
    }

    override fun onResume() {
        super.onResume()
        // The process-wide flag is consumed once; marking syncReceived makes this syncDevice call
        // behave like one triggered by the start-sync broadcast.
        if (startSyncAutomatically) {
            startSyncAutomatically = false
            syncReceived = true
            syncDevice(mType)
        }
        // Shows the dialog that onActivityResult deferred, but only while the background sync is
        // still running.
        if (bleMeterBackgroundSyncInProgress && showMeterSyncDialogOnResume) {
            showMeterSyncDialogOnResume = false
            showMeterSyncDialog(mType)
        }
    }

    override fun onStart() {
        super.onStart()
        // Registered once, and kept while stopped: tutorials opened on top broadcast the sync start.
        if (receiversRegistered) return
        receiversRegistered = true
        // Register to receive sync messages
        val filter = IntentFilter()
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from inside this app reach these
        // receivers.
        filter.addAction("garvelin_action_start_sync")
        ContextCompat.registerReceiver(
            requireContext(),
            startSyncReceiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val startFilter = IntentFilter()
        startFilter.addAction("garvelin_action_sync_started")
        ContextCompat.registerReceiver(
            requireContext(),
            syncStartedReceiver,
            startFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        val syncFilter = IntentFilter()
        syncFilter.addAction("garvelin_action_sync_complete")
        // Both terminal outcomes go to one receiver, which closes the dialog and resets the
        // background-sync flags.
        syncFilter.addAction("garvelin_action_sync_error")
        ContextCompat.registerReceiver(
            requireContext(),
            syncCompletedReceiver,
            syncFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * syncFailed is not used here; every cancel clears the BLE flag, drops the one-shot logging
     * parameters and closes the host activity.
     */
    override fun onSyncCanceled(syncFailed: Boolean) {
        sIsBleSync = false
        EventLogging.popOneShotParameter(EventLoggingConstants.EventProperty.BACKGROUND_SYNC)
        EventLogging.popOneShotParameter(EventLoggingConstants.EventProperty.SOURCE)
        finish()
    }

    /**
     * The lock only covers cache invalidation and posting to the UI thread; the dispatch below
     * runs later on the UI thread, outside the lock.
     */
    @Synchronized
    override fun onSyncCompleted(syncParameters: DeviceSyncParameters?, batteryVoltage: Int?) {
        // Stats caches are dropped before any result is posted, so screens opened afterwards read
        // fresh data.
        StatsDataSource.invalidateCaches()
        if (syncActivity != null) {
            syncActivity!!.runOnUiThread {
                when (syncParameters) {
                    is InsuletSyncParameters -> {
                        // Insulet results are posted with 0 as the runnable's last argument.
                        postSyncSuccess(PumpSyncFinishedRunnable(mType, syncParameters as InsuletSyncParameters, 0))
                    }

                    is MedtronicSyncParameters -> {
                        // Medtronic results are not posted as a success here; the transferred file
                        // and history page numbers are uploaded, and carelinkUploadListener only
                        // shows a toast.
                        GKPostCarelinkFileTask(syncActivity!!).execute(
                            carelinkUploadListener, syncParameters.transferredFile,
                            syncParameters.serialNumber, syncParameters.lastHistoryPageNumber,
                            syncParameters.lastGlucoseHistoryPageNumber
                        )
                    }

                    is CgmSyncParameters -> {
                        postSyncSuccess(CgmSyncFinishedRunnable(mType, syncParameters as CgmSyncParameters))
                    }

                    is MeterSyncParameters -> {
                        postSyncSuccess(
                            MeterSyncFinishedRunnable(
                                mType, syncParameters,
                                sIsBleSync, batteryVoltage, lowBatteryWarningLevel
                            )
                        )
                    }
                }
                // Reset for every parameter type, null included, but only when syncActivity is
                // set; pen parameters are not handled in this method.
                sIsBleSync = false
            }
        }
    }

    /**
     * If no successful sync has built the intent yet, a fallback intent without a runnable is
     * used; because syncDoneButtonClicked is set, a success that arrives later calls this again
     * with the runnable attached.
     */
    override fun onSyncDoneButtonClicked() {
        if (mainActivityIntent == null) {
            mainActivityIntent = Intent(syncActivity, MainActivity::class.java)
            mainActivityIntent!!.putExtra("startFragment", "Home")
            // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity and removes the activities
            // above it instead of stacking a new one.
            mainActivityIntent!!.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        syncDoneButtonClicked = true
        val intent = mainActivityIntent
        if (intent != null) {
            syncActivity?.startActivity(intent)
        }
        finish()
    }

    override fun onSyncError(meterSyncException: MeterSyncException) {
        // Example: errors at 0 ms and 2000 ms show only the first; one at 3500 ms shows, because
        // skipped errors do not move the timestamp.
        if (mLastSyncErrorTimestamp != -1L
            // Ignore an error that follows the previous one within three seconds
            && System.currentTimeMillis() - mLastSyncErrorTimestamp < 3000L
        ) {
            return
        }
        // Omnipod errors are checked before the BLE flag, so they always get the retry dialog,
        // whose retry runs syncDevice again.
        if (mType == SyncDeviceType.INSULET_OMNIPOD) {
            // Dialogs are posted through the handler so they are built on the main thread, and
            // skipped if the host is already finishing.
            handler?.post {
                if (syncActivity != null && !syncActivity!!.isFinishing) {
                    val dialog = OmnipodErrorDialog(syncActivity)
                    dialog.setRetryButtonOnClickListener {
                        dialog.dismiss()
                        syncDevice(mType)
                    }
                    dialog.show()
                }
            }
        } else if (sIsBleSync) {
            logger.d("BLE sync exception")
            // A Bluetooth communication failure gets a "not connected" dialog; OK closes the
            // screen, while help opens the MSB help screen and leaves the host open.
            if (meterSyncException is BluetoothDeviceException) {
                logger.d("BLE communication exception")
                handler?.post {
                    if (syncActivity != null && !syncActivity!!.isFinishing) {
                        AlertDialog.Builder(syncActivity!!).setTitle(R.string.not_connected)
                            .setMessage(R.string.we_could_not_connect_ble)
                            .setPositiveButton(R.string.ok) { _, _ -> finish() }
                            .setNegativeButton(R.string.help) { _, _ ->
                                startActivity(Intent(syncActivity, MsbTutorialHelpActivity::class.java))
                            }
                            .show()
                    }
                }
            } else {
                logger.d("Meter exception")
                val msg: String
                // Parsed as (not Nipro and not Freestyle) or incompatible units. Example: a
                // Freestyle parser error with INCOMPATIBLE_UNITS uses the exception's own text,
                // and any other Freestyle error gets the shared string with "Freestyle" filled in.
                msg = if (!SyncDeviceType.isNipro(mType) && !SyncDeviceType.isFreestyle(mType) ||
                    (meterSyncException is MeterParserException && meterSyncException.getMeterError() == SyncDeviceError.INCOMPATIBLE_UNITS)
                ) {
                    meterSyncException.getLocalizedString(
                        requireContext(),
                        meterSyncManager
                    )
                } else {
                    String.format(
                        getString(R.string.sync_error_freestyle_nipro),
                        if (SyncDeviceType.isNipro(mType)) "Nipro" else "Freestyle"
                    )
                }
                handler?.post {
                    if (syncActivity != null && !syncActivity!!.isFinishing) {
                        AlertDialog.Builder(syncActivity!!).setTitle(R.string.sync_error_title)
                            .setMessage(msg)
                            .setPositiveButton(R.string.ok) { _, _ -> finish() }
                            .setNegativeButton(R.string.view_help) { _, _ ->
                                val uri = Uri.parse(getString(mType.supportUrlRes))
                                startActivity(Intent(Intent.ACTION_VIEW, uri))
                                finish()
                            }
                            .show()
                    }
                }
            }
        } else {
            // Non-BLE errors go through showError, which adds the low-battery warning, the error
            // image and the tutorial button.
            logger.d("Audio/USB meter exception")
            showError(meterSyncException)
        }
        // Runs for every handled error, including posted dialogs that have not appeared yet, which
        // starts the three-second window from now.
        sIsBleSync = false
        mLastSyncErrorTimestamp = System.currentTimeMillis()
    }

    /**
     * Captures batteryVoltage when the error is reported, then builds the dialog on the UI thread
     * if the activity is still alive.
     */
    override fun showError(meterSyncException: MeterSyncException) {
        val voltage = batteryVoltage
        if (activity != null && !activity!!.isFinishing) {
            activity!!.runOnUiThread { showError(voltage, meterSyncException) }
        }
    }

    /**
     * This fragment always reports a live device sync, not a cached one.
     */
    override fun isCachedDeviceSync(): Boolean {
        return false
    }

    override fun startFensalorEngineSync(fensalorDeviceType: FensalorDeviceType) {
        // Tests get a fixed guid so their events can be matched; otherwise each sync gets a new
        // random guid.
        val guid = if (MockUtil.isRunningTest()) "mock_guid" else UUID.randomUUID().toString()
        val request = FensalorAddUsbDeviceRequest(guid, fensalorDeviceType)
        // Stored so onCancelSync can abort this exact request.
        fensalorAddUsbDeviceRequest = request
        if (meterSyncDialog != null) {
            // Sets the dialog maximum that onProgressUpdate's percentages are measured against;
            // without a dialog open, progress has nothing to show.
            meterSyncDialog!!.setMax(FENSALOR_DEVICE_MAX_PROGRESS)
        }
        // Observation of the guid is started before the manager is asked to add the device.
        observeDeviceEvents(request.guid)
        fensalorDeviceManager.addDevice(request)
    }

    /**
     * The outer coroutine belongs to the view lifecycle, so collection stops when the view is
     * destroyed; viewLifecycleOwner throws if the fragment has no view. Only ProgressUpdate events
     * for the guid are acted on.
     */
    private fun observeDeviceEvents(deviceGuid: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            // The inner job is stored through deviceEventsJob's setter, which cancels any earlier
            // collector first.
            deviceEventsJob = launch {
                GuidFilteredDeviceEvents(fensalorDeviceManager.deviceEvents, deviceGuid).collect { event ->
                    if (event is FensalorDeviceEvent.ProgressUpdate) {
                        onProgressUpdate(event)
                    }
                }
            }
        }
    }

    fun onProgressUpdate(update: FensalorDeviceEvent.ProgressUpdate) {
        // Posted to the UI thread because events arrive from the flow collector. Example: 45
        // percent shows as 45.
        activity?.runOnUiThread {
            // Progress is capped at 99 against the maximum of 100 set in startFensalorEngineSync.
            // A 100 percent update therefore shows as 99, and progress updates alone never fill
            // the dialog.
            meterSyncDialog?.setProgress(min(update.percent.toFloat(), 99f))
        }
    }

    /**
     * Handles a failed upload or USB device error: logs a failed sync with a UsbDeviceException,
     * closes both progress dialogs, ends the sync, then shows a dialog whose close button finishes
     * the host.
     */
    fun onDeviceError(retriesFailed: Boolean) {
        logMeterSyncEvent(
            false,
            null, UsbDeviceException()
        )
        closeSavingDatabaseDialog()
        closeMeterSyncDialog()
        finishSync()
        // retriesFailed chooses the upload-failure message; otherwise the Dexcom sync error string
        // is shown.
        val msg = getString(
            if (retriesFailed) R.string.error_uploading_data else R.string
                .sync_error_dexcom
        )
        showErrorMessageDialog(msg)
    }

    /**
     * Tests only mark the dialog done on the UI thread. A real upload runs only while the meter
     * sync dialog exists; it switches to the saving state and starts the CGM server sync.
     */
    fun onDataUpload() {
        if (MockUtil.isRunningTest()) {
            val syncFragmentActivity: Activity? = activity
            syncFragmentActivity?.runOnUiThread(this::onDataUploadTestUi)
            return
        }

        if (meterSyncDialog != null) {
            onSavingToDatabase()

            val listener: ServerSyncSession.ServerSyncProgressListener = object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) {}
                override fun onComplete() {
                    // Completion goes to the base class's onComplete with null; any server error
                    // ends in onDeviceError with retriesFailed set.
                    this@SyncFragment.onComplete(null)
                }

                override fun onUpdate(current: Int, total: Int) {}
                override fun onError(error: Throwable) {
                    onDeviceError(true)
                }
            }
            // Only the Dexcom G5 and G6 touchscreen receivers are handled; any other device type
            // throws IllegalStateException.
            when (mType) {
                SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER, SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER -> ServerSyncUtility.syncCgms(
                    requireContext(),
                    listener
                )

                else -> throw IllegalStateException("Unhandled!")
            }
        }
    }

    private fun onDataUploadTestUi() {
        if (meterSyncDialog != null) {
            meterSyncDialog!!.syncDone()
        }
    }

    /**
     * Receives the result of the Medtronic file upload started in onSyncCompleted; both outcomes
     * only log and show a toast, without closing the screen.
     */
    private val carelinkUploadListener: ApiListener<String> = object : ApiListener<String>() {
        override fun onPreExecute() {
            // no op
        }

        override fun onSuccess(s: String) {
            logger.e("great success uploading")
            Toast.makeText(syncActivity, "success uplaoding carelink file", Toast.LENGTH_LONG)
                .show()
        }

        override fun onError(e: Throwable?) {
            logger.e("great unsuccess uploading")
            Toast.makeText(syncActivity, "failed uplaoding carelink file", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Companion values are shared by every SyncFragment in the process.
     */
    companion object {
        /**
         * Consumed in onResume, which clears it and starts syncDevice as if a start-sync broadcast
         * had arrived.
         */
        var startSyncAutomatically: Boolean = false
        /**
         * syncDevice runs the BLE pairing check when this is null or an MsbTutorialActivity
         * subclass; it is not reset in this class.
         */
        var automaticSyncOriginClass: Class<out Activity?>? = null

        /**
         * Maximum for the meter sync dialog during Fensalor syncs, so percentages map directly
         * onto it.
         */
        private const val FENSALOR_DEVICE_MAX_PROGRESS = 100f
    }


    /**
     * Records the success and replaces any fallback intent with one carrying the runnable; if done
     * was already pressed, MainActivity opens now, otherwise it opens when done is pressed.
     */
    private fun postSyncSuccess(syncFinishedRunnable: SyncFinishedRunnable?) {
        AppPreferences.recordSyncSuccess(syncActivity)
        AppPreferences.updateAfterSync(syncActivity)
        mainActivityIntent = Intent(syncActivity, MainActivity::class.java)
        mainActivityIntent!!.putExtra("startFragment", "Home")
        mainActivityIntent!!.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        mainActivityIntent!!.putExtra("syncFinishedRunnable", syncFinishedRunnable)
        if (syncDoneButtonClicked) {
            onSyncDoneButtonClicked()
        }
    }

    private fun showError(batteryVoltage: Int?, meterSyncException: MeterSyncException) {
        // A null voltage skips the warning. A reading below lowBatteryWarningLevel shows the
        // warning first, and its OK button finishes the host even though the error dialog below is
        // also shown.
        if (batteryVoltage != null && batteryVoltage < lowBatteryWarningLevel) {
            val builder = AlertDialog.Builder(
                (requireActivity())
            )
            builder.setMessage(R.string.low_battery_warning)
            builder.setNeutralButton(
                R.string.ok
            ) { dialog: DialogInterface?, which: Int -> finish() }
            builder.show()
        }

        val messageImageView = ImageView(activity)
        messageImageView.setImageResource(R.drawable.android_error_msg)
        val builder = AlertDialog.Builder(
            (requireActivity())
        )
        builder.setTitle(R.string.sync_error_title)
        // Html.fromHtml renders markup in the localized error text, and the LinkMovementMethod set
        // below makes its links clickable.
        builder.setMessage(
            Html.fromHtml(
                meterSyncException
                    .getLocalizedString(requireContext(), meterSyncManager)
            )
        )
        if (shouldDisplayMeterErrorImage(meterSyncException)) {
            builder.setView(messageImageView)
        }
        // For BLE syncs the tutorial button opens the MSB help screen and clears the BLE flag;
        // otherwise it turns the device's tutorial preference back on and relaunches the tutorial.
        if (shouldDisplayTutorialsButton(meterSyncException)) {
            builder.setNeutralButton(
                R.string.view_tutorial
            ) { dialog: DialogInterface?, which: Int ->
                if (sIsBleSync) {
                    startActivity(Intent(syncActivity, MsbTutorialHelpActivity::class.java))
                    sIsBleSync = false
                } else {
                    AppPreferences.setTutorialPreference(
                        syncActivity, mType.uniqueName, true
                    )
                    launchTutorialIntent(
                        mType, mGuid,
                        !AppPreferences.doShowTutorialForDevice(syncActivity, mType)
                    )
                }
            }
        }
        // Not cancelable, so the dialog can only be left through a button; close always finishes
        // the host.
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.alert_dialog_close
        ) { dialog: DialogInterface?, which: Int -> finish() }
        // The dialog is only shown while the fragment is added; otherwise the error is silently
        // dropped.
        if (this.isAdded) {
            (builder.show().findViewById<View>(android.R.id.message) as TextView)
                .movementMethod = LinkMovementMethod.getInstance()
        }
    }

    /**
     * Shows an alert dialog with the given error and no retry option.
     *
     * @param msg Error message to display.
     */
    private fun showErrorMessageDialog(msg: String) {
        val builder = AlertDialog.Builder(
            (requireActivity())
        )
        builder.setTitle(R.string.sync_error_title)
        // Legacy HTML mode parses the message the same way as the single-argument fromHtml used in
        // showError.
        builder.setMessage(Html.fromHtml(msg, Html.FROM_HTML_MODE_LEGACY))
        builder.setCancelable(false)
        builder.setPositiveButton(
            R.string.alert_dialog_close
        ) { dialog: DialogInterface?, which: Int -> finish() }
        // As in showError, the dialog only appears while the fragment is added, and links in the
        // message become clickable.
        if (this.isAdded) {
            (builder.show().findViewById<View>(android.R.id.message) as TextView)
                .movementMethod = LinkMovementMethod.getInstance()
        }
    }

    private fun showLifescanConsentDialog() {
        // Any earlier consent dialog with the same tag is dismissed first, so only one is on
        // screen.
        val trans = syncActivity!!.supportFragmentManager.beginTransaction()
        val prev: Fragment? = syncActivity!!.supportFragmentManager.findFragmentByTag(
            "veriodialog"
        )
        if (prev != null) {
            (prev as DialogFragment).dismiss()
        }
        trans.addToBackStack(null)
        val dialog = ShareDataDialogFragment
            .newInstance(MainActivity.ConsentSource.LIFESCAN)
        trans.add(dialog, "veriodialog")
        // commitAllowingStateLoss lets the dialog be added even after the activity has saved its
        // state, where a plain commit would throw.
        trans.commitAllowingStateLoss()
    }

    private fun showNoMeterConnectedDialog() {
        val builder = AlertDialog.Builder(
                syncActivity!!, R.style.AppCompatAlertDialogStyle
        )
        // Not cancelable; OK closes the host activity directly.
        builder.setTitle(R.string.no_meter_found_header).setMessage(R.string.no_meter_found).setCancelable(false)
            .setPositiveButton(
                R.string.ok
            ) { dialog: DialogInterface?, which: Int -> syncActivity!!.finish() }
        builder.show()
    }

    private fun showSelectDeviceTypeDialog(
        syncDeviceType: SyncDeviceType, guid: String?,
        showLastScreenOnly: Boolean, showDeviceNotReadyScreenOnly: Boolean
    ) {
        // Selecting a variant launches the LightBlue tutorial for it; cancelling reports
        // RESULT_CANCELED and closes the host.
        val dialog = SelectDeviceTypeDialog(object : SelectDeviceTypeListener {
            override fun onTypeSelected(selectedDeviceType: SelectedDeviceType) {
                launchLightBlueTutorial(
                    syncDeviceType, guid, showLastScreenOnly,
                    showDeviceNotReadyScreenOnly, selectedDeviceType
                )
            }

            override fun cancel() {
                activity?.setResult(Activity.RESULT_CANCELED)
                finish()
            }
        }, syncDeviceType)
        // The dialog cannot be dismissed without a choice, so the flow always ends in a tutorial
        // or a cancel.
        dialog.isCancelable = false
        val ft = requireActivity().supportFragmentManager.beginTransaction()
        dialog.show(ft, "shineConnexDialog")
    }

    /**
     * Despite the direct-sync branch it is called from, this only opens the tutorial (last screen
     * only) for BLE meters; other device types get nothing.
     */
    private fun startBleMeterSync(deviceType: SyncDeviceType) {
        if (deviceType.isBleMeter) {
            launchTutorialIntent(deviceType, mGuid, true, false)
        }
    }

    private fun startMainTutorialActivity() {
        // Always launches the MSB tutorial for NO_METER with request code 24, so an OK result
        // reruns syncDevice with the fragment's own mType.
        val intent = Intent(syncActivity, LogbookLightBlueTutorialActivity::class.java)
        intent.putExtra("notificationClass", MainActivity::class.java)
        intent.putExtra("skin", RedesignSkin)

        runIfRedesign {
            intent.putExtra("skin", RedesignSkin)
        }
        intent.putExtra("tutorial", SyncTutorialFactory.getMsbTutorial())
        intent.putExtra("sync_device_type", SyncDeviceType.NO_METER)
        startActivityForResult(intent, 24)
    }

    private fun startTutorialForResult(intent: Intent, deviceType: SyncDeviceType, guid: String?) {
        // Adds the fragment's device type, guid and selected variant so the tutorial can report
        // back through REQUEST_SYNC_TUTORIAL.
        intent.putExtra("sync_device_type", deviceType)
        intent.putExtra("guid", guid)
        intent.putExtra("selectedDeviceType", mSelectedDeviceType)
        runIfRedesign {
            intent.putExtra("skin", RedesignSkin)
        }
        startActivityForResult(intent, IntentConstants.REQUEST_SYNC_TUTORIAL)
    }

    /**
     * The main router. It first checks whether the meter is usable (available, Bluetooth or NFC),
     * then branches by transport: Medtronic, Bluetooth, USB or unpaired, and paired MeterSync
     * Blue; an unusable meter gets help or a tutorial.
     */
    private fun syncDevice(deviceType: SyncDeviceType) {
        // NO_METER is reported to crash logging and shown as a dialog that leaves the screen open;
        // the return skips the syncReceived reset at the end.
        if (deviceType === SyncDeviceType.NO_METER) {
            EventLogging.logCrashlyticsException(Exception("SyncDeviceType is NO_METER in syncDevice!"))
            AlertDialog.Builder(
                    syncActivity!!
            )
                .setTitle("Unexpected exception")
                .setMessage("An unexpected exception has occurred! Please contact our support. Which device did you try to sync?")
                .setPositiveButton(R.string.ok, null).show()
            return
        }
        // Cleared before routing; only the Bluetooth sync paths in handleBLESyncClick set it
        // again.
        sIsBleSync = false
        if (isMeterAvailable(deviceType)
            || deviceType.doesUseBluetooth(requireContext(), mGuid ?: "")
            || deviceType.usesNfc()
        ) {
            logger.d("Meter available")
            if (deviceType.transportType === TransportType.MEDTRONIC) {
                handleGetStartedScreenTutorial(deviceType)
            } else if (deviceType.doesUseBluetooth(
                    requireContext(),
                    mGuid ?: ""
                )
            ) {
                logger.d("BLE meter available")
                // Example: a broadcast-triggered call with no origin class skips the pairing check
                // and goes straight to startBleMeterSync.
                if (!syncReceived || automaticSyncOriginClass != null) {
                    val originClass = automaticSyncOriginClass
                    if (originClass == null || MsbTutorialActivity::class.java.isAssignableFrom(
                            originClass
                        )
                    ) {
                        // Parsed as (Accu-Chek family and an Accu-Chek pairing exists) or this
                        // device is paired as a multi-BLE device.
                        if ((deviceType == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT || deviceType == SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT || deviceType == SyncDeviceType.ACCU_CHEK_GUIDE || deviceType == SyncDeviceType.ACCU_CHEK_GUIDE_ME || deviceType == SyncDeviceType.ACCU_CHEK_INSTANT) && BlePairingUtility.isAccuChekPaired(
                                syncActivity
                            ) || BlePairingUtility.isMultiBleCapableDevicePaired(
                                syncActivity, deviceType
                            )
                        ) {
                            // Already paired: sync directly below.
                        } else {
                            logger.d("Launching Roche tutorial")
                            launchTutorialIntent(
                                deviceType, mGuid,
                                !AppPreferences.doShowTutorialForDevice(syncActivity, mType)
                            )
                            // Cleared before the early return because the reset at the end of this
                            // method is skipped.
                            syncReceived = false
                            return
                        }
                    }
                }
                logger.d("Starting $deviceType sync")
                // Reached when the device is already paired or the pairing check does not apply.
                startBleMeterSync(deviceType)
            } else if (deviceType.doesUseUSB(
                    requireContext(),
                    mGuid ?: ""
                ) || !isMeterSyncBluePaired
            ) {
                // NFC devices always go to their tutorial, whichever transports are currently
                // available.
                if (deviceType.usesNfc()) {
                    logger.d("Launching tutorial")
                    launchTutorialIntent(
                        deviceType, mGuid,
                        !AppPreferences.doShowTutorialForDevice(syncActivity, mType),
                        false
                    )
                } else if (GKConfig.getApp(requireContext()) !== GKConfig.AppType.CRO
                    && (deviceType == SyncDeviceType.VERIO || deviceType == SyncDeviceType.VERIO_FLEX || deviceType == SyncDeviceType.VERIO_SYNC_OR_IQ)
                    && ConsentsManager.hasNotYetConsentedTo(GKConsent.AgreementType.VERIO)
                ) {
                    // Outside the CRO app, Verio meters need the LifeScan share consent first; the
                    // dialog replaces the sync.
                    logger.d("verio or verio flex sync selected and has not yet consented to Verio share")
                    showLifescanConsentDialog()
                } else if (deviceType.transportType == TransportType.MICROCONTROLLER && AppPreferences.checkUser(
                        syncActivity, BlePairingUtility::isMscUser
                    ) && deviceType.manufacturer !== SyncDeviceManufacturer.TEST
                ) {
                    // MSC users with a non-test microcontroller device choose between MSB and MSC;
                    // the result arrives as REQUEST_MSB_VS_MSC.
                    val intent = Intent(syncActivity, MsbVsMscScreenActivity::class.java)
                    intent.putExtra("sync_device_type", deviceType)
                    startActivityForResult(intent, IntentConstants.REQUEST_MSB_VS_MSC)
                } else if (SyncDeviceStorageManager.getFirstSync(
                        syncActivity, deviceType
                    ) || !isMeterSyncBluePaired
                ) {
                    // First syncs and unpaired users get a tutorial: the MSB main tutorial for
                    // non-test microcontroller devices when the user is an MSC user or unpaired,
                    // otherwise the device tutorial.
                    logger.d("Is first syncDevice after login")
                    if (deviceType.transportType == TransportType.MICROCONTROLLER && deviceType.manufacturer !== SyncDeviceManufacturer.TEST) {
                        if (AppPreferences.checkUser(syncActivity, BlePairingUtility::isMscUser) || !isMeterSyncBluePaired) {
                            startMainTutorialActivity()
                        } else {
                            launchTutorialIntent(
                                deviceType, mGuid,
                                !AppPreferences.doShowTutorialForDevice(syncActivity, mType)
                            )
                        }
                    } else {
                        launchTutorialIntent(
                            deviceType, mGuid,
                            !AppPreferences.doShowTutorialForDevice(syncActivity, mType)
                        )
                    }
                } else if (!AppPreferences.doShowTutorialForDevice(syncActivity, deviceType)
                    && !SyncDeviceStorageManager.shouldShowAutoSetMeterTimePage(
                        requireContext(),
                        deviceType
                    )
                ) {
                    // With tutorials and the time page both off, test devices still get the
                    // tutorial; real devices sync over the first available transport: USB or Verio
                    // USB, audio, then the device's own transport.
                    if (deviceType.isTestDevice) {
                        logger.d("Launching tutorial")
                        launchTutorialIntent(
                            deviceType, mGuid,
                            !AppPreferences.doShowTutorialForDevice(syncActivity, mType)
                        )
                    } else if (TransportStatusReceiver.getInstance()
                            .isTransportAvailable(TransportType.USB, syncActivity)
                        || TransportStatusReceiver.getInstance()
                            .isTransportAvailable(TransportType.VERIO_USB, syncActivity)
                    ) {
                        if (deviceType == SyncDeviceType.INSULET_OMNIPOD) {
                            Toast.makeText(
                                syncActivity,
                                getString(R.string.you_must_have_an_internet_connection_to_sync_this_device),
                                Toast.LENGTH_LONG
                            ).show()
                        } else if (deviceType == SyncDeviceType.INSULET_DASH) {
                            // Dash sync over USB needs network access; without it only a toast is
                            // shown and no sync starts.
                            if (!NetworkUtil.isNetworkAvailable(requireActivity())) {
                                Toast.makeText(
                                    syncActivity,
                                    getString(R.string.you_must_have_an_internet_connection_to_sync_this_device),
                                    Toast.LENGTH_LONG
                                ).show()
                            } else {
                                logger.d("USB syncDevice")
                                startSync()
                            }
                        } else {
                            logger.d("USB syncDevice")
                            startSync()
                        }
                    } else if (TransportStatusReceiver.getInstance().isTransportAvailable(
                            TransportType.AUDIO, syncActivity
                        )
                    ) {
                        logger.d("Audio cable syncDevice")
                        startSync()
                    } else if (TransportStatusReceiver.getInstance().isTransportAvailable(
                            deviceType.transportType, syncActivity
                        )
                    ) {
                        startSync()
                    } else {
                        // No usable transport: the dialog's OK closes the host activity.
                        showNoMeterConnectedDialog()
                    }
                } else {
                    // Reached when the device tutorial or the auto-set-meter-time page is still
                    // due.
                    logger.d("Launching tutorial")
                    launchTutorialIntent(
                        deviceType, mGuid,
                        !AppPreferences.doShowTutorialForDevice(syncActivity, mType)
                    )
                }
            } else {
                // Not USB and paired with MeterSync Blue, so the BLE press handling decides
                // between tutorials and a direct sync.
                logger.d("Blue MeterSync available")
                handleBLESyncClick(deviceType)
            }
        } else {
            // The meter is unusable right now; Medtronic keeps its own start screen and
            // broadcast-triggered calls get the tutorial.
            logger.d("Meter is not available")
            if (deviceType.transportType === TransportType.MEDTRONIC) {
                handleGetStartedScreenTutorial(deviceType)
            } else if (syncReceived) {
                logger.d("Launching tutorial")
                launchTutorialIntent(
                    deviceType, mGuid, !AppPreferences.doShowTutorialForDevice(
                        syncActivity, mType
                    ), false
                )
            } else if (isMeterSyncBluePaired && deviceType.transportType === TransportType.MICROCONTROLLER) {
                logger.d("Starting BLE help")
                // Paired MeterSync Blue users with a microcontroller device get BLE help instead
                // of a tutorial.
                startActivity(Intent(syncActivity, MsbTutorialHelpActivity::class.java))
            } else {
                // Otherwise only the "device not ready" tutorial screen is shown.
                launchTutorialIntent(
                    deviceType, mGuid, false, true
                )
            }
        }
        // Clears the broadcast marker so the next syncDevice call is treated as user-initiated
        // unless something sets it again; the early returns skip this line.
        syncReceived = false
    }
}
