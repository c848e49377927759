package com.garvelin.logbook.graphs

import android.content.Context
import android.util.AttributeSet
import com.garvelin.config.FeatureFlag
import com.garvelin.logbook.R
import com.garvelin.logbook.datasource.DayDataSource
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay
import java.util.Date

/**
 * The logbook's day graph (CGM, carbs and insulin of one day), loaded per day offset.
 */
class PumpCgmDayGraphLiveView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LoadingImageLiveViewWithCachedDisplay<PumpCgmDayGraphLiveView.GraphData?, Int, PumpCgmDayGraph>(context, attrs, defStyleAttr) {

    /** One day of the graph: its start and its data (null when the day could not be read). */
    class GraphData(val date: Date, val dataSource: DayDataSource?)

    init {
        content = PumpCgmDayGraph(context)
    }

    override val loadingImageResId: Int
        get() = R.drawable.ic_graphs_skeleton_loading

    override fun renderContent(data: GraphData?) {
        data ?: return
        content?.setDate(data.date)
        content?.setDataSource(data.dataSource, FeatureFlag.ENABLED)
        content?.invalidate()
    }
}
