/*
 * Shows the Trends screen: pattern, comparison and best-days sections under a time-frame control.
 * In onActivityCreated the fragment registers itself as the control's listener, calls trigger and
 * may preselect a tab. Each time-frame change then reaches onTimeFrameChange, which refreshes all
 * three sections with the same dates and duration and picks between the scrolling content and the
 * empty-data view. View fields are set in onCreateView and again in onViewCreated, both before
 * onActivityCreated uses them.
 */
package com.garvelin.logbook.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.NestedScrollView
import com.garvelin.data.gkmodels.GKPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.eventlogging.EventLogging
import com.garvelin.eventlogging.EventLoggingConstants
import com.garvelin.library.fragment.GarvelinBaseFragment
import com.garvelin.library.models.TimeFrameDuration
import com.garvelin.logbook.R
import com.garvelin.logbook.ui.BestDaysCard
import com.garvelin.logbook.ui.ComparisonsView
import com.garvelin.logbook.ui.EmptyDataView
import com.garvelin.logbook.ui.GarvelinTimeFrameControl
import com.garvelin.logbook.ui.PatternsView
import com.garvelin.logbook.ui.TimeFrameChangeListener
import com.garvelin.logbook.utility.ToolbarUtility
import com.garvelin.ui.utils.runUnlessRedesign
import flavor.DeferredAction
import app.preferences.AppPreferences
import java.util.Date

class TrendsFragment : GarvelinBaseFragment(), TimeFrameChangeListener {

    /**
     * Public and lateinit, so reading it before onCreateView assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var timeFrameControl: GarvelinTimeFrameControl

    private lateinit var scrollView: NestedScrollView
    private lateinit var patternsView: PatternsView
    private lateinit var comparisonsView: ComparisonsView
    private lateinit var bestDaysCard: BestDaysCard
    private lateinit var emptyDataView: EmptyDataView

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        runUnlessRedesign {
            ToolbarUtility.setTitle(activity as AppCompatActivity, R.id.toolbar, R.string.trends)
        }
        // The listener is set before trigger() below, so any change that trigger reports is
        // delivered to onTimeFrameChange.
        timeFrameControl.setListener(this)
        DeferredAction.defer{
            timeFrameControl.hideThreeMonthsTab()
        }
        DeferredAction.deferNow{
            timeFrameControl.setDateWrapperVisibility(8)
        }
        timeFrameControl.trigger()
        arguments?.let { args ->
            val selectedTimeFrame = args.getInt("timeFrame", -1)
            // getInt returns -1 when the key is absent, so no tab is selected unless the caller
            // passed a timeFrame.
            if (selectedTimeFrame != -1) {
                DeferredAction.defer{
                    // Only this deferred branch remaps the value: 3 selects tab 2. The deferNow
                    // branch passes 3 through unchanged, and any other value such as 1 reaches
                    // selectTab as is in both.
                    if (selectedTimeFrame == 3) {
                        timeFrameControl.selectTab(2)
                    } else {
                        timeFrameControl.selectTab(selectedTimeFrame)
                    }
                }
                DeferredAction.deferNow{
                    timeFrameControl.selectTab(selectedTimeFrame)
                }
            }
            // Clearing the arguments means a later read of this Bundle finds no timeFrame and gets
            // -1, so the preselection is applied only once.
            args.clear()
        }
        timeFrameControl.showTimeFrameArrows(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_trends, null)
        timeFrameControl = view.findViewById(R.id.timeFrameControl)
        bestDaysCard = view.findViewById(R.id.bestDaysCard)
        comparisonsView = view.findViewById(R.id.comparisonsView)
        emptyDataView = view.findViewById(R.id.emptyDataView)
        patternsView = view.findViewById(R.id.patternsView)
        scrollView = view.findViewById(R.id.scrollView)
        return view
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, so returning to the screen logs the event again.
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.ACCESSED_TRENDS)
    }

    /**
     * All three sections get identical start, end and duration, so they describe the same period.
     */
    override fun onTimeFrameChange(startDate: Date, endDate: Date, timeFrameDuration: TimeFrameDuration) {
        patternsView.refresh(startDate, endDate, timeFrameDuration)
        comparisonsView.refresh(startDate, endDate, timeFrameDuration)
        bestDaysCard.refresh(startDate, endDate, timeFrameDuration)
        // This is read after all three refreshes, so the empty view replaces the scroll view only
        // when every section is gone.
        if (patternsView.visibility == View.GONE && comparisonsView.visibility == View.GONE && bestDaysCard.visibility == View.GONE) {
            emptyDataView.visibility = View.VISIBLE
            scrollView.visibility = View.GONE
            // A null preferences object skips the unit check below and leaves the control visible.
            val preferences: GKPreferences? = AppPreferences.getGKPreferences(context)
            // When the meter units are NOT_SET, the control is hidden along with the content,
            // leaving only the empty view.
            if (preferences != null && preferences.meterUnits == BloodGlucoseUnits.NOT_SET.value) {
                timeFrameControl.visibility = View.GONE
                return
            }
            timeFrameControl.visibility = View.VISIBLE
            return
        }
        // At least one section is still visible here, so the content scrolls and the control stays
        // shown.
        emptyDataView.visibility = View.GONE
        scrollView.visibility = View.VISIBLE
        timeFrameControl.visibility = View.VISIBLE
    }

    /**
     * Reassigns the same six fields from the view that onCreateView returned, so they match the
     * layout shown on screen.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        timeFrameControl = view.findViewById(R.id.timeFrameControl)
        scrollView = view.findViewById(R.id.scrollView)
        patternsView = view.findViewById(R.id.patternsView)
        comparisonsView = view.findViewById(R.id.comparisonsView)
        bestDaysCard = view.findViewById(R.id.bestDaysCard)
        emptyDataView = view.findViewById(R.id.emptyDataView)
    }
}
