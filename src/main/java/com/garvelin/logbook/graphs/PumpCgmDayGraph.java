/*
 * A compound Android view that stacks CGM, carb and bolus graphs under a movable scan line and
 * reports what lies beneath it. Touches go through a GestureDetector: taps toggle the scan line,
 * scrolls move it, and flings or the landscape arrows ask the ScanLineListener to change day. Each
 * scan-line move looks up the BG, CGM, carb and, when the flag is enabled, insulin entries at that
 * x position. It stores them in one shared CgmGraphHoverData, refreshes the date or time label and
 * passes the data on. setDataSource feeds the child graphs, and onConfigurationChanged switches
 * between a fixed-height portrait frame and a full-size landscape frame.
 */
package com.garvelin.logbook.graphs;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvelin.config.FeatureFlag;
import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKCarbEntry;
import com.garvelin.data.gkmodels.GKInsulinEntry;
import com.garvelin.data.gkmodels.GKObject;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.i18n.LocaleUtility;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.PixelUtility;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.DayDataSource;
import com.garvelin.logbook.fragment.HistoryFragment;
import com.garvelin.logbook.utility.PumpCgmGraphUtility;
import com.garvelin.logbook.utility.RequestOrientationChangeListener;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.OrientationUtil;

import java.util.Date;

public class PumpCgmDayGraph extends LinearLayout {
    private static final Logging logger = Logging.getLoggerForThisClass();

    private Context context;
    private Resources resources;
    private GarvelinDatabaseHelper databaseHelper;

    private RelativeLayout mMainLayout;
    private GarvelinTextView graphDateTextViewLandscape;
    private GarvelinTextView graphDateTextViewPortrait;
    private GarvelinTextView graphTimeTextView;
    private CgmGraphView cgmGraphView;
    private CarbGraphView carbGraphView;
    private BolusGraphView bolusGraphView;
    private CgmGraphScanLine scanLine;
    private Date mGraphDate;

    private ImageView dateArrowLeft;
    private ImageView dateArrowRight;

    private HistoryFragment.DayViewListener mDayViewListener;
    private ScanLineListener scanLineListener;
    private HistoryFragment.HistoryLandscapeListener mLandscapeListener;

    private GestureDetector mGestureDetector;
    private CgmGraphHoverData hoverData;
    private ImageView mLandscapeIcon;

    private boolean mLandscape;

    /**
     * Stays ENABLED until setDataSource supplies a flag; insulin is looked up under the scan line
     * only while it is ENABLED.
     */
    private FeatureFlag pumpCgmDayGraphFeatureFlag = FeatureFlag.ENABLED;

    public PumpCgmDayGraph(Context context) {
        super(context);
        initView(context);
    }

    public PumpCgmDayGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    /**
     * In edit mode this returns before inflating, leaving every child field null; invalidate
     * checks each child for null, so it still works in that state.
     */
    private void initView(Context context) {
        if (isInEditMode()) {
            return;
        }
        this.context = context;
        resources = context.getResources();
        databaseHelper = DatabaseHelper.getHelper(context);
        hoverData = new CgmGraphHoverData();
        mGestureDetector = new GestureDetector(context, new CgmGraphGestureListener());

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflates into this view itself, so the findViewById calls below find the inflated
        // children.
        inflater.inflate(R.layout.pump_cgm_day_graph, this);


        mMainLayout = findViewById(R.id.day_graph_layout);

        mLandscapeIcon = findViewById(R.id.fullscreen_icon);
        // Toggles the orientation request: landscape asks for portrait, portrait asks for
        // landscape; mLandscapeListener must be set before the first click.
        mLandscapeIcon.setOnClickListener(view -> {
            if (mLandscape) {
                mLandscapeListener.onRequestPortrait();
            } else {
                mLandscapeListener.onRequestLandscape();
            }
        });

        dateArrowLeft = findViewById(R.id.date_arrow_left);
        dateArrowRight = findViewById(R.id.date_arrow_right);

        // In a right-to-left locale the arrows swap meaning: the left arrow passes forward=true
        // and the right arrow false, the reverse of left-to-right; scanLineListener must be set
        // before a click.
        dateArrowLeft.setOnClickListener(view -> scanLineListener.onSwipe(LocaleUtility.isRtl()));

        dateArrowRight.setOnClickListener(view -> scanLineListener.onSwipe(!LocaleUtility.isRtl()));


        graphDateTextViewLandscape = findViewById(R.id.graph_date_landscape);
        graphDateTextViewPortrait = findViewById(R.id.graph_date_portrait);
        graphTimeTextView = findViewById(R.id.graph_time);

        cgmGraphView = findViewById(R.id.cgm_graph_view);
        carbGraphView = findViewById(R.id.carb_graph_view);
        bolusGraphView = findViewById(R.id.bolus_graph_view);

        scanLine = findViewById(R.id.scan_line);
        scanLine.setDayGraph(this);

    }

    /**
     * Re-applies the scan line at its current position. Portrait uses the position as is with seek
     * value 0. Landscape shifts both by the CGM graph's left edge, so position 40 with the graph
     * at left 60 becomes 100 with seek value 60.
     */
    public void refreshScanLine() {
        int position = scanLine.getPosition();
        if (OrientationUtil.isPortrait(context)) {
            updateScanLine(position, 0, null);
        } else {
            updateScanLine(position + cgmGraphView.getLeft(), cgmGraphView.getLeft(), null);
        }
        invalidate();
    }

    /**
     * Takes the timestamp of the first non-null hovered entry, checked in the order BG, CGM,
     * insulin, carb.
     */
    private void updateGraphDate() {
        Date graphDate = null;
        if (hoverData.getBg() != null) {
            graphDate = hoverData.getBg().getTimestamp();
        } else if (hoverData.getCgm() != null) {
            graphDate = hoverData.getCgm().getTimestamp();
        } else if (hoverData.getInsulin() != null) {
            graphDate = hoverData.getInsulin().getTimestamp();
        } else if (hoverData.getCarb() != null) {
            graphDate = hoverData.getCarb().getTimestamp();
        }

        // With nothing hovered or the line hidden, landscape hides the time label and portrait
        // falls back to the abbreviated weekday of the graph's day. Otherwise the hovered time is
        // shown, as date and time in landscape or weekday with time in portrait.
        if (graphDate == null || scanLine.getVisibility() == INVISIBLE) {
            if (mLandscape) {
                graphTimeTextView.setVisibility(INVISIBLE);
            } else {
                graphDateTextViewPortrait.setText(LocalizedDateUtil.formatAbbreviatedDayOfWeek(mGraphDate));
            }
        } else {
            if (mLandscape) {
                graphTimeTextView.setVisibility(VISIBLE);
                graphTimeTextView.setText(LocalizedDateUtil.formatDateTime(getContext(), graphDate));
            } else {
                graphDateTextViewPortrait.setText(LocalizedDateUtil.formatDayOfWeekWithTime(getContext(), graphDate));
            }
        }
    }


    /**
     * Shared by refreshScanLine, the public updateScanLine and the gesture handlers. position is
     * an x coordinate in this view; a non-null cgm is handed to the BG lookup along with the
     * position.
     */
    private void updateScanLine(int position, int initialSeekValue, GKReadingEntry cgm) {
        int graphPadding = (int) context.getResources().getDimension(R.dimen.graphPadding);
        // BG and CGM lookups subtract graphPadding, while carb and insulin subtract the scan
        // line's left offset in portrait or graphPadding in landscape. For example, with
        // graphPadding 16 and position 116, BG and CGM are looked up at x=100.
        int bgGraphPadding = OrientationUtil.isPortrait(context) ? scanLine.getLeft() : graphPadding;
        GKReadingEntry bg = cgmGraphView.getBgForPosition(position - graphPadding, cgm);
        GKReadingEntry cgmReading = cgmGraphView.getCgmReadingForPosition(position - graphPadding);
        GKCarbEntry carb = carbGraphView.getCarbForPosition(position - bgGraphPadding);
        GKInsulinEntry insulin = null;

        // With the flag off, insulin stays null, so neither the hover data nor the date label
        // reflect boluses.
        if (pumpCgmDayGraphFeatureFlag == FeatureFlag.ENABLED) {
            insulin = bolusGraphView.getInsulinForPosition(position - bgGraphPadding);
        }

        hoverData.setBg(bg);
        hoverData.setCgm(cgmReading);
        hoverData.setCarb(carb);
        hoverData.setInsulin(insulin);

        scanLine.update(position, initialSeekValue, hoverData);

        // Runs after the hover data is filled in above, because it reads the timestamps from that
        // same object.
        updateGraphDate();

        // The listener is told only when set. If the scan line is hidden, the listener gets
        // cleared hover data, although the scan line and label already used the found entries.
        if (scanLineListener != null) {
            if (scanLine.getVisibility() == INVISIBLE) {
                hoverData.setBg(null);
                hoverData.setCgm(null);
                hoverData.setCarb(null);
                hoverData.setInsulin(null);
            }
            scanLineListener.onScanLineUpdated(hoverData);
        }
    }

    /**
     * Both labels show weekday with year; the portrait one is later replaced by a hover time or by
     * the orientation change.
     */
    public void setDate(Date date) {
        mGraphDate = date;
        graphDateTextViewLandscape.setText(LocalizedDateUtil.formatDayOfWeekWithYear(date));
        graphDateTextViewPortrait.setText(LocalizedDateUtil.formatDayOfWeekWithYear(mGraphDate));
    }

    public void setScanLineVisibility(int visibility) {
        scanLine.setVisibility(visibility);
    }

    public void flipScanLineVisibility() {
        // Toggles only between VISIBLE and INVISIBLE, so a GONE scan line becomes VISIBLE.
        int visibility = scanLine.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE;
        scanLine.setVisibility(visibility);
    }

    public void setScanLineListener(ScanLineListener scanLineListener) {
        this.scanLineListener = scanLineListener;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // invalidate children when this is invalidated, so that they
        // redraw themselves
        if (graphDateTextViewLandscape != null) {
            graphDateTextViewLandscape.invalidate();
        }

        if (graphDateTextViewPortrait != null) {
            graphDateTextViewPortrait.invalidate();
        }

        if (graphTimeTextView != null) {
            graphTimeTextView.invalidate();
        }

        if (cgmGraphView != null) {
            cgmGraphView.invalidate();
        }

        if (carbGraphView != null) {
            carbGraphView.invalidate();
        }

        if (bolusGraphView != null) {
            bolusGraphView.invalidate();
        }
    }

    /**
     * Keeps the flag for later scan-line lookups and forwards it to the bolus graph. A null day
     * clears the data source of all three graphs.
     */
    public void setDataSource(DayDataSource day, FeatureFlag pumpCgmDayGraphFeatureFlag) {
        this.pumpCgmDayGraphFeatureFlag = pumpCgmDayGraphFeatureFlag;

        cgmGraphView.setReadingsDataSource(day != null ? day.getReadingDataSource() : null);
        carbGraphView.setCarbsDataSource(day != null ? day.getCarbsDataSource() : null);
        bolusGraphView.setInsulinDataSource(day != null ? day.getInsulinDataSource() : null, this.pumpCgmDayGraphFeatureFlag);
    }

    public void setDayViewListener(HistoryFragment.DayViewListener dayViewListener) {
        mDayViewListener = dayViewListener;
    }

    public void setLandscapeListener(HistoryFragment.HistoryLandscapeListener landscapeListener) {
        mLandscapeListener = landscapeListener;
    }


    public void setOrientationChangeListener(RequestOrientationChangeListener orientationChangeListener) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Landscape fills the parent, shows the arrows and an empty time label, and switches to
        // the landscape date label. Portrait uses a 275dp-high frame, hides the arrows and time
        // label, and shows the abbreviated weekday of the graph's day.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mLandscapeIcon.setImageResource(R.drawable.landscape_minimize_view);
            mLandscape = true;

            mMainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            dateArrowLeft.setVisibility(VISIBLE);
            dateArrowRight.setVisibility(VISIBLE);
            graphTimeTextView.setVisibility(View.VISIBLE);
            graphTimeTextView.setText("");
            graphDateTextViewLandscape.setVisibility(View.VISIBLE);
            graphDateTextViewPortrait.setVisibility(View.GONE);
        } else {
            mLandscapeIcon.setImageResource(R.drawable.landscape_icon_);
            mLandscape = false;

            // portrait graph height in dp
            int height = PixelUtility.dpToPixels(resources, 275);

            mMainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, height));
            dateArrowLeft.setVisibility(GONE);
            dateArrowRight.setVisibility(GONE);
            graphTimeTextView.setVisibility(View.GONE);
            graphDateTextViewLandscape.setVisibility(View.GONE);
            graphDateTextViewPortrait.setVisibility(VISIBLE);

            graphDateTextViewPortrait.setText(LocalizedDateUtil.formatAbbreviatedDayOfWeek(mGraphDate));
        }
        // Runs for both orientations, after the layout has been switched.
        scanLine.hideAllHoverHolders();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, and its result decides whether this view
        // reports the event as consumed.
        return mGestureDetector.onTouchEvent(event);
    }

    /**
     * Based on the timestamp of the given object, decide what X position to use.
     */
    private int getPositionForObject(GKObject object) {
        // The current GMT time is the fallback for any object that is none of the three handled
        // types, including null.
        Date objectDate = DateUtil.getNowGMT();

        if (object instanceof GKInsulinEntry) {
            objectDate = ((GKInsulinEntry) object).getTimestamp();
        } else if (object instanceof GKReadingEntry) {
            GKReadingEntry reading = (GKReadingEntry) object;
            objectDate = reading.getTimestamp();
        } else if (object instanceof GKCarbEntry) {
            objectDate = ((GKCarbEntry) object).getTimestamp();
        }

        // Maps the timestamp across the CGM graph's current width, which is 0 before layout has
        // run.
        return PumpCgmGraphUtility.getXPositionForEvent(getContext(), objectDate, cgmGraphView.getWidth());
    }

    /**
     * Moves the scan line to an entry's time; a reading is also passed through as the CGM point
     * for the BG lookup.
     */
    public void updateScanLine(GKObject object) {
        int position = getPositionForObject(object);
        GKReadingEntry cgmDataPoint = null;
        if (object instanceof GKReadingEntry) {
            cgmDataPoint = (GKReadingEntry) object;
        }
        updateScanLine(position, scanLine.getLeft(), cgmDataPoint);
    }

    private class CgmGraphGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Touch slop in pixels, reused below as a fling velocity threshold.
         */
        private int mFlingSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        private static final int FLING_THRESHOLD_DP = 200;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true from onDown lets GestureDetector go on to deliver scroll, fling and
            // tap events for the gesture.
            return true;
        }

        @Override
        // Handle horizontal flings as swipes
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;

            // Threshold in pixels per second: slop times 6 in landscape, times 3 in portrait, so a
            // slop of 24 gives 144 or 72. A leftward fling (negative velocityX) reports
            // forward=true.
            int flingSlop = (mLandscape) ? mFlingSlop * 6 : mFlingSlop * 3;
            if (Math.abs(velocityX) >= flingSlop) {
                handled = true;
                scanLineListener.onSwipe(velocityX < 0);
            }

            return handled;
        }

        @Override
        // Handle scrolling of scan line
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            boolean handled = false;

            DisplayMetrics metrics = resources.getDisplayMetrics();
            // 200dp in pixels; at density 2 this is 400px, the largest single scroll step
            // accepted.
            float fingerWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, FLING_THRESHOLD_DP, metrics);

            // Ignore scrolls that move too far at once
            if (Math.abs(distanceX) < fingerWidth) {
                handled = true;
                // The line follows the finger's current x, not the accumulated scroll distance.
                int touchPosition = (int) e2.getX();

                updateScanLine(touchPosition, scanLine.getLeft(), null);
            }

            return handled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mDayViewListener != null) {
                mDayViewListener.onTap();
            }
            // Visibility flips before the update below, so the label and the listener's hover data
            // reflect the new state.
            flipScanLineVisibility();
            int touchPosition = (int) e.getX();
            updateScanLine(touchPosition, scanLine.getLeft(), null);
            return true;
        }
    }
}
