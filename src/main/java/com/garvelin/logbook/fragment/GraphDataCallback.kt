/*
 * Handles each graph load result. When the day has no data, it swaps the graph and label for the
 * no-data-today layout, or for the general no-data layout if the list cursor is empty. Then, if
 * the fragment is attached, it may jump back to the top of the logbook.
 */
package com.garvelin.logbook.fragment

import android.view.View
import com.garvelin.logbook.graphs.PumpCgmDayGraphLiveView.GraphData

internal class GraphDataCallback(private val fragment: HistoryFragment) : (GraphData?) -> Unit {
    override operator fun invoke(graphData: GraphData?) {
        if (graphData != null) {
            // A null dataSource counts as not empty, so the graph stays visible.
            if (graphData.dataSource?.isDayViewEmpty ?: false) {
                fragment.noDataTodayLayout?.visibility = View.VISIBLE
                fragment.graphLiveView?.visibility = View.GONE
                fragment.cgmDataLabel?.visibility = View.GONE
                // No entries in the list at all: show the general empty state instead
                if (fragment.listAdapter?.cursor != null && fragment.listAdapter?.cursor?.count == 0) {
                    fragment.noDataTodayLayout?.visibility = View.GONE
                    fragment.noDataLayout?.visibility = View.VISIBLE
                }
            }
        }
        if (fragment.isAdded) {
            fragment.scrollTrackingHelper?.let {
                // A pending move-up runs once: the flag is cleared before jumping, and only when
                // at the top and not scrolling.
                if (fragment.shouldMoveUpIfPossible && fragment.atTopOfList && !it.isScrolling) {
                    fragment.shouldMoveUpIfPossible = false
                    fragment.goToTopOfLogbook()
                }
            }
        }
    }
}
