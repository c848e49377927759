/*
 * Builds AChartEngine pie-chart views that split readings into below, in-range and above shares.
 * It can draw them at full size, as a single-slice placeholder, or partly drawn for one animation
 * frame. Each public execute method first stores the passed Context, which getColorFromResource
 * needs. It then builds a CategorySeries and a DefaultRenderer whose series renderers line up with
 * the series entries by index, and hands both to ChartFactory.
 */
package com.garvelin.library.ui.graphs;

import android.content.Context;

import com.garvelin.library.R;
import com.garvelin.library.utilities.Statistics;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.CategorySeries;
import org.achartengine.renderer.DefaultRenderer;
import org.achartengine.renderer.SimpleSeriesRenderer;

class AllReadingsGraph {

    private static final String ALL_READINGS_PIE_CHART = "All Readings Pie Chart";
    /**
     * Slice values smaller than this in magnitude are snapped to zero, so the partial chart
     * colours them transparent.
     */
    private static final double REALLY_SMALL_NUMBER = 0.0001;
    /**
     * Every public execute method sets this before any colour lookup, and getColorFromResource
     * reads it.
     */
    private Context context;

    /**
     * Full chart: the raw below, in-range and above values are added in that order, and the pie
     * library sizes each slice by its share of their sum.
     */
    private CategorySeries addDataToPieChart(CategorySeries distributionSeries,
            Statistics.MealStatistics stats) {
        distributionSeries.add("below", stats.below);
        distributionSeries.add("in range", stats.inRange);
        distributionSeries.add("above", stats.above);
        return distributionSeries;
    }

    /**
     * Adds one series renderer per colour in array order, and the n-th series entry is drawn with
     * the n-th renderer. The colour array must therefore match the order of the entries added.
     */
    private DefaultRenderer buildCategoryRenderer(int[] colors) {

        DefaultRenderer renderer = new DefaultRenderer();

        for (int color : colors) {
            SimpleSeriesRenderer r = new SimpleSeriesRenderer();
            r.setColor(color);
            renderer.addSeriesRenderer(r);
        }

        renderer.setStartAngle(10);
        renderer.setZoomEnabled(false);
        renderer.setShowLegend(false);
        renderer.setShowLabels(false);
        renderer.setMargins(new int[]{0, 0, 0, 0});
        renderer.setScale(1.2f);
        renderer.setPanEnabled(false);

        return renderer;
    }

    private int getColorFromResource(int color) {
        return context.getResources().getColor(color);
    }

    /**
     * Placeholder with one slice of value 1, so the whole circle is filled in the border colour.
     */
    public GraphicalView executeEmptyGraph(Context passedContext) {
        this.context = passedContext;
        int[] distributionColors = new int[]{
                getColorFromResource(R.color.borderSecondary),
        };
        DefaultRenderer distributionRenderer = buildCategoryRenderer(distributionColors);

        CategorySeries emptyChart = new CategorySeries(ALL_READINGS_PIE_CHART);
        emptyChart.add("empty", 1);

        return ChartFactory.getPieChartView(context, emptyChart, distributionRenderer);
    }

    /**
     * The three colours follow the order in which addDataToPieChart adds below, in range and
     * above.
     */
    public GraphicalView executeView(Context passedContext, Statistics.MealStatistics stats) {
        this.context = passedContext;
        int[] distributionColors = new int[]{
                getColorFromResource(R.color.bgLow),
                getColorFromResource(R.color.bgInRangeLabel),
                getColorFromResource(R.color.bgVeryHigh)
        };
        DefaultRenderer distributionRenderer = buildCategoryRenderer(distributionColors);
        CategorySeries distributionSeries = new CategorySeries(ALL_READINGS_PIE_CHART);
        distributionSeries = addDataToPieChart(distributionSeries, stats);
        return ChartFactory.getPieChartView(context, distributionSeries, distributionRenderer);
    }


    /**
     * Fills a fraction percentage of the circle, walking the shares in order below, in range,
     * above, and leaves the rest as a fourth slice. Example: below 2, in range 5, above 3, total
     * 10 and percentage 0.5 give shares 0.2 and 0.5. Since 0.5 is not under 0.2, below gets 0.2;
     * 0.5 is under 0.7, so in range gets 0.3, above gets 0 and the remainder gets 0.5.
     */
    private CategorySeries addDataToPieChart(CategorySeries distributionSeries,
            Statistics.MealStatistics stats, float percentage) {

        float total = stats.total;
        float rightAngle = 1f - percentage;

        float section = stats.below / total;
        float inRangeShare = stats.inRange / total;
        float sectionBelow = 0;
        float sectionAbove = 0;
        float sectionInRange = 0;

        // Only the first share the sweep has not yet passed is partial; earlier shares are full
        // and later ones stay 0.
        if (percentage < section) {
            sectionBelow = percentage;
        } else {
            sectionBelow = section;
            if (percentage < section + inRangeShare) {
                sectionInRange = percentage - sectionBelow;
            } else {
                sectionInRange = inRangeShare;
                sectionAbove = percentage - sectionBelow - sectionInRange;
            }
        }

        // so small it wont appear on the chart
        if (Math.abs(sectionBelow) < REALLY_SMALL_NUMBER) {
            sectionBelow = 0;
        }
        if (Math.abs(sectionAbove) < REALLY_SMALL_NUMBER) {
            sectionAbove = 0;
        }
        if (Math.abs(sectionInRange) < REALLY_SMALL_NUMBER) {
            sectionInRange = 0;
        }

        distributionSeries.add("below", sectionBelow);
        distributionSeries.add("in range", sectionInRange);
        distributionSeries.add("above", sectionAbove);
        distributionSeries.add("transparent", rightAngle);
        return distributionSeries;
    }

    public GraphicalView executeView(Context passedContext, Statistics.MealStatistics stats,
            float percentage) {
        this.context = passedContext;
        CategorySeries distributionSeries = new CategorySeries(ALL_READINGS_PIE_CHART);

        distributionSeries = addDataToPieChart(distributionSeries, stats, percentage);

        // A zero-valued slice gets the transparent colour, so a slice snapped to 0 leaves no
        // coloured sliver.
        int color0 = distributionSeries.getValue(0) != 0 ? R.color.bgLow
                : R.color.transparent;
        int color1 = distributionSeries.getValue(1) != 0 ? R.color.bgInRangeLabel
                : R.color.transparent;
        int color2 = distributionSeries.getValue(2) != 0 ? R.color.bgVeryHigh
                : R.color.transparent;

        // The fourth colour pairs with the remainder slice, so the unfilled part of the circle
        // shows nothing.
        int[] distributionColors = new int[]{
                getColorFromResource(color0),
                getColorFromResource(color1),
                getColorFromResource(color2),
                getColorFromResource(R.color.transparent)
        };
        DefaultRenderer distributionRenderer = buildCategoryRenderer(distributionColors);
        return ChartFactory
                .getPieChartView(context, distributionSeries, distributionRenderer);
    }
}
