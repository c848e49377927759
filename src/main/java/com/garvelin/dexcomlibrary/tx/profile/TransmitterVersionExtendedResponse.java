/*
 * Decodes a fixed 19-byte little-endian control point reply into a response code, a status byte, a
 * session length in days and a 16-bit feature flag word, skips 12 reserved bytes and ends with a
 * 16-bit CRC. The Builder packs its settings into the same layout, computes the CRC and passes the
 * array to the constructor, so a built object is parsed the same way as a received one. The FLAG_*
 * values are bit masks tested against getFeatureFlags.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class TransmitterVersionExtendedResponse {
    public final static int FLAG_DATA_STREAMING = 0x01;
    public final static int FLAG_PREDICTIVE_EGV = 0x02;
    public final static int FLAG_EGV_BACKFILL = 0x04;

    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private final short m_sessionTimeDays;
    private final int m_featureFlags;

    private final int m_crc;
    private final byte[] m_rawBytes;

    public TransmitterVersionExtendedResponse(byte[] bytes) {
        // The reads below consume 1+1+1+2+12+2 = 19 bytes, the length passed here.
        ByteBuffer buffer = CgmControlPointUtil.createAndValidateBuffer(bytes, 19);
        m_responseCode = buffer.get();
        m_transmitterStatusCode = buffer.get();
        m_sessionTimeDays = ByteBufferUtil.getUInt8(buffer);
        m_featureFlags = ByteBufferUtil.getUInt16(buffer);
        getBytes(buffer, 12); // reserved bytes
        m_crc = ByteBufferUtil.getUInt16(buffer);
        m_rawBytes = bytes;
    }

    /**
     * Reading into a throwaway array only advances the buffer position by length; the bytes
     * themselves are discarded.
     */
    private void getBytes(ByteBuffer buffer, int length) {
        byte[] tmp = new byte[length];
        buffer.get(tmp);
    }

    public static class Builder {
        private byte m_transmitterStatusCode;
        private int m_sessionTimeDays;
        private int m_featureFlags;

        public TransmitterVersionExtendedResponse build() {
            ByteBuffer buffer = ByteBuffer.allocate(19);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            // 83 is fixed as the response code byte, and no setter changes it.
            buffer.put((byte) 83);
            buffer.put(m_transmitterStatusCode);
            // Only the low 8 bits survive the cast, so 300 days would be stored as 44.
            buffer.put((byte) m_sessionTimeDays);
            buffer.putShort((short) m_featureFlags);
            byte[] reserved = new byte[12];
            buffer.put(reserved);
            // The CRC covers capacity minus 2 = 17 bytes, which is everything before the CRC field
            // itself.
            buffer.putShort((short) CRC16.calculate(buffer, buffer.capacity() - 2));
            return new TransmitterVersionExtendedResponse(buffer.array());
        }

        public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
            m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }

        public Builder setSessionTimeDays(int sessionTimeDays) {
            m_sessionTimeDays = sessionTimeDays;
            return this;
        }

        /**
         * ORs in bit 0x04 only, so repeated calls change nothing, and the other flag bits stay 0
         * on a built object.
         */
        public Builder setBackfillEnabled() {
            m_featureFlags |= FLAG_EGV_BACKFILL;
            return this;
        }
    }

    @Override
    public String toString() {
        return "{" + "responseCode=" + m_responseCode + ", sessionTimeDays=" + m_sessionTimeDays + ", featureFlags='" + m_featureFlags +
                ", crc=" + m_crc + ", rawBytes=" + Arrays.toString(m_rawBytes) + "}";
    }

    public int getCrc() {
        return m_crc;
    }

    public int getFeatureFlags() {
        return m_featureFlags;
    }

    public byte[] getRawBytes() {
        return m_rawBytes;
    }

    public byte getResponseCode() {
        return m_responseCode;
    }

    public short getSessionTimeDays() {
        return m_sessionTimeDays;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }
}
