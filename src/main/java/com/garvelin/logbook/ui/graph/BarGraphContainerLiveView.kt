/*
 * Loads a GraphStatsBundle and shows it as one bar graph chosen by the container's bar type.
 * renderContent picks the stats that match that type and turns them into BarGraphData entries. It
 * hides the container when there are no values or the types differ. Otherwise it passes in the
 * data and the matching average, restores the open or closed state saved in preferences, and shows
 * the view. init must set a bar type on the container before data is rendered, because
 * getDataFromBundle needs it.
 */
package com.garvelin.logbook.ui.graph

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.garvelin.library.ui.graphs.ScanLineManager
import com.garvelin.library.ui.graphs.SnappablePointHelper
import com.garvelin.logbook.R
import com.garvelin.logbook.model.BarGraphData
import com.garvelin.logbook.model.BarGraphData.BarEntry
import com.garvelin.logbook.model.BarGraphData.BarType
import com.garvelin.logbook.model.BarGraphData.GraphPeriod
import com.garvelin.logbook.model.toGraphPeriod
import com.garvelin.stats.ExerciseStatsComputer.ExerciseStatsByDay
import com.garvelin.stats.FoodStatsComputer.FoodStatsByDay
import com.garvelin.stats.GraphStatsBundle
import com.garvelin.stats.InsulinStatsComputer.InsulinStatsByDay
import com.garvelin.stats.TotalsStatsComputer.TotalsStatsByDay
import com.garvelin.ui.live.LoadingImageLiveViewWithCachedDisplay
import app.preferences.AppPreferences
import java.util.ArrayList
import java.util.Date

class BarGraphContainerLiveView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LoadingImageLiveViewWithCachedDisplay<GraphStatsBundle, Date, BarGraphContainer>(context, attrs, defStyleAttr) {

    override val loadingImageResId: Int
        get() = R.drawable.ic_stats_graphs_skeleton_loading

    init {
        // Content is created here, which the non-null assertion in getBarGraphView relies on.
        content = BarGraphContainer(context)
    }

    // Walks the stats from the last index down to 0, so three days give entries for indices 2, 1
    // and 0 in that order. Each pass overwrites maxBarValue, leaving the stats' maxRange, or
    // maxRangeSteps for STEPS. With no stats the loop never runs, and the non-null assertion below
    // throws.
    private fun getBarGraphData(statsByDay: TotalsStatsByDay<*, *>, type: BarType): BarGraphData {
        val barGraphEntryList = ArrayList<BarEntry>()
        var maxBarValue = 0.0
        // Stays null when there are no stats
        var entryType: BarType? = null
        var i = statsByDay.size - 1
        while (i > -1) {
            val entry = BarEntry()
            maxBarValue = statsByDay.maxRange
            when (statsByDay) {
                is ExerciseStatsByDay -> {
                    val exerciseStats = statsByDay[i]
                    // Exercise stats serve both STEPS and EXERCISE graphs; only the field read and
                    // the maximum differ.
                    if (type === BarType.STEPS) {
                        entry.value = exerciseStats.averageSteps.toDouble()
                        maxBarValue = statsByDay.maxRangeSteps
                    } else {
                        entry.value = exerciseStats.averageDuration
                    }
                    entry.date = exerciseStats.date
                    barGraphEntryList.add(entry)
                }
                is InsulinStatsByDay -> {
                    val insulinStats = statsByDay[i]
                    entry.value = insulinStats.averageInsulin
                    entry.date = insulinStats.date
                    barGraphEntryList.add(entry)
                }
                is FoodStatsByDay -> {
                    val foodStats = statsByDay[i]
                    entry.value = foodStats.averageCarbs
                    entry.date = foodStats.date
                    barGraphEntryList.add(entry)
                }
                else -> throw IllegalArgumentException("Invalid Stats - should be Exercise|Insulin|Carbs")
            }
            i--
            entryType = type
        }
        val barType = entryType!!
        // The period comes from the number of entries built.
        val graphPeriod = barGraphEntryList.size.toGraphPeriod()
        return BarGraphData(barGraphEntryList, maxBarValue, barType, graphPeriod)
    }

    private fun getDataFromBundle(data: GraphStatsBundle): BarGraphData {
        val totalsStatsByDay = when (content?.barType ?: TODO()) {
            // STEPS and EXERCISE both read exerciseStats; getBarGraphData then picks steps or
            // duration from the type.
            BarType.INSULIN -> data.insulinStats
            BarType.EXERCISE -> data.exerciseStats
            BarType.CARBS -> data.foodStats
            BarType.STEPS -> data.exerciseStats
        }
        val barType = content?.barType ?: BarType.INSULIN
        return getBarGraphData(totalsStatsByDay, barType)
    }

    fun getBarGraphView(): BarGraph {
        return content!!.barGraphView
    }

    fun init(barType: BarType, scanLineManager: ScanLineManager) {
        content?.init(barType, scanLineManager)
    }

    fun onScanLineUpdated(position: Float, isUserDriven: Boolean, animate: Boolean) {
        content?.onScanLineUpdated(position, isUserDriven, animate)
    }

    fun setSnapHelper(snapHelper: SnappablePointHelper?) {
        content?.setSnapHelper(snapHelper)
    }

    override fun renderContent(data: GraphStatsBundle) {
        val barData = getDataFromBundle(data)
        content?.apply {
            // Set before the visibility check, so the three-month flag updates even when the graph
            // is hidden.
            isThreeMonthsTab = barData.graphPeriod === GraphPeriod.THREE_MONTH
        }
        // Hides the graph when there is nothing to draw or the data was built for another bar
        // type.
        if (!barData.hasValues() || barData.graphType !== content?.barType) {
            content?.visibility = View.GONE
            return
        }
        content?.initData(barData)
        // Each type reads its own average from the bundle, falling back to 0.0 when absent, plus
        // its saved open state.
        val isOpen = when (barData.graphType) {
            BarType.INSULIN -> {
                content?.averageValue = data.insulinStats.averages?.averageInsulin ?: 0.0
                AppPreferences.isInsulinBarGraphOpen(context)
            }
            BarType.EXERCISE -> {
                content?.averageValue = data.exerciseStats.averages?.averageDuration?.toDouble() ?: 0.0
                AppPreferences.isExerciseBarGraphOpen(context)
            }
            BarType.CARBS -> {
                content?.averageValue = data.foodStats.averages?.averageCarbs ?: 0.0
                AppPreferences.isCarbBarGraphOpen(context)
            }
            BarType.STEPS -> {
                content?.averageValue = data.exerciseStats.averages?.averageSteps?.toDouble() ?: 0.0
                AppPreferences.isStepsBarGraphOpen(context)
            }
        }
        content?.showBarGraph(isOpen)
        // Starts the selected-day text on the overall average.
        content?.showTextForSelectedDay(content?.averageValue ?: 0.0, true)
        content?.visibility = View.VISIBLE
    }
}
