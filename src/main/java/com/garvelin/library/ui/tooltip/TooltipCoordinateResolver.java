/*
 * Supplies coordinates for a tooltip as a PointF through one method.
 */
package com.garvelin.library.ui.tooltip;

import android.graphics.PointF;

public interface TooltipCoordinateResolver {
    PointF getTooltipCoordinates();
}
