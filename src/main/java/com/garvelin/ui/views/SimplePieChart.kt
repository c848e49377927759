/*
 * Draws a pie chart whose slices are sized in proportion to each item's value, and tracks which
 * slice lies under a fixed pointer angle as the pie turns. addItem adds to mData and mTotal, then
 * onDataChanged turns the values into whole-degree start and end angles and picks the current
 * item. A child PieView reads those angles and the shared paints to draw, and is placed and
 * pivoted in onSizeChanged. The pieRotation setter wraps the angle, rotates the child and
 * recomputes the current item; both the auto-center ObjectAnimator and the Scroller-driven tick go
 * through it. init must run before that setter, since the setter dereferences mPieView.
 */
package com.garvelin.ui.views

import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Scroller
import androidx.annotation.Keep
import com.garvelin.ui.R

class SimplePieChart : ViewGroup {
    private var mPieBounds = RectF()
    private var mPiePaint: Paint? = null
    private var mWhiteCenterPaint: Paint? = null
    private var mPieView: PieView? = null
    private var mHighlightStrength = 1.0f
    private var mPieRotation = 0
    private var mScroller: Scroller? = null
    private var mTotal = 0f
    private val mData = ArrayList<Item>()
    private var mAutoCenterInSlice = false
    private var mAutoCenterAnimator: ObjectAnimator? = null
    private var mCurrentItem = 0
    private var mCurrentItemAngle = 0
    private var mScrollAnimator: ValueAnimator? = null
    private var drawWhiteCenter = false


    /**
     * Only init runs here, so no attributes are read and drawWhiteCenter stays false.
     */
    constructor(context: Context?) : super(context) {
        init()
    }

    /**
     * Construct the PieChart using the given context and attributes.
     *
     * @param context The context to use
     * @param attrs The layout attributes to use
     */
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        mPieRotation = 0
        mAutoCenterInSlice = false
        // With a null context no attributes are read and the white center stays off.
        val a = context?.obtainStyledAttributes(attrs, R.styleable.SimplePieChart)
        if (a != null && a.hasValue(R.styleable.SimplePieChart_whiteCenter)) {
            drawWhiteCenter = a.getBoolean(R.styleable.SimplePieChart_whiteCenter, false)
        }
        a?.recycle()
        init()
    }

    var currentItem: Int
        get() = mCurrentItem
        set(currentItem) {
            // Going through the public property always asks for the pie to rotate so the chosen
            // slice is centered.
            setCurrentItem(currentItem, true)
        }
    var highlightStrength: Float
        get() = mHighlightStrength
        set(highlightStrength) {
            require(highlightStrength >= 0) { "highlight strength cannot be negative" }
            mHighlightStrength = highlightStrength
            invalidate()
        }

    /**
     * Get the current rotation of the pie in degrees. The rotation is measured from the + X
     * (horizontal) axis.
     *
     * @return The current rotation of the x-axis, in degrees.
     */
    /**
     * Explicitly set the rotation angle of the pie. This is normally handled by scrolling, but
     * can be manually set here if desired.
     *
     * @param rotation The number of degrees to set the x-axis, relative to the +X axis.
     */
    @set:Keep
    var pieRotation: Int
        get() = mPieRotation
        set(rotation) {
            @Suppress("NAME_SHADOWING") var rotation = rotation
            // Adding 360 before the second modulo turns negative remainders positive: -30 gives
            // 330, and 725 gives 5.
            rotation = (rotation % 360 + 360) % 360 // keep rotation within 0-359
            mPieRotation = rotation
            mPieView!!.rotateTo(mPieRotation.toFloat())
            calcCurrentItem()
        }

    /**
     * Update the selected data item based on the current pie rotation.
     */
    private fun calcCurrentItem() {
        // mCurrentItemAngle is the pointer's offset from +X; at 0 the pointer angle equals the
        // rotation, so a rotation of 100 selects the slice spanning 100.
        val pointerAngle = (mCurrentItemAngle + 360 + mPieRotation) % 360
        for (i in mData.indices) {
            val item = mData[i]
            // Both ends are inclusive, so on a shared boundary the earlier slice wins because of
            // the break: at 90 with slices 0–90 and 90–180, item 0 is chosen. If no slice matches,
            // as with an empty list, the current item is unchanged.
            if (item.mStartAngle <= pointerAngle && pointerAngle <= item.mEndAngle) {
                if (i != mCurrentItem) {
                    // Passing false keeps this from starting another centering animation while
                    // rotation is already being updated.
                    setCurrentItem(i, false)
                }
                break
            }
        }
    }

    /**
     * Smoothly rotate the pie so that the selected slice is centered in the pointer.
     */
    private fun centerOnCurrentItem() {
        // Needs a non-empty mData and a valid current index, or the lookup throws.
        val current: Item = mData[currentItem]
        var targetAngle = current.mStartAngle + (current.mEndAngle - current.mStartAngle) / 2
        targetAngle -= mCurrentItemAngle
        // Keeps the animation moving forward past 360 rather than sweeping backwards: from
        // rotation 350 to a target of 45, the target becomes 405 and the setter wraps 360–405 back
        // to 0–45.
        if (targetAngle < 90 && mPieRotation > 180) {
            targetAngle += 360
        }
        // With a single value, the animator starts from the current value read through the
        // pieRotation getter.
        mAutoCenterAnimator!!.setIntValues(targetAngle)
        mAutoCenterAnimator!!.setDuration(AUTOCENTER_ANIM_DURATION.toLong()).start()
    }

    private fun init() {
        // The whole chart starts on a software layer.
        setLayerToSW(this)
        mPiePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mPiePaint!!.style = Paint.Style.FILL
        mWhiteCenterPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mWhiteCenterPaint!!.color = Color.WHITE

        // The slices are drawn by a child view of this ViewGroup.
        mPieView = PieView(this.context)
        addView(mPieView)
        mPieView!!.rotateTo(mPieRotation.toFloat())

        // The rotation property is animated by name, so its setter is kept with @Keep.
        mAutoCenterAnimator = ObjectAnimator.ofInt(
            this,
            "PieRotation",
            0
        )
        mAutoCenterAnimator?.addListener(object : Animator.AnimatorListener {
            override fun onAnimationEnd(animation: Animator) {
                // Once centering finishes, the slice view goes back to a software layer.
                mPieView!!.decelerate()
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
            override fun onAnimationStart(animation: Animator) {}
        })
        // Setting the last argument to true turns on flywheel behaviour, so a new fling adds to
        // any speed still left from the previous one.
        mScroller = Scroller(this.context, null, true)
        mScrollAnimator = ValueAnimator.ofFloat(0.0f, 1.0f)
        // Each frame of this 0→1 animator advances the Scroller by one step.
        mScrollAnimator?.addUpdateListener { tickScrollAnimation() }
    }

    private fun isAnimationRunning(): Boolean {
        // Counts both a fling still in progress and a running auto-center animation.
        return !mScroller!!.isFinished || mAutoCenterAnimator!!.isRunning
    }

    private fun onDataChanged() {
        var lastComplete = 0
        for (item in mData) {
            item.mStartAngle = lastComplete
            // Each end is truncated to whole degrees: with a total of 7, a value of 1 ends at 51
            // and the next at 102.
            lastComplete = (lastComplete + item.mValue * 360 / mTotal).toInt()
            item.mEndAngle = lastComplete
        }
        if (!mData.isEmpty()) {
            // Forcing the last end to 360 closes any gap left by truncation.
            mData[mData.size - 1].mEndAngle = 360
        }
        calcCurrentItem()
        // Recomputing layout ends any scroll in progress, either by centering or by dropping the
        // layer back to software.
        onScrollFinished()
    }

    private fun onScrollFinished() {
        if (mAutoCenterInSlice) {
            centerOnCurrentItem()
        } else {
            mPieView!!.decelerate()
        }
    }

    private fun setLayerToHW(view: View) {
        if (!view.isInEditMode) {
            view.setLayerType(LAYER_TYPE_HARDWARE, null)
        }
    }

    private fun setLayerToSW(view: View) {
        if (!view.isInEditMode) {
            view.setLayerType(LAYER_TYPE_SOFTWARE, null)
        }
    }

    private fun stopScrolling() {
        mScroller!!.forceFinished(true)
        mAutoCenterAnimator!!.cancel()
        // onScrollFinished may start a new centering animation right after the old one was
        // cancelled.
        onScrollFinished()
    }

    private fun tickScrollAnimation() {
        if (!mScroller!!.isFinished) {
            mScroller!!.computeScrollOffset()
            // The Scroller's vertical position is used directly as the rotation in degrees.
            pieRotation = mScroller!!.currY
        } else {
            mScrollAnimator!!.cancel()
            onScrollFinished()
        }
    }

    /**
     * Add a new item to the chart.
     *
     * @param value The value for this slice.
     * @param color The color to use for this slice.
     * @return The index of the new item.
     */
    fun addItem(value: Float, color: Int): Int {
        val newItem = Item()
        newItem.mColor = color
        newItem.mValue = value
        mTotal += value
        mData.add(newItem)
        onDataChanged()
        // Every existing slice is rescaled, because each call recomputes all angles against the
        // new total.
        return mData.size - 1
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // the slices are drawn by PieView
    }

    /**
     * The child is placed in onSizeChanged, so this method does nothing.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val measureSpecHeight: Int
        val measureSpecWidth: Int
        // Despite the name, this is the minimum width including the padding.
        val widthWithoutPadding = paddingLeft + paddingRight + suggestedMinimumWidth
        measureSpecWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        // Height is capped at the chosen width plus vertical padding: with a 300×500 spec and
        // padding 10 on each side, the width is 300 and the height is min(500, 320) = 320. Only
        // the spec sizes are used; the spec modes are ignored.
        val heightWithoutPadding = (Math.max(
            widthWithoutPadding, measureSpecWidth
        )
                + paddingBottom + paddingTop)
        measureSpecHeight = View.MeasureSpec.getSize(heightMeasureSpec)
        setMeasuredDimension(
            Math.max(widthWithoutPadding, measureSpecWidth),
            Math.min(measureSpecHeight, heightWithoutPadding)
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val insetWidth = w - paddingLeft - paddingRight
        val insetHeight = h - paddingTop - paddingBottom
        // The pie is a square of the smaller inner dimension: at 300×320 with padding 10 on each
        // side, the inner area is 280×300, so the diameter is 280.
        val diameter = Math.min(insetWidth, insetHeight)
        mPieBounds = RectF(
            0.0f,
            0.0f,
            diameter.toFloat(),
            diameter.toFloat()
        )
        mPieBounds.offsetTo(paddingLeft.toFloat(), paddingTop.toFloat())
        mPieView!!.layout(
            mPieBounds.left.toInt(),
            mPieBounds.top.toInt(),
            mPieBounds.right.toInt(),
            mPieBounds.bottom.toInt()
        )
        // The pivot is set at the child's center so that rotation spins the pie about its middle.
        mPieView!!.setPivot(mPieBounds.width() / 2, mPieBounds.height() / 2)
        // Angles are recomputed and the current item picked again at the new size.
        onDataChanged()
    }

    /**
     * Remove all items from the chart.
     */
    fun removeAllItems() {
        // mCurrentItem is not reset here.
        mTotal = 0f
        mData.clear()
        this.invalidate()
    }

    private fun setCurrentItem(current: Int, scrollIntoView: Boolean) {
        mCurrentItem = current
        if (scrollIntoView) {
            centerOnCurrentItem()
        }
        this.invalidate()
    }

    /**
     * Angles are whole degrees from +X; the last item's end is set to 360.
     */
    private class Item {
        var mColor = 0
        var mEndAngle = 0
        var mStartAngle = 0
        var mValue = 0f
    }

    private inner class PieView(context: Context?) : View(context) {
        var mBounds: RectF? = null
        private val mPivot = PointF()
        /**
         * This sets View.rotation, so the canvas is turned when the view is drawn and the slices
         * themselves are not recomputed.
         */
        fun rotateTo(pieRotation: Float) {
            rotation = pieRotation
        }

        /**
         * A hardware layer while rotating; decelerate returns to a software layer.
         */
        fun accelerate() {
            setLayerToHW(this)
        }

        fun decelerate() {
            setLayerToSW(this)
        }

        fun setPivot(x: Float, y: Float) {
            // Indexed assignment on PointF stores x and y.
            mPivot[x] = y
            pivotX = x
            pivotY = y
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
            mBounds = RectF(0.0f, 0.0f, w.toFloat(), h.toFloat())
        }

        override fun onDraw(canvas: Canvas) {
            super.onDraw(canvas)

            // Draw the pie slices
            for (it in mData) {
                mPiePaint!!.color = it.mColor
                canvas.drawArc(
                    mBounds!!,
                    (360 - it.mEndAngle).toFloat(),
                    (it.mEndAngle - it.mStartAngle).toFloat(),
                    true,
                    mPiePaint!!
                )
                // The circle is drawn after every slice, so it always stays on top.
                if (drawWhiteCenter) {
                    canvas.drawCircle(
                        mBounds!!.centerX(),
                        mBounds!!.centerY(),
                        mBounds!!.width() / CENTER_DIVIDER,
                        mWhiteCenterPaint!!
                    )
                }
            }
        }
    }

    companion object {
        // duration for auto-centering animation
        const val AUTOCENTER_ANIM_DURATION = 250
        /**
         * The white circle's radius is the width divided by this: a 280-pixel pie gives a radius
         * of about 53.8.
         */
        const val CENTER_DIVIDER = 5.2f
    }
}
