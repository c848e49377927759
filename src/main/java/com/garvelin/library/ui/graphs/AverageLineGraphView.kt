/*
 * Draws per-day averages as connected line series on top of GraphBaseView, leaving value-to-pixel
 * mapping, colours, slope drawing and date labels to subclasses. refreshView copies the day list
 * and schedules a redraw. onDraw then walks the days, giving them x indices from size-1 down to 0.
 * For each day it draws either the individual entries or a min/max bar, then calls
 * renderSingleLine for each line the day's average carries. Per-line state in the previous, temp
 * and graphPoint maps, keyed by LineName, links each day's dot to the one before and is reset at
 * the start of every draw; the same indexing feeds snappable x positions and touch lookup.
 */
package com.garvelin.library.ui.graphs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Point
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.garvelin.data.gkmodels.GKEntry
import com.garvelin.data.gkmodels.GKReadingEntry
import com.garvelin.data.gkmodels.GKWeightEntry
import com.garvelin.library.R
import com.garvelin.library.datasource.DailyAverageStats
import com.garvelin.library.utilities.UserStatsUtility
import com.garvelin.library.utilities.widthOrDisplayWidthIfGone
import java.util.Date
import kotlin.math.roundToInt

/**
 * Subclasses supply getGraphPoint, drawLineWithRangeColor, the colour lookups, getLabelFormat and
 * applyConversionToYAxisValue. They must also assign yLabels before the first draw, because
 * renderYAxisLabel reads it unconditionally.
 */
abstract class AverageLineGraphView(context: Context?, attrs: AttributeSet?) :
    GraphBaseView(context, attrs), SnappablePointHelper.SnappablePoints {

    protected var mTitle: String? = null
    protected var mSubtitle: String? = null

    protected var mGraphDrawnListener: GraphDrawnListener? = null

    /**
     * Highest x index, set by refreshView to the day count minus one; 0 means a single day, and -1
     * an empty list, which onDraw never plots.
     */
    protected var mXMax = 0
    /**
     * Grid values in the graph's raw units; each one becomes a horizontal gridline and a converted
     * label.
     */
    protected lateinit var yLabels: FloatArray

    /**
     * Days in the order given to refreshView; the first element gets the highest x index (size-1)
     * and the last element gets index 0.
     */
    protected val dailyStats: MutableList<DailyAverageStats<out GKEntry, out DailyAverageStats.AverageTypeWithValue>> =
        ArrayList()

    /**
     * When true, lines join only consecutive plotted days and break at any day without an average;
     * when false, they bridge such gaps from the last plotted value.
     */
    protected var mConnectOnlyNeighbourDots = true
    /**
     * Last average drawn per line; reset to (0,0) at each empty day so drawLinesBetweenAverages,
     * which requires y > 0, skips the connecting line.
     */
    private val previousPoint: MutableMap<LineName, Point> = mutableMapOf()
    /**
     * Scratch copy of the start point for slope drawing, filled in renderSingleLine so
     * drawLineWithRangeColor can move it without touching previousPoint.
     */
    private val tempPreviousPoint: MutableMap<LineName, Point> = mutableMapOf()
    /**
     * Last average drawn per line, reset only at the start of onDraw, so it survives empty days.
     */
    private val previousValuePoint: MutableMap<LineName, Point> = mutableMapOf()
    /**
     * Most recent point computed for each line: an individual entry, a daily max or the daily
     * average, depending on which step ran last.
     */
    protected open val graphPoint: MutableMap<LineName, GraphPoint> = mutableMapOf()
    /**
     * X positions a selection can snap to; rebuilt both by the snappablePoints getter and during
     * each onDraw.
     */
    protected var mSnappablePoints: MutableList<Float> = ArrayList()
    /**
     * Scratch end point for slope drawing, and the daily min point for blood glucose; onDraw seeds
     * BLOOD_GLUCOSE with a BGGraphPoint so the cast in plotMinimumMaximumAndConnect can succeed.
     */
    protected val tempGraphPoint: MutableMap<LineName, GraphPoint> = mutableMapOf()

    // Whether the daily min and max points are drawn and connected.
    protected var mDrawMaxAndMin = true


    /*
      Draw lines between the points. This methods chooses if we draw the line between points directly,
      i.e. previous & current when both have the same y coordinate, or we draw with slope logic.
    */
    private fun drawLinesBetweenAverages(canvas: Canvas, previousPoint: Point, cNumber: Int, lineName: LineName) {
        // Draws only when the previous point lies strictly between y 0 and the bottom limit (20px
        // into the bottom offset); the (0,0) reset value fails y > 0, so the first day and any day
        // after a gap start a new segment.
        if (previousPoint.y < height - (graphOffsetBottom - 20) && previousPoint.y > 0) {
            val tGraphPoint = graphPoint[lineName] ?: GraphPoint()
            // Equal y values need no gradient, so one straight line in the given colour joins the
            // stored points; otherwise the scratch copies go to the slope routine.
            if (previousPoint.y == tGraphPoint.point.y) {
                paint.color = cNumber
                paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.graph_line_stroke_width).toFloat()
                canvas.drawLine(
                    previousPoint.x.toFloat(),
                    previousPoint.y.toFloat(),
                    tGraphPoint.point.x.toFloat(),
                    tGraphPoint.point.y.toFloat(),
                    paint
                )
            } else {
                val tPrevious = tempPreviousPoint[lineName] ?: Point()
                val tPoint = tempGraphPoint[lineName]?.point ?: Point()
                plotLineWithSlope(tPrevious, tPoint, canvas)
            }
        }
    }


    /*
      Draws the line with the slope logic.
      drawLineWithRangeColor is called with the lower point (higher y) first,
      until both points reach the same y coordinate.
    */
    private fun plotLineWithSlope(tPrevious: Point, tPoint: Point, canvas: Canvas) {
        paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.graph_line_stroke_width).toFloat()
        paint.style = Paint.Style.FILL
        val currentPoint = Point()
        // Each drawLineWithRangeColor call must bring the two y values closer, or this loop never
        // ends; points that are already level draw nothing here.
        while (tPrevious.y != tPoint.y) {
            if (tPrevious.y > tPoint.y) {
                //current point above the previous point.
                drawLineWithRangeColor(tPrevious, tPoint, currentPoint, canvas)
            } else {
                // When the current point is lower on screen (larger y), the roles swap so the
                // lower point is again the first argument.
                drawLineWithRangeColor(tPoint, tPrevious, currentPoint, canvas)
            }
        }
    }

    /**
     * Receives the lower point first; currentPoint is one scratch Point shared by every call of a
     * single slope loop.
     */
    abstract fun drawLineWithRangeColor(tPrevious: Point, tPoint: Point, currentPoint: Point, canvas: Canvas)

    abstract fun getPointsColor(typeWithValue: DailyAverageStats.AverageTypeWithValue?): Int

    /**
     * Used only for lines in neighbour mode; getPointsColor colours the dots and the lines in
     * gap-bridging mode.
     */
    abstract fun getLineColor(typeWithValue: DailyAverageStats.AverageTypeWithValue?): Int

    /**
     * Draws a day's max and min as two dots joined by a vertical indicator line. It runs only when
     * the average is non-null and non-empty and neither bound equals the -1 sentinel. The max is
     * written to graphPoint and the min to tempGraphPoint, so renderSingleLine for BLOOD_GLUCOSE
     * later starts from these entries.
     */
    private fun plotMinimumMaximumAndConnect(
        canvas: Canvas,
        dailyAverage: DailyAverageStats<out GKEntry, out DailyAverageStats.AverageTypeWithValue>,
        xIndex: Int,
        lineName: LineName,
        averageWithValue: DailyAverageStats.AverageTypeWithValue?
    ) {
        //If average is empty don't plot.
        if (dailyAverage.average?.isEmpty() == false && dailyAverage.max != -1 && dailyAverage.min != -1) {

            // Reuses the stored point objects as templates for getGraphPoint, falling back to a
            // fresh BGGraphPoint when the entry is missing or of another type; isAlpha is true for
            // these secondary markers.
            val max = (graphPoint[lineName] as? AverageBGGraphView.BGGraphPoint) ?: AverageBGGraphView.BGGraphPoint()
            val maxChartPoint =
                getGraphPoint(max, (dailyAverage.max ?: -1).toFloat(), xIndex, true, averageWithValue)
            val min =
                (tempGraphPoint[lineName] as? AverageBGGraphView.BGGraphPoint) ?: AverageBGGraphView.BGGraphPoint()
            val minChartPoint =
                getGraphPoint(min, (dailyAverage.min ?: -1).toFloat(), xIndex, true, averageWithValue)
            graphPoint[lineName] = maxChartPoint
            tempGraphPoint[lineName] = minChartPoint

            val minLocal = tempGraphPoint[lineName] ?: AverageBGGraphView.BGGraphPoint()

            val maxLocal = graphPoint[lineName] ?: AverageBGGraphView.BGGraphPoint()
            // Draw a vertical line connecting that min max points.
            paint.style = Paint.Style.STROKE
            //Set the same color always for the min max connecting line.
            paint.color = ContextCompat.getColor(context, R.color.borderPrimary)
            // The connector uses the thinner indicator stroke, not the line stroke.
            paint.strokeWidth =
                this.resources.getDimensionPixelSize(R.dimen.graph_indicator_line_stroke_width).toFloat()
            canvas.drawLine(
                maxLocal.point.x.toFloat(),
                maxLocal.point.y.toFloat(),
                minLocal.point.x.toFloat(),
                minLocal.point.y.toFloat(),
                paint
            )

            // Width 0 is set for the filled dots, and the HI hat below is stroked with this same
            // width after the style switches to STROKE.
            paint.strokeWidth = 0f
            paint.style = Paint.Style.FILL
            //set the max and min color.
            paint.color = maxLocal.color
            canvas.drawCircle(
                maxLocal.point.x.toFloat(),
                maxLocal.point.y.toFloat(),
                maxLocal.radius.toFloat(),
                paint
            )

            paint.color = minLocal.color
            canvas.drawCircle(
                minLocal.point.x.toFloat(),
                minLocal.point.y.toFloat(),
                minLocal.radius.toFloat(),
                paint
            )
            //Draw the HI hat.
            if ((maxLocal as? AverageBGGraphView.BGGraphPoint)?.isHI == true) {
                paint.style = Paint.Style.STROKE
                canvas.drawPath(GraphUtilities.getHatPath(maxLocal.point, maxLocal.radius), paint)
            }
        }
    }

    /**
     * Keys for the per-line state maps; onDraw resets the state of every entry at each draw,
     * whether or not the data uses that line.
     */
    enum class LineName {
        BLOOD_GLUCOSE, WEIGHT, SYSTOLIC, DIASTOLIC
    }

    /**
     * Must be given a non-null listener before any non-empty draw, because onDraw ends with a
     * non-null assertion on it.
     */
    fun initListener(listener: GraphDrawnListener?) {
        mGraphDrawnListener = listener
    }

    /**
     * Pixel position, dot radius and paint colour for one plotted value; subclasses may extend it,
     * as BGGraphPoint does.
     */
    open class GraphPoint(
        var point: Point = Point(),
        var radius: Int = 0,
        var color: Int = R.color.bgInRangeLabel
    )

    /**
     * Draws each entry of a day as its own dot at that day's x index. Reading entries use bgValue,
     * weight entries are converted to the preferred or country default units, and any other entry
     * type is skipped. graphPoint for the line ends on the last entry drawn.
     */
    private fun plotPointsForPosition(
        canvas: Canvas,
        entries: List<GKEntry>,
        xIndex: Int,
        lineName: LineName,
        averageWithValue: DailyAverageStats.AverageTypeWithValue?
    ) {
        for (entry in entries) {
            // scan data
            val value = when (entry) {
                is GKReadingEntry -> entry.bgValue.toFloat()
                is GKWeightEntry -> entry.getValueForUnits(UserStatsUtility.getPreferredOrCountryDefaultWeightUnits(context, true))
                else -> null
            }
            // Draws scan data points.
            if (value != null) {
                val tGraphPoint = graphPoint[lineName] ?: GraphPoint()
                graphPoint[lineName] = getGraphPoint(tGraphPoint, value.toFloat(), xIndex, true, averageWithValue)
                val point = graphPoint[lineName] ?: GraphPoint()
                paint.color = point.color
                paint.style = Paint.Style.FILL
                canvas.drawCircle(
                    point.point.x.toFloat(),
                    point.point.y.toFloat(),
                    point.radius.toFloat(),
                    paint
                )
            }
        }
    }

    /**
     * Plots one average for one line and links it to that line's previous point. The order
     * matters: the scratch points are copied before drawLinesBetweenAverages, and the dot is drawn
     * after the line so it covers the line end. previousPoint is updated last, so plotAverageValue
     * still sees the prior day.
     */
    private fun renderSingleLine(
        canvas: Canvas,
        value: Float,
        xIndex: Int,
        lineName: LineName,
        averageWithValue: DailyAverageStats.AverageTypeWithValue?
    ) {
        val tGraphPoint = graphPoint[lineName] ?: GraphPoint()

        val chartPoint = getGraphPoint(tGraphPoint, value, xIndex, false, averageWithValue)

        // this can be in a different method. that takes the point and value.
        if (averageWithValue is DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure) {
            // add hat for values of BP line (max 180) and pants = (min 50)
            val paint = Paint().apply {
                strokeWidth = resources.getDimensionPixelSize(R.dimen.graph_line_stroke_width).toFloat()
                style = Paint.Style.STROKE
                color = getPointsColor(averageWithValue)
            }
            // Example: systolic 190 gets a hat because 190 > 180, and diastolic 45 gets pants
            // because 45 < 50; values from 50 to 180 inclusive get neither.
            if (value == averageWithValue.diastolic?.toFloat() || value == averageWithValue.systolic?.toFloat()) {
                when {
                    value > BLOOD_PRESSURE_GRAPH_MAX -> {
                        drawPathWithHat(canvas, chartPoint, paint)
                    }
                    value < BLOOD_PRESSURE_GRAPH_MIN -> {
                        drawPathWithPants(averageWithValue, canvas, chartPoint, paint)
                    }
                }
            }
        }

        graphPoint[lineName] = chartPoint
        // Copies the coordinates rather than the Point, so drawLineWithRangeColor works on an
        // object separate from chartPoint.
        tempGraphPoint[lineName]?.point?.x = chartPoint.point.x
        tempGraphPoint[lineName]?.point?.y = chartPoint.point.y
        val tPreviousPoint = previousPoint[lineName] ?: Point()
        // Neighbour mode links from previousPoint (cleared at gaps) in the line colour; otherwise
        // it links from previousValuePoint (kept across gaps) in the points colour.
        if (mConnectOnlyNeighbourDots) {
            tempPreviousPoint[lineName]?.x = tPreviousPoint.x
            tempPreviousPoint[lineName]?.y = tPreviousPoint.y
            drawLinesBetweenAverages(canvas, tPreviousPoint, getLineColor(averageWithValue), lineName)
        } else {
            val tPreviousValuePoint = previousValuePoint[lineName] ?: Point()
            tempPreviousPoint[lineName]?.x = tPreviousValuePoint.x
            tempPreviousPoint[lineName]?.y = tPreviousValuePoint.y
            drawLinesBetweenAverages(canvas, tPreviousValuePoint, getPointsColor(averageWithValue), lineName)
        }

        plotAverageValue(canvas, lineName)
        // The snap target is offset from the dot centre by minus the line stroke plus half the
        // radius; for example x 300, stroke 4 and radius 10 give 301.
        mSnappablePoints.add(
            chartPoint.point.x - resources.getDimensionPixelSize(R.dimen.graph_line_stroke_width)
                .toFloat() + chartPoint.radius.toFloat() / 2
        )

        // Updated in place, which relies on onDraw having put a Point for every LineName into both
        // maps; a missing key would silently skip the update.
        previousValuePoint[lineName]?.x = chartPoint.point.x
        previousValuePoint[lineName]?.y = chartPoint.point.y

        previousPoint[lineName]?.x = chartPoint.point.x
        previousPoint[lineName]?.y = chartPoint.point.y
    }

    /**
     * Maps a value and an x index to a pixel point, radius and colour, returning a point of the
     * type it was given; isAlpha is true for individual entries and min/max markers and false for
     * averages.
     */
    protected abstract fun <T : GraphPoint> getGraphPoint(
        graphPoint: T,
        value: Float,
        position: Int,
        isAlpha: Boolean,
        typeWithValue: DailyAverageStats.AverageTypeWithValue?
    ): T

    private fun drawPathWithHat(
        canvas: Canvas,
        graphPoint: GraphPoint,
        paint: Paint
    ) {
        canvas.drawPath(
            GraphUtilities.getHatPath(graphPoint.point, graphPoint.radius),
            paint
        )
    }

    private fun drawPathWithPants(
        averageWithValue: DailyAverageStats.AverageTypeWithValue?,
        canvas: Canvas,
        graphPoint: GraphPoint,
        paint: Paint
    ) {
        this.paint.strokeWidth = resources.getDimensionPixelSize(R.dimen.graph_line_stroke_width).toFloat()
        this.paint.style = Paint.Style.STROKE
        this.paint.color = getPointsColor(averageWithValue)
        canvas.drawPath(GraphUtilities.getPantsPath(graphPoint.point, graphPoint.radius), paint)
    }

    /**
     * Recomputes graphPlotWidth as the usable width minus two dot radii, then returns one x
     * position per day with a non-empty average. The getter replaces mSnappablePoints with the
     * returned list, so a later onDraw clears and refills that same list.
     */
    override val snappablePoints: List<Float> get() {
        mSnappablePoints = ArrayList()
        if (dailyStats.isEmpty()) {
            return mSnappablePoints
        }
        graphPlotWidth = (
            this.widthOrDisplayWidthIfGone - paddingRight - graphOffsetLeft -
                resources.getDimensionPixelSize(R.dimen.bg_graph_radius) * 2
            )
        // Uses the same indexing as onDraw: the first day gets index size-1.
        var xIndex = dailyStats.size - 1
        for (dailyAverage in dailyStats) {
            if (dailyAverage.average != null && !dailyAverage.average!!.isEmpty()) {
                mSnappablePoints.add(getXCoordinate(xIndex))
            }
            xIndex--
        }
        return mSnappablePoints
    }

    override fun getXCoordinate(xValue: Int): Float {
        // A single day has no span to divide, so it sits at the right end, as its label does.
        return if (mXMax == 0) super.getXCoordinate(1, 1) else super.getXCoordinate(xValue, mXMax)
    }

    /**
     * Inverts the x mapping and rounds to the nearest index. Example: 8 days, graphOffsetLeft 50,
     * radius 10, graphPlotWidth 700 and x 410 give 7 - 350/700*7 = 3.5, which rounds to 4. With
     * one day it always returns 0.
     */
    fun getXFromCordinate(xCordinate: Float): Int {
        return ((dailyStats.size - 1).toFloat() -
            (xCordinate - graphOffsetLeft - resources.getDimensionPixelSize(R.dimen.bg_graph_radius))
            / graphPlotWidth * (dailyStats.size - 1).toFloat()).roundToInt()
    }

    /**
     * True when the touch lies within one dot radius either side of the index's x coordinate,
     * edges included.
     */
    fun isTouchPositionToDisplayScanData(xPosTouched: Float, xValue: Int): Boolean =
        !(xPosTouched < getXCoordinate(xValue) - resources.getDimensionPixelSize(R.dimen.bg_graph_radius) ||
            xPosTouched > getXCoordinate(xValue) + resources.getDimensionPixelSize(R.dimen.bg_graph_radius))

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (dailyStats.isEmpty()) {
            return
        }
        // Clear SnappablePoints before they are collected again while drawing.
        mSnappablePoints.clear()

        renderXAxisLabel(canvas)
        renderYAxisLabel(canvas)
        if (mSubtitle?.isNotEmpty() == true) {
            renderSubtitle(mSubtitle, canvas)
        }

        // Walks the days with a descending index so each day keeps its slot even when it is
        // skipped.
        var xPos = dailyStats.size - 1
        // Fresh per-line state on every draw; renderSingleLine updates these Points in place.
        for (lineName in LineName.values()) {
            previousPoint[lineName] = Point(0, 0)
            previousValuePoint[lineName] = Point(0, 0)
            tempPreviousPoint[lineName] = Point(0, 0)
            when (lineName) {
                LineName.BLOOD_GLUCOSE -> tempGraphPoint[lineName] = AverageBGGraphView.BGGraphPoint()
                else ->
                    tempGraphPoint[lineName] = GraphPoint()
            }
        }
        for (daily in dailyStats) {
            // A day without an average breaks every line by resetting previousPoint;
            // previousValuePoint is left as it is, so gap-bridging mode still joins across the
            // gap.
            if (daily.average == null || daily.average?.isEmpty() == true) {
                for (lineName in LineName.values()) {
                    previousPoint[lineName] = Point(0, 0)
                }
                xPos--
                continue
            }
            when {
                // A day holding any non-reading entry shows each entry as its own dot; a day of
                // only readings shows the min/max bar instead, if that is enabled. Both paths
                // store their state under BLOOD_GLUCOSE.
                daily.values.filter { it !is GKReadingEntry }.isNotEmpty() -> {
                    plotPointsForPosition(canvas, daily.values, xPos, LineName.BLOOD_GLUCOSE, daily.average)
                }
                else -> {
                    if (mDrawMaxAndMin) {
                        plotMinimumMaximumAndConnect(canvas, daily, xPos, LineName.BLOOD_GLUCOSE, daily.average)
                    }
                }
            }
            // Blood pressure adds two lines per day, systolic then diastolic; a null component, or
            // any other average type, adds nothing.
            when (val averageType = daily.average) {
                is DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose -> {
                    renderSingleLine(canvas, averageType.value.toFloat(), xPos, LineName.BLOOD_GLUCOSE, averageType)
                }
                is DailyAverageStats.AverageTypeWithValue.Single.Weight -> {
                    averageType.value?.let {
                        renderSingleLine(canvas, it.toFloat(), xPos, LineName.WEIGHT, averageType)
                    }
                }
                is DailyAverageStats.AverageTypeWithValue.Multiple.BloodPressure -> {
                    averageType.systolic?.let {
                        renderSingleLine(canvas, it.toFloat(), xPos, LineName.SYSTOLIC, averageType)
                    }
                    averageType.diastolic?.let {
                        renderSingleLine(canvas, it.toFloat(), xPos, LineName.DIASTOLIC, averageType)
                    }
                }
                else -> {}
            }
            xPos--
        }
        // Notified after every non-empty draw; throws if no listener was set.
        mGraphDrawnListener!!.onGraphDrawn()
    }

    /**
     * Draws the average dot with a white centre of half its radius, plus a white centre of the
     * same size over the previous point. That point still holds the prior day here, because
     * renderSingleLine updates it afterwards; after a gap it is (0,0).
     */
    protected open fun plotAverageValue(canvas: Canvas, lineName: LineName) {
        val localGraphPoint = graphPoint[lineName] ?: GraphPoint()
        val point = previousPoint[lineName] ?: Point()
        paint.color = localGraphPoint.color
        paint.style = Paint.Style.FILL
        paint.strokeWidth = 0f
        canvas.drawCircle(
            localGraphPoint.point.x.toFloat(),
            localGraphPoint.point.y.toFloat(),
            localGraphPoint.radius.toFloat(),
            paint
        )
        // Draw center of circle.
        paint.color = Color.WHITE
        canvas.drawCircle(
            localGraphPoint.point.x.toFloat(),
            localGraphPoint.point.y.toFloat(),
            (localGraphPoint.radius / 2).toFloat(),
            paint
        )
        // Draw small white circle on previous point.
        canvas.drawCircle(
            point.x.toFloat(),
            point.y.toFloat(),
            (localGraphPoint.radius / 2).toFloat(),
            paint
        )
    }

    /**
     * Copies the given days so later changes to the caller's list do not alter the drawing, sets
     * mXMax to the last index and schedules a redraw.
     */
    open fun refreshView(dailyStats: List<DailyAverageStats<out GKEntry, out DailyAverageStats.AverageTypeWithValue>>) {
        mSnappablePoints.clear()
        this.dailyStats.clear()
        this.dailyStats.addAll(dailyStats)
        mXMax = dailyStats.size - 1
        invalidate()
    }

    /**
     * Fills a horizontal band between the y positions of low and high across the plot width, using
     * its own Paint so the shared paint is left unchanged.
     */
    protected fun renderTargetRange(canvas: Canvas, low: Float, high: Float, colorRes: Int = R.color.graphsTargetRange) {
        val paint = Paint()
        paint.color = ContextCompat.getColor(context, colorRes)
        canvas.drawRect(
            graphOffsetLeft.toFloat(),
            getYCoordinate(low),
            (width - paddingRight).toFloat(),
            getYCoordinate(high),
            paint
        )
    }

    interface GraphDrawnListener {
        fun onGraphDrawn()
    }

    override fun renderXAxisLabel(canvas: Canvas) {
        if (dailyStats.isEmpty()) {
            return
        }
        // derive the spacing between x axis labels from the number of days.
        var spacing = 1
        // Labels every nth day: every day for 7 days, every 2nd for 8 to 14, every 5th for 15 to
        // 32, every 10th for 33 to 64 and every 20th for 65 to 128. Fewer than 7 days, or more
        // than 128, keep a spacing of 1.
        when {
            dailyStats.size == 7 -> spacing = 1
            dailyStats.size > 7 && dailyStats.size <= 14 -> spacing = 2
            dailyStats.size > 14 && dailyStats.size <= 32 -> spacing = 5
            dailyStats.size > 32 && dailyStats.size <= 64 -> spacing = 10
            dailyStats.size > 64 && dailyStats.size <= 128 -> spacing = 20
        }
        val xAxisSize = dailyStats.size - 1 // To account for 0 index.
        var xPos = xAxisSize
        var lastDrawnDate: Date? = null
        var daily: DailyAverageStats<out GKEntry, out DailyAverageStats.AverageTypeWithValue>
        var dailyDate: Date
        // Labels start at the highest index (left edge) and step down by spacing, so index 0 is
        // labelled only when spacing divides size-1. For example, 30 days at spacing 5 label 29,
        // 24, 19, 14, 9 and 4.
        while (xPos >= 0) {
            daily = dailyStats[xPos]
            dailyDate = daily.date
            // Receives the date labelled just before, so the format can depend on it; the result
            // must be non-null because it is asserted below.
            val labelFormat = getLabelFormat(xPos, dailyStats.size, dailyDate, lastDrawnDate)
            lastDrawnDate = dailyDate
            // A single day has no span, so its label sits at the right end. Otherwise the
            // multiplication happens before the integer division: 8 days, width 700 and index 5
            // give (7-5)*700/7 = 200.
            val xCoordinate = if (xAxisSize == 0) {
                graphOffsetLeft + graphPlotWidth
            } else {
                graphOffsetLeft + (xAxisSize - xPos) * graphPlotWidth / xAxisSize
            }
            // The rightmost label is right-aligned so it ends at the plot edge instead of running
            // past it; the others are centred.
            if (xPos == 0) {
                axisPaint.textAlign = Paint.Align.RIGHT
                canvas.drawText(labelFormat!!, xCoordinate.toFloat(), (height - paddingBottom).toFloat(), axisPaint)
            } else {
                axisPaint.textAlign = Paint.Align.CENTER
                canvas.drawText(labelFormat!!, xCoordinate.toFloat(), (height - paddingBottom).toFloat(), axisPaint)
            }
            xPos -= spacing
        }
    }

    protected abstract fun getLabelFormat(position: Int, dataSize: Int, currentDate: Date, lastDrawnDate: Date?): String?

    protected abstract fun applyConversionToYAxisValue(value: Float): Float

    override fun renderYAxisLabel(canvas: Canvas) {
        super.renderYAxisLabel(canvas)
        axisPaint.textAlign = Paint.Align.RIGHT
        // Ascent is negative in Android, so this half-sum is usually negative; subtracting it
        // moves the baseline down and centres the text on the gridline.
        val spacing = (axisPaint.descent() + axisPaint.ascent()) / 2
        // The label text passes through applyConversionToYAxisValue, while the gridline's position
        // uses the raw value.
        for (yValue in yLabels) {
            canvas.drawText(
                GraphUtilities.formatAxisLabel(applyConversionToYAxisValue(yValue)),
                resources.getDimensionPixelSize(R.dimen.graph_y_label_right_pos).toFloat(),
                getYCoordinate(yValue) - spacing,
                axisPaint

            )
            canvas.drawLine(
                graphOffsetLeft.toFloat(),
                getYCoordinate(yValue),
                (width - paddingRight).toFloat(),
                getYCoordinate(yValue),
                axisPaint
            )
        }
    }

    protected abstract fun getPointsAlphaColor(value: Float): Int

    fun setTitle(title: String?) {
        mTitle = title
    }

    companion object {
        /**
         * In renderSingleLine, blood pressure averages below MIN get the pants marker and those
         * above MAX get the hat marker.
         */
        val BLOOD_PRESSURE_GRAPH_MIN = 50
        val BLOOD_PRESSURE_GRAPH_MAX = 180
    }
}
