/*
 * Animates four dots in turn, cycling repeatedly, and can reveal a warning label after a delay.
 * processAnimation starts the scale animation on the next dot, clears the previous one and records
 * the new dot in mCurrent. When that animation ends, the listener passes mCurrent to nextDot,
 * which starts the following step, so each step schedules the next.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvelin.library.R;

/**
 * Shows four dots animated one after the other, repeating.
 */
public class LoadingDotsAnimation extends LinearLayout {

    private ImageView mCircle1, mCircle2, mCircle3, mCircle4;
    private Context mContext;
    /**
     * Number of the dot now animating, 1 to 4, or 0 until startAnimations runs.
     */
    private int mCurrent = 0;
    private GarvelinTextView mNotificationWarning;
    /**
     * Milliseconds, the unit postDelayed takes.
     */
    private static final int NOTIFICATION_WARNING_DELAY = 2000;
    /**
     * Bound to the looper of the thread that builds the view, so the delayed reveal runs on that
     * thread.
     */
    private Handler mHandler = new Handler();

    public LoadingDotsAnimation(Context context, AttributeSet attrs) {
        super(context, attrs);

        mContext = context;
        initView();
    }

    public LoadingDotsAnimation(Context context) {
        super(context);

        mContext = context;
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.loading_dots_animation, this, true);

        mCircle1 = (ImageView)findViewById(R.id.circle1);
        mCircle2 = (ImageView)findViewById(R.id.circle2);
        mCircle3 = (ImageView)findViewById(R.id.circle3);
        mCircle4 = (ImageView)findViewById(R.id.circle4);
        mNotificationWarning = (GarvelinTextView)findViewById(R.id.pair_notification_warning);
    }

    private class AnimateListener implements Animation.AnimationListener {

        @Override
        public void onAnimationEnd(Animation animation) {
            // Called when the animation is done; continue with the next dot.
            LoadingDotsAnimation.this.nextDot(mCurrent);
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Empty implementation.
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // Empty implementation.
        }

    }

    /**
     * Advances from the finished dot, 1 to 2 to 3 to 4 and back to 1; a value outside 1 to 4
     * matches no case and ends the cycle.
     */
    private void nextDot(int currentDot) {
        switch (currentDot) {
            case 1:
                processAnimation(mCircle1, mCircle2, 2);
                break;
            case 2:
                processAnimation(mCircle2, mCircle3, 3);
                break;
            case 3:
                processAnimation(mCircle3, mCircle4, 4);
                break;
            case 4:
                processAnimation(mCircle4, mCircle1, 1);
                break;
        }
    }

    private void processAnimation(ImageView current, ImageView next, int nextCurrent) {
        current.setAnimation(null);
        Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.scale_dots);
        next.startAnimation(animation);
        // The listener goes on the animation just started, so its end triggers the next step.
        next.getAnimation().setAnimationListener(new AnimateListener());
        mCurrent = nextCurrent;
    }

    public void startAnimations() {
        // Passing dot 4 as the previous dot starts the cycle on dot 1, as if a full round had just
        // ended.
        processAnimation(mCircle4, mCircle1, 1);
    }

    /**
     * This starts a delay, after which the notification warning will be visible.
     */
    public void startNotificationWarningDelay() {
        // Hides the warning at once; it shows again only when the delayed post runs.
        mNotificationWarning.setVisibility(View.GONE);
        mHandler.postDelayed(() -> {
            mNotificationWarning.setVisibility(View.VISIBLE);
        }, NOTIFICATION_WARNING_DELAY);
    }
}
