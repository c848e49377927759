/*
 * Draws a row of equal-width segments, one per step, with the first currentStep segments enabled
 * and the rest disabled. Both values can come from XML attributes or from the setters; setMaxSteps
 * rebuilds the segments, while setCurrentStep only toggles the enabled state across the existing
 * list.
 */
package com.garvelin.ui.views.goals

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout

import com.garvelin.ui.R

class StepperView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Holds the segments in the order they were added, kept in step with the child views by
     * clearChildren and setupViews.
     */
    private val views = mutableListOf<View>()
    private var maxSteps = 0
    private var currentStep = 0

    init {
        orientation = HORIZONTAL
        // maxSteps is applied before currentStep, so the step from XML marks segments that already
        // exist; recycle runs in finally even if reading throws.
        val arr = context.obtainStyledAttributes(attrs, R.styleable.StepperView)
        try {
            if (arr.hasValue(R.styleable.StepperView_maxSteps)) {
                val maxSteps = arr.getInt(R.styleable.StepperView_maxSteps, 0)
                setMaxSteps(maxSteps)
            }
            if (arr.hasValue(R.styleable.StepperView_currentStep)) {
                val currentStep = arr.getInt(R.styleable.StepperView_currentStep, 0)
                setCurrentStep(currentStep)

            }
        } finally {
            arr.recycle()
        }
    }

    private fun clearChildren() {
        removeAllViews()
        views.clear()
    }

    private fun setupViews(maxSteps: Int) {
        clearChildren()
        for (i in 0 until maxSteps) {
            val v = View(context)
            // Added before its layout params are read, because addView gives it LinearLayout
            // params, and that makes the cast below work.
            addView(v)
            views.add(v)
            v.background = v.context.getDrawable(R.drawable.stepper_background)
            val params = v.layoutParams as LinearLayout.LayoutParams

            // Only the gaps between segments get a margin, so four segments have three gaps.
            val leftMargin = when (i) {
                0 -> 0
                else -> v.context.resources.getDimension(R.dimen.spacing_margin).toInt()
            }
            with(params) {
                height = v.context.resources.getDimension(R.dimen.stepper_height).toInt()
                // Zero width with weight 1 splits the row's width equally across all segments.
                width = 0
                setMargins(leftMargin, 0, 0, 0)
                weight = 1F
            }
            v.layoutParams = params
        }
    }

    private fun updateViews(currentStep: Int) {
        // Steps count from 1: with currentStep 2 and four segments, indexes 0 and 1 are enabled
        // and 2 and 3 disabled; 0 or less enables none, and a value past the count enables all.
        views.forEachIndexed { index, v -> v.isEnabled = (index + 1) <= currentStep }
    }

    /**
     * The value is stored as given, with no bound to maxSteps, so a later setMaxSteps can still
     * use it.
     */
    fun setCurrentStep(value: Int) {
        currentStep = value
        updateViews(value)
    }

    /**
     * Rebuilds every segment and reapplies the stored currentStep to the new segments.
     */
    fun setMaxSteps(value: Int) {
        maxSteps = value
        setupViews(value)
        updateViews(currentStep)
    }

    fun getCurrentStep(): Int {
        return currentStep
    }

    fun getMaxSteps(): Int {
        return maxSteps
    }
}
