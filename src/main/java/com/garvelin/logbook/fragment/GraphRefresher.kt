/*
 * Function object that passes any graph data, null included, straight to
 * HistoryFragment.refreshGraph.
 */
package com.garvelin.logbook.fragment

import com.garvelin.logbook.graphs.PumpCgmDayGraphLiveView.GraphData

internal class GraphRefresher(private val fragment: HistoryFragment) : (GraphData?) -> Unit {
    override operator fun invoke(graphData: GraphData?) {
        fragment.refreshGraph(graphData)
    }
}
