/*
 * Tutorial page that shows a device image with an icon on it, plus a subheading that links to a
 * compatibility web page. initView has to run before animateIn, animateOut or cleanUp, because it
 * finds the views, wires the subheading tap and creates the two halves of the icon's jump. When
 * the ALPHA_SCALE in-animation ends, the jump loop starts. When the ALPHA_SCALE out-animation
 * ends, the subheading is hidden and mViewPager.goBack() is called. Tapping the background replays
 * animateIn and, through the in-animation's end, starts a new jump loop.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.ui.AnimationFactory;
import com.garvelin.library.ui.TutorialHelpPage;

/**
 * TutorialHelpPage device compatibility
 */
public class PageDeviceCompatibility extends TutorialHelpPage {

	private static final long	serialVersionUID	= -7549160285915509619L;

	private transient ImageView	imgBackground;
	private transient ImageView	imgIcon;
	private transient Animation	mJumpDown;
	private transient Animation	mJumpUp;

	public PageDeviceCompatibility(Context context) {
		super(context);
	}

	public PageDeviceCompatibility(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PageDeviceCompatibility(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void initDetails() {
		mLayoutResId = R.layout.page_device_compatibility;
	}

	@Override
	public void animateIn() {
		super.animateIn();
		setImageBitmap(imgBackground, R.drawable.compatibility_device);
		setImageBitmap(imgIcon, R.drawable.compatibility_icon);

		imgIcon.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgBackground.startAnimation(getInAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void animateOut() {
		super.animateOut();
		imgIcon.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
		imgBackground.startAnimation(getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE));
	}

	@Override
	public void cleanUp() {
		imgIcon.clearAnimation();
		recycle();
	}

	@Override
	protected void initView() {
		super.initView();

		mProgressDots.setPosition(7);

		// The string resource holds HTML markup, which Html.fromHtml turns into styled text for
		// the subheading.
		lblSubheading.setText(Html.fromHtml(getResources().getString(R.string.make_sure_device_compatible)));
		lblSubheading.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				// ACTION_VIEW on an https URL opens the page in an app that handles web links; if
				// no app does, startActivity throws ActivityNotFoundException.
				intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://vendor.example/compatibility/"));
				mActivity.startActivity(intent);
			}
		});

		imgBackground = (ImageView) this.findViewById(R.id.imgBackground);
		imgIcon = (ImageView) this.findViewById(R.id.imgIcon);

		// Passes both views to the base page under the same ALPHA_SCALE tag that animateIn and
		// animateOut use.
		setAnimViews(AnimationFactory.Tag.ALPHA_SCALE, new View[] {
			imgBackground, imgIcon
		});

		// mJumpUp and mJumpDown form a loop: up, down 1 ms after that, then 1000 ms at rest before
		// the next jump. Each step starts only while the icon still holds the step before it, so
		// an animation that replaces it (animateOut, animateIn) or clearing it (cleanUp) ends
		// the loop.
		mJumpUp = AnimationUtils.loadAnimation(mActivity, R.anim.center_to_top);
		mJumpUp.setFillAfter(true);
		mJumpUp.setAnimationListener(new Animation.AnimationListener() {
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
				// A 1 ms post moves the next step out of this end callback and onto the view's
				// message queue, instead of starting it from inside the callback.
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (imgIcon.getAnimation() == mJumpUp) {
							imgIcon.startAnimation(mJumpDown);
						}
					}
				}, 1);
			}
		});

		mJumpDown = AnimationUtils.loadAnimation(mActivity, R.anim.center_to_top);
		mJumpDown.setFillAfter(true);
		// Uses the same center_to_top resource as mJumpUp, but fixed at 300 ms and given
		// AnimationFactory.ReverseInterpolator, which makes it the down half of the jump.
		mJumpDown.setDuration(300);
		mJumpDown.setInterpolator(new AnimationFactory.ReverseInterpolator());
		mJumpDown.setAnimationListener(new Animation.AnimationListener() {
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
				postDelayed(new Runnable() {
					@Override
					public void run() {
						if (imgIcon.getAnimation() == mJumpDown) {
							imgIcon.startAnimation(mJumpUp);
						}
					}
				}, 1000);
			}
		});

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
				// post starts the first jump after the in-animation's end callback returns, so the
				// icon does not jump while it is still fading and scaling in.
				post(new Runnable() {
					@Override
					public void run() {
						imgIcon.startAnimation(mJumpUp);
					}
				});
			}
		});

		getOutAnimation(AnimationFactory.Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener() {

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
				// Hiding the subheading and going back both wait for the fade-out to end, so the
				// page is not left half faded.
				post(new Runnable() {
					@Override
					public void run() {
						lblSubheading.setVisibility(View.INVISIBLE);
						mViewPager.goBack();
					}
				});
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
		recycleImageView(imgIcon);
		recycleImageView(imgBackground);
	}
}
