/*
 * Decodes a short packet by its first byte. Type 5 yields a 16-bit value from bytes 2-3, and type
 * 6 yields a status from byte 3.
 */
package com.priveren.ddcs.lillydevice.common;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class PacketParser {

    public ParsedPacket parse(byte[] bytes) {
        ParsedPacket.Builder builder = ParsedPacket.builder()
                .type(bytes[0])
                .length(bytes[1]);
        if (bytes[0] == 5) {
            byte[] valueBytes = Arrays.copyOfRange(bytes, 2, 4);
            // Bytes 2 and 3 are swapped into the low end of a big-endian int, which reads them as
            // unsigned little-endian. Example: {5, 2, 0x34, 0x12} gives 0x1234, which is 4660.
            builder.value(ByteBuffer.wrap(new byte[]{0, 0, valueBytes[1], valueBytes[0]}).getInt());
            builder.status(-1);
        } else if (bytes[0] == 6) {
            // Kept as a signed byte, so 0xFF is stored as -1.
            builder.status(bytes[3]);
            builder.value(-1);
        }
        return builder.build();
    }
}
