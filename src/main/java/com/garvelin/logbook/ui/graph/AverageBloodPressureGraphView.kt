/*
 * Draws a line graph of daily average blood pressure on a fixed vertical scale. Before the base
 * graph draws, it paints a target-range band whose upper bound depends on the user's country. Each
 * point is coloured by the blood pressure category of its systolic and diastolic pair, and points
 * without both values are transparent. refreshView resets the axis labels and bounds before the
 * base class lays out the new stats.
 */
package com.garvelin.logbook.ui.graph

import android.content.Context
import android.graphics.Canvas
import android.graphics.Point
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.GKEntry
import com.garvelin.data.util.isFromUsa
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.R
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.datasource.DailyAverageStats.AverageTypeWithValue
import com.garvelin.library.ui.graphs.AverageLineGraphView
import com.garvelin.library.ui.graphs.AverageLineGraphView.GraphPoint
import com.garvelin.logbook.utility.BloodPressureUtil
import com.garvelin.util.DateUtil
import app.preferences.AppPreferences
import java.util.Date

class AverageBloodPressureGraphView
@JvmOverloads
constructor(
        context: Context,
        attrs: AttributeSet?
) : AverageLineGraphView(context, attrs) {

    // Returns 0 for every value, so no alpha colour is applied to points.
    override fun getPointsAlphaColor(value: Float): Int {
        return 0
    }

    // Reserves space above and below the plot area, which getYCoordinate subtracts from the view
    // height.
    init {
        graphOffsetTop = resources.getDimensionPixelSize(R.dimen.graph_title_text_size)
        graphOffsetBottom = resources.getDimensionPixelSize(R.dimen.weight_graph_offset_bottom)
    }

    // Identity conversion, so readings are plotted as stored.
    override fun applyConversionToYAxisValue(value: Float): Float {
        return value
    }

    // The upper bound of the target range depends on whether the user is from the USA
    private fun getTargetRange(): Pair<Float, Float> {
        val user = AppPreferences.getGKUser(context)
        return if (user.isFromUsa()) Pair(60f, 120f) else Pair(60f, 130f)
    }

    // Fills the passed instance in place and returns that same object. The radius dimension
    // depends on isAlpha, and the colour comes from getPointsColor.
    override fun <T : GraphPoint> getGraphPoint(graphPoint: T, value: Float, position: Int,
                                                isAlpha: Boolean, typeWithValue: AverageTypeWithValue?): T {
        graphPoint.point.x = getXCoordinate(position).toInt()
        graphPoint.point.y = getYCoordinate(value).toInt()
        graphPoint.radius = resources.getDimensionPixelSize(
                if (isAlpha) R.dimen.bg_graph_radius_alpha else R.dimen.bg_graph_radius
        )
        graphPoint.color = getPointsColor(typeWithValue)
        return graphPoint
    }

    override fun getLabelFormat(position: Int, dataSize: Int, currentDate: Date,
                                lastDrawnDate: Date?): String? {
        // The last point always shows month and day. Other labels show only the day when the
        // previous drawn label is in the same month.
        return when {
            position == dataSize - 1 -> LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(currentDate)
            lastDrawnDate != null && DateUtil.isSameMonth(lastDrawnDate, currentDate) ->
                LocalizedDateUtil.formatBarGraphDayOfMonthFormat(currentDate)
            else -> LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(currentDate)
        }
    }

    override fun getLineColor(typeWithValue: AverageTypeWithValue?): Int {
        return ContextCompat.getColor(context, R.color.borderPrimary)
    }

    override fun getPointsColor(typeWithValue: AverageTypeWithValue?): Int {
        return ContextCompat.getColor(context, when (typeWithValue) {
            is AverageTypeWithValue.Multiple.BloodPressure -> {
                if (typeWithValue.systolic == null || typeWithValue.diastolic == null) {
                    R.color.transparent
                } else {
                    // The category lookup also takes the user's country, so the same reading can
                    // get a different colour.
                    BloodPressureUtil.findCategoryMatch(
                            typeWithValue.systolic!!,
                            typeWithValue.diastolic!!,
                            AppPreferences.getGKUser(context).isFromUsa()
                    ).colorId
                }
            }
            else -> R.color.transparent
        })
    }

    override fun drawLineWithRangeColor(point1: Point, point2: Point, point: Point, canvas: Canvas) {
        paint.color = getLineColor(null)
        point.y = point2.y
        // The end point takes point2's y, and x is interpolated along the segment. For point1
        // (0,100) and point2 (40,60): ((60-100)*40)/(-40)+0 = 40.
        point.x = if (point2.y == point1.y) point2.x
                else (((point.y - point1.y) * (point2.x - point1.x)) / (point2.y - point1.y)) + point1.x
        canvas.drawLine(point1.x.toFloat(), point1.y.toFloat(), point.x.toFloat(), point.y.toFloat(), paint)
        // Moves point1 to the drawn end so the next segment continues from there.
        point1.x = point.x
        point1.y = point.y
    }

    override fun getYCoordinate(yValue: Float, maxY: Int): Float {
        val verticalPointsSpace = height - (graphOffsetTop + graphOffsetBottom)
        // Maps yMin to the bottom and maxY to the top, clamped to the plot area. For yMin 50, maxY
        // 150 and value 130: 1 - 80/100 = 0.2 of the space below the top offset.
        val percent = (1 - (yValue - yMin) / (maxY - yMin)).coerceIn(0f, 1f)
        return graphOffsetTop + verticalPointsSpace * percent
    }

    override fun onDraw(canvas: Canvas) {
        // The band is drawn only when there are stats, and before super.onDraw, so lines and
        // points paint over it.
        if (dailyStats.isNotEmpty()) {
            val targetRange = getTargetRange()
            renderTargetRange(canvas, targetRange.first, targetRange.second)
        }
        super.onDraw(canvas)
    }

    override fun refreshView(dailyStats: List<DailyAverageStats<out GKEntry, out AverageTypeWithValue>>) {
        // Labels are set before super.refreshView so the base class lays out with these yMin and
        // yMax values.
        yLabels = floatArrayOf(BLOOD_PRESSURE_GRAPH_MIN.toFloat(), 130f, BLOOD_PRESSURE_GRAPH_MAX.toFloat())
        yMin = yLabels.first().toInt()
        yMax = yLabels.last().toInt()
        super.refreshView(dailyStats)
    }
}
