/*
 * Encodes and decodes an 18-byte response carrying an estimated glucose value, a predicted value
 * and a rate. The Builder writes response code 79, status, sequence number, transmitter time,
 * estimated value, algorithm state, rate byte and predicted value, all little-endian. It then
 * appends a CRC16 result and passes the array to the constructor, which reads the same fields back
 * in the same order. The rate is stored as one byte and converted to and from a double through
 * EgvRate. Equality and hashing cover every decoded field plus the raw bytes.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class PredictiveEgvResponse {

    /**
     * Any numeric field left unset is written as zero.
     */
    public static class Builder {
        private byte m_algorithmState;

        private int m_estimatedGlucoseValue;

        private int m_predictedGlucoseValue;

        private byte m_rate;

        private long m_sequenceNumber;

        private byte m_transmitterStatusCode;

        private long m_transmitterTime;

        public PredictiveEgvResponse build() {
            ByteBuffer value = ByteBuffer
                    .allocate(18);
            value.order(ByteOrder.LITTLE_ENDIAN);
            value.put((byte) 79);
            value.put(m_transmitterStatusCode);
            // The (int) casts keep only the low 32 bits of each long. The (short) casts below keep
            // only the low 16 bits of each glucose value, so 70000 would be written as 4464.
            value.putInt((int) m_sequenceNumber);
            value.putInt((int) m_transmitterTime);
            value.putShort((short) m_estimatedGlucoseValue);
            value.put(m_algorithmState);
            value.put(m_rate);
            value.putShort((short) m_predictedGlucoseValue);

            // compute CRC
            int crc = CRC16
                    .calculate(value,
                            16);
            // CRC16 was given the buffer and 16, the number of bytes written so far, and its
            // result fills the last two bytes.
            value.putShort((short) crc);
            return new PredictiveEgvResponse(value.array());
        }

        public Builder setRate(double rate) {
            // EgvRate converts the double into the single byte stored in the frame, and getRate
            // applies the reverse conversion. Precision is therefore limited to what that one byte
            // can hold.
            m_rate = EgvRate.getRateAsByte(rate);
            return this;
        }

        public Builder setAlgorithmState(byte algorithmState) {
            m_algorithmState = algorithmState;
            return this;
        }

        public Builder setEgv(int estimatedGlucoseValue) {
            m_estimatedGlucoseValue = estimatedGlucoseValue;
            return this;
        }

        public Builder setPredictedEgv(int predictedGlucoseValue) {
            m_predictedGlucoseValue = predictedGlucoseValue;
            return this;
        }

        public Builder setSequenceNumber(long sequenceNumber) {
            m_sequenceNumber = sequenceNumber;
            return this;
        }

        public Builder setTransmitterStatusCode(byte transmitterStatusCode) {
            m_transmitterStatusCode = transmitterStatusCode;
            return this;
        }

        public Builder setTransmitterTime(long transmitterTime) {
            m_transmitterTime = transmitterTime;
            return this;
        }
    }

    public static final int SpecialEgvAbsoluteAberration = 9;

    public static final int SpecialEgvAsicIssue = 12;

    public static final int SpecialEgvCountsAberration = 6;

    public static final int SpecialEgvHigh = 401;

    public static final int SpecialEgvLow = 39;

    public static final int SpecialEgvPowerAberration = 10;

    public static final int SpecialEgvSensorNotActive = 1;

    public static final int SpecialEgvSensorOutOfCalibration = 5;

    private final byte m_algorithmState;

    private final int m_crc;

    private final int m_estimatedGlucoseValue;

    private final int m_predictedGlucoseValue;

    private final byte[] m_rawBytes;

    private final byte m_rate;

    private final byte m_responseCode;

    private final long m_sequenceNumber;

    private final byte m_transmitterStatusCode;

    private final long m_transmitterTime;

    /**
     * Reads the fields in the builder's write order. The sizes 1+1+4+4+2+1+1+2+2 add up to the 18
     * given to the helper.
     */
    public PredictiveEgvResponse(byte[] value) {
        ByteBuffer data = CgmControlPointUtil.createAndValidateBuffer(value,
                18);

        m_responseCode = data.get();
        m_transmitterStatusCode = data.get();
        m_sequenceNumber = ByteBufferUtil.getUInt32(data);
        m_transmitterTime = ByteBufferUtil.getUInt32(data);
        m_estimatedGlucoseValue = ByteBufferUtil.getUInt16(data);
        m_algorithmState = data.get();
        m_rate = data.get();
        m_predictedGlucoseValue = ByteBufferUtil.getUInt16(data);
        m_crc = ByteBufferUtil.getUInt16(data);

        CgmControlPointUtil.checkNoRemainingBuffer(data);

        // The caller's array is kept by reference, and getRawBytes returns it rather than a copy.
        m_rawBytes = value;
    }

    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PredictiveEgvResponse that = (PredictiveEgvResponse) o;

        // Comparing m_rawBytes alone would already imply the rest, since every other field is
        // decoded from those bytes. The field checks can only make a mismatch show up sooner.
        return !(m_responseCode != that.m_responseCode || m_transmitterStatusCode != that.m_transmitterStatusCode || m_sequenceNumber != that.m_sequenceNumber || m_transmitterTime != that.m_transmitterTime || m_estimatedGlucoseValue != that.m_estimatedGlucoseValue || m_predictedGlucoseValue != that.m_predictedGlucoseValue || m_algorithmState != that.m_algorithmState || m_rate != that.m_rate || m_crc != that.m_crc || !Arrays.equals(m_rawBytes, that.m_rawBytes));

    }

    /**
     * Decodes the stored rate byte on every call instead of caching a double.
     */
    public double getRate() {
        return EgvRate.getRateAsDouble(m_rate);
    }

    @Override
	public int hashCode() {
        // Combines the same fields that equals compares, so equal responses hash alike. Each long
        // is folded by XOR-ing its high and low halves.
        int result = m_responseCode;
        result = 31 * result + (int) m_transmitterStatusCode;
        result = 31 * result + (int) (m_sequenceNumber ^ (m_sequenceNumber >>> 32));
        result = 31 * result + (int) (m_transmitterTime ^ (m_transmitterTime >>> 32));
        result = 31 * result + m_estimatedGlucoseValue;
        result = 31 * result + (int) m_algorithmState;
        result = 31 * result + (int) m_rate;
        result = 31 * result + m_predictedGlucoseValue;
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

    public int getPredictedEgv() {
		return m_predictedGlucoseValue;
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
}
