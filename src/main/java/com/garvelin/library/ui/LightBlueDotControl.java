/*
 * Draws a row of dots joined by line segments, dark before the current position and light from it
 * on. initialize reads the count and position from a Dots holder, builds both paints from one base
 * dimension and adds a blank child to size the row. dispatchDraw paints over the children, and
 * updateDotPosition moves the boundary and redraws.
 */
package com.garvelin.library.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.library.R;

import java.io.Serializable;

public class LightBlueDotControl extends LinearLayout {
    private int mDotCount;
    private int mPosition;
    private Context mContext;
    private Paint mDark, mLight;
    private int mBasePixelSize;

    public LightBlueDotControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
        setWillNotDraw(false);
    }

    public LightBlueDotControl(Context context) {
        super(context);

        initView(context);
        setWillNotDraw(false);
    }

    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.progress_dot_control, this, true);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        Paint currentPaint;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            // Mirrors the canvas about its center in right-to-left layouts, so dot 0 lands on the
            // right.
            canvas.scale(-1, 1, getWidth() / 2.0F, getHeight() / 2.0F);
        }

        for (int i = mDotCount - 1; i >= 0; i--) {
            // Dot i is centered at (i + 0.5) base sizes, and its segment runs back to the center
            // of dot i - 1: with base 40, dot 2 sits at x=100 and its segment starts at x=60.
            Float leftBound = (float)(i * mBasePixelSize + mBasePixelSize * 0.5);
            Float rightBound = (float)(i * mBasePixelSize - mBasePixelSize * 0.5);
            Float dotPosition = (float)(mBasePixelSize * 0.5);

            // With 4 dots and position 2, dots 0 and 1 are dark, and the segment into dot 2 takes
            // dot 2's light paint.
            if (i < mPosition) {
                currentPaint = mDark;
            } else {
                currentPaint = mLight;
            }

            // Dot 0 has no predecessor, so it gets no segment.
            if (i > 0) {
                canvas.drawLine(leftBound, dotPosition, rightBound, dotPosition, currentPaint);
            }
            canvas.drawCircle(leftBound, dotPosition, (float)(mBasePixelSize * 0.135), currentPaint);
        }
    }

    public void initialize(Dots info) {
        this.mDotCount = Dots.getDotCount(info);
        this.mPosition = Dots.getDotPosition(info);
        mBasePixelSize = this.getResources().getDimensionPixelSize(R.dimen.light_blue_dot_control_size);

        mDark = new Paint();
        mDark.setColor(ContextCompat.getColor(getContext(), R.color.onSurfaceSecondary));
        mDark.setStyle(Paint.Style.FILL_AND_STROKE);
        mDark.setStrokeWidth((float)(mBasePixelSize * 0.09));
        mLight = new Paint();
        mLight.setColor(ContextCompat.getColor(getContext(), R.color.borderSecondary));
        mLight.setStyle(Paint.Style.FILL_AND_STROKE);
        mLight.setStrokeWidth((float)(mBasePixelSize * 0.09));

        LinearLayout dotLayout = (LinearLayout)findViewById(R.id.dot_layout);
        Context context = getContext();
        View view = new View(context);
        LinearLayout.LayoutParams layoutParams = new LayoutParams(
                mBasePixelSize * mDotCount, mBasePixelSize);
        view.setLayoutParams(layoutParams);
        dotLayout.addView(view);
    }

    public void updateDotPosition(int position) {
        // Accepts only 1 through the dot count and ignores other values, so position 0 can only
        // come from initialize.
        if (position <= mDotCount && position > 0) {
            this.mPosition = position;
            invalidate();
        }
    }

    /**
     * Serializable holder for the count and position, read through the package-level static
     * getters.
     */
    public static class Dots implements Serializable {
        private int mDotCount;
        private int mDotPosition;

        public Dots(int dotCount, int dotPosition) {
            this.mDotCount = dotCount;
            this.mDotPosition = dotPosition;
        }

        static int getDotCount(Dots info) {
            return info.mDotCount;
        }

        static int getDotPosition(Dots info) {
            return info.mDotPosition;
        }
    }
}
