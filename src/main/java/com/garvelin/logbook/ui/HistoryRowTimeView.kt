/*
 * Inflates a time-and-chevron layout into this LinearLayout and keeps references to both child
 * views. Setters then change the chevron's visibility, the time text, and whether that text is
 * italic or normal.
 */
package com.garvelin.logbook.ui

import android.content.Context
import android.graphics.Typeface
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

import com.garvelin.library.ui.GarvelinTextView
import com.garvelin.logbook.R

class HistoryRowTimeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val chevron: ImageView
    private val timeText: GarvelinTextView

    init {
        LayoutInflater.from(context).inflate(R.layout.view_history_time_and_chevron, this, true)

        chevron = findViewById(R.id.chevron)
        timeText = findViewById(R.id.timeText)
    }

    fun setChevronVisible(visible: Boolean) {
        // INVISIBLE rather than GONE keeps the chevron's space in the layout while hiding it.
        chevron.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    fun setTime(time: String?) {
        time?.let {
            timeText.text = it
        } ?: run {
            timeText.text = ""
        }
    }

    fun setTypefaceItalic() {
        timeText.setTypeface(timeText.typeface, Typeface.ITALIC)
    }

    fun setTypefaceNormal() {
        // Typeface.create with NORMAL derives a non-italic variant of the current typeface, which
        // undoes setTypefaceItalic.
        timeText.setTypeface(Typeface.create(timeText.typeface, Typeface.NORMAL))
    }
}
