package com.garvelin.devicesync.util;

import android.util.Log;

import com.garvelin.util.Logging;

import java.util.ArrayList;
import java.util.List;

public class ArrayUtility {

    @SuppressWarnings("WeakerAccess")
    public final static int NOT_FOUND = -1;

    /**
     * Returns a new array holding A's bytes then B's. Lengths 3 and 2 give 5, and neither input is
     * changed.
     */
    public static byte[] concat(byte[] A, byte[] B) {
        int aLen = A.length;
        int bLen = B.length;
        byte[] C = new byte[aLen + bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * Drops the leading bytes, so 10 bytes trimmed by 4 leave a new 6-byte copy from index 4.
     * Trimming the whole length or more gives an empty array. Zero or a negative count returns the
     * same instance.
     */
    public static byte[] trimBufferHead(byte[] buffer, int numberOfBytesToTrim) {

        if (buffer.length <= numberOfBytesToTrim)
            return new byte[0];
        else if (numberOfBytesToTrim > 0) {
            final int remainingBytes = buffer.length - numberOfBytesToTrim;
            byte[] trimmedArray = new byte[remainingBytes];
            System.arraycopy(buffer, numberOfBytesToTrim, trimmedArray, 0, remainingBytes);
            return trimmedArray;
        }

        // if we didn't have to bother trimming the array, just return the original
        return buffer;
    }

    /**
     * Finds the index of a given subarray
     *
     * @return The starting index of the subarray, or ArrayUtility.NOT_FOUND
     */
    public static int findSubArray(byte[] array, byte[] targetSubarray) {
        return findSubArray(array, targetSubarray, null);
    }

    /**
     * Like findSubArray, accepts a logger and should be used in a debug scenario, e.g. finding invalid values
     */
    public static int findSubArray(byte[] array, byte[] targetSubarray, Logging log) {

        // Searches for array inside targetSubarray and returns the first start index. An empty
        // array matches at 0.
        int lengthOfArray = array.length;
        int lengthOfTargetSubarray = targetSubarray.length;

        if (lengthOfArray > lengthOfTargetSubarray) {
            return NOT_FOUND;
        }

        // Covers every start where array still fits, so lengths 3 and 10 give starts 0 through 7.
        for (int startIndex = 0; startIndex < (lengthOfTargetSubarray - lengthOfArray + 1); startIndex++) {

            int arrayIndex;
            for (arrayIndex = 0; arrayIndex < lengthOfArray; arrayIndex++) {

                if (targetSubarray[startIndex + arrayIndex] != array[arrayIndex]) {
                    if (log != null
                            && arrayIndex > 2 // skip the first few bytes, since we usually see a bunch of invalid bytes to start
                            && log.isLoggable(Logging.Tags.NONE, Log.WARN)) {
                        // Masking keeps the value unsigned, so a byte of -1 prints as "ff".
                        final int expectedByte = 0xFF & array[arrayIndex];
                        final int invalidByte = 0xFF & targetSubarray[startIndex + arrayIndex];
                        final int startOfArray = startIndex;
                        log.w(Logging.Tags.NONE, "Mismatched byte. Expected " + Integer.toHexString(expectedByte) + ", was " + Integer.toHexString(invalidByte) + " (index=" + startOfArray + "): " + SignalUtility.byteArrayToString(targetSubarray) );
                    }
                    break;
                }
            }

            // did we reach the end of the loop with everything equal?
            if (arrayIndex == lengthOfArray) {
                // we discovered the subarray!
                return startIndex;
            }
        }

        return NOT_FOUND;
    }

    /**
     * Attempts to fit a given array to a target subarray, accounting for mishits.
     *
     * @return A BestFitArray
     */
    @SuppressWarnings("unused")
    public static BestFitArray fitSubArray(byte[] array, byte[] targetSubarray) {
        return fitSubArray(array, targetSubarray, 3);
    }

    /**
     * Attempts to fit a given array to a target subarray, accounting for mispickups.
     *
     * @param fudgeFactor    Indicates the "grace period" of matching of the first item
     * @return A BestFitArray
     */
    public static BestFitArray fitSubArray(byte[] array, byte[] targetSubarray, int fudgeFactor) {

        // Aligns array against targetSubarray while tolerating stray bytes. Returns null when
        // either array is empty or no alignment is found.
        int lengthOfArray = array.length;
        int lengthOfTargetSubarray = targetSubarray.length;

        if (0 == lengthOfArray || 0 == lengthOfTargetSubarray) {
            return null;
        }

        boolean didFindExactMatch = false;

        ArrayList<MismatchedByte> mismatches = new ArrayList<MismatchedByte>(0);

        int targetStartIndex = 0;
        // An array no longer than fudgeFactor skips the search and is assumed to align at index 0.
        if (lengthOfArray > fudgeFactor) {
            byte[] array2 = new byte[fudgeFactor];
            System.arraycopy(array, 0, array2, 0, fudgeFactor);
            // Locate the first fudgeFactor bytes of array in targetSubarray.
            targetStartIndex = findSubArray(array2, targetSubarray);

            // On a miss, retry with the window from index 16, or with the last fudgeFactor bytes
            // when array is shorter than fudgeFactor + 16. With fudge 3 and a hit at target index
            // 20, the start becomes 20 - 16 = 4.
            if (NOT_FOUND == targetStartIndex) {
                // we couldn't find the first few bytes - it's possible we need to grab a chunk of the array further
                // down the line, in case we have a broken start to our response

                int offsetStart = (lengthOfArray <= (fudgeFactor + 16)) ? lengthOfArray - fudgeFactor : 16;
                System.arraycopy(array, offsetStart, array2, 0, fudgeFactor);
                targetStartIndex = findSubArray(array2, targetSubarray);
                if (NOT_FOUND == targetStartIndex) {
                    return null;
                }
                else if (targetStartIndex < offsetStart) {
                    // we can't calculate a mismatch for the head, so this isn't valid
                    return null;
                } else
                    targetStartIndex = targetStartIndex - offsetStart;
            }
        }

        int arrayIndex = 0;
        int subarrayIndex = targetStartIndex;
        // Walks both arrays until either is used up. A skipped junk byte advances only arrayIndex,
        // so the two indices can drift apart.
        while (subarrayIndex < lengthOfTargetSubarray && arrayIndex < lengthOfArray) {

            // match!
            if (targetSubarray[subarrayIndex] == array[arrayIndex]) {
                subarrayIndex++;
                arrayIndex++;
                continue;
            }

            // mismatch...
            mismatches.add(new MismatchedByte(arrayIndex, array[arrayIndex], subarrayIndex, targetSubarray[subarrayIndex]));

            // ...however, the next iteration is a match, so we assume the current byte is junk and move forward (as we only gather 1 junk byte per loop)
            if (subarrayIndex < (lengthOfTargetSubarray - 1)
                    && arrayIndex < (lengthOfArray - 2)
                    && targetSubarray[subarrayIndex + 0] == array[arrayIndex + 1]
                    && targetSubarray[subarrayIndex + 1] == array[arrayIndex + 2]) {

                arrayIndex++;
                continue;
            }

            subarrayIndex++;
            arrayIndex++;
        }

        // The match is exact only with no mismatches and every byte of array consumed. A target
        // that ends first leaves it false.
        if (!didFindExactMatch) {
            if (mismatches.size() == 0 && arrayIndex == lengthOfArray) {
                didFindExactMatch = true;
            }
        }

        return new BestFitArray(didFindExactMatch, targetStartIndex, mismatches);
    }

    /**
     * Unboxes each element, so a null element throws NullPointerException. An empty list gives an
     * empty array.
     */
    public static byte[] toBytes(List<Byte> bytes) {
        byte[] convertedBytes = new byte[bytes.size()];
        for (int arrayIndex = 0; arrayIndex < convertedBytes.length; arrayIndex++) {
            convertedBytes[arrayIndex] = bytes.get(arrayIndex);
        }
        return convertedBytes;
    }

    /**
     * Finds the first index of one byte in message. An empty message gives NOT_FOUND.
     */
    public static int findSubArray(byte targetRangeStart, byte[] message) {
        return findSubArray(new byte[]{targetRangeStart}, message, null);
    }
}
