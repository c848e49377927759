/*
 * An overlay that inflates a layout holding the trends tooltip but does not register it at
 * construction. Callers must call addTrendsTooltip to register it. getTrendsTooltip looks it up
 * with the same private key and returns a nullable result.
 */
package com.garvelin.logbook.ui.tooltip

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garvelin.library.ui.tooltip.MaterialTooltip
import com.garvelin.library.ui.tooltip.TooltipOverlay
import com.garvelin.logbook.R

class TrendsTooltipOverlay @JvmOverloads constructor(
    context: Context,
    val attrs: AttributeSet? = null,
    val defStyleAttr: Int = 0
) : TooltipOverlay(context, attrs, defStyleAttr) {

    /**
     * The same key is used both to register the tooltip and to look it up, so the two must stay
     * identical.
     */
    private val TRENDS_TOOLTIP = "trendsTooltip"
    private var trendsTooltipView: MaterialTooltip

    init {
        LayoutInflater.from(context).inflate(R.layout.trends_tooltip_overlay, this, true)
        trendsTooltipView = findViewById(R.id.trends_tooltip)
    }

    fun addTrendsTooltip() {
        addTooltip(trendsTooltipView, TRENDS_TOOLTIP)
    }

    fun getTrendsTooltip(): MaterialTooltip? {
        return getTooltip(TRENDS_TOOLTIP)
    }

}
