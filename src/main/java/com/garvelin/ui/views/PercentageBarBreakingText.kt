/*
 * Lays out a label, a sublabel and a percentage text inside an inflated constraint layout. The
 * setters only change text. After every measure pass, onMeasure checks whether any of the three
 * texts wrapped. If one did, it rewrites the wrapper's constraints to re-anchor the sublabel
 * against the parent, with a 16 dp margin, and against the label.
 */
package com.garvelin.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.ContextCompat

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.library.utilities.PixelUtility
import com.garvelin.ui.R

class PercentageBarBreakingText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr) {

    private lateinit var labelText: GarvelinTextView
    private lateinit var percentageText: GarvelinTextView
    private lateinit var sublabelText: GarvelinTextView
    private lateinit var constraintLayoutWrapper: ConstraintLayout

    init {
        LayoutInflater.from(context).inflate(R.layout.view_percentage_bar_breaking_text, this, true)
        // The views are looked up right after inflation, so the lateinit fields are set before any
        // setter or onMeasure uses them.
        initializeViews()
    }

    private fun initializeViews() {
        labelText = findViewById(R.id.labelText) as GarvelinTextView
        sublabelText = findViewById(R.id.sublabelText) as GarvelinTextView
        percentageText = findViewById(R.id.percentageText) as GarvelinTextView
        constraintLayoutWrapper = findViewById(R.id.constraintLayoutWrapper) as ConstraintLayout
    }

    fun setLabelText(text: String) {
        labelText.text = text
    }

    fun setSublabelText(text: String) {
        sublabelText.text = text
    }

    fun setPercentageText(text: String) {
        percentageText.text = text
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val labelTextLayout = labelText.layout
        val sublabelTextLayout = sublabelText.layout
        val percentageTextLayout = percentageText.layout
        // For example, a label that wraps to two lines has lineCount 2, which triggers the change.
        // Nothing here restores the original constraints, so the re-anchored layout stays even if
        // the text later fits on one line.
        if (labelTextLayout.lineCount > 1 || sublabelTextLayout.lineCount > 1 || percentageTextLayout.lineCount > 1) {
            val constraintSet = ConstraintSet()
            constraintSet.clone(constraintLayoutWrapper)
            // The dp value is converted with PixelUtility because ConstraintSet margins are given
            // in pixels.
            constraintSet.connect(R.id.sublabelText, 6, 0, 6, PixelUtility.dpToPixels(resources, 16))
            constraintSet.connect(R.id.sublabelText, 3, R.id.labelText, 4)

            constraintSet.applyTo(constraintLayoutWrapper)
        }
    }

    /**
     * resId is a color resource. SRC_IN keeps each drawable's shape but fills it with that color,
     * and empty compound drawable slots are skipped.
     */
    fun setCircleColor(resId: Int) {
        for (drawable in labelText.compoundDrawables) {
            drawable?.colorFilter = PorterDuffColorFilter(ContextCompat.getColor(context, resId), PorterDuff.Mode.SRC_IN)
        }
    }
}
