/*
 * Helpers for the readings pie chart and for small drawing shapes. animateGraphView posts a
 * GraphRunnable on the layout's animation queue. On each frame the runnable turns elapsed time
 * into eased progress and builds a partial pie through the private getGraphView and
 * AllReadingsGraph. It swaps that pie in as the layout's only child and reposts itself until the
 * duration passes or stopAnimation is called. Other members format axis labels and glucose values
 * in the preferred unit, and build chevron paths above or below a point.
 */
package com.garvelin.library.ui.graphs;

import android.content.Context;
import android.graphics.Path;
import android.graphics.Point;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.LinearLayout;

import androidx.core.view.ViewCompat;

import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.R;
import com.garvelin.library.utilities.ReadingDisplayUtil;
import com.garvelin.library.utilities.Statistics;

import java.util.Locale;

import app.preferences.AppPreferences;

import org.achartengine.GraphicalView;

public class GraphUtilities {

    public enum GRAPH_TYPE {
        ALL_READINGS
    }

    public static class GraphRunnable implements Runnable {
        /**
         * Default animation length in milliseconds.
         */
        private static final long DURATION = 1000;

        private final Context context;
        private final LinearLayout graphLayout;
        private final long start;
        private final long end;
        private final Statistics.MealStatistics stats;
        private final AccelerateDecelerateInterpolator interpolator;

        /**
         * Checked at the start of each frame; once it is set, the next run returns without drawing
         * or reposting, which ends the loop.
         */
        private boolean stopAnimation;

        public GraphRunnable(Context context, LinearLayout graphLayout,
                Statistics.MealStatistics stats) {
            this(context, graphLayout, stats, DURATION);
        }

        public GraphRunnable(Context context, LinearLayout graphLayout,
                Statistics.MealStatistics stats, long duration) {
            this.context = context;
            this.graphLayout = graphLayout;
            this.stats = stats;
            start = System.currentTimeMillis();
            end = start + duration;
            stopAnimation = false;
            interpolator = new AccelerateDecelerateInterpolator();
        }

        /**
         * Linear progress elapsed/duration, clamped to 1 once past the end, then eased by the
         * accelerate-decelerate curve. Example: a duration of 1000 with 250 ms elapsed gives 0.25
         * before easing.
         */
        private float interpolate(long currentTime) {
            float partial = (currentTime - start) * 1f/(end - start);
            if (partial > 1) return 1;
            return interpolator.getInterpolation(partial);
        }

        @Override
        public void run() {
            if (stopAnimation) return;

            long now = System.currentTimeMillis();
            // The frame that passes the end still draws, with progress clamped to 1, so the last
            // frame shows the full pie; only the following run stops.
            if (now > end) {
                stopAnimation = true;
            }
            GraphicalView view = getGraphView(context, stats, interpolate(now));
            // A null view ends the loop without reposting.
            if (view == null) return;
            // Clears the previous frame's chart so the layout holds one chart view at a time.
            graphLayout.removeAllViews();
            graphLayout.addView(view);
            graphLayout.invalidate();
            ViewCompat.postOnAnimation(graphLayout, this);
        }

        public void stopAnimation() {
            stopAnimation = true;
        }
    }

    /**
     * Whole values print without decimals and others with one: 3.0 gives "3", 2.5 gives "2.5". The
     * format locale comes from considerRtl applied to the default locale.
     */
    public static String formatAxisLabel(float f) {
        int i = (int) f;
        if (f == i)
            return "" + i;
        return String.format(LocalizedExtensionsKt.considerRtl(Locale.getDefault()), "%.1f", f);
    }

    public static String getBgUnitsText(Context context) {
        BloodGlucoseUnits units = AppPreferences.getUnitPreferences(context);
        return context.getResources().getString(units == BloodGlucoseUnits.MMOL ?
                R.string.mmol : R.string.mg_dl);
    }

    /**
     * Converts a mg/dL reading into the unit chosen in preferences and returns it as text.
     */
    public static String getBgValueInPrefUnits(Context context, int bgMgdl) {
        return AppPreferences.getUnitPreferences(context) == BloodGlucoseUnits.MMOL ?
                String.valueOf(ReadingDisplayUtil.getBgMmol(bgMgdl)):
                String.valueOf(ReadingDisplayUtil.getBgMgdl(bgMgdl));
    }

    /**
     * Replaces whatever the layout holds with the placeholder chart and returns that chart.
     */
    public static GraphicalView getEmptyGraph(Context context, LinearLayout graphLayout) {
        GraphicalView emptyGraph = new AllReadingsGraph().executeEmptyGraph(context);
        graphLayout.removeAllViews();
        graphLayout.addView(emptyGraph);
        graphLayout.invalidate();
        return emptyGraph;
    }

    /**
     * Returns null for null stats; otherwise returns a full, unanimated chart of the three shares.
     */
    public static GraphicalView getGraphView(Context context,
            GraphUtilities.GRAPH_TYPE graphType, Statistics.MealStatistics stats) {
        if (stats == null) return null;

        return new AllReadingsGraph().executeView(context, stats);
    }


    private static GraphicalView getGraphView(Context context,
            Statistics.MealStatistics stats, float percentage) {
        if (stats == null) return null;

        return new AllReadingsGraph().executeView(context, stats, percentage);
    }

    /**
     * The returned runnable lets the caller stop the animation; null stats give null and post
     * nothing.
     */
    public static GraphRunnable animateGraphView(Context context,
            LinearLayout graphLayout, Statistics.MealStatistics stats) {
        if (stats == null) return null;
        GraphRunnable animator = new GraphRunnable(context, graphLayout, stats);
        ViewCompat.postOnAnimation(graphLayout, animator);
        return animator;
    }

    /**
     * Open three-point chevron above center, with screen y growing downward. Example: center (50,
     * 50) and radius 10 give (36, 41), apex (50, 33), then (64, 41).
     */
    public static Path getHatPath(Point center, int radius) {
        Path path = new Path();

        float doubleHatWidth = 1.4f * radius;
        path.moveTo(center.x - doubleHatWidth, center.y - 0.9f * radius);
        path.lineTo(center.x, center.y - 1.7f * radius);
        path.lineTo(center.x + doubleHatWidth, center.y - 0.9f * radius);
        return path;
    }

    /**
     * Mirror of getHatPath below center: center (50, 50) and radius 10 give (36, 59), apex (50,
     * 67), then (64, 59).
     */
    public static Path getPantsPath(Point center, int radius) {
        Path path = new Path();

        float pantsWidth = 1.4f * radius;
        path.moveTo(center.x - pantsWidth, center.y + 0.9f * radius);
        path.lineTo(center.x, center.y + 1.7f * radius);
        path.lineTo(center.x + pantsWidth, center.y + 0.9f * radius);
        return path;
    }

}
