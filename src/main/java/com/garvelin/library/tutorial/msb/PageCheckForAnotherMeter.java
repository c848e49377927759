/*
 * Tutorial page that shows a background and two meters marked with a cross, then slides the first
 * meter diagonally and, once that slide ends, switches the second meter to its OK image. initView
 * looks up the three image views and wires all the listeners, so it has to run before animateIn or
 * animateOut use those views. The shared ALPHA_SCALE in-animation drives the sequence: its start
 * makes the views visible and its end queues the slide one second later. Tapping the background
 * calls animateIn again, which resets both meters to crosses and replays everything.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.TutorialHelpPage;

/**
 * TutorialHelpPage check for another meter
 */
public class PageCheckForAnotherMeter extends TutorialHelpPage {

	private static final long	serialVersionUID	= -4954136563949141380L;

	/**
	 * Transient, so Java serialization skips them; only initView fills them in.
	 */
	private transient ImageView	imgBackground;
	private transient ImageView	imgMeter1;
	private transient ImageView	imgMeter2;

	public PageCheckForAnotherMeter(Context context) {
		super(context);
	}

	public PageCheckForAnotherMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageCheckForAnotherMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initDetails() {
		mLayoutResId = R.layout.page_check_for_another_meter;
	}

	@Override
	public void animateIn() {
		super.animateIn();
		setImageBitmap(imgBackground, R.drawable.multiple_base);
		// Resetting imgMeter2 to the cross undoes the OK image a previous run left behind, so a
		// replay starts from the same state.
		setImageBitmap(imgMeter1, R.drawable.meter_cross);
		setImageBitmap(imgMeter2, R.drawable.meter_cross);

		imgBackground.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeter1.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeter2.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void animateOut() {
		super.animateOut();

		imgBackground.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeter1.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeter2.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void cleanUp() {
		recycle();
	}

	@Override
	protected void initView() {
		super.initView();

		mProgressDots.setPosition(4);

		imgBackground = (ImageView) this.findViewById(R.id.imgBackground);
		imgMeter1 = (ImageView) this.findViewById(R.id.imgMeter1);
		imgMeter2 = (ImageView) this.findViewById(R.id.imgMeter2);

		final Animation diagonal = AnimationUtils.loadAnimation(mActivity, R.anim.diagonal_top_right);
		// Fill-after keeps imgMeter1 at the slide's end position instead of snapping back when the
		// animation finishes.
		diagonal.setFillAfter(true);
		diagonal.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// nothing...
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing...
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				setImageBitmap(imgMeter2, R.drawable.meter_ok);
			}
		});

		getInAnimation(AnimationFactory.Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				imgBackground.setVisibility(View.VISIBLE);
				imgMeter1.setVisibility(View.VISIBLE);
				imgMeter2.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing...
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				postDelayed(new Runnable() {
					@Override
					public void run() {
						// Runs 1000 ms after the fade-and-scale-in ends; the slide's own end then
						// turns imgMeter2 to OK.
						imgMeter1.startAnimation(diagonal);
					}
				}, 1000);
			}
		});

		this.imgBackground.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				animateIn();
			}
		});
	}

	@Override
	public void recycle() {
		recycleImageView(imgBackground);
		recycleImageView(imgMeter1);
		recycleImageView(imgMeter2);
	}
}
