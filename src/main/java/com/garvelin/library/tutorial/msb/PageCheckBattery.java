/*
 * Sets up the inherited frame-animation help page for battery replacement: the layout, the frame
 * name prefix, frames 1 to 39 played over 7500 ms without a reversed tail, and the progress
 * indicator at position 8.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.util.AttributeSet;

import com.garvelin.library.R;
import com.garvelin.library.ui.TutorialFrameAnimationHelpPage;

/**
 * On this page, we show an animation for possibly changing the battery
 */
public class PageCheckBattery extends TutorialFrameAnimationHelpPage {
    private static final long serialVersionUID = -7858675489229993505L;

    public PageCheckBattery(Context context) {
        super(context);
    }

    public PageCheckBattery(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageCheckBattery(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initDetails() {
        mLayoutResId = R.layout.page_check_battery;
        mAnimPrefix = "battery_replacement_";
        mAnimStart = 1;
        mAnimEnd = 39;
        mAnimDuration = 7500;
        // The frames play forward only; no reversed sequence is added after them.
        mAnimAppendReverse = false;
        mAnimReversePause = 1000;
    }

    @Override
    protected void initView() {
        super.initView();
        // Set after super.initView() so it follows the base page setup.
        mProgressDots.setPosition(8);
    }

    @Override
    public void recycle() {
        recycleImageView(imgAnimation);
    }
}
