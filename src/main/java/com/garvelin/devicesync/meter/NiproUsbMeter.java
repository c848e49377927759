/*
 * Drives a USB meter through a fixed request sequence: wake-up, model code, serial number, meter
 * clock, stored readings, then power-off. Each outgoing request is ASCII text with a two-hex-digit
 * checksum, which the command enum puts behind a lead byte and a length byte. Each incoming chunk
 * gives its own length in its first byte; the text is buffered and split into newline-ended lines,
 * and each line is handled according to mCurrentCommand. A successful parse moves the state on and
 * sends the next request. Reading lines are collected per batch until a checksum line, which
 * merges the batch into meterReadings and checks it against a running sum of the raw packets.
 */
package com.garvelin.devicesync.meter;

import android.os.Handler;
import android.os.Looper;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.devicesync.mock.MockCommunicationParameters;
import com.garvelin.devicesync.mock.MockDevice;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.util.ByteConvertible;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class NiproUsbMeter extends Meter {

    /**
     * Passed as the header to the USB parameters; it holds no bytes.
     */
    private static final byte[] NIPRO_USB_HEADER = new byte[]{};
    /**
     * Used both as the base class timeout and as the USB transport timeout.
     */
    private static final int NIPRO_TIMEOUT = 4000;
    /**
     * Delay in milliseconds, given to postDelayed, between the reply to the wake-up frame and the
     * model code request.
     */
    private static final int NIPRO_WAKEUP_HOLD_TIME = 2000;
    /**
     * Passed to the USB parameters as a send-trial count; this is separate from NIPRO_MAX_RETRIES,
     * which counts the resends done in this class.
     */
    private static final int NIPRO_USB_MAX_SEND_TRIALS = 3;

    /**
     * Prefixes searched for in reply lines: "(x" marks a batch checksum line, "(zg" a reading,
     * "(t" the clock and "(z1" the serial number; the opening and closing parentheses bound the
     * part of a line that its checksum covers.
     */
    private static final String PACKET_START_CHARACTER = "(";
    private static final String PACKET_END_CHARACTER = ")";
    private static final String CHECKSUM_PACKET_START_CHARACTERS = "(x";
    private static final String READING_PACKET_START_CHARACTERS = "(zg";
    private static final String TIME_PACKET_START_CHARACTERS = "(t";
    private static final String SERIAL_PACKET_START_CHARACTERS = "(z1";

    /**
     * Request bodies; NiproCommand.getData appends a two-digit hex checksum and puts a two-byte
     * prefix in front before they are sent. INIT_METER and WAKE_UP_METER both send "(^)".
     */
    private static final String NIPRO_SERIAL_NUMBER_FRAME = "(Z1)";
    private static final String NIPRO_TIME_FRAME = "(T)";
    private static final String NIPRO_RESULTS_WITH_EVENTS_TAGS = "(ZG1)";
    private static final String NIPRO_MODEL_CODE_FRAME = "(I)";
    private static final String NIPRO_WAKEUP_FRAME = "(^)";
    private static final String NIPRO_POWER_OFF = "(_)";

    /**
     * Matched with contains in parseMeterType; the first is tested before the second.
     */
    private static final String TRUE_METRIX_AIR_TYPE_RESPONSE = "(iBLU)";
    private static final String TRUE_METRIX_TYPE_RESPONSE = "(iMR2)";

    private static final String NEWLINE = "\n";

    /**
     * Used only as the denominator of progress updates; nothing here caps how many readings are
     * collected.
     */
    private static final int MAX_READINGS = 1000;

    /**
     * Number of bytes read from a reading packet starting at index 4, each written as two hex
     * digits, so 12 characters.
     */
    private static final int NIPRO_DATA_LENGTH = 6;
    private static final int NIPRO_FLAG_BIT = 0x8;
    /**
     * Values above 600 mg/dL become BG_VALUE_HI and values below 20 become BG_VALUE_LO; 20 and 600
     * themselves are converted normally.
     */
    private static final int NIPRO_LO_READING_VALUE = 20;
    private static final int NIPRO_HI_READING_VALUE = 600;

    /**
     * Shared by timeout resends in onSyncError and checksum-line resends in READ_READINGS;
     * setAndStartNextCommand resets the count each time a step succeeds.
     */
    private static final int NIPRO_MAX_RETRIES = 3;

    /**
     * Set from the model code reply; parseSerialNumber and parseMeterTime pick their prefix from
     * it, and the reading parser uses it only to choose the flag log text.
     */
    private NiproMeterType mMeterType;
    /**
     * Current step of the sequence; volatile so that writes made on the receive path are seen by
     * the delayed send posted to the main looper.
     */
    private volatile NiproCommand mCurrentCommand;
    /**
     * Text received but not yet ended by a newline; null until initializeVariables runs.
     */
    private StringBuilder mBuffer;
    private int mNumRetries;
    /**
     * Readings parsed since the last checksum line; they are merged into meterReadings and cleared
     * when an "(x" line arrives.
     */
    private List<GKReading> mCurrReadingsList;
    /**
     * Rebuilt on every checksum line from meterReadings, through mReadingsPacketsMap, as the raw
     * packets whose data digits are summed.
     */
    private List<String> mMeterReadingsPackets;
    /**
     * Keeps only the first raw line seen for each reading key, so a later equal reading does not
     * replace the stored packet.
     */
    private Map<GKReading, String> mReadingsPacketsMap;
    /**
     * Parses reading timestamps in GMT from the string built in parseReadingPacket;
     * initializeVariables recreates it.
     */
    private SimpleDateFormat mDateFormatGMT;

    public NiproUsbMeter(SyncHandler handler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(handler, NIPRO_TIMEOUT, syncDeviceType);
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException {
        // In test runs, the mock parameters look up this meter's mMockDevice on every call instead
        // of capturing it when they are created.
        if (MockUtil.isRunningTest()) {
            return new MockCommunicationParameters.Usb(null) {
                @Override
                public MockDevice getMockDevice() {
                    return NiproUsbMeter.this.mMockDevice;
                }
            };
        } else {
            // Real runs use the standard USB transport with the empty header, the shared timeout
            // and NIPRO_USB_MAX_SEND_TRIALS.
            return new UsbStandardCommunicationParameters(
                    NIPRO_USB_HEADER, // Header
                    NIPRO_TIMEOUT, // Timeout
                    NIPRO_USB_MAX_SEND_TRIALS
            );
        }
    }

    @Override
    public void onBytesReceived(byte[] bytesReceived) {
        super.onBytesReceived(bytesReceived);
        // Masked to 0..255 so that a lead byte of 128 or more is not read as negative; a 64-byte
        // chunk can announce at most 63 text bytes, and anything larger is logged and dropped.
        int length = bytesReceived[0] & 0xFF;
        if (length >= bytesReceived.length) {
            SyncDevice.logger.w("Ignoring packet: " + SignalUtility.byteArrayToString(bytesReceived));
            return;
        }

        // Chunks that arrive before onSyncStart still get a buffer and collections.
        if (mBuffer == null) {
            initializeVariables();
        }

        // Decoded with the platform default charset; only the announced bytes are kept, so any
        // padding after them is ignored.
        mBuffer.append(new String(Arrays.copyOfRange(bytesReceived, 1, length + 1)));
        SyncDevice.logger.d("Current Buffer: " + mBuffer);
        // Handles every complete line in the buffer; a trailing part with no newline waits for the
        // next chunk.
        while (mBuffer.length() > 0) {
            int index = mBuffer.indexOf(NEWLINE);
            if (index == -1) {
                break;
            }

            // The line keeps its newline and is removed from the buffer before it is handled, so
            // no line is evaluated twice.
            String command = mBuffer.substring(0, index + 1);
            mBuffer.delete(0, index + 1);
            SyncDevice.logger.d("Evaluating Current Command: " + mCurrentCommand + " ASCII Command: " + command + " bytes: " + SignalUtility.byteArrayToString(command.getBytes()));
            // Lines that arrive while no step is set are dropped.
            if (mCurrentCommand == null) {
                continue;
            }
            switch (mCurrentCommand) {
                // On a failed parse, including WRONG_METER, the step stays the same and nothing is
                // resent here; onSyncError resends on timeout.
                case READ_METER_MODEL_CODE:
                    if (parseMeterType(command) == SyncStatus.SUCCESS) {
                        setAndStartNextCommand();
                    }
                    break;
                case READ_METER_SERIAL:
                    if (parseSerialNumber(command) == SyncStatus.SUCCESS) {
                        setAndStartNextCommand();
                    }
                    break;
                case READ_METER_TIME:
                    if (parseMeterTime(command) == SyncStatus.SUCCESS) {
                        setAndStartNextCommand();
                    }
                    break;
                case READ_READINGS:
                    // A checksum line ends a batch. The batch is merged into meterReadings first,
                    // because the checksum check walks meterReadings and not the batch.
                    if (command.contains(CHECKSUM_PACKET_START_CHARACTERS)) {
                        unionReadingsWithDuplicates(mCurrReadingsList, meterReadings);
                        mCurrReadingsList.clear();
                        if (parseChecksumFramePacket(command) == SyncStatus.SUCCESS) {
                            setAndStartNextCommand();
                        } else if (mNumRetries < NIPRO_MAX_RETRIES) {
                            // Resends the readings request up to NIPRO_MAX_RETRIES times; the
                            // return leaves any remaining buffered lines unhandled until the next
                            // chunk arrives.
                            sendCurrentCommand();
                            mNumRetries++;
                            return;
                        } else {
                            // Once the resends are used up, the sync is reported as failed with
                            // BAD_STATE.
                            abortSync();
                            return;
                        }
                    } else if (command.contains(READING_PACKET_START_CHARACTERS)) {
                        // A reading that fails to parse is logged and left out: its packet is
                        // neither stored nor counted in the batch, but progress is still reported.
                        GKReading reading = new GKReading();
                        SyncStatus status = parseReadingPacket(command, reading);
                        if (status == SyncStatus.SUCCESS) {
                            if (!mReadingsPacketsMap.containsKey(reading)) {
                                mReadingsPacketsMap.put(reading, command);
                            }
                            mCurrReadingsList.add(reading);
                        } else {
                            SyncDevice.logger.w("Skipping adding reading: " + reading.bg + " Status: " + status);
                        }
                        // Progress counts the readings in the current batch against MAX_READINGS,
                        // so it restarts after each checksum line.
                        progressChanged(mCurrReadingsList.size(), MAX_READINGS);
                    }
                    break;
                // Any line received during INIT_METER counts as the wake-up reply. The state moves
                // to READ_METER_MODEL_CODE, and the model code request goes out on the main looper
                // after NIPRO_WAKEUP_HOLD_TIME.
                case INIT_METER:
                    advanceState();
                    // Emptying the buffer also ends the while loop, so any later text in this
                    // chunk is never handled.
                    mBuffer.delete(0, mBuffer.length());
                    new Handler(Looper.getMainLooper()).postDelayed(this::sendCurrentCommand, NIPRO_WAKEUP_HOLD_TIME);
                    break;
                // Any reply to the power-off request moves the state to SYNC_FINISHED, whose send
                // completes the sync when readings exist.
                case SHUTDOWN_METER:
                    setAndStartNextCommand();
                    break;
                default:
                    // do nothing
                    break;
            }
        }
    }

    /**
     * Each step carries the request text it sends; IN_SLEEP, SYNC_FINISHED and SYNC_ABORTED carry
     * none, and sendCurrentCommand never frames them.
     */
    public enum NiproCommand implements ByteConvertible {
        IN_SLEEP(""),
        INIT_METER(NIPRO_WAKEUP_FRAME),
        WAKE_UP_METER(NIPRO_WAKEUP_FRAME),
        READ_METER_MODEL_CODE(NIPRO_MODEL_CODE_FRAME),
        READ_METER_SERIAL(NIPRO_SERIAL_NUMBER_FRAME),
        READ_METER_TIME(NIPRO_TIME_FRAME),
        READ_READINGS(NIPRO_RESULTS_WITH_EVENTS_TAGS),
        SHUTDOWN_METER(NIPRO_POWER_OFF),
        SYNC_FINISHED(""),
        SYNC_ABORTED("");

        private final String mNiproWakeupFrame;

        NiproCommand(String niproWakeupFrame) {
            mNiproWakeupFrame = niproWakeupFrame;
        }

        static byte[] toFrame(NiproCommand command) {
            return command.getData();
        }

        /**
         * Frame layout: a lead byte of 160, a length byte, then the request text followed by its
         * checksum as two upper-case hex digits. For "(T)", the ASCII codes 40, 84 and 41 sum to
         * 165, so the checksum text is "A5", the payload is "(T)A5" of 5 bytes, and the frame is
         * 160, 5, then those bytes.
         */
        private byte[] getData() {
            byte[] data = mNiproWakeupFrame.getBytes();
            int checksum = packetChecksum(data, 0, data.length);
            byte[] checksumData = String.format(Locale.US, "%02X", checksum).getBytes();
            byte[] payload = new byte[(data.length + checksumData.length)];
            System.arraycopy(data, 0, payload, 0, data.length);
            System.arraycopy(checksumData, 0, payload, data.length, checksumData.length);
            byte[] rawFrame = new byte[(payload.length + 2)];
            System.arraycopy(new byte[]{(byte) 160}, 0, rawFrame, 0, 1);
            // The length is turned into hex text and then parsed as decimal; for the payloads
            // built here, which are 5 to 7 bytes long, the two readings agree, so the byte equals
            // the payload length.
            System.arraycopy(new byte[]{Byte.parseByte(Integer.toHexString(payload.length))}, 0, rawFrame, 1, 1);
            System.arraycopy(payload, 0, rawFrame, 2, payload.length);
            // The frame is logged only when the meter tag is loggable at level 3, and it is
            // returned either way.
            if (!SyncDevice.logger.isLoggable(Logging.Tags.METER, 3)) {
                return rawFrame;
            }
            SyncDevice.logger.d(Logging.Tags.METER, "out [" + rawFrame.length + "]: " + SignalUtility.byteArrayToString(rawFrame) + " | " + new String(rawFrame));
            return rawFrame;
        }

        /**
         * Each call builds the frame again from the request text.
         */
        @Override
        public byte[] getBytes() {
            return getData();
        }
    }

    /**
     * Parse results: the parsers in this class return SUCCESS, CORRUPT_DATA_STREAM,
     * INVALID_CHECKSUM or WRONG_METER, and produce none of the other values.
     */
    private enum SyncStatus {
        NONE,
        SUCCESS,
        NO_METER_CONNECTED,
        TIMEOUT,
        CORRUPT_DATA_STREAM,
        INTERNAL_ERROR,
        INVALID_CHECKSUM,
        UNSUPPORTED_UNITS,
        WRONG_METER,
        UNITS_VETOED
    }

    /**
     * UNKNOWN until a model code reply is matched; onSyncStart resets it.
     */
    private enum NiproMeterType {
        TRUE_METRIX_AIR,
        TRUE_METRIX,
        UNKNOWN
    }

    /**
     * Moves one step along the fixed order IN_SLEEP, INIT_METER, READ_METER_MODEL_CODE,
     * READ_METER_SERIAL, READ_METER_TIME, READ_READINGS, SHUTDOWN_METER, SYNC_FINISHED.
     * WAKE_UP_METER, SYNC_FINISHED and SYNC_ABORTED stay where they are. Leaving INIT_METER also
     * reports read progress with zero counts.
     */
    private void advanceState() {
        switch (mCurrentCommand) {
            case IN_SLEEP:
                mCurrentCommand = NiproCommand.INIT_METER;
                break;
            case INIT_METER:
                syncHandler.onProgressChanged(R.string.nipro_usb_progress_read, 0, 0);
                mCurrentCommand = NiproCommand.READ_METER_MODEL_CODE;
                break;
            case READ_METER_MODEL_CODE:
                mCurrentCommand = NiproCommand.READ_METER_SERIAL;
                break;
            case READ_METER_SERIAL:
                mCurrentCommand = NiproCommand.READ_METER_TIME;
                break;
            case READ_METER_TIME:
                mCurrentCommand = NiproCommand.READ_READINGS;
                break;
            case READ_READINGS:
                mCurrentCommand = NiproCommand.SHUTDOWN_METER;
                break;
            case SHUTDOWN_METER:
                mCurrentCommand = NiproCommand.SYNC_FINISHED;
                break;
            default:
                // do nothing
                break;
        }
    }

    /**
     * Adds the bytes as signed Java values, so a byte of 128 or more lowers the sum; for ASCII
     * text every term is positive. A range that reaches past the array end throws before any
     * summing, and an empty range gives 0.
     */
    private static int sumBytes(final byte[] data, final int offset, final int length) throws IndexOutOfBoundsException {
        if (offset + length > data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") + length (" + length + ") > data.length (" + data.length + ")");
        }
        int result = 0;
        for (int i = offset; i < offset + length; ++i) {
            result += data[i];
        }
        return result;
    }

    /**
     * Static and package-visible so that the command enum can checksum its frames; it keeps only
     * the low 8 bits, so a sum of 421 gives 165.
     */
    static int packetChecksum(byte[] data, int offset, int length) {
        return computePacketChecksum(data, offset, length);
    }

    /**
     * Unmasked sum; parseChecksumFramePacket adds these up per packet and masks only the total.
     */
    private int computeDataChecksum(byte[] data, int offset, int length) {
        return sumBytes(data, offset, length);
    }

    private static int computePacketChecksum(byte[] data, int offset, int length) {
        return sumBytes(data, offset, length) & 0xFF;
    }

    /**
     * Replaces, rather than clears, every per-sync collection, including the inherited
     * meterReadings, and starts a new empty buffer.
     */
    private void initializeVariables() {
        mDateFormatGMT = new SimpleDateFormat("HHmm MMddyy", Locale.US);
        mDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
        meterReadings = new LinkedList<>();
        mCurrReadingsList = new ArrayList<>();
        mMeterReadingsPackets = new ArrayList<>();
        mReadingsPacketsMap = new HashMap<>();
        mBuffer = new StringBuilder();
    }

    /**
     * The retry count is reset before moving on, so each step gets its own NIPRO_MAX_RETRIES
     * resends.
     */
    private void setAndStartNextCommand() {
        mNumRetries = 0;
        advanceState();
        sendCurrentCommand();
    }

    /**
     * Requests are written directly as framed bytes. SYNC_FINISHED calls complete only when at
     * least one reading was collected; with none, nothing more happens here. IN_SLEEP and
     * SYNC_ABORTED send nothing.
     */
    private void sendCurrentCommand() {
        switch (mCurrentCommand) {
            case INIT_METER:
            case READ_METER_MODEL_CODE:
            case READ_METER_SERIAL:
            case READ_METER_TIME:
            case READ_READINGS:
            case SHUTDOWN_METER:
            case WAKE_UP_METER:
                outputDirect(NiproCommand.toFrame(mCurrentCommand));
                break;
            case SYNC_FINISHED:
                if (meterReadings.toArray().length > 0) {
                    complete();
                }
                break;
            default:
                // do nothing
        }
    }

    /**
     * Checks the text from the first "(" to the first ")" against the two hex characters that
     * follow it, using the low 8 bits of the byte sum; for "(T)A5" the sum 165 matches A5. A
     * missing bracket, a short tail or non-hex characters end in the catch block and return false.
     */
    public boolean checkPacketChecksum(String packet) {
        String payload = packet.substring(packet.indexOf(PACKET_START_CHARACTER), packet.indexOf(PACKET_END_CHARACTER) + 1);
        try {
            String checksum = packet.substring(packet.indexOf(PACKET_END_CHARACTER) + 1, packet.indexOf(PACKET_END_CHARACTER) + 3);
            if (Integer.parseInt(checksum, 16) == packetChecksum(payload.getBytes(), 0, payload.length())) {
                return true;
            }
            SyncDevice.logger.e(Logging.Tags.METER, "Invalid packet checksum: '" + packet + "'");
        } catch (Exception e) {
            SyncDevice.logger.e(Logging.Tags.METER, e.toString());
        }
        return false;
    }

    /**
     * Only timeouts are retried: the current request is resent and true is returned, up to
     * NIPRO_MAX_RETRIES times per step. Any other error, or a fourth timeout in the same step,
     * returns false after the base handling.
     */
    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError error) {
        super.onSyncError(error);
        if (error == MeterSyncProtocol.SyncProtocolError.TIMEOUT && mNumRetries < NIPRO_MAX_RETRIES) {
            sendCurrentCommand();
            mNumRetries++;
            return true;
        }
        return false;
    }

    /**
     * Starts a sync with fresh collections and the type set to UNKNOWN; from IN_SLEEP,
     * setAndStartNextCommand moves to INIT_METER and sends the wake-up frame. In test runs the
     * step set by setMockedState is kept, and the sync starts from the step after it.
     */
    @Override
    public void onSyncStart() {
        super.onSyncStart();
        SyncDevice.logger.d("onSyncStart");
        initializeVariables();
        if (!MockUtil.isRunningTest()) {
            mCurrentCommand = NiproCommand.IN_SLEEP;
        }
        mMeterType = NiproMeterType.UNKNOWN;
        setAndStartNextCommand();
    }

    /**
     * The running sum covers, for every reading in meterReadings, the ASCII codes of its stored
     * packet from index 4 up to the closing parenthesis, which are the hex data digits. The digit
     * after "(x" is the checksum size in bytes minus one; that many bytes of hex follow, and the
     * sum is masked to that size before the two are compared.
     */
    public SyncStatus parseChecksumFramePacket(String data) {
        if (data.isEmpty()) {
            return SyncStatus.INVALID_CHECKSUM;
        }
        mMeterReadingsPackets.clear();
        for (GKReading meterReading: meterReadings) {
            mMeterReadingsPackets.add(mReadingsPacketsMap.get(meterReading));
        }
        int checkSumDigits;
        int runningChecksum = 0;

        for (String packet : mMeterReadingsPackets) {
            int packetEndIndex = packet.indexOf(PACKET_END_CHARACTER);
            runningChecksum += computeDataChecksum(packet.getBytes(), 4, packetEndIndex - 4);
        }
        // Example: "(x1ABCD)" gives digit 1, so 2 bytes; "ABCD" is read as 43981 and compared with
        // the running sum masked to 0xFFFF.
        String tmp = data.substring(2, 3);
        try {
            checkSumDigits = Integer.parseInt(tmp, 10);
        } catch (NumberFormatException ex) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan checksum byte count from checksum frame [" + tmp + "].", ex);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        checkSumDigits++;
        tmp = data.substring(3, 3 + (2 * checkSumDigits));
        int meterChecksum;
        try {
            meterChecksum = Integer.parseInt(tmp, 16);
        } catch (NumberFormatException ex) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan checksum from checksum frame [" + tmp + "].", ex);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }

        int checksumiMask = 0;
        // With 4 bytes, the last shift sets the sign bit and the mask covers all 32 bits.
        for (int i = 0; i < checkSumDigits; i++) {
            // keep only the low-order bytes covered by the checksum
            checksumiMask |= 0xff << (8 * i);
        }

        runningChecksum &= checksumiMask;
        if (meterChecksum != runningChecksum) {
            SyncDevice.logger.w(Logging.Tags.METER, "Computed running checksum " + runningChecksum + " does not " + "equal parsed checksum " + meterChecksum);
            return SyncStatus.INVALID_CHECKSUM;
        }

        return SyncStatus.SUCCESS;
    }

    /**
     * The serial number is the text between "(z1" and the next ")", so "(z1AB12)" gives "AB12";
     * initializeMeterSync(true) is called only after serialNumber has been stored.
     */
    private SyncStatus parseSerialNumber(String data) {
        String packetStartChar = "";
        switch (mMeterType) {
            case TRUE_METRIX_AIR:
            case TRUE_METRIX:
                packetStartChar = SERIAL_PACKET_START_CHARACTERS;
                break;
            default:
                SyncDevice.logger.e(Logging.Tags.METER, "Meter type is invalid: " + mMeterType);
                break;
        }

        if (!data.contains(packetStartChar)) {
            SyncDevice.logger.w(Logging.Tags.METER, "Invalid serial number packet.");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }

        int serialStartIndex = data.indexOf(SERIAL_PACKET_START_CHARACTERS) + 3;
        int serialEndIndex = data.indexOf(PACKET_END_CHARACTER, serialStartIndex);
        if (serialEndIndex == -1) {
            SyncDevice.logger.w(Logging.Tags.METER, "Invalid serial number packet.");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        serialNumber = data.substring(serialStartIndex, serialEndIndex);
        initializeMeterSync(true);
        SyncDevice.logger.d(Logging.Tags.METER, "Serial Number: " + serialNumber);
        return SyncStatus.SUCCESS;
    }

    private SyncStatus parseMeterTime(String data) {
        String packetStartChar = "";
        switch (mMeterType) {
            // TRUE_METRIX_AIR falls through to TRUE_METRIX, and both use the same prefix.
            case TRUE_METRIX_AIR:
                packetStartChar = TIME_PACKET_START_CHARACTERS;
            case TRUE_METRIX:
                packetStartChar = TIME_PACKET_START_CHARACTERS;
                break;
            default:
                SyncDevice.logger.e(Logging.Tags.METER, "Meter type is invalid: " + mMeterType);
                break;
        }

        if (!data.contains(packetStartChar)) {
            SyncDevice.logger.w(Logging.Tags.METER, "Invalid meter time packet.");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }

        // The field after "(t" holds seven two-digit numbers: second, minute, hour, day, month,
        // then the last two digits of the year and the century, combined as century * 100 + last
        // two.
        int dateStartIndex = data.indexOf(TIME_PACKET_START_CHARACTERS) + 2;
        int dateEndIndex = data.indexOf(PACKET_END_CHARACTER, dateStartIndex);
        if (dateEndIndex == -1) {
            SyncDevice.logger.w(Logging.Tags.METER, "Invalid meter time packet.");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }

        String dateField = data.substring(dateStartIndex, dateEndIndex);

        try {
            Integer second = Integer.parseInt(dateField.substring(0, 2));
            Integer minute = Integer.parseInt(dateField.substring(2, 4));
            Integer hour = Integer.parseInt(dateField.substring(4, 6));
            Integer day = Integer.parseInt(dateField.substring(6, 8));
            Integer month = Integer.parseInt(dateField.substring(8, 10));
            Integer year = Integer.parseInt(dateField.substring(10, 12));
            Integer year2 = Integer.parseInt(dateField.substring(12, 14));

            int dstOffsetGMT;
            Calendar c = Calendar.getInstance();
            // The time is shifted by the default zone's current total offset, in whole minutes.
            // Calendar's default leniency carries overflowing fields into the next unit, and
            // set() keeps the current milliseconds.
            long dstOffset = c.getTimeZone().getOffset(c.getTimeInMillis());
            dstOffsetGMT = (int) TimeUnit.MINUTES.convert(dstOffset, TimeUnit.MILLISECONDS);

            // Calendar months are zero-based, hence month - 1. Example: a total zone offset of one
            // hour is 60 minutes, so minute 45 becomes 105, which lands on minute 45 of the next
            // hour.
            c.set(year2 * 100 + year, month - 1, day, hour, minute + dstOffsetGMT, second);
            meterDateGMT = c.getTime();
        } catch (Exception ex) {
            SyncDevice.logger.e(Logging.Tags.METER, "Unable to parse meter time.");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }

        return SyncStatus.SUCCESS;
    }

    /**
     * The detected type is stored even when it does not match the configured syncDeviceType, which
     * gives WRONG_METER; a reply that matches neither model gives CORRUPT_DATA_STREAM.
     */
    private SyncStatus parseMeterType(String data) {
        if (data.contains(TRUE_METRIX_AIR_TYPE_RESPONSE)) {
            mMeterType = NiproMeterType.TRUE_METRIX_AIR;
            SyncDevice.logger.d(Logging.Tags.METER, "Detected NIPRO True Metrix Air meter type.");
            if (syncDeviceType != SyncDeviceType.NIPRO_TRUE_METRIX_AIR_DOCKING) {
                return SyncStatus.WRONG_METER;
            }
            return SyncStatus.SUCCESS;
        } else if (data.contains(TRUE_METRIX_TYPE_RESPONSE)) {
            mMeterType = NiproMeterType.TRUE_METRIX;
            SyncDevice.logger.d(Logging.Tags.METER, "Detected NIPRO True Metrix meter type.");
            if (syncDeviceType != SyncDeviceType.NIPRO_TRUE_METRIX_DOCKING) {
                return SyncStatus.WRONG_METER;
            }
            return SyncStatus.SUCCESS;
        } else {
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
    }

    /**
     * A reading line is "(zg", a length digit that must be 5, twelve hex digits forming six bytes,
     * ")" and a checksum; the checksum is verified before any field is read.
     */
    private SyncStatus parseReadingPacket(String data, GKReading reading) {
        if (data.indexOf(READING_PACKET_START_CHARACTERS) == -1) {
            SyncDevice.logger.e(Logging.Tags.METER, "Invalid packet. '" + data + "'");
            return SyncStatus.CORRUPT_DATA_STREAM;
        } else {
            SyncDevice.logger.d(Logging.Tags.METER, "Parsing reading data.");
            if (!checkPacketChecksum(data)) {
                SyncDevice.logger.e(Logging.Tags.METER, "Invalid packet checksum. '" + data + "'");
                return SyncStatus.INVALID_CHECKSUM;
            } else {

                int idx = 3;

                int len;
                String tmp = data.substring(idx, idx + 1);
                try {
                    len = Integer.parseInt(tmp, 10);
                } catch (NumberFormatException ex) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse length of reading data [" + tmp + "].", ex);
                    return SyncStatus.CORRUPT_DATA_STREAM;
                }

                if (len != 5) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Parsed invalid data length: " + len);
                    return SyncStatus.CORRUPT_DATA_STREAM;
                }

                int[] bytes = new int[NIPRO_DATA_LENGTH];

                idx = 4;
                for (int i = 0; i < bytes.length; i++) {
                    int j = idx + (2 * i);
                    tmp = data.substring(j, j + 2);
                    try {
                        bytes[i] = Integer.parseInt(tmp, 16);
                    } catch (NumberFormatException ex) {
                        SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan hex byte from reading data [" + tmp + "].", ex);
                        return SyncStatus.CORRUPT_DATA_STREAM;
                    }
                }

                // The high nibble of byte 0 is the month and must be 1 to 12.
                int tmpMonth = bytes[0] >> 4;
                int year;
                int month;
                int day;
                int hour;
                int minute;
                int mgdlValue;
                int internalValue;
                Date readingDate;
                if (tmpMonth < 1 || tmpMonth > 12) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Invalid month value [" + tmpMonth + "].");
                    return SyncStatus.CORRUPT_DATA_STREAM;
                } else {
                    year = ((bytes[0] & 0xF) << 8) + bytes[1];
                    day = (bytes[2] << 4) + (bytes[3] >> 4);
                    month = tmpMonth;

                    // "%04d %02d%04d" lines up with the pattern "HHmm MMddyy": the value from byte
                    // 2 and the high nibble of byte 3 becomes hour and minute, and the 12-bit
                    // value from byte 0's low nibble and byte 1 becomes day and two-digit year.
                    // For example, byte 2 of 0x5F with nibble 0xA gives 1530, read as 15:30;
                    // two-digit years resolve relative to when the format was created.
                    String dateString = String.format(Locale.US, "%04d %02d%04d", day, month, year);

                    try {
                        readingDate = mDateFormatGMT.parse(dateString);
                    } catch (ParseException ex) {
                        SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse date [" + dateString + "].");
                        return SyncStatus.CORRUPT_DATA_STREAM;
                    }

                    // Bit 3 of byte 3 changes only the log text, not the stored reading.
                    int maskedFlagByte = bytes[3] & 0x8;

                    if (maskedFlagByte != 0) {
                        if (mMeterType == NiproMeterType.TRUE_METRIX_AIR) {
                            SyncDevice.logger.d(Logging.Tags.METER, "Parsed a morning average reading.");
                        } else {
                            SyncDevice.logger.d(Logging.Tags.METER, "Parsed an alternate site reading.");
                        }
                    }

                    // An 11-bit value, the low three bits of byte 3 above byte 4: low bits 2 with
                    // byte 4 of 0x58 give 512 + 88 = 600, which is still converted, while 601
                    // would become HI.
                    mgdlValue = ((bytes[3] & 0x7) << 8) + bytes[4];

                    if (mgdlValue > NIPRO_HI_READING_VALUE) {
                        internalValue = GKReading.BG_VALUE_HI;
                    } else if (mgdlValue < NIPRO_LO_READING_VALUE) {
                        internalValue = GKReading.BG_VALUE_LO;
                    } else {
                        internalValue = ConversionUtil.mgdlToInternal(mgdlValue);
                    }

                    reading.bg = internalValue;
                    reading.timestampGMT = readingDate;

                    // Tag byte values 0 to 2 are kept as meal tags and 3 to 6 become 0; 0x80 marks
                    // a control reading and leaves the meal tag untouched. Any other value rejects
                    // the line, even though bg and the timestamp have already been written to
                    // reading.
                    switch (bytes[5]) {
                        case 0x00:
                            reading.meterMealTag = 0;
                            break;
                        case 0x01:
                            reading.meterMealTag = 1;
                            break;
                        case 0x02:
                            reading.meterMealTag = 2;
                            break;
                        case 0x03:
                        case 0x04:
                        case 0x05:
                        case 0x06:
                            reading.meterMealTag = 0;
                            break;
                        case 0x80:
                            reading.setControlled();
                            break;
                        default:
                            // invalid reading tag
                            SyncDevice.logger.e(Logging.Tags.METER, "Invalid packet meal tag. '" + data + "'");
                            return SyncStatus.CORRUPT_DATA_STREAM;
                    }

                    if (SyncDevice.logger.isLoggable(Logging.Tags.METER, 3)) {
                        SyncDevice.logger.d(Logging.Tags.METER, "Reading: " + DateUtil.formatDateGMT(readingDate) + ", " + ConversionUtil.internalToMgdl(internalValue) + " mg/dL, Control " + reading.isControlled() + " RAW:'" + data + "'");
                    }
                    return SyncStatus.SUCCESS;
                }
            }
        }
    }

    /**
     * Reports BAD_STATE through the base error path; mCurrentCommand is left as it is.
     */
    private void abortSync() {
        super.error(SyncDeviceError.BAD_STATE);
    }

    /**
     * Test hook: the first argument becomes the current step, which onSyncStart keeps in test
     * runs; an argument that is not a NiproCommand throws ClassCastException.
     */
    @Override
    public void setMockedState(Object... params) {
        mCurrentCommand = (NiproCommand) params[0];
    }
}
