/*
 * Draws a small glucose range chart next to text labels, inside a RelativeLayout that inflates its
 * own layout. A global layout listener copies the drawing area's bounds and centre into fields.
 * setDoseAdjustmentRange sets the label text, the paint colour and the cap shape. onDraw reads
 * those fields to draw a gray horizontal tick, a coloured vertical bar and the chosen cap. The
 * companion targetRangeMin and targetRangeMax values decide the colour and cap, so they must be
 * set before setDoseAdjustmentRange is called.
 */
package com.garvelin.mids.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R
import com.garvelin.mids.gkmodel.GKTreatmentPlan

/**
 * @property targetRangeMin the minimum of the target range.
 * @property targetRangeMax the maximum of the target range.
 */
class TreatmentPlanRangeView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0, defStyleRes: Int = 0
) : RelativeLayout(context, attrs, defStyle, defStyleRes) {

    /**
     * Sizes are in dp and become pixels only at draw time through dpToPx, so the chart keeps the
     * same physical size on every screen density.
     */
    private val LINE_WIDTH = 2f
    private val LINE_HEIGHT = 40f
    private val CIRCLE_RADIUS = 5f
    private val TRIANGLE_HEIGHT = 8f
    private val TRIANGLE_WIDTH = 10f
    private val HORIZONTAL_LINE_LENGTH = 40f
    private val HORIZONTAL_LINE_WIDTH = 1f
    /**
     * Scales dp to pixels: at a density of 2.0, the 40dp bar is drawn 80px tall.
     */
    private val mPixelDensity: Float = this.resources.displayMetrics.density

    /**
     * Paint used to draw the bar chart.
     */
    private val mColorPaint = android.graphics.Paint()

    /**
     * Paint used to draw the horizontal line.
     */
    private var mGrayPaint: android.graphics.Paint = android.graphics.Paint()

    /**
     * Path used to draw the top triangle.
     */
    private var mPath: Path = Path()

    private val drawingArea: FrameLayout
    private val doseAdjustment: GarvelinTextView
    private val minAvgGlucose: GarvelinTextView
    private val maxAvgGlucose: GarvelinTextView

    /**
     * LOW puts a circle at the bar's bottom end, HIGH puts one at its top end, BOTH puts one at
     * each end, and HIGH_TRIANGLE draws an upward triangle on the top end.
     */
    private enum class ChartCap {
        LOW_CIRICLE, HIGH_CIRICLE, BOTH_CIRICLE, HIGH_TRIANGLE
    }

    /**
     * Stays LOW_CIRICLE, or keeps its last value, whenever none of the range branches in
     * setDoseAdjustmentRange matches.
     */
    private var mChartCap = ChartCap.LOW_CIRICLE

    /**
     * These hold the drawing area's bounds and centre, and stay 0 until the first layout pass.
     * Before that pass, onDraw draws everything around the origin.
     */
    private var mStartX = 0f
    private var mEndX = 0f
    private var mStartY = 0f
    private var mEndY = 0f
    private var mMidX = 0f
    private var mMidY = 0f

    /**
     * Target range bounds shared by all instances of this view.
     */
    companion object {
        /**
         * Both bounds start at 0. With these defaults, any non-negative minAverage meets
         * minAverage >= targetRangeMax, so every view takes the HIGH branch.
         */
        var targetRangeMin: Int = 0
        var targetRangeMax: Int = 0
    }

    init {
        // ViewGroups skip onDraw by default, so without this line the chart would never be drawn.
        setWillNotDraw(false)
        LayoutInflater.from(context).inflate(R.layout.treatment_plan_range, this, true)

        drawingArea = findViewById(R.id.drawing_area)
        doseAdjustment = findViewById(R.id.dose_adjustment)
        minAvgGlucose = findViewById(R.id.min_avg_glucose)
        maxAvgGlucose = findViewById(R.id.max_avg_glucose)

        // The listener is never removed, so it runs after every layout pass and keeps the centre
        // current. For example, a top of 0 and a bottom of 100 give mMidY 50.
        drawingArea.viewTreeObserver.addOnGlobalLayoutListener {
            mStartX = drawingArea.left.toFloat()
            mEndX = drawingArea.right.toFloat()
            mStartY = drawingArea.top.toFloat()
            mEndY = drawingArea.bottom.toFloat()
            mMidX = (mEndX + mStartX) / 2
            mMidY = (mEndY + mStartY) / 2
        }

        mColorPaint.isAntiAlias = true
        mGrayPaint.isAntiAlias = true
        mGrayPaint.color = ContextCompat.getColor(context, R.color.mids_chart_line_gray)
        mColorPaint.style = android.graphics.Paint.Style.FILL

    }

    /**
     * The tick starts at the bar's right edge and runs 40dp long and 1dp thick, with its lower
     * edge on mMidY. The bar is 2dp wide and 40dp tall, centred on mMidY. These shapes sit under
     * any child views, because a ViewGroup draws its children after onDraw.
     */
    override fun onDraw(canvas: Canvas) {
        //HORIZONTAL_LINE
        canvas.drawRect(mStartX + dpToPx(LINE_WIDTH), mMidY, mStartX + dpToPx(
            LINE_WIDTH + HORIZONTAL_LINE_LENGTH
        ), mMidY - dpToPx(HORIZONTAL_LINE_WIDTH), mGrayPaint)
        //VERTICAL_BAR
        canvas.drawRect(
            mStartX,
            mMidY - dpToPx(LINE_HEIGHT / 2),
            mStartX + dpToPx(LINE_WIDTH),
            mMidY + dpToPx(LINE_HEIGHT / 2),
            mColorPaint
        )
        //CAP
        when (mChartCap) {
            ChartCap.LOW_CIRICLE -> {
                canvas.drawCircle(
                    mStartX + dpToPx(LINE_WIDTH / 2),
                    mMidY + dpToPx(LINE_HEIGHT / 2),
                    dpToPx(CIRCLE_RADIUS),
                    mColorPaint
                )
            }
            ChartCap.HIGH_CIRICLE -> {
                canvas.drawCircle(
                    mStartX + dpToPx(LINE_WIDTH / 2),
                    mMidY - dpToPx(LINE_HEIGHT / 2),
                    dpToPx(CIRCLE_RADIUS),
                    mColorPaint
                )
            }
            ChartCap.BOTH_CIRICLE -> {
                canvas.drawCircle(
                    mStartX + dpToPx(LINE_WIDTH / 2),
                    mMidY + dpToPx(LINE_HEIGHT / 2),
                    dpToPx(CIRCLE_RADIUS),
                    mColorPaint
                )
                canvas.drawCircle(
                    mStartX + dpToPx(LINE_WIDTH / 2),
                    mMidY - dpToPx(LINE_HEIGHT / 2),
                    dpToPx(CIRCLE_RADIUS),
                    mColorPaint
                )
            }
            // With a 2dp bar, the base runs from mStartX-4dp to mStartX+6dp, 10dp wide and centred
            // on the bar. The base sits at mMidY-16dp and the apex at mMidY-24dp, so the triangle
            // is 8dp tall and centred on the bar's top end at mMidY-20dp.
            ChartCap.HIGH_TRIANGLE -> {
                // The path is reset before each draw so that points from earlier frames don't
                // build up in it.
                mPath.reset()
                mPath.moveTo(
                    mStartX - dpToPx(TRIANGLE_WIDTH / 2 - LINE_WIDTH / 2),
                    mMidY - dpToPx(LINE_HEIGHT / 2 - TRIANGLE_HEIGHT / 2)
                )
                mPath.lineTo(
                    mStartX + dpToPx(TRIANGLE_WIDTH / 2 + LINE_WIDTH / 2),
                    mMidY - dpToPx(LINE_HEIGHT / 2 - TRIANGLE_HEIGHT / 2)
                )
                mPath.lineTo(
                    mStartX + dpToPx(LINE_WIDTH / 2),
                    mMidY - dpToPx(LINE_HEIGHT / 2 + TRIANGLE_HEIGHT / 2)
                )
                canvas.drawPath(mPath, mColorPaint)
            }
        }
        super.onDraw(canvas)
    }

    /**
     * The averages are shown after integer division by 100, so 18050 is displayed as "180". If an
     * average lies strictly inside the target range without matching both bounds, the colour, the
     * cap and the average labels are all left unchanged.
     */
    fun setDoseAdjustmentRange(
        dose: Int,
        minAverage: Int,
        maxAverage: Int,
        insulinCorrection: GKTreatmentPlan.InsulinCorrection
    ) {
        when (insulinCorrection) {
            GKTreatmentPlan.InsulinCorrection.DECREASE -> {
                doseAdjustment.text = context.getString(R.string.mids_decrease_dose,
                    dose.toString()
                )
            }
            GKTreatmentPlan.InsulinCorrection.INCREASE -> {
                doseAdjustment.text = context.getString(R.string.mids_increase_dose,
                    dose.toString()
                )
            }
            GKTreatmentPlan.InsulinCorrection.KEEP_SAME -> {
                doseAdjustment.text = context.getString(R.string.mids_keep_dose)
                // Only KEEP_SAME changes the text colour. The other cases change the text alone.
                doseAdjustment.setTextColor(ContextCompat.getColor(context, R.color.onSurfaceSecondary))
            }
            else -> {}
        }

        if (minAverage >= targetRangeMax) {
            //HIGH
            mColorPaint.color = ContextCompat.getColor(context, R.color.mids_above_range_orange)
            // A maxAverage of 0 counts as having no upper value: no max label is set, and the bar
            // is capped with the open-ended triangle.
            if (maxAverage != 0) {
                maxAvgGlucose.text = (maxAverage / 100).toString()
                mChartCap = ChartCap.HIGH_CIRICLE
            } else {
                mChartCap = ChartCap.HIGH_TRIANGLE
            }
            minAvgGlucose.visibility = View.INVISIBLE
        } else if (maxAverage <= targetRangeMin) {
            //LOW
            mColorPaint.color = ContextCompat.getColor(context, R.color.mids_below_range_red)
            mChartCap = ChartCap.LOW_CIRICLE
            minAvgGlucose.text = (minAverage / 100).toString()
            maxAvgGlucose.visibility = View.INVISIBLE
        } else if (minAverage == targetRangeMin && maxAverage == targetRangeMax) {
            //WHOLE_RANGE
            mColorPaint.color = ContextCompat.getColor(context, R.color.mids_in_range_green)
            mChartCap = ChartCap.BOTH_CIRICLE
            minAvgGlucose.text = (minAverage / 100).toString()
            maxAvgGlucose.text = (maxAverage / 100).toString()
        }
    }

    /**
     * At a density of 3.0, the 5dp circle radius becomes 15px.
     */
    private fun dpToPx(dps: Float): Float {
        return dps * mPixelDensity
    }
}
