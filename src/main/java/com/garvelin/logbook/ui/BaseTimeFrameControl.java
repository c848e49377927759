/*
 * Abstract LinearLayout base for time-frame controls: it holds one TimeFrameChangeListener for
 * subclasses, which implement trigger().
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public abstract class BaseTimeFrameControl extends LinearLayout {

    /**
     * Stays null until setListener is called; each call replaces the previous listener.
     */
    protected TimeFrameChangeListener     mOnTimeFrameChangeListener;

    public BaseTimeFrameControl( Context context ) {
        super(context);
    }

    public BaseTimeFrameControl( Context context, AttributeSet attrs ) {
        super(context, attrs);
    }

    public BaseTimeFrameControl( Context context, AttributeSet attrs, int defStyle ) {
        super(context, attrs, defStyle);
    }

    public BaseTimeFrameControl( Context context, AttributeSet attrs, int defStyle, int defStyleRes ) {
        super(context, attrs, defStyle, defStyleRes);
    }

    public void setListener( TimeFrameChangeListener listener ) {
        mOnTimeFrameChangeListener = listener;
    }

    public abstract void trigger();
}
