/*
 * Carries what a glucose display shows: a display state, the current and predictive glucose
 * values, a trend arrow, and session or transmitter-ID setting times. The full constructor builds
 * a reading. The two-argument constructor carries only a state and a transmitter-ID setting time,
 * and createDisplayGlucoseForBluetoothOff sets only the BluetoothOff state.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.EGVDisplayState;
import com.garvelin.dexcomlibrary.model.enums.TrendArrow;
import com.garvelin.dexcomlibrary.time.SystemTime;

/**
 *
 * DisplayGlucose stores the glucose values, trend and display state to be shown
 */

public class DisplayGlucose {

    private EGVDisplayState m_displayState;

    private int m_egv;

    private int m_pgv;

    /**
     * Falls back to TrendArrow.None when no arrow was set, as in the two-argument and
     * Bluetooth-off instances.
     */
    public TrendArrow getTrendArrow() {
        return m_trendArrow == null ? TrendArrow.None : m_trendArrow;
    }

    private TrendArrow m_trendArrow;

    /**
     * Kept by instances whose constructor doesn't assign it; the full constructor overwrites it,
     * even with null.
     */
    private SystemTime m_sessionStartTime = new SystemTime(4294967295L);
    private SystemTime m_transmitterIdSettingTime;

    public static DisplayGlucose createDisplayGlucoseForBluetoothOff() {
        DisplayGlucose displayGlucose = new DisplayGlucose();
        displayGlucose.m_displayState = EGVDisplayState.BluetoothOff;

        return displayGlucose;
    }

    public DisplayGlucose(int egv, int pgv, TrendArrow trendArrow, EGVDisplayState displayState, SystemTime sessionStartTime) {
        // glucose values are kept to their lower 10 bits
        m_egv = egv & 0x3ff;
        // Values therefore lie in 0 to 1023; for example, 1030 & 0x3ff = 6.
        m_pgv = pgv & 0x3ff;

        m_trendArrow = trendArrow;

        m_displayState = displayState;
        m_sessionStartTime = sessionStartTime;
    }

    /**
     * Prints the raw trend field, so it can show null where getTrendArrow reports None, and it
     * leaves out the transmitter-ID setting time.
     */
    @Override
    public String toString() {
        return "{" +
                "displayState=" + m_displayState +
                ", sessionStartTime=" + m_sessionStartTime +
                ", egv=" + m_egv +
                ", pegv=" + m_pgv +
                ", trendArrow=" + m_trendArrow +
                '}';
    }

    public DisplayGlucose(EGVDisplayState displayState, SystemTime transmitterIdSettingTime) {
        m_displayState = displayState;
        m_transmitterIdSettingTime = transmitterIdSettingTime;
    }

    private DisplayGlucose() {}

    public EGVDisplayState getDisplayState() {
        return m_displayState;
    }

    public int getEgv() {
        return m_egv;
    }


    public int getPredictiveEgv() {
        return m_pgv;
    }

    public SystemTime getSessionStartTime() {
        return m_sessionStartTime;
    }

    public SystemTime getTransmitterIdSettingTime() {
        return m_transmitterIdSettingTime;
    }
}
