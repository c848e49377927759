/*
 * An overlay that inflates a layout holding one tooltip and registers it in its constructor, so
 * the tooltip can be looked up by key as soon as the overlay exists.
 */
package com.garvelin.logbook.ui.tooltip

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import com.garvelin.library.ui.tooltip.MaterialTooltip
import com.garvelin.library.ui.tooltip.TooltipOverlay
import com.garvelin.logbook.R

class AddEventTooltipOverlay @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : TooltipOverlay(context, attrs, defStyleAttr) {

    companion object {
        /**
         * This public key is the name under which the microphone tooltip is registered.
         */
        const val MICROPHONE_TOOLTIP = "microphoneTooltip"
    }

    private val microphoneTooltip: MaterialTooltip

    init {
        LayoutInflater.from(context).inflate(R.layout.add_event_tooltip_overlay, this, true)
        microphoneTooltip = findViewById(R.id.microphoneTooltip)
        // This can only run after the inflate and lookup above, because the tooltip view must
        // exist first.
        addTooltip(microphoneTooltip, MICROPHONE_TOOLTIP)
    }
}
