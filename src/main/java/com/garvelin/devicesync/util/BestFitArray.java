/*
 * Holds the outcome of ArrayUtility.fitSubArray: whether the fit was exact, the start index found
 * in the target, and the mismatches recorded while walking both arrays. The mismatch list is kept
 * as passed in, and logMismatchedBytes writes one debug count line, then at most
 * maxLoggingThreshold entries as unsigned hex.
 */
package com.garvelin.devicesync.util;

import com.garvelin.util.Logging;

import java.util.ArrayList;

public class BestFitArray {

    private final boolean exactMatch;
    private final int subArrayStartIndex;
    private final ArrayList<MismatchedByte> mismatchedBytes;

    public BestFitArray(boolean exactMatch, int subArrayStartIndex, ArrayList<MismatchedByte> mismatchedBytes) {
        this.exactMatch = exactMatch;
        this.subArrayStartIndex = subArrayStartIndex;
        this.mismatchedBytes = mismatchedBytes;
    }

    public ArrayList<MismatchedByte> mismatchedBytes() {
        return mismatchedBytes;
    }

    /**
     * Masking with 0xFF prints a byte of -1 as ff rather than ffffffff; the loop stops at the
     * first index that reaches the threshold, so a threshold of zero or less logs only the count
     * line.
     */
    public void logMismatchedBytes(Logging log, int maxLoggingThreshold) {
        if (mismatchedBytes.size() > 0) {
            log.d(Logging.Tags.NONE, mismatchedBytes.size() + " mismatched bytes. The first " + maxLoggingThreshold + " are:");
        }

        for (int index = 0; index < mismatchedBytes.size(); index++) {

            final MismatchedByte mismatchedByte = mismatchedBytes.get(index);

            if (index < maxLoggingThreshold) {
                final int expectedByte = 0xFF & mismatchedByte.subArrayByte;
                final int invalidByte = 0xFF & mismatchedByte.arrayByte;
                final int startOfArray = mismatchedByte.subArrayIndex;
                log.d(Logging.Tags.NONE, "   Expected " + Integer.toHexString(expectedByte) + ", was " + Integer.toHexString(invalidByte) + " (index=" + startOfArray + ")");
            } else {
                break;
            }
        }
    }

    public boolean isExactMatch() {
        return exactMatch;
    }
}
