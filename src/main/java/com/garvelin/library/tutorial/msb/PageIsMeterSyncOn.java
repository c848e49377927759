/*
 * Tutorial page that shows the meter's light as a frame animation and a hand that enters from the
 * right, and starts the blinking only once the hand has arrived. animateIn loads the blinking
 * drawable, stops it, sends the hand in with the animation stored under ENTER_FROM_RIGHT_DELAYED
 * and fades the meter in. That animation's listener shows the hand at its start and starts the
 * blinking at its end. animateOut stops the blinking, sends the hand out with its exit animation,
 * which hides the hand at the end, and fades the meter out. initView creates these animations and
 * must run first.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.TutorialHelpPage;

/**
 * TutorialHelpPage: isMeterSyncOn
 */
public class PageIsMeterSyncOn extends TutorialHelpPage {

	private static final long	serialVersionUID		= -7549160285915509619L;

	/**
	 * Key shared by mInAnimations and mOutAnimations for the hand's entry and exit animations.
	 */
	private static final String	ENTER_FROM_RIGHT_DELAYED	= "EnterFromRightDelayed";

	private transient ImageView	imgMeterSyncBlue;

	private transient ImageView	imgHand;

	public PageIsMeterSyncOn(Context context) {
		super(context);
	}

	public PageIsMeterSyncOn(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageIsMeterSyncOn(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initDetails() {
		mLayoutResId = R.layout.page_is_metersync_on;
	}

	@Override
	public void animateIn() {
		super.animateIn();
		// setImageResource keeps the blinking drawable itself in the view, which the lines below
		// cast to AnimationDrawable.
		imgMeterSyncBlue.setImageResource(R.drawable.anim_ble_blinking);
		setImageBitmap(imgHand, R.drawable.finger2);
		((AnimationDrawable) imgMeterSyncBlue.getDrawable()).stop();
		imgHand.startAnimation(mInAnimations.get(ENTER_FROM_RIGHT_DELAYED));
		imgMeterSyncBlue.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void animateOut() {
		super.animateOut();
		((AnimationDrawable) imgMeterSyncBlue.getDrawable()).stop();
		imgHand.startAnimation(mOutAnimations.get(ENTER_FROM_RIGHT_DELAYED));
		imgMeterSyncBlue.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void cleanUp() {
		recycle();
	}

	@Override
	protected void initView() {
		super.initView();

		mProgressDots.setPosition(1);

		// The string resource holds HTML markup, which Html.fromHtml turns into styled text.
		lblSubheading.setText(Html.fromHtml(getResources().getString(R.string.ble_subheading_1)));

		imgMeterSyncBlue = (ImageView) this.findViewById(R.id.imgMeterSyncBlue);
		imgHand = (ImageView) this.findViewById(R.id.imgHand);

		mInAnimations.put(ENTER_FROM_RIGHT_DELAYED, AnimationFactory.createEnterFromRight(mActivity, 1000, 800, new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				imgHand.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The instanceof check skips starting when the view holds a drawable that is not a
				// frame animation.
				if (imgMeterSyncBlue.getDrawable() instanceof AnimationDrawable) {
					((AnimationDrawable) imgMeterSyncBlue.getDrawable()).start();
				}
			}
		}));

		getInAnimation(AnimationFactory.Tag.PRESS_FROM_RIGHT).setAnimationListener(new Animation.AnimationListener() {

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
				((AnimationDrawable) imgMeterSyncBlue.getDrawable()).start();
			}
		});

		getOutAnimation(AnimationFactory.Tag.ALPHA).setAnimationListener(new Animation.AnimationListener() {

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
				post(new Runnable() {
					@Override
					public void run() {
						lblSubheading.setVisibility(View.INVISIBLE);
						mViewPager.goBack();
					}
				});
			}
		});

		mOutAnimations.put(ENTER_FROM_RIGHT_DELAYED,
			AnimationFactory.createEnterFromRight(mActivity, 800, -1, new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// nothing
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
					// nothing
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					imgHand.setVisibility(View.INVISIBLE);
				}
			}));
		// Swapping in AnimationFactory.ReverseInterpolator after creation turns the
		// enter-from-right animation into the hand's exit.
		mOutAnimations.get(ENTER_FROM_RIGHT_DELAYED).setInterpolator(new AnimationFactory.ReverseInterpolator());

		this.imgMeterSyncBlue.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the meter replays animateIn, which resets the images and stops the
				// blinking before the hand enters again.
				animateIn();
			}
		});
	}

	@Override
	public void recycle() {
		recycleImageView(imgHand);
		recycleImageView(imgMeterSyncBlue);
	}
}
