package com.garvelin.dexcomlibrary.model;

/**
 * Flags associated with glucose values
 */
public final class EgvFlags {
    /**
     * Bit 14, above the ten bits DisplayGlucose keeps.
     */
    public final static int BG_GENERATED = 0x4000;

    private EgvFlags() {
    }
}
