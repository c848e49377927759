/*
 * Numeric codes for special glucose conditions plus valid-range bounds; all nine codes, 0 to 13,
 * lie below LowestValidGlucoseValue (39), and gaps such as 2 or 4 match no constant.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum SpecialGlucoseValues
{
    None(0),
    SensorNotActive(1),
    NoAntenna(3),
    SensorOutOfCal(5),
    CountsAberration(6),
    AbsoluteAberration(9),
    PowerAberration(10),
    RFBadStatus(12),
    PredictedEgvUnavailable(13);

    public static final int LowestValidGlucoseValue = 39;
    public static final int HighestValidGlucoseValue = 401;

    private final int m_value;

    SpecialGlucoseValues(int value)
    {
        m_value = value;
    }
    public int getValue()
    {
        return m_value;
    }
}
