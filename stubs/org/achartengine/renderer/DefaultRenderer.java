// Stand-in for the AChartEngine chart library (not served by a registry): chart settings and series renderers.
package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<>();
    private float startAngle;
    private float scale = 1f;
    private int[] margins = {0, 0, 0, 0};
    /**
     * These four flags are stored but nothing reads them, so legend, labels, zoom and pan change
     * nothing in this stub, while in AChartEngine they control the drawn chart.
     */
    private boolean zoomEnabled = true;
    private boolean panEnabled = true;
    private boolean showLegend = true;
    private boolean showLabels = true;

    public void addSeriesRenderer(SimpleSeriesRenderer renderer) {
        renderers.add(renderer);
    }

    public SimpleSeriesRenderer getSeriesRendererAt(int index) {
        return renderers.get(index);
    }

    public int getSeriesRendererCount() {
        return renderers.size();
    }

    public float getStartAngle() {
        return startAngle;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public int[] getMargins() {
        return margins;
    }

    public void setMargins(int[] margins) {
        this.margins = margins;
    }

    public void setZoomEnabled(boolean enabled) {
        zoomEnabled = enabled;
    }

    public void setPanEnabled(boolean enabled) {
        panEnabled = enabled;
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setShowLabels(boolean show) {
        showLabels = show;
    }
}
