/*
 * Creates pie charts of the blood glucose distribution from Statistics.BgStatistics, with slices
 * in the order below, in range and above, each coloured from resources.
 */
package com.garvelin.logbook.utility

import android.content.Context
import com.garvelin.library.utilities.Statistics
import com.garvelin.logbook.R
import com.garvelin.ui.views.SimplePieChart

object LogbookGraphUtilities {
    @JvmStatic
    fun getEmptyPieChart(context: Context): SimplePieChart {
        return SimplePieChart(context).apply {
            // A single slice of weight 1 fills the whole chart in the border colour as a
            // placeholder.
            addItem(1F, context.resources.getColor(R.color.borderSecondary))
        }
    }

    @JvmStatic
    fun getPieChart(
        context: Context,
        bgStatistics: Statistics.BgStatistics?
    ): SimplePieChart? {
        // Null statistics give no chart, so the caller decides what to show instead, for example
        // getEmptyPieChart.
        if (bgStatistics == null) return null
        return SimplePieChart(context).apply {
            addItem(bgStatistics.below.toFloat(), context.resources.getColor(R.color.bgLow))
            addItem(bgStatistics.inRange.toFloat(), context.resources.getColor(R.color.bgInRange))
            addItem(bgStatistics.above.toFloat(), context.resources.getColor(R.color.bgVeryHigh))
        }
    }
}
