/*
 * Holds one backfilled reading: its sequence number, transmitter time, EGV, algorithm state and
 * rate. The nested iterator decodes a buffer that starts with a 32-bit starting sequence number,
 * followed by 8-byte records. Each record has a 4-byte time, a 2-byte EGV, one algorithm-state
 * byte and one rate byte converted by EgvRate. Records are numbered consecutively from the start
 * value.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;
import java.util.Iterator;

public final class BackfillData {
    private final long m_sequenceNumber;
    private final long m_transmitterTime;
    private final int m_egv;
    private final byte m_algorithmState;
    private final double m_rate;

    private BackfillData(
        final long sequenceNumber,
        final long transmitterTime,
        final int egv,
        final byte algorithmState,
        final double rate) {
        this.m_sequenceNumber = sequenceNumber;
        this.m_transmitterTime = transmitterTime;
        this.m_egv = egv;
        this.m_algorithmState = algorithmState;
        this.m_rate = rate;
    }

    public byte getAlgorithmState() {
        return m_algorithmState;
    }

    public int getEgv() {
        return m_egv;
    }

    public double getRate() {
        return m_rate;
    }

    public long getSequenceNumber() {
        return m_sequenceNumber;
    }

    public long getTransmitterTime() {
        return m_transmitterTime;
    }

    /**
     * Keeps a reference to the caller's buffer and advances its position. It always holds the next
     * record already decoded.
     */
    public static class BackfillDataIterator implements Iterator<BackfillData> {
        private final ByteBuffer m_buffer;
        private BackfillData m_next;
        private long m_sequenceNumber;

        /**
         * An empty buffer leaves m_next null, so hasNext is false at once. A buffer holding only
         * the sequence number also yields no records.
         */
        public BackfillDataIterator(ByteBuffer buffer) {
            m_buffer = buffer;
            if (buffer.hasRemaining()) {
                m_sequenceNumber = ByteBufferUtil.getUInt32(buffer);
                m_next = createNext();
            }
        }

        /**
         * A trailing record shorter than 8 bytes throws BufferUnderflowException, either here in
         * the constructor or in next.
         */
        private BackfillData createNext() {
            if (!m_buffer.hasRemaining()) {
                return null;
            }

            long transmitterTime = ByteBufferUtil.getUInt32(m_buffer);
            int egv = ByteBufferUtil.getUInt16(m_buffer);
            byte algorithmState = m_buffer.get();
            double rate = EgvRate.getRateAsDouble(m_buffer.get());

            final BackfillData bfd = new BackfillData(
                m_sequenceNumber, transmitterTime, egv, algorithmState, rate);
            // With a starting value of 100, the first record gets 100, the second 101, and so on.
            m_sequenceNumber++;
            return bfd;
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove operation not supported on this iterator.");
        }

        /**
         * Returns the record decoded on the previous call and decodes the following one ahead, so
         * hasNext needs no reading. After the last record it returns null.
         */
        @Override
        public BackfillData next() {
            BackfillData last = m_next;
            m_next = createNext();
            return last;
        }

        @Override
        public boolean hasNext() {
            return m_next != null;
        }
    }
}
