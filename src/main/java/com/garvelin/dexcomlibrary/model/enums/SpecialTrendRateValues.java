package com.garvelin.dexcomlibrary.model.enums;

public enum SpecialTrendRateValues
{
    /**
     * A special value used by the trend rate algorithm to denote that a value is not computable
     */
    NotComputable(12.7);

    private final double m_value;

    private SpecialTrendRateValues(double value)
    {
        m_value = value;
    }

    public double getValue()
    {
        return m_value;
    }
}
