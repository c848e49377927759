/*
 * Inflates the home tooltip layout, keeps references to its four tooltip views, and registers one
 * of them with the base overlay when addTooltip receives one of the public id constants. Each id
 * serves both as the value callers pass in and as the key under which the view is registered, and
 * the getters look tooltips up through the base class by that same key rather than reading the
 * cached fields. init must run before addTooltip, which every constructor ensures.
 */
package com.garvelin.logbook.ui.tooltip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import com.garvelin.library.ui.tooltip.MaterialTooltip;
import com.garvelin.library.ui.tooltip.TooltipOverlay;
import com.garvelin.logbook.R;

public class HomeTooltipOverlay extends TooltipOverlay {
    /**
     * Public ids for callers of addTooltip(String); each is also the registration key passed to
     * the base class.
     */
    public static final String ADD_EVENT_TOOLTIP = "addEventTooltip";
    public static final String TRENDS_TOOLTIP = "trendsTooltip";
    public static final String SYNC_TOOLTIP = "syncTooltip";
    public static final String HW_ARRIVED_TOOLTIP = "hwArrivedTooltip";

    /**
     * Filled once in init from the inflated layout and used only as the views handed to the base
     * class on registration.
     */
    private MaterialTooltip mAddEventTooltip;
    private MaterialTooltip mTrendsTooltip;
    private MaterialTooltip mSyncTooltip;
    private MaterialTooltip mHwArrivedTooltip;

    public HomeTooltipOverlay(Context context) {
        super(context);
        init(context);
    }

    @SuppressWarnings("unused")
    public HomeTooltipOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @SuppressWarnings("unused")
    public HomeTooltipOverlay(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Called by every constructor, so the four fields are set before any addTooltip call;
     * attachToRoot true places the inflated views under this overlay.
     */
    private void init(Context context) {
        LayoutInflater.from(context).inflate(R.layout.novo_home_tooltip_overlay, this, true);

        // Each view is found by its id in the layout just inflated.
        mAddEventTooltip = (MaterialTooltip)findViewById(R.id.add_event_tooltip);
        mTrendsTooltip = (MaterialTooltip)findViewById(R.id.trends_tooltip);
        mSyncTooltip = (MaterialTooltip)findViewById(R.id.sync_tooltip);
        mHwArrivedTooltip = (MaterialTooltip)findViewById(R.id.arrived_tooltip);
    }

    /**
     * Maps an id to its cached view and registers that view under the same id. An id matching none
     * of the four constants falls through the switch and is ignored; a null id throws
     * NullPointerException, because a switch on a String dereferences it.
     */
    public void addTooltip(String tooltipId) {
        switch (tooltipId) {
            case ADD_EVENT_TOOLTIP:
                addTooltip(mAddEventTooltip, ADD_EVENT_TOOLTIP);
                break;
            case TRENDS_TOOLTIP:
                addTooltip(mTrendsTooltip, TRENDS_TOOLTIP);
                break;
            case SYNC_TOOLTIP:
                addTooltip(mSyncTooltip, SYNC_TOOLTIP);
                break;
            case HW_ARRIVED_TOOLTIP:
                addTooltip(mHwArrivedTooltip, HW_ARRIVED_TOOLTIP);
                break;
        }
    }

    /**
     * The four getters read from the base class by id, not from the cached fields.
     */
    public MaterialTooltip getAddEventTooltip() {
        return getTooltip(ADD_EVENT_TOOLTIP);
    }

    public MaterialTooltip getHwArrivedTooltip() {
        return getTooltip(HW_ARRIVED_TOOLTIP);
    }

    public MaterialTooltip getSyncTooltip() {
        return getTooltip(SYNC_TOOLTIP);
    }

    public MaterialTooltip getTrendsTooltip() {
        return getTooltip(TRENDS_TOOLTIP);
    }


}
