/*
 * Parses the 20-byte calibration bounds response. The layout is a response code and a status byte,
 * then an 8-bit BG weight, five 16-bit values, a 32-bit last calibration time, an 8-bit
 * auto-calibration flag and a 16-bit CRC. Builder writes the same layout with response code 51 and
 * passes the bytes back through the constructor. Parsing and building therefore share one decoder.
 * equals and hashCode also cover the raw bytes, so two responses are equal only when
 * byte-identical.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class CalBoundsResponse {
    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private final short m_bgWeight;
    private final int m_calBoundError1;
    private final int m_calBoundError0;
    private final int m_calBoundMin;
    private final int m_calBoundMax;
    private final int m_lastBloodGlucose;
    private final long m_lastCalibrationTime;
    private int autoCalibration = 0x00;
    private final int m_crc;

    // Save the bytes as a convenience to detect duplicates
    private final byte[] m_rawBytes;

    /**
     * Fields are read strictly in wire order. Reordering any read shifts every later field.
     */
    public CalBoundsResponse(byte[] bytes) {
        final int expectedSize = 20;
        ByteBuffer bb = CgmControlPointUtil.createAndValidateBuffer(bytes, expectedSize);
        m_responseCode = bb.get();
        m_transmitterStatusCode = bb.get();
        // Read unsigned, so a weight byte of 0xC8 gives 200, not -56.
        m_bgWeight = ByteBufferUtil.getUInt8(bb);
        m_calBoundError1 = ByteBufferUtil.getUInt16(bb);
        m_calBoundError0 = ByteBufferUtil.getUInt16(bb);
        m_calBoundMin = ByteBufferUtil.getUInt16(bb);
        m_calBoundMax = ByteBufferUtil.getUInt16(bb);
        m_lastBloodGlucose = ByteBufferUtil.getUInt16(bb);
        m_lastCalibrationTime = ByteBufferUtil.getUInt32(bb);
        autoCalibration = ByteBufferUtil.getUInt8(bb);
        m_crc = ByteBufferUtil.getUInt16(bb);
        m_rawBytes = bytes;
        CgmControlPointUtil.checkNoRemainingBuffer(bb);
    }

    /**
     * The auto-calibration value is not compared directly, but it lies inside m_rawBytes, so
     * responses differing only there still compare unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CalBoundsResponse that = (CalBoundsResponse) o;

        return m_responseCode == that.m_responseCode
                && m_transmitterStatusCode == that.m_transmitterStatusCode
                && m_bgWeight == that.m_bgWeight
                && m_calBoundError1 == that.m_calBoundError1
                && m_calBoundError0 == that.m_calBoundError0
                && m_calBoundMin == that.m_calBoundMin
                && m_calBoundMax == that.m_calBoundMax
                && m_lastBloodGlucose == that.m_lastBloodGlucose
                && m_lastCalibrationTime == that.m_lastCalibrationTime
                && m_crc == that.m_crc
                && Arrays.equals(m_rawBytes, that.m_rawBytes);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals plus the array contents, which keeps equal objects'
        // hashes equal.
        int result = m_responseCode;
        result = 31 * result + (int) m_transmitterStatusCode;
        result = 31 * result + (int) m_bgWeight;
        result = 31 * result + m_calBoundError1;
        result = 31 * result + m_calBoundError0;
        result = 31 * result + m_calBoundMin;
        result = 31 * result + m_calBoundMax;
        result = 31 * result + m_lastBloodGlucose;
        // Folds the 64-bit time into an int by XOR-ing its high and low halves.
        result = 31 * result + (int) (m_lastCalibrationTime ^ (m_lastCalibrationTime >>> 32));
        result = 31 * result + m_crc;
        result = 31 * result + Arrays.hashCode(m_rawBytes);
        return result;
    }

    public int getAutoCalibration() {
        return autoCalibration;
    }

    public short getBgWeight() {
        return m_bgWeight;
    }

    public int getCalBoundError0() {
        return m_calBoundError0;
    }

    public int getCalBoundError1() {
        return m_calBoundError1;
    }

    public int getCalBoundMax() {
        return m_calBoundMax;
    }

    public int getCalBoundMin() {
        return m_calBoundMin;
    }

    public int getCrc() {
        return m_crc;
    }

    public int getLastBloodGlucose() {
        return m_lastBloodGlucose;
    }

    public long getLastCalibrationTime() {
        return m_lastCalibrationTime;
    }

    public byte[] getRawBytes() {
        return m_rawBytes;
    }

    public byte getResponseCode() {
        return m_responseCode;
    }

    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }

    /**
     * All fields default to zero. Values are narrowed on write: the weight and auto-calibration
     * flag keep 8 bits, and the bounds and glucose keep 16 bits. For example, 400 is written as
     * 0x0190 and reads back as 400, but 70000 reads back as 4464.
     */
    public static class Builder {

        private short m_bgWeight;
        private int m_calBoundError0;
        private int m_calBoundError1;
        private int m_calBoundMax;
        private int m_calBoundMin;
        private int m_lastBloodGlucose;
        private long m_lastCalibrationTime;
        private int m_autoCalibration = 0x00;
        private byte m_transmitterStatusCode;

        /**
         * Java evaluates the whole chained receiver before the putShort argument. The first 18
         * bytes are therefore already in the buffer when CRC16.calculate is called with length 18,
         * and its result fills the last 2 bytes.
         */
        public CalBoundsResponse build() {
            int size = 20;
            ByteBuffer buffer = ByteBuffer.allocate(size)
                    .order(ByteOrder.LITTLE_ENDIAN);
            buffer.put((byte) 51)
                    .put(m_transmitterStatusCode)
                    .put((byte)m_bgWeight)
                    .putShort((short) m_calBoundError1)
                    .putShort((short) m_calBoundError0)
                    .putShort((short) m_calBoundMin)
                    .putShort((short) m_calBoundMax)
                    .putShort((short) m_lastBloodGlucose)
                    .putInt((int) m_lastCalibrationTime)
                    .put((byte) m_autoCalibration)
                    .putShort((short) CRC16.calculate(buffer, size - 2));

            return new CalBoundsResponse(buffer.array());
        }

        public Builder setAutoCalibration(int autoCalibration) {
            this.m_autoCalibration = autoCalibration;
            return this;
        }

        public Builder setBgWeight(short bgWeight) {
            this.m_bgWeight = bgWeight;
            return this;
        }

        public Builder setCalBoundError0(int calBoundError0) {
            this.m_calBoundError0 = calBoundError0;
            return this;
        }

        public Builder setCalBoundError1(int calBoundError1) {
            this.m_calBoundError1 = calBoundError1;
            return this;
        }

        public Builder setCalBoundMax(int calBoundMax) {
            this.m_calBoundMax = calBoundMax;
            return this;
        }

        public Builder setCalBoundMin(int calBoundMin) {
            this.m_calBoundMin = calBoundMin;
            return this;
        }

        public Builder setLastBloodGlucose(int lastBloodGlucose) {
            this.m_lastBloodGlucose = lastBloodGlucose;
            return this;
        }

        public Builder setLastCalibrationTime(long lastCalibrationTime) {
            this.m_lastCalibrationTime = lastCalibrationTime;
            return this;
        }

        public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
            this.m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }
    }

}
