/*
 * Full-size overlay that fades to 74% opacity of the surface background colour over 300 ms. It
 * becomes clickable once fully dimmed, so it catches touches meant for views beneath it. unDim
 * fades it back to transparent, and it stops catching touches only after that fade ends.
 */
package com.garvelin.library.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvelin.library.R;

public class DimView extends View
{
    private static final int ANIMATION_DURATION = 300;

    private Context mContext;

    public DimView(Context context)
    {
        super(context);
        init(context);
    }

    public DimView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    private void init(Context context)
    {
        // Starts transparent and not clickable, so touches pass through to the views underneath.
        setClickable(false);
        mContext = context;
        setAlpha(0f);
        setBackgroundColor(ContextCompat.getColor(mContext, R.color.surfaceBackgroundPrimary));
    }

    public void dim()
    {
        // Always starts from alpha 0, so calling dim while already dimmed briefly flashes the
        // overlay to transparent.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha",0f, 0.74f);
        animator.setDuration(ANIMATION_DURATION);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Touches pass through during the fade-in and are caught only once it finishes.
                setClickable(true);
            }
        });
        animator.start();
    }

    public void unDim()
    {
        // Always starts from 0.74 regardless of the current alpha.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "alpha", 0.74f, 0f);
        animation.setDuration(ANIMATION_DURATION);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Stays clickable for the whole fade-out, so touches remain blocked until the
                // overlay is fully transparent.
                setClickable(false);
            }
        });
        animation.start();
    }
}
