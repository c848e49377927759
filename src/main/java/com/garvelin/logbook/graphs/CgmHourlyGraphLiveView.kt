package com.garvelin.logbook.graphs

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import com.garvelin.logbook.R
import com.garvelin.stats.GraphStatsBundle
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay
import java.util.Date

/**
 * The CGM by-time-of-day graph of the trends screen: the hourly percentile bands of the CGM
 * values, drawn by CgmHourlyGraphView for the hours that have data.
 */
class CgmHourlyGraphLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadingImageLiveViewWithCachedDisplay<GraphStatsBundle, Date, CgmHourlyGraphView>(context, attrs, defStyleAttr) {

    init {
        content = CgmHourlyGraphView(context, null)
    }

    fun getRectInfo(): Rect = content?.rectInfo ?: Rect()

    override val loadingImageResId: Int
        get() = R.drawable.ic_graphs_skeleton_loading

    override fun renderContent(data: GraphStatsBundle) {
        val percentiles = data.egvHourlyPercentile ?: emptyMap()
        val median = percentiles["p50"].orEmpty()
        // An hour has data when its median is above zero.
        val hoursWithData = BooleanArray(HOURS) { (median.getOrNull(it) ?: 0) > 0 }
        content?.updateView(percentiles, hoursWithData)
    }

    private companion object {
        const val HOURS = 24
    }
}
