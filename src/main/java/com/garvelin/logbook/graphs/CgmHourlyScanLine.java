/*
 * Draws a vertical scan line over the hourly graph together with the hovered time and, when it is
 * positive, the median reading. update stores the x position and the three strings in a HoverData
 * instance and requests a redraw. onDraw places the time at the top, then builds the median row
 * from right to left as label, units and value. In right-to-left locales the measured text widths
 * are added to the left padding instead.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvelin.i18n.InputUtility;
import com.garvelin.i18n.LocaleUtility;
import com.garvelin.logbook.R;

public class CgmHourlyScanLine extends View {


    /**
     * Holds what the scan line currently shows; the default median of "0.0" keeps the median row
     * hidden until a positive value is set.
     */
    static class HoverData {
        float x;
        String medianDisplayValue;
        String bgUnitsText;
        String time;

        public HoverData() {
            x = 0.0f;
            medianDisplayValue = String.valueOf(0.0);
            bgUnitsText = "";
            time = "";
        }
    }

    private HoverData mHoverData;
    private Paint mLinePaint;
    private Paint mTextPaint;

    public CgmHourlyScanLine(Context context) {
        super(context);
        init();
    }

    public CgmHourlyScanLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CgmHourlyScanLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sum of the paint's descent and (negative) ascent, used to place text below the top padding
     */
    private float getYOffset(Paint paint) {
        // Ascent is negative, so the sum is negative, and subtracting it moves the baseline below
        // the top padding. Example: an ascent of -30 and a descent of 8 give -22, which puts the
        // baseline at paddingTop + 22.
        return paint.descent() + paint.ascent();
    }

    private void init() {
        mHoverData = new HoverData();
        mLinePaint = new Paint();
        mLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.actionPrimary));
        mLinePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_scan_line_width));
        mTextPaint = new Paint();
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        // Right alignment makes every x passed to drawText the right edge of the text.
        mTextPaint.setTextAlign(Paint.Align.RIGHT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (LocaleUtility.isRtl()) {
            canvas.translate(getScrollX(), getScrollY());
        }
        // The line runs from the top graph offset to the bottom graph offset at the hovered x.
        canvas.drawLine(mHoverData.x,
                getResources().getDimensionPixelSize(R.dimen.graph_offset_top),
                mHoverData.x,
                canvas.getHeight() - getResources().getDimensionPixelSize(R.dimen.graph_offset_bottom),
                mLinePaint);

        // time
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.onSurfaceTertiary));
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scan_time_text_size));
        // In left-to-right layouts the time ends at the right padding; in right-to-left layouts
        // its width is added to the left padding, so its right edge lands that far in.
        int xStart = LocaleUtility.isRtl() ? getPaddingLeft() + (int) mTextPaint.measureText(mHoverData.time) : getWidth() - getPaddingRight();
        canvas.drawText(
                mHoverData.time,
                xStart,
                getPaddingTop() - getYOffset(mTextPaint),
                mTextPaint);

        // medianDisplayValue must parse as a float; a non-numeric string throws here.
        if (Float.valueOf(mHoverData.medianDisplayValue) > 0) {

            /* draw median label and unit */
            mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scan_unit_text_size));
            mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.onSurfaceSecondary));
            // Measured at the unit text size and reused below to shift the units and the value
            // left of the label.
            int medianTextSize =  (int)mTextPaint.measureText(getContext().getString(R.string.space_median));
            xStart = LocaleUtility.isRtl() ? getPaddingLeft() + medianTextSize : getWidth() - getPaddingRight();
            canvas.drawText(
                    getContext().getString(R.string.space_median),
                    xStart,
                    getResources().getDimensionPixelSize(R.dimen.cgm_daily_median_text_position),
                    mTextPaint);

            mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scan_unit_text_size));
            mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.graphsMedian));
            int unitTextSize = (int)mTextPaint.measureText(mHoverData.bgUnitsText);
            // In left-to-right layouts the units end where the label begins. Example: width 400,
            // right padding 16 and label width 60 give a right edge of 324.
            xStart = LocaleUtility.isRtl() ? getPaddingLeft() + medianTextSize + unitTextSize : getWidth() - getPaddingRight() - medianTextSize;
            canvas.drawText(
                    mHoverData.bgUnitsText,
                    xStart,
                    getResources().getDimensionPixelSize(R.dimen.cgm_daily_median_text_position),
                    mTextPaint);

            /* draw value */
            mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.graphsMedian));
            mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_scan_value_text_size));
            // Measured with the locale's decimal separator and at the value text size, so the
            // offset matches the string that is actually drawn.
            int medianValueSize =  (int)mTextPaint.measureText(InputUtility.getWithDecimalSeparatorBaseOnLocale(mHoverData.medianDisplayValue));
            xStart = LocaleUtility.isRtl() ? getPaddingLeft() + medianTextSize + unitTextSize + medianValueSize
                     : getWidth() - getPaddingRight() - medianTextSize - unitTextSize;
            canvas.drawText(InputUtility.getWithDecimalSeparatorBaseOnLocale(mHoverData.medianDisplayValue),
                    xStart,
                    getResources().getDimensionPixelSize(R.dimen.cgm_daily_median_text_position),
                    mTextPaint);
        }
    }

    /**
     * Sets the scan line's x position and the texts shown next to it.
     */
    public void update(float x, String medianDisplayValue, String bgUnitsText, String time) {
        mHoverData.x = x;
        mHoverData.medianDisplayValue = medianDisplayValue;
        mHoverData.bgUnitsText = bgUnitsText;
        mHoverData.time = time;

        invalidate();
    }

    public HoverData getmHoverData() {
        return mHoverData;
    }
}
