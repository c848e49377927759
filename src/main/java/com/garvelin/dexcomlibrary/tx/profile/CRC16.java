package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;

/**
 * CRC-16/CCITT (polynomial 0x1021, initial value 0), the same checksum as the receiver protocol
 * uses. Reads the buffer's bytes 0..length-1 by absolute index, so its position is left as it is.
 */
public final class CRC16 {

    private CRC16() {
    }

    public static int calculate(final ByteBuffer buffer, final int length) {
        return calculate(buffer, length, 0);
    }

    /**
     * seed is the result of an earlier call, so that one CRC can run across several buffers.
     */
    public static int calculate(final ByteBuffer buffer, final int length, final int seed) {
        int crc = seed & 0xffff;
        for (int i = 0; i < length; i++) {
            int temp = (crc << 8 | (crc >>> 8) & 0xff) ^ (buffer.get(i) & 0xff);
            temp = temp ^ ((temp & 0xff) >> 4);
            temp = temp ^ ((temp << 8) << 4);
            crc = (temp ^ (((temp & 0xff) << 4) << 1)) & 0xffff;
        }
        return crc;
    }
}
