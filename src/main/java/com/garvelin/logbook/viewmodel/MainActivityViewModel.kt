/*
 * Turns launch intents, saved state, activity results, deep links, device-sync results and back
 * presses into MainActivityAction values that the main screen observes through the action
 * LiveData, and tracks which Tab is shown. Most methods read or write shared singletons such as
 * AppPreferences, MidsManager and ServerSyncUtility, then post one or more actions rather than
 * touching views. setup is meant to run first with the launching intent and any saved Bundle. It
 * fills currentFragment, hostSkin and the enrollment and notification flags that handleResume,
 * handleQuickAdd and processRequestedDevices later read. Separate LiveData fields report
 * server-sync progress, sync errors and logout state for serverSyncAndLogout.
 */
package com.garvelin.logbook.viewmodel

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.preferences.AppPreferences
import com.garvelin.config.AppConfig
import com.garvelin.config.Feature
import com.garvelin.config.FeatureFlag
import com.garvelin.config.NavigationFeature
import com.garvelin.data.gkmodels.GKGoal
import com.garvelin.data.gkmodels.GKUser
import com.garvelin.data.models.PartnerConsent
import com.garvelin.data.models.ProviderGroupSite
import com.garvelin.devicesync.ble.BleSyncService
import com.garvelin.devicesync.metersync.LillyTempoSyncParameters
import com.garvelin.devicesync.metersync.MeterSyncParameters
import com.garvelin.devicesync.metersync.PenSyncParameters
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.glookoble.DeviceManagerProtocol
import com.garvelin.library.activity.GenericFensalorTutorialActivity
import com.garvelin.library.activity.GarvelinBaseActivity
import com.garvelin.library.fragment.GarvelinBaseDataFragment
import com.garvelin.library.models.AddEvent
import com.garvelin.library.servertasks.GKGetCountriesTask
import com.garvelin.library.servertasks.GKPostApplicationUpgradeTask
import com.garvelin.library.servertasks.user.GKLogoutTask
import com.garvelin.library.servertasks.v3.AppConfigApi
import com.garvelin.library.servertasks.v3.PartnerConsentsApi
import com.garvelin.library.servertasks.v3.ResendGuardianEmail
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.library.ui.skin.Skin
import com.garvelin.library.utilities.AppStateUtil
import com.garvelin.library.utilities.CroUtil
import com.garvelin.library.utilities.DeviceSyncUtil
import com.garvelin.library.utilities.LillyNotificationHelper
import com.garvelin.library.utilities.SelectedDeviceType
import com.garvelin.library.utilities.createRetrofit
import com.garvelin.library.utilities.getIntent
import com.garvelin.logbook.activity.ActivationActivity
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.MainActivity.Tab
import com.garvelin.logbook.activity.ShareActivity
import com.garvelin.logbook.activity.event.AddEventActivity
import com.garvelin.logbook.activity.event.SelectAddEventActivity
import com.garvelin.logbook.activity.ftue.FtueDeviceTypeSelectionActivity
import com.garvelin.logbook.activity.redesign.CommunicationsActivity
import com.garvelin.logbook.activity.redesign.DataSharingActivity
import com.garvelin.logbook.activity.reminders.RemindersActivity
import com.garvelin.logbook.activity.sync.CloudAccountActivity
import com.garvelin.logbook.activity.sync.ConnectAppsActivity
import com.garvelin.logbook.activity.sync.DeviceListActivity
import com.garvelin.logbook.activity.sync.SyncSplashActivity
import com.garvelin.logbook.activity.tutorials.LogbookLightBlueTutorialActivity
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.GetStartedFlow
import com.garvelin.logbook.flows.Op5ConnectionFlow
import com.garvelin.logbook.flows.cloudConnectionFlow
import com.garvelin.logbook.flows.onboardingLogYourMealsFlow
import com.garvelin.logbook.fragment.GraphsFragment
import com.garvelin.logbook.fragment.HistoryFragment
import com.garvelin.logbook.fragment.SyncFinishedDialogFragment
import com.garvelin.logbook.ftue.FtueUtility
import com.garvelin.logbook.listener.ApplicationUpgradeListener
import com.garvelin.logbook.model.activity.MainActivityAction
import com.garvelin.logbook.ui.BottomToolBar
import com.garvelin.logbook.ui.ServerSyncSnackbarHelper
import com.garvelin.logbook.utility.GarvelinActivityLifecycleObserver
import com.garvelin.logbook.utility.LogbookServerSyncUtility
import com.garvelin.logbook.utility.LogoutUtil
import com.garvelin.logbook.utility.MedicationReferenceUtility
import com.garvelin.logbook.utility.getGKUserOrLogout
import com.garvelin.logbook.viewmodel.sync.SyncActivityViewModel
import com.garvelin.mids.activity.TreatmentPlanUpdatedActivity
import com.garvelin.mids.core.AlertManager
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.core.MidsScheduleManager
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.receiver.MidsUpdatedReceiver
import com.garvelin.mids.util.MidsPrefs
import com.garvelin.networking.ApiListener
import com.garvelin.networking.retrofit2.RetrofitUtil
import com.garvelin.serversync.ServerSyncSession
import com.garvelin.serversync.ServerSyncUtility
import com.garvelin.syncdevicetypes.SyncDeviceType
import com.garvelin.syncdevicetypes.TransportType
import com.garvelin.ui.skin.RedesignSkin
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import com.garvelin.util.Logging
import com.garvelin.util.MockUtil
import com.garvelin.util.OrientationUtil
import com.garvelin.util.StringUtility
import com.segment.analytics.Properties
import com.urbanairship.UAirship
import flow.FlowCoordinator
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import retrofit2.Response
import java.util.Date

/**
 * Holds the application Context rather than an Activity, so it outlives configuration changes;
 * collaborators marked by inject are resolved lazily through Koin on first use.
 */
open class MainActivityViewModel(val applicationContext: Context) : ViewModel(), KoinComponent {
    /**
     * Single outgoing command stream; each assignment replaces the previous action, so two writes
     * in a row leave only the last as the current value. It is internal rather than private so
     * code in the same module can post actions too.
     */
    internal val _action = MutableLiveData<MainActivityAction>()
    val action: LiveData<MainActivityAction> get() = _action

    private val logging: Logging = Logging.getLoggerForThisClass()
    private val getCountriesTask: GKGetCountriesTask by inject()
    /**
     * Set at the end of setup from the "skin" extra, or null if that extra is absent or not a
     * Skin; quick-add and device-sync intents pass it on unchanged.
     */
    private var hostSkin: Skin? = null
    internal val fensalorDeviceManager: DeviceManagerProtocol by inject()
    private val partnerConsentApi: PartnerConsentsApi by inject()
    private val appConfigApi: AppConfigApi by inject()

    private val _syncInProgress = MutableLiveData(false)
    val syncInProgress: LiveData<Boolean> get() = _syncInProgress
    private val _syncProgress = MutableLiveData(0)
    val syncProgress: LiveData<Int> get() = _syncProgress
    private val _syncError = MutableLiveData(false)
    val syncError: LiveData<Boolean> get() = _syncError
    private val _isLoggingOut = MutableLiveData(false)
    val isLoggingOut: LiveData<Boolean> get() = _isLoggingOut

    /**
     * Starts at HOME; goToFragment, setup and the back-press logic all write it, and
     * appendToSaveInstanceStateBundle dereferences it with !!, so it must never be set to null.
     */
    var currentFragment: MutableLiveData<Tab> = MutableLiveData(Tab.HOME)

    /**
     * Tab shown before the current one, used only to return from PROFILE; it is never overwritten
     * while PROFILE is current, so it keeps pointing at the tab the user left.
     */
    private var previousFragment: Tab? = null
    /**
     * Saved into the instance-state Bundle and reset to false by setup; only a true value saved
     * earlier makes setup restore the tab from that Bundle.
     */
    var onOrientationChange: Boolean = false

    private var lastTermsOfUseStartedTimestamp: Long = 0L

    /**
     * Remote configuration assigned from outside; while it is null every navigation feature counts
     * as ENABLED and visible.
     */
    var appConfig: AppConfig? = null

    private val resendGuardianEmailTask: ResendGuardianEmail by inject()
    /**
     * Copied from the launch intent in setup and returned by shouldIgnoreMinimumDelay; false until
     * setup runs.
     */
    private var isFirstStartAfterEnrollment: Boolean = false
    internal val penInsulinDoseRepository: PenInsulinDoseRepository by inject()
    private val garvelinActivityLifecycleObserver: GarvelinActivityLifecycleObserver by inject()

    /**
     * Each of these four filters matches exactly one broadcast action string, for whichever
     * receiver is registered with it.
     */
    val lillyNoSyncReceiverIntentFilter = IntentFilter().apply {
        addAction("garvelin_action_lilly_no_sync_alarm")
    }
    val lillyFailedConnectionReceiverIntentFilter = IntentFilter().apply {
        addAction("garvelin_action_lilly_failed_connection")
    }
    val lillyDoseGapsIntentFilter = IntentFilter().apply {
        addAction("garvelin_action_lilly_dose_gaps")
    }
    val newPenAlarmReceiverIntentFilter = IntentFilter().apply {
        addAction("garvelin_action_new_insulin_pen_alarm")
    }

    /**
     * Set from the "midsNotification" extra in setup and consumed once by handleResume when the
     * plan has ended or is only prescribed, after which it is reset to false.
     */
    private var startedFromMidsNotification: Boolean = false

    /**
     * Uses postValue because it runs inside the partner-consent API callback, which may not be on
     * the main thread.
     */
    private fun addPendingConsentsToActionList(consents: List<PartnerConsent>) {
        // A consent with no choice recorded counts as pending, just like an explicit PENDING
        // choice.
        val pendingPartnerConsents = consents.filter { it.choice == PartnerConsent.Choice.PENDING || it.choice == null }
        // One partner, matched by exact name, is always dropped; an empty remainder posts nothing.
        val filteredPendingPartnerConsents = pendingPartnerConsents.filter { it.partner != "Hedia" }

        if (filteredPendingPartnerConsents.isNotEmpty()) {
            _action.postValue(MainActivityAction.ShowPendingConsents(filteredPendingPartnerConsents))
        }
    }

    /**
     * Cancels any running server sync first, so the new forced sync does not overlap it.
     */
    private fun cancelLastSyncSessionAndStartNew() {
        ServerSyncSession.cancelLastActiveSession()
        // The true flag and the config object are passed straight through to ServerSyncUtility;
        // their meaning lies in that utility.
        ServerSyncUtility.sync(applicationContext, LogbookServerSyncUtility.Listener(applicationContext), true, CancelLastSyncSessionConfig())
    }

    /**
     * Shows the ProConnect success only when all three hold: the intent marks a first start after
     * enrollment, enrollment is still flagged as started, and the stored user enrolled through
     * PROCONNECT. setup calls this before clearing the enrollment-started flag, so the order there
     * matters.
     */
    private fun checkForProconnectOnLogin(intent: Intent?) {
        if (intent?.getBooleanExtra("bundle_first_start_after_enrollment", false) == true) {
            if (AppPreferences.isEnrollmentStarted(applicationContext)) {
                AppPreferences.getGKUser(applicationContext)?.run {
                    if (enrollmentType == GKUser.EnrollmentType.PROCONNECT) {
                        completeSuccessfulProConnect()
                    }
                }
            }
        }
    }

    private fun completeSuccessfulProConnect() {
        // The stored provider name is formatted into the localized success message's format
        // placeholder before it is shown.
        var message = applicationContext.resources.getString(com.garvelin.strings.R.string.proconnect_success_message)
        message = String.format(message, AppPreferences.getSignupProconnectProviderName(applicationContext))
        // Turns on the hypo-aware preference, which meterBleSyncCompleted later checks before
        // counting hypo events.
        AppPreferences.setHypoAwarePreference(applicationContext, true)
        _action.value = MainActivityAction.CompleteProconnect(message)
        ServerSyncUtility.syncUser(applicationContext, null)
    }

    /**
     * Fire-and-forget: an error or a null list posts nothing, and the error argument is ignored.
     */
    private fun getConsents() {
        partnerConsentApi.getConsents { consents, _ ->
            consents?.let {
                addPendingConsentsToActionList(it)
            }
        }
    }

    /**
     * In the redesign the history screen is a separate activity, launched only when the DAILY_LOG
     * navigation flag is ENABLED, and otherwise nothing happens; the classic layout switches tabs
     * instead. A null intent is replaced by an empty one.
     */
    private fun goToHistory(intent: Intent?) {
        if (isRedesign()) {
            val dailyLogFeatureFlag = getNavigationFeatureFlag(NavigationFeature.DAILY_LOG)
            if (dailyLogFeatureFlag == FeatureFlag.ENABLED) {
                val historyIntent = intent ?: Intent()
                _action.value = MainActivityAction.StartActivity(HistoryActivity::class.java, historyIntent)
            }
        } else {
            goToFragment(Tab.HISTORY)
        }
    }

    /**
     * The coroutine runs in viewModelScope, so it is cancelled when this ViewModel is cleared.
     */
    fun checkAndShowBatteryWarning(context: Context) {
        viewModelScope.launch {
            showBatteryWarningIfNeeded(context, this@MainActivityViewModel)
        }
    }

    /**
     * A missing intent or a missing "startFragment" extra leaves the current tab unchanged.
     */
    fun checkStartingFragmentFromIntent(intent: Intent?) {
        intent?.let {
            val startFragment = intent.getStringExtra("startFragment")
            if (startFragment != null) {
                // Matching is exact and case-sensitive; any other value throws
                // IllegalArgumentException from inside setup, which calls this.
                when (startFragment) {
                    "Home" -> goToFragment(Tab.HOME)
                    "History" -> goToHistory(null)
                    "Sync splash" -> launchActivity(SyncSplashActivity::class.java)
                    else -> throw IllegalArgumentException("Invalid start fragment")
                }
            }
        }
    }

    /**
     * Asks the screen to open the graphs in LOGBOOK mode for the "date" extra, which may be null.
     */
    protected fun deepUrlLogbookGarvelinCRO(intent: Intent) {
        val fragmentArguments = Bundle()
        fragmentArguments.putString("date", intent.getStringExtra("date"))
        fragmentArguments.putSerializable(
            "graphPage",
            GraphsFragment.FragmentType.LOGBOOK
        )
        _action.value = MainActivityAction.DeepUrlGraphs(fragmentArguments)
    }

    /**
     * Empty hook for the "/logbook" deep link; subclasses override it, for example by delegating
     * to deepUrlLogbookGarvelinCRO.
     */
    open fun deepUrlLogbook(intent: Intent) {
    }

    /**
     * Overridable so subclasses can supply another history fragment.
     */
    open fun getHistoryFragmentClass(): Class<out GarvelinBaseDataFragment> {
        return HistoryFragment::class.java
    }

    /**
     * Chooses between the redesign and classic layouts with the same GKConfig check used by
     * isRedesign.
     */
    fun getMainLayout(): Int {
        return if (this.isRedesign()) {
            com.garvelin.ui.R.layout.activity_main_redesign
        } else {
            com.garvelin.logbook.R.layout.main
        }
    }

    /**
     * Looks the feature up among the navigation features of appConfig by its string value; a null
     * config or a feature that is not listed both give ENABLED. The first matching entry wins if
     * there are duplicates.
     */
    fun getNavigationFeatureFlag(feature: NavigationFeature): FeatureFlag {
        appConfig?.let { config ->
            val flag = config.featuresForPath(
                *config.getPathForClass(Feature.Navigation::class.java)
                    .toTypedArray()
            ).firstOrNull {
                it.first == feature.stringValue()
            }?.second

            return flag ?: FeatureFlag.ENABLED
        } ?: run {
            return FeatureFlag.ENABLED
        }
    }

    /**
     * Same lookup as getNavigationFeatureFlag but mapped to a View visibility: only a non-ENABLED
     * flag gives GONE, so an absent config or feature stays VISIBLE.
     */
    fun getNavigationFeatureVisibility(feature: NavigationFeature): Int {
        appConfig?.let { config ->
            val featureState = config.featuresForPath(
                *config.getPathForClass(Feature.Navigation::class.java)
                    .toTypedArray()
            ).firstOrNull {
                it.first == feature.stringValue()
            }?.second ?: FeatureFlag.ENABLED
            return if (featureState == FeatureFlag.ENABLED) {
                View.VISIBLE
            } else {
                View.GONE
            }
        } ?: run {
            return View.VISIBLE
        }
    }

    /**
     * Never returns null; a missing stored list becomes an empty list.
     */
    fun getProviders(): List<ProviderGroupSite> {
        val providers = AppPreferences.getProviderGroupSites(applicationContext)
        return if (providers == null) emptyList() else providers
    }

    fun getRequestedOrientation(): Int {
        // if orientation is landscape, set orientation to portrait.
        // if orientation is portrait, set orientation to landscape.
        return if (!OrientationUtil.isPortrait(applicationContext)) {
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
    }

    fun getTreatmentPlan(): GKTreatmentPlan? {
        return MidsManager.sharedInstance().getTreatmentPlan()
    }

    /**
     * The returned intent carries the clinician name, null when there is no plan, and the latest
     * revision from the MIDS state. NEW_TASK is needed because it is built from the application
     * Context, and SINGLE_TOP avoids stacking a second copy if that screen is already on top.
     */
    fun getTreatmentPlanIntent(): Intent {
        val intent = Intent(applicationContext, TreatmentPlanUpdatedActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        val gkTreatmentPlan = getTreatmentPlan()
        intent.putExtra("clinician", gkTreatmentPlan?.clinicianName)
        intent.putExtra(
            "revisedAdjustment",
            MidsManager
                .sharedInstance()
                .getState()
                .getLatestRevision(applicationContext)
        )
        return intent
    }

    /**
     * True only when the plan status is REVISED, the revised dialog has not been marked as shown,
     * and the app is in the foreground or running under test. No plan gives a null status and so
     * false.
     */
    fun getTreatmentPlanUpdated(): Boolean {
        val gkTreatmentPlan = getTreatmentPlan()
        return gkTreatmentPlan?.status == GKTreatmentPlan.Status.REVISED && !MidsPrefs.getShownRevisedDialog(applicationContext) && (
            AppStateUtil.sharedInstance().isAppInForeground() ||
                MockUtil.isRunningTest()
            )
    }

    /**
     * Records the outgoing tab as previousFragment unless it is PROFILE. For example, HOME to
     * HISTORY to PROFILE to SETTINGS leaves previousFragment as HISTORY, because leaving PROFILE
     * does not overwrite it.
     */
    fun goToFragment(fragment: Tab) {
        if (currentFragment.value != Tab.PROFILE) {
            previousFragment = currentFragment.value
        }

        currentFragment.value = fragment
    }

    /**
     * Back from HISTORY posts HistoryPressBack, plus a HOME toolbar selection in portrait; back
     * from PROFILE reselects and returns to the remembered tab, mapping anything other than
     * HISTORY or GRAPHS to HOME; back from GRAPHS goes straight to HOME; any other non-HOME tab
     * selects the HOME toolbar button; on HOME it asks to show the exit dialog.
     */
    fun handleBackPressed() {
        if (currentFragment.value == Tab.HISTORY) {
            _action.value = MainActivityAction.HistoryPressBack
            if (applicationContext.resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                _action.value = MainActivityAction.SelectBottomToolbarButton(BottomToolBar.Screen.HOME)
            }
        } else if (currentFragment.value == Tab.PROFILE && previousFragment != null) {
            // Only HISTORY and GRAPHS have their own toolbar button here, so any other remembered
            // tab selects HOME on the toolbar while goToFragment below still restores that
            // remembered tab.
            val screen = when (previousFragment) {
                Tab.HISTORY -> BottomToolBar.Screen.HISTORY
                Tab.GRAPHS -> BottomToolBar.Screen.GRAPHS
                else -> BottomToolBar.Screen.HOME
            }
            _action.value = MainActivityAction.SelectBottomToolbarButton(screen)
            previousFragment?.let { goToFragment(it) }
        } else if (currentFragment.value == Tab.GRAPHS) {
            goToFragment(Tab.HOME)
        } else if (currentFragment.value != Tab.HOME) {
            _action.value = MainActivityAction.SelectBottomToolbarButton(BottomToolBar.Screen.HOME)
        } else {
            _action.value = MainActivityAction.ShowExitDialog
        }
    }

    fun handleCameToForeground() {
        if (MidsManager.sharedInstance().treatmentPlan != null) {
            // reload MIDS when the app comes to the foreground
            MidsManager.sharedInstance().reloadMids(applicationContext, true)
        }
        // reset the server sync snackbar shown flag when the app comes to the foreground
        ServerSyncSnackbarHelper.serverSyncSnackbarShown = false
    }

    /**
     * Builds the add-event intent for the selected type, logs the radial-menu-closed analytics
     * event with the same timestamp it stores in the intent, tags where the action came from, and
     * asks the screen to launch it.
     */
    fun handleQuickAdd(selectedType: AddEvent.Type, clickedEvent: String?, fromSideMenu: Boolean, targetActivityClass: Class<*> = AddEventActivity::class.java) {
        val data = selectedType.getIntent(applicationContext, targetActivityClass, hostSkin)
        val date = Date()
        EventLogging.logEvent(
            EventLoggingConstants.AnalyticsEvent.ADD_EVENT_RADIAL_MENU_CLOSED,
            Properties().apply {
                put(EventLoggingConstants.EventProperty.RADIAL_MENU_TIMESTAMP.toString(), DateUtil.formatDateAsISO8601GmtString(date))
                put(EventLoggingConstants.EventProperty.CLICKED_EVENT.toString(), clickedEvent)
            }
        )
        data.putExtra("radial_menu_closed_date", date)
        data.putExtra("quickAddType", selectedType)
        // Side-menu clicks win. Otherwise, for example, a click while GRAPHS is shown is reported
        // as "History", SETTINGS as "Settings", and any other tab as "Home".
        val fromValue = if (fromSideMenu) {
            "Side Menu"
        } else if (currentFragment.value == Tab.HISTORY || currentFragment.value == Tab.GRAPHS) {
            "History"
        } else if (currentFragment.value == Tab.SETTINGS) {
            "Settings"
        } else {
            "Home"
        }
        data.putExtra("source", fromValue)
        _action.value = MainActivityAction.LaunchQuickAdd(data, fromValue)
    }

    /**
     * Runs the resume checks in a fixed order: pending sync exception, partner consents, MIDS plan
     * dialogs, medication references, and finally the minor lock.
     */
    fun handleResume() {
        // The stored exception is cleared before it is posted, so each one is shown only once,
        // even across several resumes.
        AppPreferences.getSyncException(applicationContext)?.let { syncException ->
            AppPreferences.setSyncException(applicationContext, null)
            _action.value = MainActivityAction.ShowSyncException(syncException)
        }

        getConsents()

        // Only the first matching branch runs. An active plan never passes the notification flag;
        // the ended and prescribed branches pass it and then clear it, so it applies to a single
        // resume.
        when {
            MidsManager.sharedInstance().state.hasActivePlan() -> {
                MidsUpdatedReceiver.checkAndShowDialogs(
                    MidsManager.sharedInstance().treatmentPlan,
                    false
                )
                MidsScheduleManager.rescheduleCheckupIfInPast(applicationContext)
            }
            MidsManager.sharedInstance().state.hasPlanEnded() -> {
                MidsUpdatedReceiver.checkAndShowDialogs(
                    MidsManager.sharedInstance().treatmentPlan,
                    startedFromMidsNotification
                )
                startedFromMidsNotification = false
            }
            MidsManager.sharedInstance().treatmentPlan?.status == GKTreatmentPlan.Status.PRESCRIBED -> {
                MidsUpdatedReceiver.checkAndShowDialogs(
                    MidsManager.sharedInstance().treatmentPlan,
                    startedFromMidsNotification
                )
                startedFromMidsNotification = false
            }
        }

        MedicationReferenceUtility.loadMedicationReferences(applicationContext)

        // Checked last, so the minor-lock dialog action is the final value posted during this
        // resume when it applies.
        if (FtueUtility.shouldLockBecauseMinor(applicationContext)) {
            _action.value = MainActivityAction.ShowMinorLockedDialog
        }
    }

    fun isRedesign(): Boolean {
        return GKConfig.isRedesign(applicationContext)
    }

    /**
     * The local logout in LogoutUtil runs whether the server call succeeds or fails, so the user
     * is always logged out locally; isLoggingOut is true only while the request is pending.
     */
    fun logoutTask() {
        // logout from the server side
        GKLogoutTask(applicationContext, object : ApiListener<String?>() {
            override fun onPreExecute() {
                updateIsLoggingOut(true)
            }
            override fun onError(error: Throwable?) {
                updateIsLoggingOut(false)
                LogoutUtil.logOut(applicationContext)
            }

            override fun onSuccess(result: String?) {
                updateIsLoggingOut(false)
                LogoutUtil.logOut(applicationContext)
            }
        }).execute()
    }

    /**
     * Summarises a finished meter BLE sync: counts recent confirmed hypos, warns about rejected
     * readings, maps the meter model to a SyncDeviceType, and, when the user should be notified,
     * checks readings alerts and asks for the sync-finished dialog with a meter-time status.
     */
    fun meterBleSyncCompleted(deviceSyncParameters: MeterSyncParameters) {
        val meterReadings = deviceSyncParameters.meterReadings
        val totalRejectedReadings = deviceSyncParameters.totalRejectedReadings
        val timeOffset = deviceSyncParameters.timeOffset
        val modifiedHypos = deviceSyncParameters.hypoDetectionResult.modifiedHypos

        var numConfirmedHypoEvents = 0
        val shouldAutoSetMeterTime = deviceSyncParameters.mShouldAutoSetMeterTime
        val oldMeterTime = deviceSyncParameters.mOldMeterTime
        val fixedMeterTime = deviceSyncParameters.mFixedMeterTime

        // Hypos are counted only when the sync reported modified hypos and the user has hypo
        // awareness on; otherwise the dialog gets zero.
        if (modifiedHypos != null && AppPreferences.getHypoAwarePreference(applicationContext)) {
            // Events strictly after the point 13 days ago, as computed by DateUtil in GMT, are
            // counted.
            val twoWeeksAgo: Date = DateUtil.getDateOfDaysAgoGMT(13)

            for (hypoEvent in modifiedHypos) {
                if (hypoEvent.timestampGMT.after(twoWeeksAgo)) {
                    numConfirmedHypoEvents++
                }
            }
        }

        // Decided by DateUtil on the offset between meter and app time; it only matters when the
        // meter clock is not auto-set.
        val shouldFixTimeOnAppVsMeter = DateUtil.isGreaterThanFiveMinutes(timeOffset)

        if (totalRejectedReadings > 0) {
            var rejectedReadingsWarning = applicationContext.getString(com.garvelin.strings.R.string.rejected_readings_warning)
            // Every case-sensitive "X" in the localized warning is replaced, so with 3 rejected
            // readings "X readings were rejected" becomes "3 readings were rejected".
            rejectedReadingsWarning = rejectedReadingsWarning.replace("X", totalRejectedReadings.toString(), false)
            _action.value = MainActivityAction.ShowRejectedReadingsDialog("" + rejectedReadingsWarning)
        }

        // Exact match on the meter's model string against each type's uniqueName; any model not
        // listed falls back to the type in the else branch.
        val meterType: SyncDeviceType  = when (deviceSyncParameters.gkMeter.model) {
            SyncDeviceType.NIPRO_TRUE_METRIX_AIR.uniqueName -> {
                SyncDeviceType.NIPRO_TRUE_METRIX_AIR
            }

            SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT.uniqueName -> {
                SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT
            }

            SyncDeviceType.ACCU_CHEK_GUIDE.uniqueName -> {
                SyncDeviceType.ACCU_CHEK_GUIDE
            }

            SyncDeviceType.ACCU_CHEK_GUIDE_ME.uniqueName -> {
                SyncDeviceType.ACCU_CHEK_GUIDE_ME
            }

            SyncDeviceType.ACCU_CHEK_INSTANT.uniqueName -> {
                SyncDeviceType.ACCU_CHEK_INSTANT
            }

            SyncDeviceType.RELION_PREMIER_BLU.uniqueName -> {
                SyncDeviceType.RELION_PREMIER_BLU
            }

            SyncDeviceType.GLUCOCARD_SHINE_CONNEX.uniqueName -> {
                SyncDeviceType.GLUCOCARD_SHINE_CONNEX
            }

            SyncDeviceType.ON_CALL_EXPRESS_MOBILE.uniqueName -> {
                SyncDeviceType.ON_CALL_EXPRESS_MOBILE
            }

            else -> {
                SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT
            }
        }

        if (deviceSyncParameters.mShouldNotifyUser) {
            AlertManager.checkAndShowReadingsAlert(
                MainActivity.instance
            )

            // With auto-set on, the status is AUTOSET_SUCCESS only when a fixed meter time came
            // back, otherwise AUTOSET_FAIL, and both the old and fixed times go to the dialog.
            if (shouldAutoSetMeterTime) {
                var status: SyncFinishedDialogFragment.SyncMeterTimeStatus =
                    SyncFinishedDialogFragment.SyncMeterTimeStatus.AUTOSET_FAIL

                if (fixedMeterTime != null) {
                    status = SyncFinishedDialogFragment.SyncMeterTimeStatus.AUTOSET_SUCCESS
                }

                _action.value = MainActivityAction.ShowSyncFinishedDialog(
                    meterReadings.size,
                    numConfirmedHypoEvents,
                    status,
                    SyncFinishedDialogFragment.SyncFinishedType.METER_SYNC_FINISHED,
                    oldMeterTime,
                    fixedMeterTime,
                    meterType
                )
            } else {
                // Without auto-set the dialog gets no times, and the status becomes FIX_TUT_LINK
                // only when the offset check above is true.
                var status: SyncFinishedDialogFragment.SyncMeterTimeStatus =
                    SyncFinishedDialogFragment.SyncMeterTimeStatus.OK

                if (shouldFixTimeOnAppVsMeter) {
                    status = SyncFinishedDialogFragment.SyncMeterTimeStatus.FIX_TUT_LINK
                }

                _action.value = MainActivityAction.ShowSyncFinishedDialog(
                    meterReadings.size,
                    numConfirmedHypoEvents,
                    status,
                    SyncFinishedDialogFragment.SyncFinishedType.METER_SYNC_FINISHED,
                    null,
                    null,
                    meterType
                )
            }
        }
    }

    /**
     * Routes results from activities started for result; only the low 16 bits of the request code
     * are compared. A masked code of 0 is the quick-add path used by startSelectQuickAdd, and
     * codes not listed are ignored.
     */
    fun parseActivityResult(context: Context, resultCode: Int, requestCode: Int, data: Intent?) {
        // Keeps the low 16 bits, so for example a requestCode of 0x10016 becomes 0x0016, which is
        // 22.
        val request = 0xffff and requestCode

        if (request != 0) {
            when (request) {
                // These four request codes share handling: RESULT_OK restarts the server sync, and
                // result 205 also restarts it and, with an active plan, reports the
                // insulin-outside-safe-range count when the extra is present (missing extras
                // default to -1 and show nothing).
                7, 8, 5, 6 -> {
                    if (resultCode == Activity.RESULT_OK) {
                        cancelLastSyncSessionAndStartNew()
                    } else if (resultCode == 205) {
                        cancelLastSyncSessionAndStartNew()

                        if (MidsManager.sharedInstance().state.hasActivePlan()) {
                            val bundle = data?.extras
                            val insulinOutsideSafeRange = bundle?.getInt(
                                "insulin_outside_safe_range",
                                -1
                            ) ?: -1

                            if (insulinOutsideSafeRange != -1) {
                                _action.value = MainActivityAction.ShowInsulinOutsideSafeRangeDialog(insulinOutsideSafeRange, false)
                            }
                        }
                    }
                }
                27 -> {
                    if (resultCode == 200) {
                        goToFragment(Tab.HOME)
                    }
                }
                // In blinded mode the result is handed back untouched to the screen; otherwise
                // only an OK result with data is processed, quick-add data first, then requested
                // devices.
                22 -> {
                    if (CroUtil.isBlindedMode(applicationContext)) {
                        _action.value = MainActivityAction.ForwardActivityResultForBlindedMode(resultCode, requestCode, data)
                    } else {
                        if (resultCode == Activity.RESULT_OK && data != null) {
                            if (data.getBooleanExtra("from_quick_add", false)) {
                                processQuickAddResult(data)
                            }
                            processRequestedDevices(context, data)
                        }
                    }
                }
            }
        } else {
            // Request 0 comes from startSelectQuickAdd; only an OK result is processed, and data
            // may still be null here.
            if (resultCode == Activity.RESULT_OK) {
                processQuickAddResult(data)
            }
        }
    }

    /**
     * Only the one PenSyncParameters subtype tested here produces dialogs and a history refresh;
     * other pen results do nothing in this method.
     */
    fun penBleSyncCompleted(deviceSyncParameters: PenSyncParameters) {
        if (deviceSyncParameters is LillyTempoSyncParameters) {
            // One title and message pair is built per notification type, in the order the helper
            // returns them, and the message uses the number of new doses.
            val notificationTypes = LillyNotificationHelper.getNotificationTypesOrdered(deviceSyncParameters)
            val titleMessagePair = mutableListOf<Pair<String, String>>()

            for (type in notificationTypes) {
                val title = LillyNotificationHelper.getTitle(applicationContext, type)
                val message = LillyNotificationHelper.getDialogMessage(applicationContext, type, deviceSyncParameters.numNewDoses)
                titleMessagePair.add(
                    Pair(
                        title,
                        message
                    )
                )
            }

            // postValue is used, so this may be called off the main thread; the whole list goes in
            // a single action.
            _action.postValue(MainActivityAction.ShowLillySyncDialogs(titleMessagePair))

            sendRefreshHistoryBroadcast()
        }
    }

    /**
     * Returns true for any intent with the "deepLink" flag, even when the path is missing or
     * unknown, and false otherwise. The two deep-link extras are removed afterwards, so a second
     * call with the same intent returns false and does nothing.
     */
    fun processDeepLink(intent: Intent, ctx: Context): Boolean {
        if (intent.getBooleanExtra("deepLink", false)) {
            val deepLinkPath = intent.getStringExtra("deeplinkPath")
            if (deepLinkPath != null) {
                when (deepLinkPath) {
                    "/home" -> goToFragment(Tab.HOME)
                    "/history" -> goToFragment(Tab.HISTORY)
                    "/logbook" -> deepUrlLogbook(intent)
                    "/graphs", "/trends", "/overlay" -> {
                        // A missing bundle or "timeFrame" key leaves the time frame null, and that
                        // null is still put into the fragment arguments.
                        var timeFrame: String? = null
                        intent.extras?.let { bundle ->
                            timeFrame = bundle.getString("timeFrame")
                        }
                        val fragmentArguments = Bundle()
                        // "/trends" opens TRENDS, while "/graphs" and "/overlay" both open
                        // OVERLAY.
                        when (deepLinkPath) {
                            "/trends" -> {
                                fragmentArguments.putSerializable(
                                    "graphPage",
                                    GraphsFragment.FragmentType.TRENDS
                                )
                            }
                            "/graphs", "/overlay" -> {
                                fragmentArguments.putSerializable(
                                    "graphPage",
                                    GraphsFragment.FragmentType.OVERLAY
                                )
                            }
                        }
                        fragmentArguments.putString("timeFrame", timeFrame)
                        _action.value = MainActivityAction.DeepUrlGraphs(fragmentArguments)
                    }
                    "/reminder" -> launchActivity(RemindersActivity::class.java)
                    "/quickadd", "/addevent" -> {
                        // A missing or wrongly typed extra gives a null type, which is still
                        // posted.
                        val quickAddType = intent.extras?.getSerializable("quickAddType") as? AddEvent.Type
                        _action.value = MainActivityAction.DeepUrlAddEvent(quickAddType)
                    }
                    "/share" -> {
                        launchActivity(ShareActivity::class.java)
                    }
                    "/profile" -> {
                        _action.value = MainActivityAction.DeepUrlProfile
                        goToFragment(Tab.PROFILE)
                    }
                    "/activation" -> {
                        launchActivity(ActivationActivity::class.java)
                    }
                    "/communications" -> {
                        launchActivity(CommunicationsActivity::class.java)
                    }
                    "/sync" -> {
                        // Without "sync_type" the sync splash opens plainly; with it, the splash
                        // gets the device-type bundle built from that value.
                        val syncType = intent.extras?.getString("sync_type")
                        if (syncType == null) {
                            launchActivity(SyncSplashActivity::class.java)
                        } else {
                            launchActivity(SyncSplashActivity::class.java, DeviceListActivity.getDeviceTypeBundle(syncType, false, true))
                        }
                    }
                    "/tutorial" -> {
                        val syncDeviceType = intent.getSerializableExtra("sync_device_type") as? SyncDeviceType
                        FlowCoordinator.start(
                            GetStartedFlow(ctx, FlowConstants.Source.DEEPLINK_TUTORIAL, syncDeviceType),
                            ctx
                        )
                    }
                    "/datasharing" -> {
                        val extras = Bundle()
                        extras.putString(
                            "data_sharing",
                            intent.getStringExtra("data_sharing")
                        )
                        launchActivity(DataSharingActivity::class.java, extras)
                    }
                    "/goal_food_start" -> {
                        // Only the redesign starts the meal-logging onboarding; in the classic
                        // layout this path does nothing.
                        if (GKConfig.isRedesign(applicationContext)) {
                            // The same timestamp string is logged and handed to the flow, so both
                            // refer to one instant; the !! assumes the formatter never returns
                            // null for the current date.
                            val timestampString = DateUtil.formatDateAsISO8601GmtString(Date())!!

                            EventLogging.logEvent(
                                EventLoggingConstants.AnalyticsEvent.GOAL_FOOD_START,
                                EventLoggingConstants.EventProperty.GOAL_START_TIMESTAMP,
                                timestampString
                            )

                            FlowCoordinator.start(
                                ctx.onboardingLogYourMealsFlow(
                                    timestampString
                                ),
                                ctx
                            )
                        }
                    }
                    "/ordersynchardware" -> {
                        // The "request_hardware_flow" extra asks the device-type selection screen
                        // to run in hardware-request mode.
                        val selectDevicesIntent =
                            Intent(applicationContext, FtueDeviceTypeSelectionActivity::class.java)
                        selectDevicesIntent.putExtra("request_hardware_flow", true)
                        _action.value = MainActivityAction.DeepUrlOrderSyncHardware(selectDevicesIntent)
                    }
                }
            }

            // Clears the deep-link markers so the same intent is not handled again.
            intent.removeExtra("deepLink")
            intent.removeExtra("deeplinkPath")

            return true
        }

        return false
    }

    /**
     * Posts the sending dialog before the request starts; the two flags become (true, false) on
     * failure and (true, true) on success.
     */
    fun resendGuardianEmail() {
        _action.value = MainActivityAction.ShowSendingEmailDialog(false, false)
        resendGuardianEmailTask.execute(object : ApiListener<Response<Void>?>() {
            override fun onPreExecute() {
                // There's no need to do anything
            }

            override fun onError(error: Throwable?) {
                _action.value = MainActivityAction.ShowSendingEmailDialog(true, false)
            }

            override fun onSuccess(voidResponse: Response<Void>?) {
                _action.value = MainActivityAction.ShowSendingEmailDialog(true, true)
            }
        })
    }

    /**
     * Uploads pending data and logs out only when the upload completes. Flags are reset first: not
     * logging out, sync in progress, no error. The listener posts its updates because it may run
     * off the main thread.
     */
    fun serverSyncAndLogout() {
        updateIsLoggingOut(false)
        updateSyncInProgress(true)
        updateSyncError(false)
        ServerSyncSession.cancelLastActiveSession()
        ServerSyncUtility.upload(
            applicationContext,
            object : ServerSyncSession.ServerSyncProgressListener {
                override fun onStart(objectClass: Class<*>) {
                }

                override fun onUpdate(progress: Int, total: Int) {
                    updateSyncProgress(progress, true)
                }

                override fun onComplete() {
                    // Once a logout has begun, further upload callbacks are ignored, so a
                    // completion or error arriving after that does not start a second logout or
                    // reset the flags.
                    if (_isLoggingOut.value!!) {
                        return
                    }
                    updateSyncInProgress(false, true)
                    logoutTask()
                }

                // On failure there is no logout: the error flag is raised, progress ends, and the
                // upload session is cancelled.
                override fun onError(error: Throwable) {
                    if (_isLoggingOut.value!!) {
                        return
                    }
                    updateSyncError(true, true)
                    updateSyncInProgress(false, true)
                    ServerSyncSession.cancelLastActiveSession()
                }
            }
        )
    }

    /**
     * Must run before the other methods rely on tab, skin and enrollment state. Order matters: the
     * tab is restored before the start-fragment extra can override it, and the ProConnect check
     * reads the enrollment-started flag before it is cleared below.
     */
    fun setup(intent: Intent, savedInstanceState: Bundle?) {
        onOrientationChange = false

        if (!MockUtil.isRunningTest()) {
            setUAirshipNamedUserId()
        }

        // Update device statistics
        updateDeviceStatistics()

        // The tab is restored only when the saved state marks an orientation change; a normal
        // recreation keeps the default HOME unless the intent says otherwise.
        if (savedInstanceState != null && savedInstanceState.getBoolean("orientationChange")) {
            if (savedInstanceState.getBoolean("orientationChange")) {
                val currentFragmentID = savedInstanceState.getInt("currentFragment")
                // The saved integer is the ordinal from appendToSaveInstanceStateBundle, so it
                // indexes Tab.values() directly; this relies on the Tab order being the same at
                // save and restore.
                currentFragment.value = Tab.values()[currentFragmentID]
            }
        } else if (intent.getBooleanExtra("carelink_start_sync", false)) {
            currentFragment.value = Tab.HOME
        }

        checkStartingFragmentFromIntent(intent)
        // Must stay before the setEnrollmentStarted(false) call below, which would make this check
        // always fail.
        checkForProconnectOnLogin(intent)

        isFirstStartAfterEnrollment = intent.getBooleanExtra("bundle_first_start_after_enrollment", false)

        startedFromMidsNotification = intent.getBooleanExtra("midsNotification", false)

        AppPreferences.setEnrollmentStarted(applicationContext, false)

        // Get GK User
        applicationContext.getGKUserOrLogout { gkUser ->
            if (isFirstStartAfterEnrollment || AppPreferences.isFirstMobileLogin(applicationContext)) {
                // On first start after enrollment or first mobile login, this stamps completion
                // time, asks the screen to check the get-started flow, and stores the user with a
                // server sync.
                AppPreferences.setEnrollmentCompletedTimestamp(applicationContext, System.currentTimeMillis())

                _action.value = MainActivityAction.CheckGetStartedFlow(
                    intent,
                    AppPreferences.isFirstMobileLogin(applicationContext)
                )

                AppPreferences.setGKUserAndServerSync(applicationContext, gkUser)
            }

            // Country data is fetched only when the majority age is still unset (-1) or no default
            // weight unit is stored; the listener receives the user's country of residence and
            // this ViewModel.
            if (AppPreferences.getMajorityAge(applicationContext) == -1 || AppPreferences.getDefaultWeightUnit(applicationContext) == null) {
                val gkUserCountry = gkUser.countryOfResidence
                getCountriesTask.execute(
                    SetupCountryListener(gkUserCountry, this)
                )
            }
        }

        // Read last, so hostSkin is null for everything that runs earlier in this method.
        hostSkin = intent.getSerializableExtra("skin") as? Skin
    }

    /**
     * True only for USB devices that are not flagged isDexcom and whose tutorial is not already
     * showing for the same type. Any exception from these checks yields false, so the sync is
     * skipped rather than failing.
     */
    fun shouldSyncUsbDevice(syncDeviceType: SyncDeviceType): Boolean {
        try {
            return if (!syncDeviceType.usesUsb() || syncDeviceType.isDexcom) {
                false
            } else {
                !tutorialAlreadyRunning(
                    garvelinActivityLifecycleObserver,
                    syncDeviceType,
                )
            }
        } catch (e: Exception) {
            return false
        }
    }

    /**
     * Request code 0 matches the else branch of parseActivityResult, which treats the result as a
     * quick add.
     */
    fun startSelectQuickAdd() {
        _action.value = MainActivityAction.StartActivityForResult(SelectAddEventActivity::class.java, Intent(), 0)
    }

    /**
     * Compares the foreground activity's device with the given type, but only for the two tutorial
     * activity classes; any other activity, or none, gives false.
     */
    private fun tutorialAlreadyRunning(
        lifecycleObserver: GarvelinActivityLifecycleObserver,
        deviceSyncType: SyncDeviceType,
    ): Boolean {
        val currentActivity = lifecycleObserver.currentActivity
        return currentActivity != null &&
            when (currentActivity) {
                is LogbookLightBlueTutorialActivity -> currentActivity.syncDeviceType == deviceSyncType
                is GenericFensalorTutorialActivity -> currentActivity.currentDevice == deviceSyncType
                else -> false
            }
    }

    /**
     * The upgrade is posted when no version is stored or the stored one is older than the current
     * versionName, comparing dot-separated segments numerically (for example "2.9.0" before
     * "2.10.0"). If the package lookup fails, nothing is posted.
     */
    private fun updateDeviceStatistics() {
        val appVersion = try {
            applicationContext.packageManager.getPackageInfo(applicationContext.packageName, 0).versionName
        } catch (err: PackageManager.NameNotFoundException) {
            err.printStackTrace()
            null
        }

        // A null versionName, or a failed lookup, skips the upgrade check.
        appVersion?.let {
            val storedAppVersion = AppPreferences.getAppVersion(applicationContext)
            if (storedAppVersion == null || StringUtility.isVersionOlder(storedAppVersion, it)) {
                var retrofit = RetrofitUtil.createRetrofit(applicationContext)
                GKPostApplicationUpgradeTask(retrofit, applicationContext).execute(
                    ApplicationUpgradeListener(applicationContext, logging, it)
                )
            }
        }
    }

    /**
     * Stores the tab ordinal that setup reads back; throws if currentFragment holds null.
     */
    fun appendToSaveInstanceStateBundle(outState: Bundle) {
        outState.putInt("currentFragment", currentFragment.value!!.ordinal)
        outState.putBoolean("orientationChange", onOrientationChange)
    }

    /**
     * Clears the hypo-check-on-start flag, hands the latest BLE sync parameters to the meter or
     * pen handler by type, then always refreshes history both through an action and through a
     * broadcast.
     */
    fun bleSyncCompleted() {
        AppPreferences.setShouldCheckHypoOnStart(applicationContext, false)

        val deviceSyncParameters = BleSyncService.getDeviceSyncParameters()

        if (deviceSyncParameters is MeterSyncParameters) {
            meterBleSyncCompleted(deviceSyncParameters)
        } else if (deviceSyncParameters is PenSyncParameters) {
            penBleSyncCompleted(deviceSyncParameters)
        }

        // Refresh history
        _action.value = MainActivityAction.RefreshHistory
        sendRefreshHistoryBroadcast()
    }

    /**
     * Launching goes through an action, so the screen, not the ViewModel, starts the activity.
     */
    private fun launchActivity(activityClass: Class<out GarvelinBaseActivity>, bundle: Bundle? = null) {
        _action.value = MainActivityAction.LaunchActivity(activityClass, bundle)
    }

    /**
     * Refreshes graphs if shown, forces a server sync, reports saved items, then either warns
     * about unsafe insulin or goes to history. With an active plan and no extras neither of those
     * last two happens.
     */
    private fun processQuickAddResult(data: Intent?) {
        if (currentFragment.value == Tab.GRAPHS) {
            _action.value = MainActivityAction.RefreshHistory
        }

        ServerSyncUtility.sync(
            applicationContext,
            LogbookServerSyncUtility.Listener(applicationContext),
            true,
            ProcessQuickAddResultConfig()
        )

        // A missing or zero "selected_items_count" posts no dialog.
        data?.extras?.let {
            val numSelectedItems = it.getInt("selected_items_count", 0)
            if (numSelectedItems > 0) {
                _action.value = MainActivityAction.ShowSavedItemsDialog(numSelectedItems)
            }
        }

        // With an active plan, a present insulin count (anything but -1) shows the warning instead
        // of navigating; without a plan it always goes to history.
        if (MidsManager.sharedInstance().state.hasActivePlan()) {
            data?.extras?.let {
                val insulinOutsideSafeRangeCount = it.getInt("insulin_outside_safe_range", -1)

                if (insulinOutsideSafeRangeCount != -1) {
                    _action.value = MainActivityAction.ShowInsulinOutsideSafeRangeDialog(insulinOutsideSafeRangeCount, true)
                } else {
                    goToHistory(data)
                }
            }
        } else {
            goToHistory(data)
        }
    }

    /**
     * Acts only when exactly one device was requested; zero or several requests do nothing beyond
     * the processing in DeviceSyncUtil.
     */
    private fun processRequestedDevices(context: Context, data: Intent) {
        val skipAndGoToTutorial = data.getBooleanExtra("skip_and_go_to_tutorial", false)
        // Skipping to the tutorial turns off automatic syncing of all requested devices.
        val autoSyncAll = !skipAndGoToTutorial

        // The third element returned is ignored; only requested names, paired unique names and
        // selected devices are used.
        val (requestedDevices, pairedDeviceUniqueNames, _, selectedDevices) = DeviceSyncUtil.processRequestedDevices(context, data, autoSyncAll)

        val redesignSkin = if (GKConfig.isRedesign(context)) RedesignSkin else null

        val isFromGoal = data.getStringExtra("source") == "goal"

        // The first branch that applies wins: VALIDIC transport, then the cloud tutorial flow,
        // then the uploader tutorial, and otherwise a direct sync.
        if (requestedDevices.size == 1) {
            // A single device was requested.
            val deviceTypeRequested = SyncDeviceType.fromString(requestedDevices[0])
            // Matches by enum name; if no selected device matches, NONE is passed to the sync.
            val selectedType = selectedDevices.find { it.syncDeviceType?.name == deviceTypeRequested.name } ?: SelectedDeviceType.NONE

            if (deviceTypeRequested.transportType === TransportType.VALIDIC) {
                val connectUsbAppsIntent = Intent(context, ConnectAppsActivity::class.java)
                connectUsbAppsIntent.putExtra("sync_device_type", deviceTypeRequested)
                connectUsbAppsIntent.putExtra("skin", hostSkin)

                // Started for result with request code 23 and the current hostSkin.
                _action.value = MainActivityAction.StartActivityForResult(ConnectAppsActivity::class.java, connectUsbAppsIntent, 23)
            } else if (deviceTypeRequested.usesCloudConnectionTutorialFlow()) {
                // Three alternative continuations are handed to startCloudFlow; each marks the
                // source as "goal" and forwards the goal timestamp and goal type from data, with
                // the redesign skin or null.
                SyncActivityViewModel.startCloudFlow(
                    applicationContext,
                    deviceTypeRequested,
                    {
                        val flow = applicationContext.cloudConnectionFlow(deviceTypeRequested)
                        val bundle = Bundle().apply {
                            putString("source", "goal")
                            putString("goalStartTimestamp", data.getStringExtra("goalStartTimestamp"))
                            putSerializable("skin", redesignSkin)
                            putSerializable("goalType", data.getSerializableExtra("goalType"))
                        }
                        _action.value = MainActivityAction.StartFlow(flow, bundle)
                    },
                    {
                        val cloudAccountActivityIntent = Intent().apply {
                            putExtra("cloudType", deviceTypeRequested.uniqueName)
                            putExtra("source", "goal")
                            putExtra("goalStartTimestamp", data.getStringExtra("goalStartTimestamp"))
                            putExtra("skin", redesignSkin)
                            putExtra("goalType", data.getSerializableExtra("goalType"))
                        }
                        _action.value = MainActivityAction.StartActivity(CloudAccountActivity::class.java, cloudAccountActivityIntent)
                    },
                    {
                        val flow = applicationContext.Op5ConnectionFlow(true)
                        val bundle = Bundle()
                        bundle.putString("source", "goal")
                        bundle.putString("goalStartTimestamp", data.getStringExtra("goalStartTimestamp"))
                        bundle.putSerializable("skin", redesignSkin)
                        bundle.putSerializable("goalType", data.getSerializableExtra("goalType"))
                        _action.value = MainActivityAction.StartFlow(flow, bundle)
                    }
                )
            } else if (DeviceSyncUtil.shouldShowUploaderTutorial(applicationContext, deviceTypeRequested)) {
                // The uploader tutorial gets the goal source flag, timestamp and type; a goal type
                // of the wrong class is passed as null.
                SyncActivityViewModel.showUploaderActivity(
                    context,
                    hostSkin,
                    deviceTypeRequested,
                    isFromGoal,
                    data.getStringExtra("goalStartTimestamp"),
                    data.getSerializableExtra("goalType") as? GKGoal.GoalType
                )
            } else {
                // Direct sync uses the first paired unique name if any, otherwise null, and passes
                // true with the host skin and the matched selected type.
                SyncActivityViewModel.sync(context, deviceTypeRequested, pairedDeviceUniqueNames.firstOrNull(), true, hostSkin, selectedDeviceType = selectedType)
            }
        }
    }

    /**
     * Same refresh action string that bleSyncCompleted and the pen handler rely on to reach other
     * history views.
     */
    private fun sendRefreshHistoryBroadcast() {
        applicationContext.sendBroadcast(Intent("garvelin_action_refresh_history"))
    }

    /**
     * Links the push library's named user to the stored user's code; with no stored user nothing
     * changes.
     */
    private fun setUAirshipNamedUserId() {
        AppPreferences.getGKUser(applicationContext)?.let { gkUser ->
            UAirship.shared().namedUser.setId(gkUser.garvelinCode)
        }
    }

    /**
     * This and the three update methods below share one rule: post=false sets the value at once
     * and must be called on the main thread, while post=true uses postValue so background
     * callbacks can update it later.
     */
    fun updateIsLoggingOut(loggingOut: Boolean, post: Boolean = false) {
        if (post) {
            _isLoggingOut.postValue(loggingOut)
        } else {
            _isLoggingOut.value = loggingOut
        }
    }

    fun updateSyncError(error: Boolean, post: Boolean = false) {
        if (post) {
            _syncError.postValue(error)
        } else {
            _syncError.value = error
        }
    }

    fun updateSyncInProgress(inProgress: Boolean, post: Boolean = false) {
        if (post) {
            _syncInProgress.postValue(inProgress)
        } else {
            _syncInProgress.value = inProgress
        }
    }

    fun updateSyncProgress(progress: Int, post: Boolean = false) {
        if (post) {
            _syncProgress.postValue(progress)
        } else {
            _syncProgress.value = progress
        }
    }

    /**
     * Only a non-null config is published to MainActivity.appConfigSubject and starts the
     * care-program sync, whose listener is given both callbacks; a null config invokes neither
     * callback from here.
     */
    fun getAppConfig(
        onCompleteCallback: () -> Unit,
        alwaysCallback: () -> Unit
    ) {
        appConfigApi.getAppConfig { appConfig, _ ->
            if (appConfig != null) {
                MainActivity.appConfigSubject?.onNext(appConfig)
                ServerSyncUtility.syncCarePrograms(
                    applicationContext,
                    GetAppConfigProgressListener(
                        onCompleteCallback,
                        alwaysCallback
                    )
                )
            }
        }
    }

    /**
     * Mirrors the first-start-after-enrollment flag read in setup.
     */
    fun shouldIgnoreMinimumDelay(): Boolean {
        return isFirstStartAfterEnrollment
    }
}
