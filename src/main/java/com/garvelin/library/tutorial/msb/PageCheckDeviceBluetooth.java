/*
 * Help page showing that Bluetooth is on. The heading slides in and the subheading fades in
 * through the base animateIn, and the image scales in; one second after the scale-in ends, the
 * image's frame animation starts. animateIn resets the image to anim_device_bt and stops it, so
 * each entry starts from a still image. Tapping the image replays the entry, animateOut stops the
 * frames before reversing, and cleanUp recycles the image.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.garvelin.library.R;
import com.garvelin.library.ui.AnimationFactory.Tag;
import com.garvelin.library.ui.TutorialHelpPage;

import static com.garvelin.library.ui.AnimationFactory.createReversedStandardAnimationsMap;
import static com.garvelin.library.ui.AnimationFactory.createStandardAnimationsMap;

/**
 * On this page, we show a slide show for checking if the bluetooth is active
 */
public class PageCheckDeviceBluetooth extends TutorialHelpPage {
    private static final long serialVersionUID = -9130095261627246588L;
    private transient ImageView imgAnimation;

    public PageCheckDeviceBluetooth(Context context) {
        super(context);
    }

    public PageCheckDeviceBluetooth(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageCheckDeviceBluetooth(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initDetails() {
        mLayoutResId = R.layout.page_check_device_bluetooth;
    }

    @Override
    protected void initView() {
        super.initView();
        // This page is step 2 of the help sequence.
        mProgressDots.setPosition(2);

        imgAnimation = findViewById(R.id.imgAnimation);

        // build animations
        mInAnimations = createStandardAnimationsMap(mActivity);
        // Both maps must exist before setAnimViews and getInAnimation look up tags in them.
        mOutAnimations = createReversedStandardAnimationsMap(mActivity);

        setAnimViews(Tag.ENTER_FROM_RIGHT, new View[]{lblHeading});
        setAnimViews(Tag.ALPHA, new View[]{lblSubheading});

        // Only the image runs ALPHA_SCALE on this page, so this listener follows the image's
        // scale-in alone.
        getInAnimation(Tag.ALPHA_SCALE).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Goes through the static accessor to reach the image from the anonymous listener.
                getImgAnimation(PageCheckDeviceBluetooth.this).setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                //start image animation, and wait 1 second before doing so
                postDelayed(() -> {
                       // The one-second delay starts when the scale-in ends; the frames start only
                       // if the image holds an AnimationDrawable.
                       Drawable d = getImgAnimation(PageCheckDeviceBluetooth.this).getDrawable();
                       if (d != null && d instanceof AnimationDrawable)
                          ((AnimationDrawable)d).start();
                }, 1000);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        //allow animations to be replayed by clicking on the images
        imgAnimation.setOnClickListener(v -> animateIn());
    }

    @Override
    public void recycle() {
        recycleImageView(imgAnimation);
    }

    /**
     * Lets the anonymous listener read the private image field through an explicit page reference.
     */
    private static ImageView getImgAnimation(PageCheckDeviceBluetooth eventPage) {
        return eventPage.imgAnimation;
    }

    @Override
    public void animateIn() {
        super.animateIn();

        // Setting the resource again brings the image back after cleanUp recycled it. The cast
        // assumes anim_device_bt inflates to an AnimationDrawable; stop keeps the frames still
        // during the scale-in.
        imgAnimation.setImageResource(R.drawable.anim_device_bt);
        ((AnimationDrawable)imgAnimation.getDrawable()).stop();

        //animate
        imgAnimation.startAnimation(getInAnimation(Tag.ALPHA_SCALE));
    }

    @Override
    public void animateOut() {
        // The cast assumes the image still holds an AnimationDrawable, as animateIn left it.
        super.animateOut();
        ((AnimationDrawable)imgAnimation.getDrawable()).stop();
        imgAnimation.startAnimation(getOutAnimation(Tag.ALPHA_SCALE));
    }

    @Override
    public void cleanUp() {
        // The image is recycled here, and the next animateIn sets its resource again.
        recycleImageView(imgAnimation);
    }
}
