/*
 * A horizontal gauge that draws a rounded track, a green segment for a target range and a coloured
 * circle marking one value, all on a scale from zero to MAX_VALUE, with text labels placed under
 * and over them. The start X, width and middle Y of the track are taken from the inflated drawing
 * area each time layout runs. The two inner classes read that shared geometry to turn values into
 * x positions. The circle colour is chosen against the range in force when setValue runs and is
 * not recomputed by setTargetRange, so the range should be set first.
 */
package com.garvelin.mids.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.mids.R

class RangeProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Only shown as the left label; every position is computed as a fraction of MAX_VALUE measured
     * from the track start, so the scale always begins at zero.
     */
    var MIN_VALUE = 0
        private set
    /**
     * Right end of the scale; values and range ends above it are clamped to it.
     */
    val MAX_VALUE = 200
    private val mBackgroundPaint = Paint()
    private val mRangePaint = Paint()
    private val mLineHeight: Int
    private val mLineOffset: Int
    private var mStartX: Float = 0f
    private var mEndX: Float = 0f
    private var mMiddleY: Float = 0f
    private var mDrawAreaWidth: Float = 0f
    private var mDrawAreaHeight: Float = 0f
    private var mTargetRange: TargetRange = TargetRange(0, 0)
    private val mCircleIndicator: CircleIndicator
    private lateinit var averageFbgText: GarvelinTextView
    private lateinit var minValueText: GarvelinTextView
    private lateinit var maxValueText: GarvelinTextView
    private lateinit var rangeStartText: GarvelinTextView
    private lateinit var rangeEndText: GarvelinTextView
    private lateinit var topValueLayout: LinearLayout
    private lateinit var drawingArea: FrameLayout

    init {
        mLineHeight = resources.getDimensionPixelSize(R.dimen.mids_range_progress_view_height)
        mLineOffset = resources.getDimensionPixelSize(R.dimen.mids_range_progress_view_offset)
        mCircleIndicator = CircleIndicator(context)
        // LinearLayout skips onDraw by default, so without this the track, range and circle would
        // not be drawn.
        setWillNotDraw(false)
        mBackgroundPaint.color = ContextCompat.getColor(context, R.color.borderPrimary)
        mBackgroundPaint.strokeWidth = mLineHeight.toFloat()
        mBackgroundPaint.isAntiAlias = true
        mBackgroundPaint.strokeCap = Paint.Cap.ROUND
        mRangePaint.color = ContextCompat.getColor(context, R.color.mids_range_light_green)
        mRangePaint.strokeWidth = mLineHeight.toFloat()
        mRangePaint.isAntiAlias = true
        mRangePaint.strokeCap = Paint.Cap.ROUND

        // The children must be attached before the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.range_progress_view, this, true)

        averageFbgText = findViewById(R.id.averageFbgText)
        minValueText = findViewById(R.id.minValueText)
        maxValueText = findViewById(R.id.maxValueText)
        rangeStartText = findViewById(R.id.rangeStartText)
        rangeEndText = findViewById(R.id.rangeEndText)
        topValueLayout = findViewById(R.id.topValueLayout)
        drawingArea = findViewById(R.id.drawingArea)

        // Recompute the drawing geometry whenever the drawing area is laid out
        drawingArea.viewTreeObserver.addOnGlobalLayoutListener {
            // The listener is never removed, so it runs on every layout pass; the labels are
            // positioned here because their widths are only known after layout.
            mStartX = drawingArea.left.toFloat()
            mEndX = drawingArea.right.toFloat()
            mDrawAreaHeight = drawingArea.height.toFloat()
            mDrawAreaWidth = drawingArea.width.toFloat()
            mMiddleY = drawingArea.y + mDrawAreaHeight / 2
            updateValueViews()
            updateValueLayout()
            invalidate()
        }

    }

    private fun updateValueLayout() {
        // Centres the top label over the circle, then keeps it between mLineOffset and width minus
        // mLineOffset. Example: width 500, offset 20, label width 100, circle at 460 gives 410,
        // and 510 exceeds 480, so it becomes 380.
        var pos = mCircleIndicator.getCenter() - topValueLayout.width / 2
        if (pos + topValueLayout.width > width - mLineOffset) {
            pos = (width - mLineOffset - topValueLayout.width).toFloat()
        } else if (pos < mLineOffset) {
            pos = mLineOffset.toFloat()
        }
        topValueLayout.x = pos
    }

    private fun updateValueViews() {
        minValueText.text = MIN_VALUE.toString()
        maxValueText.text = context.getString(R.string.value_plus, MAX_VALUE)
        rangeStartText.text = mTargetRange.startOfRange.toString()
        rangeEndText.text = mTargetRange.endOfRange.toString()

        // Each label is centred on its point and shifted left by mLineOffset, except the range end
        // label, which is shifted right, so the two range labels sit twice the offset further
        // apart.
        minValueText.x = mStartX - minValueText.width / 2 - mLineOffset
        maxValueText.x = (mStartX + mDrawAreaWidth) - maxValueText.width / 2.0f - mLineOffset
        rangeStartText.x = mTargetRange.startPosition - rangeStartText.width / 2.0f - mLineOffset
        rangeEndText.x = mTargetRange.endPosition - rangeEndText.width / 2.0f + mLineOffset
    }

    /**
     * Drawing order puts the range over the track and the circle over both.
     */
    override fun onDraw(canvas: Canvas) {
        canvas.drawLine(mStartX, mMiddleY, mEndX, mMiddleY, mBackgroundPaint)
        mTargetRange.draw(canvas)
        mCircleIndicator.draw(canvas)
        super.onDraw(canvas)
    }

    fun setTargetRange(startOfRange: Int, endOfRange: Int) {
        mTargetRange = TargetRange(startOfRange, endOfRange)
        updateValueViews()
        updateValueLayout()
        invalidate()
    }

    fun setValue(value: Int) {
        averageFbgText.text = String.format("%d %s", value, context.getString(R.string.mg_dl))
        // Only values above MAX_VALUE are clamped; negative values pass through and place the
        // circle left of the track start.
        mCircleIndicator.update(if (value > MAX_VALUE) MAX_VALUE.toFloat() else value.toFloat(), mTargetRange)
        updateValueLayout()
        invalidate()
    }

    /**
     * The positions are getters, so they follow each geometry update from the layout listener
     * without rebuilding the range.
     */
    private inner class TargetRange(var startOfRange: Int, var endOfRange: Int) {

        /**
         * Example: start 16, width 400, endOfRange 140 gives 16 + 0.7 × 400 = 296.
         */
        val endPosition: Float
            get() = mStartX + endOfRange.toFloat() / MAX_VALUE * mDrawAreaWidth

        val startPosition: Float
            get() = mStartX + startOfRange.toFloat() / MAX_VALUE * mDrawAreaWidth

        fun draw(canvas: Canvas) {

            canvas.drawLine(startPosition, mMiddleY, endPosition, mMiddleY, mRangePaint)
        }

        /**
         * Ends above MAX_VALUE are clamped; a start greater than the end is kept as given.
         */
        init {
            if (startOfRange > MAX_VALUE) {
                this.startOfRange = MAX_VALUE
            }
            if (endOfRange > MAX_VALUE) {
                this.endOfRange = MAX_VALUE
            }
        }
    }

    private inner class CircleIndicator(val context: Context) {

        val mOuterCircleSize: Int
        val mInnerCircleSize: Int
        private var mValue: Float = 0f
        private val mOuterCirclePaint = Paint()
        private val mInnerCirclePaint = Paint()

        init {
            mOuterCircleSize = context.resources.getDimensionPixelSize(R.dimen.mids_range_progress_outer_cirlce_size)
            mInnerCircleSize = context.resources.getDimensionPixelSize(R.dimen.mids_range_progress_inner_cirlce_size)

            mOuterCirclePaint.isAntiAlias = true
            mInnerCirclePaint.color = ContextCompat.getColor(context, R.color.surfaceBackgroundPrimary)
            mInnerCirclePaint.isAntiAlias = true
        }

        /**
         * Uses the same mapping as TargetRange, so a value equal to a range end lands exactly on
         * that end of the segment.
         */
        fun getCenter(): Float {
            val progress = mValue / MAX_VALUE
            val progressWidth = mDrawAreaWidth * progress
            return mStartX + progressWidth
        }

        fun draw(canvas: Canvas) {
            val center = getCenter()
            // The inner circle is filled with the surface colour over the outer one, leaving a
            // coloured ring that is (outer − inner) / 2 pixels wide.
            canvas.drawCircle(center, mMiddleY, (mOuterCircleSize / 2).toFloat(), mOuterCirclePaint)
            canvas.drawCircle(center, mMiddleY, (mInnerCircleSize / 2).toFloat(), mInnerCirclePaint)
        }

        fun update(value: Float, range: TargetRange) {
            val color: Int
            // Both range ends count as in range. Example: for range 70 to 130, the value 130 is
            // green, 131 is orange and 69 takes the negative colour.
            if (value < range.startOfRange) {
                color = ContextCompat.getColor(context, R.color.negativeOnSurface)
            } else if (value > range.endOfRange) {
                color = ContextCompat.getColor(context, R.color.mids_above_range_circle_orange)
            } else {
                color = ContextCompat.getColor(context, R.color.mids_in_range_circle_green)
            }
            mOuterCirclePaint.color = color
            mValue = value
        }
    }
}
