/*
 * Turns sync broadcasts, server sync callbacks, notification intents and stored recall data into
 * LogbookBaseActivityAction values, which an activity observes through action. A BLE sync error
 * goes from onBleSyncError to a handler for its device type. That handler builds ErrorDialogData
 * and passes it to showError, which sets the action on mainDispatcher. Recall checks compare
 * recalled pens in the database with recalled devices kept in AppPreferences, and they save
 * whether the recall dialog should appear again. Snackbar state is shared through the static
 * ServerSyncSnackbarHelper flags: the callbacks write them and checkAndShowServerSyncSnackbar
 * reads them.
 */
package com.garvelin.logbook.viewmodel.tutorials

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fenlevio.fensalor.error.BaseError
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.RecalledDevice
import com.garvelin.devicesync.util.DialoqUtility
import com.garvelin.library.GarvelinAndroidConfig
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.localpersistence.BleMeterStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.model.ErrorDialogButton
import com.garvelin.logbook.model.ErrorDialogData
import com.garvelin.logbook.model.RequestSyncDevice
import com.garvelin.logbook.model.RequestSyncDevices
import com.garvelin.logbook.model.activity.LogbookBaseActivityAction
import com.garvelin.logbook.ui.ServerSyncSnackbarHelper
import com.garvelin.logbook.utility.LogbookServerSyncCallback
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.model.GarvelinSnackBar
import com.garvelin.util.Logging
import com.garvelin.util.NetworkUtil
import com.garvelin.util.exception.FensalorDeviceException
import com.garvelin.util.exception.MeterSyncException
import com.fenlevio.fensalor.error.ErrorCode
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import app.preferences.AppPreferences
import java.sql.SQLException

/**
 * mainDispatcher is used only by showError, so it sets the thread on which error dialog actions
 * are published.
 */
class LogbookBaseViewModel(
        protected val applicationContext: Context,
        private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main
) : ViewModel(),
        KoinComponent {

    /**
     * Holds the coroutine started by checkRecalledDevices. setRecallJob cancels any earlier scan
     * job before it stores the new one.
     */
    private var recallJob: Job? = null
    private fun setRecallJob(recallJob: Job?) {
        this.recallJob?.cancel()
        this.recallJob = recallJob
    }

    /**
     * Only this class can write actions; observers see the read-only action. Code that sets value
     * must run on the main thread. postValue works from any thread, but if it is called several
     * times before the main thread runs, LiveData may deliver only the last value.
     */
    private val _action: MutableLiveData<LogbookBaseActivityAction> = MutableLiveData()
    val action: LiveData<LogbookBaseActivityAction> = _action

    private val logger: Logging = Logging.getLoggerForThisClass()

    /**
     * Exposed so a caller can register a receiver for the sync started, complete, error and
     * recalled-device broadcasts. These action strings must match the ones the sender broadcasts.
     */
    val bleSyncReceiverIntentFilter: IntentFilter = IntentFilter().apply {
        addAction("garvelin_action_sync_complete")
        addAction("garvelin_action_sync_error")
        addAction("garvelin_action_recalled_device")
        addAction("garvelin_action_sync_started")
    }

    val fensalorEventIntentFilter: IntentFilter = IntentFilter().apply {
        addAction("garvelin_action_handle_fensalor_event")
    }

    /**
     * onServerSyncCompleted never sets lastServerSyncError. It reports whatever
     * onServerSyncStarted or onServerSyncCompletedWithError stored last. For example, start sets
     * false and completion then posts UpdateServerSyncSnackbar(true).
     */
    val serverSyncCompletionListener: LogbookServerSyncCallback = object : LogbookServerSyncCallback {
        override fun onServerSyncCompleted() {
            _action.postValue(LogbookBaseActivityAction.ShowSnackBar(
                    snackBar = GarvelinSnackBar.UpdateServerSyncSnackbar(!ServerSyncSnackbarHelper.lastServerSyncError)))
        }

        override fun onServerSyncCompletedWithError() {
            //error
            ServerSyncSnackbarHelper.lastServerSyncError = true
            _action.postValue(LogbookBaseActivityAction.ShowSnackBar(
                    snackBar = GarvelinSnackBar.UpdateServerSyncSnackbar(!ServerSyncSnackbarHelper.lastServerSyncError)))
            //in case we had previously showed server sync snackbar let's show logic check it again
            checkAndShowServerSyncSnackbar()
        }

        override fun onServerSyncStarted() {
            //reset error
            ServerSyncSnackbarHelper.lastServerSyncError = false

            checkAndShowServerSyncSnackbar()
        }
    }

    /**
     * The sync snackbar is posted only when no snackbar kind is showing and either a session is
     * active but its snackbar has not been shown yet, or an upload session is active. For example,
     * with an active session whose snackbar was already shown and no upload, nothing is posted. If
     * dismiss is true, the helper is then dismissed unless a SYNCING snackbar is up.
     */
    fun checkAndShowServerSyncSnackbar(dismiss: Boolean = false) {
        if (((ServerSyncSession.isSessionActive && !ServerSyncSnackbarHelper.serverSyncSnackbarShown)
                        || ServerSyncSession.isSessionWithUploadActive)
                && ServerSyncSnackbarHelper.kindShowing == null) {

            _action.postValue(
                    LogbookBaseActivityAction.ShowSnackBar(snackBar = GarvelinSnackBar.ShowServerSyncSnackbar)
            )
        } else if (dismiss) {
            if (ServerSyncSnackbarHelper.kindShowing != ServerSyncSnackbarHelper.Kind.SYNCING) {
                ServerSyncSnackbarHelper.dismiss()
            }
        }

        // This network check does not depend on the branch above, so one call can post a sync
        // snackbar and then the offline snackbar.
        if (!NetworkUtil.isNetworkAvailable(applicationContext)) {
            _action.postValue(
                    LogbookBaseActivityAction.ShowSnackBar(snackBar = GarvelinSnackBar.ShowOfflineSnackbar)
            )
        }
    }

    /**
     * Needs both the fensalorDeviceData parcelable and the EventType string; if either is missing,
     * nothing happens. It sets value directly, so it must be called on the main thread.
     */
    fun checkFensalorNotificationIntent(intent: Intent) {
        val fensalorDeviceData = intent.extras?.getParcelable<FensalorDeviceData>("fensalorDeviceData")
        fensalorDeviceData?.let {
            val eventType = intent.extras?.getString("EventType")
            eventType?.let {
                _action.value = LogbookBaseActivityAction.ProcessFensalorPendingIntent(fensalorDeviceData, eventType, intent)
            }
        }
    }

    fun checkRecalledDevices() {
        viewModelScope.launch {
            logger.i("checkRecalledDevices")
            // Each scan matches pens that have a recalledTimestamp against stored recalled devices
            // by serial number. A stored device that is still flagged gets a reminder. A stored
            // device that is no longer flagged is skipped. An unknown pen gets a new record, a
            // dialog and pairing removal.
            val recalledDevices = AppPreferences.getAllRecalledDevices(applicationContext)
            val recalledPens = DatabaseHelper.getHelper(applicationContext).penDao
                .queryBuilder()
                .where()
                .isNotNull("recalledTimestamp")
                .query()

            for (recalledPen in recalledPens) {
                logger.i("checkRecalledDevices serialNumber: ${recalledPen.serialNumber} - ${recalledPen.recalledTimestamp}")
                // If several stored records share a serial number, the first one wins.
                val recalledDevice = recalledDevices.firstOrNull {
                    it.serialNumber == recalledPen.serialNumber
                }
                if (recalledDevice != null && recalledDevice.showRecalledDialog) {
                    // Means the user has already been alerted of recall, and is now being reminded
                    when (recalledDevice.syncDeviceType) {
                        SyncDeviceType.NOVO_NORDISK_DIALOQ -> handleNovoNordiskRecallError(recalledDevice)
                        else -> {
                            // Nothing happens
                        }
                    }
                } else if (recalledDevice == null) {
                    // Means a recalled pen has been detected to which user hadn't had recall
                    // warned before
                    recalledPen.referenceDeviceId_?.let { referenceDeviceId ->
                        recalledPen.serialNumber?.let { serialNumber ->
                            val newRecalledDevice = RecalledDevice(
                                syncDeviceType = SyncDeviceType.fromString(referenceDeviceId)!!,
                                serialNumber = serialNumber,
                                guid = recalledPen.guid,
                                showRecalledDialog = true
                            )
                            // The record is saved with showRecalledDialog true before the dialog
                            // is shown. Later scans therefore take the reminder branch until the
                            // user presses the neutral button.
                            AppPreferences.setRecalledDevice(applicationContext, newRecalledDevice)

                            // This dialog is shown whatever syncDeviceType was parsed, while the
                            // reminder branch shows it only for NOVO_NORDISK_DIALOQ.
                            handleNovoNordiskRecallError(newRecalledDevice)

                            // Pairing is removed only when a BLE address is stored for the pen
                            // guid. The safe calls skip removal if the shared config or its
                            // application is null.
                            val meterAddress = BleMeterStorageManager.getAddressFromGuid(applicationContext, recalledPen.guid)
                            meterAddress?.let {
                                GarvelinAndroidConfig.sharedInstance()?.garvelinApplication?.onRemovePairing(meterAddress)
                            }
                        }
                    }
                }
            }
        }.also {
            // also runs right after launch returns, so the job is registered while the scan may
            // still be running.
            setRecallJob(it)
        }
    }

    /**
     * Runs the query on the calling thread, and any SQLException reaches the caller. A pen is
     * included only if its type is listed in ALL_DEVICES, it has synced at least once, its guid is
     * neither inactive nor recalled, and it has a serial number.
     */
    @Throws(SQLException::class)
    fun getRequestSyncDevices(): List<RequestSyncDevice> {
        val deviceList = mutableListOf<RequestSyncDevice>()
        val synchableDevicesCount = DatabaseHelper.getHelper(applicationContext)
                .penDao
                .queryBuilder()
                .where()
                .`in`("referenceDeviceId_", RequestSyncDevices.ALL_DEVICES.map { it.syncDeviceType.name })
                .and().isNotNull("lastSyncTimestamp_")
                .and()
                .notIn("_id", AppPreferences.getAllInactiveDevices(applicationContext).map { it.guid })
                .and()
                .notIn("_id", AppPreferences.getAllRecalledDevices(applicationContext).map { it.guid })
                .and()
                .isNotNull("serialNumber_").query()

        // The result has one entry per matching pen, not per type. For example, two qualifying
        // pens of type X give [X, X].
        synchableDevicesCount.map {
            RequestSyncDevices.ALL_DEVICES.firstOrNull { deviceElement ->
                deviceElement.syncDeviceType.name == it.referenceDeviceId
            }
        }.forEach { requestSyncDevice ->
            if (requestSyncDevice != null) {
                deviceList.add(requestSyncDevice)
            }
        }

        return deviceList
    }

    fun onBleSyncError(intent: Intent) {
        // The typed getSerializable overload is used on API 33 and later. Older releases use a
        // cast. A missing extra, or one of another type, ends the call through the elvis return.
        intent.extras?.let { bundle ->
            val syncError: MeterSyncException = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                bundle.getSerializable("meter_sync_error", MeterSyncException::class.java)
            } else {
                @Suppress("DEPRECATION")
                bundle.getSerializable("meter_sync_error") as? MeterSyncException
            } ?: return

            // The errorCode is compared with the enum ordinal, so this depends on the ErrorCode
            // order matching the numeric codes. Recalled errors get no dialog in this method.
            val isRecalledError = (syncError as? FensalorDeviceException)?.error?.errorCode ==
                    ErrorCode.ERROR_CODE_DEVICE_RECALLED.ordinal

            // Without an address extra, the serial lookup runs with an empty string. A null serial
            // later leaves the serial line out of the generic message.
            val meterAddress = intent.getStringExtra("ble_meter_address") ?: ""
            val serialNumber = BleMeterStorageManager.getSerialNumberForAddress(applicationContext, meterAddress)

            if (!isRecalledError) {
                // This return leaves onBleSyncError itself, so an error without a deviceType shows
                // nothing.
                val deviceTypeString = bundle.getString("deviceType") ?: return
                when (SyncDeviceType.fromString(deviceTypeString)) {
                    SyncDeviceType.NOVO_NORDISK_DIALOQ -> handleNovoNordiskDefaultError(syncError, serialNumber)
                    else -> handleGenericError(syncError, serialNumber)
                }
            }
        }
    }

    private fun handleGenericError(syncError: MeterSyncException, serialNumber: String?) {
        if (syncError is FensalorDeviceException) {
            // Only Fensalor upload failures reach the user. Any other error is dropped here.
            if (syncError.error.baseError == BaseError.UPLOAD_FAILED) {
                // With a serial number, the message is the serial line, a newline, then the error
                // text with the code. Without one, it is only the error text.
                val message = serialNumber?.let { number ->
                    val serialNumberText = String.format(applicationContext.getString(R.string.serial_number_text), number)
                    val errorMessage = String.format(applicationContext.getString(R.string.generic_ble_analyzer_error_message), syncError.error.errorCode)
                    "$serialNumberText\n$errorMessage"
                } ?: String.format(applicationContext.getString(R.string.generic_ble_analyzer_error_message), syncError.error.errorCode)

                // The OK button's action is empty, so pressing it does nothing beyond whatever the
                // dialog itself does.
                val buttonText = applicationContext.getString(R.string.ok)
                showError(ErrorDialogData(
                        title = applicationContext.getString(R.string.generic_ble_sync_error_title),
                        message = message,
                        buttons = listOf(
                                ErrorDialogButton(
                                        type = AlertDialog.BUTTON_POSITIVE,
                                        text = buttonText,
                                        action = {
                                        }
                                )
                        )
                )
                )
            }
        }
    }

    private fun handleNovoNordiskDefaultError(syncError: MeterSyncException, serialNumber: String?) {
        logger.i("handleNovoNordiskDefaultError: $syncError")
        // A null result means DialoqUtility has no specific text. The error then falls back to the
        // generic handler, which shows nothing unless it is an UPLOAD_FAILED Fensalor error.
        val titleAndMessage = DialoqUtility.getTitleAndMessageForError(applicationContext, syncError)
        if (titleAndMessage != null) {
            val title = titleAndMessage.first
            val message = titleAndMessage.second
            val buttonText = applicationContext.getString(R.string.ok)
            // The OK action sets value directly, so it must run on the main thread to open the
            // device list.
            showError(ErrorDialogData(
                    title = title,
                    message = message,
                    buttons = listOf(
                            ErrorDialogButton(
                                    type = AlertDialog.BUTTON_POSITIVE,
                                    text = buttonText,
                                    action = {
                                        _action.value = LogbookBaseActivityAction.OpenDeviceList
                                    }
                            )
                    )
            )
            )
        } else {
            handleGenericError(syncError, serialNumber)
        }
    }

    fun showRecalledDialogIfAny() {
        viewModelScope.launch {
            logger.i("showRecalledDialogIfAny")
            val recalledDevices = AppPreferences.getAllRecalledDevices(applicationContext)
            for (recalledDevice in recalledDevices) {
                // A reminder is shown only for devices still flagged to show the dialog and with at
                // least one insulin record linked by the pen guid.
                if (recalledDevice.showRecalledDialog && hasInsulinWithPenGuid(recalledDevice.guid)) {
                    when (recalledDevice.syncDeviceType) {
                        SyncDeviceType.NOVO_NORDISK_DIALOQ -> handleNovoNordiskRecallError(recalledDevice)
                        else -> {
                            // Nothing happens
                        }
                    }
                }
            }
        }
    }

    /**
     * Runs on the calling thread and loads every insulin row linked to the guid, only to test
     * whether the result is empty.
     */
    private fun hasInsulinWithPenGuid(penGuid: String): Boolean {
        val insulinRecalledForPen = DatabaseHelper.getHelper(applicationContext).insulinDao
            .queryBuilder()
            .where()
            .eq("insulinPenGuid", penGuid)
            .query()
        return insulinRecalledForPen.isNotEmpty()
    }

    private fun handleNovoNordiskRecallError(recalledDevice: RecalledDevice) {
        logger.i("handleNovoNordiskRecallError: ${recalledDevice.serialNumber}")

        val title = applicationContext.getString(R.string.dialoq_recalled_title)

        var message = applicationContext.getString(R.string.dialoq_recalled_message)
        // The recall message is a format string that takes the serial number as its argument.
        message = String.format(message, recalledDevice.serialNumber)
        val visitButtonText = applicationContext.getString(R.string.dialoq_visit_novo_nordisk)
        val okButtonText = applicationContext.getString(R.string.i_understand)
        showError(ErrorDialogData(
                title = title,
                message = message,
                buttons = listOf(
                        ErrorDialogButton(
                                type = AlertDialog.BUTTON_POSITIVE,
                                text = visitButtonText,
                                action = {
                                    val url = DialoqUtility.getNovoNordiskRecallUrl(applicationContext)
                                    if (url != null) {
                                        // OpenUrl is posted only when a recall URL is available;
                                        // otherwise the button does nothing.
                                        _action.postValue(LogbookBaseActivityAction.OpenUrl(url = url))
                                    }
                                }
                        ),
                        ErrorDialogButton(
                                type = AlertDialog.BUTTON_NEUTRAL,
                                text = okButtonText,
                                action = {
                                    recalledDevice.showRecalledDialog = false
                                    AppPreferences.setRecalledDevice(applicationContext, recalledDevice)
                                })
                )
        )
        )
    }

    /**
     * Launching on mainDispatcher lets handlers that run on any thread publish a dialog through
     * value. The returned Job is not used by any caller in this class.
     */
    private fun showError(errorDialogData: ErrorDialogData) = viewModelScope.launch(mainDispatcher) {
        _action.value = LogbookBaseActivityAction.ShowErrorDialog(errorDialogData)
    }
}
