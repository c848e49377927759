/*
 * Draws a vertical hover cursor over a graph, with a time label at the top and a value-plus-units
 * label when the hovered average is positive. updateScanData and updateNoData store their input in
 * one HoverData instance and invalidate, and onDraw reads that instance on the next frame. The
 * offset and flag setters do not invalidate, so their changes show on the next redraw. Text is
 * right-aligned, and in right-to-left locales the anchors move to the left padding.
 */
package com.garvelin.library.ui.graphs

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import com.garvelin.i18n.InputUtility
import com.garvelin.i18n.LocaleUtility
import com.garvelin.library.R

class AverageScanLine(context: Context?, attrs: AttributeSet?) : View(context, attrs) {
    private var mLinePaint: Paint? = null
    private var mTextPaint: Paint? = null
    private var mHoverData: HoverData? = null
    private var graphOffsetTop = 0f
    private var graphOffsetBottom = 0f
    private var renderTimeframe = true
    private var renderScanText = true
    private var renderScanTextCallbackOverride: Function1<*, *>? = null
    /**
     * Ascent is negative, so subtracting this sum moves a baseline down by ascent minus descent,
     * e.g. ascent -30 and descent 8 turn paddingTop 10 into baseline 32.
     */
    private fun getYOffset(paint: Paint?): Float {
        return paint!!.descent() + paint.ascent()
    }

    /**
     * Called from the init block, so mHoverData and both paints are non-null before any update or
     * draw.
     */
    private fun init() {
        mHoverData = HoverData()
        mLinePaint = Paint()
        mLinePaint!!.color = ContextCompat.getColor(context, R.color.actionPrimary)
        mLinePaint!!.strokeWidth = resources.getDimensionPixelSize(R.dimen.graph_scan_line_width).toFloat()
        mTextPaint = Paint()
        mTextPaint!!.textAlign = Paint.Align.RIGHT
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (LocaleUtility.isRtl()) {
            canvas.translate(scrollX.toFloat(), scrollY.toFloat())
        }
        // Vertical scan line
        canvas.drawLine(
            mHoverData!!.xPosition,
            graphOffsetTop,
            mHoverData!!.xPosition,
            canvas.height - graphOffsetBottom,
            mLinePaint!!
        )
        // The value label leaves the paint bold, coloured and larger, so the time style is
        // restored each frame before the time is measured.
        mTextPaint!!.color = ContextCompat.getColor(context, R.color.onSurfaceTertiary)
        mTextPaint!!.textSize = resources.getDimensionPixelSize(R.dimen.graph_scan_time_text_size).toFloat()
        mTextPaint!!.typeface = ResourcesCompat.getFont(context, R.font.nunitosans_regular)
        // With right alignment x is the label's right edge; right-to-left it is the left padding
        // plus the text width, so the label starts at the left padding.
        val marginPosition = if (LocaleUtility.isRtl()) {
            paddingLeft + mTextPaint!!.measureText(mHoverData!!.time).toInt()
        } else {
            width - paddingRight
        }

        // Time label, top
        if (renderTimeframe) {
            mTextPaint!!.typeface = ResourcesCompat.getFont(context, R.font.nunitosans_regular)
            mTextPaint!!.textSize = resources.getDimensionPixelSize(R.dimen.graph_scan_time_text_size).toFloat()
            canvas.drawText(
                mHoverData!!.time,
                marginPosition.toFloat(),
                paddingTop - getYOffset(mTextPaint),
                mTextPaint!!
            )
        }
        // Only an average that parses to at least 1 after truncation is drawn; "0.0" and values
        // such as 0.7 (toInt gives 0) draw nothing here.
        if (mHoverData != null && mHoverData!!.average != null) {
            val average = if (mHoverData!!.average!!.isEmpty()) null else mHoverData!!.average
            if (average != null) {
                val averageInNumber = userLocaleNumberFormat.parse(average)
                if (averageInNumber != null && averageInNumber.toInt() > 0) {
                    mTextPaint!!.color = mHoverData!!.displayColor
                    mTextPaint!!.typeface = ResourcesCompat.getFont(context, R.font.nunitosans_extrabold)
                    mTextPaint!!.textSize = resources.getDimensionPixelSize(R.dimen.graph_scan_value_text_size).toFloat()
                    // The units sit at the outer anchor and the number beside them: left-to-right
                    // its right edge is width minus paddingRight minus the unit width,
                    // right-to-left it is paddingLeft plus both widths.
                    val bgUnitTextSize = mTextPaint!!.measureText(mHoverData!!.bgUnitsText).toInt()
                    val textPosition = if (LocaleUtility.isRtl()) {
                        paddingLeft + mTextPaint!!.measureText(mHoverData!!.bgUnitsText).toInt()
                    } else {
                        width - paddingRight
                    }
                    if (renderScanText) {
                        canvas.drawText(
                            mHoverData!!.bgUnitsText,
                            textPosition.toFloat(),
                            resources.getDimensionPixelSize(R.dimen.cgm_daily_median_text_position).toFloat(),
                            mTextPaint!!
                        )
                        val localeNumber = mTextPaint!!.measureText(
                            InputUtility.getWithDecimalSeparatorBaseOnLocale(
                                mHoverData!!.average!!
                            )
                        ).toInt()
                        canvas.drawText(
                            InputUtility.getWithDecimalSeparatorBaseOnLocale(mHoverData!!.average!!),
                            (if (LocaleUtility.isRtl()) paddingLeft + bgUnitTextSize + localeNumber else width - paddingRight - bgUnitTextSize).toFloat(),
                            resources.getDimensionPixelSize(R.dimen.cgm_daily_median_text_position).toFloat(),
                            mTextPaint!!
                        )
                    }
                }
            }
        }
    }

    fun setOnRenderScanTextCallbackOverride(callback: Function1<*, *>) {
        renderScanTextCallbackOverride = callback
    }

    /**
     * The next frame draws the line and an empty time but no value, since "0.0" fails the positive
     * check.
     */
    fun updateNoData(xPosition: Float) {
        mHoverData!!.setEmptyDataForPosition(xPosition)
        invalidate()
    }

    /**
     * A null or empty average leaves only the line and time drawn.
     */
    fun updateScanData(xPosition: Float, average: String?, unitsText: String, time: String, displayColor: Int) {
        mHoverData!!.xPosition = xPosition
        mHoverData!!.average = average
        mHoverData!!.bgUnitsText = unitsText
        mHoverData!!.time = time
        mHoverData!!.displayColor = displayColor
        invalidate()
    }

    fun setGraphOffsetTop(graphOffsetTop: Float) {
        this.graphOffsetTop = graphOffsetTop
    }

    fun setGraphOffsetBottom(graphOffsetBottom: Float) {
        this.graphOffsetBottom = graphOffsetBottom
    }

    fun setRenderTimeframe(renderTimeframe: Boolean) {
        this.renderTimeframe = renderTimeframe
    }

    fun setRenderScanText(renderScanText: Boolean) {
        this.renderScanText = renderScanText
    }

    class HoverData {
        var displayColor = 0
        var xPosition = 0f
        /**
         * "0.0" keeps a fresh cursor from showing a value until updateScanData supplies one.
         */
        var average: String? = "0.0"
        var bgUnitsText = ""
        var time = ""
        override fun toString(): String {
            return "xPosition: $xPosition\nAverageGlucose:$average\nbgUnitsText: $bgUnitsText\ntime: $time"
        }

        fun setEmptyDataForPosition(xPosition: Float) {
            this.xPosition = xPosition
            average = "0.0"
            bgUnitsText = ""
            time = ""
        }
    }

    private val userLocaleNumberFormat = InputUtility.createNumberFormat(1)

    init {
        init()
    }
}
