/*
 * Immutable record of one mismatch from ArrayUtility.fitSubArray, which passes the fitted array's
 * index and byte first, then the target's index and byte.
 */
package com.garvelin.devicesync.util;

class MismatchedByte {

    public final int subArrayIndex;
    public final byte subArrayByte;
    public final int arrayIndex;
    public final byte arrayByte;

    public MismatchedByte(int subArrayIndex, byte subArrayByte, int arrayIndex, byte arrayByte) {
        this.subArrayIndex = subArrayIndex;
        this.subArrayByte = subArrayByte;
        this.arrayIndex = arrayIndex;
        this.arrayByte = arrayByte;
    }
}
