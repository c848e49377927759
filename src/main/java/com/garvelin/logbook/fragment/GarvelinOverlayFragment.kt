/*
 * Builds a scrolling trends screen of glucose, blood pressure, weight, exercise, steps, carbs and
 * insulin graphs, loads their data for a chosen date range, and keeps one scan line in step across
 * them. onCreateView finds and wires the graph views and a single SnappablePointHelper.
 * onActivityCreated then builds the LiveLayoutManager and triggers the time-frame control, which
 * is registered to call onTimeFrameChange and refresh the manager for the new range. The manager's
 * callbacks switch the splash, the offline overlay and which glucose graph is shown, and reset the
 * snap helper so the global layout listener rebuilds snap points. A scan-line move on one graph
 * flows through onScanLineChange to the others and is saved in AppPreferences, while onResume and
 * onPause pair up to subscribe to app config and to add and remove the layout listener.
 */
package com.garvelin.logbook.fragment

import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import app.preferences.AppPreferences
import com.garvelin.config.AppConfig
import com.garvelin.config.Configurable
import com.garvelin.config.Feature
import com.garvelin.config.FeatureFlag
import com.garvelin.config.GraphsFeature
import com.garvelin.data.database.DatabaseHelper
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.library.ui.graphs.ScanLineManager
import com.garvelin.library.ui.graphs.SnappablePointHelper
import com.garvelin.library.utilities.DeepLinkUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.ParseDeepLinkActivity
import com.garvelin.logbook.datasource.StatsDataSource
import com.garvelin.logbook.fragment.novo.NovoBgByTimeOfDayTutorial
import com.garvelin.logbook.graphs.AverageGraph
import com.garvelin.logbook.graphs.AverageGraphLiveView
import com.garvelin.logbook.graphs.BGHourlyGraphLiveView
import com.garvelin.logbook.graphs.CgmHourlyGraphView
import com.garvelin.logbook.graphs.CgmHourlyGraphLiveView
import com.garvelin.logbook.graphs.EmptyReadingsView
import com.garvelin.logbook.graphs.HourlyGraphView
import com.garvelin.logbook.model.BarGraphData
import com.garvelin.logbook.ui.BaseTimeFrameControl
import com.garvelin.logbook.ui.CardValuePropView
import com.garvelin.logbook.ui.EmptyDataView
import com.garvelin.logbook.ui.GarvelinTimeFrameControl
import com.garvelin.logbook.ui.TimeFrameChangeListener
import com.garvelin.logbook.ui.ValuePropView
import com.garvelin.logbook.ui.graph.BarGraphContainer
import com.garvelin.logbook.ui.graph.BarGraphContainerLiveView
import com.garvelin.logbook.ui.tooltip.GraphToolTip
import com.garvelin.logbook.utility.ValuePropFactory
import com.garvelin.stats.GraphStatsBundle
import com.garvelin.ui.live.LiveLayoutManager
import com.garvelin.ui.live.LiveResult
import com.garvelin.ui.live.liveDataSource
import com.garvelin.ui.live.manageLiveLayouts
import com.garvelin.util.exception.NetworkUnavailableException
import flavor.DeferredAction
import io.reactivex.disposables.CompositeDisposable
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Acts as the scan-line hub for every graph it hands itself to, as the listener for the time-frame
 * control, and as the receiver of app config updates for the insulin chart flag.
 */
class GarvelinOverlayFragment : GarvelinBaseFragment(),
        ScanLineManager,
        TimeFrameChangeListener,
        Configurable {
    /**
     * Assigned only in setUpLiveViews. onTimeFrameChange reads it, so it throws if a time-frame
     * change arrives before onActivityCreated has run.
     */
    private lateinit var liveLayoutManager: LiveLayoutManager<GraphStatsBundle, Date>

    internal var mCgmHourlyGraph: CgmHourlyGraphLiveView? = null
    internal var mBgHourlyGraphView: BGHourlyGraphLiveView? = null
    private var mHowToUseGraphLayout: RelativeLayout? = null
    private var mHowToUseGraphClose: ImageView? = null
    private var mHowToUseGraphInfo: ImageView? = null
    private var mSyncPropView: CardValuePropView? = null
    private var mEventsPropView: CardValuePropView? = null
    private var mScrollView: NestedScrollView? = null
    /**
     * Created fresh in each onResume and removed in onPause, so at most one instance is attached
     * to the view tree at a time.
     */
    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var mAverageWeightGraph: AverageGraphLiveView? = null
    internal var mAverageBloodPressureGraph: AverageGraphLiveView? = null
    internal var mAverageBgGraph: AverageGraphLiveView? = null
    internal var mEmptyReadingsView: EmptyReadingsView? = null
    private var mExerciseBarGraph: BarGraphContainerLiveView? = null
    private var mInsulinbarGraph: BarGraphContainerLiveView? = null
    private var mCarbsBarGraph: BarGraphContainerLiveView? = null
    private var stepsGraph: BarGraphContainerLiveView? = null
    internal var mContext: Context? = null
    internal var mSnapHelper: SnappablePointHelper? = null
    private var mTimeFrameControl: BaseTimeFrameControl? = null

    internal var mSplashScreen: LinearLayout? = null
    internal var mContentContainer: LinearLayout? = null
    internal var noInternetContainer: RelativeLayout? = null
    private var errorImageView: ImageView? = null
    private var mEmptyDataView: EmptyDataView? = null
    private var cgmDailyGraph: CgmHourlyGraphLiveView? = null
    private var bgDailyGraph: BGHourlyGraphLiveView? = null
    private var graphToolTip: GraphToolTip? = null
    /**
     * Keeps the swiper tooltip to one showing per fragment instance. It is never reset, so
     * scrolling back does not add the tooltip again.
     */
    private var isAverageSwiperTooltipAdded: Boolean = false
    /**
     * Holds the flag last pushed to the insulin graph, so applyConfig can skip updates when the
     * config repeats the same value. Starts as ENABLED, which matches the fallback used when the
     * config has no entry.
     */
    private var insulinChartFeatureFlag = FeatureFlag.ENABLED

    /**
     * Throws if called before onCreateView has found the BG hourly graph.
     */
    fun getRectInfo(): Rect {
        return mBgHourlyGraphView!!.getRectInfo()
    }

    /**
     * Replaced in every onResume, because onPause disposes it and a disposed CompositeDisposable
     * immediately disposes anything added to it later.
     */
    private var subscription = CompositeDisposable()

    /**
     * Called on every scroll and layout change, so the early return keeps the check cheap after
     * the tooltip has been added once.
     */
    private fun addSwiperTooltipIfNeeded(view: View) {
        if (isAverageSwiperTooltipAdded) return
        val scrollBounds = Rect()
        view.getHitRect(scrollBounds)
        // getLocalVisibleRect overwrites scrollBounds with the graph's visible area. It returns
        // true as soon as any part of the average BG graph is on screen.
        if (mAverageBgGraph?.getLocalVisibleRect(scrollBounds) == true) {
            graphToolTip?.addSwiperTooltip()
            isAverageSwiperTooltipAdded = true
        }
    }

    /**
     * Shows the how-to banner until the user closes it, and persists that choice so the banner
     * stays hidden on later visits. The info button opens a plain dialog each time and does not
     * touch the preference.
     */
    private fun handleHowToUseGraph() {
        if (!AppPreferences.isDismissedHowToUseGraph(context)) {
            mHowToUseGraphLayout?.visibility = View.VISIBLE
        }

        mHowToUseGraphInfo?.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.how_to_use_these_graphs))
                .setMessage(getString(R.string.how_to_use_these_graphs_content))
                .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                    dialog.dismiss()
                }.show()
        }

        mHowToUseGraphClose?.setOnClickListener {
            AppPreferences.setDismissedHowToUseGraph(context, true)
            mHowToUseGraphLayout?.visibility = View.GONE
        }
    }

    /**
     * Stops the enclosing vertical scroll view from stealing gestures that move more sideways than
     * up or down, so graphs can be swiped horizontally. One instance is shared by all graphs, and
     * each ACTION_DOWN resets its last position.
     */
    private class HorizontalScrollTouchListener : View.OnTouchListener {
        private var mLastMotionX: Float = 0f
        private var mLastMotionY: Float = 0f

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            when (event.action and MotionEvent.ACTION_MASK) {
                MotionEvent.ACTION_DOWN -> {
                    mLastMotionX = event.x
                    mLastMotionY = event.y
                }
                MotionEvent.ACTION_MOVE -> {
                    // If we are scrolling horizontally (or diagonal), lock out the ScrollView
                    // from taking over via calling requestDisallowInterceptTouchEvent.
                    val xOffset = Math.abs(event.x - mLastMotionX)
                    val yOffset = Math.abs(event.y - mLastMotionY)
                    // The comparison is strict. A move of 12 px across and 5 px down locks out the
                    // parent, but an exact 45-degree move of 8 and 8 does not.
                    if (xOffset > yOffset) {
                        v.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    // Offsets are measured between consecutive MOVE events, not from the DOWN
                    // point, so the decision is made again on every step.
                    mLastMotionX = event.x
                    mLastMotionY = event.y
                }
            }
            // Returning false leaves the event unconsumed, so the graph view still receives and
            // handles it.
            return false
        }
    }

    /**
     * Rebuilds snap points from all seven average and bar graphs and places the average graphs'
     * scan line. Every graph is dereferenced with !!, so this throws if any of them is missing
     * from the layout.
     */
    private fun initSnapHelper() {
        // Clearing first stops points from an earlier layout or date range from adding to the new
        // ones.
        mSnapHelper?.clear()
        mSnapHelper?.addSnapLocations((mAverageBgGraph!!.content as AverageGraph).getAverageGraphView()!!)
        mSnapHelper?.addSnapLocations((mAverageBloodPressureGraph!!.content as AverageGraph).getAverageGraphView()!!)
        mSnapHelper?.addSnapLocations((mAverageWeightGraph!!.content as AverageGraph).getAverageGraphView()!!)
        mSnapHelper?.addSnapLocations(mExerciseBarGraph!!.getBarGraphView())
        mSnapHelper?.addSnapLocations(stepsGraph!!.getBarGraphView())
        mSnapHelper?.addSnapLocations(mCarbsBarGraph!!.getBarGraphView())
        mSnapHelper?.addSnapLocations(mInsulinbarGraph!!.getBarGraphView())

        var scanLineXLocation = AppPreferences.getLastScanPosition(mContext)
        // A stored value of -1 or below means no position was saved, for example after
        // onTimeFrameChange resets it. In that case the line starts at the rightmost snap point.
        if (scanLineXLocation <= -1) {
            scanLineXLocation = mSnapHelper!!.rightMostPoint
        }
        (mAverageBgGraph?.content as AverageGraph?)?.onScanLineUpdated(scanLineXLocation, false,
                false)
        (mAverageBloodPressureGraph?.content as AverageGraph?)?.onScanLineUpdated(scanLineXLocation,
                false, false)
        (mAverageWeightGraph?.content as AverageGraph?)?.onScanLineUpdated(scanLineXLocation, false,
                false)

        // Marks the helper ready, which stops the global layout listener from rebuilding it until
        // the after callback or onTimeFrameChange clears or uses the flag.
        mSnapHelper?.initialized = true
    }

    /**
     * Opens the hourly-graph tutorial as a dialog tagged "dialog", replacing any dialog already
     * shown under that tag. A glucose source of "bg" picks the BG tutorial; any other value picks
     * the general overlay tutorial.
     */
    inner class OnInfoClickListener : HourlyGraphView.OnInfoClickListener {
        override fun onInfoClicked() {
            val ft = activity!!.supportFragmentManager.beginTransaction()

            val prev = activity!!.supportFragmentManager.findFragmentByTag("dialog")

            // Dismiss the previous version of this dialog if one is found.
            if (prev != null) {
                val prevDialogFragment = prev as DialogFragment?
                prevDialogFragment!!.dismiss()
            }
            // Putting the transaction on the back stack lets the back button close the tutorial
            // dialog.
            ft.addToBackStack(null)
            // Create the garvelin overlay dialog and show it
            val overlayFragment = if (AppPreferences.getGlucoseDataSource(activity)
                == "bg") {
                NovoBgByTimeOfDayTutorial.newInstance()
            } else {
                OverlayTutorialDialogFragment.newInstance()
            }
            overlayFragment.show(ft, "dialog")
        }
    }

    /**
     * Snaps the raw x position to the nearest snap point and forwards it to every graph except the
     * one that reported the move, which is matched by its view id. If the helper is null, or it
     * has no closest point, nothing moves and nothing is saved.
     */
    override fun onScanLineChange(graphId: Int, scanLineXLocation: Float, touched: Boolean) {
        val snapPoint = mSnapHelper?.getClosestPoint(scanLineXLocation) ?: return

        // Skipping the source graph avoids sending the position straight back to the graph that
        // produced it. A move reported from averageWeightGraph updates the other six graphs only.
        if (graphId != R.id.averageGraphBgCgm) {
            (mAverageBgGraph?.content as AverageGraph?)?.onScanLineUpdated(snapPoint, false, touched)
        }
        if (graphId != R.id.averageGraphBloodPressure) {
            (mAverageBloodPressureGraph?.content as AverageGraph?)?.onScanLineUpdated(snapPoint, false,
                    touched)
        }
        if (graphId != R.id.averageWeightGraph) {
            (mAverageWeightGraph?.content as AverageGraph?)?.onScanLineUpdated(snapPoint, false,
                    touched)
        }

        if (graphId != R.id.exerciseBarGraphContainer) {
            mExerciseBarGraph?.onScanLineUpdated(snapPoint, false, touched)
        }
        if (graphId != R.id.stepsGraphContainer) {
            stepsGraph?.onScanLineUpdated(snapPoint, false, touched)
        }
        if (graphId != R.id.insulinBarGraphContainer) {
            mInsulinbarGraph?.onScanLineUpdated(snapPoint, false, touched)
        }
        if (graphId != R.id.carbsBarGraphContainer) {
            mCarbsBarGraph?.onScanLineUpdated(snapPoint, false, touched)
        }

        // Saving the snapped point, not the raw x, lets initSnapHelper restore the line onto a
        // valid point later.
        AppPreferences.setLastScanPosition(mContext, snapPoint)
    }

    /**
     * Expects dates to hold the start date at index 0 and the end date at index 1. Returns null
     * when the fragment has no context, which the live data source turns into a Failure.
     */
    @Throws(NetworkUnavailableException::class)
    internal suspend fun loadData(dates: Array<out Date>): GraphStatsBundle? = mContext?.let {
        val db = DatabaseHelper.getHelper(it)
        StatsDataSource.getDataSourceForGraph(it, db, dates[0], dates[1])
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Runs before trigger so that liveLayoutManager is assigned before onTimeFrameChange can
        // read it.
        setUpLiveViews()
        mTimeFrameControl?.trigger()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Inflating with a null root means the root view's own layout params from the XML are not
        // applied.
        val layout = inflater.inflate(R.layout.fragment_overlay, null)

        mTimeFrameControl = layout.findViewById(R.id.time_frame_control)

        // Stays null if the fragment is not attached. loadData and the preference calls that take
        // mContext then receive null.
        mContext = activity

        // This one helper is shared by every graph through the setSnapHelper calls below, so all
        // graphs snap to the same set of points.
        mSnapHelper = SnappablePointHelper()

        mBgHourlyGraphView = layout.findViewById(R.id.bgDailyGraph)
        mCgmHourlyGraph = layout.findViewById(R.id.cgmDailyGraph)
        cgmDailyGraph = layout.findViewById(R.id.cgmDailyGraph)
        bgDailyGraph = layout.findViewById(R.id.bgDailyGraph)

        mAverageBgGraph = layout.findViewById(R.id.averageGraphBgCgm)
        mAverageBloodPressureGraph = layout.findViewById(R.id.averageGraphBloodPressure)
        mAverageWeightGraph = layout.findViewById(R.id.averageWeightGraph)

        (mAverageBgGraph?.content as AverageGraph?)?.init(requireContext(), this)
        (mAverageBloodPressureGraph?.content as AverageGraph?)?.init(requireContext(), this)
        (mAverageWeightGraph?.content as AverageGraph?)?.init(requireContext(), this)

        mEmptyReadingsView = layout.findViewById(R.id.emptyReadingsGraph)

        mExerciseBarGraph = layout.findViewById(R.id.exerciseBarGraphContainer)
        // Each bar graph gets its bar type and this fragment, which is the ScanLineManager that
        // relays its scan-line moves.
        mExerciseBarGraph?.init(BarGraphData.BarType.EXERCISE, this)

        stepsGraph = layout.findViewById(R.id.stepsGraphContainer)
        stepsGraph?.init(BarGraphData.BarType.STEPS, this)

        mInsulinbarGraph = layout.findViewById(R.id.insulinBarGraphContainer)
        mInsulinbarGraph?.init(BarGraphData.BarType.INSULIN, this)

        mCarbsBarGraph = layout.findViewById(R.id.carbsBarGraphContainer)
        mCarbsBarGraph?.init(BarGraphData.BarType.CARBS, this)

        graphToolTip = layout.findViewById(R.id.tooltipGraph)

        mSyncPropView = layout.findViewById(R.id.sync_card_prop_view)
        mEventsPropView = layout.findViewById(R.id.events_card_prop_view)

        mExerciseBarGraph?.setSnapHelper(mSnapHelper)
        stepsGraph?.setSnapHelper(mSnapHelper)
        mInsulinbarGraph?.setSnapHelper(mSnapHelper)
        mCarbsBarGraph?.setSnapHelper(mSnapHelper)
        (mAverageBgGraph?.content as AverageGraph?)?.setSnapHelper(mSnapHelper)
        (mAverageBloodPressureGraph?.content as AverageGraph?)?.setSnapHelper(mSnapHelper)
        (mAverageWeightGraph?.content as AverageGraph?)?.setSnapHelper(mSnapHelper)

        mHowToUseGraphClose = layout.findViewById(R.id.how_to_use_graphs_close)
        mHowToUseGraphInfo = layout.findViewById(R.id.how_to_use_graphs_info)
        mHowToUseGraphLayout = layout.findViewById(R.id.how_to_use_graph_layout)

        mSplashScreen = layout.findViewById(R.id.splashScreen)
        mContentContainer = layout.findViewById(R.id.contentContainer)

        mScrollView = layout.findViewById(R.id.main_scroll_view)

        mEmptyDataView = layout.findViewById(R.id.empty_data_view)

        noInternetContainer = layout.findViewById(R.id.noInternetOverlay)
        errorImageView = noInternetContainer?.findViewById(R.id.imageView)
        // Uses a blurred offline image for the no-connection overlay shown by onFailure.
        errorImageView?.setImageResource(R.drawable.ic_blur_graphs_offline)

        setUpListeners()

        val extras = arguments
        if (extras != null) {
            // "timeFrame" is optional, and -1 means it was not supplied. The cast throws if the
            // control is not a GarvelinTimeFrameControl.
            val selectedTabPosition = extras.getInt("timeFrame", -1)
            // When no time frame is passed in, the control keeps its default tab.
            if (selectedTabPosition != -1) {
                (mTimeFrameControl as GarvelinTimeFrameControl).selectTab(selectedTabPosition)
            }
        }

        val db = DatabaseHelper.getHelper(requireContext())

        // At most one prompt appears. If there are events but no readings, a sync prompt is shown.
        // If there are readings but no events, a dismissable events prompt is shown. If both or
        // neither exist, neither prompt is shown.
        if (!db.hasReadingData() && db.hasAddEventData()) {
            val valuePropBuilder = ValuePropFactory.getDefaultBuilder(requireContext(),
                    ValuePropView.ValuePropType.TRENDS)
            valuePropBuilder.buttonText(R.string.sync_now)
                    .buttonEnabled(true)
                    .buttonListener{
                        // Routes to the sync screen through the app's internal deep-link handler
                        // instead of starting an activity directly.
                        DeepLinkUtility.internalDeepLink(requireContext(), "/sync",
                                ParseDeepLinkActivity::class.java)
                    }
            mSyncPropView?.setValuePropBuilder(valuePropBuilder,
                    ValuePropView.ValuePropType.SYNC)
            mSyncPropView?.visibility = View.VISIBLE

        } else if (db.hasReadingData() && !db.hasAddEventData()) {
            mEventsPropView?.visibility = View.VISIBLE

            val valuePropBuilder = ValuePropFactory.getDefaultBuilder(requireContext(),
                    ValuePropView.ValuePropType.TRENDS_EVENTS)
            mEventsPropView?.setValuePropBuilder(valuePropBuilder,
                    ValuePropView.ValuePropType.TRENDS_EVENTS)
            mEventsPropView?.setDismissable(true)
        }

        handleHowToUseGraph()

        return layout
    }

    /**
     * Does nothing when the fragment has no view.
     */
    override fun onTimeFrameChange(startDate: Date, endDate: Date, timeFrameDuration: TimeFrameDuration) {
        // Does nothing when the fragment has no view. Otherwise the work waits until the view
        // lifecycle reaches STARTED and is tied to that lifecycle.
        viewLifecycleOwnerLiveData.value?.lifecycleScope?.launchWhenStarted {
            liveLayoutManager.refresh(startDate, endDate)

            mAverageBgGraph?.timePeriodText = LocalizedDateUtil.formatWeekRange(requireView().context, startDate, endDate)

            // Snap points only need rebuilding if they were built before. Resetting the saved
            // position to -1 makes initSnapHelper start the scan line at the rightmost point of
            // the new range.
            if (mSnapHelper?.initialized == true) {
                AppPreferences.setLastScanPosition(mContext, -1.0F)
                initSnapHelper()
            }
        }
    }

    private fun setUpListeners() {
        mTimeFrameControl?.setListener(this)
        // One listener serves all eight graphs, so the same horizontal-drag rule applies
        // everywhere.
        val sharedListener = HorizontalScrollTouchListener()
        mAverageBgGraph?.setOnTouchListener(sharedListener)
        mAverageBloodPressureGraph?.setOnTouchListener(sharedListener)
        mAverageWeightGraph?.setOnTouchListener(sharedListener)
        mExerciseBarGraph?.setOnTouchListener(sharedListener)
        stepsGraph?.setOnTouchListener(sharedListener)
        mInsulinbarGraph?.setOnTouchListener(sharedListener)
        mCarbsBarGraph?.setOnTouchListener(sharedListener)
        mCgmHourlyGraph?.setOnTouchListener(sharedListener)
        mBgHourlyGraphView?.setOnInfoClickListener(OnInfoClickListener())
        (mCgmHourlyGraph?.content as CgmHourlyGraphView?)?.setOnInfoClickListener(OnInfoClickListener())

        // Checked on both scroll changes and layout changes, because the average BG graph can come
        // into view either way.
        mScrollView?.setOnScrollChangeListener { view, _, _, _, _ ->
            addSwiperTooltipIfNeeded(view)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mScrollView?.addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            addSwiperTooltipIfNeeded(view)
        }
    }

    override fun onPause() {
        super.onPause()
        // Ends the app config subscription made in onResume. A new CompositeDisposable is created
        // there because this one cannot be reused.
        subscription.dispose()
        // Removing the listener stops snap-helper and tooltip work while the fragment is paused.
        // onResume adds a new one.
        view?.viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
        graphToolTip?.dismissCurrentTooltip()
    }

    override fun onResume() {
        super.onResume()
        subscription = CompositeDisposable()
        // If appConfigSubject is null, no config updates arrive and the insulin flag stays at its
        // current value. Null configs from the subject are skipped.
        MainActivity.appConfigSubject?.let {
            subscription.add(
                    it.subscribe { config -> config?.let { applyConfig(it) } }
            )
        }
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_GRAPHS)

        // Runs on every layout pass. Tooltip placement and snap-helper setup both happen only once
        // the average BG graph reports tooltip coordinates.
        globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
            val AverageGraph = (mAverageBgGraph?.content as AverageGraph?)
            val tooltipCoordinates = AverageGraph?.tooltipCoordinates
            if (tooltipCoordinates != null) {
                // Offset point down for graph padding
                val focalPointY = (tooltipCoordinates.y + 120f)
                graphToolTip?.swiperTooltip?.translateToFocalPoint(tooltipCoordinates.x,
                        focalPointY)

                // Snap points need real sizes, so setup waits until at least one graph has a width
                // above 0. The checks short-circuit, so later graphs are only dereferenced while
                // earlier ones measure 0.
                val graphViewsMeasured = mAverageBgGraph!!.width > 0 ||
                        mExerciseBarGraph!!.width > 0 ||
                        mCarbsBarGraph!!.width > 0 ||
                        mInsulinbarGraph!!.width > 0 ||
                        stepsGraph!!.width > 0

                // The initialized flag limits the rebuild to once per data load. The after
                // callback clears the flag, which allows one rebuild per load.
                if (graphViewsMeasured && !mSnapHelper!!.initialized) {
                    initSnapHelper()
                }
            }
        }

        view?.viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
    }

    /**
     * Registers every graph with a LiveLayoutManager, giving each its own main-thread scope for
     * animation. It also supplies the data source and the callbacks for loading, failure and
     * success.
     */
    private fun setUpLiveViews() {
        liveLayoutManager =
                manageLiveLayouts {
                    +mCgmHourlyGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mBgHourlyGraphView?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mAverageBgGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mAverageBloodPressureGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mAverageWeightGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mExerciseBarGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +stepsGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mCarbsBarGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    +mInsulinbarGraph?.apply { animate(CoroutineScope(Dispatchers.Main)) }
                    // A missing context gives a Failure carrying "Fragment not attached" instead
                    // of a Success holding null.
                    dataSource = (liveDataSource { dates ->
                        try {
                            // Only NetworkUnavailableException becomes a Failure. Any other
                            // exception propagates.
                            // A detached fragment has no context, so loadData gives null.
                            LiveResult.Success(loadData(dates)
                                ?: return@liveDataSource LiveResult.Failure(Exception("Fragment not attached")))
                        } catch (e: NetworkUnavailableException) {
                            LiveResult.Failure(e)
                        }
                    })
                    cache()
                    refreshOnResume()
                    // The 800 ms delay keeps the splash visible briefly before content appears.
                    // Content is shown only if the offline overlay exists and is hidden, so a
                    // failure that happened meanwhile keeps the content hidden.
                    onLoading {
                        viewLifecycleOwnerLiveData.value?.lifecycleScope?.launch {
                            delay(800L)
                            // Skips the visibility changes if the fragment is being removed by the
                            // time the delay ends.
                            if (!isRemoving) {
                                mSplashScreen?.visibility = View.GONE
                                if (noInternetContainer != null &&
                                        noInternetContainer!!.visibility == View.GONE) {
                                    mContentContainer?.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    // Any failure, including the not-attached case from the data source, shows the
                    // offline overlay instead of the graphs.
                    onFailure {
                        noInternetContainer?.visibility = View.VISIBLE
                        mContentContainer?.visibility = View.GONE
                    }
                    // Runs with the loaded bundle, which may be null. Only a non-null bundle
                    // changes visibility, but the snap helper is reset in both cases.
                    after {
                        it?.let {
                            noInternetContainer?.visibility = View.GONE
                            val dataSource = AppPreferences.getGlucoseDataSource(mContext)
                            val isCgm = dataSource == "cgm"
                            // "not_specified" hides the average BG graph and both hourly graphs.
                            // "cgm" shows the CGM hourly graph. Any other value, including "bg",
                            // shows the BG hourly graph.
                            when (dataSource) {
                                "not_specified" -> {
                                    mAverageBgGraph?.visibility = View.GONE
                                    mBgHourlyGraphView?.visibility = View.GONE
                                    mCgmHourlyGraph?.visibility = View.GONE
                                }
                                "cgm" -> {
                                    mBgHourlyGraphView?.visibility = View.GONE
                                    mCgmHourlyGraph?.visibility = View.VISIBLE
                                }
                                else -> {
                                    mBgHourlyGraphView?.visibility = View.VISIBLE
                                    mCgmHourlyGraph?.visibility = View.GONE
                                }
                            }

                            // Whenever a source is set, the empty-readings view is hidden and the
                            // average graph is titled and shown, using the CGM title only for
                            // "cgm".
                            if (dataSource != "not_specified") {
                                mEmptyReadingsView?.visibility = View.GONE
                                (mAverageBgGraph?.content as AverageGraph?)?.setTitle(
                                    resources.getString(if (isCgm) R.string.cgm_average else R.string.bg_average)
                                )
                                mAverageBgGraph?.visibility = View.VISIBLE
                            }
                            // The blood pressure graph is shown only if at least one day has data.
                            // Showing it goes through DeferredAction, while hiding it happens at
                            // once.
                            if (it.dailyBloodPressureStats.any { daily ->
                                        !daily.isEmpty()
                                    }) {
                                DeferredAction.execute {
                                    mAverageBloodPressureGraph?.visibility = View.VISIBLE
                                }
                            } else {
                                mAverageBloodPressureGraph?.visibility = View.GONE
                            }
                        }
                        // Clearing the flag lets the global layout listener rebuild snap points
                        // from the newly loaded graphs.
                        mSnapHelper?.initialized = false
                    }
                }
    }

    /**
     * Reads the insulin-chart entry from the Graphs feature path and falls back to ENABLED when it
     * is absent. A value present under that key that is not a FeatureFlag makes the cast throw.
     */
    override fun applyConfig(config: AppConfig) {
        val feature =
                config.featuresForPath(*config.getPathForClass(Feature.Graphs::class.java).toTypedArray())
                        .find { (key, _) -> key ==
                                GraphsFeature.CHART_INSULIN.stringValue() }?.second
                        as FeatureFlag? ?: FeatureFlag.ENABLED
        // Only a changed flag is passed to the insulin graph, so repeated configs cause no redraw.
        if (insulinChartFeatureFlag != feature) {
            insulinChartFeatureFlag = feature
            (mInsulinbarGraph?.content as BarGraphContainer?)?.setBarGraphFeatureFlag(insulinChartFeatureFlag)
        }
    }
}
