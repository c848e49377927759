/*
 * Reads unsigned little-endian integers from a ByteBuffer, whatever byte order that buffer has.
 * Each reader copies n bytes into a zeroed array twice as wide and reads it as the next wider
 * signed type, so the upper bytes are zero and the result is never negative. If fewer than n bytes
 * remain, BufferUnderflowException is thrown and the position does not move.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class ByteBufferUtil {

    private ByteBufferUtil() {
    }

    public static int getUInt16(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();

        // For example, FF FF becomes FF FF 00 00, which reads as 65535 rather than -1.
        byte[] bytes = new byte[4];
        byteBuffer.get(bytes, 0, 2);
        ((Buffer) byteBuffer).position(position + 2);

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getInt();
    }

    /**
     * Four bytes FF FF FF FF decode to 4294967295 as a long.
     */
    public static long getUInt32(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();

        byte[] bytes = new byte[8];
        byteBuffer.get(bytes, 0, 4);
        ((Buffer) byteBuffer).position(position + 4);

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getLong();
    }

    public static short getUInt8(ByteBuffer byteBuffer) {
        int position = byteBuffer.position();

        byte[] bytes = new byte[2];
        byteBuffer.get(bytes, 0, 1);
        ((Buffer) byteBuffer).position(position + 1);

        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        return buffer.getShort();
    }
}
