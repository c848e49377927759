package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import androidx.core.view.MotionEventCompat;

/**
 * This relative layout prevents a decendent view from receiving
 * the onTouch event a click was made, but instead makes that view
 * its child AND has its onClick() method called instead.
 * This prevents a scrolling parent (like a listview) from detecting
 * something was checked, which is beneficial when you want to allow
 * the listview to be scrolled and still show checked views.
 */
public class ScrollableTouchInterceptRelativeLayout extends RelativeLayout {
	
	// intercept TouchEvents so the ListView can't steal them from its children
	private int mTouchSlop;
    private float startingY;
    private boolean mIsScrolling;
    
    /**
     * Constructor for this class
     * @param context - context of this view
     */
    public ScrollableTouchInterceptRelativeLayout(Context context) {
        super(context);
        init();
    }
    
    /**
     * Constructor for this class
     * @param context - context of the view
     * @param attrs - attribute set ot pass to the constructor
     */
    public ScrollableTouchInterceptRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Constructor for this class 
     * @param context - context of the view
     * @param attrs - attribute set of the view
     * @param defStyle - style
     */
    public ScrollableTouchInterceptRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Calculate the Y difference between the current event position
     * and the starting position.
     */
    private int calculateDistanceY(MotionEvent event) {
        // Absolute distance, so movement up or down counts the same; truncated to int.
        return (int) Math.abs(startingY - event.getY());
    }

    /**
     * Initialize the view's state.
     */
    private void init() {
        // Touch slop is the platform's minimum movement, in pixels, before a gesture counts as a
        // scroll.
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Get the action that was done on this touch event
        switch (MotionEventCompat.getActionMasked(ev)) {
        case MotionEvent.ACTION_DOWN:
        {
            // Save the starting position, and reset the scrolling var
            startingY = ev.getY();
            mIsScrolling = false;
            // The down event is never intercepted, so children and a scrolling parent still
            // receive it.
            return false;
        }
        case MotionEvent.ACTION_MOVE:
        {
            // If we're already scrolling, then we can skip this
            if (mIsScrolling) {
                return false;
            }
            
            // Measure the distance between original ACTION_DOWN and the current position
            int distanceY = calculateDistanceY(ev);
            
            // Once past the slop, the gesture stays a scroll until the next down. It still returns
            // false so the parent can take the move.
            if (distanceY > mTouchSlop) {
                mIsScrolling = true;
                return false;
            }
            return false;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        {
            // If we're not scrolling then we simulate a press
            if (!mIsScrolling && MotionEventCompat.getActionMasked(ev) == MotionEvent.ACTION_UP) {
                // Returning true takes the gesture from the child, which receives ACTION_CANCEL,
                // and this layout's click fires instead. A cancel never counts as a click.
                performClick();
                return true;
            }
        }
        // Also reached by an up after scrolling or by any cancel, which falls through and is left alone.
        default:
        	return false;
        }
    }
}
