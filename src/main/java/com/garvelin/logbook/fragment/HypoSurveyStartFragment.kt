/*
 * Shows the first pager page of the hypo survey: a highlighted header, a list of the hypo's
 * readings without the first one, and a button that moves the host activity to the next page.
 * onCreateView expects its activity to be a HypoSurveyActivity that already has a hypo and
 * progress positions. A layout listener shows the divider under the list only while the list's
 * content overflows its height.
 */
package com.garvelin.logbook.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ListView
import com.garvelin.library.ui.ProgressDotControl
import com.garvelin.logbook.R
import com.garvelin.logbook.activity.HypoSurveyActivity
import com.garvelin.logbook.adapter.HypoSurveyStartAdapter

/**
 * First page of the hypo survey: shows the hypo header and the readings of the hypo.
 */
class HypoSurveyStartFragment : HypoSurveyAbstractFragment() {

    private lateinit var lstHypoReadings: ListView
    private lateinit var adapter: HypoSurveyStartAdapter
    private lateinit var lineBelowHypos: View
    private lateinit var actionButton: Button
    private lateinit var progressDots: ProgressDotControl

    /**
     * Returns true when the content runs past either edge of the list: the bottom of the last
     * visible child is below the list's height, or the top of the first child is above 0. For
     * example, a list 600 high whose last child ends at 640 will scroll. With no children, the
     * bottom counts as 0 and the top check is skipped.
     */
    private fun willMyListScroll(): Boolean {
        val firstVisibleItemIndex = lstHypoReadings.firstVisiblePosition
        val lastVisibleItemIndex = lstHypoReadings.lastVisiblePosition

        val topChild = lstHypoReadings.getChildAt(0)
        // getChildAt takes an index among the visible children, so the offset from the first
        // visible position is used. For example, positions 4 to 9 map to child 5.
        val bottomChild = lstHypoReadings.getChildAt(lastVisibleItemIndex - firstVisibleItemIndex)

        return bottomChild?.bottom ?: 0 > lstHypoReadings.height ||
                topChild != null && topChild.top < 0
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        // The cast throws if the host is a different activity type and yields null when there is
        // no activity.
        hypoSurveyActivity = activity as HypoSurveyActivity?

        val rootView = inflater.inflate(R.layout.hypo_survey_start_fragment, null)

        // The header is filled only when the layout contains it, and here it is always drawn
        // highlighted.
        if (rootView.findViewById<View>(R.id.linHypoSurveyHeader) != null)
            fillHeader(rootView, true)
        lineBelowHypos = rootView.findViewById(R.id.line_below_hypo_start_readings)

        lstHypoReadings = rootView.findViewById(R.id.lstHypoReadings)

        // Get hypo's readings
        val survey = hypoSurveyActivity
        val hypoReadings = survey?.hypo?.getReadings() ?: emptyList()
        // Copying into an ArrayList means the removal below does not change the hypo's own reading
        // list.
        val hypoReadingsAsList = ArrayList(hypoReadings)
        hypoReadingsAsList.removeAt(0)  // drop the first reading

        // Create adapter and set to list
        adapter = HypoSurveyStartAdapter(hypoSurveyActivity!!, 0, hypoReadingsAsList)
        lstHypoReadings.adapter = adapter

        // Empty, non-selectable footer view
        lstHypoReadings.addFooterView(View(rootView.context), null, false)

        // Show the line below the readings only when the list can scroll
        lstHypoReadings.viewTreeObserver.addOnGlobalLayoutListener {
            if (willMyListScroll())
                lineBelowHypos.visibility = View.VISIBLE
            else
                lineBelowHypos.visibility = View.GONE
        }

        actionButton = rootView.findViewById(R.id.action_button)
        actionButton.setOnClickListener { hypoSurveyActivity?.advancePager() }

        progressDots = rootView.findViewById(R.id.progress_dots)
        // The dots are set up and placed at position 0, but stay invisible on this page.
        progressDots.initialize(hypoSurveyActivity!!.progressPositions, true)
        progressDots.setPosition(0)
        progressDots.visibility = View.INVISIBLE

        return rootView
    }
}
