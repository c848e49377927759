/*
 * ViewPager whose swipe paging can be switched off. While disabled, it neither intercepts nor
 * handles touch events, so dragging cannot change the page.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class CustomSwipeViewPager extends ViewPager {

    private boolean mDisabled = false;

    public CustomSwipeViewPager(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning false leaves touches to the child pages instead of letting the pager take them
        // over for a drag.
        return mDisabled ? false : super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return mDisabled ? false : super.onTouchEvent(event);
    }

    public CustomSwipeViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only touch handling is affected; setCurrentItem and other page changes made in code still
     * work.
     */
    public void disableScroll(boolean disabled) {
        mDisabled = disabled;
    }
}
