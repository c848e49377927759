/*
 * Computes and shows a glucose summary (in-range percentage, average with unit and color, insulin
 * total) next to a pie chart. refresh(DayDataSource) filters the source's readings by the
 * preferred pump/CGM calculation method and stores the statistics, insulin, day-or-week type and
 * start date in a new ProcessedData, then the private refresh renders it. refresh(ProcessedData)
 * renders data built earlier, for example taken from getProcessedData, and reuses the chart cached
 * in it instead of building a new one. initView runs in every constructor before any refresh,
 * because rendering needs the label and graph views it binds.
 */
package com.garvelin.logbook.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReadingEntry;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.gkmodels.pumps.GKPumpReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.PumpCgmCalculationMethod;
import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.ListUtility;
import com.garvelin.library.utilities.ReadingDisplayUtil;
import com.garvelin.library.utilities.Statistics;
import com.garvelin.logbook.R;
import com.garvelin.logbook.datasource.DayDataSource;
import com.garvelin.logbook.datasource.WeekDataSource;
import com.garvelin.logbook.utility.LogbookGraphUtilities;
import com.garvelin.ui.views.SimplePieChart;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.preferences.AppPreferences;

public class SummaryStatisticsView extends LinearLayout {
    /**
     * Keeps only GKEgv entries.
     */
    private static final ListUtility.Predicate<GKReadingEntry> CGM_PREDICATE = entry -> entry instanceof GKEgv;
    /**
     * Rejects GKEgv entries, then defers to BG_NON_MANUAL_PREDICATE, so it keeps non-CGM entries
     * that are not manual pump readings. BG_NON_MANUAL_PREDICATE is declared later but is read
     * only when apply runs, after class initialization has assigned it.
     */
    public static final ListUtility.Predicate<GKReadingEntry> BG_PREDICATE = new ListUtility.Predicate<GKReadingEntry>() {
        @Override
        public boolean apply(GKReadingEntry entry) {
            if (entry instanceof GKEgv)
                return false;

            return BG_NON_MANUAL_PREDICATE.apply(entry);
        }
    };
    /**
     * Accepts any entry that is not a GKPumpReading, and a GKPumpReading only when its type is not
     * MANUAL; GKEgv entries pass this test.
     */
    public static final ListUtility.Predicate<GKReadingEntry> BG_NON_MANUAL_PREDICATE = entry -> {
        return !(entry instanceof GKPumpReading) || ((GKPumpReading)entry).type != GKPumpReading.Type.MANUAL;
    };

    public enum DataType {
        DAY,
        WEEK
    }

    /**
     * Result of one refresh: stats is null when there are no usable readings, and graph is built
     * on the first render and then reused.
     */
    public static class ProcessedData {
        DataType dataType;
        Date date;
        Statistics.BgStatistics stats;
        float insulin;
        SimplePieChart graph;
    }

    private ProcessedData mProcessedData;
    private GarvelinTextView lblInRange;
    private GarvelinTextView lblInRangeTitle;
    private GarvelinTextView lblAverage;
    private GarvelinTextView lblAverageTitle;
    private GarvelinTextView lblInsulin;
    private GarvelinTextView lblInsulinTitle;
    private LinearLayout graphLayout;

    public SummaryStatisticsView(Context context) {
        super(context);
        initView();
    }

    public SummaryStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public SummaryStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public SummaryStatisticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView();
    }

    /**
     * Renders at once from the given source.
     */
    public SummaryStatisticsView(Context context, DayDataSource dataSource) {
        super(context);
        initView();
        refresh(dataSource);
    }

    /**
     * Replaces mProcessedData with a fresh instance, so any cached chart is dropped and the next
     * render builds a new one.
     */
    public void refresh(DayDataSource dataSource) {
        mProcessedData = new ProcessedData();

        List<GKReadingEntry> readingsForDay =  dataSource.getReadings();
        // A null or empty reading list leaves stats null, which renders the empty screen.
        if (readingsForDay != null && !readingsForDay.isEmpty()) {
            GKPreferences preferences = AppPreferences.getGKPreferences(getContext());
            final PumpCgmCalculationMethod pumpCgmCalculationMethod = AppPreferences.getPumpCgmCalculationMethod(getContext());

            List<GKReadingEntry> readings;
            // For example, with method BG a day holding one GKEgv and one meter entry keeps only
            // the meter entry; any other method picks CGM entries only when the source reports CGM
            // data.
            switch (pumpCgmCalculationMethod) {
                case CGM:
                    readings = ListUtility.filter(readingsForDay, CGM_PREDICATE);
                    break;
                case BG:
                    readings = ListUtility.filter(readingsForDay, BG_PREDICATE);
                    break;
                default:
                    // use CGM entries if the source has CGM data, otherwise all BG entries except manual pump ones
                    readings = ListUtility.filter(readingsForDay, dataSource.hasCgmData() ? CGM_PREDICATE : BG_NON_MANUAL_PREDICATE);
            }

            // Filtering can remove everything, e.g. method CGM on a day with only meter readings;
            // null stats then shows the empty screen rather than statistics over no data.
            if (readings.isEmpty()) {
                mProcessedData.stats = null;
            }
            else {
                mProcessedData.stats = Statistics.calculateBgStats(readings, preferences);
            }
        }
        else {
            mProcessedData.stats = null;
        }

        // Insulin is copied even without readings; a value of 0 is shown as "no value".
        mProcessedData.insulin = dataSource.getInsulin();

        // Week sources are recognized by runtime type; every other source counts as DAY.
        mProcessedData.dataType = dataSource instanceof WeekDataSource? DataType.WEEK: DataType.DAY;
        mProcessedData.date = dataSource.getStartDate();
        refresh();
    }

    /**
     * Inflating with attachToRoot true adds the layout's views as children of this view, so the
     * findViewById calls below search them.
     */
    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_summary_statistics, this, true);

        graphLayout = findViewById(R.id.graphLayout);
        lblInRange = findViewById(R.id.lblInRange);
        lblInRangeTitle = findViewById(R.id.lblInRangeTitle);
        lblAverage = findViewById(R.id.lblAverage);
        lblAverageTitle = findViewById(R.id.lblAverageTitle);
        lblInsulin = findViewById(R.id.lblInsulin);
        lblInsulinTitle = findViewById(R.id.lblInsulinTitle);
    }

    /**
     * Rejects null so the private refresh can read mProcessedData without a null check.
     */
    public void refresh(ProcessedData processedData) {
        if (processedData == null)
            throw new IllegalArgumentException("ProcessedData must be != null");

        mProcessedData = processedData;
        refresh();
    }

    private void refresh() {
        Statistics.BgStatistics stats = mProcessedData.stats;
        if (stats == null) {
            displayEmptyStatsScreen();
        } else {
            // Builds and caches a chart only when none exists yet; otherwise the cached chart is
            // moved into this view.
            if (mProcessedData.graph == null) {
                animateGraph(stats);
            } else {
                refreshGraph();
            }

            int percent = Statistics.calculateInRangeRoundedPercentage(mProcessedData.stats);
            lblInRange.setText(getContext().getString(R.string.value_int_percent, percent).toString());

            GKPreferences preferences = AppPreferences.getGKPreferences(getContext());
            // The unit follows the meter-unit preference and picks both the average's format and
            // the title text.
            BloodGlucoseUnits units = BloodGlucoseUnits.getUnitFromValue(preferences.meterUnits);
            // The average is rounded to a whole number before formatting, e.g. 123.5 becomes 124.
            lblAverage.setText(ReadingDisplayUtil.displayString(getContext(), Math.round(mProcessedData.stats.average), units, false));

            // Value and title share one color, derived from the average and the preferences.
            int inRangeColor = Statistics.getColorForAverageValue(mProcessedData.stats, preferences);
            lblAverage.setTextColor(inRangeColor);
            lblAverageTitle.setTextColor(inRangeColor);

            String metricText = units == BloodGlucoseUnits.MMOL ?
                    getContext().getString(R.string.mmol): getContext().getString(R.string.mg_dl);
            lblAverageTitle.setText(metricText);
        }

        // Exact comparison with zero: only a total of exactly 0 shows "no value", while 12.34 is
        // shown as "12.3".
        if (mProcessedData.insulin == 0.0f) {
            lblInsulin.setText(R.string.no_value);
        }
        else {
            // Formats with the default locale adjusted by considerRtl, so digits follow that
            // locale.
            final Locale locale = LocalizedExtensionsKt.considerRtl(Locale.getDefault());
            lblInsulin.setText(String.format(locale, "%.1f", mProcessedData.insulin));
        }
    }

    private void animateGraph(Statistics.BgStatistics stats) {
        mProcessedData.graph = LogbookGraphUtilities.getPieChart(getContext(), stats);
        refreshGraph();
    }

    /**
     * Replaces any cached chart with an empty one; the insulin label is still set afterwards by
     * the caller, refresh.
     */
    private void displayEmptyStatsScreen() {
        mProcessedData.graph = LogbookGraphUtilities.getEmptyPieChart(getContext());
        refreshGraph();
        lblInRange.setText(R.string.no_value);
        lblAverage.setText(R.string.no_value);

        // Grey marks the missing average, undoing any range color left by an earlier render.
        int greyColor = ContextCompat.getColor(getContext(), R.color.onSurfaceSecondary);
        lblAverage.setTextColor(greyColor);
        lblAverageTitle.setTextColor(greyColor);
    }

    /**
     * A view can have only one parent, and addView throws if the chart is still attached
     * elsewhere, e.g. to another view that rendered the same ProcessedData, so it is detached
     * first.
     */
    private void refreshGraph() {
        if (mProcessedData.graph.getParent() != null)
            ((ViewGroup)mProcessedData.graph.getParent()).removeView(mProcessedData.graph);
        graphLayout.removeAllViews();
        graphLayout.addView(mProcessedData.graph);
        graphLayout.invalidate();
    }

    /**
     * Returns the live instance, not a copy; handing it to another view's refresh(ProcessedData)
     * moves the cached chart there.
     */
    public ProcessedData getProcessedData() {
        return mProcessedData;
    }
}
