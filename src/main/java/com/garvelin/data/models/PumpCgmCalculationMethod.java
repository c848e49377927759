package com.garvelin.data.models;

/**
 * Which data the pump/CGM summary statistics are computed from. Stored by ordinal in the
 * preferences, so the order of the constants must not change.
 */
public enum PumpCgmCalculationMethod {
    ALL, CGM, BG
}
