/*
 * Drives an endless logbook list of weekly summary rows, or, when a deep-link date is given, one
 * week row followed by that week's non-empty day rows. The rows are loaded backward in time. The
 * outer adapter hands background loading to the inner BaseAdapter: the first cacheInBackground
 * call runs initItems, later calls run recacheData with the current row count, and the returned
 * doCache flag tells EndlessAdapter whether more rows may come. Without a deep-link date, both
 * paths move a shared lastDate cursor back one week per addDataSourceToEnd call under a mutex.
 * Rows are appended on the UI thread through addItem, and getView keeps each row's computed
 * statistics so rebinding reuses them.
 */
package com.garvelin.logbook.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

import com.garvelin.data.database.DatabaseHelper
import com.garvelin.data.database.GarvelinDatabaseHelper
import com.garvelin.data.gkmodels.cgms.GKEgv
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.datasource.OnDemandFetchManager
import com.garvelin.library.ui.EndlessAdapter
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.ui.loadingGlareImageView
import com.garvelin.library.utilities.getStartDateOf90DayCroLimit
import com.garvelin.library.utilities.TimeRange
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.datasource.DataPresenceDataSource
import com.garvelin.logbook.datasource.DayDataSource
import com.garvelin.logbook.datasource.WeekDataSource
import com.garvelin.logbook.ui.SummaryStatisticsView
import com.garvelin.util.DateUtil
import com.garvelin.util.GKConfig
import com.garvelin.util.Stopwatch
import com.garvelin.util.exception.NetworkUnavailableException

import java.sql.SQLException
import java.util.Date

import kotlin.math.min

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WeeklyDailyAdapter(
    private val activity: LogbookBaseActivity,
    deepLinkDate: Date?,
    isWeekAdapter: Boolean,
    listener: EndlessAdapterListener
) : EndlessAdapter(activity, WeeklyDailyAdapterImpl(activity, deepLinkDate, isWeekAdapter, listener)) {
    /**
     * The same instance the constructor passed to EndlessAdapter, cast back so its loading methods
     * and flags can be reached.
     */
    private val adapter: WeeklyDailyAdapterImpl = wrappedAdapter as WeeklyDailyAdapterImpl

    /**
     * onCheckDate is called with each week start before its data source is built; onLoadingEnd is
     * called after every initItems or recacheData run, including runs that add nothing.
     */
    interface EndlessAdapterListener {
        fun onCheckDate(date: Date)
        fun onLoadingEnd()
    }

    /**
     * processedData starts null and is filled by the first getView that binds this item.
     */
    class WeekDayViewItem(val startDate: Date, val dataSource: DayDataSource) {
        var processedData: SummaryStatisticsView.ProcessedData? = null
    }

    private class WeeklyDailyAdapterImpl(
        private val activity: LogbookBaseActivity,
        private val deepLinkDate: Date?,
        private val isWeekAdapter: Boolean,
        private val listener: EndlessAdapterListener
    ) : BaseAdapter() {
        private val inflater: LayoutInflater
        private val dbHelper: GarvelinDatabaseHelper
        private val dataPresenceDataSource: DataPresenceDataSource
        private val items: MutableList<WeekDayViewItem>
        private val currentStartOfWeek: Date
        /**
         * Week cursor that moves backward. It starts one week after the current week's Monday, so
         * the first addDataSourceToEnd step lands on the current week.
         */
        private var lastDate: Date
        /**
         * Monday of the week holding the first data date, set in initItems; with isCro it may be
         * pulled forward to eleven weeks before the current week.
         */
        private var endDate: Date? = null
        /**
         * Lower bound for skipping weeks that have no data source; it starts 42 days back and
         * moves back one week each time that scan runs out.
         */
        private var loadEndDate: Date? = null
        /**
         * Expected number of rows, first in weeks between endDate and now, later cut down to the
         * real count once loading stops.
         */
        private var size = 0
        /**
         * Incremented on the calling thread before the UI-thread add runs, so it can be ahead of
         * items.size and is what recacheData compares against.
         */
        private var addedCount = 0
        /**
         * Cleared for good once a load finds no more weeks; cacheInBackground then stops calling
         * into this adapter.
         */
        internal var doCache = true
        /**
         * Serializes addDataSourceToEnd so two loads cannot move lastDate and loadEndDate at the
         * same time.
         */
        private var mutex: Mutex

        private val stopwatch: Stopwatch

        init {
            inflater = LayoutInflater.from(activity)
            dbHelper = DatabaseHelper.getHelper(activity)
            dataPresenceDataSource = DataPresenceDataSource(activity)
            mutex = Mutex()
            stopwatch = Stopwatch.start("Week view")
            stopwatch.mark("got DB helper instance")
            items = ArrayList()

            currentStartOfWeek = DateUtil.getStartOfWeekOnMondayGmt()
            lastDate = DateUtil.getDateOffset(currentStartOfWeek, DateUtil.MILLISECONDS_PER_WEEK)
        }

        /**
         * Returns true when loading should stop. A false result may add no row, because empty week
         * sources are skipped.
         */
        private suspend fun addDataSourceToEnd(): Boolean {
            mutex.lock()
            try {
                stopwatch.mark("add data source to end start")
                var dataSource: WeekDataSource?
                do {
                    // With isCro, stepping past endDate ends loading before any data source is
                    // built.
                    lastDate = DateUtil.getDateOffset(lastDate, -DateUtil.MILLISECONDS_PER_WEEK)
                    if (GKConfig.isCro(activity) && lastDate.before(endDate)) {
                        stopwatch.mark("add data source to end end")
                        return true
                    }
                    listener.onCheckDate(lastDate)
                    // Null sources are skipped while lastDate is still after loadEndDate. With
                    // loadEndDate 42 days back, that covers about six weeks per call.
                    dataSource = WeekDataSource.create(dbHelper, dataPresenceDataSource, lastDate)
                } while (dataSource == null && lastDate.after(loadEndDate))

                if (dataSource != null) {
                    // A non-empty check keeps weeks without readings out of the list but still
                    // returns false, so callers keep going.
                    if (!dataSource.isEmpty) {
                        addItem(WeekDayViewItem(lastDate, dataSource))
                    }
                    return false
                } else {
                    stopwatch.mark("add data source to end end")
                    // The scan hit loadEndDate without a source. The bound moves back a week and
                    // loading stops only once it is no longer after endDate.
                    loadEndDate = DateUtil.getDateOffset(loadEndDate!!, -DateUtil.MILLISECONDS_PER_WEEK)
                    return !loadEndDate!!.after(endDate)
                }
            } finally {
                mutex.unlock()
            }
        }

        /**
         * Mutates the list only on the UI thread, as BaseAdapter requires, while the count is
         * tracked right away for the loader.
         */
        private fun addItem(item: WeekDayViewItem) {
            addedCount++
            activity.runOnUiThread {
                items.add(item)
                notifyDataSetChanged()
            }
        }

        private suspend fun addOneWeekDataSourceToEnd() {
            // The week around the deep-link date, or around today when none is set, becomes the
            // only week loaded.
            val startOfWeek = DateUtil.getStartOfWeekOnMondayIncludeNextSundayForDateGmt(deepLinkDate ?: Date())
            listener.onCheckDate(startOfWeek)
            val dataSource = WeekDataSource.create(dbHelper, dataPresenceDataSource, startOfWeek)
            if (dataSource != null) {
                addItem(WeekDayViewItem(startOfWeek, dataSource))
                // Days are added from index 6 down to 0, so the newest day of the week comes first
                // under the week row.
                for (i in 6 downTo 0) {
                    val day = dataSource.dayDataSources[i]
                    if (!day.isEmpty) {
                        addItem(WeekDayViewItem(day.startDate!!, day))
                    }
                }
            }
        }

        override fun getCount(): Int {
            return items.size
        }

        override fun getItem(position: Int): WeekDayViewItem {
            return items[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            stopwatch.mark("Create view start $position")

            var viewToReturn = convertView
            var holder: ViewHolder? = null

            if (convertView != null) {
                holder = convertView.tag as ViewHolder
            }

            // Inflates when there is no recycled view or its tag holds no ViewHolder, then caches
            // the looked-up children in the tag.
            if (viewToReturn == null || holder == null) {
                viewToReturn = inflater.inflate(R.layout.list_item_week_view, parent, false)
                holder = ViewHolder()
                holder.lblWeek = viewToReturn!!.findViewById(R.id.lblDateRange)
                holder.summaryStatisticsView = viewToReturn.findViewById(R.id.summaryStatisticsView)
                holder.divider = viewToReturn.findViewById(R.id.divider)
                viewToReturn.tag = holder
            }

            val item = getItem(position)

            // The divider shows only under the first row in day mode, separating the week row from
            // its days.
            holder.divider.visibility = if (position == 0 && !isWeekAdapter) View.VISIBLE else View.GONE
            // Week rows show a date range up to the week's end; in day mode every row after the
            // first shows a weekday name.
            holder.lblWeek.text =
                if (position == 0 || isWeekAdapter) {
                    LocalizedDateUtil.formatDateRangeIncludingYears(
                        item.startDate,
                        DateUtil.getEndOfWeekForStartOfWeekDate(item.startDate)
                    )
                } else {
                    LocalizedDateUtil.formatDayOfWeek(item.startDate)
                }
            val data = item.processedData

            // The first bind computes statistics from the data source and stores them; later binds
            // pass the stored result to refresh.
            if (data == null) {
                holder.summaryStatisticsView.refresh(item.dataSource)
                item.processedData = holder.summaryStatisticsView.processedData
            } else {
                holder.summaryStatisticsView.refresh(data)
            }
            stopwatch.mark("Create view end $position")
            return viewToReturn
        }

        @Throws(NetworkUnavailableException::class, SQLException::class)
        internal suspend fun initItems() {
            stopwatch.mark("Init items start")
            // Week starts are counted from the Monday of the earliest data, so size covers every
            // week that could hold readings.
            endDate = DateUtil.getStartOfWeekOnMondayForDateGmt(dataPresenceDataSource.getFirstDataDate())
            loadEndDate = DateUtil.getDateOfDaysAgo(42)

            if (GKConfig.isCro(activity)) {
                val startDateOf90DayCroLimit = getStartDateOf90DayCroLimit(activity)

                if (startDateOf90DayCroLimit != null && startDateOf90DayCroLimit.after(endDate)) {
                    // 77 days is eleven weeks before the current week's Monday. This applies only
                    // when the limit date falls after the earliest data week.
                    endDate = DateUtil.addDays(currentStartOfWeek, -77)
                }
            }

            // Load the CGM readings of the last six weeks into the on-demand cache,
            // from the database first and from the server when nothing is stored locally
            val range = TimeRange(DateUtil.getDateOfDaysAgo(42), DateUtil.nowGMT)
            // Holding the manager's mutex keeps the prune, cache entry lookup and status updates
            // together against other users of the shared cache.
            OnDemandFetchManager.mutex.withLock {
                OnDemandFetchManager.pruneCache()
                val cachedData = OnDemandFetchManager.cache.getOrPut(range) { LinkedHashMap() }
                val holder = cachedData[GKEgv::class.java] as? OnDemandFetchManager.DataHolder<GKEgv>
                    ?: OnDemandFetchManager.DataHolder<GKEgv>().also { cachedData[GKEgv::class.java] = it }
                // Status decides the source: NOT_ATTEMPTED reads the database and falls back to
                // other caches, then the server; FETCHED rereads the database; UNAVAILABLE goes to
                // the server.
                when (holder.dbStatus) {
                    OnDemandFetchManager.FetchStatus.NOT_ATTEMPTED ->
                        if (OnDemandFetchManager.readFromDb(activity, range, GKEgv::class.java).isEmpty()) {
                            holder.dbStatus = OnDemandFetchManager.FetchStatus.UNAVAILABLE
                            OnDemandFetchManager.lookUpOtherCaches(range, holder, GKEgv::class.java)
                            if (holder.serverStatus == OnDemandFetchManager.FetchStatus.NOT_ATTEMPTED) {
                                OnDemandFetchManager.fetchFromServer(activity, range, holder, GKEgv::class.java)
                            } else {
                                holder.data
                            }
                        } else {
                            holder.dbStatus = OnDemandFetchManager.FetchStatus.FETCHED
                        }
                    OnDemandFetchManager.FetchStatus.FETCHED ->
                        OnDemandFetchManager.readFromDb(activity, range, GKEgv::class.java)
                    OnDemandFetchManager.FetchStatus.UNAVAILABLE ->
                        OnDemandFetchManager.fetchFromServer(activity, range, holder, GKEgv::class.java)
                }
            }

            // For example, if getDifferenceWeeks gives 20, size is 21, counting the current week.
            size = DateUtil.getDifferenceWeeks(endDate, currentStartOfWeek) + 1
            var shouldStop = false
            // A deep-link load is a single week and always ends loading afterward.
            if (deepLinkDate != null) {
                addOneWeekDataSourceToEnd()
                shouldStop = true
            } else {
                // Loads at most WEEK_MIN_SIZE weeks up front, stopping early when
                // addDataSourceToEnd reports the end.
                for (i in 0 until min(WEEK_MIN_SIZE, size)) {
                    if (shouldStop) {
                        break
                    }
                    shouldStop = addDataSourceToEnd()
                }
            }

            // Further loading stays on only when more weeks remain than were loaded up front;
            // otherwise size snaps to the rows actually added.
            if (!shouldStop && size > WEEK_MIN_SIZE) {
                doCache = true
            } else {
                size = items.size
                doCache = false
            }
            listener.onLoadingEnd()
            stopwatch.mark("init end")
        }

        internal fun invalidateItems() {
            activity.runOnUiThread { notifyDataSetChanged() }
        }

        /**
         * currentPosition is the row count passed by cacheInBackground. For example, at position 6
         * with addedCount 6, 12 > 6, so weeks load until addedCount reaches min(12, size) or the
         * data ends.
         */
        internal suspend fun recacheData(currentPosition: Int) {
            if (currentPosition + BEFORE_AFTER_CACHE_SIZE > addedCount) {
                val end = min(currentPosition + BEFORE_AFTER_CACHE_SIZE, size)
                // Runs at least once even if end is already reached, so every recache tries to add
                // a week.
                var shouldStop = addDataSourceToEnd()
                while (!shouldStop && addedCount < end) {
                    shouldStop = addDataSourceToEnd()
                }

                // On stopping, size is trimmed to the rows counted and later background loads are
                // switched off.
                if (shouldStop && addedCount <= size) {
                    size = addedCount
                    doCache = false
                }
                listener.onLoadingEnd()
            } else {
                listener.onLoadingEnd()
            }
        }

        private class ViewHolder {
            internal lateinit var lblWeek: GarvelinTextView
            internal lateinit var summaryStatisticsView: SummaryStatisticsView
            internal lateinit var divider: ViewGroup
        }
    }

    /**
     * Its Boolean result is the doCache flag after loading: true asks EndlessAdapter for more,
     * false ends the list.
     */
    @Throws(NetworkUnavailableException::class, SQLException::class)
    protected override suspend fun cacheInBackground(): Boolean {
        if (adapter.doCache) {
            if (adapter.count == 0) {
                adapter.initItems()
            } else {
                adapter.recacheData(adapter.count)
            }
        }

        return adapter.doCache
    }

    /**
     * Left empty because addItem already puts new rows into the wrapped adapter on the UI thread.
     */
    protected override fun appendCachedData() {}

    /**
     * Shows a skeleton placeholder image while the next batch of weeks loads.
     */
    protected override fun getPendingView(parent: ViewGroup?): View? {
        return loadingGlareImageView(activity, R.drawable.ic_weekly_trends_skeleton)
    }

    /**
     * Shown by EndlessAdapter when loading fails, such as on a NetworkUnavailableException from
     * initItems.
     */
    protected override fun getErrorView(parent: ViewGroup?): View? {
        return LayoutInflater.from(activity).inflate(R.layout.view_garvelin_is_offline, null)
    }

    /**
     * Rebinds every visible row on the UI thread without reloading any weeks.
     */
    fun invalidateItems() {
        adapter.invalidateItems()
    }

    companion object {
        /**
         * How far ahead of the current position, in rows, recacheData loads.
         */
        private const val BEFORE_AFTER_CACHE_SIZE = 6
        /**
         * Number of weeks initItems loads before the list first appears, and the size above which
         * endless loading stays on.
         */
        private const val WEEK_MIN_SIZE = 6
    }
}
