/*
 * Draws a line graph of average blood glucose, coloring points and line segments by where they
 * fall against a target range. The range is read from preferences at construction and can be
 * replaced through setTargetRange. The parent AverageLineGraphView drives drawing and calls back
 * into the overrides here for point placement, colors, axis conversion and date labels. Readings
 * above the internal equivalent of 400 mg/dL are flagged, plotted at one fixed height and marked
 * with an extra hat-shaped path.
 */
package com.garvelin.library.ui.graphs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import app.preferences.AppPreferences
import com.garvelin.data.models.BloodGlucoseUnits
import com.garvelin.i18n.LocalizedDateUtil
import com.garvelin.library.R
import com.garvelin.library.datasource.DailyAverageStats.AverageTypeWithValue
import com.garvelin.util.ConversionUtil
import com.garvelin.util.DateUtil
import java.util.Date

class AverageBGGraphView(context: Context, attrs: AttributeSet?) : AverageLineGraphView(context, attrs) {

    /**
     * Lower and upper bounds, in the same internal units as plotted values. Every color decision
     * and the drawn band read this pair.
     */
    private var targetRange: Pair<Float, Float>

    companion object {
        private val HI = ConversionUtil.mgdlToInternal(400.0)
        private const val HI_DUMMY_VALUE = 40001.0f
        const val DEFAULT_MIN_MAX = -1.0f
    }

    /**
     * Both point maps need BGGraphPoint instances for the glucose line. Otherwise getGraphPoint
     * returns points unchanged and the HI handling is skipped.
     */
    init {
        graphPoint[LineName.BLOOD_GLUCOSE] = BGGraphPoint()
        tempGraphPoint[LineName.BLOOD_GLUCOSE] = BGGraphPoint()

        val preferences = AppPreferences.getGKPreferences(context)
        targetRange =
            Pair(
                preferences.normalGlucoseMin.toFloat(),
                preferences.afterMealNormalGlucoseMax.toFloat()
            )

        yLabels = floatArrayOf(40000.0f, 20000.0f, 7000.0f)
        val def = 0
        val a = context.theme.obtainStyledAttributes(attrs, R.styleable.AverageGraphView, def, def)
        try {
            mTitle = a.getString(R.styleable.AverageGraphView_graphTitle)
            // A missing title attribute becomes an empty string, so onDraw still renders a title.
            if (mTitle == null) {
                mTitle = ""
            }
        } finally {
            a.recycle()
        }
    }

    override fun applyConversionToYAxisValue(value: Float): Float {
        // Any preference other than MMOL falls back to mg/dL, and the value is truncated to Int
        // before conversion.
        return when (AppPreferences.getUnitPreferences(context)) {
            BloodGlucoseUnits.MMOL -> ConversionUtil.internalToMmol(value.toInt()).toFloat()
            else -> ConversionUtil.internalToMgdl(value.toInt()).toFloat()
        }
    }

    /**
     * Screen y grows downward, so a y greater than a boundary means a lower glucose value. The
     * method draws from point1 toward point2, stops at a crossed boundary and moves point1 there
     * so the caller can draw the rest. For example, point1 (0,100), point2 (10,50) and a low
     * boundary at y 80 give point.y 80 and point.x (-20*10)/(-50) = 4, so the segment
     * (0,100)-(4,80) is drawn in the low color.
     */
    override fun drawLineWithRangeColor(point1: Point, point2: Point, point: Point, canvas: Canvas) {
        val (low, high) = targetRange
        val belowRangeY = getYCoordinate(low)
        val aboveRangeY = getYCoordinate(high)
        if (point1.y > belowRangeY) {
            // below range
            paint.color = ContextCompat.getColor(context, R.color.bgLow)
            if (point2.y > belowRangeY) {
                point.y = point2.y
            } else {
                point.y = belowRangeY.toInt()
            }
        } else {
            if (point1.y > aboveRangeY) {
                paint.color = ContextCompat.getColor(context, R.color.bgInRangeLabel)
                if (point2.y > aboveRangeY) {
                    point.y = point2.y
                } else {
                    point.y = aboveRangeY.toInt()
                }
            } else {
                // above range
                paint.color = ContextCompat.getColor(context, R.color.bgVeryHigh)
                point.y = point2.y
            }
        }

        // Solves the line through point1 and point2 for x at point.y in integer arithmetic, so x
        // is truncated.
        point.x = (((point.y - point1.y) * (point2.x - point1.x)) / (point2.y - point1.y) + point1.x)
        canvas.drawLine(point1.x.toFloat(), point1.y.toFloat(), point.x.toFloat(), point.y.toFloat(), paint)

        point1.x = point.x
        point1.y = point.y
    }

    fun drawMaxAndMin(drawMaxAndMin: Boolean) {
        mDrawMaxAndMin = drawMaxAndMin
    }

    override fun <T : GraphPoint> getGraphPoint(
        graphPoint: T,
        value: Float,
        position: Int,
        isAlpha: Boolean,
        typeWithValue: AverageTypeWithValue?
    ): T {
        var floatValue = value
        if (graphPoint !is BGGraphPoint) return graphPoint

        // Values over HI are replaced by HI_DUMMY_VALUE, so all of them plot at one height. The
        // flag lets plotAverageValue draw the hat over them.
        if (floatValue > HI) {
            graphPoint.isHI = true
            floatValue = HI_DUMMY_VALUE
        } else {
            graphPoint.isHI = false
        }
        graphPoint.point.x = getXCoordinate(position).toInt()
        graphPoint.point.y = getYCoordinate(floatValue).toInt()
        graphPoint.radius = resources.getDimensionPixelSize(
            if (isAlpha) {
                R.dimen.bg_graph_radius_alpha
            } else {
                R.dimen.bg_graph_radius
            }
        )
        // Faded points are colored from the possibly replaced value, and solid points from the
        // typed value via getPointsColor.
        graphPoint.color = if (isAlpha) {
            getPointsAlphaColor(floatValue)
        } else {
            getPointsColor(typeWithValue)
        }
        return graphPoint
    }

    override fun getLabelFormat(
        position: Int,
        dataSize: Int,
        currentDate: Date,
        lastDrawnDate: Date?
    ): String? {
        var label: String? = null
        // The last point always gets a label. Other points need a non-null lastDrawnDate: a month
        // change since that date yields a month-and-day label, otherwise only the day is shown.
        // mConnectOnlyNeighbourDots picks between the two formatter families in each case.
        if (position == dataSize - 1) {
            label = if (!mConnectOnlyNeighbourDots) {
                LocalizedDateUtil.formatMidsCheckupDate(currentDate)
            } else {
                LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(currentDate)
            }
        } else {
            lastDrawnDate!!.takeIf { !DateUtil.isSameMonth(it, currentDate) }
                ?.let {
                    label = if (!mConnectOnlyNeighbourDots) {
                        LocalizedDateUtil.formatMidsCheckupDate(currentDate)
                    } else {
                        LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(currentDate)
                    }
                }
                ?: run {
                    label = if (!mConnectOnlyNeighbourDots) {
                        LocalizedDateUtil.formatMidsDay(currentDate)
                    } else {
                        LocalizedDateUtil.formatBarGraphDayOfMonthFormat(currentDate)
                    }
                }
        }
        return label
    }

    override fun getLineColor(typeWithValue: AverageTypeWithValue?): Int {
        return getPointsColor(typeWithValue)
    }

    override fun getPointsAlphaColor(value: Float): Int {
        val (belowRangeY, aboveRangeY) = targetRange
        // Values equal to either bound count as in range. In-range faded points use
        // positiveBorder, where solid points use bgInRangeLabel.
        if (value > aboveRangeY) {
            return ContextCompat.getColor(context, R.color.bgVeryHigh)
        } else if (value < belowRangeY) {
            return ContextCompat.getColor(context, R.color.bgLow)
        }
        return ContextCompat.getColor(context, R.color.positiveBorder)
    }

    override fun getPointsColor(typeWithValue: AverageTypeWithValue?): Int {
        // Only blood glucose values are colored by range; other types count as zero
        val value = when (typeWithValue) {
            is AverageTypeWithValue.Single.BloodGlucose -> typeWithValue.value
            is AverageTypeWithValue.Multiple.BloodPressure,
            is AverageTypeWithValue.Single.Weight,
            null -> 0
        }
        // When the lower bound is positive, weight, blood pressure and null all resolve to 0 and
        // are colored bgLow.
        val (belowRangeY, aboveRangeY) = targetRange
        if (value > aboveRangeY) {
            return ContextCompat.getColor(context, R.color.bgVeryHigh)
        } else if (value < belowRangeY) {
            return ContextCompat.getColor(context, R.color.bgLow)
        }

        return ContextCompat.getColor(context, R.color.bgInRangeLabel)
    }

    override fun onDraw(canvas: Canvas) {
        // The band is drawn only when there are stats, and before super.onDraw so the graph is
        // painted over it.
        if (dailyStats.isNotEmpty()) {
            val (low, high) = targetRange
            renderTargetRange(canvas, low, high)
        }

        val title = mTitle
        if (title != null) {
            renderTitle(title, canvas)
        }

        super.onDraw(canvas)
    }

    override fun plotAverageValue(canvas: Canvas, lineName: LineName) {
        val point = graphPoint[lineName]
        // Only flagged points get the hat path, stroked with the shared paint before the parent
        // plots the point itself.
        if (point is BGGraphPoint && point.isHI) {
            paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.graph_line_stroke_width).toFloat()
            paint.style = Paint.Style.STROKE
            canvas.drawPath(GraphUtilities.getHatPath(point.point, point.radius), paint)
        }

        super.plotAverageValue(canvas, lineName)
    }

    fun setConnectOnlyNeighbourDots(connectOnlyNeighbourDots: Boolean) {
        mConnectOnlyNeighbourDots = connectOnlyNeighbourDots
    }

    fun setSubtitle(subtitle: String?) {
        mSubtitle = subtitle
    }

    fun setTargetRange(min: Int, max: Int) {
        targetRange = Pair(min.toFloat(), max.toFloat())
    }

    fun setTitleColor(color: Int) {
        titlePaint.color = color
    }

    /**
     * Carries the above-HI flag that getGraphPoint sets and plotAverageValue reads.
     */
    class BGGraphPoint(var isHI: Boolean = false) : GraphPoint()
}
