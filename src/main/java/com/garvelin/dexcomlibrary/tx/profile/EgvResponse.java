/*
 * Parses and holds an EGV response, and builds one from field values through Builder. The
 * constructor validates a 16-byte array and its trailing CRC16, then reads the fields in wire
 * order. Builder writes the same layout, appends a CRC and passes the bytes through that
 * constructor, so a built response is parsed and checked exactly like one from the transmitter.
 * The rate byte is converted to and from a double by EgvRate in both directions.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Wrapper class around the raw bytes array for an EGV response to provide a parsed response.
 * This includes validation of the crc and size of the buffer.
 */
public class EgvResponse {
    public static final int SpecialEgvSensorNotActive = 0x1;
    public static final int SpecialEgvCountsAberration = 0x6;
    public static final int SpecialEgvSensorOutOfCalibration = 0x5;
    public static final int SpecialEgvAbsoluteAberration = 0x9;
    public static final int SpecialEgvPowerAberration = 0xA;
    public static final int SpecialEgvAsicIssue = 0xC;
    public static final int SpecialEgvLow = 0x27;
    public static final int SpecialEgvHigh = 0x191;

    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private final long m_sequenceNumber;
    private final long m_transmitterTime;
    private final int m_estimatedGlucoseValue;
    private final byte m_algorithmState;
    private final byte m_rate;
    private final int m_crc;

    private final byte[] m_rawBytes;

    /**
     * Layout: response code, status, sequence number at offset 2, transmitter time at 6 (both
     * unsigned 32-bit held as long), glucose unsigned 16-bit at 10, algorithm state at 12, rate at
     * 13, and CRC at 14. The wrong length or a bad CRC throws IllegalArgumentException.
     */
    public EgvResponse(final byte[] rawBytes) {
        // Header
        final ByteBuffer buffer = CgmControlPointUtil.createAndValidateBuffer(rawBytes, 16);

        m_responseCode = buffer.get();
        m_transmitterStatusCode = buffer.get();

        m_sequenceNumber = ByteBufferUtil.getUInt32(buffer);
        m_transmitterTime = ByteBufferUtil.getUInt32(buffer);
        m_estimatedGlucoseValue = ByteBufferUtil.getUInt16(buffer);
        m_algorithmState = buffer.get();
        m_rate = buffer.get();

        m_crc = ByteBufferUtil.getUInt16(buffer);

        CgmControlPointUtil.checkNoRemainingBuffer(buffer);

        // Stores the caller's array itself, so getRawBytes hands out that same array.
        m_rawBytes = rawBytes;
    }

    /**
     * Every field is parsed from the raw bytes, so equal raw bytes already imply equal fields. The
     * raw array is compared by content through Arrays.equals.
     */
    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EgvResponse that = (EgvResponse)o;

        return (m_responseCode == that.m_responseCode
                && m_transmitterStatusCode == that.m_transmitterStatusCode
                && m_sequenceNumber == that.m_sequenceNumber
                && m_transmitterTime == that.m_transmitterTime
                && m_estimatedGlucoseValue == that.m_estimatedGlucoseValue
                && m_algorithmState == that.m_algorithmState
                && m_rate == that.m_rate
                && m_crc == that.m_crc
                && Arrays.equals(m_rawBytes, that.m_rawBytes));
    }

    /**
     * Returns the stored byte divided by 10. For example, byte -15 gives -1.5, and the
     * invalid-rate byte 127 gives NaN.
     */
    public double getRate() {
        return EgvRate.getRateAsDouble(m_rate);
    }

    /**
     * Combines the same fields as equals, so equal objects hash alike. Byte fields are
     * sign-extended to int, and each long is folded into 32 bits by XOR of its halves.
     */
    @Override
    public int hashCode() {
        int result = m_responseCode;
        result = 31 * result + (int)m_transmitterStatusCode;
        result = 31 * result + (int)(m_sequenceNumber ^ (m_sequenceNumber >>> 32));
        result = 31 * result + (int)(m_transmitterTime ^ (m_transmitterTime >>> 32));
        result = 31 * result + m_estimatedGlucoseValue;
        result = 31 * result + (int)m_algorithmState;
        result = 31 * result + (int)m_rate;
        result = 31 * result + m_crc;
        result = 31 * result + Arrays.hashCode(m_rawBytes);
        return result;
    }

    public byte getAlgorithmState() {
        return m_algorithmState;
    }

    public int getCrc() {
        return m_crc;
    }

    public int getEgv() {
        return m_estimatedGlucoseValue;
    }

    public byte[] getRawBytes() {
        return m_rawBytes;
    }

    public byte getResponseCode() {
        return m_responseCode;
    }

    public long getSequenceNumber() {
        return m_sequenceNumber;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }

    public long getTransmitterTime() {
        return m_transmitterTime;
    }

    /**
     * Fields left unset stay zero, including the rate, which then reads back as 0.0 rather than
     * NaN.
     */
    public static class Builder {
        private long m_sequenceNumber;
        private long m_transmitterTime;
        private int m_estimatedGlucoseValue;
        private byte m_algorithmState;
        private byte m_rate;
        private byte m_transmitterStatusCode;

        public EgvResponse build() {
            // Writes the 14 data bytes in the order the constructor reads them. Longs and ints are
            // truncated to their low 32 or 16 bits.
            final ByteBuffer buffer = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);

            // Response code
            buffer.put(CgmControlPoint.OPCODE_EGV_RESPONSE);

            // Status
            buffer.put(m_transmitterStatusCode);

            // Header
            buffer.putInt((int)m_sequenceNumber);
            buffer.putInt((int)m_transmitterTime);
            buffer.putShort((short)m_estimatedGlucoseValue);
            buffer.put(m_algorithmState);
            buffer.put(m_rate);
            // The checksum covers the 14 bytes written so far and fills the last two bytes, which
            // the constructor then checks again.
            final int crc = CRC16.calculate(buffer, buffer.limit() - 2);
            buffer.putShort((short)crc);

            return new EgvResponse(buffer.array());
        }

        /**
         * Stored as the rate times 10, truncated to a byte. For example, 2.5 becomes 25, and NaN
         * becomes the invalid-rate byte 127.
         */
        public Builder setRate(final double rate) {
            m_rate = EgvRate.getRateAsByte(rate);
            return this;
        }

        public Builder setAlgorithmState(final byte algorithmState) {
            m_algorithmState = algorithmState;
            return this;
        }

        public Builder setEgv(final int estimatedGlucoseValue) {
            m_estimatedGlucoseValue = estimatedGlucoseValue;
            return this;
        }

        public Builder setSequenceNumber(final long sequenceNumber) {
            m_sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder setTransmitterStatusCode(final byte transmitterStatusCode) {
            m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }

        public Builder setTransmitterTime(final long transmitterTime) {
            m_transmitterTime = transmitterTime;
            return this;
        }
    }
}
