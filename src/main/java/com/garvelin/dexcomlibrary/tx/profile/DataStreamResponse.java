/*
 * Parses and holds a data stream response. The constructor validates a 20-byte array with a
 * trailing CRC16, reads each field in wire order, and checks that nothing is left. The unsigned
 * 32-bit fields are held as long and the 16-bit CRCs as int, so no value comes out negative.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.ByteBuffer;

public class DataStreamResponse {
    /**
     * Compared against getStreamStatusCode by callers. The transmitter status byte is a separate
     * field.
     */
    public static final byte STREAM_STATUS_CODE_SUCCESS = 0x01;

    private final byte m_responseCode;
    private final byte m_transmitterStatusCode;
    private final byte m_streamStatusCode;
    private final byte m_streamId;

    private final long m_timeRangeStart;
    private final long m_timeRangeEnd;
    private final long m_totalPacketLength;
    private final int m_streamCrc;
    private final int m_crc;

    private final byte[] m_rawBytes;

    /**
     * Layout: response code, transmitter status, stream status, stream id, start, end, and total
     * length as 32-bit values at offsets 4, 8 and 12, the stream CRC at 16, and the message CRC at
     * 18. Any other length or a bad CRC throws IllegalArgumentException.
     */
    public DataStreamResponse(final byte[] rawBytes) {
        // Header
        final ByteBuffer buffer = CgmControlPointUtil.createAndValidateBuffer(rawBytes, 2 + 18);

        m_responseCode = buffer.get();
        m_transmitterStatusCode = buffer.get();

        m_streamStatusCode = buffer.get();
        m_streamId = buffer.get();
        m_timeRangeStart = ByteBufferUtil.getUInt32(buffer);
        m_timeRangeEnd = ByteBufferUtil.getUInt32(buffer);
        m_totalPacketLength = ByteBufferUtil.getUInt32(buffer);
        m_streamCrc = ByteBufferUtil.getUInt16(buffer);

        m_crc = ByteBufferUtil.getUInt16(buffer);

        // Keeps a reference to the caller's array, not a copy.
        m_rawBytes = rawBytes;

        CgmControlPointUtil.checkNoRemainingBuffer(buffer);
    }

    public int getStreamCrc() {
        return m_streamCrc;
    }

    public byte getStreamId() {
        return m_streamId;
    }

    public byte getStreamStatusCode() {
        return m_streamStatusCode;
    }

    public long getTimeRangeEnd() {
        return m_timeRangeEnd;
    }

    public long getTimeRangeStart() {
        return m_timeRangeStart;
    }

    public long getTotalPacketLength() {
        return m_totalPacketLength;
    }
}
