/*
 * A vertical ScrollView that stops intercepting a touch gesture once its accumulated horizontal
 * movement is larger than its vertical movement. The gesture then goes to the child views. Each
 * ACTION_DOWN resets the totals, so each gesture is judged on its own.
 */
package com.garvelin.mids.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class HorizontalScrollBlockingScrollView extends ScrollView {
    /**
     * Position of the previous event in the gesture, used to get the step size on each move.
     */
    private float mLastX;
    private float mLastY;
    /**
     * Sums of the absolute steps along each axis since the last ACTION_DOWN.
     */
    private float mDiffX;
    private float mDiffY;

    public HorizontalScrollBlockingScrollView(Context context) {
        super(context);
    }

    public HorizontalScrollBlockingScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalScrollBlockingScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorizontalScrollBlockingScrollView(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                resetDiff();
                mLastX = ev.getX();
                mLastY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                final float x = ev.getX();
                final float y = ev.getY();

                // Example: moves (0,0) to (10,3) to (20,5) give mDiffX 20 and mDiffY 5, so the
                // gesture counts as horizontal.
                final float curX = Math.abs(x - mLastX);
                final float curY = Math.abs(y - mLastY);
                mDiffX += curX;
                mDiffY += curY;

                mLastX = x;
                mLastY = y;

                // Returning false leaves the event with the children; when the totals are equal
                // the vertical scroll handling in super still applies.
                if (mDiffX > mDiffY) {
                    return false;
                }
                break;
        }
        return super.onInterceptTouchEvent(ev);
    }

    private void resetDiff() {
        mDiffX = 0.0f;
        mDiffY = 0.0f;
    }
}
