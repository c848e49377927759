/*
 * Builds the byte arrays written to the CGM control point for each request opcode, and classifies
 * the opcode and status bytes that come back. Every request is little-endian and starts with its
 * opcode. Most requests end in a two-byte CRC16 that calculateAndInsertCrc writes into the final
 * two bytes. The advertising configuration, key change and disconnect requests have no CRC. The
 * five data stream requests share one 20-byte layout that differs only in stream type, filter type
 * and time range. Fixed, parameterless requests are built on first call, kept in static fields,
 * and the same array is returned to every later caller.
 */
package com.garvelin.dexcomlibrary.tx.profile;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Utility class that supports creating the call for the various opcodes that can be sent to the
 * CGM Control Point characteristic.
 */
public final class CgmControlPoint {
    /**
     * Stream type bytes go at offset 1 of a data stream request. Private data is used by both the
     * manifest and the private stream requests; only the filter byte tells them apart.
     */
    private static final byte DATA_STREAM_TYPE_PRIVATE_DATA = 1;
    private static final byte DATA_STREAM_TYPE_ENCRYPTION_INFO = 2;
    private static final byte DATA_STREAM_TYPE_EGV_BACKFILL = 5;
    private static final byte DATA_STREAM_TYPE_MOTION_DATA = 7;
    /**
     * Filter type bytes go at offset 2 of a data stream request. The in-range filter is paired
     * with a start and end time. The reserved and manifest filters are sent with both times zero.
     */
    private static final byte DATA_STREAM_FILTER_TYPE_RESERVED = 0;
    private static final byte DATA_STREAM_FILTER_TYPE_MANIFEST = 1;
    private static final byte DATA_STREAM_FILTER_TYPE_IN_RANGE_INCLUSIVE = 2;

    /**
     * Request opcodes, always the first byte of the array a create method returns.
     */
    public static final byte OPCODE_ADVERTISING_CONFIGURATION_REQUEST = 0x06;
    public static final byte OPCODE_APP_LEVEL_KEY_ACCEPTED = (byte)0x10;
    public static final byte OPCODE_CHANGE_TO_NEW_APP_LEVEL_KEY = 0x0f;
    public static final byte OPCODE_DISCONNECT_REQUEST = (byte)0x09;
    public static final byte OPCODE_EGV_REQUEST = (byte)0x30;
    public static final byte OPCODE_CAL_BOUNDS_REQUEST = 0x32;
    public static final byte OPCODE_CALIBRATION_REQUEST = 0x34;
    public static final byte OPCODE_PREDICTIVE_EGV_REQUEST = 0x4e;
    public static final byte OPCODE_START_SENSOR_SESSION_REQUEST = (byte)0x26;
    public static final byte OPCODE_STOP_SENSOR_SESSION_REQUEST = (byte)0x28;
    public static final byte OPCODE_DATA_STREAM_REQUEST = 0x50;
    public static final byte OPCODE_TRANSMITTER_VERSION_REQUEST = 0x4a;
    public static final byte OPCODE_TRANSMITTER_VERSION_EXTENDED_REQUEST = 0x52;
    public static final byte OPCODE_BATTERY_STATUS_REQUEST = 0x22;
    public static final byte OPCODE_FIRMWARE_VERSION_REQUEST = 0x20;
    public static final byte OPCODE_TX_TIME_AND_SESSION_SIGNATURE_REQUEST = 0x24;

    /**
     * Response opcodes as read by getResponseCode. Each one paired with a request above is that
     * request's opcode plus one (EGV 0x30 gives 0x31), except the advertising configuration pair
     * (0x06 and 0x1c).
     */
    public static final byte OPCODE_EGV_RESPONSE = (byte)0x31;
    public static final byte OPCODE_CAL_BOUNDS_RESPONSE = 0x33;
    public static final byte OPCODE_CALIBRATION_RESPONSE = 0x35;
    public static final byte OPCODE_PREDICTIVE_EGV_RESPONSE = 0x4f;
    public static final byte OPCODE_TRANSMITTER_VERSION_RESPONSE = 0x4b;
    public static final byte OPCODE_TRANSMITTER_VERSION_EXTENDED_RESPONSE = 0x53;
    public static final byte OPCODE_TX_TIME_AND_SESSION_SIGNATURE_RESPONSE = 0x25;
    public static final byte OPCODE_START_SENSOR_SESSION_RESPONSE = (byte)0x27;
    public static final byte OPCODE_STOP_SENSOR_SESSION_RESPONSE = (byte)0x29;
    public static final byte OPCODE_BATTERY_STATUS_RESPONSE = 0x23;
    public static final byte OPCODE_FIRMWARE_VERSION_RESPONSE = 0x21;
    public static final byte OPCODE_DATA_STREAM_RESPONSE = 0x51;
    public static final byte OPCODE_ADVERTISING_CONFIGURATION_RESPONSE = 0x1c;


    /**
     * Caches for fixed requests, null until the matching create method first runs. The disconnect
     * request is built here instead, because it is a single opcode byte with no CRC. The cached
     * arrays are shared with every caller, so writing into a returned array changes what later
     * calls return.
     */
    private static byte[] CAL_BOUNDS_REQUEST_BYTES = null;
    private static byte[] DISCONNECT_REQUEST_BYTES = { OPCODE_DISCONNECT_REQUEST };
    private static byte[] EGV_REQUEST_BYTES = null;
    private static byte[] PREDICTIVE_EGV_REQUEST_BYTES = null;
    private static byte[] TRANSMITTER_VERSION_REQUEST_BYTES = null;
    private static byte[] TRANSMITTER_VERSION_EXTENDED_REQUEST_BYTES = null;
    private static byte[] FIRMWARE_VERSION_REQUEST_BYTES = null;
    private static byte[] BATTERY_STATUS_REQUEST_BYTES = null;
    private static byte[] TX_TIME_AND_SESSION_SIGNATURE_REQUEST_BYTES = null;

    /**
     * Status byte values. The Java byte literals -125 and -127 are the unsigned wire values 0x83
     * and 0x81.
     */
    public static final byte TRANSMITTER_STATUS_SUCCESS = 0x00;
    public static final byte TRANSMITTER_STATUS_UNRECOVERABLE_ERROR = -125; // 0x83 0b10000011

    public static final byte TRANSMITTER_STATUS_BATTERY_LOW = -127; // 0x81 0b10000001

    private CgmControlPoint() {
        // utility class
    }

    /**
     * Every request and its CRC is written little-endian. ByteBuffer.allocate zero-fills, so any
     * byte the caller does not write, such as reserved fields, goes out as 0.
     */
    private static ByteBuffer allocateBuffer(final int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * The caller must size the buffer so its last two bytes are left for the CRC. The checksum
     * covers the first limit - 2 bytes. Position is then set explicitly to limit - 2, so the CRC
     * always lands in the final two bytes whatever the position was.
     */
    private static void calculateAndInsertCrc(final ByteBuffer buffer) {
        final int crc = CRC16.calculate(buffer, buffer.limit() - 2);
        ((Buffer)buffer).position(buffer.limit() - 2);
        buffer.putShort((short)crc);
    }

    /**
     * Five bytes: opcode, then each rate truncated to its low 16 bits. For example, slowRate 1000
     * becomes E8 03 at offsets 1 and 2.
     */
    public static byte[] createAdvertisingConfigRequest(final int slowRate, final int fastRate) {
        // Header
        final ByteBuffer buffer = allocateBuffer(2 * Short.BYTES + 1);

        buffer.put(OPCODE_ADVERTISING_CONFIGURATION_REQUEST);
        buffer.putShort((short)slowRate);
        buffer.putShort((short)fastRate);

        // No CRC

        return buffer.array();
    }

    /**
     * Layout of the 20-byte data stream request: opcode, stream type, filter, a zero byte, start
     * time at offset 4, end time at offset 8, six reserved zero bytes at 12 to 17, and the CRC at
     * 18 and 19. Each time is cast to int, so only its low 32 bits are sent.
     */
    public static byte[] createBackfillStreamRequest(
            final long timeRangeStart, final long timeRangeEnd) {
        // Header
        final ByteBuffer buffer = allocateBuffer(20);

        buffer.put(OPCODE_DATA_STREAM_REQUEST);
        buffer.put(DATA_STREAM_TYPE_EGV_BACKFILL);
        buffer.put(DATA_STREAM_FILTER_TYPE_IN_RANGE_INCLUSIVE);
        buffer.put((byte)0x0);

        buffer.putInt((int)timeRangeStart);
        buffer.putInt((int)timeRangeEnd);

        // Reserved
        buffer.put(new byte[6]);

        // CRC
        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    /**
     * Built once on first call: the opcode, then the CRC over that single byte, three bytes in
     * all.
     */
    public static byte[] createCalBoundsRequest() {
        if (CAL_BOUNDS_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_CAL_BOUNDS_REQUEST);
            calculateAndInsertCrc(buffer);

            CAL_BOUNDS_REQUEST_BYTES = buffer.array();
        }
        return CAL_BOUNDS_REQUEST_BYTES;
    }

    /**
     * Nine bytes: opcode, glucose truncated to 16 bits at offset 1, transmitter time's low 32 bits
     * at offset 3, and the CRC at offsets 7 and 8.
     */
    public static byte[] createCalibrationRequest(
            final long transmitterTime, final int glucoseValue) {
        final ByteBuffer buffer = allocateBuffer(1 + 4 + 2 + 2);

        buffer.put(OPCODE_CALIBRATION_REQUEST);

        // Glucose
        buffer.putShort((short)glucoseValue);
        // Tx time
        buffer.putInt((int)transmitterTime);

        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    /**
     * Seventeen bytes with no CRC. The key's ASCII bytes follow the opcode. A key shorter than 16
     * characters is padded with zero bytes. One longer than 16 makes the put throw
     * BufferOverflowException. Characters outside ASCII are encoded by String.getBytes as the
     * charset's replacement byte.
     */
    public static byte[] createChangeToNewAppLevelKeyRequest(final String newKey) {
        final ByteBuffer buffer = allocateBuffer(1 + 16);

        buffer.put(OPCODE_CHANGE_TO_NEW_APP_LEVEL_KEY);

        buffer.put(newKey.getBytes(StandardCharsets.US_ASCII));

        // No CRC

        return buffer.array();
    }

    /**
     * Same cached three-byte opcode-plus-CRC pattern as createCalBoundsRequest.
     */
    public static byte[] createEgvRequest() {
        if (EGV_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_EGV_REQUEST);
            calculateAndInsertCrc(buffer);

            EGV_REQUEST_BYTES = buffer.array();
        }
        return EGV_REQUEST_BYTES;
    }

    /**
     * Uses the shared 20-byte stream layout with the reserved filter and both time fields zero, so
     * no time range is asked for.
     */
    public static byte[] createEncryptionInfoRequest() {
        // Header
        final ByteBuffer buffer = allocateBuffer(20);

        buffer.put(OPCODE_DATA_STREAM_REQUEST);
        buffer.put(DATA_STREAM_TYPE_ENCRYPTION_INFO);
        buffer.put(DATA_STREAM_FILTER_TYPE_RESERVED);
        buffer.put((byte)0x0);

        buffer.putInt(0);
        buffer.putInt(0);

        // Reserved
        buffer.put(new byte[6]);

        // CRC
        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    public static byte[] createFirmwareVersionRequest() {
        if (FIRMWARE_VERSION_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_FIRMWARE_VERSION_REQUEST);
            calculateAndInsertCrc(buffer);

            FIRMWARE_VERSION_REQUEST_BYTES = buffer.array();
        }
        return FIRMWARE_VERSION_REQUEST_BYTES;
    }

    /**
     * Same private data stream type as createPrivateStreamRequest, but with the manifest filter
     * and zeroed times instead of a range.
     */
    public static byte[] createManifestRequest() {
        // Header
        final ByteBuffer buffer = allocateBuffer(20);

        buffer.put(OPCODE_DATA_STREAM_REQUEST);
        buffer.put(DATA_STREAM_TYPE_PRIVATE_DATA);
        buffer.put(DATA_STREAM_FILTER_TYPE_MANIFEST);
        buffer.put((byte)0x0);
        buffer.putInt(0);
        buffer.putInt(0);
        // Reserved
        buffer.put(new byte[6]);

        // CRC
        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    /**
     * Identical to createBackfillStreamRequest apart from the stream type byte.
     */
    public static byte[] createMotionDataStreamRequest(
            final long timeRangeStart, final long timeRangeEnd) {
        // Header
        final ByteBuffer buffer = allocateBuffer(20);

        buffer.put(OPCODE_DATA_STREAM_REQUEST);
        buffer.put(DATA_STREAM_TYPE_MOTION_DATA);
        buffer.put(DATA_STREAM_FILTER_TYPE_IN_RANGE_INCLUSIVE);
        buffer.put((byte)0x0);

        buffer.putInt((int)timeRangeStart);
        buffer.putInt((int)timeRangeEnd);

        // Reserved
        buffer.put(new byte[6]);

        // CRC
        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    public static byte[] createPredictiveEgvRequest() {
        if (PREDICTIVE_EGV_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_PREDICTIVE_EGV_REQUEST);
            calculateAndInsertCrc(buffer);

            PREDICTIVE_EGV_REQUEST_BYTES = buffer.array();
        }
        return PREDICTIVE_EGV_REQUEST_BYTES;
    }

    /**
     * Private data stream request over an inclusive time range. Each time keeps only its low 32
     * bits.
     */
    public static byte[] createPrivateStreamRequest(
            final long timeRangeStart, final long timeRangeEnd) {
        // Header
        final ByteBuffer buffer = allocateBuffer(20);

        buffer.put(OPCODE_DATA_STREAM_REQUEST);
        buffer.put(DATA_STREAM_TYPE_PRIVATE_DATA);
        buffer.put(DATA_STREAM_FILTER_TYPE_IN_RANGE_INCLUSIVE);
        buffer.put((byte)0x0);

        buffer.putInt((int)timeRangeStart);
        buffer.putInt((int)timeRangeEnd);

        // Reserved
        buffer.put(new byte[6]);

        // CRC
        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    /**
     * A null m0AndMfHex throws NullPointerException at the equals check. The "0000" case gives 13
     * bytes: opcode, start time, transmitter time, CRC. Any other string gives 17 bytes, with two
     * 16-bit values inserted before the CRC.
     */
    public static byte[] createStartSensorSessionRequest(
            final long startTime,
            final long transmitterTime,
            final String m0AndMfHex) {
        // "0000" means no sensor code: the M0/Mf fields are left out
        if (m0AndMfHex.equals("0000")) {
            final ByteBuffer buffer = allocateBuffer(13);

            buffer.put(OPCODE_START_SENSOR_SESSION_REQUEST);

            buffer.putInt((int)startTime);
            buffer.putInt((int)transmitterTime);
            // No code to add
            calculateAndInsertCrc(buffer);

            return buffer.array();
        } else {
            final ByteBuffer buffer = allocateBuffer(17);
            // The hex string is parsed only in this branch, so "0000" never reaches M0AndMf.
            final M0AndMf m0AndMf = new M0AndMf(m0AndMfHex);

            buffer.put(OPCODE_START_SENSOR_SESSION_REQUEST);

            buffer.putInt((int)startTime);
            buffer.putInt((int)transmitterTime);

            buffer.putShort((short)m0AndMf.getM0());
            buffer.putShort((short)m0AndMf.getMf());
            calculateAndInsertCrc(buffer);

            return buffer.array();
        }
    }

    /**
     * Seven bytes: opcode, the transmitter time's low 32 bits, and the CRC at offsets 5 and 6.
     */
    public static byte[] createStopSensorSessionRequest(final long transmitterTime) {
        final ByteBuffer buffer = allocateBuffer(1 + 4 + 2);

        buffer.put(OPCODE_STOP_SENSOR_SESSION_REQUEST);

        buffer.putInt((int)transmitterTime);

        calculateAndInsertCrc(buffer);

        return buffer.array();
    }

    public static byte[] createTransmitterVersionExtendedRequest() {
        if (TRANSMITTER_VERSION_EXTENDED_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_TRANSMITTER_VERSION_EXTENDED_REQUEST);
            calculateAndInsertCrc(buffer);

            TRANSMITTER_VERSION_EXTENDED_REQUEST_BYTES = buffer.array();
        }
        return TRANSMITTER_VERSION_EXTENDED_REQUEST_BYTES;
    }

    public static byte[] createTransmitterVersionRequest() {
        if (TRANSMITTER_VERSION_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_TRANSMITTER_VERSION_REQUEST);
            calculateAndInsertCrc(buffer);

            TRANSMITTER_VERSION_REQUEST_BYTES = buffer.array();
        }
        return TRANSMITTER_VERSION_REQUEST_BYTES;
    }

    public static byte[] createTxBatteryStatusRequest() {
        if (BATTERY_STATUS_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_BATTERY_STATUS_REQUEST);
            calculateAndInsertCrc(buffer);

            BATTERY_STATUS_REQUEST_BYTES = buffer.array();
        }
        return BATTERY_STATUS_REQUEST_BYTES;
    }

    public static byte[] createTxTimeAndSessionSignatureRequest() {
        if (TX_TIME_AND_SESSION_SIGNATURE_REQUEST_BYTES == null) {
            final ByteBuffer buffer = allocateBuffer(1 + 2);

            buffer.put(OPCODE_TX_TIME_AND_SESSION_SIGNATURE_REQUEST);
            calculateAndInsertCrc(buffer);

            TX_TIME_AND_SESSION_SIGNATURE_REQUEST_BYTES = buffer.array();
        }
        return TX_TIME_AND_SESSION_SIGNATURE_REQUEST_BYTES;
    }

    /**
     * Utility method to simply get the response code from the response.
     * @param rawBytes the response bytes
     * @return the response code
     */
    public static byte getResponseCode(final byte[] rawBytes) {
        return rawBytes[0];
    }

    /**
     * Returns the single shared one-byte array holding the disconnect opcode, with no CRC.
     */
    public static byte[] createDisconnectRequest() {
        return DISCONNECT_REQUEST_BYTES;
    }

    public static boolean isTransmitterLowBattery(final byte transmitterStatusCode) {
        return transmitterStatusCode == TRANSMITTER_STATUS_BATTERY_LOW;
    }

    /**
     * Returns false only for 0 (success) and the low-battery code, and true for every other byte.
     * For example, 0x83 gives true and 0x81 gives false.
     */
    public static boolean isUnrecoverableError(final byte transmitterStatusCode) {
        return
                !(transmitterStatusCode == 0
                        || transmitterStatusCode == TRANSMITTER_STATUS_BATTERY_LOW);
    }
}
