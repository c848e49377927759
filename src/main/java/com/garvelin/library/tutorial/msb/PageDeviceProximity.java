/*
 * Tutorial page that shows a meter out of range, moves it in from the right, and then switches
 * both the background and the meter to their in-range images. animateIn resets the out-of-range
 * images and fades both views in. The in-animation's end waits 1000 ms and starts mPressAnim on
 * the meter, whose end swaps the images. animateOut sends the meter out with the animation stored
 * under ENTER_FROM_RIGHT_DELAYED, which hides it at its end, while the background fades out.
 * initView creates these animations, so it has to run first; tapping the background replays
 * animateIn.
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
 * TutorialHelpPage device proximity
 */
public class PageDeviceProximity extends TutorialHelpPage {

	private static final long	serialVersionUID		= 2977650030610338489L;

	/**
	 * Key under which initView stores the meter's exit animation in mOutAnimations and animateOut
	 * reads it back.
	 */
	private static final String	ENTER_FROM_RIGHT_DELAYED	= "EnterFromRightDelayed";

	private transient ImageView	imgBackground;

	private transient ImageView	imgMeter;
	private transient Animation	mPressAnim;

	public PageDeviceProximity(Context context) {
		super(context);
	}

	public PageDeviceProximity(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageDeviceProximity(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initDetails() {
		mLayoutResId = R.layout.page_device_proximity;
	}

	@Override
	public void animateIn() {
		super.animateIn();
		setImageBitmap(imgBackground, R.drawable.outrange_bg);
		setImageBitmap(imgMeter, R.drawable.meter_cross);
		// The exit animation's end hides the meter, so it is made visible again before a replay.
		imgMeter.setVisibility(View.VISIBLE);

		imgBackground.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgMeter.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void animateOut() {
		super.animateOut();
		imgMeter.startAnimation(mOutAnimations.get(ENTER_FROM_RIGHT_DELAYED));
		imgBackground.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void cleanUp() {
		recycle();
	}

	@Override
	protected void initView() {
		super.initView();

		mProgressDots.setPosition(3);

		// In this layout the background is the view with id imgMeterSyncBlue, and the meter is the
		// one with id imgHand.
		imgBackground = (ImageView) this.findViewById(R.id.imgMeterSyncBlue);
		imgMeter = (ImageView) this.findViewById(R.id.imgHand);

		getInAnimation(AnimationFactory.Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener() {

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
				postDelayed(new Runnable() {
					@Override
					public void run() {
						imgMeter.startAnimation(mPressAnim);
					}
				}, 1000);
			}
		});

		mPressAnim = AnimationUtils.loadAnimation(mActivity, R.anim.right_to_center);
		// Fill-after keeps the meter where mPressAnim leaves it instead of returning it to its
		// starting place.
		mPressAnim.setFillAfter(true);
		mPressAnim.setAnimationListener(new Animation.AnimationListener() {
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
				// Both images switch to the in-range state only after the meter has finished
				// moving.
				setImageBitmap(imgBackground, R.drawable.inrange_bg);
				setImageBitmap(imgMeter, R.drawable.meter_ok);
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
					imgMeter.setVisibility(View.INVISIBLE);
				}
			}));
		// The interpolator is swapped to AnimationFactory.ReverseInterpolator after creation, so
		// the enter-from-right animation serves as the meter's exit.
		mOutAnimations.get(ENTER_FROM_RIGHT_DELAYED).setInterpolator(new AnimationFactory.ReverseInterpolator());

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
		recycleImageView(imgMeter);
	}
}
