package com.garvelin.library.ui.graphs;

/**
 * Notified when the selected scan line, its position or its highlight changes.
 */
public interface ScanLineManager {

    /**
     *
     * @param index selected line index
     * @param scaledPosition position of the scanline
     * @param highlight whether the line should be highlighted
     */
    void onScanLineChange(int index, float scaledPosition, boolean highlight);

}
