/*
 * Tutorial page whose frame animation is set up entirely through fields inherited from
 * TutorialFrameAnimationHelpPage: the layout, the frame name prefix one_device_pair_, frame bounds
 * 0 and 26, timing, and an initial delay of 500 ms. initView only adds moving the progress dots to
 * position 6.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.util.AttributeSet;

import com.garvelin.library.R;
import com.garvelin.library.ui.TutorialFrameAnimationHelpPage;

/**
 * TutorialHelpPage only one device paired
 */
public class PageOnlyOneDevicePaired extends TutorialFrameAnimationHelpPage {

	private static final long	serialVersionUID	= 6513097360536911234L;

	public PageOnlyOneDevicePaired(Context context) {
		super(context);
	}

	public PageOnlyOneDevicePaired(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageOnlyOneDevicePaired(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initDetails() {
		mLayoutResId = R.layout.page_only_one_device_paired;
		mAnimPrefix = "one_device_pair_";
		mAnimStart = 0;
		mAnimEnd = 26;
		mAnimDuration = 6500; // 250ms * 26 frames
		mAnimAppendReverse = false;
		mAnimReversePause = 1000;
		mInitialDelay = 500L;
	}

	@Override
	protected void initView() {
		super.initView();
		mProgressDots.setPosition(6);
	}

	@Override
	public void recycle() {
		// Only the inherited imgAnimation view is recycled, since this page declares no views of
		// its own.
		recycleImageView(imgAnimation);
	}
}
