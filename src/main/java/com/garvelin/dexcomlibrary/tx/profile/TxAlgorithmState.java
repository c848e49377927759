/*
 * Names the byte codes for transmitter algorithm states as constants in a final class that cannot
 * be instantiated. The constants are not in numeric order, and codes 3, 14, 16 and 17 have no name
 * here.
 */
package com.garvelin.dexcomlibrary.tx.profile;

public final class TxAlgorithmState {
    public final static byte SessionStopped = 1;
    public final static byte SensorWarmup = 2;
    public final static byte TemporarySensorFailure = 18;
    public final static byte SessionExpired = 15;
    public final static byte FirstOfTwoBGsNeeded = 4;
    public final static byte SecondOfTwoBGsNeeded = 5;
    public final static byte InCalibration = 6;
    public final static byte CalibrationRequest = 7;
    public final static byte CalibrationError0 = 9;
    public final static byte CalibrationError1 = 8;
    public final static byte CalibrationLinearityFitFailure = 10;
    public final static byte SensorFailedDueToCountsAberration = 11;
    public final static byte SensorFailedDueToProgressiveSensorDecline = 19;
    public final static byte SensorFailedDueToResidualAberration = 12;
    public final static byte OutOfCalDueToOutlier = 13;
    public final static byte SensorFailedDueToRestart = 22;
    public final static byte SensorFailedDueToHighCountsAberration = 20;
    public final static byte SensorFailedDueToLowCountsAberration = 21;

    /**
     * Private and empty, so the class serves only to hold the constants.
     */
    private TxAlgorithmState() {
    }
}
