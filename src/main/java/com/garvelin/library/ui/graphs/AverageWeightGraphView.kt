/*
 * Specialises AverageLineGraphView for weight: points and lines use the weight colour, values are
 * plotted unconverted, and alpha points get colour 0. refreshView derives three y-axis labels from
 * the lowest and highest weight averages rounded outward to multiples of STEP, sets yMin and yMax
 * from them, then passes the stats to the base class. The init block sets the graph offsets from
 * dimension resources.
 */
package com.garvelin.library.ui.graphs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.GKEntry
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.R
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyAverageStats.AverageTypeWithValue
import com.garvelin.util.DateUtil
import java.util.Date

class AverageWeightGraphView(context: Context, attrs: AttributeSet?) : AverageLineGraphView(context, attrs) {
    public override fun getPointsColor(typeWithValue: AverageTypeWithValue?): Int {
        return ContextCompat.getColor(context, R.color.dataTypeWeight)
    }

    /**
     * The equal-y branch skips a division by zero; in the other the y difference cancels, so both
     * end at point2.x. point1 then moves to the end so the caller's next segment starts there.
     */
    override fun drawLineWithRangeColor(point1: Point, point2: Point, point: Point, canvas: Canvas) {
        paint.color = ContextCompat.getColor(context, R.color.dataTypeWeight)
        point.y = point2.y
        // A horizontal segment has no slope to interpolate along
        point.x = if (point2.y == point1.y) {
            point2.x
        } else {
            (point2.x - point1.x) * (point2.y - point1.y) / (point2.y - point1.y) + point1.x
        }
        canvas.drawLine(
            point1.x.toFloat(),
            point1.y.toFloat(),
            point.x.toFloat(),
            point.y.toFloat(),
            paint
        )
        point1.x = point.x
        point1.y = point.y
    }

    override fun <T : GraphPoint> getGraphPoint(
        graphPoint: T,
        value: Float,
        position: Int,
        isAlpha: Boolean,
        typeWithValue: AverageTypeWithValue?
    ): T {
        graphPoint.point.x = getXCoordinate(position).toInt()
        graphPoint.point.y = getYCoordinate(value).toInt()
        graphPoint.radius =
            resources.getDimensionPixelSize(if (isAlpha) R.dimen.bg_graph_radius_alpha else R.dimen.bg_graph_radius)
        graphPoint.color = if (isAlpha) getPointsAlphaColor(value) else getPointsColor(typeWithValue)
        return graphPoint
    }

    /**
     * The last point, and any point whose month differs from lastDrawnDate, gets month and day;
     * others, including a null lastDrawnDate, get the day only.
     */
    override fun getLabelFormat(position: Int, dataSize: Int, currentDate: Date, lastDrawnDate: Date?): String? {
        return if (position == dataSize - 1) {
            LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(currentDate)
        } else if (lastDrawnDate != null && !DateUtil.isSameMonth(lastDrawnDate, currentDate)) {
            LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(currentDate)
        } else {
            LocalizedDateUtil.formatBarGraphDayOfMonthFormat(currentDate)
        }
    }

    override fun getLineColor(typeWithValue: AverageTypeWithValue?): Int {
        return getPointsColor(typeWithValue)
    }

    /**
     * Colour 0 is a fully transparent ARGB value.
     */
    override fun getPointsAlphaColor(value: Float): Int {
        return 0
    }

    override fun applyConversionToYAxisValue(value: Float): Float {
        return value
    }

    override fun refreshView(dailyStats: List<DailyAverageStats<out GKEntry, out AverageTypeWithValue>>) {
        // Slots are bottom, middle and top labels; with no weight averages all stay 0, so yMin and
        // yMax are 0.
        val resultTemplate = FloatArray(3)
        // Holds the lowest non-empty weight average rounded down to a multiple of STEP, e.g. 72.3
        // gives floor(14.46) × 5 = 70.
        var maxYAxisValue = dailyStats
            .filter { stats -> stats.average is AverageTypeWithValue.Single.Weight }
            .filter { stats -> stats.average?.isEmpty() != true }
            .minByOrNull { stats -> (stats.average as AverageTypeWithValue.Single.Weight?)?.value ?: 0f }
            ?.average
            .let { average -> average as? AverageTypeWithValue.Single.Weight }
            ?.value
            ?.let { value ->
                (STEP * Math.floor(Math.abs(value.toDouble() / STEP)))
                    .toInt()
            }

        // Holds the highest weight average rounded up, e.g. 78.9 gives ceil(15.78) × 5 = 80,
        // giving labels 70, 75, 80.
        var minYAxisValue: Int? = dailyStats
            .filter { stats -> stats.average is AverageTypeWithValue.Single.Weight }
            .filter { stats -> stats.average?.isEmpty() != true }
            .maxByOrNull { stats -> (stats.average as AverageTypeWithValue.Single.Weight?)?.value ?: 0f }
            ?.average
            .let { average -> average as AverageTypeWithValue.Single.Weight? }
            ?.value
            ?.let { value ->
                (STEP * Math.ceil(Math.abs(value.toDouble() / STEP)))
                    .toInt()
            }

        // Both bounds come from the same filtered list, so they are null together; a single weight
        // of 75.0 rounds both to 75, so each widens by STEP to 70 and 80, midpoint 75.
        val halfLine = maxYAxisValue?.let { minValue ->
            minYAxisValue?.let { maxValue ->
                if (minValue == maxValue) {
                    maxYAxisValue = minValue - STEP
                    minYAxisValue = maxValue + STEP
                }

                return@let (maxYAxisValue!!.toFloat() + minYAxisValue!!) / 2
            }
        }

        if (maxYAxisValue != null) {
            resultTemplate[0] = maxYAxisValue!!.toFloat()
        }

        if (halfLine != null) {
            resultTemplate[1] = halfLine
        }

        if (minYAxisValue != null) {
            resultTemplate[2] = minYAxisValue!!.toFloat()
        }

        yLabels = resultTemplate
        yMin = yLabels.first().toInt()
        yMax = yLabels.last().toInt()
        super.refreshView(dailyStats)
    }

    companion object {
        private const val STEP = 5
    }

    init {
        graphOffsetTop = resources.getDimensionPixelSize(R.dimen.graph_title_text_size)
        graphOffsetBottom = resources.getDimensionPixelSize(R.dimen.weight_graph_offset_bottom)
    }
}
