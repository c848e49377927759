package com.garvelin.devicesync.util;

import android.support.annotation.NonNull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.apache.http.util.ByteArrayBuffer;

@SuppressWarnings("WeakerAccess")
public class SignalUtility {

    private static final int[] SAMPLE_INDEX_19200 = {};

    private static final int[] SAMPLE_INDEX_9600 = {};

    public static void appendBytesForUByte(ByteArrayBuffer b, short value) {
        b.append(value & 0xFF);
    }

    public static void appendBytesForUInt(ByteArrayBuffer b, long value) {
        b.append(new byte[] {}, 0, 4);
    }

    public static void appendBytesForUIntBigEndian(ByteArrayBuffer b, long value) {
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (0xFFL & value);
        bytes[2] = (byte) ((0xFF00L & value) >>> 8);
        bytes[1] = (byte) ((0xFF0000L & value) >>> 16);
        bytes[0] = (byte) ((0xFF000000L & value) >>> 24);
        b.append(bytes, 0, 4);
    }

    public static void appendBytesForUShort(ByteArrayBuffer b, int value) {
        b.append(new byte[] {}, 0, 2);
    }

    public static void appendBytesForUShortBigEndian(ByteArrayBuffer b, int value) {
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (0xFF & value);
        bytes[0] = (byte) ((0xFF00 & value) >>> 8);
        b.append(bytes, 0, 2);
    }

    @NonNull
    public static short[] audioSamplesForSignalBytes(@NonNull byte[] signalBytes, long baudRate, boolean invertLogic)
            throws IllegalArgumentException {
        int sampleLength;
        int[] indexArray;
        if (baudRate == 9600) {
            indexArray = SAMPLE_INDEX_9600;
            sampleLength = 46;
        } else if (baudRate == 19200) {
            indexArray = SAMPLE_INDEX_19200;
            sampleLength = 23;
        } else {
            throw new IllegalArgumentException("Baud Rate " + baudRate + " is not supported.");
        }

        // A set bit is written as the minimum sample value unless the logic is inverted
        short logicHigh = Short.MIN_VALUE;
        short logicLow = Short.MAX_VALUE;
        if (invertLogic) {
            logicHigh = Short.MAX_VALUE;
            logicLow = Short.MIN_VALUE;
        }

        short[] samples = new short[signalBytes.length * sampleLength];
        for (int signalByteIndex = 0; signalByteIndex < signalBytes.length; ++signalByteIndex) {
            // Pull it out so we don't have difference in loops
            short logicForByte;
            byte signalByte = signalBytes[signalByteIndex];
            // Gets the bit values of the byte
            int[] bitValues = new int[10];
            // Start bit is low, then the data bits from the lowest one, then the stop bit
            bitValues[0] = 0;
            for (int j = 0; j < 8; ++j) {
                bitValues[j + 1] = ((signalByte & (1 << j)) > 0) ? 1 : 0;
            }
            // Added stop bit
            bitValues[9] = 1;

            int dataIndex = signalByteIndex * sampleLength;
            int sampleIndex = 0;
            for (int samplePosition = 0; samplePosition < bitValues.length; ++samplePosition) {
                if (bitValues[samplePosition] > 0) {
                    logicForByte = logicHigh;
                } else {
                    logicForByte = logicLow;
                }

                for (; sampleIndex < indexArray[samplePosition]; ++sampleIndex) {
                    samples[dataIndex + sampleIndex] = logicForByte;
                }
            }
        }

        return samples;
    }

    @NonNull
    public static String byteArrayToAscii(@NonNull byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length);
        for (byte b : bytes) {
            if (b < 0) {
                throw new IllegalArgumentException();
            }
            builder.append((char) b);
        }
        return builder.toString();
    }

    @NonNull
    public static String byteArrayToString(@NonNull byte[] bytes) {
        return byteArrayToString(bytes, 0, bytes.length);
    }

    public static short[] getBufferOfLogicLevel(boolean isHigh, int numberOfSamples) {
        short[] averagedSamples = new short[numberOfSamples];
        int logicValue = isHigh ? Short.MAX_VALUE : Short.MIN_VALUE;
        for (int i = 0; i < numberOfSamples; i++) {
            averagedSamples[i] = (short) logicValue;
        }

        return averagedSamples;
    }

    private static float parseFloat(@NonNull byte[] bytes, int startingFromIndex, ByteOrder endianness) {
        return ByteBuffer.wrap(bytes, startingFromIndex, 4).order(endianness).getFloat();
    }

    public static float parseFloatLittleEndian(@NonNull byte[] bytes, int index) {
        return parseFloat(bytes, index, ByteOrder.LITTLE_ENDIAN);
    }

    public static short parseUByte(@NonNull byte[] bytes, int index) {
        return (short) (255 & bytes[index]);
    }

    /**
     * Converts big endian byte array into a corresponding
     * unsigned int value.
     * {@link Long} is used because its max value is 2^63 - 1.
     */
    public static long parseUIntBigEndian(@NonNull byte[] bytes, int index) {
        long value = (255 & bytes[index + 3]) +
                (255 & bytes[index + 2]) * (1L << 8) +
                (255 & bytes[index + 1]) * (1L << 16) +
                (255 & bytes[index]) * (1L << 24);
        return value;
    }

    /**
     * Converts little endian byte array into a corresponding
     * unsigned int value.
     * {@link Long} is used because its max value is 2^63 - 1.
     */
    public static long parseUIntLittleEndian(@NonNull byte[] bytes, int index) {
        long value = (255 & bytes[index]) +
                (255 & bytes[index + 1]) * (1L << 8) +
                (255 & bytes[index + 2]) * (1L << 16) +
                (255 & bytes[index + 3]) * (1L << 24);
        return value;
    }

    public static int parseUShortBigEndian(@NonNull byte[] bytes, int index) {
        return (255 & bytes[index + 1]) + (255 & bytes[index]) * (1 << 8);
    }

    public static int parseUShortLittleEndian(@NonNull byte[] bytes, int index) {
        return (255 & bytes[index]) + (255 & bytes[index + 1]) * (1 << 8);
    }

    /**
     * @return A String created from the signed bytes, converting the bytes to unsigned. Adds a space between each byte.
     */
    @NonNull
    public static String byteArrayToString(@NonNull byte[] bytes, int index, int length) {
        StringBuilder builder = new StringBuilder();

        for (int i = index, count = length + index - 1; i <= count && i < bytes.length; i++) {
            // Strip out the sign, this will give us the unsigned byte
            builder.append(String.format("", (255 & bytes[i]))).append(" ");
        }

        return builder.toString();
    }

    /**
     * @return true if flag is set in hex array
     */
    public static boolean flagTest(int flagsAsInt, int testFlag) {
        return ((flagsAsInt & testFlag) == testFlag);
    }

    /**
     * Converts given unsigned int value into a corresponding
     * little endian byte array.
     */
    public static byte[] intToUIntLittleEndian(long value) {
        return new byte[] {};
    }

    /**
     * @return true if bit is set at the index position.
     */
    public static boolean testBit(byte signedByte, int index) {
        int unsignedByte;
        unsignedByte = signedByte >>> index;
        return (unsignedByte & 0x1) != 0;
    }

    /**
     * Converts given long value into a corresponding
     * unsigned int value.
     * Because the max value of unsigned int value exceeds the max
     * value of int, {@link Long} is used internally.
     * But when this method returns, the int value is explicitly
     * returned.
     */
    public static int toUInt(long longValue) {
        return (int) longValue;
    }

}
