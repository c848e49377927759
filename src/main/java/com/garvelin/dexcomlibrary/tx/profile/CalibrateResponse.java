/*
 * Parses the 5-byte calibration response: response code, transmitter status, application status,
 * then a 16-bit CRC. The application status can be compared against the byte constants below.
 * Builder writes response code 53 and the two status bytes, then appends a CRC over those first 3
 * bytes. It passes the result through the same constructor.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class CalibrateResponse {

    /**
     * Possible application status codes, numbered 0x00 to 0x11. 0x00 is the only value named as
     * success.
     */
    public final static byte CalibrationSuccess = 0x00;
    public final static byte CalibrationError0 = 0x01;
    public final static byte CalibrationError1 = 0x02;
    public final static byte CalibrationLinearityFitFailure = 0x03;
    public final static byte OutlierCalibrationFailure = 0x04;
    public final static byte BgOutsideOf40to400Fail = 0x05;
    public final static byte SecondStartupBgRequired = 0x06;
    public final static byte BgOutsideOf40to400Pass = 0x07;
    public final static byte OutlierCalibrationRequest = 0x08;
    public final static byte BgUnmatched = 0x09;
    public final static byte BgOutsideOf20to600 = 0x0A;
    public final static byte NotInSession = 0x0B;
    public final static byte BgTimestampInTheFuture = 0x0C;
    public final static byte BgIsDuplicate = 0x0D;
    public final static byte BgTimestampTooEarly = 0x0E;
    public final static byte BgTimestampEarlierThanSessionStartCommandReceived = 0x0F;
    public final static byte BgNotInChronologicalOrder = 0x10;
    public final static byte CalibrationAlreadyDoneWithOtherDevice = 0x11;

    private final byte m_transmitterStatusCode;
    private final byte[] m_rawBytes;
    private final byte m_responseCode;
    private final byte m_applicationStatusCode;
    private final int m_crc;

    /**
     * Reads in wire order; the CRC is decoded as an unsigned little-endian 16-bit value. The
     * caller's array is kept itself, not copied.
     */
    public CalibrateResponse(byte[] bytes) {
        final int expectedSize = 5;
        ByteBuffer bb = CgmControlPointUtil.createAndValidateBuffer(bytes, expectedSize);
        m_responseCode = bb.get();
        m_transmitterStatusCode = bb.get();
        m_applicationStatusCode = bb.get();
        m_crc = ByteBufferUtil.getUInt16(bb);
        CgmControlPointUtil.checkNoRemainingBuffer(bb);
        m_rawBytes = bytes;
    }

    public byte getApplicationStatusCode() {
        return m_applicationStatusCode;
    }

    public int getCrc() {
        return m_crc;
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
     * The transmitter status defaults to 0x00, and the application status to 0 unless set.
     */
    public static class Builder {
        private byte m_transmitterStatusCode = 0x00;
        private byte m_applicationStatusCode;

        public CalibrateResponse build() {
            int size = 5;
            ByteBuffer buffer = ByteBuffer.allocate(size)
                .order(ByteOrder.LITTLE_ENDIAN);
            // The chained receiver runs first, so 3 bytes are written before CRC16.calculate is
            // called with length 3. Its result fills the final 2 bytes.
            buffer.put((byte) 53)
                .put(m_transmitterStatusCode)
                .put(m_applicationStatusCode)
                .putShort((short) CRC16.calculate(buffer, size - 2));

            return new CalibrateResponse(buffer.array());
        }

        public Builder setApplicationStatusCode(byte applicationStatusCode) {
            this.m_applicationStatusCode = applicationStatusCode;
            return this;
        }

        public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
            this.m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }
    }
}
