/*
 * Draws an hourly overlay of glucose percentiles on top of HourlyGraphView's title, target range
 * and axes. updateView stores a percentile map and one flag per hour, then triggers a redraw. For
 * each run of consecutive flagged hours, onDraw fills the p10 to p90 band, fills the p25 to p75
 * band over it and strokes the p50 line last. The map must hold the keys p10, p25, p50, p75 and
 * p90 whenever any flag is true. mPath and mPoint are reused by both path builders, so each
 * returned path must be drawn before the next one is built.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.garvelin.logbook.R;

import java.util.List;
import java.util.Map;

public class CgmHourlyGraphView extends HourlyGraphView {

    private Path mPath;
    private Point mPoint;
    private boolean[] mXData;
    private Map<String, List<Integer>> mPercentileMap;

    public CgmHourlyGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initCgmHourlyGraphView();
    }

    /**
     * Initialize member data
     */
    private void initCgmHourlyGraphView() {
        mPath = new Path();
        mPoint = new Point();
    }

    public void updateView(Map<String, List<Integer>> percentileMap, boolean[] xData) {
        mPercentileMap = percentileMap;
        mXData = xData;
        invalidate();
    }

    /**
     * Get x axis value from cordinate
     *
     * @param xValue x-axis cordinate of a point in canvas
     * @return x axis value from cordinates
     */
    public int getXfromCordinate(float xValue) {
        // Converts a canvas x into an hour from 0 to 24 across the plotted width. Example: an
        // offset of 40, a view width of 520 and no right padding give 480 px; x=280 gives
        // 240/480*24 = 12. The int cast truncates toward zero.
        int actualWidth = getWidth() - mGraphOffsetLeft - getPaddingRight();
        return (int) ((xValue - mGraphOffsetLeft) / actualWidth * 24.f);
    }

    /**
     * Builds a stroked polyline through one value per hour; it also switches the shared mPaint to
     * stroke style.
     */
    private Path drawLine(int start, int end, Path path, Point point, List<Integer> data) {
        path.reset();
        mPaint.setStrokeWidth(getResources().getDimensionPixelSize(R.dimen.graph_line_stroke_width));
        mPaint.setStyle(Paint.Style.STROKE);

        // When the run reaches the end of the data and hour 0 holds a positive value, the path
        // gets one extra point at index data.size(), plotted at 24:00 with hour 0's value.
        // Example: with 24 entries, a run from 20 to 24 is extended to 25 points.
        if (end == data.size() && data.get(0) > 0.f) {
            end = end + 1;
        }

        for (int i = start; i < end; i++) {
            int dataIndex = i;
            if (i == data.size()) {
                dataIndex = 0;
            }

            // getXCordinate takes minutes, so hour i is passed as i*60.
            point.x = (int) getXCordinate(i * 60);
            point.y = (int) getYCordinate(data.get(dataIndex));

            if (i == start) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        return path;
    }

    /**
     * Builds a closed band by running forward along the upper percentile, then backward along the
     * lower one; it resets and returns the shared mPath.
     */
    private Path drawRegion(int start, int end, List<Integer> percentile90, List<Integer> percentile10) {
        mPath.reset();
        if (end == percentile90.size() && percentile90.get(0) > 0.f) {
            end = end + 1;
        }

        for (int i = start; i < end; i++) {
            int dataIndex = i;
            if (i == percentile90.size()) {
                dataIndex = 0;
            }

            mPoint.x = (int) getXCordinate(i * 60);
            mPoint.y = (int) getYCordinate(percentile90.get(dataIndex));

            if (i == start) {
                mPath.moveTo(mPoint.x, mPoint.y);
            } else {
                mPath.lineTo(mPoint.x, mPoint.y);
            }

        }

        // The return pass uses the same index wraparound, so an extended run closes at the 24:00
        // edge on the lower curve.
        for (int i = end - 1; i >= start; i--) {

            int dataIndex = i;
            if (i == percentile90.size()) {
                dataIndex = 0;
            }

            mPoint.x = (int) getXCordinate(i * 60);
            mPoint.y = (int) getYCordinate(percentile10.get(dataIndex));
            mPath.lineTo(mPoint.x, mPoint.y);
        }

        mPath.close();

        return mPath;
    }

    /**
     * Overrided onDraw function where canvas drawing happens
     *
     * @param canvas canvas used to draw all daily average graph
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        renderTitle(getResources().getString(R.string.cgm_daily_overlay), canvas);

        renderTargetRange(canvas);

        // A null flag array becomes empty, so no percentile shapes are drawn.
        if (mXData == null) {
            mXData = new boolean[0];
        }

        int start = -1;
        // A run of true flags is drawn as one piece. end is exclusive at the first false index, or
        // is the array length when the last index is flagged.
        for (int i = 0; i < mXData.length; i++) {

            if (mXData[i]) {
                if (start == -1) {
                    start = i;
                }
            }

            // A run ends at a false flag or at the last index. Example: flags [F, T, T, F] give
            // start 1 and end 3, which draws hours 1 and 2.
            if ((i == mXData.length - 1 || !mXData[i]) && start != -1) {

                int end = mXData[i] ? mXData.length : i;

                // Fill style is set again for each run because drawLine leaves mPaint in stroke
                // style.
                mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graphsOverlayLight));
                mPaint.setStyle(Paint.Style.FILL);
                mPath = drawRegion(start, end, mPercentileMap.get("p90"), mPercentileMap.get("p10"));
                canvas.drawPath(mPath, mPaint);


                mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graphsOverlayDark));
                mPath = drawRegion(start, end, mPercentileMap.get("p75"), mPercentileMap.get("p25"));
                canvas.drawPath(mPath, mPaint);

                mPaint.setColor(ContextCompat.getColor(getContext(), R.color.graphsMedian));
                mPath = drawLine(start, end, mPath, mPoint,
                        mPercentileMap.get("p50"));
                canvas.drawPath(mPath, mPaint);
                // Resets so the next true flag opens a new run.
                start = -1;
            }

        }

        // Draw target range lines
        mPaint.setColor(ContextCompat.getColor(getContext(), R.color.bgInRange));
        // Target lines span the full plot width, at the y values in the parent's target range.
        for (int targetY : HourlyGraphView.mTargetRange) {
            canvas.drawLine(mGraphOffsetLeft, getYCordinate(targetY), getWidth() - getPaddingRight(), getYCordinate(targetY), mPaint);
        }

        renderAxisLabel(canvas);
    }
}
