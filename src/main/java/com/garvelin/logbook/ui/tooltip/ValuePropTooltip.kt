/*
 * A tooltip that hides the standard body and shows a value-proposition view instead, built from
 * XML attributes under a wider arrow drawn in the surface background colour. Construction sets the
 * arrow size, adds the content and caches the body's layout params. It then places the arrow and
 * applies margins for an arrow above the body. translateToFocalPoint moves the tooltip above the
 * focal point when the arrow is at the bottom, switches to bottom-arrow margins, and always
 * stretches it to screen width. Companion helpers derive a focal point from a view id.
 */
package com.garvelin.logbook.ui.tooltip

import android.app.Activity
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import com.garvelin.library.R
import com.garvelin.library.ui.tooltip.MaterialTooltip
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.logbook.ui.ValuePropView

class ValuePropTooltip @JvmOverloads
constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    val defStyleAttr: Int = 0
) : MaterialTooltip(context, attrs, defStyleAttr) {

    // This is a negative margin in pixels on the arrow's side that touches the body, so the arrow
    // and body overlap by 3 px.
    private val ARROW_MARGIN = -3

    init {
        tooltipBody.setVisibility(GONE)
        customViewContainer.setVisibility(VISIBLE)
        // These override the inherited arrow sizes before anything positions the arrow, so later
        // maths such as ARROW_WIDTH / 2 uses 48 dp and 24 dp in pixels.
        ARROW_WIDTH = PixelUtility.dpToPixels(resources, 48)
        ARROW_HEIGHT = PixelUtility.dpToPixels(resources, 24)
        ARROW_HIDDEN_MARGIN = PixelUtility.dpToPixels(resources, 0)
        mArrowView.setColor(R.color.surfaceBackgroundPrimary)
        mArrowView.setValuePropTriangle(true)
        setUpView()
        // The params are read only after setUpView has filled the container, so they belong to the
        // container that now shows the content.
        bodyParams = customViewContainer.getLayoutParams() as RelativeLayout.LayoutParams
        setArrowRelativePosition()
        setTopArrowMargins()
    }

    // With the arrow at the bottom, the overlap moves to the arrow's top edge and the body loses
    // its bottom margin.
    private fun setForBottomView() {
        var params =
            customViewContainer.getLayoutParams() as MarginLayoutParams
        params.bottomMargin = 0
        customViewContainer.setLayoutParams(params)

        params = mArrowView.getLayoutParams() as MarginLayoutParams
        params.topMargin = ARROW_MARGIN
        params.bottomMargin = 0
        mArrowView.setLayoutParams(params)
    }

    private fun setTopArrowMargins() {
        val params = mArrowView.layoutParams as MarginLayoutParams
        params.topMargin = 0
        params.bottomMargin = ARROW_MARGIN
        mArrowView.setLayoutParams(params)
    }

    // A view built in code has no attrs, so it gets no content and the container stays empty.
    private fun setUpView() {
        if(attrs !=null) {
            val typedArray = context.obtainStyledAttributes(attrs, R.styleable.ValuePropTooltip)
            val titleResId: Int
            val descriptionResId: Int
            val imageResId: Int
            try {
                // A missing attribute gives resource id 0, which is passed to the builder
                // unchanged.
                titleResId =
                    if (typedArray.hasValue(R.styleable.ValuePropTooltip_title)) typedArray.getResourceId(R.styleable.ValuePropTooltip_title, 0)
                    else 0
                descriptionResId =
                    if (typedArray.hasValue(R.styleable.ValuePropTooltip_description)) typedArray.getResourceId(
                        R.styleable.ValuePropTooltip_description,
                        0
                    )
                    else 0
                imageResId = if (typedArray.hasValue(R.styleable.ValuePropTooltip_image)) typedArray.getResourceId(
                    R.styleable.ValuePropTooltip_image,
                    0
                ) else 0
            }
            finally {
                // Recycling in finally frees the typed array even if reading an attribute throws.
                typedArray.recycle()
            }
            val valuePropView = ValuePropView(context)
            valuePropView.setBuilder(
                ValuePropView.Builder(context)
                    .title(titleResId)
                    .description(descriptionResId)
                    .image(imageResId) // 3 = Gravity.LEFT
                    .textGravity(3)
            )
            // Index 0 puts the content first in the container, ahead of any children it already
            // has.
            customViewContainer.addView(valuePropView, 0)
        }
    }

    // Only the three bottom-arrow cases move the view. Every case sets the width to screenWidth.
    override fun translateToFocalPoint(focalX: Float, focalY: Float) {
        val params = layoutParams
        val arrowLP = mArrowView.layoutParams as RelativeLayout.LayoutParams
        val arrowLeftMargin = arrowLP.leftMargin
        val arrowRightMargin = arrowLP.rightMargin

        when (mArrow) {
            Arrow.BOTTOM_LEFT -> {
                // Setting y to focalY minus the height puts the tooltip's bottom edge, where the
                // arrow is, on the focal point.
                y = focalY - this.height
                // With focalX 200, left margin 16 and ARROW_WIDTH 96 px, x is 200 - 16 - 48 = 136.
                mArrowView.x = focalX - arrowLeftMargin - ARROW_WIDTH / 2
                setForBottomView()
            }

            Arrow.BOTTOM_RIGHT -> {
                y = focalY - this.height
                // For example, with focalX 300, right margin 20 and left margin 16, the arrow's x
                // is 300 - 20 + 16 = 296.
                mArrowView.x = focalX - arrowRightMargin + arrowLeftMargin
                setForBottomView()
            }

            Arrow.BOTTOM -> {
                y = focalY - this.height
                // For a centred bottom arrow, only the vertical position and margins change. The
                // arrow keeps its x.
                setForBottomView()
            }
            else -> {}
        }
        params.width = screenWidth
    }

    companion object {
        @JvmStatic
        fun getPositionForView(activity: Activity, resId: Int): PointF {
            return PointF(getXForView(activity, resId),getYForView(activity, resId))
        }

        @JvmStatic
        fun getXForView(activity: Activity, resId: Int): Float {
            // This gives the horizontal centre within the parent. For example, left 100 and right
            // 300 give 100 + 200 / 2 = 200.
            val left = activity.findViewById<View>(resId).left
            return (left + (activity.findViewById<View>(resId).right - left) / 2).toFloat()
        }

        @JvmStatic
        fun getYForView(activity: Activity, resId: Int): Float {
            // The y value comes from the view's global visible rectangle, lifted 80 dp above its
            // top edge.
            val rect = Rect()
            activity.findViewById<View>(resId).getGlobalVisibleRect(rect)
            return rect.top.toFloat() - PixelUtility.dpToPixels(activity.resources, 80)
        }
    }

}
