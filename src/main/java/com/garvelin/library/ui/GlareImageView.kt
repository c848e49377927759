/*
 * Stacks a content image under a glare image in a frame and, once started, sweeps the glare
 * diagonally across the content. The caller passes a coroutine scope to animate, and that scope
 * owns the loop, which runs until the scope is cancelled. Each pass builds a new one-second
 * translation, and the glare view is visible only while that translation runs.
 */
package com.garvelin.library.ui

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout
import android.widget.ImageView
import com.garvelin.library.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class GlareImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * This is the pause between the starts of two sweeps. Each sweep lasts 1,000 ms, so one
         * sweep ends before the next begins.
         */
        private const val ANIMATION_DELAY = 2_000L
    }

    /**
     * It is public so that callers can set the content drawable and scale type.
     */
    val imageView = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }

    private val glareView = ImageView(context).apply {
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        setImageResource(R.drawable.anim_glare)
        visibility = GONE
    }

    /**
     * The glare view is added second so that it draws on top of the image.
     */
    init {
        addView(imageView)
        addView(glareView)
    }

    /**
     * Sizes are read again on every pass, so sizes from after layout are used. Before layout they
     * are zero, and the translation then goes from 0 to 0.
     */
    fun animate(scope: CoroutineScope) {
        scope.launch {
            while (true) {
                // The glare starts one glare size past the top-left corner and ends one glare size
                // past the bottom-right corner, so it starts and ends wholly outside the image.
                // For example, a 100x100 image with a 100x100 glare moves from (-100,-100) to
                // (200,200).
                val glareAnimation = TranslateAnimation(
                    -glareView.width.toFloat(),
                    imageView.width + glareView.width.toFloat(),
                    -glareView.height.toFloat(),
                    imageView.height + glareView.height.toFloat()
                ).apply {
                    duration = 1_000
                    fillAfter = false
                    interpolator = AccelerateDecelerateInterpolator()
                    setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(animation: Animation?) {
                            glareView.visibility = GONE
                        }

                        override fun onAnimationRepeat(animation: Animation?) {}
                        override fun onAnimationStart(animation: Animation?) {
                            glareView.visibility = VISIBLE
                        }
                    })
                }

                // If the glare view already has an animation, this call replaces it.
                glareView.startAnimation(glareAnimation)

                // The delay suspends the coroutine, and this is where cancelling the scope stops
                // the loop.
                delay(ANIMATION_DELAY)
            }
        }
    }
}
