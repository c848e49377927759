/*
 * Stacks trends cards vertically. Every constructor forces vertical orientation, addTrendsCard
 * appends a card after the existing ones, and clear removes all children so the list can be
 * refilled.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class TrendsCardList extends LinearLayout {
    public TrendsCardList(Context context) {
        super(context);
        init();
    }

    public TrendsCardList(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TrendsCardList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TrendsCardList(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    /**
     * This is set in code after super() has applied the attributes, so it overrides any
     * orientation given in XML.
     */
    private void init() {
        this.setOrientation(LinearLayout.VERTICAL);
    }

    public void addTrendsCard(TrendsCard trendsCard) {
        this.addView(trendsCard);
    }

    public void clear() {
        this.removeAllViews();
    }
}
