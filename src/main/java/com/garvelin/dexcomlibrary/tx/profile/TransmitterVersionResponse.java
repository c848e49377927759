/*
 * Parses a 19-byte little-endian control point reply that carries a transmitter version, a
 * software number, storage and runtime day counts and an API version byte, followed by a 16-bit
 * CRC. The four version bytes become a dotted "a.b.c.d" string, and the unsigned 32-bit software
 * number becomes "SW" plus its decimal value. The Builder reverses both conversions and packs the
 * fields into the same layout with response code 75 and a CRC over the first 17 bytes. It then
 * runs the array through the constructor, so both strings have to survive that round trip.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Transmitter response to a Transmitter Version Request for CGM_CONTROL_POINT.
 */
public class TransmitterVersionResponse {
    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private final String m_transmitterVersion;
    private final String m_softwareNumber;
    private final int m_storageTimeDays;
    private final short m_apiVersion;
    private final int m_maxRuntimeDays;
    private final int m_maxStorageTimeDays;

    private final int m_crc;
    private final byte[] m_rawBytes;

    public TransmitterVersionResponse(byte[] bytes) {
        // The reads below take 1+1+4+4+2+1+2+2+2 = 19 bytes, so nothing should be left when
        // checkNoRemainingBuffer runs.
        ByteBuffer buffer = CgmControlPointUtil.createAndValidateBuffer(bytes, 19);
        m_responseCode = buffer.get();
        m_transmitterStatusCode = buffer.get();
        m_transmitterVersion = formatVersion(getBytes(buffer, 4));
        m_softwareNumber = formatSoftwareNumber(ByteBufferUtil.getUInt32(buffer));
        m_storageTimeDays = ByteBufferUtil.getUInt16(buffer);
        m_apiVersion = ByteBufferUtil.getUInt8(buffer);
        m_maxRuntimeDays = ByteBufferUtil.getUInt16(buffer);
        m_maxStorageTimeDays = ByteBufferUtil.getUInt16(buffer);
        m_crc = ByteBufferUtil.getUInt16(buffer);
        CgmControlPointUtil.checkNoRemainingBuffer(buffer);
        m_rawBytes = bytes;
    }


    public static class Builder {
        private byte m_transmitterStatusCode;
        private String m_transmitterVersion;
        private String m_softwareNumber;
        private int m_storageTimeDays;
        private short m_apiVersion;
        private int m_maxRuntimeDays;
        private int m_maxStorageTimeDays;


        /**
         * setTransmitterVersion and setSoftwareNumber must be called first, because null values
         * fail in split and substring.
         */
        public TransmitterVersionResponse build() {
            ByteBuffer buffer = ByteBuffer.allocate(19);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 75);
            buffer.put(m_transmitterStatusCode);
            // Little-endian putInt writes the low byte first, and getInteger puts the first dotted
            // part there, so that part lands first on the wire.
            buffer.putInt(getInteger(m_transmitterVersion));
            buffer.putInt(getSoftwareNumberInteger(m_softwareNumber));
            // The casts keep only the low 16 bits here and for both max-day fields, and only the
            // low 8 bits for the API version.
            buffer.putShort((short) m_storageTimeDays);
            buffer.put((byte) m_apiVersion);
            buffer.putShort((short) m_maxRuntimeDays);
            buffer.putShort((short) m_maxStorageTimeDays);
            buffer.putShort((short) CRC16.calculate(buffer, buffer.capacity() - 2));
            return new TransmitterVersionResponse(buffer.array());
        }


        private int getInteger(String transmitterVersion) {
            final String[] split = transmitterVersion.split("\\.");
            if (split.length != 4) {
                throw new IllegalArgumentException("Invalid version string: " + transmitterVersion);
            }
            int result = 0;

            for (int i = split.length - 1; i >= 0; i--) {
                result <<= 8;
                // Integer.decode takes decimal, hex ("0x10") or octal; only the low 8 bits are kept,
                // so unsigned parts 0..255 fit one byte each. Other text throws NumberFormatException.
                final int aByte = Integer.decode(split[i]) & 0xFF;
                result |= aByte;
            }
            return result;
        }


        /**
         * Drops the first two characters, the "SW" that formatSoftwareNumber adds, and parses the
         * rest as decimal, so "SW1234" gives 1234. A shorter string throws
         * StringIndexOutOfBoundsException, and non-digits or values above 2147483647 throw
         * NumberFormatException.
         */
        private int getSoftwareNumberInteger(String softwareNumber) {
            final String value = softwareNumber.substring(2);
            return Integer.valueOf(value);
        }


        public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
            m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }

        public Builder setTransmitterVersion(String transmitterVersion) {
            m_transmitterVersion = transmitterVersion;
            return this;
        }

        public Builder setSoftwareNumber(String softwareNumber) {
            m_softwareNumber = softwareNumber;
            return this;
        }

        public Builder setStorageTimeDays(int storageTimeDays) {
            m_storageTimeDays = storageTimeDays;
            return this;
        }

        public Builder setApiVersion(short apiVersion) {
            m_apiVersion = apiVersion;
            return this;
        }

        public Builder setMaxRuntimeDays(int maxRuntimeDays) {
            m_maxRuntimeDays = maxRuntimeDays;
            return this;
        }

        public Builder setMaxStorageTimeDays(int maxStorageTimeDays) {
            m_maxStorageTimeDays = maxStorageTimeDays;
            return this;
        }
    }

    /**
     * The long comes from an unsigned 32-bit read, so values above 2147483647 still print as
     * positive, e.g. "SW4000000000".
     */
    private String formatSoftwareNumber(long softwareNumber) {
        return "SW" + softwareNumber;
    }

    private String formatVersion(byte[] bytes) {
        final StringBuilder sb = new StringBuilder();
        // Masking with 0xFF maps the signed byte to 0..255, so 0xC8 prints as 200 rather than -56.
        sb.append(0xFF & bytes[0]).append('.');
        sb.append(0xFF & bytes[1]).append('.');
        sb.append(0xFF & bytes[2]).append('.');
        sb.append(0xFF & bytes[3]);
        return sb.toString();
    }

    /**
     * Returns a copy of the next size bytes and advances the buffer position by size.
     */
    private byte[] getBytes(ByteBuffer buffer, int size) {
        byte[] tmp = new byte[size];
        buffer.get(tmp);
        return tmp;
    }

    @Override
    public String toString() {
        return "{" + "m_responseCode=" + m_responseCode + ", m_transmitterStatusCode=" + m_transmitterStatusCode + ", m_transmitterVersion='" + m_transmitterVersion
                + "', m_softwareNumber='" + m_softwareNumber + "', m_storageTimeDays=" + m_storageTimeDays + ", m_apiVersion=" + m_apiVersion + ", m_maxRuntimeDays=" + m_maxRuntimeDays
                + ", m_maxStorageTimeDays=" + m_maxStorageTimeDays + ", m_crc=" + m_crc + ", m_rawBytes=" + Arrays.toString(m_rawBytes) + "}";
    }

    public short getApiVersion() {
        return m_apiVersion;
    }

    public int getCrc() {
        return m_crc;
    }

    public int getMaxRuntimeDays() {
        return m_maxRuntimeDays;
    }

    public int getMaxStorageTimeDays() {
        return m_maxStorageTimeDays;
    }

    public byte[] getRawBytes() {
        return m_rawBytes;
    }

    public byte getResponseCode() {
        return m_responseCode;
    }

    /**
     * @return the software version in format "SW1234".
     */
    public String getSoftwareNumber() {
        return m_softwareNumber;
    }

    public int getStorageTimeDays() {
        return m_storageTimeDays;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }

    /**
     * @return the transmitter version in format "a.b.c.d".
     */
    public String getTransmitterVersion() {
        return m_transmitterVersion;
    }
}
