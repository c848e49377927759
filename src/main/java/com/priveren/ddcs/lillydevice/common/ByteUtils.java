/*
 * Static helpers that mask widened signed values back to unsigned ranges and read little-endian
 * numbers from the start of an array.
 */
package com.priveren.ddcs.lillydevice.common;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class ByteUtils {
    /**
     * Example: byte 0xFF widens to -1, and -1 & 0xFF gives 255.
     */
    public static int unsignedByte(int first) {
        return first & 0xFF;
    }

    public static int readInt(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    public static short readShort(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).getShort();
    }

    public static int unsignedShort(int third) {
        return third & 0xFFFF;
    }

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
}
