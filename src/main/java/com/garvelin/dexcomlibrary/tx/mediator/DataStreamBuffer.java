/*
 * Reassembles a multi-packet data stream. Each packet starts with a little-endian 16-bit header
 * whose top two bits hold a stream ID and whose low 14 bits hold a packet number. append checks
 * the ID and the sequence, stores the bytes after the header, and folds the packet into a running
 * CRC16. A caller compares that CRC with the value the transmitter reports.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.tx.profile.CRC16;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class DataStreamBuffer {
    private static final int PACKET_NUMBER_MASK = 0x3FFF;
    private static final int UNKNOWN = -1;
    private final ByteArrayOutputStream m_stream;
    /**
     * Starts at -1, which no two-bit ID from 0 to 3 can equal, so the first packet fixes the
     * stream ID.
     */
    private byte m_streamId = UNKNOWN;
    /**
     * Starts at 0, so the first packet accepted must be numbered 1.
     */
    private int m_lastPacketNumber = 0;
    private int m_streamCrc = 0;

    public DataStreamBuffer(int initialSize) {
        m_stream = new ByteArrayOutputStream(initialSize);
    }

    public void append(byte[] packet) throws DataStreamException {
        ByteBuffer byteBuffer = ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN);
        short packetHeader = byteBuffer.getShort(0);
        byte packetStreamId = getStreamId(packetHeader);
        int packetNumber = getPacketNumber(packetHeader);

        if (m_streamId == UNKNOWN) {
            m_streamId = packetStreamId;
        }

        // When this check or the packet-number check fails, nothing is written and the last packet
        // number and CRC stay as they were.
        if (m_streamId != packetStreamId) {
            throw new DataStreamException("Mismatched stream ID: expected: "
                + m_streamId + " actual=" + packetStreamId);
        }

        // Example: after packet 5 the next must be 6. After 0x3FFF (16383) the number wraps to 0.
        int expectedPacketNumber = getNextPacketNumber(m_lastPacketNumber);

        if (packetNumber != expectedPacketNumber) {
            throw new DataStreamException("Missing packet number: " +
                "expected: " + expectedPacketNumber + " actual=" + packetNumber);
        }

        // skip first 2 bytes in payload; that's the header
        m_stream.write(packet, 2, packet.length - 2);
        m_lastPacketNumber = packetNumber;
        // CRC16.calculate is given the full packet length, header included, and starts from the
        // previous result, so the CRC covers every accepted packet in order.
        m_streamCrc = CRC16.calculate(byteBuffer, packet.length, m_streamCrc);
    }

    public byte getStreamId() {
        return m_streamId;
    }

    public byte[] toByteArray() {
        return m_stream.toByteArray();
    }

    // stream ID is held in the top two bits of the header
    private byte getStreamId(short packetHeader) {
        int streamIdMask = (0x1 << 1) | 0x1;
        // Example: header bytes 05 80 read as the short -32763. Shifting right by 14 gives -2
        // because the sign bit is extended, and masking with 3 yields stream ID 2. The same header
        // masked with 0x3FFF gives packet number 5.
        return (byte) ((packetHeader >> 14) & streamIdMask);
    }

    private int getNextPacketNumber(int lastPacketNumber) {
        return (lastPacketNumber < PACKET_NUMBER_MASK)
            ? lastPacketNumber + 1
            : 0;
    }

    private int getPacketNumber(short packetHeader) {
        return packetHeader & PACKET_NUMBER_MASK;
    }

    public int getStreamCrc() {
        return m_streamCrc;
    }

    class DataStreamException extends Exception {
        public DataStreamException(String message) {
            super(message);
        }
    }
}
