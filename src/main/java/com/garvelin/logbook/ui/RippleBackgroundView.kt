/*
 * Draws expanding, fading circles centred behind this layout's children. Each start() adds a
 * ripple and reschedules itself every 700 ms on the handler. Each ripple runs its own two-second
 * animator that invalidates the view and removes the ripple from the shared list when done.
 * onLayout sizes the circles from the view and its first child.
 */
package com.garvelin.logbook.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Handler
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.garvelin.logbook.R
import kotlin.math.max
import kotlin.math.min

class RippleBackgroundView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
    // region: Properties
    companion object {
        /**
         * With a new ripple every 700 ms, up to three overlap at once.
         */
        const val RIPPLE_DURATION = 2000L
        const val RIPPLE_FREQUENCY = 700L
    }

    // region: Members
    private val ripplePaint = Paint()
    private val ripples = ArrayList<Ripple>()
    private val rippleHandler = Handler()
    private var rippleStartRadius: Float = 0.0f
    private var rippleMaxRadius: Float = 0.0f
    private val rippleHandlerRunnable = Runnable { addRipple() }
    // endregion

    init {
        ripplePaint.color = ContextCompat.getColor(context, R.color.actionPrimary)
        ripplePaint.isAntiAlias = true
        // FrameLayout skips onDraw by default, so without this no ripple would appear.
        setWillNotDraw(false)
    }

    // region: Ripple sub-class
    inner class Ripple {
        var progress: Float = 0.0f
            set(value) {
                field = value
                invalidate()
            }

        init {
            ValueAnimator.ofFloat(0.0f, 1.0f).apply {
                duration = RIPPLE_DURATION
                addUpdateListener {
                    progress = it.animatedValue as Float
                    // The final animator update lands exactly on 1.0, so the ripple removes itself
                    // then.
                    if (progress == 1.0f) {
                        removeRipple(this@Ripple)
                    }
                }
                start()
            }
        }

        /**
         * Fades linearly, e.g. progress 0.5 gives 255 - 127 = 128.
         */
        private fun getAlpha() = (255 - (255 * progress).toInt())

        /**
         * Start radius 40, max 100, progress 0.5 gives 70.
         */
        private fun getRadius() =
            rippleStartRadius + progress * (rippleMaxRadius - rippleStartRadius)

        fun draw(canvas: Canvas) {
            ripplePaint.alpha = getAlpha()
            canvas.drawCircle(
                width / 2.0f, height / 2.0f,
                getRadius(), ripplePaint
            )
        }
    }
    // endregion

    private fun addRipple() {
        ripples.add(Ripple())

        rippleHandler.postDelayed(rippleHandlerRunnable, RIPPLE_FREQUENCY)
    }

    private fun removeRipple(ripple: Ripple) {
        ripples.remove(ripple)
    }

    private fun updateRadius() {
        // Half the smaller side keeps circles inside the view.
        rippleMaxRadius = min(width, height) / 2.0f

        if (childCount > 0) {
            val bubbleView = getChildAt(0)
            // Ripples begin at the first child's edge; with no child the start stays 0.
            rippleStartRadius = max(bubbleView.width, bubbleView.height) / 2.0f
        }
    }

    override fun onDraw(canvas: Canvas) {
        ripples.forEach {
            it.draw(canvas)
        }

        // Ripples are painted first so children appear on top.
        super.onDraw(canvas)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        updateRadius()
    }

    fun setColor(color: Int) {
        // Takes a colour resource id; every ripple shares this paint.
        ripplePaint.color = ContextCompat.getColor(context, color)
    }

    fun start() {
        // Stopping first prevents a second self-posting chain.
        stop()
        addRipple()
    }

    fun stop() {
        ripples.clear()
        rippleHandler.removeCallbacks(rippleHandlerRunnable)
    }
}
