/*
 * A horizontal row of tappable dots marking the current page of a pager. setDots builds the dots
 * and selects the first; a tap on a dot or a call to setSelectedDot stores the position, and
 * updateSelection marks that dot alone as selected. Only taps notify the DotSelectedListener;
 * setSelectedDot updates the dots without calling it.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.logbook.R;

import java.util.ArrayList;
import java.util.List;

public class FtueViewPagerIndicator extends LinearLayout {

    /**
     * Sizes in dp, converted to pixels each time dots are built.
     */
    private static final int DOT_SIZE = 9;
    private static final int DOT_SPACE = 6;

    public interface DotSelectedListener {
        void onDotSelected(int position);
    }

    private DotSelectedListener mListener;
    private Context mContext;
    private View[] mDots;
    private int mCurrentDot;

    public FtueViewPagerIndicator(Context context) {
        super(context);
        init(context);
    }

    public FtueViewPagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FtueViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private int dpToPx(int dps) {
        // The cast truncates: at density 2.625, 9 dp is 23.625 px and becomes 23.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps,
                getResources().getDisplayMetrics());
    }

    private void init(Context context) {
        mContext = context;
        setOrientation(HORIZONTAL);
    }

    /**
     * Walks mDots, so setDots must have run first; a position outside the dot range leaves every
     * dot unselected.
     */
    private void updateSelection() {
        for (int i = 0; i < mDots.length; i++) {
            if (i == mCurrentDot) {
                mDots[i].setSelected(true);
            } else {
                mDots[i].setSelected(false);
            }
        }
    }

    public void setOnDotSelectedListener(DotSelectedListener listener) {
        mListener = listener;
    }

    public void setDots(int numDots) {
        mCurrentDot = 0;
        int dotSize = dpToPx(DOT_SIZE);
        int dotSpace = dpToPx(DOT_SPACE);

        List<View> dots = new ArrayList<>();
        for (int i = 0; i < numDots; i++) {
            View dot = new View(mContext);
            LayoutParams dotParams = new LayoutParams(dotSize, dotSize);
            // Margins on both sides make each gap between neighbouring dots 12 dp, twice
            // DOT_SPACE, with 6 dp at each end of the row.
            dotParams.setMargins(dotSpace, 0, dotSpace, 0);
            dot.setBackground(ContextCompat.getDrawable(mContext, R.drawable.ftue_view_pager_indicator));
            dot.setLayoutParams(dotParams);
            addView(dot);

            dots.add(dot);
            // A per-iteration copy, since the lambda can capture only an effectively final value.
            final int index = i;
            dot.setOnClickListener(v -> {
                mCurrentDot = index;
                updateSelection();
                if (mListener != null) {
                    mListener.onDotSelected(mCurrentDot);
                }
            });
        }

        mDots = dots.toArray(new View[dots.size()]);
        // Matches mCurrentDot, which was reset to 0 at the start.
        mDots[0].setSelected(true);
    }

    public void setSelectedDot(int position) {
        mCurrentDot = position;
        updateSelection();
    }
}
