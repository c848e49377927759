/*
 * Draws a horizontal bar of three coloured segments, with a percentage toggle for each segment and
 * a title. update() is the entry point: it stores the sum of the three counts and fills the
 * toggles from Statistics.MealStatistics. It hides the bars when the sum is zero, and otherwise
 * sizes them either at once through layout weights or through a GarvelinBarRunnable reposted on
 * each animation frame. The runnable reads the outer total and bar fields, so update() stops any
 * running animation before it sets new weights.
 */
package com.garvelin.library.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.garvelin.library.R;
import com.garvelin.library.utilities.Statistics;

public class GarvelinBarGraph extends LinearLayout {

    private PercentageToggle firstToggle;
    private View firstBar;

    private PercentageToggle secondToggle;
    private View secondBar;

    private PercentageToggle thirdToggle;
    private View thirdBar;

    /**
     * Empty filler after the three bars; during the animation its weight shrinks from 1 to 0, so
     * the row's weights still sum to 1 while the coloured bars grow.
     */
    private View transparentBar;
    /**
     * Sum of the three counts from the last update(); the runnable divides by it on every frame.
     */
    private int total;

    /**
     * The animation now posted, if any, kept so that the next update() can stop it first.
     */
    private GarvelinBarRunnable currRunnable;

    private GarvelinTextView graphTitle;

    private View view;

    /**
     * In-range percentage saved by the last update(); toggle() passes it to the second toggle.
     */
    private int roundedInRangePercentage;

    public GarvelinBarGraph(Context context) {
        super(context);
        init();
    }

    public GarvelinBarGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public GarvelinBarGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void hideGarvelinBarGraph() {
        firstToggle.setVisibility(View.INVISIBLE);
        secondToggle.setVisibility(View.INVISIBLE);
        thirdToggle.setVisibility(View.INVISIBLE);

        firstBar.setVisibility(View.INVISIBLE);
        secondBar.setVisibility(View.INVISIBLE);
        thirdBar.setVisibility(View.INVISIBLE);
    }

    /**
     * All constructors run this, so the layout is inflated and every child field is set before any
     * public method runs. Each toggle gets the same text size and the colour of its range, and
     * only the third is initialized with true.
     */
    private void init() {
        view = this;
        LayoutInflater l = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        l.inflate(R.layout.garvelin_bar_graph, this, true);

        firstToggle = (PercentageToggle) findViewById(R.id.first_percentage_toggle);
        secondToggle = (PercentageToggle) findViewById(R.id.second_percentage_toggle);
        thirdToggle = (PercentageToggle) findViewById(R.id.third_percentage_toggle);

        firstToggle.initialize(R.dimen.stats_by_meal_text_size, R.color.bgLow, false);
        secondToggle.initialize(R.dimen.stats_by_meal_text_size, R.color.bgInRangeLabel, false);
        thirdToggle.initialize(R.dimen.stats_by_meal_text_size, R.color.bgVeryHigh, true);

        firstBar = findViewById(R.id.first_bar);
        secondBar = findViewById(R.id.second_bar);
        thirdBar = findViewById(R.id.third_bar);
        transparentBar = findViewById(R.id.transparent_bar);

        graphTitle = (GarvelinTextView) findViewById(R.id.graph_title);
    }

    private void showGarvelinBarGraph() {
        firstToggle.setVisibility(View.VISIBLE);
        secondToggle.setVisibility(View.VISIBLE);
        thirdToggle.setVisibility(View.VISIBLE);

        firstBar.setVisibility(View.VISIBLE);
        secondBar.setVisibility(View.VISIBLE);
        thirdBar.setVisibility(View.VISIBLE);
    }

    public void setGraphTitle(String graphTitle) {
        this.graphTitle.setText(graphTitle);
    }

    public void setGraphTitle(int resourceId) {
        graphTitle.setText(getResources().getString(resourceId));
    }

    public void toggle() {
        firstToggle.toggle();
        secondToggle.toggle(roundedInRangePercentage);
        thirdToggle.toggle();
    }

    public void update(int first, int second, int third, boolean animate) {
        total = first + second + third;


        Statistics.MealStatistics stat = new Statistics.MealStatistics(first, second, third);

        roundedInRangePercentage = stat.percentageInRange;

        // The toggles are filled before the zero check, so they hold the new values even when the
        // bars are then hidden.
        firstToggle.setValue(first, total, stat.percentageBelow);
        secondToggle.setValue(second, total, stat.percentageInRange);
        thirdToggle.setValue(third, total, stat.percentageAbove);

        // With no data the graph hides. A runnable still posted reaches its total check and
        // returns without reposting, so its loop ends.
        if (total == 0) {
            hideGarvelinBarGraph();
            return;
        } else {
            showGarvelinBarGraph();
        }

        if (animate) {
            if (currRunnable != null)
                currRunnable.stopAnimation();
            currRunnable = new GarvelinBarRunnable(first, second, third);
            ViewCompat.postOnAnimation(view, currRunnable);
        } else {
            if (currRunnable != null)
                currRunnable.stopAnimation();
            // Raw counts are used as weights here, while the animation uses fractions of total;
            // the filler gets weight 0.
            firstBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, first));
            secondBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, second));
            thirdBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, third));
            transparentBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 0.0f));
        }

    }

    /**
     * Fills the bars left to right over DURATION ms: the first bar grows to its share, then the
     * second, then the third, while the filler takes the rest of the row.
     */
    private class GarvelinBarRunnable implements Runnable {
        private static final long DURATION = 1000;

        private final int first;
        private final int second;
        private final int third;

        private final long start;
        private final long end;

        private final AccelerateDecelerateInterpolator interpolator;

        private boolean stopAnimation;

        public GarvelinBarRunnable(int f, int s, int t) {
            this.first = f;
            this.second = s;
            this.third = t;

            start = System.currentTimeMillis();
            end = start + DURATION;

            interpolator = new AccelerateDecelerateInterpolator();
        }

        /**
         * Linear elapsed fraction, clamped to 1 after DURATION and otherwise eased. Example: 500
         * ms in gives 0.5 before easing.
         */
        private float interpolate(long time) {
            float interpolatedWeight = (((float)(time - start)) / DURATION);
            if (interpolatedWeight > 1.0f)
                return 1.0f;
            return interpolator.getInterpolation(interpolatedWeight);
        }

        @Override
        public void run() {
            if (stopAnimation)
                return;
            long time = System.currentTimeMillis();
            // Past end the flag is set, but this frame still draws with progress 1, so the bars
            // end full and the reposted run() exits.
            if (time > end)
                stopAnimation = true;
            float interpolatedWeight = interpolate(time);
            float transparentWeight = 1.0f - interpolatedWeight;

            if (total == 0)
                return;
            float firstWeight = (float)first / total;
            float secondWeight = (float)second / total;
            float thirdWeight = 0.0f;
            // Example: counts 2, 1, 1 give total 4 and shares 0.5, 0.25, 0.25. At progress 0.6,
            // 0.6 is not below 0.5 but is below 0.75, so first keeps 0.5, second gets 0.1, third 0
            // and the filler 0.4.
            if (interpolatedWeight < firstWeight) {
                firstWeight = interpolatedWeight;
                secondWeight = 0.0f;
            } else if (interpolatedWeight < (firstWeight + secondWeight)) {
                secondWeight = interpolatedWeight - firstWeight;
            } else {
                thirdWeight = interpolatedWeight - firstWeight - secondWeight;
            }
            firstBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, firstWeight));
            secondBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, secondWeight));
            thirdBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, thirdWeight));
            transparentBar.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, transparentWeight));
            // Reposts for the next frame; the stop flag checked at the top of run() ends the loop.
            ViewCompat.postOnAnimation(view, this);
        }

        public void stopAnimation() {
            stopAnimation = true;
        }
    };
}
