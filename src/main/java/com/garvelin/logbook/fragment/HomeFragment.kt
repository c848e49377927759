/*
 * Builds the home screen. It registers three live views (glucose summary, stats swiper and trends)
 * with a data source that loads stats for a date range, then switches between an empty layout and
 * a data layout depending on what that data holds. The view model drives the rest of the screen by
 * sending actions, which handleDesignSpecificHomeAction applies to tooltips, value-prop cards,
 * arrows and view visibility. onAttach captures the host's trends listener, setupViews binds the
 * views, and onActivityCreated wires the time frame control, live views and view model before the
 * first refresh. Layout passes between onResume and onPause report tooltip state back to the view
 * model.
 */
package com.garvelin.logbook.fragment

import org.koin.android.ext.android.get
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.library.utilities.flavoredViewModel
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.HomeDataSource
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.flows.FlowConstants
import com.garvelin.logbook.flows.orderHardwareFlow
import com.garvelin.logbook.model.HomeData
import com.garvelin.logbook.model.fragment.HomeFragmentAction
import com.garvelin.logbook.model.fragment.HomeFragmentAction.AddTooltip
import com.garvelin.logbook.model.fragment.HomeFragmentAction.HideSyncProp
import com.garvelin.logbook.model.fragment.HomeFragmentAction.RegulateTooltipPosition
import com.garvelin.logbook.model.fragment.HomeFragmentAction.RemoveTooltip
import com.garvelin.logbook.model.fragment.HomeFragmentAction.SetEmptyHomePropBuilder
import com.garvelin.logbook.model.fragment.HomeFragmentAction.SetHomeWideButton
import com.garvelin.logbook.model.fragment.HomeFragmentAction.SetPropBuilder
import com.garvelin.logbook.model.fragment.HomeFragmentAction.ShowGlucoseSummary
import com.garvelin.logbook.model.fragment.HomeFragmentAction.ShowStatsSwiper
import com.garvelin.logbook.model.fragment.HomeFragmentAction.StartHardwareOrderFlow
import com.garvelin.logbook.model.fragment.HomeFragmentAction.UpdateArrowsVisibility
import com.garvelin.logbook.model.fragment.HomeFragmentAction.UpdateDateFrame
import com.garvelin.logbook.model.fragment.HomeFragmentAction.UpdateProp
import com.garvelin.logbook.model.fragment.HomeFragmentAction.UpdateState
import com.garvelin.logbook.ui.CardValuePropView
import com.garvelin.logbook.ui.CareProgramsHomeView
import com.garvelin.logbook.ui.GarvelinTimeFrameControl
import com.garvelin.logbook.ui.GlucoseSummaryLiveView
import com.garvelin.logbook.ui.HomeTrendsLiveView
import com.garvelin.logbook.ui.HomeTrendsView
import com.garvelin.logbook.ui.StatsSwiperLiveView
import com.garvelin.logbook.ui.TimeFrameChangeListener
import com.garvelin.logbook.ui.ValuePropView
import com.garvelin.logbook.ui.ValuePropView.ValuePropType
import com.garvelin.logbook.ui.tooltip.HomeTooltipOverlay
import com.garvelin.logbook.ui.tooltip.ValuePropTooltip
import com.garvelin.logbook.utility.ToolbarUtility
import com.garvelin.logbook.viewmodel.HomeFragmentViewModel
import com.garvelin.mids.gkmodel.GKTreatmentPlan
import com.garvelin.ui.live.LiveLayoutManager
import com.garvelin.ui.live.LiveResult
import com.garvelin.ui.live.liveDataSource
import com.garvelin.ui.views.removeSelf
import com.garvelin.util.GKConfig
import com.garvelin.util.exception.NetworkUnavailableException
import flow.FlowCoordinator
import java.util.Date

class HomeFragment : BaseHomeFragment(),
        TimeFrameChangeListener,
        HomeTrendsLiveView.StateListener {
    /**
     * Resolved through flavoredViewModel, with the Context supplied by Koin's get.
     */
    override val viewModel: HomeFragmentViewModel by flavoredViewModel(get<Context>())

    /**
     * Each view field stays null until setupViews assigns it. Handlers use ?. where a missing view
     * is tolerated and !! where setupViews must already have run.
     */
    private var timeFrameControl: GarvelinTimeFrameControl? = null
    private var tooltipOverlay: HomeTooltipOverlay? = null
    private var emptyLayout: ViewGroup? = null
    private var carePrograms: CareProgramsHomeView? = null
    private var emptyValueProp: ValuePropView? = null
    private var addEventValuePropCard: CardValuePropView? = null
    private var syncValuePropCard: CardValuePropView? = null
    private var arrowSync: ImageView? = null
    private var arrowAddEvent: ImageView? = null
    private var hardwareValuePropCard: CardValuePropView? = null
    private var emptyHomeValueProp: ValuePropView? = null
    private var statsSwiper: StatsSwiperLiveView? = null
    private var glucoseSummaryView: GlucoseSummaryLiveView? = null
    private var homeTrendsView: HomeTrendsLiveView? = null
    /**
     * Set from the host context in onAttach and handed to homeTrendsView in setupViews.
     */
    private var trendsScreenListener: HomeTrendsView.TrendsScreenListener? = null
    /**
     * Replaced on every onResume and removed in onPause, so each resumed period registers one
     * listener.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null

    /**
     * Each live view animates on its own new main-thread scope. The data source reads dates[0] as
     * the start and dates[1] as the end, so every date list it receives must hold at least two
     * entries.
     */
    override protected val liveViewBuilder: LiveLayoutManager.Builder<HomeData, Date>.() -> Unit = {
        +glucoseSummaryView?.apply { animate(CoroutineScope(Dispatchers.Main)) }
        +statsSwiper?.apply { animate(CoroutineScope(Dispatchers.Main)) }
        +homeTrendsView?.apply { animate(CoroutineScope(Dispatchers.Main)) }
        dataSource = (
            liveDataSource { dates ->
                try {
                    // A detached fragment yields a Failure instead of throwing, so a late refresh
                    // after detach is reported rather than crashing.
                    val activity = activity
                        ?: return@liveDataSource LiveResult.Failure(Exception("No activity or fragment not attached"))
                    val databaseHelper = DatabaseHelper.getHelper(activity)
                    // Loads all stats between the two dates. HomeDataSource below turns them into
                    // the home screen's derived values.
                    val data =
                        StatsDataSource.getAllData(
                                activity,
                                databaseHelper,
                                dates[0],
                                dates[1]
                        )
                    val dataSource = HomeDataSource()
                    // The second argument is the isCro flag read from GKConfig for this activity.
                    dataSource.refresh(data, GKConfig.isCro(activity))
                    dataSource.refreshCarePrograms(DatabaseHelper.getHelper(activity))

                    // Both the raw data and the data source travel together, so
                    // handleLiveViewsRefresh can cast data.dataSource back to HomeDataSource.
                    LiveResult.Success<HomeData>(HomeData(data, dataSource))
                } catch (e: NetworkUnavailableException) {
                    LiveResult.Failure(e)
                }
            }
        )
    }

    /**
     * Looks up the on-screen positions of the quick-add and graphs buttons, then moves the
     * add-event and trends tooltips to point at them. requireActivity throws if the fragment is
     * detached.
     */
    private fun regulateTooltipPosition() {
        val quickAddButtonPoint =
            ValuePropTooltip.getPositionForView(
                requireActivity(),
                R.id.quick_add_button
            )
        tooltipOverlay?.addEventTooltip?.translateToFocalPoint(
            quickAddButtonPoint.x,
            quickAddButtonPoint.y
        )
        val graphsButtonPoint =
            ValuePropTooltip.getPositionForView(
                requireActivity(),
                R.id.graphs_button
            )
        tooltipOverlay?.trendsTooltip?.translateToFocalPoint(
            graphsButtonPoint.x,
            graphsButtonPoint.y
        )
    }

    /**
     * Finds the control through the fragment's view rather than the field, so it works before
     * setupViews has run. If there is no view yet, no listener is registered and onTimeFrameChange
     * never fires.
     */
    private fun setUpTimeFrameControl() = view?.findViewById<GarvelinTimeFrameControl>(R.id.time_frame_control)
            ?.setListener(this)

    /**
     * SYNC and HW_TRACKING share the sync card, and EVENTS uses the add-event card. Every other
     * type falls through to the hardware card.
     */
    private fun typeToProp(propType: ValuePropType) = when (propType) {
        ValuePropType.SYNC, ValuePropType.HW_TRACKING -> syncValuePropCard
        ValuePropType.EVENTS -> addEventValuePropCard
        else -> hardwareValuePropCard
    }

    /**
     * The visibility argument is a View visibility constant. The call does nothing if the mapped
     * card has not been bound.
     */
    private fun updateProp(type: ValuePropType, visibility: Int, dismissable: Boolean) {
        typeToProp(type)?.apply {
            this.visibility = visibility
            setDismissable(dismissable)
        }
    }

    /**
     * Actions that carry data are matched with is, and singleton actions with ==. Unmatched
     * actions are ignored.
     */
    override fun handleDesignSpecificHomeAction(action: HomeFragmentAction) {
        if (action is UpdateDateFrame) {
            homeTrendsView?.timeFrameChanged(
                action.startDate,
                action.endDate,
                action.timeFrameDuration
            )
            // The trends view is told about the new frame first, then the live layout reloads data
            // for the same start and end dates.
            viewModel.liveLayoutManager.refresh(action.startDate, action.endDate)
        } else if (action is AddTooltip)
            tooltipOverlay?.addTooltip(action.tooltipType)
        else if (action is RemoveTooltip)
            tooltipOverlay?.removeTooltip(action.tooltipType)
        else if (action is StartHardwareOrderFlow) {
            // Starts the hardware order flow with source OTHER, passing the action's bundle as the
            // flow's arguments.
            val orderFlow = requireActivity().orderHardwareFlow(FlowConstants.Source.OTHER)
            FlowCoordinator.start(orderFlow, requireActivity(), action.bundle)
        } else if (action is UpdateArrowsVisibility) {
            arrowSync?.visibility = action.syncArrowVisible
            arrowAddEvent?.visibility = action.addEventArrowVisible
        } else if (action is UpdateProp)
            updateProp(action.propType, action.visibility, action.dismissible)
        else if (action is SetPropBuilder)
            typeToProp(action.propType)?.setValuePropBuilder(action.builder, action.propType)
        else if (action is SetEmptyHomePropBuilder)
            emptyHomeValueProp?.setBuilder(action.builder)
        else if (action is ShowGlucoseSummary)
            glucoseSummaryView?.visibility = if (action.show) View.VISIBLE else View.GONE
        else if (action is ShowStatsSwiper)
            statsSwiper?.visibility = if (action.show) View.VISIBLE else View.GONE
        else if (action == UpdateState)
            updateState()
        else if (action == RegulateTooltipPosition)
            regulateTooltipPosition()
        else if (action == HideSyncProp) {
            // Requires setupViews to have bound syncValuePropCard, because of the !!.
            syncValuePropCard!!.visibility = View.GONE
        } else if (action == SetHomeWideButton) {
            emptyHomeValueProp?.setWideButton(true)
        }
    }

    /**
     * Runs after each live data load. It picks the empty or the data layout, repositions the
     * content card, and then lets the view model decide which value props to show.
     */
    override fun handleLiveViewsRefresh(data: HomeData) {
        // Refreshes the view model's flags first, so the hasAddEventData, hasReadingData and
        // midsPlan checks below see current values.
        viewModel.refreshVariables()
        val dataSource = data.dataSource as HomeDataSource
        val emptyLayout = this.emptyLayout!!
        // The screen counts as empty only when all of these are false: add-event data, reading
        // data, a plan whose status is not PRESCRIBED, or any care program. For example, a
        // PRESCRIBED plan with nothing else is empty, while any other plan status shows the data
        // layout.
        val shouldShowEmptyLayout = !viewModel.run {
            hasAddEventData || hasReadingData || (midsPlan != null && midsPlan?.status != GKTreatmentPlan.Status.PRESCRIBED) || dataSource.carePrograms.isNotEmpty()
        }
        // This also requires emptyLayout not to be GONE. Once the else branch has hidden it, later
        // refreshes keep showing the data layout.
        if (emptyLayout.visibility != View.GONE && shouldShowEmptyLayout) {
            emptyLayout.visibility = View.VISIBLE
            dataLayout!!.visibility = View.GONE
            midsStatusContainer!!.visibility = View.GONE
            brazeContentCard?.let {
                // A view can have only one parent, so the card is detached before being added to
                // the empty layout.
                removeSelf(it)
                this@HomeFragment.emptyLayout?.addView(brazeContentCard, brazeContentCardParams)
                emptyValueProp?.let { prop ->
                    val regularLayoutParams = prop.layoutParams as? RelativeLayout.LayoutParams
                    // Places the empty value prop below the content card in the RelativeLayout.
                    regularLayoutParams?.addRule(RelativeLayout.BELOW, R.id.braze_content_card)
                    prop.layoutParams = regularLayoutParams
                }
            }
        } else {
            emptyLayout.visibility = View.GONE
            dataLayout!!.visibility = View.VISIBLE
            brazeContentCard?.let {
                removeSelf(it)
                // The card goes in at index 0 so it sits first in the data layout, and the time
                // frame control is then placed below it.
                dataLayout?.addView(brazeContentCard, 0, brazeContentCardParams)
                // update the params of time frame
                timeFrameControl?.let { timeFrame ->
                    val regularLayoutParams = timeFrame.layoutParams as? RelativeLayout.LayoutParams
                    regularLayoutParams?.addRule(RelativeLayout.BELOW, R.id.braze_content_card)
                    timeFrame.layoutParams = regularLayoutParams
                }
            }

            // The status container shows only when the view model has a mids status. Otherwise it
            // is hidden.
            viewModel.midsStatus?.let {
                midsStatusContainer!!.visibility = View.VISIBLE
                midsStatusView!!.updateStatusView(it, true)
            } ?: run {
                midsStatusContainer!!.visibility = View.GONE
            }

            if (dataSource.carePrograms.isNotEmpty())
                carePrograms?.run {
                    visibility = View.VISIBLE
                    setData(dataSource.carePrograms)
                }
            else carePrograms?.visibility = View.GONE

            // These actions only ever turn the summary and swiper on. Neither view is hidden here.
            if (viewModel.hasReadingData)
                viewModel.setAction(ShowGlucoseSummary(true))
            if (viewModel.hasAddEventData)
                viewModel.setAction(ShowStatsSwiper(true))
            // All three cards are hidden here, and showValueProps below decides again which to
            // show.
            syncValuePropCard!!.visibility = View.GONE
            addEventValuePropCard!!.visibility = View.GONE
            hardwareValuePropCard!!.visibility = View.GONE
        }
        // Runs on both branches, with the plan, care programs, data flags and meal-data flag taken
        // from this load.
        viewModel.showValueProps(
            viewModel.midsPlan,
            dataSource.carePrograms,
            viewModel.hasAddEventData,
            viewModel.hasReadingData,
            dataSource.glucose?.hasMealData == true,
            dataSource.isAddEventDataPresent()
        )
        // Tells shipment tracking whether the data layout is currently visible.
        viewModel.handleShipmentTrackingUtility(dataLayout?.visibility == View.VISIBLE)
    }

    /**
     * Skips all setup when the activity is finishing. Action subscription comes last, after the
     * live views and view model are set up.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.apply {
            if (isFinishing) return
        }
        setUpTimeFrameControl()
        setUpLiveViews(liveViewBuilder)
        viewModel.setup(activity?.intent)
        refresh()
        subscribeToHomeActions()
    }

    /**
     * The host context must implement TrendsScreenListener. A failed cast is rethrown with a
     * message naming the context.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            trendsScreenListener = context as HomeTrendsView.TrendsScreenListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement HomeTrendsView.TrendsScreenListener")
        }
    }

    /**
     * Unregisters the layout listener added in onResume and dismisses any open tooltip.
     * tooltipOverlay must already be bound by setupViews.
     */
    override fun onPause() {
        super.onPause()
        view?.apply {
            viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        }
        tooltipOverlay!!.dismissCurrentTooltip()
    }

    /**
     * On every global layout pass, reports to the view model which tooltips exist, and for sync
     * and hardware-arrived tooltips whether they are visible. Add-event and trends tooltips report
     * presence only.
     */
    override fun onResume() {
        super.onResume()

        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            tooltipOverlay?.run {
                val tooltipsData = HomeFragmentViewModel.TooltipsData(
                    syncTooltip != null,
                    syncTooltip?.visibility == View.VISIBLE,
                    hwArrivedTooltip != null,
                    hwArrivedTooltip?.visibility == View.VISIBLE,
                    addEventTooltip != null,
                    trendsTooltip != null
                )
                viewModel.regulateTooltips(tooltipsData)
            }
        }
        view?.apply {
            viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
        }
    }

    /**
     * Stores the new frame on the view model before refresh, so the reload uses these dates.
     */
    override fun onTimeFrameChange(startDate: Date, endDate: Date, timeFrameDuration: TimeFrameDuration) {
        viewModel.run {
            this.startDate = startDate
            this.endDate = endDate
            this.timeFrameDuration = timeFrameDuration
        }
        refresh()
    }

    /**
     * Binds every view field used by the handlers. Any handler using !! on these fields depends on
     * this having run first.
     */
    override fun setupViews(view: View) {
        logger.e("setupViews called")
        glucoseSummaryView = view.findViewById(R.id.glucoseSummaryView)
        statsSwiper = view.findViewById(R.id.statsSwiper)
        homeTrendsView = view.findViewById(R.id.homeTrendsView)
        homeTrendsView?.run {
            // Links the trends view to the host's listener and to this fragment for state
            // callbacks.
            setGoToTrendsScreenListener(trendsScreenListener)
            setHomeTrendsLiveViewInterface(this@HomeFragment)
        }
        tooltipOverlay = view.findViewById(R.id.tooltipOverlay)
        emptyLayout = view.findViewById(R.id.emptyLayout)
        carePrograms = view.findViewById(R.id.carePrograms)
        emptyValueProp = view.findViewById(R.id.emptyValueProp)
        timeFrameControl = view.findViewById(R.id.time_frame_control)

        ToolbarUtility.setTitle(activity as AppCompatActivity, R.id.toolbar, R.string.home)

        // The swiper uses the child fragment manager, so its pages live within this fragment's
        // lifecycle.
        statsSwiper?.setFragmentManager(childFragmentManager)

        syncValuePropCard = view.findViewById(R.id.syncValuePropCard)
        addEventValuePropCard = view.findViewById(R.id.addEventValuePropCard)
        hardwareValuePropCard = view.findViewById(R.id.hardwareVauePropCard)

        // Uses the same id as emptyValueProp, so both fields refer to one view.
        emptyHomeValueProp = view.findViewById(R.id.emptyValueProp)

        arrowSync = view.findViewById(R.id.arrowSync)
        arrowAddEvent = view.findViewById(R.id.arrowAddEvent)

        viewModel.resolveAdditionalViews()
        // Call read and apply for skins
        readAndApplySkin()
    }

    /**
     * Refreshes trends parameters only when the view model says trends should show, passing both
     * data flags and the mids status.
     */
    override fun updateState() {
        if (viewModel.shouldShowTrends) {
            homeTrendsView?.refreshParams(viewModel.hasAddEventData, viewModel.hasReadingData, viewModel.midsStatus)
        }
    }
}
