/*
 * Classifies a blood glucose reading as low, in range or high, with NONE for no classification.
 */
package com.garvelin.data.models;

public enum BgRange {
    NONE,
    LO,
    IN_RANGE,
    HI,
}
