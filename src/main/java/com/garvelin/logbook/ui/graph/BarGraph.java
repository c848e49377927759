/*
 * Draws a bar chart of the entries in a BarGraphData: one bar per entry, spread from the left
 * start offset to the right padding, with guide lines for the range maximum and half, and sparse
 * date labels along the bottom. init must run first, because it stores the data and draw-finished
 * listener, inflates the layout once and prepares the guide-line and bar paints that onDraw reads.
 * onDraw lays out a rectangle per entry, keeps them for hit testing and notifies the listener.
 * Until a draw follows the latest init, hit testing and snap points use bar positions recomputed
 * from the parent's width.
 */
package com.garvelin.logbook.ui.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.graphs.SnappablePointHelper;
import com.garvelin.library.utilities.PixelUtility;
import com.garvelin.logbook.R;
import com.garvelin.logbook.model.BarGraphData;
import com.garvelin.util.DateUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BarGraph extends LinearLayout implements SnappablePointHelper.SnappablePoints {

    /**
     * X offset where the guide lines and the first bar start; the range labels are drawn further
     * left, at mLeftPadding.
     */
    private int mLineStartLeftPadding;
    private int mTopPadding;
    private int mBottomPadding;
    private int mLeftPadding;
    private int mRightPadding;

    /**
     * Plot-area bounds recorded by every onDraw and left public for outside readers; they are zero
     * until the first draw.
     */
    public int mStartX;
    public int mStartY;

    public int mEndX;
    public int mEndY;

    private Paint mHorizontalLinePaint;
    private Paint mRectPaint;
    private Paint mTextPaint;

    private GraphDrawnListener mGraphDrawnListener;

    /**
     * Rectangles from the latest draw. init resets this to null, which makes hit testing fall back
     * to barCoordinatesWithoutDrawing.
     */
    private List<BarGraphDrawingEntry> barGraphDrawingEntries;
    private BarGraphData data;
    /**
     * Left and right x of each bar as integer pairs, in the same order as the data list.
     */
    private List<Pair<Integer, Integer>> barCoordinatesWithoutDrawing;

    private View mView;

    private int mHeight;
    private int mWidth;

    public BarGraph(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTopPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mBottomPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mRightPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mLineStartLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_offset_left);
    }

    public BarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTopPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mBottomPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mRightPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mLineStartLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_offset_left);
    }

    public BarGraph(Context context, AttributeSet attrs, int defStyleAttr, int defStyleSecondary) {
        super(context, attrs, defStyleAttr, defStyleSecondary);
        mTopPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mBottomPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mRightPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mLineStartLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_offset_left);
    }

    public BarGraph(Context context) {
        super(context);
        mTopPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mBottomPadding = getResources().getDimensionPixelSize(R.dimen.bar_graph_top_padding);
        mLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mRightPadding = getResources().getDimensionPixelSize(R.dimen.graph_padding);
        mLineStartLeftPadding = getResources().getDimensionPixelSize(R.dimen.graph_offset_left);
    }

    /**
     * Spreads the bars so the first starts at the left offset and the last ends at the right edge.
     * The gap is (width - barWidth * n) / (n - 1); for width 300, bar 6 and 7 entries, it is (300
     * - 42) / 6 = 43, giving bars at 0, 49, ... 294 that end at 300. Width comes from the parent
     * view, and the bar width is a fixed 6 dp.
     */
    private void calculateBarPositionsWithoutDrawing() {
        int entryCount = data.getList().size();

        barCoordinatesWithoutDrawing = new ArrayList<>();

        int rightmostXAxis = ((View)getParent()).getWidth() - mRightPadding;
        int leftmostXAxis = mLineStartLeftPadding;

        float currentX = leftmostXAxis;

        float viewWidth = rightmostXAxis - leftmostXAxis;

        final int barWidthDp = 6;
        final int labelOffsetForSinglePixelConversionDp = 1;
        float barWidth = PixelUtility.dpToPixels(getResources(), barWidthDp);

        float barOffset = (viewWidth - (barWidth * entryCount)) / (entryCount - labelOffsetForSinglePixelConversionDp);

        for (int i = 0; i < entryCount; i++) {
            barCoordinatesWithoutDrawing.add(new Pair<>((int) currentX, (int) (currentX + barWidth)));
            currentX += barWidth + barOffset;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Sizes come from the measure specs rather than the final layout, and onDraw uses them for
        // the right and bottom edges of the plot.
        mWidth = MeasureSpec.getSize(widthMeasureSpec);
        mHeight = MeasureSpec.getSize(heightMeasureSpec);
    }

    /**
     * Values from 1000 up are shown in whole thousands, truncated by integer division: 12500
     * becomes "12k", 999 stays "999".
     */
    private String convertToKNotation(int value) {
        if (value < 1000F) {
            return String.valueOf(value);
        }

        return value / 1000 + "k";
    }

    private Point getBoundsForText(String text, Paint paint) {
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);

        return new Point(bounds.width(), bounds.height());
    }

    /**
     * Can be called again with new data. Drawn rectangles are cleared, so lookups recompute
     * positions until the next draw.
     */
    public void init(BarGraphData data, GraphDrawnListener graphDrawnListener) {
        boolean firstInit = mView == null;
        mView = this;
        this.data = data;
        this.mGraphDrawnListener = graphDrawnListener;
        barGraphDrawingEntries = null;

        // LinearLayout skips onDraw by default as a ViewGroup, so drawing has to be switched on
        // explicitly.
        setWillNotDraw(false);

        // mView is null only before the first init, so the layout is inflated once and repeated
        // calls add no duplicate children.
        if (firstInit) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.bar_graph_layout, this, true);
        }

        mHorizontalLinePaint = new Paint();
        mHorizontalLinePaint.setColor(ContextCompat.getColor(getContext(), R.color.borderPrimary));
        mHorizontalLinePaint.setStyle(Paint.Style.FILL);
        mHorizontalLinePaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_indicator_line_stroke_width));

        mRectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BarGraphData.BarType graphType = data.getGraphType();
        // STEPS and EXERCISE share the exercise colour, INSULIN uses its own, and every other type
        // falls to the food colour.
        switch (graphType) {
            case STEPS:
            case EXERCISE: mRectPaint.setColor(ContextCompat.getColor(getContext(), R.color.dataTypeExercise));
                break;
            case INSULIN: mRectPaint.setColor(ContextCompat.getColor(getContext(), R.color.dataTypeInsulin));
                break;
            default: mRectPaint.setColor(ContextCompat.getColor(getContext(), R.color.dataTypeFood));
        }
        mRectPaint.setStyle(Paint.Style.FILL);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int rangeMaxInt = (int) data.getMaxRange();
        String rangeMax = Integer.toString(rangeMaxInt);
        String rangeHalf = Integer.toString(rangeMaxInt / 2);

        // convert values to 1k notation if we are drawing steps
        if (data.getGraphType() == BarGraphData.BarType.STEPS) {
            rangeMax = convertToKNotation(rangeMaxInt);
            rangeHalf = convertToKNotation(rangeMaxInt / 2);
        }

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTypeface(Typeface.SANS_SERIF);
        mTextPaint.setColor(ContextCompat.getColor(getContext(), R.color.borderSecondary));
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.xAxisMarksTextSize));

        Point rangeMaxBounds = getBoundsForText(rangeMax, mTextPaint);
        Point rangeHalfBounds = getBoundsForText(rangeHalf, mTextPaint);
        Point xAxisBounds = getBoundsForText("Feb 1", mTextPaint);

        // Taller of the two range labels; the top guide line sits half of this below the top
        // padding, so it crosses the middle of the maximum label drawn just above it.
        int dateYStartMark = rangeMaxBounds.y < rangeHalfBounds.y ? rangeHalfBounds.y : rangeMaxBounds.y;
        int graphTopMark = mTopPadding + dateYStartMark / 2;
        int graphLeftMark = mLineStartLeftPadding;
        int graphRightMark = mWidth - mRightPadding;
        // The bottom padding is taken twice and the height of a sample date label is subtracted,
        // leaving room for the date row whose baseline is one padding above the bottom.
        int graphBottomMark = mHeight - mBottomPadding * 2;
        graphBottomMark -= xAxisBounds.y;
        int maxRangeY = graphTopMark;
        int halfRangeY = graphTopMark + (graphBottomMark - graphTopMark) / 2;

        mStartX = graphLeftMark;
        mEndX = graphRightMark;
        mStartY = graphTopMark;
        mEndY = graphBottomMark;

        final int labelOffsetForSinglePixelConversionDp = 1;
        int entryCount = data.getList().size();
        float barWidth = getResources().getDimensionPixelSize(R.dimen.carelinkBetweenTextVertical);
        // Same end-to-end spacing as calculateBarPositionsWithoutDrawing, but using this view's
        // measured width and a dimension resource for the bar width.
        float barOffset = (graphRightMark - (graphLeftMark + (barWidth * entryCount))) / (entryCount - labelOffsetForSinglePixelConversionDp);
        float halfGraphHeightWithTopPadding = graphBottomMark - graphTopMark;
        // Pixels per data unit over the full plot height; with 200 px and a maximum of 100, a
        // value of 30 gets a bar top 60 px above the bottom line.
        double factorToScale = halfGraphHeightWithTopPadding / (double) rangeMaxInt;
        float currentX = graphLeftMark;
        canvas.drawText(rangeMax, mLeftPadding, mTopPadding + dateYStartMark, mTextPaint);
        // Baseline is half the label height below the half line, so the text sits vertically
        // centred on it.
        canvas.drawText(rangeHalf, mLeftPadding, halfRangeY + rangeHalfBounds.y / 2, mTextPaint);


        canvas.drawLine(graphLeftMark, maxRangeY, graphRightMark, maxRangeY, mHorizontalLinePaint);
        canvas.drawLine(graphLeftMark, halfRangeY, graphRightMark, halfRangeY, mHorizontalLinePaint);

        barGraphDrawingEntries = new ArrayList<>(entryCount);

        List<BarGraphData.BarEntry> entries = data.getList();
        Date prevDate = null;
        int lastLabelIndex = 0;
        int indexStep = 1;

        // Labels go on every bar up to 7 entries, on every second bar for 8–14, and on every fifth
        // bar for 15–31. From 32 on the step stays 1.
        if (entries.size() > 7 && entries.size() <= 14) {
            indexStep = 2;
        } else if (entries.size() > 14 && entries.size() < 32) {
            indexStep = 5;
        }

        for (int i = 0; i < entries.size(); i++) {
            BarGraphData.BarEntry entry = entries.get(i);

            double value = entry.value;

            Date date = entry.date;


            String dateString = null;

            int barStartY = maxRangeY;
            // Values at or above the maximum are clipped to the top guide line; a zero value
            // yields a bar of zero height.
            if (value < rangeMaxInt) {
                barStartY = (int) Math.round(graphBottomMark - (value * factorToScale));
            }

            int barCurrentEndX = (int) (currentX + barWidth);

            // The first label shows month and day; later labels show only the day unless the month
            // differs from the previously labelled date. For 10 entries from the 28th of one month
            // with step 2, the 1st of the next month gets month and day again.
            if (i == lastLabelIndex) {
                if (i == 0) {
                    dateString = LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(date);
                    prevDate = date;
                }
                else {
                    boolean isSameMonth = DateUtil.isSameMonth(prevDate, date);
                    if (!isSameMonth) {
                        dateString = LocalizedDateUtil.formatBarGraphMonthAndDayOfMonthFormat(date);
                    } else {
                        dateString = LocalizedDateUtil.formatBarGraphDayOfMonthFormat(date);
                    }

                    prevDate = date;
                }

                lastLabelIndex += indexStep;
            }


            Rect rect = new Rect((int) currentX, barStartY,
                    barCurrentEndX, graphBottomMark);


            BarGraphDrawingEntry barGraphDrawingEntry = new BarGraphDrawingEntry(entry, rect, dateString);
            barGraphDrawingEntries.add(barGraphDrawingEntry);

            currentX += barWidth + barOffset;
        }

        mTextPaint.setTextAlign(Paint.Align.CENTER);

        int counter = 0;

        for (BarGraphDrawingEntry drawingEntry : barGraphDrawingEntries) {
            canvas.drawRect(drawingEntry.rect, mRectPaint);


            if (drawingEntry.dateString != null) {
                // A label on the last bar is right-aligned to the bar's right edge; every other
                // label is centred under its bar.
                if (counter == entryCount - 1) {
                    mTextPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(drawingEntry.dateString, drawingEntry.rect.right, mHeight - mBottomPadding, mTextPaint);
                } else {
                    canvas.drawText(drawingEntry.dateString, (drawingEntry.rect.left + drawingEntry.rect.right) / 2, mHeight - mBottomPadding, mTextPaint);
                }
            }

            ++counter;
        }


        // The listener is called on every draw, and init must have supplied it.
        mGraphDrawnListener.onGraphDrawn();
    }


    /**
     * Edges are inclusive, and null comes back for x in a gap between bars or with no data. Before
     * any draw since init, positions are first computed from the parent's width.
     */
    public BarGraphData.BarEntry getBarDataForXPosition(float xPos) {

        if (data != null && barGraphDrawingEntries == null) {
            calculateBarPositionsWithoutDrawing();
        }

        if (barGraphDrawingEntries != null) {
            for (BarGraphDrawingEntry barGraphDrawingEntry: barGraphDrawingEntries) {
                if (barGraphDrawingEntry.rect.left <= xPos && barGraphDrawingEntry.rect.right >= xPos) {
                    return barGraphDrawingEntry.dataEntry;
                }
            }
        } else if (data != null && barCoordinatesWithoutDrawing != null) {
            for (int i = 0; i < barCoordinatesWithoutDrawing.size(); i++) {
                Pair<Integer, Integer> coordinates = barCoordinatesWithoutDrawing.get(i);
                if (coordinates.first <= xPos && coordinates.second >= xPos) {
                    return data.getList().get(i);
                }
            }
        }

        return null;
    }

    @Override
    public List<Float> getSnappablePoints() {

        List<Float> list = new ArrayList<>();

        if (data == null) return list;

        calculateBarPositionsWithoutDrawing();

        List<BarGraphData.BarEntry> barGraphEntries = data.getList();

        for (int i = 0; i < barGraphEntries.size(); i++) {

            if (barGraphEntries.get(i).value > 0) {

                float snappablePoint = barCoordinatesWithoutDrawing.get(i).first + (barCoordinatesWithoutDrawing.get(i).second - barCoordinatesWithoutDrawing.get(i).first)/2F;

                list.add(snappablePoint);
            }
        }

        return list;
    }

    public interface GraphDrawnListener {
        void onGraphDrawn();
    }

    /**
     * Pairs a data entry with the rectangle it was drawn in and its date label, which is null when
     * that bar has no label.
     */
    public static class BarGraphDrawingEntry {
        public BarGraphData.BarEntry dataEntry;
        public Rect rect;
        public String dateString;

        public BarGraphDrawingEntry(BarGraphData.BarEntry dataEntry, Rect rect, String dateString) {
            this.dataEntry = dataEntry;
            this.rect = rect;
            this.dateString = dateString;
        }
    }
}
