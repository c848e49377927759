/*
 * Image view that paints a filled circle in the circleColor attribute's color behind its drawable,
 * using a shared Paint set up once in init.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.garvelin.logbook.R;

public class CircleBackgroundImageView extends AppCompatImageView {

    int mCircleColor;
    Paint mPaint;

    public CircleBackgroundImageView(Context context) {
        super(context);
        init();
    }

    /**
     * Builds the largest square anchored at the top-left corner. A 200x100 view gives a 100x100
     * rect, so the circle is centred at (50,50) with radius 50 rather than in the middle of the
     * view.
     */
    private RectF getRect() {
        int height = getHeight();
        int width = getWidth();
        int imageSize = Math.min(width, height);
        return new RectF(0, 0, imageSize, imageSize);
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mCircleColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The circle is drawn before super.onDraw so the image lands on top of it.
        RectF rect = getRect();
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.right / 2, mPaint);
        super.onDraw(canvas);
    }

    public CircleBackgroundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Theme theme = context.getTheme();
        TypedArray array = theme.obtainStyledAttributes(attrs, R.styleable.CircleBackgroundImageView, 0, 0);
        try {
            // Defaults to 0, which is fully transparent, when the attribute is absent; the value
            // has to be read before init copies it into the paint.
            mCircleColor = array.getColor(R.styleable.CircleBackgroundImageView_circleColor, 0);
        } finally {
            array.recycle();
        }

        init();
    }
}
