package com.garvelin.library.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garvelin.library.R;

/**
 * Custom view that displays dots showing your progress through a set of tasks
 */
public class ProgressDotControl extends LinearLayout {
    private Context mContext;
    private int mPosition;
    private int mDotCount;
    private boolean mFillToPosition;

    private ImageView[] mDotImages;


    public ProgressDotControl(Context context) {
        super(context);
        initView(context);
    }

    public ProgressDotControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;

        final LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.progress_dot_control, this, true);
    }

    /**
     * Initialize the view
     * @param dotCount Number of dots to show; must be one or more.
     * @param fillToPosition Whether filling dots should fill from start to current position or just show position.
     */
    public void initialize(int dotCount, boolean fillToPosition) {
        if (dotCount < 1) {
            throw new IllegalArgumentException("dotCount must be one or more");
        }

        mDotCount = dotCount;
        // Position starts at 1, which matches the first dot being orange below.
        mPosition = 1;
        mFillToPosition = fillToPosition;

        LinearLayout dotLayout = (LinearLayout)findViewById(R.id.dot_layout);
        mDotImages = new ImageView[mDotCount];

        for (int i = 0; i < mDotCount; ++i) {
            ImageView dot = new ImageView(mContext);

            // Set layout parameters so the dots can be distributed evenly
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                                                            LinearLayout.LayoutParams.MATCH_PARENT,
                                                            LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            // Set margin
            if (i > 0) {
                // getDimension returns pixels, already scaled for the display density. For
                // example, 8dp at density 2 gives 16px.
                int margin = (int)getResources().getDimension(R.dimen.progress_dot_margin);
                layoutParams.leftMargin = margin;
            }
            dot.setLayoutParams(layoutParams);

            // Give all dots except the first one a 'Grey' background
            if (i == 0) {
                dot.setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_dot));
            } else {
                dot.setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_dot));
            }

            mDotImages[i] = dot;
            dotLayout.addView(dot);
        }
    }

    /**
     * Set the user's position of the progress bar
     * @param position 1-based position, clamped to the dot count
     */
    public void setPosition(int position) {
        int oldPosition = mPosition;

        // Out-of-range positions are clamped; for example, 0 becomes 1 and dotCount + 3 becomes
        // dotCount.
        if (position < 1) {
            mPosition = 1;
        } else if (position > mDotCount) {
            mPosition = mDotCount;
        } else {
            mPosition = position;
        }

        // An unchanged position, including one clamped back to the current value, leaves the dots
        // as they are.
        if (oldPosition == mPosition) {
            return;
        }

        if (mFillToPosition) {
            // Fill to position
            int i = 0;
            // i carries over into the second loop. At position 3 of 5, dots 0 to 2 are orange and
            // dots 3 and 4 are grey.
            for (; i < mPosition; ++i) {
                mDotImages[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.orange_dot));
            }
            for (; i < mDotCount; ++i) {
                mDotImages[i].setBackgroundDrawable(getResources().getDrawable(R.drawable.grey_dot));
            }
        } else {
            // Only highlight current position
            for (int i = 0; i < mDotCount; ++i) {
                mDotImages[i].setBackgroundResource(R.drawable.grey_dot);
            }
            // The position is 1-based, while the array index is 0-based.
            mDotImages[mPosition - 1].setBackgroundResource(R.drawable.orange_dot);
        }
    }

    /**
     * Get the user's position of the progress bar
     * @return the current 1-based position
     */
    public int getPosition() {
        return mPosition;
    }
}
