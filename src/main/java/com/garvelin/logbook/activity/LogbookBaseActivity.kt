/*
 * Base activity that connects each screen to shared sync and login handling. On resume it
 * registers receivers for BLE sync and Fensalor pen events, checks login state, joins the
 * server-sync callbacks and, when showSyncingToast is set, shows a sync snackbar and watches the
 * network; onPause undoes those registrations. UI work requested by LogbookBaseViewModel arrives
 * through an action stream observed in onCreate, which also creates serverSyncHandler before
 * serverSync can post to it. Helpers show dialogs, hide the keyboard, end a flow and briefly
 * disable views using a Timer held in the companion object and shared by every instance.
 */
package com.garvelin.logbook.activity

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import app.preferences.AppPreferences
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.device.DeviceList
import com.garvelin.data.gkmodels.pens.GKInsulinPenAlarm
import com.garvelin.eventlogging.EventLogging
import com.garvelin.i18n.longText
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.models.FensalorDeviceData
import com.garvelin.library.servertasks.CloudIntegrationsTaskConnect
import com.garvelin.library.servertasks.proconnect.GKGetProviderGroupSitesTask
import com.garvelin.library.servertasks.v2.GarvelinServerSyncManagerDataHandler
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.localpersistence.CompatiblePenListManager
import com.garvelin.localpersistence.DeviceListManager
import com.garvelin.localpersistence.util.ClockSyncUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.ftue.FtueActivity
import com.garvelin.logbook.activity.ftue.WelcomeKitActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.adapter.IsiPiListener
import com.garvelin.logbook.fragment.HistoryDialogFragment
import com.garvelin.logbook.fragment.ShareDataDialogFragment
import com.garvelin.logbook.model.ErrorDialogButton
import com.garvelin.logbook.model.ErrorDialogData
import com.garvelin.logbook.model.RequestSyncDevice
import com.garvelin.logbook.model.activity.LogbookBaseActivityAction
import com.garvelin.logbook.receiver.KillAppReceiver
import com.garvelin.logbook.ui.ServerSyncSnackbarHelper
import com.garvelin.logbook.ui.dialog.IsiPiDialogFragment
import com.garvelin.logbook.utility.AdherenceCardsUtility
import com.garvelin.logbook.utility.LogbookServerSyncCallback
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.logbook.utility.MedicationReferenceUtility
import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import com.garvelin.logbook.viewmodel.tutorials.LogbookBaseViewModel
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.servertask.MidsSyncUtility
import com.garvelin.networking.ApiListener
import com.garvelin.networking.apiListener
import com.garvelin.serversync.GetParamManager
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.model.GarvelinSnackBar
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.TimeUtil
import com.urbanairship.UAirship
import flow.FlowCoordinator
import java.sql.SQLException
import java.util.Timer
import java.util.TimerTask
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Base class for activities that need to perform server sync (handles the login status and trial expiration)
 */
abstract class LogbookBaseActivity : GarvelinBaseActivity(), KoinComponent, LogbookServerSyncCallback {

    /**
     * Koin-provided view model scoped to this activity; it supplies the receiver intent filters,
     * the recalled-device checks and the action stream observed in onCreate.
     */
    private val viewModel: LogbookBaseViewModel by viewModel()

    /**
     * Used only by serverSync, to download the compatible pen list.
     */
    private val compatiblePenListManager: CompatiblePenListManager by inject()

    /**
     * Points at this same activity and is assigned in onCreate; checkAuthAndTrial reads it, so
     * reading it before onCreate throws UninitializedPropertyAccessException.
     */
    lateinit var activity: Activity
        protected set

    /**
     * Created in onCreate, registered in checkAuthAndTrial on each resume and unregistered in
     * onPause.
     */
    private lateinit var killAppReceiver: KillAppReceiver

    /**
     * Created in onCreate with the no-argument Handler, so it posts to the looper of the thread
     * running onCreate; serverSync's delayed batch runs there.
     */
    private lateinit var serverSyncHandler: Handler

    /**
     * Makes terminateFlow act at most once per activity instance.
     */
    private var terminateFlowInitiated: Boolean = false

    /**
     * Anchor for every snackbar shown here; while it is null the snackbar calls are skipped
     * without error.
     */
    protected var rootView: View? = null
    /**
     * When true, onResume shows the sync snackbar, registers networkStateChangedReceiver and adds
     * the view model's completion listener, and onPause removes both; keep the value unchanged
     * between onResume and onPause so the two stay paired.
     */
    protected var showSyncingToast: Boolean = false

    /**
     * Passed to ServerSyncSnackbarHelper so the snackbar can be placed with the bottom bar taken
     * into account.
     */
    protected var screenHasBottombar: Boolean = false

    /**
     * Routes sync broadcasts by action string; it is registered in onResume with the view model's
     * filter, and any action that passes the filter without a branch here is only logged.
     */
    private val bleSyncCompletedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            logger.e(Logging.Tags.MIDS, "::bleDebug::hit MainActivity.onReceive(), SP : " +
                    AppPreferences.shouldCheckHypoOnStart(context))
            when (intent.action) {
                "garvelin_action_sync_complete" -> {
                    onBleSyncCompleted(intent)
                }
                "garvelin_action_sync_error" -> {
                    onBleSyncError(intent)
                }
                "garvelin_action_sync_started" -> {
                    onBleSyncStarted(intent)
                }
                "garvelin_action_recalled_device" -> {
                    // A recall broadcast reruns the same recalled-device check used on resume and
                    // after server sync.
                    viewModel.checkRecalledDevices()
                }
                else -> {
                    logger.w("Received broadcast that is not handled: " + intent.action)
                }
            }
        }
    }

    /**
     * Drops the broadcast unless both the device data and the event type extras are present, and
     * passes immediateExecution false so the user sees a confirmation dialog first.
     */
    private val fensalorEventReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val fensalorDeviceData: FensalorDeviceData? = intent.getParcelableExtra("fensalorDeviceData")
            val eventType = intent.getStringExtra("EventType")
            if (fensalorDeviceData != null && eventType != null) {
                processFensalorEvent(fensalorDeviceData, eventType, intent, false)
            }
        }
    }

    /**
     * Hooks for subclasses; the start and complete hooks do nothing by default, while the error
     * hook forwards to the view model, so an override should call super to keep that.
     */
    open fun onBleSyncStarted(intent: Intent) {}
    open fun onBleSyncCompleted(intent: Intent) {}
    open fun onBleSyncError(intent: Intent) {
        viewModel.onBleSyncError(intent)
    }


    /**
     * Registered only while showSyncingToast is true; CONNECTED dismisses the snackbar and every
     * other state runs onNotConnectedToNetwork.
     */
    private val networkStateChangedReceiver = NetworkStateChangedReceiver { newState ->
        if (newState == NetworkStateChangedReceiver.NetworkState.CONNECTED) {
            ServerSyncSnackbarHelper.dismiss()
        } else {
            // onNotConnectedToNetwork is a property holding a lambda, and this call invokes that
            // lambda.
            onNotConnectedToNetwork()
        }
    }

    /**
     * Subclasses can override this to change offline handling; the default calls the one-argument
     * showOffline, so unlike showOfflineSnackbar it passes no bottom-bar flag.
     */
    protected open val onNotConnectedToNetwork: () -> Unit? = {
        rootView?.let { ServerSyncSnackbarHelper.showOffline(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // buttonTimer lives in the companion object, so the first activity created makes the Timer
        // and every later instance reuses it.
        if (buttonTimer == null) {
            buttonTimer = Timer()
        }
        serverSyncHandler = Handler()
        killAppReceiver = KillAppReceiver(this)
        activity = this

        // The check matches on a substring of the class name, so any class whose name contains
        // FtueActivity skips it; a pending event found in the intent comes back as a
        // ProcessFensalorPendingIntent action.
        if (!javaClass.name.contains("FtueActivity")) {
            viewModel.checkFensalorNotificationIntent(intent)
        }

        // Observed with this activity as lifecycle owner, so actions are delivered only while it
        // is at least started.
        viewModel.action.observe(this) { action ->
            when (action) {
                is LogbookBaseActivityAction.ShowErrorDialog -> {
                    showErrorDialog(action.errorDialogData)
                }
                is LogbookBaseActivityAction.OpenUrl -> {
                    openUrl(action.url)
                }
                is LogbookBaseActivityAction.OpenDeviceList -> {
                    // Keeps SyncSplashActivity from opening a second copy of itself.
                    if (this !is SyncSplashActivity) {
                        startActivity(Intent(this, SyncSplashActivity::class.java))
                    }
                }
                is LogbookBaseActivityAction.ProcessFensalorPendingIntent -> {
                    // Pending-intent events pass immediateExecution true, so their action runs
                    // without the confirmation dialog.
                    processFensalorEvent(action.fensalorDeviceData, action.eventType, action.intent, true)
                }
                is LogbookBaseActivityAction.ShowSnackBar -> {
                    // Only the offline, show and update variants are handled; any other snack bar
                    // value is ignored.
                    when (val snackBar = action.snackBar) {
                        GarvelinSnackBar.ShowOfflineSnackbar -> showOfflineSnackbar()
                        GarvelinSnackBar.ShowServerSyncSnackbar -> showSyncSnackbar()
                        is GarvelinSnackBar.UpdateServerSyncSnackbar ->
                            ServerSyncSnackbarHelper.updateSnackbar(snackBar.isSuccess)
                        else -> {}
                    }
                }
                else -> {}
            }
        }
    }

    protected open fun checkAndShowServerSyncSnackbar(showSnackbar: Boolean = true) {
        viewModel.checkAndShowServerSyncSnackbar(showSnackbar)
    }

    /**
     * Returns true when the item was handled: home acts as back, and close goes to MainActivity or
     * back depending on onCloseGoToHome; any other item returns false so the caller can fall back
     * to its own handling.
     */
    protected fun onOptionsItemSelectedRedesign(item: MenuItem, onCloseGoToHome: Boolean = true): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            R.id.closeButton -> {
                if (onCloseGoToHome) {
                    goToMainScreen(MainActivity::class.java)
                } else {
                    onBackPressed()
                }
                true
            }
            else -> false
        }
    }

    /**
     * Registers with RECEIVER_NOT_EXPORTED, so the receiver is meant to get only this app's own
     * broadcasts; the permission and scheduler default to null.
     */
    private fun register(
        context: Context,
        receiver: BroadcastReceiver,
        filter: IntentFilter,
        broadcastPermission: String? = null,
        scheduler: Handler? = null) {
        ContextCompat.registerReceiver(context,
            receiver,
            filter,
            broadcastPermission,
            scheduler,
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    fun checkAndShowRecalledDialog() {
        viewModel.showRecalledDialogIfAny()
    }

    override fun onServerSyncStarted() {}

    /**
     * After a server sync, recalled devices are checked again and a refresh-history broadcast goes
     * out for any screen listening for it.
     */
    override fun onServerSyncCompleted() {
        viewModel.checkRecalledDevices()
        sendBroadcast(Intent("garvelin_action_refresh_history"))
    }

    override fun onServerSyncCompletedWithError() {}

    override fun onPause() {
        super.onPause()
        // Despite its name, lastOnDestroyTime records the time of the last pause of any subclass;
        // checkAuthAndTrial compares it against a 60-second window.
        lastOnDestroyTime = System.currentTimeMillis()

        LogbookServerSyncUtility.removeServerSyncFinishedCallback(this)

        // One catch covers all three unregistrations, so if one throws IllegalArgumentException
        // the calls after it are skipped.
        try {
            unregisterReceiver(bleSyncCompletedReceiver)
            unregisterReceiver(fensalorEventReceiver)
            unregisterReceiver(killAppReceiver)
        } catch (e: IllegalArgumentException) {
            // do nothing for now
        }

        // Mirrors the showSyncingToast branch of onResume.
        if (showSyncingToast) {
            LogbookServerSyncUtility.removeServerSyncFinishedCallback(viewModel.serverSyncCompletionListener)
            unregisterReceiver(networkStateChangedReceiver)
        }
    }

    override fun onResume() {
        super.onResume()
        // Receivers are registered on every resume and unregistered on every pause, so events
        // arrive only while the screen is in the foreground.
        register(this, bleSyncCompletedReceiver, viewModel.bleSyncReceiverIntentFilter)
        register(this, fensalorEventReceiver, viewModel.fensalorEventIntentFilter)

        // This may clear all login data and open FtueActivity; it also registers killAppReceiver.
        checkAuthAndTrial()

        /* Check for server syncs */
        LogbookServerSyncUtility.addServerSyncFinishedCallback(this)

        viewModel.checkRecalledDevices()

        // Otherwise any snackbar still showing from another screen is dismissed.
        if (showSyncingToast) {
            checkAndShowServerSyncSnackbar()
            ContextCompat.registerReceiver(this,
                networkStateChangedReceiver,
                ServerSyncSnackbarHelper.getNetworkStateChangedIntentFilter(),
                ContextCompat.RECEIVER_NOT_EXPORTED
            )

            LogbookServerSyncUtility.addServerSyncFinishedCallback(viewModel.serverSyncCompletionListener)
        } else {
            ServerSyncSnackbarHelper.dismiss()
        }
    }

    private fun checkTrialExpiredDialogClick(di: DialogInterface, i: Int) {
        throw RuntimeException("Trial expired!")
    }

    /**
     * Unauthorized users are logged out and sent to FtueActivity; outside tests, an authorized
     * user gets the UTC offset refreshed and the medication reference table loaded if needed.
     */
    protected open fun checkAuthAndTrial() {
        checkTrialExpired()

        val currentTime = System.currentTimeMillis()
        if (currentTime - 60000L > lastOnDestroyTime) {
            if (!AppPreferences.isLoggedIn(this)) {
                // Do nothing
            }
        }

        if (isUnauthorizedUser()) {
            deAuthorizeLogin()
            returnToLoginScreen()
            logger.d("Unauthorized user inside app. Deauthorizing and returning to LoginActivity.")
        } else if (!MockUtil.isRunningTest()) {

            // update UTC User Offset
            val utcOffset = TimeUtil.getTimeZone()
            val user = AppPreferences.getGKUser(activity)
            // The user is written back only when the stored offset differs, so an unchanged offset
            // causes no store call.
            if (user != null && utcOffset != user.utcOffset) {
                user.utcOffset = utcOffset
                AppPreferences.setGKUserAndServerSync(activity, user)
            }

            upgradeMedicationReferenceTable()
        }

        // Runs on each resume, paired with the unregistration in onPause.
        ContextCompat.registerReceiver(
            this,
            killAppReceiver,
            IntentFilter("garvelin_action_kill_app"),
            ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    /**
     * These three screens are exempt from the unauthorized-user check.
     */
    private val isFtueScreen: Boolean
        get() = this is FtueActivity || this is WelcomeKitActivity || this is DeviceListActivity

    /**
     * True on a non-exempt screen when the stored user or preferences are missing or the logged-in
     * flag is off.
     */
    private fun isUnauthorizedUser(): Boolean {
        return (!isFtueScreen && (AppPreferences.getGKUser(this) == null || AppPreferences.getGKPreferences(this) == null ||
            !AppPreferences.isLoggedIn(this)))
    }

    private fun checkTrialExpired() {
    }

    /**
     * Needs both a non-null cookie string and the logged-in flag; serverSync does nothing without
     * them.
     */
    protected fun isCredentialsSaved(): Boolean {
        return null != AppPreferences.getCookiesString(this) && AppPreferences.isLoggedIn(this)
    }

    protected fun returnToLoginScreen() {
        val intent = Intent(this, FtueActivity::class.java)
        // If FtueActivity is already in the task, the activities above it are finished and the
        // existing instance gets onNewIntent instead of a new copy being created.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
    }

    /**
     * Steps run in order: preferences, database, managers. An exception is logged and stops the
     * steps after it, so a failed database clear leaves the managers uncleared.
     */
    fun deAuthorizeLogin() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        try {
            AppPreferences.clearDataForLogout(this)

            // Clear the database
            DatabaseHelper.getHelper(this).clearAllData()

            clearManagers()
        } catch (e: Exception) {
            logger.e("Error deauthorizing login", e)
        }
    }

    /**
     * Resets the stored sync parameters and MIDS state, then logs out event logging.
     */
    protected fun clearManagers() {
        GetParamManager.lastUpdatedAt().clear(this)
        GetParamManager.lastGuid().clear(this)
        MidsManager.sharedInstance().clear()
        EventLogging.logout()
    }

    /**
     * Returns at once without saved credentials or under test; otherwise it updates the clock
     * offset now and runs the sync batch 2.5 seconds later on serverSyncHandler.
     */
    protected fun serverSync(forceSync: Boolean = false) {
        if (!isCredentialsSaved() || MockUtil.isRunningTest()) { return }
        ClockSyncUtility.updateServerOffset(this)

        val SYNC_DELAY:Long = 2500

        // Provider sites, the device list, the pen list and cloud integrations start together; the
        // main server sync and the MIDS sync start only from the checkReminders callback.
        serverSyncHandler.postDelayed({
            getProviderGroupSites()
            // The callbacks are empty; the download's effect happens inside DeviceListManager.
            DeviceListManager.download(this, object: ApiListener<DeviceList>() {
                override fun onSuccess(result: DeviceList) {
                    // no work needed
                }
                override fun onError(error: Throwable?) {
                    // no work needed
                }
                override fun onPreExecute() {
                    // no work needed
                }
            })

            compatiblePenListManager.download(apiListener {})

            // The task is only constructed here, and no method is called on it.
            CloudIntegrationsTaskConnect(this, null)
            AdherenceCardsUtility.checkReminders(this) {
                // forceSync is passed through from the caller.
                ServerSyncUtility.sync(this, LogbookServerSyncUtility.Listener(this), forceSync)
                MidsSyncUtility.syncMids(this, GarvelinServerSyncManagerDataHandler(this), null)
           }
        }, SYNC_DELAY)
    }

    /**
     * User notifications are turned on only when a user exists and push is enabled in preferences;
     * otherwise they are left as they are, not turned off. Push itself is enabled whenever no test
     * is running.
     */
    protected fun setPushPreferences() {
        if (AppPreferences.getGKUser(applicationContext) != null
            && AppPreferences.isPushEnabled(applicationContext)
            && !MockUtil.isRunningTest()) {
            UAirship.shared().pushManager.setUserNotificationsEnabled(true)
            logger.i("UA Push enabled")
        } else {
            logger.i("UA Push not enabled")
        }

        if (!MockUtil.isRunningTest()) {
            UAirship.shared().pushManager.setPushEnabled(true)
        }
    }

    /**
     * Shows the dialog asking the user for consent to share data
     */
    protected fun showConsentDialogFragment(source: MainActivity.ConsentSource) {
        // A dialog already tagged veriodialog is dismissed before the new one is added, so one
        // consent dialog shows at a time; that fragment must be a DialogFragment or the cast
        // throws ClassCastException.
        val ft = supportFragmentManager.beginTransaction()
        // Remove any existing dialogs
        val previousDialog = supportFragmentManager.findFragmentByTag("veriodialog")
        if (previousDialog != null) {
            (previousDialog as DialogFragment).dismiss()
        }
        // Adding to the back stack lets back dismiss the dialog.
        ft.addToBackStack(null)
        // Show new dialog
        val dialog = ShareDataDialogFragment.newInstance(source)

        ft.add(dialog, "veriodialog")
        ft.commit()
    }

    /**
     * buttonText is a string resource id; the null listener means the button just closes the
     * dialog.
     */
    fun showDialoqAlarmDialog(title: String, message: String, buttonText: Int) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(buttonText, null)
            .show()
    }

    /**
     * Every button gets a listener through setButton, and the dialog closes itself after that
     * listener runs. For buttons with dismissDialogOnClick false, the OnShowListener replaces the
     * click listener on the real Button view, so the action runs and the dialog stays open.
     * getButton returns views only after show, which is why that work happens in the listener. A
     * repeated button type overwrites the earlier one.
     */
    fun showErrorDialog(errorDialogData: ErrorDialogData) {
        val builder = AlertDialog.Builder(this)
            .setTitle(errorDialogData.title)
            .setMessage(errorDialogData.message)

        val alertDialog = builder.create()
        for (button: ErrorDialogButton in errorDialogData.buttons) {
            alertDialog.setButton(button.type, button.text) { _: DialogInterface, _: Int ->
                    button.action.invoke()
            }
        }

        alertDialog.setOnShowListener {
            val buttons = errorDialogData.buttons.filter { !it.dismissDialogOnClick }
            for (button: ErrorDialogButton in buttons) {
                val actionButton = alertDialog.getButton(
                    button.type
                )
                actionButton.setOnClickListener {
                    button.action.invoke()
                }
            }
        }

        alertDialog.show()
    }

    /**
     * The dialog cannot be cancelled, so it closes only through OK, which then runs action if one
     * was given.
     */
    fun showPenDialog(title: String, message: String, action: (() -> Unit)? = null) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _: DialogInterface, _: Int ->
                action?.invoke()
            }
            .show()

    }

    /**
     * Returns without showing anything once state is saved, because committing a transaction then
     * throws IllegalStateException. The dialog id is written into the caller's bundle, and any
     * fragment tagged dialog is replaced.
     */
    fun showDialogWithArgs(dialogId: Int, data: Bundle) {
        val fm = supportFragmentManager
        if (fm.isStateSaved) {
            // Do not show anything if the activity state has already been saved.
            return
        }
        val ft = fm.beginTransaction()
        val prev = fm.findFragmentByTag("dialog")
        if (prev != null) {
            ft.remove(prev)
        }
        ft.addToBackStack(null)
        data.putInt("id", dialogId)
        val dialogFragment = HistoryDialogFragment.newInstance(data)
        dialogFragment.show(ft, "dialog")
    }

    /**
     * An existing SYNC_FINISHED_DIALOG fragment is dismissed before the new one is added; if
     * newInstance returns null, only the back-stack entry is committed. Exceptions from commit are
     * logged, not rethrown.
     */
    protected fun IsiPiListener.showPiDialogFragmentWithArgs(medName: String) {
        val ft = supportFragmentManager.beginTransaction()
        // Remove any existing dialogs
        val previousDialog = supportFragmentManager.findFragmentByTag(SYNC_FINISHED_DIALOG)
        if (previousDialog != null) {
            (previousDialog as DialogFragment).dismiss()
        }
        ft.addToBackStack(null)
        // Show new dialog
        val dialog = IsiPiDialogFragment.newInstance(medName, "medication")
        dialog?.let {
            // The dialog's own listener closes it.
            it.setListener {
                dialog.dismiss()
            }
            ft.add(it, "isiPiDialogFragment")
        }
        try {
            ft.commit()
        } catch (exception: Exception) {
            logger.e(Logging.Tags.NONE , exception.localizedMessage, Throwable(exception))
        }
    }

    private fun showSyncSnackbar() {
        rootView?.let { ServerSyncSnackbarHelper.show(it, screenHasBottombar) }
    }

    private fun showOfflineSnackbar() {
        rootView?.let { ServerSyncSnackbarHelper.showOffline(it, screenHasBottombar) }
    }

    /**
     * Three event types build an action that either runs at once or is offered through an OK
     * dialog; when not immediate, a missing title or message means nothing is shown. The three
     * error types build text from the error code and show it under the title, ignoring the message
     * extra. Any other event type does nothing.
     */
    protected fun processFensalorEvent(
        fensalorDeviceData: FensalorDeviceData,
        eventType: String,
        intent: Intent,
        immediateExecution: Boolean = false
    ) {
        val title = intent.getStringExtra("bundleDataTitle")
        val message = intent.getStringExtra("bundleDataMessage")
        val action: (() -> Unit)
        when (eventType) {
            "bundle_show_insulin_selection" -> {
                action = {
                    startFensalorEventFlow(this, fensalorDeviceData)
                }

                if (immediateExecution) {
                    action.invoke()
                } else if (title != null && message != null) {
                    showPenDialog(title, message, action)
                }
            }
            "bundle_new_insulins_synced" -> {
                // This local intent shadows the parameter and opens HistoryActivity, reusing it if
                // it is already on top.
                action = {
                    val intent = Intent(this, HistoryActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_SINGLE_TOP
                    startActivity(intent)
                }

                if (immediateExecution) {
                    action.invoke()
                } else if (title != null && message != null) {
                    showPenDialog(title, message, action)
                }
            }
            "bundle_validate_clock" -> {
                action = {
                    startFensalorEventFlow(this, fensalorDeviceData)
                }

                if (immediateExecution) {
                    action.invoke()
                } else if (title != null && message != null) {
                    showPenDialog(title, message, action)
                }
            }
            "bundle_generic_error" -> {
                // A missing error code reads as 0.
                val errorCode = intent.getIntExtra("bundle_error_code", 0)
                // Markup in the long text is removed so the dialog shows plain text; this overload
                // of fromHtml needs API 24 or later.
                val errorString = Html.fromHtml(
                        GKInsulinPenAlarm.Type.SOLOSMART_GENERIC_ERROR.longText(this, errorCode),
                        Html.FROM_HTML_MODE_COMPACT
                ).toString()
                if (title != null) {
                    showPenDialog(title, errorString)
                }
            }
            "bundle_time_management_error" -> {
                val errorCode = intent.getIntExtra("bundle_error_code", 0)
                val errorString = Html.fromHtml(
                        GKInsulinPenAlarm.Type.SOLOSMART_TIME_MANAGEMENT.longText(this, errorCode),
                        Html.FROM_HTML_MODE_COMPACT
                ).toString()
                if (title != null) {
                    showPenDialog(title, errorString)
                }
            }
            "bundle_pairing_removed" -> {
                val errorCode = intent.getIntExtra("bundle_error_code", 0)
                val errorString = Html.fromHtml(
                        GKInsulinPenAlarm.Type.SOLOSMART_PAIRING.longText(this, errorCode),
                        Html.FROM_HTML_MODE_COMPACT
                ).toString()
                if (title != null) {
                    showPenDialog(title, errorString)
                }
            }
        }
    }

    /**
     * Starts a sync of the pen device type for this device's guid, passing the activity's skin and
     * the full device data.
     */
    private fun startFensalorEventFlow(context: Context, fensalorDeviceData: FensalorDeviceData) {
        SyncActivityViewModel.sync(
                context,
                type = SyncDeviceType.SANOFI_SOLOSMART,
                guid = fensalorDeviceData.guid,
                skin = skin,
                fensalorDeviceData = fensalorDeviceData)
    }

    /**
     * Open so subclasses can replace how provider group sites are fetched.
     */
    protected open fun getProviderGroupSites() {
        GKGetProviderGroupSitesTask(this).execute(null)
    }

    @Throws(SQLException::class)
    fun getRequestSyncDevices(): List<RequestSyncDevice> {
        return viewModel.getRequestSyncDevices()
    }

    /**
     * Uses the focused view's window token and falls back to the content root; HIDE_NOT_ALWAYS
     * does not hide a keyboard opened with SHOW_FORCED.
     */
    protected fun hideKeyboard() {
        val inputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = currentFocus ?: findViewById<View?>(android.R.id.content)
        view?.also {
            inputMethodManager.hideSoftInputFromWindow(
                it.windowToken,
                InputMethodManager.HIDE_NOT_ALWAYS
            )
        }
    }

    protected fun showSavedItemsDialog(savedItemsCount: Int) {
        val inflater = layoutInflater.inflate(R.layout.add_event_items_saved_dialog, null)

        savedItemsTextview = inflater.findViewById(R.id.saved_items_textview)

        savedItemsTextview?.let {
            // For example, a count of 3 picks the plural form for 3 and formats 3 into it.
            it.text = it.resources.getQuantityString(R.plurals.items_saved, savedItemsCount, savedItemsCount)
        }

        val dialog = AlertDialog.Builder(this)
            .setView(inflater)
            .create()

        // A new Timer per dialog closes it SAVED_ITEMS_DIALOG_DISMISS_DELAY (800 ms) after it
        // appears, then cancels itself so its thread ends.
        dialog.setOnShowListener {
            val t = Timer()
            val task = object : TimerTask() {
                override fun run() {
                    dialog.dismiss()
                    t.cancel()
                }
            }
            t.schedule(task, SAVED_ITEMS_DIALOG_DISMISS_DELAY)
        }

        dialog.show()
        // Size and a transparent background are applied after show(), once the dialog has its
        // window.
        val window = dialog.window
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
    }

    /**
     * With no running flow the activity finishes; otherwise the coordinator ends the flow. Later
     * calls on the same instance do nothing.
     */
    protected fun terminateFlow() {
        if (!terminateFlowInitiated) {
            terminateFlowInitiated = true
            val flowCoordinator = FlowCoordinator
            // Without a running flow the activity is simply closed
            if (flowCoordinator.currentFlow() == null) {
                finish()
            } else {
                flowCoordinator.terminate()
            }
        }
    }

    /**
     * Its state is shared by every instance of every subclass.
     */
    companion object {
        /**
         * Fragment tag of the sync finished dialog
         */
        const val SYNC_FINISHED_DIALOG = "syncfinisheddialog"
        /**
         * Time in milliseconds before the saved-items dialog closes itself.
         */
        private const val SAVED_ITEMS_DIALOG_DISMISS_DELAY:Long = 800
        /**
         * Time in milliseconds before a view disabled by disableViewTemporarily is enabled again.
         */
        private const val REENABLE_BUTTON_TIME_DELAY = 200
        private const val TIMEBOMB_YEAR = 0
        private const val TIMEBOMB_MONTH = 5
        private const val TIMEBOMB_DAY = 30
        private var lastOnDestroyTime: Long = 0
        private var buttonTimer: Timer? = null

        /**
         * Runs once, when the class is first used, and turns on loading vector drawables from
         * resources through AppCompat.
         */
        init {
            AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        }
    }

    private fun upgradeMedicationReferenceTable() {
        // The load runs only while the upgraded flag in preferences is not set.
        if (!AppPreferences.isMedicationReferencesUpgraded(this)) {
            MedicationReferenceUtility.loadMedicationReferences(this)
        }
    }

    private var savedItemsTextview: GarvelinTextView? = null

    private fun openUrl(url: String) {
        // If no app handles the URL, startActivity throws ActivityNotFoundException, which is not
        // caught here.
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    /**
     * Runs on the Timer's thread, so it switches to the UI thread before touching the view.
     */
    inner class EnableButtonTimerTask(val view: View?) : TimerTask() {
        override fun run() {
            runOnUiThread {
                view?.isEnabled = true
            }
        }
    }

    /**
     * Disables the view and enables it again 200 ms later; if buttonTimer were still null, the
     * view would stay disabled.
     */
    fun disableViewTemporarily(view: View) {
        view.isEnabled = false
        reEnableButtonTask(view)
    }

    private fun reEnableButtonTask(view: View) {
        val timerTask = EnableButtonTimerTask(view)
        buttonTimer?.schedule(timerTask, REENABLE_BUTTON_TIME_DELAY.toLong())
    }
}
