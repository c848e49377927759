/*
 * Checks the CRC used by the transmitter profile and the buffer that joins backfill packets. The
 * CRC tests cover a known string, chaining across pieces and rejection of a frame with a flipped
 * bit. The buffer must accept packets in order but refuse a skipped number or another stream id
 * without changing what it holds.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import com.garvelin.dexcomlibrary.tx.profile.CRC16;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class DataStreamBufferTest {

    @Test
    public void crcIsCcittFromZeroAndAChangedByteInAFrameIsRejected() {
        // "123456789" is the usual CRC check string; 0x31C3 is its CRC-16 with the CCITT
        // polynomial and a zero start, also known as XMODEM.
        final ByteBuffer check = ByteBuffer.wrap("123456789".getBytes(StandardCharsets.US_ASCII));
        assertEquals(0x31C3, CRC16.calculate(check, 9));
        // Run across two pieces, the CRC is the one of the whole.
        final int half = CRC16.calculate(ByteBuffer.wrap("1234".getBytes(StandardCharsets.US_ASCII)), 4);
        assertEquals(0x31C3, CRC16.calculate(ByteBuffer.wrap("56789".getBytes(StandardCharsets.US_ASCII)), 5, half));

        final byte[] frame = new EgvResponse.Builder().setEgv(120).setTransmitterTime(5000).build().getRawBytes();
        // Flips one bit of byte 6, so the parser must detect the CRC mismatch.
        frame[6] ^= 0x01;
        try {
            new EgvResponse(frame);
            fail("a corrupted frame was accepted");
        } catch (IllegalArgumentException expected) {
            assertEquals(true, expected.getMessage().startsWith("Mismatched crc"));
        }
    }

    @Test
    public void packetsJoinInOrderAndAGapOrAnotherStreamIsRejected() throws Exception {
        final DataStreamBuffer buffer = new DataStreamBuffer(16);
        // The header 0x01 0x40 is little-endian 0x4001: stream 1 in the top two bits and packet 1;
        // the next packet is 0x4002.
        buffer.append(new byte[]{0x01, 0x40, 1, 2, 3});
        buffer.append(new byte[]{0x02, 0x40, 4, 5});
        assertEquals(1, buffer.getStreamId());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, buffer.toByteArray());
        final int crc = buffer.getStreamCrc();
        assertNotEquals(0, crc);

        // 0x4004 skips packet 3, and 0x8003 has the right number but is stream 2.
        for (byte[] bad : new byte[][]{{0x04, 0x40, 6}, {0x03, (byte) 0x80, 6}}) {
            try {
                buffer.append(bad);
                fail("packet accepted: " + bad[0] + "," + bad[1]);
            } catch (DataStreamBuffer.DataStreamException expected) {
                assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, buffer.toByteArray());
                assertEquals(crc, buffer.getStreamCrc());
            }
        }
    }
}
