/*
 * Lists trend arrow directions plus NotComputable and RateOutOfRange.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum TrendArrow
{
    None,
    DoubleUp,
    SingleUp,
    FortyFiveUp,
    Flat,
    FortyFiveDown,
    SingleDown,
    DoubleDown,
    NotComputable,
    RateOutOfRange;
}
