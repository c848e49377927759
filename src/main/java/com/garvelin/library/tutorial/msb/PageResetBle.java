/*
 * Sets up one tutorial help page. It fills the inherited frame-animation settings with this page's
 * layout and a 24-frame image sequence that plays forward and then backward. It moves the progress
 * dots to position 5. On recycle it frees the animation image's bitmap.
 */
package com.garvelin.library.tutorial.msb;

import android.content.Context;
import android.util.AttributeSet;

import com.garvelin.library.R;
import com.garvelin.library.ui.TutorialFrameAnimationHelpPage;

public class PageResetBle extends TutorialFrameAnimationHelpPage {

    private static final long serialVersionUID = 8930880254639897869L;

    public PageResetBle(Context context) {
        super(context);
    }

    @Override
    protected void initView() {
        super.initView();
        // Runs after the base initialisation, so the dots set up there exist and this position
        // replaces theirs.
        mProgressDots.setPosition(5);
    }

    @Override
    public void recycle() {
        recycleImageView(imgAnimation);
    }

    public PageResetBle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageResetBle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void initDetails() {
        mLayoutResId = R.layout.page_reset_ble;
        mAnimPrefix = "battery_replacement_";
        mAnimStart = 1;
        mAnimEnd = 24;
        mAnimDuration = 7500;
        // With the reverse appended, the same frames play backward after the forward run, and the
        // turn is held for the extra 1000 ms set on the next line.
        mAnimAppendReverse = true;
        mAnimReversePause = 1000;
    }
}
