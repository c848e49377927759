/*
 * Decides which value prop card, empty-state prop and tooltip the home screen shows. It judges
 * this from stored preferences, the stored user, shipment tracking and local data. Every UI change
 * is sent as a HomeFragmentAction through _action; no view is touched directly. setup fills
 * endDate and shouldShowTrends from the stored user before the base setup runs, and
 * computeTimeFrame turns the stored day count into the start/end window. showValueProps is the
 * main branching entry and regulateTooltips adds at most one tooltip per call; preference flags
 * make the push notifications for the sync and add-event props get scheduled only once.
 */
package com.garvelin.logbook.viewmodel

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import app.preferences.AppPreferences
import com.garvelin.data.models.Country
import com.garvelin.data.util.UserDateUtil
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.library.servertasks.PostSchedulePushNotificationTask
import com.garvelin.library.ui.tooltip.TooltipOverlay
import com.garvelin.library.utilities.getLastSyncDateOrEndOfTodayWithContext
import com.garvelin.library.utilities.hasCloudConnected
import com.garvelin.library.utilities.UserUtil
import com.garvelin.logbook.R
import com.garvelin.logbook.model.CareProgram
import com.garvelin.logbook.model.fragment.HomeFragmentAction
import com.garvelin.logbook.ui.ValuePropView
import com.garvelin.logbook.ui.ValuePropView.ValuePropType
import com.garvelin.logbook.utility.IcpaUtility
import com.garvelin.logbook.utility.ShipmentTrackingUtility
import com.garvelin.logbook.utility.ValuePropFactory
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import java.util.Date

/**
 * Subclasses can replace the handleUserNoHardware, handleUserWaitingHardware and showHardwareCard
 * hooks, and can reach the protected Cro and GarvelinNovo helpers, which this class never calls
 * itself.
 */
open class HomeFragmentViewModel(override val applicationContext: Context) :
    BaseHomeFragmentViewModel(applicationContext) {

    /**
     * Snapshot of the tooltip state supplied by the caller; regulateTooltips re-adds the sync or
     * hardware tooltip only when it is not both available and visible, and removes an available
     * one first.
     */
    data class TooltipsData(
        val syncTooltipAvailable: Boolean,
        val syncTooltipVisible: Boolean,
        val hwTooltipAvailable: Boolean,
        val hwTooltipVisible: Boolean,
        val eventTooltipAvailable: Boolean,
        val trendsTooltipAvailable: Boolean
    )

    companion object {
        private const val THIRTY_DAYS = 30
    }

    /**
     * Once regulateTooltips sets this to true, nothing in this class resets it, so every later
     * call to regulateTooltips does nothing.
     */
    var ignoreTooltips = false
    /**
     * Set in setup from the stored user's country of residence; it stays false when no user is
     * stored.
     */
    var shouldShowTrends = false

    /**
     * Builds the full-screen empty-state builder and has side effects along the way: it may
     * schedule a one-time push notification, sends SetHomeWideButton for MIDS and always sends
     * UpdateArrowsVisibility.
     */
    private fun getEmptyValueProp(valuePropType: ValuePropType): ValuePropView.Builder {
        val valuePropBuilder = ValuePropFactory.getDefaultBuilder(applicationContext, valuePropType)

        // Visibility values (View.VISIBLE / INVISIBLE / GONE) for the two arrows
        var treatmentArrowVisibility = View.GONE
        // Defaults give HARDWARE and MIDS the pair (GONE, INVISIBLE); EVENTS makes only the
        // hardware arrow VISIBLE and SYNC makes only the treatment arrow VISIBLE.
        var hwArrowVisibility = View.INVISIBLE
        when (valuePropType) {
            ValuePropType.EVENTS -> {
                valuePropBuilder.run {
                    title(R.string.while_you_wait)
                    description(R.string.start_adding_your_lifestyle_events)
                }
                triggerAddEventPropShown()
                hwArrowVisibility = View.VISIBLE
            }

            ValuePropType.SYNC -> {
                valuePropBuilder.run {
                    title(R.string.sync_your_diabetes_device_to_create_digital_logbook)
                    description(R.string.youll_never_have_to_write_down_your_glucose_data_again)
                }
                triggerSyncPropShown()
                treatmentArrowVisibility = View.VISIBLE
            }

            else -> Unit
        }

        // Only MIDS and HARDWARE get an enabled button; EVENTS and SYNC fall into the else branch
        // and end up with the button disabled.
        val useButton = valuePropType == ValuePropType.MIDS || valuePropType == ValuePropType.HARDWARE
        if (useButton) {
            if (valuePropType == ValuePropType.HARDWARE) {
                valuePropBuilder
                    .buttonEnabled(useButton)
                    .buttonText(R.string.get_hardware)
                    .buttonListener { startHardwareOrderFlow() }
            } else if (valuePropType == ValuePropType.MIDS) {
                // Sent while the builder is still being built, so it reaches the fragment before
                // SetEmptyHomePropBuilder delivers the builder.
                _action.send(HomeFragmentAction.SetHomeWideButton)
                valuePropBuilder
                    .buttonEnabled(useButton)
                    .buttonText(R.string.start_mids)
                    .buttonListener { _action.send(HomeFragmentAction.StartMidsOnboarding) }
            }
        } else {
            valuePropBuilder.buttonEnabled(false)
        }

        _action.send(HomeFragmentAction.UpdateArrowsVisibility(treatmentArrowVisibility, hwArrowVisibility))
        return valuePropBuilder
    }

    /**
     * True only when both the last sync date and the last resync nudge are 30 or more days before
     * now. For example, a sync 45 days ago with a nudge 10 days ago gives false. regulateTooltips
     * stores the nudge time, so the resync tooltip comes back at most once every 30 days.
     */
    private val thirtyDaysSinceLastSyncOrNudge: Boolean
        get() {
            val lastSync = UserDateUtil.getLastSyncDateOrEndOfTodayWithContext(applicationContext)
            val previousNudge = DateUtil.makeDate(AppPreferences.getLastResyncTooltipTime(applicationContext))
            val differenceInDaysFromSyncToNow = DateUtil.getDifferenceInDays(lastSync, DateUtil.nowGMT)
            val differenceInDaysFromNudgeToNow = DateUtil.getDifferenceInDays(previousNudge, DateUtil.nowGMT)
            return differenceInDaysFromSyncToNow >= THIRTY_DAYS && differenceInDaysFromNudgeToNow >= THIRTY_DAYS
        }

    private fun setHomePropBuilder(valuePropType: ValuePropType) {
        _action.send(HomeFragmentAction.SetEmptyHomePropBuilder(getEmptyValueProp(valuePropType)))
    }

    /**
     * For SYNC and HW_TRACKING, endDate and latestEndDate must be non-null, or the !! throws. If
     * the displayed day is not the latest day, it hides the sync prop, shows the glucose summary
     * and returns without sending any builder.
     */
    private fun showCardValueProp(valuePropType: ValuePropType, isCompact: Boolean, isTabletLandscape: Boolean) {
        val valuePropBuilder = ValuePropFactory.getDefaultBuilder(applicationContext, valuePropType)
        if (valuePropType == ValuePropType.SYNC || valuePropType == ValuePropType.HW_TRACKING) {
            val dateToCheck = endDate!!
            val latestDate = latestEndDate!!
            if (!DateUtil.isSameDay(dateToCheck, latestDate)) {
                _action.send(HomeFragmentAction.HideSyncProp)
                _action.send(HomeFragmentAction.ShowGlucoseSummary(true))
                return
            }
        }
        // EVENTS and the fallback types send UpdateProp with true; SYNC and HW_TRACKING send it
        // with false.
        when (valuePropType) {
            ValuePropType.EVENTS -> {
                _action.send(HomeFragmentAction.UpdateProp(valuePropType, 0, true))
                if (!isCompact && !isTabletLandscape) {
                    // The stats swiper is hidden for EVENTS only on the regular layout, that is
                    // neither compact nor tablet landscape.
                    _action.send(HomeFragmentAction.ShowStatsSwiper(false))
                }
                triggerAddEventPropShown()
                valuePropBuilder.buttonEnabled(false)
            }

            ValuePropType.SYNC -> {
                _action.send(HomeFragmentAction.UpdateProp(valuePropType, 0, false))
                _action.send(HomeFragmentAction.ShowGlucoseSummary(false))
                triggerSyncPropShown()
            }

            ValuePropType.HW_TRACKING -> {
                _action.send(HomeFragmentAction.UpdateProp(valuePropType, 0, false))
                valuePropBuilder.buttonEnabled(false)
            }

            else -> {
                _action.send(HomeFragmentAction.UpdateProp(valuePropType, 0, true))
                // Fallback branch, reached for example by HARDWARE from
                // showHardwareCardGarvelinNovo: it uses an empty title, no image and the hardware
                // card style.
                valuePropBuilder.title(R.string.empty).image(null).hardwareCard(true)
            }
        }
        // The button is enabled only for SYNC and the fallback types. SYNC deep-links to sync and
        // the others start the hardware order flow; EVENTS and HW_TRACKING keep the button
        // disabled from their branches.
        if (valuePropType != ValuePropType.EVENTS && valuePropType != ValuePropType.HW_TRACKING) {
            valuePropBuilder.buttonEnabled(true)
            if (valuePropType == ValuePropType.SYNC) {
                valuePropBuilder.buttonText(R.string.sync_now)
                    .buttonListener { _action.send(HomeFragmentAction.DeeplinkToSync) }
            } else {
                valuePropBuilder.buttonText(R.string.get_hardware)
                    .buttonListener { startHardwareOrderFlow() }
            }
        }
        _action.send(HomeFragmentAction.SetPropBuilder(valuePropType, valuePropBuilder))
    }

    private fun startHardwareOrderFlow() {
        val args = Bundle()
        // Records when the order flow started as an ISO 8601 GMT string, which travels in the
        // bundle with the action.
        args.putString("post_en_order_hardware_start_timestamp", DateUtil.formatDateAsISO8601GmtString(Date()))
        _action.send(HomeFragmentAction.StartHardwareOrderFlow(args))
    }

    /**
     * The preference flag is set right after the task is executed, so the notification is
     * scheduled only on the first call while that flag stays set.
     */
    private fun triggerAddEventPropShown() {
        if (!AppPreferences.isAddEventValuePropAlreadyShown(applicationContext)) {
            PostSchedulePushNotificationTask(applicationContext).execute(null, "add_event_tooltip")
            AppPreferences.setAddEventValuePropAlreadyShown(applicationContext, true)
        }
    }

    private fun triggerSyncPropShown() {
        if (!AppPreferences.isSyncValuePropAlreadyShown(applicationContext)) {
            PostSchedulePushNotificationTask(applicationContext).execute(null, "sync_tooltip")
            AppPreferences.setSyncValuePropAlreadyShown(applicationContext, true)
        }
    }

    /**
     * endDate comes from the CGM-or-pump timestamp when the glucose data source is "cgm", and from
     * the BG-or-pump timestamp otherwise. Both values are assigned before super.setup runs; with
     * no stored user, neither is changed.
     */
    override fun setup(intent: Intent?) {
        val gkUser = AppPreferences.getGKUser(applicationContext)
        gkUser?.let {
            endDate = if (AppPreferences.getGlucoseDataSource(applicationContext) == "cgm") {
                it.lastSyncTimestamps.latestCgmOrPumpDate
            } else {
                it.lastSyncTimestamps.bgOrPumpDate
            }
            shouldShowTrends = Country.countrySupportsTrends(it.countryOfResidence)
        }
        super.setup(intent)
    }

    /**
     * Example: with a day count of 14, endDate moves to the end of its GMT day and startDate
     * becomes the start of the day 13 days earlier, covering 14 calendar days. A null endDate
     * falls back to the distant past date.
     */
    override fun computeTimeFrame() {
        val dayCount = AppPreferences.getDayCount(applicationContext)
        endDate = DateUtil.getEndOfDayGMT(endDate ?: DateUtil.distantPastDate)
        val timeFrameDate = DateUtil.getDateOfFutureNumberOfDaysForDateGMT(endDate!!, (dayCount - 1) * -1)
        startDate = DateUtil.getStartOfDayGMT(timeFrameDate)
        timeFrameDuration = TimeFrameDuration.fromDayCount(dayCount)
    }

    /**
     * Shows the HARDWARE empty state when the user can order hardware, and the SYNC empty state
     * otherwise.
     */
    open fun handleUserNoHardware() {
        if (UserUtil.canOrderHardware(applicationContext)) {
            setHomePropBuilder(ValuePropType.HARDWARE)
        } else {
            setHomePropBuilder(ValuePropType.SYNC)
        }
    }


    /**
     * The Cro variants always fall back to the SYNC empty state.
     */
    protected fun handleUserNoHardwareCro() {
        setHomePropBuilder(ValuePropType.SYNC)
    }

    open fun handleUserWaitingHardware() {
        setHomePropBuilder(ValuePropType.EVENTS)
    }

    protected fun handleUserWaitingHardwareCro() {
        setHomePropBuilder(ValuePropType.SYNC)
    }

    open fun showHardwareCard(isCompact: Boolean, isTabletLandscape: Boolean) {
        // Override where applicable
    }

    /**
     * Chooses tooltips by priority: resync, then hardware arrived, then add event, then trends,
     * adding at most one per call. RegulateTooltipPosition is sent after the chain even when no
     * tooltip was added.
     */
    fun regulateTooltips(tooltipsData: TooltipsData) {
        if (!ignoreTooltips) {
            val addEventTooltipDismissed = TooltipOverlay.wasTooltipDismissed(applicationContext, "addEventTooltip")
            val trendsTooltipDismissed = TooltipOverlay.wasTooltipDismissed(applicationContext, "trendsTooltip")
            val hwTooltipDismissed = TooltipOverlay.wasTooltipDismissed(applicationContext, "hwArrivedTooltip")
            if (addEventTooltipDismissed && trendsTooltipDismissed && hwTooltipDismissed) {
                ignoreTooltips = true
                return
            }
            val hasNotes = databaseHelper.hasAddEventData()
            val hasReadingDataDeviceOnly = databaseHelper.hasReadingData()
            val wasHardwareJustArrived = ShipmentTrackingUtility.hasHardwareJustArrived(applicationContext)
            // Resync needs a user who can sync, a sync tooltip that is not on screen, and the
            // 30-day gap. It clears the stored tooltip state so the tooltip can show again, then
            // stamps the nudge time, which keeps the condition false for the next 30 days.
            if (canUserSync &&
                (!tooltipsData.syncTooltipAvailable || !tooltipsData.syncTooltipVisible) &&
                thirtyDaysSinceLastSyncOrNudge
            ) {
                if (tooltipsData.syncTooltipAvailable) {
                    _action.send(HomeFragmentAction.RemoveTooltip("syncTooltip"))
                }
                AppPreferences.removeMaterialToolTip(applicationContext, "syncTooltip")
                _action.send(HomeFragmentAction.AddTooltip("syncTooltip"))
                AppPreferences.setLastResyncTooltipTime(applicationContext, DateUtil.nowGMT.time)
            } else if (wasHardwareJustArrived &&
                !hwTooltipDismissed &&
                (!tooltipsData.hwTooltipAvailable || !tooltipsData.hwTooltipVisible)
            ) {
                if (tooltipsData.hwTooltipAvailable) {
                    _action.send(HomeFragmentAction.RemoveTooltip("hwArrivedTooltip"))
                }
                _action.send(HomeFragmentAction.AddTooltip("hwArrivedTooltip"))
                // Sent together with the hardware-arrived tooltip each time that tooltip is added.
                _action.send(HomeFragmentAction.SaveOrderDismissed)
            } else if (hasReadingDataDeviceOnly && !hasNotes && !tooltipsData.eventTooltipAvailable) {
                _action.send(HomeFragmentAction.AddTooltip("addEventTooltip"))
            } else if (hasReadingDataDeviceOnly && hasNotes && !tooltipsData.trendsTooltipAvailable) {
                _action.send(HomeFragmentAction.AddTooltip("trendsTooltip"))
            }
            _action.send(HomeFragmentAction.RegulateTooltipPosition)
        }
    }

    /**
     * The !! throws when no user is stored. The card needs no cloud connection, a need for
     * hardware (a welcome kit or none owned), permission to order, and no order placed or hardware
     * arrived yet.
     */
    protected fun showHardwareCardGarvelinNovo(isCompact: Boolean, isTabletLandscape: Boolean) {
        val gkUser = AppPreferences.getGKUser(applicationContext)!!
        if (!gkUser.hasCloudConnected(applicationContext) &&
            (IcpaUtility.hardwareRequiresWelcomeKit(applicationContext) || !doesUserHaveHardwareAlready) &&
            UserUtil.canOrderHardware(applicationContext)
        ) {
            if (!ShipmentTrackingUtility.isHardwareOrdered(applicationContext) &&
                !ShipmentTrackingUtility.hasAnyHardwareArrived(applicationContext)
            ) {
                showCardValueProp(ValuePropType.HARDWARE, isCompact, isTabletLandscape)
            }
        }
    }

    /**
     * With no readings and no notes, one empty state is chosen in this order: treatment plan, care
     * programs, ability to sync, active order, then no hardware. With some data, inline cards are
     * shown, and showHardwareCard runs only on that path.
     */
    fun showValueProps(
        treatmentPlan: GKTreatmentPlan?,
        carePrograms: List<CareProgram>,
        hasNotes: Boolean,
        hasReadings: Boolean,
        isCompact: Boolean,
        isTabletLandscape: Boolean
    ) {
        if (!hasReadings && !hasNotes) {
            if (treatmentPlan != null) {
                // A prescribed plan gets the MIDS onboarding button; any other status shows the
                // EVENTS card and then the SYNC card.
                if (treatmentPlan.status == GKTreatmentPlan.Status.PRESCRIBED) {
                    setHomePropBuilder(ValuePropType.MIDS)
                } else {
                    showCardValueProp(ValuePropType.EVENTS, isCompact, isTabletLandscape)
                    showCardValueProp(ValuePropType.SYNC, isCompact, isTabletLandscape)
                }
            } else if (carePrograms.isNotEmpty()) {
                showCardValueProp(ValuePropType.EVENTS, isCompact, isTabletLandscape)
                showCardValueProp(ValuePropType.SYNC, isCompact, isTabletLandscape)
            } else if (canUserSync) {
                setHomePropBuilder(ValuePropType.SYNC)
            } else if (ShipmentTrackingUtility.hasAnyActiveOrder(applicationContext)) {
                // With an active order, arrived hardware leads to the SYNC prop and a pending
                // shipment goes to the waiting-hardware hook.
                if (ShipmentTrackingUtility.hasAnyHardwareArrived(applicationContext)) {
                    setHomePropBuilder(ValuePropType.SYNC)
                } else {
                    handleUserWaitingHardware()
                }
            } else {
                handleUserNoHardware()
            }
        } else {
            // When both notes and readings exist, no prop is shown here, and only showHardwareCard
            // runs.
            if (!hasNotes) {
                showCardValueProp(ValuePropType.EVENTS, isCompact, isTabletLandscape)
            } else if (!hasReadings) {
                // HW_TRACKING needs an order placed, nothing arrived yet, all devices needing
                // hardware and GKConfig.isCro false; any other case shows the SYNC card.
                if (ShipmentTrackingUtility.isHardwareOrdered(applicationContext) &&
                    !ShipmentTrackingUtility.hasAnyHardwareArrived(applicationContext) &&
                    (IcpaUtility.allDevicesRequireHardware(applicationContext)) && !GKConfig.isCro(
                        applicationContext
                    )
                ) {
                    showCardValueProp(ValuePropType.HW_TRACKING, isCompact, isTabletLandscape)
                } else {
                    showCardValueProp(ValuePropType.SYNC, isCompact, isTabletLandscape)
                }
            }
            showHardwareCard(isCompact, isTabletLandscape)
        }
    }
}
