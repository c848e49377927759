/*
 * Base class for tutorial layouts that animate views in and out. It keeps two maps of Animation
 * objects keyed by AnimationFactory.Tag strings, a reference to the pager, and helpers for
 * bitmaps. Every constructor calls the abstract initView, so a subclass's initView runs before
 * that subclass's own field initialisers and constructor body. The maps are never created here, so
 * a subclass must assign them before any lookup.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvelin.util.Logging;

import java.io.Serializable;
import java.util.HashMap;

public abstract class AnimatedLinearLayout extends LinearLayout implements Serializable {

    private final Logging logger = Logging.getLoggerForThisClass();

    private static final long serialVersionUID = 7355310309033627419L;

    /**
     * Transient fields are skipped by serialization and are null in a deserialized copy.
     */
    protected transient NonLinearTutorialViewPager mViewPager;

    protected boolean mAnimatingOut;

    protected transient HashMap<String, Animation> mInAnimations;

    protected transient HashMap<String, Animation> mOutAnimations;

    public AnimatedLinearLayout(Context context) {
        super(context);
        initView();
    }

    /**
     * Looks up by the tag's display string: ENTER_FROM_RIGHT is stored under "EnterFromRight". It
     * returns null for a missing key and throws if mInAnimations was never assigned.
     */
    protected Animation getInAnimation(AnimationFactory.Tag tag) {
        return mInAnimations.get(tag.toString());
    }

    protected Animation getOutAnimation(AnimationFactory.Tag tag) {
        return mOutAnimations.get(tag.toString());
    }

    /**
     * Recycles the bitmap only when the drawable is a BitmapDrawable whose bitmap exists and is
     * not already recycled. Other drawable types are left alone.
     */
    protected void recycleImageView(ImageView imageView) {
        Drawable drawable = imageView.getDrawable();
        if (drawable != null && drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null && !bitmapDrawable.getBitmap().isRecycled()) {
                bitmapDrawable.getBitmap().recycle();
            }
        }
        // Clears the view even when nothing was recycled, so it never draws a recycled bitmap.
        imageView.setImageBitmap(null);
    }

    /**
     * Shows the views when the in animation of the tag starts and hides them when its out animation ends.
     */
    protected void setAnimViews(AnimationFactory.Tag outAnimTag, View[] views) {
        // Each call replaces the listener on both animations, so the latest view array set for a
        // tag is the only one affected.
        AnimationFactory.setInViews(getInAnimation(outAnimTag), views);
        AnimationFactory.setOutViews(getOutAnimation(outAnimTag), views);
    }

    protected void setImageBitmap(ImageView target, int drawableRes) {
        // Decodes the full bitmap at once on the calling thread. Pair it with recycleImageView to
        // free the bitmap again.
        target.setImageBitmap(BitmapFactory.decodeResource(getResources(), drawableRes));
    }

    protected abstract void initView();

    public abstract void recycle();

    public abstract void animateIn();

    public abstract void animateOut();

    public abstract void cleanUp();

    public AnimatedLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public AnimatedLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public void setViewPager(NonLinearTutorialViewPager viewPager) {
        mViewPager = viewPager;
    }
}
