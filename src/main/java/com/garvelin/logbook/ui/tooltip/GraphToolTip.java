/*
 * Inflates the graph tooltip layout into this overlay and registers its swiper tooltip with the
 * base class under a private key. getSwiperTooltip asks the base class for the tooltip stored
 * under that same key, and addSwiperTooltip is the only method here that stores one.
 */
package com.garvelin.logbook.ui.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garvelin.library.ui.tooltip.MaterialTooltip;
import com.garvelin.library.ui.tooltip.TooltipOverlay;
import com.garvelin.logbook.R;

public class GraphToolTip extends TooltipOverlay {

    /**
     * The key used both to register and to look up the swiper tooltip, so the two methods stay
     * paired.
     */
    private static final String AVG_SWIPER_TOOLTIP = "averageSwiperTooltip";

    public GraphToolTip(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("unused")
    public GraphToolTip(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("unused")
    public GraphToolTip(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every constructor calls this, so the children exist whichever constructor creates the view;
     * attachToRoot true adds the inflated views directly under this overlay.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.graph_tooltip_overlay, this, true);
    }

    public void addSwiperTooltip() {
        // Looked up from the inflated children on each call, since no field caches it.
        MaterialTooltip mSwiperTooltip = findViewById(R.id.avg_swiper_tooltip);
        addTooltip(mSwiperTooltip, AVG_SWIPER_TOOLTIP);
    }

    public MaterialTooltip getSwiperTooltip() {
        return getTooltip(AVG_SWIPER_TOOLTIP);
    }

}
