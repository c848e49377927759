/*
 * Draws a day of glucose readings as colored dots over a striped band that marks the target range,
 * and maps an x position back to the reading drawn there. setReadingsDataSource and onSizeChanged
 * both call sortGraphPointArrays, which splits the readings into a CGM point list and a
 * fingerstick point list; the lookup methods search those lists. Point positions depend on the
 * current width and height, so lists built before the first onSizeChanged use a zero size and are
 * rebuilt once the size is known. onDraw does not use the stored lists and recomputes every point
 * from readings on each pass. If init finds no preferences, it stops early and onDraw draws
 * nothing.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.models.BgRange;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.library.ui.graphs.GraphUtilities;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.ReadingDataSource;
import com.garvelin.logbook.utility.PumpCgmGraphUtility;
import com.garvelin.util.CollectionUtility;
import com.garvelin.util.ConversionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.preferences.AppPreferences;

public class CgmGraphView extends View {

    private ReadingDataSource readingsDataSource;
    /**
     * Null until setReadingsDataSource runs, then the source's data or an empty list.
     */
    private List<GKReadingEntry> readings;
    /**
     * Holds points for readings where isCgmReading is true; both lists are rebuilt together by
     * sortGraphPointArrays.
     */
    private List<CgmGraphPoint> cgmReadings;
    private List<CgmGraphPoint> bgReadings;

    private GKPreferences preferences;
    /**
     * Three labels in display units: the upper in-range bound, the lower in-range bound and the
     * fixed top of the scale.
     */
    private float[] yAxisMarks;

    /**
     * Zero until onSizeChanged runs, so points computed earlier all get positions for a zero-sized
     * view.
     */
    private int width = 0;
    private int height = 0;
    private float cgmGraphRadius;
    private float bgGraphRadius;
    private Context context;

    Paint lowReadingPaint;
    Paint inRangePaint;
    Paint inRangeStripPaint;
    Paint highReadingPaint;
    Paint manualReadingPaint;
    Paint highReadingHatPaint;
    Paint calculatedPaint;

    /**
     * Dot radii and the caret stroke width in dp, converted to pixels in init.
     */
    private static final int CGM_GRAPH_POINT_RADIUS_DP = 1;
    private static final int BG_GRAPH_POINT_RADIUS_DP = 3;
    private static final float HIGH_READING_STROKE_DP = 1.5f;

    /**
     * Comparator to find cgm readings along a vertical scan line.
     */
    private static final Comparator<CgmGraphPoint> CGM_SCAN_LINE_COMPARATOR
            = (point1, point2) -> {
        // Points closer in x than the larger of the two radii compare as equal, so a binary search
        // with a radius-0 probe hits any dot that spans the probe's x. Example: a dot at x=100
        // with radius 3 and a probe at 102 differ by 2, which is less than 3, so they match; a
        // probe at 103 differs by 3, which is not less than 3, so it falls through to ordering by
        // x.
        int radius = Math.max(point1.radius, point2.radius);
        if (Math.abs(point1.position.x - point2.position.x) < radius) {
            return 0;
        }
        // Otherwise points are ordered by the signed difference of their x positions.
        return point1.position.x - point2.position.x;
    };

    public CgmGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public void setReadingsDataSource(ReadingDataSource readingsDataSource) {
        this.readingsDataSource = readingsDataSource;
        // A null source becomes an empty list, so rebuilding and drawing simply produce no points.
        this.readings = (readingsDataSource != null) ? readingsDataSource.getData() : Collections.emptyList();
        sortGraphPointArrays();
    }

    /**
     * Return the reading closest to the given x position. The reading needs to
     * be within the radius of a point to be returned.
     *
     * @param xPos x position on the graph
     * @return The closest reading within the radius, or null if there is none.
     */
    public GKReadingEntry getCgmReadingForPosition(int xPos) {
        Point point = new Point(xPos, 0);
        // The probe has radius 0, so the comparator's tolerance comes only from the stored point's
        // radius; the probe's paint and entry are never read.
        CgmGraphPoint cgmPoint = new CgmGraphPoint(point, null, 0, null);
        int index = Collections.binarySearch(cgmReadings, cgmPoint, CGM_SCAN_LINE_COMPARATOR);
        // A negative index means no CGM dot covers xPos.
        if (index < 0) {
            return null;
        }
        return cgmReadings.get(index).readingEntry;
    }

    /**
     * Return the reading closest to the given x position. The reading needs to
     * be within the radius of a point to be returned. Linear run time as there
     * are possibly multiple readings within the search radius.
     *
     * @param xPos x position on the graph
     * @param bgReading reading to look up directly; if not null, xPos is ignored
     * @return The closest reading within the radius, or null if there is none.
     */
    public GKReadingEntry getBgForPosition(int xPos, GKReadingEntry bgReading) {
        int minDistance = Integer.MAX_VALUE;
        int index = -1;
        if (bgReading != null) {
            // Direct lookup ignores xPos and matches on equal bg value and equal timestamp; when
            // several points match, the first one is returned.
            List<CgmGraphPoint> points = CollectionUtility.filter(bgReadings,
                    point -> point.readingEntry.getBgValue() == bgReading.getBgValue() && point.readingEntry.getTimestamp().equals(bgReading.getTimestamp()));
            if (points.isEmpty()) {
                return null;
            }

            return points.get(0).readingEntry;
        } else {
            // Linear scan keeps the nearest dot whose radius covers xPos. Because the test is
            // strict, a tie keeps the earlier index: for dots at x=50 and x=54 with radius 3, xPos
            // 52 is 2 from each and returns the first.
            for (int i = 0; i < bgReadings.size(); i++) {
                CgmGraphPoint point = bgReadings.get(i);
                int distance = Math.abs(point.position.x - xPos);
                if (Math.abs(distance) <= point.radius && distance < minDistance) {
                    minDistance = distance;
                    index = i;
                }
            }
            if (index < 0) {
                return null;
            }

            return bgReadings.get(index).readingEntry;
        }
    }

    /**
     * Return an in-memory graph point representation of an event.
     *
     * @param event reading to place on the graph
     * @return the graph point for the reading
     */
    private CgmGraphPoint getCgmGraphPoint(GKReadingEntry event) {
        Point point = new Point();
        // x comes from the timestamp scaled to the view width, and y from the bg value scaled to
        // the view height.
        point.x = PumpCgmGraphUtility.getXPositionForEvent(getContext(), event.getTimestamp(), width);
        point.y = PumpCgmGraphUtility.getYPositionForBg(event.getBgValue(), height);
        // The color follows the reading's range under the user's preferences; a calculated EGV
        // overrides it with the calculated paint.
        Paint paint = getPaintForBgRange(event.getBgRange(preferences));
        if (event instanceof GKEgv && ((GKEgv) event).calculated) {
            paint = calculatedPaint;
        }

        // The pixel radius is truncated to int; for example, 1 dp at a density of 2.75 gives 2.75
        // px, which becomes 2.
        float radius = event.isCgmReading() ? cgmGraphRadius : bgGraphRadius;
        return new CgmGraphPoint(point, paint, (int) radius, event);
    }

    /**
     * Paint used to draw a reading in the given range.
     */
    private Paint getPaintForBgRange(BgRange range) {
        Paint paint;
        // NONE uses the manual-reading color, and any other unlisted range falls back to the
        // in-range color.
        switch (range) {
            case LO:
                paint = lowReadingPaint;
                break;
            case HI:
                paint = highReadingPaint;
                break;
            case IN_RANGE:
                paint = inRangePaint;
                break;
            case NONE:
                paint = manualReadingPaint;
                break;
            default:
                paint = inRangePaint;
                break;
        }
        return paint;
    }

    public CgmGraphView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Paints and colors are always set up; if no preferences are found, init returns before
     * setting the radii, the caret paint and yAxisMarks, and onDraw then skips drawing because
     * preferences is null.
     */
    private void init(Context context) {
        this.context = context;
        cgmReadings = new ArrayList<>();
        bgReadings = new ArrayList<>();
        lowReadingPaint = new Paint();
        inRangePaint = new Paint();
        highReadingPaint = new Paint();
        inRangeStripPaint = new Paint();
        manualReadingPaint = new Paint();
        calculatedPaint = new Paint();
        int lowColor = context.getResources().getColor(R.color.bgLow);
        int inRangeColor = context.getResources().getColor(R.color.bgInRangeLabel);
        int highColor = context.getResources().getColor(R.color.bgVeryHigh);
        int manualColor = context.getResources().getColor(R.color.borderSecondary);
        int calculatedColor = context.getResources().getColor(R.color.onSurfaceTertiary);

        // The striped bitmap is tiled in both directions to fill the in-range band drawn in
        // onDraw.
        Bitmap backgroundPattern = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.day_view_green_striped_background);
        BitmapShader shader = new BitmapShader(backgroundPattern, Shader.TileMode.REPEAT,
                Shader.TileMode.REPEAT);
        lowReadingPaint.setColor(lowColor);
        inRangePaint.setColor(inRangeColor);
        highReadingPaint.setColor(highColor);
        manualReadingPaint.setColor(manualColor);
        calculatedPaint.setColor(calculatedColor);
        inRangeStripPaint.setShader(shader);

        lowReadingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        inRangePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        highReadingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        inRangeStripPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        calculatedPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        manualReadingPaint.setFlags(Paint.ANTI_ALIAS_FLAG);

        preferences = AppPreferences.getGKPreferences(context);
        if (preferences == null) {
            return;
        }
        cgmGraphRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                CGM_GRAPH_POINT_RADIUS_DP, getResources().getDisplayMetrics());
        bgGraphRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                BG_GRAPH_POINT_RADIUS_DP, getResources().getDisplayMetrics());
        float highReadingHatStroke = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                HIGH_READING_STROKE_DP, getResources().getDisplayMetrics());
        // Copy of the high-reading paint with a wider stroke, used for the caret drawn above high
        // readings.
        highReadingHatPaint = new Paint(highReadingPaint);
        highReadingHatPaint.setStrokeWidth(highReadingHatStroke);

        // Marks are stored in internal units and converted once to the user's unit; the int cast
        // drops any fractional part before conversion.
        yAxisMarks = new float[] { preferences.afterMealNormalGlucoseMax, preferences.normalGlucoseMin, 400 * 100f /* Mg/Dl */ };
        BloodGlucoseUnits units = AppPreferences.getUnitPreferences(context);
        for (int i = 0; i < yAxisMarks.length; i++) {
            if (units == BloodGlucoseUnits.MMOL) {
                yAxisMarks[i] = (float) ConversionUtil.internalToMmol((int) yAxisMarks[i]);
            } else {
                yAxisMarks[i] = (float) ConversionUtil.internalToMgdl((int) yAxisMarks[i]);
            }
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Edit-mode previews and views without preferences draw only the base view.
        if (isInEditMode() || preferences == null) {
            return;
        }

        // The band spans from the after-meal maximum to the normal minimum, and starts right of
        // the label column so it does not cover the axis labels.
        int inRangeUpperY = PumpCgmGraphUtility.getYPositionForBg(
                preferences.afterMealNormalGlucoseMax, height);
        int inRangeLowerY = PumpCgmGraphUtility.getYPositionForBg(
                preferences.normalGlucoseMin, height);
        canvas.drawRect(PumpCgmGraphUtility.getXAxisMarksWidth(getContext()), inRangeUpperY, width, inRangeLowerY, inRangeStripPaint);

        Paint marksPaint = PumpCgmGraphUtility.getXAxisMarksPaint(getContext());
        float yCorrection = PumpCgmGraphUtility.getXAxisMarksYCorrection(getContext());

        // Labels sit at the left edge, with their baselines shifted by yCorrection relative to
        // their line.
        canvas.drawText(GraphUtilities.formatAxisLabel(yAxisMarks[0]), 0, inRangeUpperY + yCorrection, marksPaint);
        canvas.drawText(GraphUtilities.formatAxisLabel(yAxisMarks[1]), 0, inRangeLowerY + yCorrection, marksPaint);
        // The top reference line uses the same internal value as the third axis mark, whose label
        // is drawn at this y.
        int y = PumpCgmGraphUtility.getYPositionForBg(40000, height);
        canvas.drawLine(
                PumpCgmGraphUtility.getXAxisMarksWidth(getContext()), y, width, y,
                PumpCgmGraphUtility.getXAxisLinePaint(getContext()));

        canvas.drawLine(
                PumpCgmGraphUtility.getXAxisMarksWidth(getContext()), inRangeUpperY, width, inRangeUpperY,
                PumpCgmGraphUtility.getXAxisLinePaint(getContext()));

        canvas.drawLine(
                PumpCgmGraphUtility.getXAxisMarksWidth(getContext()), inRangeLowerY, width, inRangeLowerY,
                PumpCgmGraphUtility.getXAxisLinePaint(getContext()));

        canvas.drawText(GraphUtilities.formatAxisLabel(yAxisMarks[2]), 0, y + yCorrection, marksPaint);

        // Points are recomputed here from readings instead of reusing cgmReadings and bgReadings.
        if (readings != null) {
            for (GKReadingEntry event : readings) {
                CgmGraphPoint graphPoint = getCgmGraphPoint(event);
                Point point = graphPoint.position;
                canvas.drawCircle(point.x, point.y, graphPoint.radius, graphPoint.color);
                // Readings at or above the HI value get a caret above the dot. drawLines takes
                // point pairs as separate segments, so the apex is repeated to join the two
                // strokes. Example with radius 3: one stroke runs from (x-3.9, y-3.3) to (x,
                // y-5.1) and the other from there to (x+3.9, y-3.3).
                if(event.getBgValue() >= GKEgv.EGV_VALUE_HI) {
                    float x = point.x;
                    float yOffset = point.y;
                    float radius = graphPoint.radius;

                    float[] points = new float[] {
                            x - 1.3f * radius, yOffset - 1.1f * radius,
                            x, yOffset - 1.7f * radius,
                            x, yOffset - 1.7f * radius,
                            x + 1.3f * radius, yOffset - 1.1f * radius,
                    };
                    canvas.drawLines(points, highReadingHatPaint);
                }
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        // Positions depend on the new width and height, so both lookup lists are rebuilt.
        sortGraphPointArrays();
    }

    private void sortGraphPointArrays() {
        if (isInEditMode()) {
            return;
        }

        // Both lists are cleared first so repeated calls do not accumulate duplicate points.
        if (readings != null) {
            cgmReadings.clear();
            bgReadings.clear();
            for (GKReadingEntry event : readings) {
                CgmGraphPoint graphPoint = getCgmGraphPoint(event);
                if (event.isCgmReading()) {
                    cgmReadings.add(graphPoint);
                } else {
                    bgReadings.add(graphPoint);
                }
            }
        }
    }

    /**
     * In graph memory representation of an event. Used in searches for finding reading event by
     * positioning events from the x-axis.
     */
    private class CgmGraphPoint {
        public Point position;
        public Paint color;
        public int radius;
        public GKReadingEntry readingEntry;

        CgmGraphPoint(Point o, Paint paint, int radius, GKReadingEntry event) {
            this.position = o;
            this.color = paint;
            this.radius = radius;
            this.readingEntry = event;
        }
    }
}
