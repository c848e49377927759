package com.garvelin.library.ui.behavior;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

class BottomNavigationBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public BottomNavigationBehavior() {
    }

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Hide/show the bottom navigation bar view when scrolling.
     * During scrolling down, the bottom navigation view is invisible.
     * During scrolling up, the bottom navigation view is visible.
     */

    @Override public void onNestedPreScroll(CoordinatorLayout coordinatorLayout,
            V child, View target, int dx, int dy, int[] consumed, int type) {
        super.onNestedPreScroll(coordinatorLayout, child, target, dx, dy, consumed, type);
        // Clamped to 0..height: scrolling down slides the bar out of view and scrolling up brings
        // it back. With height 56, translation 50 and dy 20 the result is 56.
        float yTranslation = Math.max(0, Math.min(child.getHeight(), child.getTranslationY() + dy));
        child.setTranslationY(yTranslation);
    }

    @Override public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child,
            View directTargetChild, View target, int nestedScrollAxes, int type) {
        // Only vertical scrolls are accepted, so pre-scroll callbacks never arrive for horizontal
        // ones.
        return (nestedScrollAxes == ViewCompat.SCROLL_AXIS_VERTICAL);
    }
}
