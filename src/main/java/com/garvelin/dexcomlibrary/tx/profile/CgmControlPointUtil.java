/*
 * Validation helpers used by the response parsers. A parser first gets a buffer whose length and
 * trailing CRC16 have been checked. It reads its fields in order, then checks that nothing is left
 * over. Each failure throws IllegalArgumentException.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class CgmControlPointUtil {

    private CgmControlPointUtil() {
    }

    /**
     * Called after a parser has read every field. Any unread bytes mean the parser's field sizes
     * do not add up to the array length.
     */
    public static void checkNoRemainingBuffer(final ByteBuffer buffer) {
        if (buffer.remaining() != 0) {
            throw new IllegalArgumentException(
                    "Incomplete parsing: remaining = " + buffer.remaining());
        }
    }

    /**
     * The size check runs before the CRC check, so the CRC code can rely on at least the expected
     * number of bytes being present.
     */
    public static ByteBuffer createAndValidateBuffer(final byte[] bytes, final int expectedSize) {
        if (bytes.length != expectedSize) {
            throw new IllegalArgumentException(
                    "Mismatched size: expected =" + expectedSize + " actual = " + bytes.length);
        }
        final ByteBuffer buffer = wrapBuffer(bytes);

        // The CRC covers every byte but the last two. Those two are read as an unsigned
        // little-endian 16-bit value, so both sides compare as non-negative ints.
        final int calculatedCrc = CRC16.calculate(buffer, buffer.limit() - 2);
        ((Buffer)buffer).position(buffer.limit() - 2);
        final int messageCrc = ByteBufferUtil.getUInt16(buffer);
        if (calculatedCrc != messageCrc) {
            throw new IllegalArgumentException("Mismatched crc: calculated = 0x" + Integer.toHexString(calculatedCrc) + " message = 0x" + Integer.toHexString(messageCrc));
        }

        // The CRC check moved the first buffer's position to the end. A fresh wrap starts at
        // position 0 for field parsing; both buffers share the same array.
        return wrapBuffer(bytes);
    }

    private static ByteBuffer wrapBuffer(final byte[] rawBytes) {
        return ByteBuffer.wrap(rawBytes).order(ByteOrder.LITTLE_ENDIAN);
    }

}
