/*
 * Supplies the common drawing setup for graph views: the init block builds the paints and reads
 * the left and bottom offsets from dimension resources, and onDraw recomputes the plot width on
 * each draw. Subclasses supply x-axis labels and the one-argument x mapping. getYCoordinate and
 * getXCoordinate turn values into pixels using the shared offsets, yMin/yMax and the plot width.
 * The title and subtitle helpers place text below the top padding.
 */
package com.garvelin.library.ui.graphs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.R

abstract class GraphBaseView(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    protected var paint: Paint
    protected val axisPaint: Paint
    protected val titlePaint: Paint
    protected val subtitlePaint: Paint
    /**
     * Top and bottom margins around the plot; graphOffsetBottom is read from resources in init,
     * while graphOffsetTop stays 0 unless it is set elsewhere.
     */
    protected var graphOffsetTop = 0
    /**
     * Exposed as a plain Java field; it comes from R.dimen.graph_offset_left and feeds both the
     * plot width and getXCoordinate.
     */
    @JvmField
    var graphOffsetLeft = 0
    protected var graphOffsetBottom = 0
    /**
     * Stays 0 until the first onDraw, so x coordinates computed before then collapse to the left
     * edge.
     */
    protected var graphPlotWidth = 0
    protected var yMin = 0
    protected var yMax = 43400

    protected fun renderSubtitle(subtitle: String?, canvas: Canvas) {
        canvas.drawText(
            subtitle!!,
            paddingLeft.toFloat(),
            paddingTop - (titlePaint.descent() + titlePaint.ascent()) + titlePaint.textSize + (subtitlePaint.descent() + subtitlePaint.descent()),
            subtitlePaint
        )
    }

    protected fun renderTitle(title: String, canvas: Canvas) {
        var x = paddingStart
        var x2 = paddingStart
        // Titles longer than LINE_LENGTH are cut at that character index into two lines, so a
        // 30-character title draws 22 characters and then 8, possibly mid-word.
        if (title.length > LINE_LENGTH) {
            val initialSubstring = title.substring(0, LINE_LENGTH)
            val remainingSubstring = title.substring(LINE_LENGTH)
            if (LocaleUtility.isRtl()) {
                // For right-to-left text each line is right-aligned by subtracting its measured
                // width and the start padding from the view width.
                x = width - titlePaint.measureText(initialSubstring).toInt() - x
                x2 = width - titlePaint.measureText(remainingSubstring).toInt() - x2
                canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            }
            canvas.drawText(
                initialSubstring,
                x.toFloat(),
                paddingTop - (titlePaint.descent() + titlePaint.ascent()),
                titlePaint
            )
            // Three times the ascent/descent offset puts this baseline below the first line.
            canvas.drawText(
                remainingSubstring,
                x2.toFloat(),
                paddingTop - (titlePaint.descent() + titlePaint.ascent()) * 3,
                titlePaint
            )
        } else {
            if (LocaleUtility.isRtl()) {
                x = width - titlePaint.measureText(title).toInt() - x
                canvas.translate(scrollX.toFloat(), scrollY.toFloat())
            }
            canvas.drawText(
                title,
                x.toFloat(),
                paddingTop - (titlePaint.descent() + titlePaint.ascent()),
                titlePaint
            )
        }
    }

    /**
     * The base version only sets the stroke width on the shared paint; overriding versions build
     * on this.
     */
    protected open fun renderYAxisLabel(canvas: Canvas) {
        paint.strokeWidth =
            resources.getDimensionPixelSize(R.dimen.graph_indicator_line_stroke_width).toFloat()
    }

    protected fun getYCoordinate(yValue: Float): Float {
        return getYCoordinate(yValue, yMax)
    }

    // Maps a value between yMin and maxY into the plot area; larger values are drawn higher up.
    protected open fun getYCoordinate(yValue: Float, maxY: Int): Float {
        // Example: yMin 0, maxY 100, height 500, top 0 and bottom 100 give a 400px plot, so yValue
        // 25 maps to 400 × 0.75 = 300.
        return graphOffsetTop + (height - (graphOffsetBottom + graphOffsetTop)).toFloat() * (1.0f - (yValue - yMin) / (maxY - yMin))
    }

    protected fun getXCoordinate(xValue: Int, maxX: Int): Float {
        // The scaling uses integer arithmetic and truncates: plot width 300, xValue 1 and maxX 4
        // give 75 plus the offset and radius; maxX 0 throws.
        return (graphOffsetLeft + resources.getDimensionPixelSize(R.dimen.bg_graph_radius) + graphPlotWidth * xValue / maxX).toFloat()
    }

    abstract fun getXCoordinate(xValue: Int): Float
    protected abstract fun renderXAxisLabel(canvas: Canvas)
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Subtracts the right padding, the left offset and the radius on both sides, matching the
        // single radius that getXCoordinate adds on the left.
        graphPlotWidth =
            width - paddingRight - graphOffsetLeft - resources.getDimensionPixelSize(R.dimen.bg_graph_radius) * 2
    }

    companion object {
        private const val LINE_LENGTH = 22
    }

    init {
        paint = Paint()
        paint.isAntiAlias = true
        axisPaint = Paint()
        axisPaint.typeface = ResourcesCompat.getFont(this.context, R.font.nunitosans_regular)
        axisPaint.color = ContextCompat.getColor(this.context, R.color.borderSecondary)
        axisPaint.style = Paint.Style.FILL
        axisPaint.textSize =
            resources.getDimensionPixelSize(R.dimen.xAxisMarksTextSize).toFloat()
        titlePaint = Paint()
        titlePaint.textSize =
            resources.getDimensionPixelSize(R.dimen.graph_title_text_size).toFloat()
        titlePaint.color = ContextCompat.getColor(this.context, R.color.onSurfaceSecondary)
        subtitlePaint = Paint()
        subtitlePaint.textSize =
            resources.getDimensionPixelSize(R.dimen.graph_title_text_size).toFloat()
        subtitlePaint.color = ContextCompat.getColor(this.context, R.color.onSurfacePrimary)
        graphOffsetBottom = resources.getDimensionPixelSize(R.dimen.graph_offset_bottom)
        graphOffsetLeft = resources.getDimensionPixelSize(R.dimen.graph_offset_left)
    }
}
