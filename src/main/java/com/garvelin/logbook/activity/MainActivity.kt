/*
 * Hosts the app's main screen: it keeps one fragment per Tab, swaps the selected one into
 * R.id.content whenever the view model's currentFragment LiveData changes, and turns each
 * MainActivityAction the view model emits into a dialog, an activity or flow launch, or a toolbar
 * change. It runs in one of three setups chosen in onCreate: blinded mode, the redesign layout
 * with no toolbar or drawer managers and separate activities behind its buttons, or the classic
 * layout whose ToolBarManager and DrawerManager call viewModel.goToFragment. onCreate builds
 * fragments, dialogs and observers, asks for permissions and handles any deep link. onResume
 * subscribes to the shared config subject, registers the pen broadcast receivers and syncs, and
 * onPause undoes the subscription and the registrations. The companion object shares the current
 * instance and the config subject with the rest of the app.
 */
package com.garvelin.logbook.activity

import android.Manifest
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.PointF
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.util.component1
import androidx.core.util.component2
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.garvelin.config.AppConfig
import com.garvelin.config.Configurable
import com.garvelin.config.FeatureFlag
import com.garvelin.config.NavigationFeature
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.models.PartnerConsent
import com.garvelin.devicesync.ble.BlePairingUtility
import com.garvelin.devicesync.hardware.UsbHelper
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters
import com.garvelin.devicesync.receiver.TransportStatusReceiver
import com.garvelin.eventlogging.EventLogging
import com.garvelin.library.activity.ReadyToSyncActivity
import com.garvelin.library.fragment.GarvelinBaseDataFragment
import com.garvelin.library.models.AddEvent
import com.garvelin.library.ui.DeepLinkProcessor
import com.garvelin.library.ui.tooltip.TooltipCoordinateResolver
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.library.utilities.CroUtil
import com.garvelin.library.utilities.LillyNotificationHelper
import com.garvelin.library.utilities.PermissionsUtil
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.library.utilities.ScreenUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.event.AddEventActivity
import com.garvelin.logbook.activity.redesign.AccountActivity
import com.garvelin.logbook.activity.redesign.ChartsAndGraphsActivity
import com.garvelin.logbook.activity.redesign.RedesignAddEventActivity
import com.garvelin.logbook.activity.reminders.RemindersActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.adapter.IsiPiListener
import com.garvelin.logbook.application.MyApplication
import com.garvelin.logbook.background.SyncFinishedRunnable
import com.garvelin.logbook.flows.onboardingFlowFromTypeOfDiabetes
import com.garvelin.logbook.flows.proConnectFlow
import com.garvelin.logbook.fragment.BaseHomeFragment
import com.garvelin.logbook.fragment.FragmentLoadListener
import com.garvelin.logbook.fragment.GraphsFragment
import com.garvelin.logbook.fragment.HistoryFragment
import com.garvelin.logbook.fragment.HomeFragment
import com.garvelin.logbook.fragment.HypoFragment
import com.garvelin.logbook.fragment.ProfileFragment
import com.garvelin.logbook.fragment.RedesignHomeFragment
import com.garvelin.logbook.fragment.RemindersFragment
import com.garvelin.logbook.fragment.SettingsFragment
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.logbook.fragment.SyncSplashFragment
import com.garvelin.logbook.ftue.FtueUtility
import com.garvelin.logbook.model.activity.MainActivityAction
import com.garvelin.logbook.ui.BottomToolBar
import com.garvelin.logbook.ui.DrawerManager
import com.garvelin.logbook.ui.HomeTrendsView
import com.garvelin.logbook.ui.ServerSyncSnackbarHelper
import com.garvelin.logbook.ui.ToolBarManager
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.logbook.utility.PendoUtil
import com.garvelin.logbook.utility.RequestOrientationChangeListener
import com.garvelin.logbook.utility.instantiateFragment
import com.garvelin.logbook.viewmodel.MainActivityViewModel
import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import com.garvelin.mids.activity.MidsMainActivity
import com.garvelin.mids.core.AlertManager
import com.garvelin.mids.core.MidsManager
import com.garvelin.networking.AuthorizationException
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.serversync.ValidationException
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.ui.utils.isRedesign
import com.garvelin.ui.views.onGlobalLayout
import com.garvelin.util.GKConfig
import com.garvelin.util.IntentConstants
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.fensalor.device.FensalorConnectionType
import flow.FlowCoordinator
import app.preferences.AppPreferences
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.subjects.BehaviorSubject
import java.util.Date
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.android.get

/**
 * Acts as the listener for tooltips, trends, USB transport changes, MIDS updates and deep links.
 * Most user input is passed to MainActivityViewModel and comes back either as a tab change,
 * handled by switchFragment, or as an action, handled by handleAction.
 */
class MainActivity : LogbookBaseActivity(),
    IsiPiListener,
    RequestOrientationChangeListener,
    TooltipCoordinateResolver,
    HomeTrendsView.TrendsScreenListener,
    TransportStatusReceiver.TransportStateChangeListener,
    MidsMainActivity,
    DeepLinkProcessor,
    Configurable {
    /**
     * Kept so that the sync menu item in onCreateOptionsMenu can reach the same handler as the
     * toolbar; it stays null in the redesign layout because onCreate only creates it in the
     * classic branch.
     */
    private var toolbarListener: ToolBarManager.ToolBarListener? = null
    private lateinit var proConnectFailedDialog: AlertDialog.Builder
    /**
     * Both builders are created in buildDialogs during onCreate; completeProconnect replaces the
     * success message before each show, so no CompleteProconnect action may be handled before
     * buildDialogs has run.
     */
    private lateinit var proConnectSuccessDialog: AlertDialog.Builder
    /**
     * The dialog references below are kept so a new dialog of the same kind can dismiss the one
     * already showing instead of stacking on top of it.
     */
    private var batteryOptimisationDialog: AlertDialog? = null
    private var lockedMinorDialog: AlertDialog? = null
    private var dlgLossOfData: AlertDialog? = null
    /**
     * Created by the syncInProgress observer, fed by the syncProgress observer, and also dismissed
     * by the "No" button of the loss-of-data dialog.
     */
    private var dlgSyncProgress: ProgressDialog? = null
    private var dlgLogout: ProgressDialog? = null
    private lateinit var progressDialog: ProgressDialog
    private var sendingEmailDialog: AlertDialog? = null
    /**
     * Set to the current epoch milliseconds on every syncIfNeeded call.
     */
    private var lastSyncTimestamp: Long = 0
    /**
     * One fragment per tab, filled by instantiateFragments according to the mode; in the redesign
     * layout only homeFragment is set, so every other tab resolves to null. setFragment may later
     * replace a slot with the instance the fragment manager actually shows.
     */
    private var homeFragment: Fragment? = null
    private var historyFragment: GarvelinBaseDataFragment? = null
    private var settingsFragment: SettingsFragment? = null
    private var hypoFragment: HypoFragment? = null
    private var remindersFragment: RemindersFragment? = null
    private var graphsFragment: GraphsFragment? = null
    private var profileFragment: ProfileFragment? = null
    /**
     * Both managers are null in the redesign layout, so every use goes through a null check or a
     * safe call.
     */
    private var drawerManager: DrawerManager? = null
    private var toolBarManager: ToolBarManager? = null

    private val viewModel: MainActivityViewModel by flavoredViewModel(get<Context>())

    /**
     * Recreated in each onResume, because onPause disposes it and a disposed CompositeDisposable
     * immediately disposes anything added to it afterwards.
     */
    private var subscription = CompositeDisposable()

    /**
     * Registered in onResume for three intent filters from the view model. Intents that carry no
     * sync parameters are ignored; otherwise the parameters are mapped to a notification type,
     * which selects the title and message of the pen dialog.
     */
    private val lillyListener: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val lillyTempoSyncParameters = intent.getParcelableExtra<LillyTempoSyncParameters>("lillyTempoSyncParameters")
                if (lillyTempoSyncParameters != null) {
                    val activity = this@MainActivity
                    val lillyNotificationHelper = LillyNotificationHelper
                    val lillyNotificationType =
                        lillyNotificationHelper.getNotificationType(lillyTempoSyncParameters)
                    showPenDialog(
                        lillyNotificationHelper.getTitle(activity, lillyNotificationType),
                        lillyNotificationHelper.getDialogMessage(activity, lillyNotificationType, null),
                    )
                }
            }
        }

    /**
     * Shows the alarm dialog only when both title and text extras are present; a missing
     * positive-button extra is read as 0.
     */
    private val newInsulinPenAlarmListener: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent) {
                val alarmTitle = intent.getStringExtra("insulinPenAlarmTitle")
                val alarmText = intent.getStringExtra("insulinPenAlarmText")
                val alarmPositiveText = intent.getIntExtra("insulinPenAlarmPositiveText", 0)
                if (alarmTitle != null && alarmText != null) {
                    showDialoqAlarmDialog(alarmTitle, alarmText, alarmPositiveText)
                }
            }
        }

    /**
     * Shows the offline snackbar on the root view, telling the helper whether the bottom toolbar
     * is visible; in the redesign layout toolBarManager is null, so it passes false.
     */
    override val onNotConnectedToNetwork: () -> Unit? = {
        rootView?.let { view ->
            ServerSyncSnackbarHelper.showOffline(view, toolBarManager != null && toolBarManager!!.isVisible)
        }
    }

    /**
     * Installed on each fragment that switchFragment shows. When that fragment reports its load is
     * complete, a server sync starts and the listener removes itself from the setter, so one
     * installation yields one sync.
     */
    private val fragmentLoadListener: FragmentLoadListener =
        object : FragmentLoadListener {
            override fun onLoadCompleted(setter: FragmentLoadListener.Setter?) {
                ServerSyncUtility.sync(
                    this@MainActivity,
                    LogbookServerSyncUtility.Listener(this@MainActivity),
                )
                if (setter != null) {
                    setter.setFragmentLoadListener(null)
                }
            }
        }

    /**
     * Returns where the sync tooltip points. In the redesign layout it returns the origin without
     * looking up any views. Otherwise x sums the left offsets of the toolbar body, sync button and
     * sync text, each relative to its own parent, plus half the text width; for example lefts of
     * 0, 200 and 10 with a 60 px wide text give x = 240. y is always 5 dp converted to pixels.
     */
    override fun getTooltipCoordinates(): PointF {
            if (viewModel.isRedesign()) {
                return PointF(0f, 0f)
            }
            val syncText = findViewById<View>(R.id.sync_text)
            val syncButton = findViewById<View>(R.id.syncButton)
            val finalXCoordinateOfTooltip = (findViewById<View>(R.id.toolbar_body).left + syncButton.left + syncText.left + (syncText.width / 2)).toFloat()
            return PointF(
                finalXCoordinateOfTooltip,
                PixelUtility.dpToPixels(
                    resources,
                    5,
                ).toFloat(),
            )
        }

    /**
     * Prepares the non-cancelable progress dialog and the two ProConnect result builders once, so
     * later code only has to set a message and show them.
     */
    private fun buildDialogs() {
        progressDialog = ProgressDialog(this, R.style.AppCompatAlertDialogStyle)
        progressDialog.setCancelable(false)
        progressDialog.setCanceledOnTouchOutside(false)
        proConnectFailedDialog = AlertDialog.Builder(this)
        proConnectFailedDialog.setTitle(R.string.proconnect_failed)
            .setMessage(R.string.proconnect_failed_message)
            .setPositiveButton(R.string.ok, null)
        proConnectSuccessDialog = AlertDialog.Builder(this)
        proConnectSuccessDialog.setTitle(R.string.proconnect_success)
            .setMessage(R.string.proconnect_success_message)
            .setPositiveButton(R.string.ok, null)
    }

    /**
     * Runs only when a background BLE device or a meter-sync device is paired. The list grows with
     * the API level: API 29 adds background location, API 31 adds Bluetooth scan and connect, so
     * on API 31 all three are checked and below API 29 the list stays empty. Only the permissions
     * not yet granted are passed on to be requested.
     */
    private fun checkAccessBackgroundLocationPermission() {
        if (MyApplication.application.getABleManager().areAnyBackgroundDevicesPaired() ||
            BlePairingUtility.isMeterSyncBluePaired(this)
        ) {
            val permissions = ArrayList<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                permissions.add(Manifest.permission.BLUETOOTH_SCAN)
                permissions.add(Manifest.permission.BLUETOOTH_CONNECT)
            }
            val notGrantedPermissions = PermissionsUtil.getNotGrantedPermissions(this, permissions)
            PermissionsUtil.checkPermissions(this, *notGrantedPermissions)
        }
    }

    /**
     * A warning still on screen from an earlier resume is dismissed first so a new check cannot
     * stack a second copy; the check itself is skipped while tests run.
     */
    private fun checkForBatteryOptimisation() {
        if (batteryOptimisationDialog != null && batteryOptimisationDialog!!.isShowing) {
            batteryOptimisationDialog?.dismiss()
            batteryOptimisationDialog = null
        }
        if (!MockUtil.isRunningTest()) {
            viewModel.checkAndShowBatteryWarning(this)
        }
    }

    private fun checkNotificationPermissions() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions need no
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PermissionsUtil.checkPermissions(this, Manifest.permission.POST_NOTIFICATIONS)
        }
    }

    private fun checkPermissions() {
        // Before Android 10 background location is not a separate permission, so only fine
        // location is requested. From Android 11 background location is asked for only once fine
        // location is granted, as the system ignores a request for both.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            PermissionsUtil.checkPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionsUtil.checkPermissions(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION,
            )
        } else {
            PermissionsUtil.checkPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    /**
     * Ends the analytics session of the fragment of the current tab, if that fragment logs
     * sessions; called when the app goes to the background.
     */
    private fun closeCurrentFragmentAnalyticsSession() {
        logger.i("Closing current session: " + viewModel.currentFragment.value)
        val fragment: Fragment? = currentFragment
        if (fragment is EventLogging.FragmentSessionLogger) {
            fragment.closeSession()
        }
    }

    /**
     * Closes the drawer first, then selects the History bottom button, which goes through the
     * toolbar listener to the view model.
     */
    private fun closeDrawerAndGoToHistory() {
        if (drawerManager != null) {
            drawerManager!!.closeDrawer()
        }
        toolBarManager?.selectBottomToolBarButton(BottomToolBar.Screen.HISTORY)
    }

    /**
     * Shows the success dialog with the server's message and lets the drawer reveal the hypo map
     * entry now that ProConnect is linked.
     */
    private fun completeProconnect(message: String?) {
        proConnectSuccessDialog.setMessage(message)
        proConnectSuccessDialog.show()
        if (drawerManager != null) {
            drawerManager!!.showHypoMapIfProconnected(this)
        }
    }

    /**
     * Non-cancelable, so the user must choose: "Yes" starts the logout task, "No" closes this
     * dialog and the sync progress dialog if it exists.
     */
    private fun displayLossOfDataDialog() {
        dlgLossOfData = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.upload_error)
            .setMessage(R.string.upload_sync_error_message)
            .setPositiveButton(R.string.yes) { _, _ -> viewModel.logoutTask() }
            .setNegativeButton(R.string.no) { dialog, _ ->
                dialog.cancel()
                if (dlgSyncProgress != null) {
                    dlgSyncProgress!!.dismiss()
                }
            }
            .setCancelable(false)
            .create()
        dlgLossOfData?.show()
    }

    /**
     * Maps the view model's current tab to the stored fragment. SYNC, or no tab at all, gives
     * null, and so does a tab whose slot was never filled; in those cases actions that act on the
     * current fragment do nothing.
     */
    private val currentFragment: Fragment?
        get() {
            return when (viewModel.currentFragment.value as Tab?) {
                Tab.HOME -> homeFragment
                Tab.HISTORY -> historyFragment
                Tab.REMINDERS -> remindersFragment
                Tab.HYPO -> hypoFragment
                Tab.SETTINGS -> settingsFragment
                Tab.GRAPHS -> graphsFragment
                Tab.PROFILE -> profileFragment
                else -> null
            }
        }

    /**
     * Blinded mode shows SyncSplashFragment as home, flagged through its croBlindedMode argument,
     * and fills only History and Profile besides; the redesign fills only Home; the classic layout
     * fills all seven slots. Any slot left empty resolves to null in currentFragment and
     * switchFragment.
     */
    private fun instantiateFragments() {
        if (CroUtil.isBlindedMode(this)) {
            homeFragment = instantiateFragment(this, SyncSplashFragment::class.java)
            val blindedModeArguments = Bundle()
            blindedModeArguments.putBoolean("croBlindedMode", true)
            homeFragment?.arguments = blindedModeArguments
            historyFragment = instantiateFragment(this, viewModel.getHistoryFragmentClass())
            profileFragment = instantiateFragment(this, ProfileFragment::class.java)
        } else if (viewModel.isRedesign()) {
            homeFragment = instantiateFragment(this, RedesignHomeFragment::class.java)
        } else {
            homeFragment = instantiateFragment(this, HomeFragment::class.java)
            historyFragment = instantiateFragment(this, viewModel.getHistoryFragmentClass())
            settingsFragment = instantiateFragment(this, SettingsFragment::class.java)
            hypoFragment = instantiateFragment(this, HypoFragment::class.java)
            remindersFragment = instantiateFragment(this, RemindersFragment::class.java)
            graphsFragment = instantiateFragment(this, GraphsFragment::class.java)
            profileFragment = instantiateFragment(this, ProfileFragment::class.java)
        }
    }

    /**
     * Builds the intent from the base context and attaches extras when given. Only the reminders
     * screen is started for a result, so its outcome returns through onActivityResult to the view
     * model.
     */
    private fun launchActivity(c: Class<*>, extras: Bundle? = null) {
        val i = Intent(baseContext, c)
        if (extras != null) {
            i.putExtras(extras)
        }
        if (c == RemindersActivity::class.java) {
            startActivityForResult(i, IntentConstants.REQUEST_REMINDERS_SIDEBAR)
        } else {
            startActivity(i)
        }
    }

    /**
     * Dispatches one view-model action to the matching UI work; a null action, or a type not
     * listed, is ignored. mainViewModel is the same view model passed by the observer in onCreate.
     */
    private fun handleAction(mainViewModel: MainActivityViewModel, action: MainActivityAction?) {
        when (action) {
            is MainActivityAction.LaunchQuickAdd -> startActivityForResult(action.intent, IntentConstants.REQUEST_QUICK_ADD)
            is MainActivityAction.CompleteProconnect -> completeProconnect(action.message)
            is MainActivityAction.CheckGetStartedFlow ->
                IcpaUtility.goToGetStartedFlowIfRequired(this, action.intent, action.firstMobileLogin)
            is MainActivityAction.LaunchActivity<*> -> launchActivity(action.clazz, action.bundle)
            is MainActivityAction.ShowSyncException -> showSyncException(action.exceptionClassName)
            is MainActivityAction.SelectBottomToolbarButton -> {
                // The bottom bar is shown before the button is selected so that the selected tab
                // is visible.
                toolBarManager?.showBottomBar()
                toolBarManager?.selectBottomToolBarButton(action.screen)
            }
            is MainActivityAction.RefreshHistory -> {
                (currentFragment as? GraphsFragment)?.refreshLogbook()
                (currentFragment as? HistoryFragment)?.goToTopOfLogbook(true)
            }
            is MainActivityAction.ShowSyncFinishedDialog -> {
                showSyncFinishedDialog(
                    action.downloadedReadings,
                    action.numHyposTwoWeeks,
                    action.syncMeterTimeStatus,
                    action.meterSyncFinished,
                    action.oldMeterTime,
                    action.fixedMeterTime,
                    action.deviceType,
                )
                // After the dialog is queued, the history list is refreshed only when History is
                // the tab on screen, compared by identity.
                val history = historyFragment
                if (currentFragment === history && history != null) {
                    history.refresh()
                }
            }
            is MainActivityAction.ShowInsulinOutsideSafeRangeDialog ->
                AlertDialog.Builder(this)
                    .setMessage(action.resId)
                    .setNeutralButton(R.string.ok) { _, _ ->
                        if (action.goToHistory) {
                            // The dialog cannot be cancelled, so the OK button is the only way out
                            // and the only place where the jump to History can happen.
                            closeDrawerAndGoToHistory()
                        }
                    }
                    .setCancelable(false)
                    .create()
                    .show()
            is MainActivityAction.ShowRejectedReadingsDialog ->
                AlertDialog.Builder(activity)
                    .setMessage(action.message)
                    .setNeutralButton(R.string.ok, null)
                    .show()
            is MainActivityAction.ShowExitDialog -> showExitDialog()
            is MainActivityAction.ShowSavedItemsDialog -> showSavedItemsDialog(action.itemCount)
            is MainActivityAction.HistoryPressBack -> (historyFragment as? HistoryFragment)?.onBackPressed()
            is MainActivityAction.DeepUrlAddEvent -> {
                // A deep link with an event type opens the add screen for that type, chosen by
                // layout; without a type the user is sent to pick one.
                val type = action.type
                if (type != null) {
                    viewModel.handleQuickAdd(
                        type,
                        type.deeplinkValue,
                        drawerManager?.isDrawerOpen ?: false,
                        if (mainViewModel.isRedesign()) RedesignAddEventActivity::class.java else AddEventActivity::class.java,
                    )
                } else {
                    viewModel.startSelectQuickAdd()
                }
            }
            is MainActivityAction.DeepUrlProfile -> {
                // Matches what drawer navigation does: an up arrow instead of the menu icon and no
                // bottom bar.
                drawerManager?.showUpArrow(true)
                toolBarManager?.hideBottomToolBar()
            }
            is MainActivityAction.DeepUrlOrderSyncHardware -> startActivity(action.intent)
            is MainActivityAction.DeepUrlGraphs -> {
                // The redesign shows graphs in their own activity. The classic layout stores the
                // deep-link bundle as the graphs fragment's arguments before selecting its tab, so
                // the arguments are in place when that fragment is shown.
                if (mainViewModel.isRedesign()) {
                    val intent = Intent(this, ChartsAndGraphsActivity::class.java)
                    intent.putExtras(action.bundle)
                    startActivity(intent)
                } else {
                    graphsFragment?.arguments = action.bundle
                    toolBarManager?.selectBottomToolBarButton(BottomToolBar.Screen.GRAPHS)
                }
            }
            is MainActivityAction.DeepUrlLogbookNovo -> {
                // Like the graphs case, the bundle becomes the history fragment's arguments before
                // its tab is selected.
                historyFragment?.arguments = action.bundle
                toolBarManager?.selectBottomToolBarButton(BottomToolBar.Screen.HISTORY)
            }
            is MainActivityAction.ShowLillySyncDialogs -> {
                // Shows one pen dialog per title and message pair, in list order, then refreshes
                // the history list when it is on screen.
                for ((title, message) in action.titlesAndMessages) {
                    showPenDialog(title, message)
                }
                val history = historyFragment
                if (currentFragment === history && history != null) {
                    history.refresh()
                }
            }
            is MainActivityAction.ShowDialoqErrorDialog ->
                showPenDialog(action.titleAndMessage.first, action.titleAndMessage.second)
            is MainActivityAction.ForwardActivityResultForBlindedMode ->
                homeFragment?.onActivityResult(action.requestCode, action.resultCode, action.data)
            is MainActivityAction.ShowPendingConsents -> {
                // Consents already answered with AGREE or DISAGREE are skipped; any other choice
                // starts one consent activity per consent.
                for (consent in action.consents) {
                    when (consent.choice) {
                        PartnerConsent.Choice.AGREE, PartnerConsent.Choice.DISAGREE -> {}
                        else -> PartnerConsentActivity.startActivityForConsent(this, consent)
                    }
                }
            }
            is MainActivityAction.ShowMinorLockedDialog -> showMinorLockedDialog()
            is MainActivityAction.ShowSendingEmailDialog -> showSendingEmailDialog(action.emailSent, action.isSuccessful)
            is MainActivityAction.StartActivity -> {
                val intent = Intent(this, action.clazz)
                intent.putExtras(action.intent)
                startActivity(intent)
            }
            is MainActivityAction.StartFlow -> FlowCoordinator.start(action.flow, this, action.bundle)
            is MainActivityAction.StartActivityForResult -> {
                val intent = Intent(this, action.clazz)
                intent.putExtras(action.intent)
                startActivityForResult(intent, action.requestCode)
            }
            is MainActivityAction.ShowBatteryOptimisationWarning ->
                showBatteryOptimisationWarning(action.appName, action.deviceName)
            else -> Unit
        }
    }

    /**
     * Reapplies the feature visibility of the two redesign buttons; the safe calls skip any button
     * the current layout lacks.
     */
    private fun regulateRedesignNavigationVisibility() {
        findViewById<Button>(R.id.dailyLogButton)?.visibility =
            viewModel.getNavigationFeatureVisibility(NavigationFeature.DAILY_LOG)
        findViewById<Button>(R.id.devicesButton)?.visibility =
            viewModel.getNavigationFeatureVisibility(NavigationFeature.DEVICES)
    }

    /**
     * Stores a fragment into the slot of the given tab; SYNC is ignored. For every tab except HOME
     * the argument must be non-null and of the slot's type, as the casts are to non-null types and
     * throw otherwise.
     */
    private fun setFragment(fragment: Fragment?, tab: Tab) {
        when (tab) {
            Tab.HOME -> homeFragment = fragment
            Tab.HISTORY -> historyFragment = fragment as GarvelinBaseDataFragment
            Tab.REMINDERS -> remindersFragment = fragment as RemindersFragment
            Tab.HYPO -> hypoFragment = fragment as HypoFragment
            Tab.SETTINGS -> settingsFragment = fragment as SettingsFragment
            Tab.GRAPHS -> graphsFragment = fragment as GraphsFragment
            Tab.PROFILE -> profileFragment = fragment as ProfileFragment
            else -> {}
        }
    }

    /**
     * Called on every resume in the redesign layout, so click listeners and button texts are
     * reapplied each time and reflect the current provider list.
     */
    private fun setupRedesignNavigation() {
        val dailyLogButton = findViewById<Button>(R.id.dailyLogButton)
        val devicesButton = findViewById<Button>(R.id.devicesButton)
        findViewById<ImageView>(R.id.accountButton).setOnClickListener { view ->
            disableViewTemporarily(view)
            startActivity(Intent(this, AccountActivity::class.java))
            overridePendingTransition(R.anim.slide_up, 0)
        }
        val hasProviders = viewModel.getProviders().isNotEmpty()
        val toolbarLayout = findViewById<ConstraintLayout>(R.id.toolbarConstraintLayout)
        val margin = PixelUtility.dpToPixels(resources, 16)
        toolbarLayout.onGlobalLayout {
            // Keep both navigation buttons inside the toolbar
            val maxButtonWidth = (toolbarLayout.width - margin) / 2
            dailyLogButton.maxWidth = maxButtonWidth
            devicesButton.maxWidth = maxButtonWidth
        }
        val careTeamButton = findViewById<Button>(R.id.pgsHealthcareButton)
        careTeamButton.setOnClickListener {
            FlowCoordinator.start(proConnectFlow(skin), this)
        }
        // The care-team button's visibility follows the PROVIDER feature flag; its text is set
        // below whether it is visible or not.
        careTeamButton.visibility = viewModel.getNavigationFeatureVisibility(NavigationFeature.PROVIDER)
        if (hasProviders) {
            val providers = viewModel.getProviders()
            // With exactly one provider the button shows that provider's name; with two or more it
            // shows the generic care-teams label.
            careTeamButton.text =
                if (providers.size == 1) providers.first().name else getString(R.string.care_teams)
        } else {
            careTeamButton.text = getString(R.string.add_care_team)
        }
        dailyLogButton.setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        devicesButton.setOnClickListener {
            startActivity(Intent(this, SyncSplashActivity::class.java))
        }
    }

    /**
     * Stores the dialog so checkForBatteryOptimisation can dismiss it on a later resume;
     * "Settings" opens this app's details page in system settings.
     */
    private fun showBatteryOptimisationWarning(appName: String, deviceName: String) {
        logger.i("Showing battery optimisation dialog")
        val message = getString(R.string.battery_optimisation_warning, appName, deviceName)
        batteryOptimisationDialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.warning)
            .setMessage(message)
            .setPositiveButton(R.string.settings) { _, _ ->
                startActivity(PermissionsUtil.getAppDetailsSettingsIntent(this))
            }
            .setNegativeButton(R.string.cancel) { _, _ -> }
            .setCancelable(false)
            .show()
    }

    /**
     * Called from onResume only on API 34 and later. It returns early once the dialog has been
     * answered before, or when there are no enabled reminders and no paired device named "Lilly
     * Tempo". Both buttons record that it was shown; dismissing it any other way records nothing,
     * so it comes back on the next resume.
     */
    private fun showEnableRemindersDialog() {
        val enabledReminders = databaseHelper.reminderDao.queryBuilder().query().filter { it.enabled }
        val pairedDeviceNames = MyApplication.application.getABleManager().listOfPairedDevice.flatMap { it.names }
        val hasLillyTempo = pairedDeviceNames.any { it == "Lilly Tempo" }
        if (AppPreferences.isAlarmPermissionDialogShown(this)) {
            return
        }
        if (enabledReminders.isEmpty() && !hasLillyTempo) {
            return
        }
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.alarm_dialog_title))
            .setMessage(getString(R.string.alarm_dialog_message))
            .setPositiveButton(R.string.settings) { dialogInterface, _ ->
                val intent = Intent()
                // This is the system settings action for granting this app permission to schedule
                // exact alarms.
                intent.action = "android.settings.REQUEST_SCHEDULE_EXACT_ALARM"
                startActivity(intent)
                AppPreferences.setAlarmPermissionDialogShown(this, true)
                dialogInterface.dismiss()
            }
            .setNegativeButton(R.string.cancel) { dialogInterface, _ ->
                AppPreferences.setAlarmPermissionDialogShown(this, true)
                dialogInterface.dismiss()
            }
            .create()
        dialog.show()
    }

    /**
     * "Yes" finishes the activity with result code 3 for the activity that started it; tapping
     * outside closes the dialog like "No".
     */
    private fun showExitDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.exit_garvelin)
        builder.setPositiveButton(R.string.yes) { _, _ ->
            setResult(3)
            finish()
        }
        builder.setNegativeButton(R.string.no) { dialog, _ -> dialog.dismiss() }
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.show()
    }

    /**
     * Replaces any locked dialog still showing and fills the guardian's email into the HTML text,
     * or an empty string when none is stored. A user sync then starts; when it completes and the
     * minor lock no longer applies, the locked and sending-email dialogs close and the minor
     * onboarding starts. Sync errors are ignored, leaving the dialog up.
     */
    private fun showMinorLockedDialog() {
        if (lockedMinorDialog != null && lockedMinorDialog!!.isShowing) {
            lockedMinorDialog?.dismiss()
            lockedMinorDialog = null
        }
        val guardianEmail = AppPreferences.getGuardianEmail(this) ?: ""
        lockedMinorDialog = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.parental_consent_required)
            .setMessage(Html.fromHtml(getString(R.string.parental_consent_required_text, guardianEmail)))
            .setPositiveButton(R.string.try_again_later) { _, _ -> viewModel.serverSyncAndLogout() }
            .setNegativeButton(R.string.resend_email) { _, _ -> viewModel.resendGuardianEmail() }
            .setCancelable(false)
            .show()
        ServerSyncUtility.syncUser(
            this,
            object : ServerSyncSession.ServerSyncProgressListener {
                override fun onComplete() {
                    if (!FtueUtility.shouldLockBecauseMinor(this@MainActivity)) {
                        lockedMinorDialog?.dismiss()
                        sendingEmailDialog?.dismiss()
                        startOnboardingForMinorAfterUnlock()
                    }
                }

                override fun onError(error: Throwable) {}

                override fun onStart(objectClass: Class<*>) {}

                override fun onUpdate(current: Int, total: Int) {}
            },
        )
    }

    /**
     * Picks the message from the two flags: sent and successful gives "email sent", sent but
     * unsuccessful gives an error, and not sent gives "sending" whatever isSuccessful says. Only
     * after a send attempt does an OK button appear, which returns to the locked dialog; while
     * sending, the non-cancelable dialog stays until it is replaced or closed by
     * showMinorLockedDialog's sync callback.
     */
    private fun showSendingEmailDialog(emailSent: Boolean, isSuccessful: Boolean) {
        val messageId =
            if (emailSent && isSuccessful) {
                R.string.email_sent
            } else if (emailSent && !isSuccessful) {
                R.string.error_sending_email
            } else {
                R.string.sending_email
            }
        val builder = AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle)
            .setTitle(R.string.parental_consent_required)
            .setMessage(messageId)
            .setCancelable(false)
        if (emailSent) {
            builder.setPositiveButton(R.string.ok) { _, _ -> showMinorLockedDialog() }
        }
        if (sendingEmailDialog != null && sendingEmailDialog!!.isShowing) {
            sendingEmailDialog?.dismiss()
            sendingEmailDialog = null
        }
        sendingEmailDialog = builder.show()
    }

    /**
     * Exceptions arrive as class-name strings and are matched by name; any other name shows
     * nothing.
     */
    private fun showSyncException(exceptionClassName: String?) {
        if (exceptionClassName == ValidationException::class.java.name) {
            LogbookServerSyncUtility.displayValidationExceptionDialog(this)
        } else if (exceptionClassName == AuthorizationException::class.java.name) {
            LogbookServerSyncUtility.displaySessionExpiredDialog(this)
        }
    }

    private fun startCurrentFragmentAnalyticsSession() {
        logger.d("Starting current session")
        val fragment: Fragment? = currentFragment
        if (fragment is EventLogging.FragmentSessionLogger) {
            fragment.startSession()
        }
    }

    /**
     * Shows the fragment for a tab. Fragments are compared by simple class name: when the shown
     * fragment has the same class name but is another instance, such as one the fragment manager
     * restored, it is adopted into the tab's slot instead of being replaced. When both names are
     * empty, because nothing is shown and the slot is null, nothing changes either.
     */
    private fun switchFragment(tab: Tab) {
        logger.i("GOTO FRAG $tab")
        var newFragment: Fragment? =
            when (tab) {
                Tab.HOME -> homeFragment
                Tab.HISTORY -> historyFragment
                Tab.REMINDERS -> remindersFragment
                Tab.HYPO -> hypoFragment
                Tab.SETTINGS -> settingsFragment
                Tab.GRAPHS -> graphsFragment
                Tab.PROFILE -> profileFragment
                else -> {
                    logger.e(Logging.Tags.NONE, "gotoFragment called with invalid Tab value")
                    null
                }
            }
        toolBarManager?.setElevation(this, tab)
        val fragmentManager = supportFragmentManager
        val shownFragment = fragmentManager.findFragmentById(R.id.content)
        val shownName = shownFragment?.javaClass?.simpleName ?: ""
        val newName = newFragment?.javaClass?.simpleName ?: ""
        if (newName == shownName) {
            if (newFragment != shownFragment) {
                setFragment(shownFragment, tab)
                newFragment = shownFragment
            }
        } else {
            logger.d(Logging.Tags.NONE, "Switching to $newName")
            // Portrait is forced on every real switch; changeOrientation can request another
            // orientation afterwards.
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            if (newFragment != null) {
                try {
                    val transaction = fragmentManager.beginTransaction()
                    transaction.replace(R.id.content, newFragment)
                    // A plain commit is used only when leaving the history fragment; every other
                    // switch tolerates state loss so a switch after onSaveInstanceState does not
                    // throw.
                    if (shownFragment == historyFragment) {
                        transaction.commit()
                    } else {
                        transaction.commitAllowingStateLoss()
                    }
                    checkAndShowServerSyncSnackbar(true)
                } catch (e: Exception) {
                    logger.e("Error switching fragments from $shownName to $newName", e)
                    EventLogging.logCrashlyticsException(e)
                    val transaction = fragmentManager.beginTransaction()
                    transaction.replace(R.id.content, newFragment)
                    transaction.commitAllowingStateLoss()
                }
                // The toolbar is only updated when a fragment was actually placed; a tab with an
                // empty slot leaves the screen and the toolbar as they were.
                toolBarManager?.setBottomButtonSelected(tab)
                toolBarManager?.resetToolBarPosition()
            }
        }
        drawerManager?.closeDrawer()
        drawerManager?.switchToolbarIcon(this)
        // Whichever fragment ends up shown, including an adopted one, gets the load listener,
        // starts its analytics session and triggers a sync check.
        if (newFragment is FragmentLoadListener.Setter) {
            newFragment.setFragmentLoadListener(fragmentLoadListener)
        }
        if (newFragment is EventLogging.FragmentSessionLogger) {
            logger.d("Starting session : $newFragment")
            newFragment.startSession()
        }
        syncIfNeeded()
    }

    /**
     * Records the time of the check, then hands getAppConfig two callbacks: one refreshes the home
     * fragment when it is both current and a BaseHomeFragment, the other starts a server sync; the
     * view model decides which one runs.
     */
    private fun syncIfNeeded() {
        lastSyncTimestamp = Date().time
        viewModel.getAppConfig(
            {
                if (currentFragment === homeFragment && homeFragment is BaseHomeFragment) {
                    (homeFragment as? BaseHomeFragment)?.refresh()
                }
            },
            {
                serverSync(true)
            },
        )
    }

    override fun appCameToForeground() {
        super.appCameToForeground()
        viewModel.handleCameToForeground()
    }

    /**
     * Synchronized on the activity instance; closes the analytics session of the fragment on
     * screen when the app leaves the foreground.
     */
    @Synchronized
    override fun appWentToBackground() {
        super.appWentToBackground()
        closeCurrentFragmentAnalyticsSession()
    }

    /**
     * Only the redesign layout reacts to a config update: the config is stored on the view model
     * and then the navigation button visibility is recomputed; the classic layout ignores it.
     */
    override fun applyConfig(config: AppConfig) {
        if (viewModel.isRedesign()) {
            viewModel.appConfig = config
            regulateRedesignNavigationVisibility()
        }
    }

    /**
     * The flag is set before the orientation request so the view model knows the coming
     * orientation change was asked for.
     */
    override fun changeOrientation() {
        viewModel.onOrientationChange = true
        requestedOrientation = viewModel.getRequestedOrientation()
    }

    /**
     * In CRO builds the server-sync snackbar appears only on the Home and Graphs tabs; on any
     * other tab it is dismissed instead.
     */
    override fun checkAndShowServerSyncSnackbar(connectionJustEstablished: Boolean) {
        if (GKConfig.isCro(applicationContext) &&
            viewModel.currentFragment.value != Tab.HOME &&
            viewModel.currentFragment.value != Tab.GRAPHS
        ) {
            ServerSyncSnackbarHelper.dismiss()
        } else {
            super.checkAndShowServerSyncSnackbar(connectionJustEstablished)
        }
    }

    /**
     * Public entry point for a tab change; it goes through the view model so that switchFragment
     * runs from the LiveData observer like every other switch.
     */
    fun goToFragment(fragment: Tab) {
        viewModel.goToFragment(fragment)
    }

    /**
     * Runs on the UI thread. It refreshes the home fragment when that is a BaseHomeFragment and
     * updates the drawer, then opens the treatment plan screen only when the plan was updated, the
     * shared instance is not finishing and a latest revision exists.
     */
    override fun midsUpdated() {
        runOnUiThread {
            if (homeFragment is BaseHomeFragment) {
                val baseFragment: BaseHomeFragment? = homeFragment as BaseHomeFragment?
                if (baseFragment != null) {
                    baseFragment.midsUpdated()
                } else {
                    Handler().postDelayed({ midsUpdated() }, 2000L)
                }
            }
            if (drawerManager != null) {
                drawerManager!!.updateNavigationDrawer()
            }
            if (viewModel.getTreatmentPlanUpdated() && !instance.isFinishing &&
                MidsManager.sharedInstance().state.getLatestRevision(this) != null
            ) {
                startActivity(viewModel.getTreatmentPlanIntent())
            }
        }
    }

    /**
     * Every activity result, including the quick-add and reminders requests started here, is
     * handed to the view model for parsing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        viewModel.parseActivityResult(this, resultCode, requestCode, data)
    }

    /**
     * An open drawer is closed first; otherwise the view model decides what back does.
     */
    @Suppress("OVERRIDE_DEPRECATION", "Deprecation")
    override fun onBackPressed() {
        if (drawerManager != null && drawerManager!!.isDrawerOpen) {
            drawerManager!!.closeDrawer()
        } else {
            viewModel.handleBackPressed()
        }
    }

    override fun onBleSyncCompleted(intent: Intent) {
        super.onBleSyncCompleted(intent)
        viewModel.bleSyncCompleted()
    }

    /**
     * Landscape hides both toolbars and portrait shows them again; the drawer is told of the
     * change in either case.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (drawerManager != null) {
            drawerManager!!.onConfigurationChanged(newConfig)
        }
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toolBarManager?.hideToolBars()
        } else {
            toolBarManager?.showToolBars()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The shared instance and the logger are set before super.onCreate, so they are already in
        // place while it runs.
        instance = this
        logger = Logging.getLogger(MainActivity::class.java.simpleName)
        super.onCreate(savedInstanceState)
        setContentView(viewModel.getMainLayout())
        rootView = findViewById(R.id.main_layout)
        showSyncingToast = true
        // A default config is stored when none is saved, because BehaviorSubject.createDefault
        // below does not accept null.
        if (AppPreferences.getAppConfig(this) == null) {
            AppPreferences.setAppConfig(this, AppConfig.defaultConfig)
        }
        MyApplication.application.updateFensalorEngineUploadConfig()
        appConfigSubject = BehaviorSubject.createDefault(AppPreferences.getAppConfig(this))
        // Fragments must exist before the observers below fire switchFragment, which reads the tab
        // slots.
        instantiateFragments()
        setPushPreferences()
        ServerSyncUtility.setListenerClass(LogbookServerSyncUtility.Listener::class.java)
        TransportStatusReceiver.getInstance().addListener(this)
        // The redesign draws a gradient window background behind a transparent status bar and
        // creates no toolbar or drawer manager, so those fields stay null for this activity's
        // lifetime.
        if (viewModel.isRedesign()) {
            skin = RedesignSkin
            val bg =
                activity.resources.getDrawable(
                    com.garvelin.ui.R.drawable.blue_gradient_background,
                )
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = activity.resources.getColor(android.R.color.transparent)
            window.setBackgroundDrawable(bg)
        } else {
            val listener = ToolBarListener()
            toolbarListener = listener
            toolBarManager = ToolBarManager(this, listener, CroUtil.isBlindedMode(this))
            drawerManager = DrawerManager(this, DrawerNavigationListener())
        }
        buildDialogs()

        // Prevent keyboard from showing automatically
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)

        isSmallScreen = ScreenUtility.isSmallScreen(this)
        viewModel.setup(intent, savedInstanceState)
        PendoUtil.switchUser(MyApplication.application)
        // Only when the intent carries no deep link this activity handles, and a treatment plan
        // exists, are the MIDS reloaded here.
        if (!processDeepLink(intent)) {
            if (MidsManager
                    .sharedInstance()
                    .treatmentPlan != null
            ) {
                MidsManager.sharedInstance().reloadMids(activity, true)
            }
        }
        // When Bluetooth is needed the location permissions are requested; otherwise background
        // location and Bluetooth permissions are checked only if a background device is paired.
        if (IcpaUtility.isBluetoothNeeded) {
            checkPermissions()
        } else {
            checkAccessBackgroundLocationPermission()
        }
        checkNotificationPermissions()

        // Each tab change switches fragments; the tab is asserted non-null, so a null value throws
        // here.
        viewModel.currentFragment.observe(this) { tab: Tab? -> switchFragment(tab!!) }
        viewModel.action.observe(this) { action: MainActivityAction? ->
            handleAction(
                viewModel,
                action,
            )
        }
        // Any change closes the current progress dialog first; when a sync starts, a fresh
        // non-cancelable horizontal bar from 0 to 100 is shown, with its numeric label cleared.
        viewModel.syncInProgress.observe(this) { inProgress: Boolean? ->
            dlgSyncProgress?.dismiss()
            if (inProgress!!) {
                dlgSyncProgress?.dismiss()
                val dialog = ProgressDialog(activity, R.style.AppCompatAlertDialogStyle)
                dlgSyncProgress = dialog
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.setMessage(dialog.context.getString(R.string.progress_logging_out))
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
                dialog.setProgressNumberFormat("")
                dialog.max = 100
                dialog.show()
            }
        }
        // Progress is applied only while the dialog is showing; values are read against the
        // maximum of 100 set above, so 45 fills 45 percent of the bar.
        viewModel.syncProgress.observe(this) { percentage: Int? ->
            val dialog = dlgSyncProgress
            if (dialog != null && dialog.isShowing) {
                dialog.progress = percentage!!
            }
        }
        viewModel.syncError.observe(this) { error: Boolean ->
            if (dlgLossOfData != null && dlgLossOfData!!.isShowing || !error) {
                return@observe
            }
            displayLossOfDataDialog()
        }
        // While logging out, an indeterminate non-cancelable spinner replaces any earlier logout
        // dialog; false just closes it.
        viewModel.isLoggingOut.observe(this) { loggingOut: Boolean? ->
            dlgLogout?.dismiss()
            if (loggingOut!!) {
                val dialog = ProgressDialog(activity, R.style.AppCompatAlertDialogStyle)
                dlgLogout = dialog
                dialog.isIndeterminate = true
                dialog.setMessage(dialog.context.getString(R.string.progress_logging_out))
                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
            }
        }

        // Computed after the toolbar manager is created, so it is false in the redesign layout.
        screenHasBottombar = toolBarManager != null && toolBarManager!!.isVisible
    }

    /**
     * Blinded mode gets no sync menu. Otherwise the sync item's action view forwards clicks to the
     * toolbar listener, which opens the sync screen; without that listener the click does nothing.
     */
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        if (!CroUtil.isBlindedMode(this)) {
            menuInflater.inflate(R.menu.sync, menu)
            if (menu != null) {
                val syncItem = menu.findItem(R.id.syncButton)
                if (syncItem != null) {
                    val actionView = syncItem.getActionView()
                    if (actionView != null) {
                        actionView.setOnClickListener { toolbarListener?.onSyncButtonClicked() }
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Removes the transport listener added in onCreate before the activity is destroyed.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        TransportStatusReceiver.getInstance().removeListener(this)
        super.onDestroy()
    }

    /**
     * A new intent first lets the view model pick the starting tab, then shows the checkup-dose
     * screen and any readings alert. When the intent carries a sync-finished runnable, the
     * runnable is bound to this activity and run on the UI thread.
     */
    override fun onNewIntent(intent: Intent) {
        TransportStatusReceiver.getInstance()
        viewModel.checkStartingFragmentFromIntent(intent)
        var handled = false
        if (intent != null) {
            val midsManager = MidsManager.sharedInstance()
            midsManager.showCheckupDoseActivity(instance)
            AlertManager.checkAndShowReadingsAlert(instance)
            val runnable = intent.getParcelableExtra<SyncFinishedRunnable>("syncFinishedRunnable")
            if (runnable != null) {
                runnable.activity = this
                runOnUiThread(runnable)
                handled = true
            }
        }
        if (!handled) {
            MidsManager.sharedInstance().showCheckupDoseActivity(instance)
        }
    }

    /**
     * Menu items are passed to the drawer toggle; without a drawer no item is handled here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (drawerManager != null) {
            drawerManager!!.drawerToggleOnOptionItemSelected(item)
        } else {
            false
        }
    }

    /**
     * Mirrors onResume: the config subscription is disposed and both receivers are unregistered.
     * Unregistering removes a receiver for all its filters, so one call covers the three filters
     * of lillyListener; unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    override fun onPause() {
        subscription.dispose()
        ServerSyncSnackbarHelper.dismiss()
        unregisterReceiver(lillyListener)
        unregisterReceiver(newInsulinPenAlarmListener)
        super.onPause()
    }

    override fun onPiClicked(medName: String) {
        showPiDialogFragmentWithArgs(medName)
    }

    /**
     * Forwarded so the drawer can finish its setup once the activity's state is restored.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (drawerManager != null) {
            drawerManager!!.onPostCreate()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionsUtil.onRequestPermissionsResult(this, requestCode, permissions, grantResults)
    }

    override fun onResume() {
        super.onResume()
        // Reassigned on every resume so the shared instance points at the activity now in the
        // foreground.
        instance = this
        subscription = CompositeDisposable()
        val configSubject = appConfigSubject
        if (configSubject != null) {
            // A BehaviorSubject replays its latest config to a new subscriber, so applyConfig runs
            // at once with the current value and again on each later update.
            subscription.add(configSubject.subscribe({ appConfig: AppConfig? ->
                if (appConfig != null) {
                    applyConfig(appConfig)
                }
            }))
        }
        syncIfNeeded()
        viewModel.handleResume()
        if (viewModel.isRedesign()) {
            setupRedesignNavigation()
            regulateRedesignNavigationVisibility()
        }

        // The exact-alarm reminder dialog is offered only on API 34 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            showEnableRemindersDialog()
        }

        if (drawerManager != null) {
            drawerManager!!.updateNavigationDrawer()
        }
        EventLogging.refreshLogger(this)
        // lillyListener is registered once for each of the three Lilly filters;
        // RECEIVER_NOT_EXPORTED limits all four registrations to broadcasts from this app.
        ContextCompat.registerReceiver(
            this,
            lillyListener,
            viewModel.lillyNoSyncReceiverIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            lillyListener,
            viewModel.lillyFailedConnectionReceiverIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            lillyListener,
            viewModel.lillyDoseGapsIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        ContextCompat.registerReceiver(
            this,
            newInsulinPenAlarmListener,
            viewModel.newPenAlarmReceiverIntentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
        EventLogging.refreshLogger(this)

        // Checked on every resume so the minor onboarding starts as soon as the lock no longer
        // applies.
        startOnboardingForMinorAfterUnlock()
        checkForBatteryOptimisation()
    }

    override fun onSaveInstanceState(bundle: Bundle) {
        super.onSaveInstanceState(bundle)
        viewModel.appendToSaveInstanceStateBundle(bundle)
    }

    /**
     * Marks the graphs fragment to open on its trends tab, when that fragment exists, and then
     * selects the Graphs button.
     */
    override fun onSeeAllTrendsClicked() {
        if (graphsFragment != null) {
            val graphsTabBundle = Bundle()
            graphsTabBundle.putBoolean("trendsTab", true)
            graphsFragment!!.setArguments(graphsTabBundle)
        }
        toolBarManager?.selectBottomToolBarButton(BottomToolBar.Screen.GRAPHS)
    }

    /**
     * Detects the USB device; any exception during detection ends the handling silently. A sync
     * starts only when the view model accepts the device type and the DEVICES feature flag is
     * enabled; a new GUID is stored with the USB transfer type before the sync starts with that
     * same GUID.
     */
    override fun onTransportStateChange() {
        val deviceType: SyncDeviceType
        try {
            deviceType = UsbHelper.getInstance().detectAndSetSupportedDevice()
        } catch (e: Exception) {
            return
        }
        if (viewModel.shouldSyncUsbDevice(deviceType) && viewModel.getNavigationFeatureFlag(
                NavigationFeature.DEVICES,
            ) === FeatureFlag.ENABLED
        ) {
            logger.d("USB Meter plugged in, starting tutorial")
            val guid = DatabaseHelper.getNewGuid()
            AppPreferences.setMultiDeviceTransferType(this, FensalorConnectionType.USB, guid)
            SyncActivityViewModel.sync(this, deviceType, guid, skin = skin)
        }
    }

    override fun processDeepLink(intent: Intent): Boolean {
        return viewModel.processDeepLink(intent, this)
    }

    override fun setTitle(title: CharSequence) {
        // Title changes are ignored on this screen
    }

    /**
     * Opens the consent dialog for the INSULET source.
     */
    fun showInsuletDataDialog() {
        showConsentDialogFragment(ConsentSource.INSULET)
    }

    /**
     * Replaces any sync-finished dialog already shown under the same tag with a new one built from
     * these values. The transaction is added to the back stack, so back removes the dialog, and is
     * committed allowing state loss; a failed commit is only printed.
     */
    fun showSyncFinishedDialog(
        frommeterCount: Int,
        fromTandemCount: Int,
        timeStatus: SyncFinishedDialogFragment.SyncMeterTimeStatus?,
        syncType: SyncFinishedDialogFragment.SyncFinishedType,
        sessionStartDatetime: Date?,
        sessionEndDatetime: Date?,
        deviceType: SyncDeviceType?,
    ) {
        val ft = supportFragmentManager.beginTransaction()
        val prev = supportFragmentManager.findFragmentByTag("syncfinisheddialog")
        if (prev != null) {
            val df = prev as DialogFragment
            df.dismissAllowingStateLoss()
        }
        ft.addToBackStack(null)
        val dialogFragment =
            SyncFinishedDialogFragment.newInstance(
                frommeterCount,
                fromTandemCount,
                timeStatus,
                syncType,
                sessionStartDatetime,
                sessionEndDatetime,
                deviceType,
            )
        ft.add(dialogFragment, "syncfinisheddialog")
        try {
            ft.commitAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Starts the minor onboarding once: the preference is cleared before the flow starts, so later
     * resumes or sync callbacks do not start it again.
     */
    private fun startOnboardingForMinorAfterUnlock() {
        if (AppPreferences.isShowOnboardingForMinor(this) &&
            !FtueUtility.shouldLockBecauseMinor(this) &&
            AppPreferences.isShowOnboardingForMinor(this)
        ) {
            AppPreferences.setShowOnboardingForMinor(this, false)
            FlowCoordinator.start(onboardingFlowFromTypeOfDiabetes(), this)
        }
    }

    /**
     * Identifies which partner a consent dialog is for.
     */
    enum class ConsentSource {
        LIFESCAN,
        INSULET,
    }

    /**
     * Drawer navigation to a tab shows an up arrow and hides the bottom bar, while activities
     * launched from the drawer return their results to onActivityResult under request code 22.
     */
    private inner class DrawerNavigationListener : DrawerManager.DrawerNavigationListener {
        override fun navigateToActivity(clazz: Class<*>) {
            launchActivity(clazz)
        }

        override fun navigateToFragment(tab: Tab) {
            if (drawerManager != null) {
                drawerManager!!.showUpArrow(true)
            }
            if (toolBarManager != null) {
                toolBarManager!!.hideBottomBar()
            }
            viewModel.goToFragment(tab)
        }

        override fun onDrawerBackPressed() {
            onBackPressed()
        }

        override fun startActivityWithIntent(intent: Intent) {
            startActivityForResult(intent, 22)
        }
    }

    /**
     * Bottom-tab clicks restore the drawer icon before changing tab; quick-add clicks open the add
     * screen chosen by layout, and the sync button opens the sync splash screen.
     */
    private inner class ToolBarListener : ToolBarManager.ToolBarListener {
        override fun onBottomTabClicked(tab: Tab) {
            if (drawerManager != null) {
                drawerManager!!.showUpArrow(false)
            }
            viewModel.goToFragment(tab)
        }

        override fun onQuickAddBarButtonClicked(selectedEventType: AddEvent.Type, logType: String) {
            viewModel.handleQuickAdd(
                selectedEventType,
                logType,
                drawerManager?.isDrawerOpen ?: false,
                if (this@MainActivity.isRedesign) {
                    RedesignAddEventActivity::class.java
                } else {
                    AddEventActivity::class.java
                },
            )
        }

        override fun onQuickAddButtonClicked() {
            viewModel.startSelectQuickAdd()
        }

        override fun onSyncButtonClicked() {
            launchActivity(SyncSplashActivity::class.java)
        }
    }

    /**
     * SYNC has no fragment slot, so switchFragment logs an error for it and currentFragment
     * returns null.
     */
    enum class Tab {
        HOME,
        HISTORY,
        REMINDERS,
        GRAPHS,
        HYPO,
        SETTINGS,
        PROFILE,
        SYNC,
    }

    /**
     * Shared with the rest of the app. appConfigSubject is replaced by each new MainActivity in
     * onCreate. instance is lateinit and throws UninitializedPropertyAccessException when read
     * before the first onCreate, which isInstanceInitialized lets callers check.
     */
    companion object {
        var appConfigSubject: BehaviorSubject<AppConfig>? = null
        var readyToSyncActivity: ReadyToSyncActivity? = null

        @JvmField
        var isSmallScreen: Boolean = false

        lateinit var instance: MainActivity

        fun isInstanceInitialized(): Boolean = this::instance.isInitialized
    }
}
