package com.garvelin.dexcomlibrary.componentinterface.database;

import com.garvelin.dexcomlibrary.model.CalBounds;

/**
 * A database exposing calibration bounding logic
 *
 */

public interface CalBoundsDatabaseOperations {

    /**
     * Store these calibration bounds in the database
     * Determining which bounds are the "last successful" is left to the implementation details
     * of the database
     * @param calBounds the calibration bounds to store ("last successful" calibration bounds)
     */
    public void createCalBoundsRecord(CalBounds calBounds);

    /**
     * Get the "latest" calibration bounds (aka "last successful calibration bounds")
     * @return A {@link CalBounds} object representing the last stored calibration bounds
     */
    public CalBounds readLatestCalBoundsRecord();
}
