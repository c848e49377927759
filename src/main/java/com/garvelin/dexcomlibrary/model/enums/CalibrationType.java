/*
 * Distinguishes manual from automatic calibration, each with a readable description.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum CalibrationType {
    ManualCalibration("Manual Calibration"),
    AutomaticCalibration("Automatic Calibration");

    private final String m_description;

    CalibrationType(String description) {
        m_description = description;
    }

    /**
     * Returns "Manual Calibration" rather than "ManualCalibration", so Enum.valueOf on this text
     * fails; name() gives the form valueOf accepts.
     */
    @Override
    public String toString() {
        return m_description;
    }
}
