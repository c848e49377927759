/*
 * Maps numeric algorithm state codes to constants and classifies them. Codes run 0x00 to 0x16 for
 * plain states and 0x80 to 0x8F for calibration states. valueOf(int) resolves a code through a map
 * built once at class load and rejects unknown codes, while isStopped and isInCalibration test
 * membership in fixed sets.
 */
package com.garvelin.dexcomlibrary.model.enums;

import java.util.HashMap;

/**
 * Enumeration of AlgorithmState codes. All states after
 * and including CalState_Start are "AlgorithmCalState". All others are "AlgorithmState".
 *
 */

public enum AlgorithmState
{
    None(0x00),
    SessionStopped(0x01),
    SensorWarmup(0x02),
    NotUsed(0x03),
    FirstOfTwoBGsNeeded(0x04),
    SecondOfTwoBGsNeeded(0x05),
    InCalibration(0x06),
    CalibrationRequest(0x07),
    CalibrationError1(0x08),
    CalibrationError0(0x09),
    CalibrationLinearityFitFailure(0x0A),
    SensorFailedDueToCountsAberration(0x0B),
    SensorFailedDueToResidualAberration(0x0C),
    OutOfCalDueToOutlier(0x0D),
    OutlierCalibrationRequest(0x0E),
    SessionExpired(0x0F),
    SessionFailedDueToUnrecoverableError(0x10),
    SessionFailedDueToTransmitterError(0x11),
    TemporarySensorFailure(0x12),
    SensorFailedDueToProgressiveSensorDecline(0x13),
    SensorFailedDueToHighCountsAberration(0x14),
    SensorFailedDueToLowCountsAberration(0x15),
    SensorFailedDueToRestart(0x16),
    CalState_Start(0x80),
    CalState_StartUp(0x81),
    CalState_FirstOfTwoCalibrationsNeeded(0x82),
    Unused_CalState_HighWedgeDisplayWithFirstBG(0x83),
    Unused_CalState_LowWedgeDisplayWithFirstBG(0x84),
    CalState_SecondOfTwoCalibrationsNeeded(0x85),
    CalState_InCalTransmitter(0x86),
    CalState_InCalDisplay(0x87),
    CalState_HighWedgeTransmitter(0x88),
    CalState_LowWedgeTransmitter(0x89),
    CalState_LinearityFitTransmitter(0x8A),
    CalState_OutOfCalDueToOutlierTransmitter(0x8B),
    CalState_HighWedgeDisplay(0x8C),
    CalState_LowWedgeDisplay(0x8D),
    CalState_LinearityFitDisplay(0x8E),
    CalState_SessionNotInProgress(0x8F);





    /**
     * Keyed by numeric code; filled by the static block below, after every constant exists, and
     * only read afterwards.
     */
    private static final HashMap<Integer, AlgorithmState> m_map;

    static
    {
        m_map = new HashMap<>();
        for (AlgorithmState algorithmStateEnum : values())
        {
            // Codes are unique across constants, so no put overwrites an earlier entry.
            m_map.put(algorithmStateEnum.getValue(), algorithmStateEnum);
        }
    }

    private final int m_value;

    AlgorithmState(final int value){
        m_value = value;
    }

    public int getValue(){
        return m_value;
    }

    /**
     * Delegates to the static form so both share one set of states.
     */
    public boolean isStopped() {
        return isStopped(this);
    }

    /**
     * Eleven states count as stopped, including CalState_SessionNotInProgress from the calibration
     * range; TemporarySensorFailure (0x12) returns false, and so does a null argument, since it
     * matches no comparison.
     */
    public static boolean isStopped(AlgorithmState algorithmState)
    {
        return algorithmState == AlgorithmState.SessionStopped
                || algorithmState == AlgorithmState.SensorFailedDueToCountsAberration
                || algorithmState == AlgorithmState.SensorFailedDueToResidualAberration
                || algorithmState == AlgorithmState.SessionExpired
                || algorithmState == AlgorithmState.SessionFailedDueToUnrecoverableError
                || algorithmState == AlgorithmState.SessionFailedDueToTransmitterError
                || algorithmState == AlgorithmState.SensorFailedDueToProgressiveSensorDecline
                || algorithmState == AlgorithmState.CalState_SessionNotInProgress
                || algorithmState == AlgorithmState.SensorFailedDueToRestart
                || algorithmState == AlgorithmState.SensorFailedDueToHighCountsAberration
                || algorithmState == AlgorithmState.SensorFailedDueToLowCountsAberration;
    }

    /**
     * Only these three states count; CalState_ codes such as CalState_InCalTransmitter return
     * false, as does null.
     */
    public static boolean isInCalibration(AlgorithmState algorithmState)
    {
        return algorithmState == AlgorithmState.InCalibration
                || algorithmState == AlgorithmState.CalibrationRequest
                || algorithmState == AlgorithmState.OutlierCalibrationRequest;
    }

    /**
     * Overloads the implicit valueOf(String) to take a numeric code: 0x0F (15) returns
     * SessionExpired, while 0x17 or 0x90 are absent from the map and throw
     * IllegalArgumentException, so this never returns null.
     */
    public static AlgorithmState valueOf(int value)
    {
        AlgorithmState algorithmState = m_map.get(value);

        if (algorithmState == null) {
            throw new IllegalArgumentException("Unknown AlgorithmState value: " + value);
        }

        return algorithmState;
    }
}
