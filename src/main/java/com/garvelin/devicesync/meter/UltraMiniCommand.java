/*
 * Builds and parses binary frames. Each frame holds STX, a length byte equal to the whole frame
 * size, a control byte of flag bits, up to 34 data bytes, ETX, and a 16-bit checksum stored low
 * byte first. getRawCommand assembles a frame from the control and data fields. The byte-array
 * constructors validate a received frame and fill the same fields, and the getters and setters
 * test or change single control bits.
 */
package com.garvelin.devicesync.meter;

import android.util.Log;

import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.util.Logging;

class UltraMiniCommand {

    private final Logging logger = Logging.getLogger(this.getClass().getSimpleName());

    private static final byte STX = 0x02;
    private static final byte ETX = 0x03;

    // Bit positions of the flags within the control byte
    private static final int ACKNOWLEDGE_INDEX = 2;
    private static final int DISCONNECT_INDEX = 3;
    private static final int SEND_INDEX = 0;
    private static final int MORE_INDEX = 4;
    private static final int EXPECTED_RECEIVE_INDEX = 1;

    /**
     * Longest frame is 6 + 34 = 40 bytes.
     */
    private static final int MAX_DATA_SIZE = 34;

    private int control;
    private byte[] data;
    /**
     * Set only by the parsing constructor.
     */
    private int crc;

    public UltraMiniCommand() {
        control = 0;
    }

    /**
     * Starts from 0xffff and, for each byte, swaps the two halves of the 16-bit value, XORs in the
     * byte, then mixes with shifts masked to 16 bits; the result always fits in 16 bits.
     */
    private int computeCrc(byte[] data, final int offset, final int length) {
        int crc = 0xffff;

        for (int j = offset; j < offset + length; j++) {
            // Swap bytes using left and right circular shift
            crc = ((((crc << 8) & 0xffff) | (crc >> 8) & 0xff) & 0xffff) ^ SignalUtility.parseUByte(data, j);
            crc ^= ((crc & 0xff) >> 4) & 0xff;
            crc = (crc ^ (((crc << 8) & 0xffff) << 4)) & 0xffff;
            crc = (crc ^ ((crc & 0xff) << 4 & 0xffff) << 1) & 0xffff;
        }

        return crc;
    }

    /**
     * Frame size is 6 plus the data length. For example, 4 data bytes give a 10-byte frame: STX at
     * 0, 10 at 1, control at 2, data at 3 to 6, ETX at 7 and the checksum at 8 and 9.
     */
    public byte[] getRawCommand() {
        byte[] rawCommand;
        int offset;

        if (data != null) {
            rawCommand = new byte[6 + data.length];
            System.arraycopy(data, 0, rawCommand, 3, data.length);

            offset = 6 + data.length;
        } else {
            offset = 6;
            rawCommand = new byte[6];
        }

        rawCommand[0] = STX;
        rawCommand[1] = ((Integer) offset).byteValue();
        rawCommand[2] = ((Integer) control).byteValue();

        rawCommand[offset - 3] = ETX;

        // The checksum covers everything from STX through ETX.
        int crc = computeCrc(rawCommand, 0, offset - 2);
        // Low byte first, matching parseUShortLittleEndian in the parsing constructor.
        rawCommand[offset - 2] = ((Integer) (crc & 0x00FF)).byteValue();
        rawCommand[offset - 1] = ((Integer) ((crc & 0xFF00) >> 8)).byteValue();

        return rawCommand;
    }

    /**
     * Rejects more than 34 bytes; the given array is stored without copying.
     */
    public void setData(byte[] value) throws IllegalArgumentException {
        if (value.length > MAX_DATA_SIZE) {
            throw new IllegalArgumentException("Data portion must be a maximum of " + MAX_DATA_SIZE + " bytes");
        }

        data = value;
    }

    public UltraMiniCommand(byte[] buffer) {
        this(buffer, 0, buffer.length);
    }

    /**
     * Checks STX, length, ETX and checksum in that order, throwing IllegalArgumentException at the
     * first mismatch; count must equal the frame's length byte.
     */
    public UltraMiniCommand(byte[] buffer, int start, int count) throws IllegalArgumentException {
        if (logger.isLoggable(Logging.Tags.COMM_RECEIVE, Log.VERBOSE)) {
            logger.v(Logging.Tags.COMM_RECEIVE, "Buffer [" + buffer.length + "] (start=" + start + " count=" + count + "): "
                    + SignalUtility.byteArrayToString(buffer));
        }

        if (buffer[start] != STX) {
            if (logger.isLoggable(Logging.Tags.NONE, Log.WARN)) {
                logger.w(Logging.Tags.NONE, "Buffer does not begin with STX character. Expected " + Integer.toHexString(STX)
                        + ", was " + Integer.toHexString(0xff & buffer[start]));
            }

            throw new IllegalArgumentException("Buffer does not begin with STX character.");
        }

        if (buffer[start + 1] != count) {
            if (logger.isLoggable(Logging.Tags.NONE, Log.WARN)) {
                logger.w(Logging.Tags.NONE,
                        "Buffer contains incorrect number of data bytes. Expected " + ((buffer[start + 1]) + 1)
                                + ", was " + count);
            }

            throw new IllegalArgumentException("Buffer contains incorrect number of data bytes.");
        }

        // ETX sits three bytes before the frame end, ahead of the two checksum bytes.
        if (buffer[start + (count - 3)] != ETX) {
            logger.w(Logging.Tags.NONE, "Data does not end with ETX character.");

            throw new IllegalArgumentException("Data does not end with ETX character.");
        }

        // Compares the trailing two bytes, read little-endian, with the checksum computed over all
        // earlier bytes.
        int checksum = SignalUtility.parseUShortLittleEndian(buffer, start + count - 2);
        crc = computeCrc(buffer, start, count - 2);

        if (crc != checksum) {
            if (logger.isLoggable(Logging.Tags.NONE, Log.WARN)) {
                logger.w(Logging.Tags.NONE,
                        "Incorrect CRC. Expected " + checksum + ", was " + crc);
            }

            throw new IllegalArgumentException("Incorrect CRC");
        }

        // The length byte minus the six framing bytes; since count already equals the length byte,
        // count - 6 is the same size.
        int dataSize = SignalUtility.parseUByte(buffer, start + 1) - 6;

        if (dataSize > 0) {
            data = new byte[count - 6];

            System.arraycopy(buffer, start + 3, data, 0, data.length);
        } else {
            data = new byte[0];
        }

        // The byte is sign-extended, but the flag bits tested are bits 0 to 4 only.
        control = (int) buffer[start + 2];
    }

    /**
     * @return true if the acknowledge bit is set.
     */
    public boolean getAcknowledge() {
        return (control & (1 << ACKNOWLEDGE_INDEX)) != 0;
    }

    /**
     * The data packet.
     *
     * @return the data.
     */
    public byte[] getData() {
        return data;
    }

    /**
     * @return true if the disconnect bit is set.
     */
    public boolean getDisconnect() {
        return (control & (1 << DISCONNECT_INDEX)) != 0;
    }

    /**
     * @return true if the expected receive bit is set.
     */
    public boolean getExpectedReceive() {
        return (control & (1 << EXPECTED_RECEIVE_INDEX)) != 0;
    }

    /**
     * @return true if the more bit is set.
     */
    public boolean getMore() {
        return (control & (1 << MORE_INDEX)) != 0;
    }

    /**
     * @return true if the send bit is set.
     */
    public boolean getSend() {
        return (control & (1 << SEND_INDEX)) != 0;
    }

    public void setAcknowledge() {
        control = control | (1 << ACKNOWLEDGE_INDEX);
    }

    public void setDisconnected() {
        control = control | (1 << DISCONNECT_INDEX);
    }

    /**
     * Unlike the acknowledge, disconnect and more setters, which can only set their bit, this one
     * can also clear it.
     */
    public void setExpectedReceive(boolean value) {
        if (value) {
            control = control | (1 << EXPECTED_RECEIVE_INDEX);
        } else {
            control = control & ~(1 << EXPECTED_RECEIVE_INDEX);
        }
    }

    public void setMore() {
        control = control | (1 << MORE_INDEX);
    }

    public void setSend(boolean value) {
        if (value) {
            control = control | (1 << SEND_INDEX);
        } else {
            control = control & ~(1 << SEND_INDEX);
        }
    }
}
