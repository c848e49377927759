/*
 * Decodes raw characteristic values into a SystemId, a string or a DeviceAddress. Input that is
 * too short for the fixed layouts throws from ByteBuffer.
 */
package com.priveren.ddcs.lillydevice.common;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PayloadParser {

    private ByteBuffer wrapLittleEndian(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads one unsigned source byte, then three unsigned little-endian 16-bit parts, so it needs
     * at least 7 bytes. Example: {1, 0x34, 0x12, ...} gives BLUETOOTH_SIG and part1 0x1234.
     */
    public SystemId parseSystemId(byte[] value) {
        ByteBuffer buffer = wrapLittleEndian(value);
        IdSource source = IdSource.getInstance(ByteUtils.unsignedByte(buffer.get()));
        int part1 = ByteUtils.unsignedShort(buffer.getShort());
        int part2 = ByteUtils.unsignedShort(buffer.getShort());
        int part3 = ByteUtils.unsignedShort(buffer.getShort());
        return new SystemId(source, part1, part2, part3);
    }

    public String decodeString(byte[] value) throws UnsupportedEncodingException {
        if (value.length == 0) {
            return "";
        }
        // Drops a single trailing zero byte, so {0x41, 0} and {0x41} both give "A".
        if (value[value.length - 1] == 0) {
            return new String(value, 0, value.length - 1, "UTF-8");
        }
        return new String(value,"UTF-8");
    }

    public DeviceAddress parseAddress(byte[] value) {
        ByteBuffer buffer = wrapLittleEndian(value);
        byte[] serial = new byte[5];
        byte[] code = new byte[3];

        buffer.get(serial, 0, 5);
        // BigInteger reads the bytes big-endian whatever the buffer's order, and the mask clears
        // the sign. Example: {0x80, 0, 0, 0, 1} becomes 0x8000000001 rather than a negative
        // number.
        BigInteger serialNumber = new BigInteger(serial).and(new BigInteger("000000FFFFFFFFFF", 16));

        buffer.get(code, 0, 3);
        BigInteger codeVal = new BigInteger(code).and(new BigInteger("00FFFFFF", 16));

        return new DeviceAddress(serialNumber.longValue(), codeVal.intValue());
    }
}
