/*
 * Shows a scrollable list of either weeks or days from the logbook, chosen by the "is_weekly"
 * argument, and opens a drill-down screen when a row is tapped. Setup happens in
 * onActivityCreated. It reads the arguments and finds views in the host activity. It builds an
 * endless adapter whose loading callbacks drive the view model's progress text. It then shows
 * either the content or the no-data layout, based on the latest entry date across the basal,
 * insulin and reading sources. onResume subscribes to app config updates and registers a network
 * receiver that restarts appending after an error, and onPause undoes both, so the two methods
 * must stay paired.
 */
package com.garvelin.logbook.fragment

import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.LinearLayout
import android.widget.ListView
import androidx.core.content.ContextCompat
import androidx.lifecycle.asLiveData
import com.garvelin.config.AppConfig
import com.garvelin.config.Configurable
import com.garvelin.config.Feature
import com.garvelin.config.FeatureFlag
import com.garvelin.config.NavigationFeature
import com.garvelin.data.gkmodels.GKInsulinEntry
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.broadcastreceiver.NetworkStateChangedReceiver
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HistoryActivity
import com.garvelin.logbook.activity.LogbookBaseActivity
import com.garvelin.logbook.activity.MainActivity
import com.garvelin.logbook.activity.WeeklyDailyActivity
import com.garvelin.logbook.adapter.WeeklyDailyAdapter
import com.garvelin.logbook.datasource.BasalDataSource
import com.garvelin.logbook.datasource.InsulinDataSource
import com.garvelin.logbook.datasource.ReadingDataSource
import com.garvelin.logbook.ui.ProgressWithText
import com.garvelin.logbook.viewmodel.WeeklyDailyFragmentViewModel
import com.garvelin.util.DateUtil
import com.garvelin.util.Logging
import com.garvelin.util.NetworkUtil
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.util.Calendar
import java.util.Collections
import java.util.Date
import io.reactivex.disposables.CompositeDisposable

class WeeklyDailyFragment : GarvelinBaseFragment(), FragmentLoadListener.Setter, Configurable {

    /**
     * Set from the arguments in onActivityCreated; it decides both what a tap opens and which
     * analytics event is logged.
     */
    private var isWeekly = false
    private lateinit var listView: ListView
    private lateinit var contentContainer: ViewGroup
    private var adapter: WeeklyDailyAdapter? = null
    private var fragmentLoadListener: FragmentLoadListener? = null
    private var networkChangedReceiver: NetworkStateChangedReceiver? = null
    /**
     * Passed unchanged to the next screen and attached to every logged event.
     */
    private var weeklyTrendsAccessedTimestamp: String? = null
    private val viewModel: WeeklyDailyFragmentViewModel by viewModel()
    @Suppress("PropertyName")
    private var dailyLogFeatureFlag: FeatureFlag = FeatureFlag.ENABLED

    /**
     * Replaced in each onResume because onPause disposes it, and a disposed CompositeDisposable
     * disposes anything added to it later.
     */
    private var subscription = CompositeDisposable()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_weekly_daily_view, null)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observed with viewLifecycleOwner, so progress text updates stop when this fragment's
        // view is destroyed.
        viewModel.loadingDataForWeekText.asLiveData().observe(viewLifecycleOwner) { s ->
            view.findViewById<ProgressWithText>(R.id.progressWithText)
                .setProgressTextAndUpdateVisibility(s)
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        logger = Logging.getLogger(WeeklyDailyFragment::class.java.simpleName)
        val arguments = requireArguments()
        isWeekly = arguments.getBoolean("is_weekly", false)
        weeklyTrendsAccessedTimestamp = arguments.getString("weeklyTrendsTimestamp")

        val noDataLayout =
            requireActivity().findViewById<LinearLayout>(R.id.no_data_week_layout)
        // These views are looked up in the activity, not in this fragment's view, so they must
        // exist in the activity layout by the time this runs.
        listView = requireActivity().findViewById(R.id.listView)
        contentContainer = requireActivity().findViewById(R.id.ll_content_container)
        // In weekly mode a tap opens the daily list for that week's start date. In daily mode,
        // position 0 never navigates.
        listView.setOnItemClickListener { _: AdapterView<*>?, _: View?, i: Int, _: Long ->
            if (isWeekly) {
                logEvent()
                val intent = Intent(context, WeeklyDailyActivity::class.java)
                val dayViewItem = adapter!!.getItem(i) as WeeklyDailyAdapter.WeekDayViewItem
                intent.putExtra("date", dayViewItem.startDate)
                intent.putExtra("is_weekly", false)
                intent.putExtra("weeklyTrendsTimestamp", weeklyTrendsAccessedTimestamp)
                startActivity(intent)
            } else if (i > 0) {
                logEvent()
                val intent = Intent(context, HistoryActivity::class.java)
                val viewItem = adapter!!.getItem(i) as WeeklyDailyAdapter.WeekDayViewItem
                // The event has already been logged at this point, even when the check below stops
                // navigation.
                val dateForHistoryScreen =
                    getDateForHistoryScreen(viewItem)
                // With no reading or insulin entry in the row, or with the daily log flag off, the
                // tap does nothing further.
                if (dateForHistoryScreen != null && dailyLogFeatureFlag === FeatureFlag.ENABLED) {
                    intent.putExtra("readingDate", dateForHistoryScreen)
                    startActivity(intent)
                }
            }
        }
        // May be null when no "date" argument was given; the adapter receives it as is.
        val beginDate = arguments.getSerializable("date") as Date?
        adapter = WeeklyDailyAdapter(
            activity as LogbookBaseActivity, beginDate, isWeekly,
            object : WeeklyDailyAdapter.EndlessAdapterListener {
                // The adapter reports the date it is checking while loading, and onLoadingEnd
                // sends null through the same view model call.
                override fun onCheckDate(lastDate: Date) {
                    viewModel.onChangeWeekLoadingStart(lastDate)
                }

                override fun onLoadingEnd() {
                    viewModel.onChangeWeekLoadingStart(null)
                }
            }
        )
        listView!!.adapter = adapter
        // Called only after the adapter is attached, so the listener sees a fully set-up list.
        fragmentLoadListener?.onLoadCompleted(this)
        val dates = arrayOf(
            BasalDataSource.getLatestEntryDate(requireActivity()),
            InsulinDataSource.getLatestEntryDate(requireActivity()),
            ReadingDataSource.getLatestEntryDate(requireActivity())
        )
        // Picks the newest of the three source dates. For example, if readings are dated today and
        // the other two sources return the placeholder, today wins and the content is shown.
        val latestGKEntryDate = Collections.max(listOf(*dates))
        // No data yet when the latest entry date is still the distant-past placeholder
        if (trimTime(latestGKEntryDate!!).compareTo(trimTime(DateUtil.distantPastDate)) == 0) {
            contentContainer.visibility = View.GONE
            noDataLayout.visibility = View.VISIBLE
        } else {
            contentContainer.visibility = View.VISIBLE
            noDataLayout.visibility = View.GONE
        }
        // Created here but registered only in onResume and unregistered in onPause.
        networkChangedReceiver =
            NetworkStateChangedReceiver(
                NetworkStateChangedReceiver.OnNetworkStateChange { updateViews() }
            )
    }

    /**
     * Prefers the first reading's timestamp and falls back to the first insulin entry; it returns
     * null when both lists are empty.
     */
    private fun getDateForHistoryScreen(viewItem: WeeklyDailyAdapter.WeekDayViewItem): Date? {
        return if (viewItem.dataSource.readingDataSource!!.data.size > 0) {
            (viewItem.dataSource.readingDataSource!!.data[0] as GKReadingEntry).timestamp
        } else if (viewItem.dataSource.insulinDataSource.data.size > 0) {
            (viewItem.dataSource.insulinDataSource.data[0] as GKInsulinEntry).timestamp
        } else {
            null
        }
    }

    private fun logEvent() {
        EventLogging.logEvent(
            if (isWeekly) {
                EventLoggingConstants.AnalyticsEvent.ACCESSED_WEEKLY_TRENDS_WEEKLY
            } else {
                EventLoggingConstants.AnalyticsEvent.ACCESSED_WEEKLY_TRENDS_DAY
            },
            EventLoggingConstants.EventProperty.WEEKLY_TRENDS_TIMESTAMP,
            weeklyTrendsAccessedTimestamp
        )
    }

    /**
     * Drops the time of day in the default time zone, so 14:35:10.250 on a day becomes
     * 00:00:00.000 on that same day; this lets the placeholder check compare whole days.
     */
    private fun trimTime(date: Date): Date {
        val calendar = Calendar.getInstance()
        calendar.clear()
        calendar.time = date
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.time
    }

    override fun onPause() {
        subscription.dispose()
        // Unregistering without a matching registration in onResume would throw, so the two calls
        // must stay together.
        requireActivity().unregisterReceiver(networkChangedReceiver)
        super.onPause()
    }

    override fun onResume() {
        subscription = CompositeDisposable()
        // Config updates are only followed when the shared subject exists; null configs are
        // skipped.
        if (MainActivity.appConfigSubject != null) {
            subscription.add(MainActivity.appConfigSubject!!.subscribe { appConfig ->
                if (appConfig != null) {
                    applyConfig(
                        appConfig
                    )
                }
            })
        }
        val filter = IntentFilter()
        // Only broadcasts with this action reach the receiver, and it is registered as exported.
        filter.addAction("networkChangeAction")

        ContextCompat.registerReceiver(requireContext(), networkChangedReceiver, filter, ContextCompat.RECEIVER_EXPORTED)
        super.onResume()
    }

    override fun setFragmentLoadListener(listener: FragmentLoadListener?) {
        fragmentLoadListener = listener
    }

    private fun updateViews() {
        val activity = requireActivity()
        // Appending restarts only when the adapter is showing its error view and the network is
        // back, so repeated network broadcasts do nothing while loading is healthy.
        if (NetworkUtil.isNetworkAvailable(activity) && adapter!!.showErrorView.get()) {
            adapter!!.restartAppending()
        }
    }

    @Suppress("Detekt.ReturnCount")
    override fun applyConfig(config: AppConfig) {
        val dailyLogFeatureName = NavigationFeature.DAILY_LOG.stringValue()
        // Takes the flag of the first feature on the navigation path whose name matches the daily
        // log. If no such feature exists, it falls back to ENABLED.
        dailyLogFeatureFlag = config.featuresForPath(*config.getPathForClass(Feature.Navigation::class.java).toTypedArray())
            .firstOrNull { it.first == dailyLogFeatureName }?.second ?: FeatureFlag.ENABLED
    }
}
