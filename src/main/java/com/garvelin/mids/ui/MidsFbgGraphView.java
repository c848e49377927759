/*
 * A composite view that plots one fasting glucose average per entry on an average-BG graph, with a
 * scan line that shows the value under the finger. The target range comes from the shared
 * treatment plan on each refresh. Calls run in this order: construction inflates the layout,
 * initView sets the type and the gesture handling, and refreshView supplies data. When drawing
 * finishes, the graph calls onGraphDrawn, which puts the scan line on the last entry. Scroll and
 * tap gestures go through onScanLineUpdated, which clamps x, maps it to an entry and shows either
 * that entry's value or a no-data marker. showNoReadings hides the graph and shows a message.
 */
package com.garvelin.mids.ui;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.datasource.DailyAverageStats;
import com.garvelin.library.datasource.DailyBgStats;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.graphs.AverageBGGraphView;
import com.garvelin.library.ui.graphs.AverageLineGraphView;
import com.garvelin.library.ui.graphs.AverageScanLine;
import com.garvelin.library.ui.graphs.GraphUtilities;
import com.garvelin.library.ui.graphs.ScanListener;
import com.garvelin.library.ui.tooltip.TooltipCoordinateResolver;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.util.FbgGraphUtil;
import com.garvelin.util.DateUtil;

import java.util.ArrayList;
import java.util.List;

public class MidsFbgGraphView extends RelativeLayout implements ScanListener, AverageLineGraphView.GraphDrawnListener, TooltipCoordinateResolver {
    public enum GraphType {
        CURRENT,
        COMPLETED
    }

    private Context mContext;
    /**
     * Set by initView; chooses present-tense or past-tense wording in showNoReadings.
     */
    private GraphType mGraphType;
    private AverageBGGraphView mAverageGraphBGView;
    private AverageScanLine mAverageScanLine;
    private LinearLayout mEmptyLayout;
    private GarvelinTextView mEmptyAvgText;
    private GestureDetector mGestureDetecter;
    private List<FbgGraphUtil.MidsFbgGraphEntry> mGraphList;
    /**
     * Built from mGraphList in refreshView in the same order, so a graph index points straight
     * into both lists.
     */
    private List<DailyBgStats> mDailyBgStats;

    public MidsFbgGraphView(Context context) {
        super(context);
        init(context);
    }

    public MidsFbgGraphView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MidsFbgGraphView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.mids_fbg_graph_view, this, true);
        mAverageGraphBGView = findViewById(R.id.averageGraphView);
        mAverageScanLine = findViewById(R.id.averageScanLine);
        mAverageGraphBGView.setTitleColor(ContextCompat.getColor(context, R.color.onSurfaceTertiary));
        mAverageGraphBGView.setConnectOnlyNeighbourDots(false);
        mEmptyLayout = findViewById(R.id.empty_layout);
        mEmptyAvgText = findViewById(R.id.empty_avg_text);
    }

    /**
     * Must run before any touch reaches onTouchEvent, because the gesture detector is only created
     * here.
     */
    public void initView(GraphType type) {
        mGraphType = type;
        mGestureDetecter = new GestureDetector(mContext, new AverageGraphGestureListener());

        mAverageGraphBGView.initListener(this);
        mAverageGraphBGView.setTitle(mContext.getString(R.string.mids_fbg_graph_title));
        mAverageGraphBGView.setSubtitle(mContext.getString(R.string.mids_fbg_graph_subtitle));
    }

    @Override
    public void onGraphDrawn() {
        // Relies on refreshView having run; if it hasn't, mDailyBgStats is null and this line
        // throws.
        onScanLineUpdated(mAverageGraphBGView.getXCoordinate(mDailyBgStats.size() - 1), true, false);
    }

    @Override
    public void onScanLineUpdated(float x, boolean animate, boolean isRangeScan) {
        if ((mDailyBgStats == null) || (mDailyBgStats.size() == 0)) {
            return;
        }
        // Clamps x to the plotted area. Example: width 1000 and right padding 20 turn x = 1200
        // into 980.
        float xFromAxis = x;
        if (x <= mAverageGraphBGView.graphOffsetLeft) {
            xFromAxis = mAverageGraphBGView.graphOffsetLeft;
        } else if (x > mAverageGraphBGView.getWidth() - mAverageGraphBGView.getPaddingRight()) {
            xFromAxis = mAverageGraphBGView.getWidth() - mAverageGraphBGView.getPaddingRight();
        }

        int index = mAverageGraphBGView.getXFromCordinate(xFromAxis);
        // An index outside the data, such as one past the last entry, leaves the scan line
        // unchanged.
        if (index < 0 || index >= mDailyBgStats.size()) {
            return;
        }

        // The second argument counts from the end of the list: with 5 entries and index 1 it
        // passes 3.
        boolean touch_position_is_valid_for_scan_data = mAverageGraphBGView.isTouchPositionToDisplayScanData(xFromAxis, mDailyBgStats.size() - 1 - index);
        if (touch_position_is_valid_for_scan_data) {
            DailyBgStats avgBgScanData = mDailyBgStats.get(index);
            // Rounds the raw value to the nearest 100 before converting it to the user's units:
            // 12345 becomes 12300. A zero average shows "0" with no units or date.
            String value = avgBgScanData.getAverage().getValue() == 0 ? "0" : GraphUtilities.getBgValueInPrefUnits(getContext(), Math.round(avgBgScanData.getAverage().getValue() / 100f) * 100);
            String units = avgBgScanData.getAverage().getValue() == 0 ? "" : GraphUtilities.getBgUnitsText(getContext());
            // Passes the end date before the start date, plus true when the two dates fall in
            // different months.
            String date = avgBgScanData.getAverage().getValue() == 0 ? "" : LocalizedDateUtil.formatMidsWeekRange(getContext(), avgBgScanData.getEndDate(), avgBgScanData.getDate(), !DateUtil.isSameMonth(avgBgScanData.getDate(), avgBgScanData.getEndDate()));
            int color = mAverageGraphBGView.getPointsColor(new DailyAverageStats.AverageTypeWithValue.Single.BloodGlucose(avgBgScanData.getAverage().getValue()));
            mAverageScanLine.updateScanData(xFromAxis, value, units, date, color);
        } else {
            mAverageScanLine.updateNoData(xFromAxis);
        }
    }

    @Override
    public PointF getTooltipCoordinates() {
        // Returns this view's right edge and its own height as the anchor point.
        return new PointF(getRight(), getHeight());
    }

    private class AverageGraphGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                                float distanceY) {

            // Uses the current pointer position (e2), not the gesture's start, so the scan line
            // follows the finger.
            onScanLineUpdated(e2.getX(), true, false);

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            onScanLineUpdated(e.getX(), true, false);
            return true;
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the detector, and its result decides whether the event is consumed.
        return mGestureDetecter.onTouchEvent(event);
    }

    public void refreshView(List<FbgGraphUtil.MidsFbgGraphEntry> list) {
        // getTreatmentPlan() must be non-null here; the plan is read again on each refresh, so a
        // changed range is picked up.
        GKTreatmentPlan plan = MidsManager.sharedInstance().getTreatmentPlan();
        mAverageGraphBGView.setTargetRange(plan.targetRangeMin, plan.targetRangeMax);

        mGraphList = list;
        // A fresh list on each call, so no entries carry over from a previous refresh.
        mDailyBgStats = new ArrayList<>();

        for (FbgGraphUtil.MidsFbgGraphEntry entry : mGraphList) {
            mDailyBgStats.add(entry.dailyBgStats);
        }
        mAverageGraphBGView.drawMaxAndMin(false);
        mAverageGraphBGView.refreshView(mDailyBgStats);
    }

    /**
     * Sets the title shown on the average graph.
     */
    public void setTitle(String title) {
        mAverageGraphBGView.setTitle(title);
    }

    public void showNoReadings() {
        mEmptyLayout.setVisibility(View.VISIBLE);
        // Any type other than CURRENT, including null when initView never ran, gets the past-tense
        // text.
        if (mGraphType == GraphType.CURRENT) {
            mEmptyAvgText.setText(R.string.mids_there_is_no_avg_fasting_glucose);
        } else {
            mEmptyAvgText.setText(R.string.mids_there_was_no_avg_fasting_glucose);
        }
        mAverageGraphBGView.setVisibility(View.GONE);
        mAverageScanLine.setVisibility(View.GONE);
    }
}
