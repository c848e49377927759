/*
 * Compound view that inflates a card holding one line of text into itself and shows the card only
 * while text is set.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import androidx.cardview.widget.CardView

import com.garvelin.library.ui.GarvelinSingleLineTextView
import com.garvelin.logbook.R

class ProgressWithText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val tvWeekRangeNotification: GarvelinSingleLineTextView
    private val cvProgressWrapper: CardView

    init {
        // Attached to this layout as root, so the views found below are its children.
        val view = LayoutInflater.from(context).inflate(R.layout.view_progress_with_text, this, true)

        tvWeekRangeNotification = view.findViewById(R.id.tvWeekRangeNotification)
        cvProgressWrapper = view.findViewById(R.id.cvProgressWrapper)
    }

    fun setProgressTextAndUpdateVisibility(progressText: String?) {
        tvWeekRangeNotification.text = progressText
        // Null hides the card with GONE, keeping no space; an empty string still shows it, blank.
        cvProgressWrapper.visibility = if (progressText != null) VISIBLE else GONE
    }
}
