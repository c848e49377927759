/*
 * A CursorLoader reads every event row, newest first, into HistoryAdapter. Each finished load
 * swaps the cursor, toggles the empty layout, restores a stored scroll position once and asks the
 * live layout manager for day offset 0. That manager's data source passes the requested offset to
 * NextDayWithDataLoader, and its results go through GraphRefresher. graphDate is the shared state:
 * list scrolling, goToTopOfLogbook and refreshGraph set it, and findNextDayWithData steps from it.
 * A receiver registered only between onResume and onPause restarts the load.
 */
package com.garvelin.logbook.fragment

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.loader.app.LoaderManager
import androidx.loader.content.CursorLoader
import androidx.loader.content.Loader
import com.garvelin.config.FeatureFlag
import com.garvelin.library.fragment.GarvelinBaseDataFragment
import com.garvelin.library.provider.EventProvider
import com.garvelin.library.utilities.ProConnectUtility
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.adapter.HistoryAdapter
import com.garvelin.logbook.adapter.IsiPiListener
import com.garvelin.logbook.adapter.OnHeaderDateChangeListener
import com.garvelin.logbook.graphs.CgmGraphHoverData
import com.garvelin.logbook.graphs.PumpCgmDayGraphLiveView
import com.garvelin.logbook.graphs.PumpCgmDayGraphLiveView.GraphData
import com.garvelin.logbook.graphs.ScanLineListener
import com.garvelin.library.ui.PenInsulinDoseRepository
import com.garvelin.logbook.utility.HistoryScrollTrackingHelper
import com.garvelin.ui.live.LiveLayoutManager
import com.garvelin.ui.live.liveDataSource
import com.garvelin.ui.live.manageLiveLayouts
import com.garvelin.util.DateUtil
import com.garvelin.util.IntentConstants
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * The logbook: every event of the database (newest first, from the event provider) in a list,
 * and above it the day graph of one day, which swipes to the previous or next day with data.
 */
class HistoryFragment : GarvelinBaseDataFragment(), KoinComponent, LoaderManager.LoaderCallbacks<Cursor>,
    OnHeaderDateChangeListener {

    /** A tap on the day graph. */
    interface DayViewListener {
        fun onTap()
    }

    /** The day graph's full-screen icon. */
    interface HistoryLandscapeListener {
        fun onRequestPortrait()
        fun onRequestLandscape()
    }

    /**
     * Resolved lazily on first use, which is the HistoryAdapter built in onViewCreated.
     */
    private val penInsulinDoseRepository: PenInsulinDoseRepository by lazy(PenInsulinDoseRepositoryLookup(this, null, null))

    internal var listView: ListView? = null
    internal var listAdapter: HistoryAdapter? = null
    internal var graphLiveView: PumpCgmDayGraphLiveView? = null
    internal var noDataTodayLayout: View? = null
    internal var noDataLayout: View? = null
    internal var cgmDataLabel: View? = null
    internal var splashScreen: View? = null
    internal var scrollTrackingHelper: HistoryScrollTrackingHelper? = null
    internal var shouldMoveUpIfPossible = false
    internal var atTopOfList = true
    internal var newGraphData: GraphData? = null

    /** The start (GMT) of the day the graph shows. */
    internal var graphDate: Date? = null
    internal val animateInAdapter = AnimateInAdapterListener(this)

    private var liveLayoutManager: LiveLayoutManager<GraphData?, Int>? = null
    /**
     * storeScrollPosition fills these three, and only the next onLoadFinished uses them.
     */
    private var savedPosition = 0
    private var savedOffset = 0
    private var restoreScrollPosition = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_history, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        listView = view.findViewById(R.id.history_list)
        graphLiveView = view.findViewById(R.id.history_day_graph)
        noDataTodayLayout = view.findViewById(R.id.history_no_data_today)
        noDataLayout = view.findViewById(R.id.history_no_data)
        cgmDataLabel = view.findViewById(R.id.history_cgm_data_label)
        splashScreen = view.findViewById(R.id.history_splash)

        val adapter = HistoryAdapter(
            requireActivity() as LogbookBaseActivity,
            activity as? IsiPiListener,
            null,
            this,
            true,
            ProConnectUtility.isDetailedTagEnabled(requireContext()),
            penInsulinDoseRepository = penInsulinDoseRepository
        )
        listAdapter = adapter
        listView?.adapter = adapter
        listView?.let { list ->
            val helper = HistoryScrollTrackingHelper(list, adapter, null)
            scrollTrackingHelper = helper
            list.setOnScrollListener(object : AbsListView.OnScrollListener {
                override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                    // Passes the scroll state with the first visible row and its pixel top, which
                    // is 0 when no row is laid out.
                    helper.update(scrollState, view.firstVisiblePosition, view.getChildAt(0)?.top ?: 0)
                }

                override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                    // atTopOfList is true only while row 0 is the first visible row.
                    atTopOfList = firstVisibleItem == 0
                    adapter.updateFirstVisibleItem(firstVisibleItem)
                }
            })
        }
        setUpGraph()
        // Starts the event load, or reconnects to an existing one; onLoadFinished runs when it
        // delivers.
        LoaderManager.getInstance(this).initLoader(LOADER_EVENTS, null, this)
    }

    private fun setUpGraph() {
        graphLiveView?.content?.apply {
            setDayViewListener(object : DayViewListener {
                // A tap on the graph toggles its scan line.
                override fun onTap() = flipScanLineVisibility()
            })
            setLandscapeListener(object : HistoryLandscapeListener {
                override fun onRequestPortrait() {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                }

                override fun onRequestLandscape() {
                    activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                }
            })
            setScanLineListener(object : ScanLineListener {
                override fun onScanLineUpdated(hoverData: CgmGraphHoverData?) {}

                override fun onSwipe(forward: Boolean) {
                    // Each swipe runs its animation in lifecycleScope on the IO dispatcher.
                    lifecycleScope.launch(Dispatchers.IO) { SwipeAnimation(this@HistoryFragment, forward).animate() }
                }
            })
        }
        val loader = NextDayWithDataLoader(this)
        liveLayoutManager = viewLifecycleOwner.manageLiveLayouts<GraphData?, Int> {
            +graphLiveView
            // The manager's first requested offset, or 0 when it requests none, goes to the loader
            // as a one-element array.
            dataSource = liveDataSource { offsets -> loader(arrayOf(offsets.firstOrNull() ?: 0)) }
            after(GraphRefresher(this@HistoryFragment))
        }
    }

    /** The "refresh history" broadcast (sent when a server sync ends, e.g. the one an edit starts) reloads the list while shown. */
    private val refreshHistoryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) = refresh()
    }

    override fun onResume() {
        super.onResume()
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out. Registration here and
        // removal in onPause must stay paired, because unregistering a receiver that is not
        // registered throws.
        ContextCompat.registerReceiver(requireContext(), refreshHistoryReceiver,
            IntentFilter(IntentConstants.INTENT_ACTION_REFRESH_HISTORY), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        requireContext().unregisterReceiver(refreshHistoryReceiver)
        super.onPause()
    }

    /** Reloads the list (and with it the graph) from the database. */
    override fun refresh() {
        // Skipped while detached, because the loader manager needs an attached fragment.
        if (isAdded) {
            // restartLoader drops the current load and runs the query again, which ends in
            // onLoadFinished.
            LoaderManager.getInstance(this).restartLoader(LOADER_EVENTS, null, this)
        }
    }

    /** Keeps the list's place across the next reload. */
    fun storeScrollPosition() {
        listView?.let {
            // The position and the first child's top in pixels together let setSelectionFromTop
            // return to the exact pixel place.
            savedPosition = it.firstVisiblePosition
            savedOffset = it.getChildAt(0)?.top ?: 0
            restoreScrollPosition = true
        }
    }

    /** Scrolls the list to its newest entry and shows today's graph. */
    @JvmOverloads
    fun goToTopOfLogbook(smooth: Boolean = false) {
        if (smooth) listView?.smoothScrollToPosition(0) else listView?.setSelection(0)
        // Clearing graphDate makes findNextDayWithData start from today.
        graphDate = null
        liveLayoutManager?.refresh(0)
    }

    /** Leaves the full-screen graph; true when the back press was used for that. */
    fun onBackPressed(): Boolean {
        // Only a landscape request is undone; any other orientation leaves the back press to the
        // caller.
        if (activity?.requestedOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            return true
        }
        return false
    }

    /** Shows the given day in the graph (null keeps the graph as it is). */
    fun refreshGraph(graphData: GraphData?) {
        graphData ?: return
        graphDate = graphData.date
        GraphDataCallback(this).invoke(graphData)
        graphLiveView?.content?.apply {
            setDate(graphData.date)
            setDataSource(graphData.dataSource, FeatureFlag.ENABLED)
            invalidate()
        }
    }

    fun scrollToEvent(position: Int, offset: Int) {
        if (position < 0) return
        // A negative position is ignored, and a negative offset is clamped to 0.
        listView?.setSelectionFromTop(position, if (offset < 0) 0 else offset)
    }

    /**
     * The day offset days from the graph's day (today when none is shown yet), stepping on in the
     * same direction over days without data; offset 0 is the graph's day itself. Null when no
     * such day exists (not after today, nor before the oldest entry).
     */
    suspend fun findNextDayWithData(offset: Int): GraphData? {
        val adapter = listAdapter ?: return null
        val today = startOfDay(Date())
        var day = startOfDay(graphDate ?: today)
        // Offset 0 returns the start day even when its data source is null or empty.
        if (offset == 0) return GraphData(day, adapter.getDataSourceForDay(day))
        // Stepping needs a lower bound; with no rows there is none, so no day is returned.
        val oldest = oldestEntryDay() ?: return null
        // Each turn moves by offset, so offset 2 from day D checks D+2, then D+4, skipping the
        // days between. Example: the graph is on D, offset is -1 and the oldest row is on D-3. If
        // D-1 and D-2 are empty, D-3 is returned when it has data; otherwise D-4 lies before the
        // oldest row and the result is null. The loop always ends, because the day moves each turn
        // and is bounded by today and the oldest day.
        while (true) {
            day = addDays(day, offset)
            if (day.after(today) || day.before(oldest)) return null
            val dataSource = adapter.getDataSourceForDay(day)
            if (dataSource != null && !dataSource.isDayViewEmpty) return GraphData(day, dataSource)
        }
    }

    override fun onHeaderDateChange(headerDate: String) {
        // The graph follows the day at the top of the list.
        val time = listAdapter?.headerTime ?: return
        // A header time of 0 or less names no day.
        if (time <= 0) return
        val day = startOfDay(Date(time))
        // The graph follows only while the tracking helper reports scrolling and the header's day
        // differs from the one shown.
        if (day != graphDate && scrollTrackingHelper?.isScrolling == true) {
            graphDate = day
            liveLayoutManager?.refresh(0)
        }
    }

    override fun onCreateLoader(id: Int, args: Bundle?): Loader<Cursor> =
        CursorLoader(requireContext(), EventProvider.sGKEventMetaData.CONTENT_URI, null, null, null, "timestamp DESC")

    override fun onLoadFinished(loader: Loader<Cursor>, data: Cursor?) {
        listAdapter?.changeCursor(data)
        // A null cursor counts as empty.
        val empty = data == null || data.count == 0
        noDataLayout?.visibility = if (empty) View.VISIBLE else View.GONE
        listView?.visibility = if (empty) View.GONE else View.VISIBLE
        if (restoreScrollPosition) {
            // The flag is cleared, so only the first load after storeScrollPosition jumps back.
            restoreScrollPosition = false
            listView?.setSelectionFromTop(savedPosition, savedOffset)
        }
        SplashScreenAction(this).invoke()
        // Reloads the graph for offset 0, which is the day graphDate names, or today.
        liveLayoutManager?.refresh(0)
    }

    override fun onLoaderReset(loader: Loader<Cursor>) {
        // Drops the adapter's cursor when the loader resets.
        listAdapter?.changeCursor(null)
    }

    private fun oldestEntryDay(): Date? {
        val cursor = listAdapter?.cursor ?: return null
        // moveToLast moves the adapter's own cursor to its oldest row.
        if (cursor.count == 0 || !cursor.moveToLast()) return null
        return startOfDay(Date(cursor.getLong(cursor.getColumnIndexOrThrow("timestamp"))))
    }

    private fun startOfDay(date: Date): Date = DateUtil.getStartOfDayGMT(date)

    /**
     * A GMT calendar keeps day steps aligned with the GMT start-of-day dates. Calendar.add carries
     * across month and year ends.
     */
    private fun addDays(date: Date, days: Int): Date = Calendar.getInstance(TimeZone.getTimeZone("GMT")).run {
        time = date
        add(Calendar.DAY_OF_YEAR, days)
        time
    }

    private companion object {
        /**
         * The single loader id, shared by initLoader and restartLoader.
         */
        const val LOADER_EVENTS = 1
    }
}
