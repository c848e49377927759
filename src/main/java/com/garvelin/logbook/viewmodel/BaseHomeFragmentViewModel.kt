/*
 * Holds shared state and event plumbing for home screen view models. It collects user, device and
 * treatment-plan facts, derives whether the user can sync, and pushes each UI change as a
 * HomeFragmentAction through one LiveData. setup fixes endDate, records it as latestEndDate, may
 * log an onboarding event and then calls computeTimeFrame. refreshVariables reloads the flags and
 * emits UpdateState, and refresh follows that with UpdateDateFrame. As a lifecycle observer, it
 * subscribes to content cards on resume and drops the subscription on pause, exposing the first
 * card as a StateFlow.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.annotation.CallSuper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import app.preferences.AppPreferences
import com.braze.models.cards.Card
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.library.utilities.BrazeUtil
import com.garvelin.library.utilities.hasCloudConnected
import com.garvelin.localpersistence.SyncDeviceStorageManager
import com.garvelin.logbook.R
import com.garvelin.logbook.model.HomeData
import com.garvelin.logbook.model.fragment.HomeFragmentAction
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.mids.core.MidsManager
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.mids.ui.MidsStatusView
import com.garvelin.ui.live.LiveLayoutManager
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import com.segment.analytics.Properties
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

abstract class BaseHomeFragmentViewModel(protected open val applicationContext: Context) : ViewModel(), KoinComponent, DefaultLifecycleObserver {

    /**
     * Resolved lazily through Koin on first access.
     */
    protected val databaseHelper: GarvelinDatabaseHelper by inject()

    var midsPlan: GKTreatmentPlan? = null
    var hasAddEventData = false
    var hasReadingData = false
    var hasCloudAccount = false
    var midsStatus: MidsStatusView.MidsStatus? = null

    /**
     * startDate and timeFrameDuration are lateinit, so they must be assigned before refresh reads
     * them or it throws.
     */
    lateinit var timeFrameDuration: TimeFrameDuration
    lateinit var startDate: Date

    protected val _action = MutableLiveData<HomeFragmentAction>()
    val action: LiveData<HomeFragmentAction> = _action

    private val _contentCard = MutableStateFlow<Card?>(null)
    val contentCard: StateFlow<Card?> = _contentCard

    lateinit var liveLayoutManager: LiveLayoutManager<HomeData, Date>

    var endDate: Date? = null

    protected var latestEndDate: Date? = null

    /**
     * Recomputed on every read. With no registered sync device the result is false whatever the
     * hardware state. With a device, the result is true when the user already has hardware or when
     * not all devices require hardware.
     */
    val canUserSync: Boolean
        get() = isUserAbleToSync() && (doesUserHaveHardwareAlready || !IcpaUtility.allDevicesRequireHardware(applicationContext))

    private fun isUserAbleToSync(): Boolean {
        return SyncDeviceStorageManager.getAllDevices(applicationContext).isNotEmpty()
    }

    // Stored hardware flag, unless tracking orders exist and none of them has arrived yet
    protected val doesUserHaveHardwareAlready: Boolean
        get() {
            val hardwareArrivedOrNoOrders = ShipmentTrackingUtility.hasAnyHardwareArrived(applicationContext) ||
                ShipmentTrackingUtility.getAllTrackingOrders(applicationContext).isEmpty()
            return AppPreferences.hasHardware(applicationContext) && hardwareArrivedOrNoOrders
        }

    open fun handleShipmentTrackingUtility(hideTracking: Boolean) {
        // The flag sent is true when the user cannot sync or the caller asks to hide tracking, and
        // false only when both conditions are absent.
        val trackingView = !canUserSync || hideTracking
        _action.value = HomeFragmentAction.UpdateTrackingView(trackingView)
    }

    protected fun handleShipmentTrackingUtilityCro(hideTracking: Boolean) {
        // The hideTracking argument is ignored, and false is always sent.
        _action.value = HomeFragmentAction.UpdateTrackingView(false)
    }

    fun setAction(action: HomeFragmentAction) {
        _action.value = action
    }

    fun observeActions(owner: LifecycleOwner, callback: (HomeFragmentAction) -> Unit) {
        action.observe(owner) { callback(it) }
    }

    @CallSuper
    open fun setup(intent: Intent?) {
        // An endDate that is already set is kept, so a repeated setup does not reset it to the end
        // of the current GMT day.
        if (endDate == null) {
            endDate = DateUtil.getEndOfDayGMT(Date())
        }
        latestEndDate = endDate
        logOnboardingEvent(intent)
        // Runs after endDate is settled, so the time frame can be derived from it.
        computeTimeFrame()
    }

    @CallSuper
    fun refreshVariables() {
        midsPlan = MidsManager.sharedInstance().treatmentPlan
        val currentUser = AppPreferences.getGKUser(applicationContext)
        hasCloudAccount = currentUser != null && currentUser.hasCloudConnected(applicationContext)
        hasAddEventData = databaseHelper.hasAddEventData()
        // A connected cloud account counts as having reading data even when the local database has
        // none.
        hasReadingData = databaseHelper.hasReadingData() || hasCloudAccount
        midsStatus = MidsManager.sharedInstance().midsStatusObject
        _action.value = HomeFragmentAction.UpdateState
    }

    open fun computeTimeFrame() {
        TODO("Not yet implemented")
    }

    fun refresh() {
        refreshVariables()
        // The !! throws if endDate was never set, for example if setup has not run.
        _action.value = HomeFragmentAction.UpdateDateFrame(startDate, endDate!!, timeFrameDuration)
    }

    open fun resolveAdditionalViews() {
        _action.value = HomeFragmentAction.LoadCVSBanner
    }

    private fun logOnboardingEvent(intent: Intent?) {
        // Because && binds tighter than ||, the event fires when the intent carries the
        // first-start flag or the first-mobile-login preference is set. The preference is cleared
        // afterwards, so the preference path fires at most once.
        if (intent != null && intent.getBooleanExtra("bundle_first_start_after_enrollment", false)
            || AppPreferences.isFirstMobileLogin(applicationContext)) {
            val properties = Properties()
            properties.put(EventLoggingConstants.EventProperty.HAD_DATA.toString(), databaseHelper.hasReadingData())
            properties.put(EventLoggingConstants.EventProperty.HAD_HARDWARE.toString(), canUserSync)
            properties.put(
                EventLoggingConstants.EventProperty.ORDERED_HARDWARE.toString(),
                ShipmentTrackingUtility.isHardwareOrdered(applicationContext)
            )
            EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.OB_COMPLETED_SET_UP, properties)
            AppPreferences.setFirstMobileLogin(applicationContext, false)
        }
    }

    open fun getLayout(): Int {
        return if (GKConfig.isRedesign(applicationContext)) R.layout.fragment_redesign_home else R.layout.fragment_garvelin_home
    }

    override fun onResume(owner: LifecycleOwner) {
        // Each new card list replaces the StateFlow value with its first card, or with null when
        // the list is empty.
        BrazeUtil.addContentCardSubscription(applicationContext) { cards: List<Card> -> _contentCard.value = cards.firstOrNull() }
    }

    override fun onPause(owner: LifecycleOwner) {
        BrazeUtil.removeContentCardSubscription(applicationContext)
    }

    /**
     * Returns a View visibility constant for the banner, based on the stored preference.
     */
    fun getCvsBannerVisibility() = if (AppPreferences.showCvsBanner(applicationContext)) View.VISIBLE else View.GONE

}
