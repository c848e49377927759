/*
 * Suspend loader that looks up a day with graph data, using the first argument as the step given
 * to findNextDayWithData, and wraps the outcome in a LiveResult.
 */
package com.garvelin.logbook.fragment

import com.garvelin.logbook.graphs.PumpCgmDayGraphLiveView.GraphData
import com.garvelin.ui.live.LiveResult
import com.garvelin.util.exception.NetworkUnavailableException

internal class NextDayWithDataLoader(
    private val fragment: HistoryFragment
) : suspend (Array<Int>) -> LiveResult<GraphData?> {
    override suspend operator fun invoke(arguments: Array<Int>): LiveResult<GraphData?> {
        return try {
            LiveResult.Success(fragment.findNextDayWithData(arguments[0]))
        } catch (e: NetworkUnavailableException) {
            LiveResult.Failure(e)
        }
    }
}
