/*
 * Draws blood-glucose readings as colored dots on an hourly grid, placing x by minutes since
 * midnight GMT and y by value, using layout fields and helpers from HourlyGraphView. refreshView
 * stores the list and invalidates. onDraw then draws the title, axes and target range before
 * converting each reading into a reused GraphPoint. Values above the HI limit are drawn at a fixed
 * height and marked with a caret above the dot.
 */
package com.garvelin.logbook.graphs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.graphics.RectF
import android.util.AttributeSet
import androidx.core.content.ContextCompat.getColor
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.pumps.GKPumpReading
import com.garvelin.logbook.R
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import java.util.Date

class BGHourlyGraphView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : HourlyGraphView(context, attrs) {

    private var readings: List<GKReadingEntry>? = null
    private val recF = RectF()

    companion object {
        private const val HI_DUMMY_VALUE = 40001
        // This is 400 mg/dL expressed in the internal unit; readings above it are flagged HI.
        private val HI = ConversionUtil.mgdlToInternal(400.0)
    }

    private class GraphPoint {

        var point: Point = Point()

        var radius: Int = 0

        /**
         * Holds a color resource id only as a default; getGraphPoint overwrites it with a resolved
         * color before anything is drawn.
         */
        var color: Int = R.color.bgInRangeLabel

        var isHI: Boolean = false
    }

    /**
     * The first matching branch wins, so manual pump readings are always tertiary-colored whatever
     * their value. A before-meal reading (tag 1) above beforeMealNormalGlucoseMax is very high
     * even when below afterMealNormalGlucoseMax, whereas an untagged reading of that value falls
     * through to the later checks.
     */
    private fun getBGPointsColor(readingEntry: GKReadingEntry): Int = when {
        readingEntry is GKPumpReading && readingEntry.type == GKPumpReading.Type.MANUAL -> getColor(context, R.color.onSurfaceTertiary)
        readingEntry.mealTag == 1 && readingEntry.bgValue > beforeMealNormalGlucoseMax ->
        {
            getColor(context, R.color.bgVeryHigh)
        }
        readingEntry.mealTag == 2 && readingEntry.bgValue > afterMealNormalGlucoseMax ->
        {
            getColor(context, R.color.bgVeryHigh)
        }
        readingEntry.bgValue > afterMealNormalGlucoseMax -> getColor(context, R.color.bgVeryHigh)
        readingEntry.bgValue < normalGlucoseMin -> {
            getColor(context, R.color.bgLow)
        }
        else -> {
            getColor(context, R.color.bgInRangeLabel)
        }
    }

    private fun getGraphPoint(graphPoint: GraphPoint, readingEntry: GKReadingEntry): GraphPoint {
        var readingValue = readingEntry.bgValue

        // Points above HI are plotted at HI_DUMMY_VALUE instead of their real value; isHI is reset
        // in the other case because the GraphPoint is reused.
        if (readingValue > HI) {
            graphPoint.isHI = true
            readingValue = HI_DUMMY_VALUE
        } else {
            graphPoint.isHI = false
        }

        val timestamp = readingEntry.timestamp as Date
        val minutesFromMidnightGmt = DateUtil.getMinutesFromMidnightGmt(timestamp)

        graphPoint.point.x = getXCordinate(minutesFromMidnightGmt).toInt()
        graphPoint.point.y = getYCordinate(readingValue.toFloat()).toInt()

        graphPoint.radius = resources.getDimensionPixelSize(R.dimen.bg_graph_radius)
        graphPoint.color = getBGPointsColor(readingEntry)

        return graphPoint
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        renderTitle(resources.getString(R.string.bg_by_time_of_day), canvas)
        renderAxisLabel(canvas)
        renderTargetRange(canvas)

        readings?.let {
            // One instance serves all readings, and each getGraphPoint call overwrites all of its
            // fields.
            var graphPoint = GraphPoint()
            for (reading in it) {
                graphPoint = getGraphPoint(graphPoint, reading)

                mPaint.color = graphPoint.color

                // Fill settings are reset on every iteration because the HI marker below switches
                // the paint to stroke.
                mPaint.style = Paint.Style.FILL
                mPaint.strokeWidth = 0f
                mPaint.isAntiAlias = true

                // Points on the left edge of the graph are drawn as half circles
                if (graphPoint.point.x == mGraphOffsetLeft) {
                    recF.left = graphPoint.point.x - graphPoint.radius.toFloat()
                    recF.top = graphPoint.point.y - graphPoint.radius.toFloat()
                    recF.right = graphPoint.point.x + graphPoint.radius.toFloat()
                    recF.bottom = graphPoint.point.y + graphPoint.radius.toFloat()
                    // Starting at 270° (top) and sweeping 180° clockwise draws only the right
                    // half, so the dot does not spill past the left edge.
                    canvas.drawArc(recF, 270f, 180f, true, mPaint)
                } else {
                    canvas.drawCircle(
                        graphPoint.point.x.toFloat(),
                        graphPoint.point.y.toFloat(),
                        graphPoint.radius.toFloat(),
                        mPaint
                    )
                }

                if (graphPoint.isHI) {
                    mPaint.strokeWidth = 3.toFloat()
                    mPaint.style = Paint.Style.STROKE

                    // Draws a caret above the dot; with radius 10 the path runs from (x-14, y-9)
                    // to (x, y-17) to (x+14, y-9).
                    val path = Path()
                    path.moveTo(
                        graphPoint.point.x - graphPoint.radius * 1.4f,
                        graphPoint.point.y - graphPoint.radius * 0.9f
                    )
                    path.lineTo(graphPoint.point.x.toFloat(), graphPoint.point.y - graphPoint.radius * 1.7f)
                    path.lineTo(
                        graphPoint.point.x + graphPoint.radius * 1.4f,
                        graphPoint.point.y - graphPoint.radius * 0.9f
                    )
                    canvas.drawPath(path, mPaint)
                }
            }
        }
    }

    fun refreshView(readings: List<GKReadingEntry>?) {
        this.readings = readings
        invalidate()
    }
}
