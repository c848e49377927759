/*
 * Callback for scan line position changes, with active and user-scanning flags.
 */
package com.garvelin.library.ui.graphs;

public interface ScanListener {

    void onScanLineUpdated(float scaledPosition, boolean isActive, boolean isUserScanning);

}
