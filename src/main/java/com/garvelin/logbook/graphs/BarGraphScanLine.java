/*
 * Draws one vertical line at an x position and vertical span set from outside, using the primary
 * action colour and a stroke width from resources. A caller moves the line through update, which
 * triggers a redraw, and getXPosition reports where the line currently sits.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.garvelin.logbook.R;

public class BarGraphScanLine extends View {
    private Paint mPaint;

    private float xPosition;
    private int startY;
    private int endY;

    public BarGraphScanLine(Context c, AttributeSet attrs) {
        super(c, attrs);
        init();
    }

    public void init() {
        mPaint = new Paint();
        mPaint.setColor(getResources().getColor(R.color.actionPrimary));
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_scan_line_width));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawLine(xPosition, startY, xPosition, endY, mPaint);
    }

    /**
     * Stores the new geometry and calls invalidate so the next onDraw shows it. Until the first
     * call all three values are zero.
     */
    public void update(float xPosition, int startY, int endY) {
        this.xPosition = xPosition;
        this.startY = startY;
        this.endY = endY;

        invalidate();
    }

    public float getXPosition() {
        return xPosition;
    }

}
