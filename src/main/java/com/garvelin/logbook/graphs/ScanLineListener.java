/*
 * Callback for scan-line hover updates and forward or backward swipes.
 */
package com.garvelin.logbook.graphs;

public interface ScanLineListener {

    void onScanLineUpdated(CgmGraphHoverData hoverData);

    void onSwipe(boolean forward);

}
