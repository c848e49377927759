/*
 * Draws the shared background of a 24-hour glucose graph for subclasses to call from their own
 * drawing: axis labels with horizontal grid lines, the target-range band, and a title with an info
 * button. getXCordinate maps minutes of the day to x, and getYCordinate maps internal glucose
 * values to y, both using the offsets loaded in init. renderTitle places the info bitmap and its
 * touch area, and onTouchEvent later reports presses on that area to the listener.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.i18n.LocaleUtility;
import com.garvelin.library.font.NunitoSansFontFactory;
import com.garvelin.library.ui.graphs.GraphUtilities;
import com.garvelin.library.utilities.PixelUtility;
import com.garvelin.logbook.R;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;

import app.preferences.AppPreferences;

/**
 * Shares the functionality needed to draw the graph background with axis labels, target range and title.
 */
public class HourlyGraphView  extends View {

    /**
     * Where the info bitmap is drawn. renderTitle sets it only in left-to-right layouts.
     */
    protected Rect mRectInfo;
    /**
     * The info button's touch area, 20dp larger than the bitmap on the left, right and bottom. It
     * stays empty until renderTitle runs in a left-to-right layout, so no touch can hit it before
     * then.
     */
    protected Rect mClickableRect;
    protected int mGraphOffsetLeft;
    protected int mGraphOffsetTop;
    protected int mGraphOffsetBottom;
    /**
     * Holds {normalGlucoseMin, beforeMealNormalGlucoseMax} in internal units. The field is static,
     * so all instances share it and each new view's init overwrites it.
     */
    protected static int[] mTargetRange;
    protected int beforeMealNormalGlucoseMax;
    protected int afterMealNormalGlucoseMax;
    protected int normalGlucoseMin;

    protected Bitmap mBitmap;

    protected Paint mPaint;

    private Paint mTargetRangePaint;
    private Paint mAxisPaint;
    private Paint mTitlePaint;

    /**
     * Character count at which renderTitle splits the title onto two lines.
     */
    private static final int LINE_LENGTH = 30;
    /**
     * Internal value mapped to the top of the plot area. Larger values land above mGraphOffsetTop.
     */
    private static final int BG_MAX = 43400;


    /**
     * Grid line positions in internal units. They are converted to display units only for the
     * label text.
     */
    private static final int[] Y_LABELS = {
            40000,
            20000,
            7000
    };

    public OnInfoClickListener mOnInfoClickListener;

    public HourlyGraphView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    private void init() {
        // Preferences are read once here, so later changes reach only views built afterwards.
        GKPreferences preferences = AppPreferences.getGKPreferences(getContext());
        int[] range = {preferences.normalGlucoseMin, preferences.beforeMealNormalGlucoseMax};
        mTargetRange = range;
        normalGlucoseMin = preferences.normalGlucoseMin;
        beforeMealNormalGlucoseMax = preferences.beforeMealNormalGlucoseMax;
        afterMealNormalGlucoseMax = preferences.afterMealNormalGlucoseMax;

        mTargetRangePaint = new Paint();
        mTargetRangePaint.setColor(ContextCompat.getColor(getContext(), R.color.graphsTargetRange));

        mPaint = new Paint();

        Typeface tf = NunitoSansFontFactory.INSTANCE.getRegular();
        mAxisPaint = new Paint();
        mAxisPaint.setTypeface(tf);
        mAxisPaint.setColor(ContextCompat.getColor(getContext(), R.color.borderSecondary));
        mAxisPaint.setStyle(Paint.Style.FILL);
        mAxisPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.xAxisMarksTextSize));

        mTitlePaint = new Paint();
        mTitlePaint.setTypeface(tf);
        mTitlePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.graph_title_text_size));
        mTitlePaint.setColor(ContextCompat.getColor(getContext(), R.color.onSurfaceSecondary));

        mGraphOffsetTop = getResources().getDimensionPixelSize(R.dimen.graph_offset_top);
        mGraphOffsetBottom = getResources().getDimensionPixelSize(R.dimen.graph_offset_bottom);
        mGraphOffsetLeft = getResources().getDimensionPixelSize(R.dimen.graph_offset_left);

        mRectInfo = new Rect();
        mClickableRect = new Rect();

        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.overlay_graph_info_button);
    }

    /**
     * Used only for label text. All positions are computed from internal values.
     */
    protected float getBGByPrefUnits(final int bgValue) {
        double display;
        if (AppPreferences.getUnitPreferences(getContext()) == BloodGlucoseUnits.MMOL) {
            display = ConversionUtil.internalToMmol(bgValue);
        } else {
            display = ConversionUtil.internalToMgdl(bgValue);
        }
        return (float) display;
    }

    /**
     * time is minutes since midnight, so 0 maps to the left offset and 1440 to the right padding
     * edge. Example: width 1000, left offset 100 and right padding 0 give 900 px, and time 720
     * lands at 450 + 100 = 550.
     */
    protected float getXCordinate(final int time) {
        float rightPadding = getPaddingRight();
        float actualGraphWidth = getWidth() - (mGraphOffsetLeft + rightPadding);
        float dayWidth = time / 1440f;
        return (actualGraphWidth * dayWidth) + mGraphOffsetLeft;
    }

    /**
     * The mapping is inverted so that larger values sit higher. Example: height 600 with top and
     * bottom offsets of 50 gives 500 px. 21700 is half of BG_MAX, so it lands at 250 + 50 = 300,
     * and 0 lands at 550.
     */
    protected float getYCordinate(final float bgValue) {
        int actualGraphHeight = getHeight() - (mGraphOffsetTop + mGraphOffsetBottom);
        float dayHeight = bgValue / BG_MAX;
        return (actualGraphHeight * (1 - dayHeight)) + mGraphOffsetTop;
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();

        // Only a press that starts inside the clickable area is consumed. The listener is invoked
        // directly, so setOnInfoClickListener must have run before a touch can reach that area.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (mClickableRect.contains(x, y)) {
                mOnInfoClickListener.onInfoClicked();
                return true;
            }
        }

        return super.onTouchEvent(event);

    }

    protected void renderAxisLabel(Canvas canvas) {

        String[] xLabels;
        if (DateUtil.is24HourFormat(getContext())) {
            xLabels = getContext().getResources().getStringArray(R.array.x_label_time_24_format);
        } else {
            xLabels = getContext().getResources().getStringArray(R.array.x_label_time);
        }
        mAxisPaint.setTextAlign(Paint.Align.LEFT);
        // draw x axis labels: first left-aligned, last right-aligned, others centered
        for (int i = 0; i < xLabels.length; ++i) {
            float stringWidth = mAxisPaint.measureText(xLabels[i]);
            int actualWidth = getWidth() - getPaddingRight() - mGraphOffsetLeft;
            // Integer division places label i at i quarters of the plot width. Example: 900 px and
            // i = 2 give 450.
            float x = actualWidth * i / 4;
            if (i == 0) {
                x += mGraphOffsetLeft;
            } else if (i == xLabels.length - 1) {
                // The last label is shifted left by its own width so that it ends at the plot's
                // right edge.
                x += mGraphOffsetLeft - stringWidth;
            } else {
                x += mGraphOffsetLeft - stringWidth / 2;
            }
            canvas.drawText(xLabels[i], x, getHeight() - getPaddingBottom(), mAxisPaint);
        }


        // ascent is negative, so this value is minus half the text height. Subtracting it centers
        // each label vertically on its grid line.
        float yOffset = (mAxisPaint.descent() + mAxisPaint.ascent()) / 2;
        mAxisPaint.setTextAlign(Paint.Align.RIGHT);
        mAxisPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_indicator_line_stroke_width));
        // draw y axis labels
        for (int label : Y_LABELS) {
            String printLabel = GraphUtilities.formatAxisLabel(getBGByPrefUnits(label));
            canvas.drawText(printLabel, getResources().getDimensionPixelSize(R.dimen.graph_y_label_right_pos), getYCordinate(label) - yOffset, mAxisPaint);
            // The same paint, with the stroke width set above, draws the grid line across the plot
            // at the label's height.
            canvas.drawLine(mGraphOffsetLeft, getYCordinate(label), getWidth() - getPaddingRight(), getYCordinate(label), mAxisPaint);
        }
    }

    protected void renderTargetRange(Canvas canvas) {
        // draw target range rectangle
        canvas.drawRect(mGraphOffsetLeft, getYCordinate(mTargetRange[0]), getWidth() - getPaddingRight(), getYCordinate(mTargetRange[1]), mTargetRangePaint);
    }

    protected void renderTitle(String title, Canvas canvas) {
        // The info button's x for a one-line title: 10dp plus twice the left padding plus the text
        // width. Example: padding 16, 10dp as 30 px and text 200 px give 262.
        int titleWidth = PixelUtility.dpToPixels(getResources(), 10) + (getPaddingLeft() * 2) + (int) mTitlePaint.measureText(title);
        // Titles of LINE_LENGTH characters or more are split at that character index onto two
        // lines.
        if (title.length() < LINE_LENGTH) {
            canvas.drawText(title,
                    LocaleUtility.isRtl() ? getWidth() - getPaddingRight() - (int) mTitlePaint.measureText(title) : getPaddingLeft(),
                    getPaddingTop() + 3 - (mTitlePaint.descent() + mTitlePaint.ascent()),
                    mTitlePaint);
        } else {
            String firstString = title.substring(0, LINE_LENGTH);
            String secondString = title.substring(LINE_LENGTH);

            int firstStringWidth = LocaleUtility.isRtl() ? getWidth() - getPaddingRight() - (int) mTitlePaint.measureText(firstString) : getPaddingLeft();
            int secondStringWidth = LocaleUtility.isRtl() ? getWidth() - getPaddingRight() - (int) mTitlePaint.measureText(secondString) : getPaddingLeft();

            canvas.drawText(firstString,
                    firstStringWidth,
                    getPaddingTop() + 3 - (mTitlePaint.descent() + mTitlePaint.ascent()),
                    mTitlePaint);
            canvas.drawText(secondString,
                    secondStringWidth,
                    getPaddingTop() - (mTitlePaint.descent() + mTitlePaint.ascent()) * 3,
                    mTitlePaint);
            // With two lines the button follows the first line only, without the extra 10dp and
            // doubled padding.
            titleWidth = (int) (getPaddingLeft() + mTitlePaint.measureText(firstString));
        }

        // No button or touch area is set in right-to-left layouts, so mClickableRect keeps its
        // previous value there, or stays empty if it was never set.
        if (!LocaleUtility.isRtl()) {
            mRectInfo.set(titleWidth, getPaddingTop(), titleWidth + mBitmap.getWidth(), getPaddingTop() + mBitmap.getHeight());

            int touchPadding = PixelUtility.dpToPixels(getResources(), 20);
            mClickableRect.set(titleWidth - touchPadding, getPaddingTop(), titleWidth + mBitmap.getWidth() + touchPadding, getPaddingTop() + mBitmap.getHeight() + touchPadding);

            canvas.drawBitmap(mBitmap, null, mRectInfo, mTitlePaint);
        }
    }

    /**
     * Returns the live rect, which renderTitle updates on each draw.
     */
    public Rect getRectInfo() {
        return mRectInfo;
    }
    public int getmGraphOffsetLeft() {
        return mGraphOffsetLeft;
    }

    public void setOnInfoClickListener(OnInfoClickListener listener) {
        mOnInfoClickListener = listener;
    }

    public interface OnInfoClickListener {
        void onInfoClicked();
    }
}
