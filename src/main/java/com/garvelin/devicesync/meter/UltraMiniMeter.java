/*
 * Drives a meter sync over a microcontroller serial link as a state machine. onSyncStart sends the
 * first request, and each complete reply frame taken from onBytesReceived is handled according to
 * parsingState, which sends the next request and advances the state. The sequence reads the unit
 * setting, reads the meter clock, optionally writes it, reads the serial number and the reading
 * count, then requests readings one index at a time into meterReadings. Incoming bytes collect in
 * mBuffer until consumeCommand can take a whole frame, sized by its length byte. The
 * expectedReceive and send fields are recomputed from each received frame and stamped on the next
 * outgoing one. Parse errors, incomplete messages and timeouts resend the current state's request
 * up to a retry limit.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.util.ArrayUtility;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;

import org.apache.http.util.ByteArrayBuffer;

/**
 * The AutoSetMeterTimeDevice methods at the end store two inputs used mid-sync: mAutoSetTime
 * decides whether the clock is written after it is read, and mNewMeterDateGmt holds the time that
 * gets written.
 */
public class UltraMiniMeter extends Meter implements Meter.AutoSetMeterTimeDevice {

    /**
     * Port settings passed unchanged into MeterPortConfig by createCommunicationParameters for the
     * microcontroller transport.
     */
    private static final long BAUD_RATE = 9600;
    private static final int PORT_CONFIGURATION_FLAGS = 0x00;

    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 22;
    private static final int SLEEP_TIMEOUT = 60;

    /**
     * Handed to the base constructor as its timeout value.
     */
    private static final int ULTRAMINI_TIMEOUT = 1000;
    /**
     * numRetries is incremented before this check, so one request is resent at most five times
     * before resetStateAndResendMessage gives up.
     */
    private static final int MAX_RETRIES = 6;
    /**
     * Copied into the inherited maxReadings by initializeVariables.
     */
    private static final int MAX_READINGS = 500;
    /**
     * Reserved raw glucose values that are stored as the HI and LO markers instead of being
     * converted as mg/dL.
     */
    private static final int ULTRA_MINI_GLUCOSEVALUE_LOW = 0xfffe;
    private static final int ULTRA_MINI_GLUCOSEVALUE_HIGH = 0xffff;

    /**
     * Fixed frame bodies sent by the state handlers; the write-clock body is completed at send
     * time by appending the current timestamp.
     */
    private static final byte[] COMMAND_BODY_REQUEST_UNIT_SETTINGS = {0x05, 0x09, 0x02, 0x09, 0x00, 0x00, 0x00,
            0x00};

    private static final byte[] COMMAND_BODY_REQUEST_RTC = {0x05, 0x20, 0x02, 0x00, 0x00, 0x00, 0x00};

    private static final byte[] COMMAND_BODY_WRITE_RTC = {0x05, 0x20, 0x01};

    private static final byte[] COMMAND_BODY_REQUEST_SERIAL_NUMBER = {0x05, 0x0B, 0x02, 0x00, 0x00, 0x00,
            0x00, (byte) 0x84, 0x6A, (byte) 0xE8, 0x73, 0x00};

    private static final byte[] COMMAND_BODY_REQUEST_READING_COUNT = {0x05, 0x1F, (byte) 0xF5, 0x01};

    /**
     * A normal sync moves NONE, REQUEST_UNITS, REQUEST_RTC, optionally WRITE_RTC,
     * REQUEST_SERIAL_NUMBER, REQUEST_READING_COUNT, REQUEST_READING, DONE; ERROR can be entered
     * from any active state. In NONE, DONE and ERROR, incoming data and sync errors are ignored.
     */
    private enum ParsingState {
        NONE, REQUEST_UNITS, REQUEST_RTC, WRITE_RTC, REQUEST_SERIAL_NUMBER, REQUEST_READING_COUNT, REQUEST_READING, DONE, ERROR
    }

    /**
     * Accumulates received bytes until complete frames can be taken out, so a frame split across
     * several onBytesReceived calls is reassembled here.
     */
    private ByteArrayBuffer mBuffer;

    private ParsingState parsingState;

    /**
     * readingCount is the total reported by the meter; currentMeterIndex is the zero-based index
     * of the next reading to request, and so also the number of readings stored so far.
     */
    private int readingCount;
    private int currentMeterIndex;

    /*
     * Value (0 or 1) of the expected-receive flag set on outgoing commands.
     */
    private int expectedReceive;
    /*
     * Value (0 or 1) of the send flag set on outgoing commands.
     */
    private int send;
    /**
     * Offset in mBuffer where the next unconsumed frame starts; reset to zero whenever the buffer
     * is cleared.
     */
    private int bufferIndex;

    /**
     * Consecutive resends of the current request; cleared each time a complete frame is consumed.
     */
    private int numRetries;

    /**
     * Field setup runs after the base constructor, so the values initializeVariables gives
     * meterReadings and maxReadings replace whatever the base constructor left.
     */
    public UltraMiniMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws
            MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, ULTRAMINI_TIMEOUT, syncDeviceType);
        initializeVariables();
    }

    /**
     * Reads an unsigned little-endian value at data offset 2 as seconds and scales it to
     * milliseconds; a raw 1,500,000,000 becomes 1,500,000,000,000 ms for a Date.
     */
    private long calculateTimestamp(UltraMiniCommand command) {
        return SignalUtility.parseUIntLittleEndian(command.getData(), 2) * 1000;
    }

    /*
     * Checks that the packet is arriving in the correct order.
     */
    private boolean checkPacketOrdering(UltraMiniCommand result) {
        // A data frame must not carry the acknowledge flag, and its send flag must differ from the
        // expectedReceive value the previous frame produced; on failure error() has already set
        // ERROR and sent a disconnect, so the caller just stops.
        if (result.getAcknowledge()) {
            error(SyncDeviceError.PARSE, "Incorrect ack state");
            return false;
        }
        boolean s = result.getSend();
        if (s == (1 == expectedReceive)) {
            error(SyncDeviceError.PARSE, "Incorrect S state");
            return false;
        }
        return true;
    }

    private byte[] constructWriteRtcCommand() {
        // Records the time being written through setNewMeterDate, so mNewMeterDateGmt matches the
        // bytes sent; a resend in WRITE_RTC calls this again and writes a fresh time.
        setNewMeterDate(DateUtil.getNowGMT());
        byte[] timestamp = SignalUtility.intToUIntLittleEndian(mNewMeterDateGmt.getTime() / 1000);
        return ArrayUtility.concat(COMMAND_BODY_WRITE_RTC, timestamp);
    }

    /**
     * Tries to parse a command out of the current buffer starting at the
     * current index. If the buffer holds the whole command, it is consumed and
     * the index is incremented by the command length.
     *
     * @return the command consumed, or null if not enough data has been
     * received yet.
     */
    private UltraMiniCommand consumeCommand() throws IllegalArgumentException {
        UltraMiniCommand result = null;
        // The frame length sits in the second byte, so at least two unconsumed bytes are needed
        // before the length can be read.
        if (mBuffer.length() > bufferIndex + 1) {
            int commandLength = mBuffer.byteAt(bufferIndex + 1);

            // With 10 buffered bytes, bufferIndex 0 and a length byte of 8, one 8-byte frame is
            // returned and bufferIndex becomes 8, leaving two bytes for the next call.
            if (mBuffer.length() >= bufferIndex + commandLength) {
                if (SyncDevice.logger.isLoggable(Logging.Tags.NONE, 2)) {
                    SyncDevice.logger.v(Logging.Tags.NONE, "Consuming command ["
                            + mBuffer.length() + "] index " + bufferIndex);
                }
                result = new UltraMiniCommand(mBuffer.toByteArray(), bufferIndex, commandLength);
                bufferIndex += commandLength;
            }
        }
        // Clearing only when every byte has been consumed keeps a partial frame at its offset for
        // the next onBytesReceived call.
        if (mBuffer.length() == bufferIndex) {
            mBuffer.clear();
            bufferIndex = 0;
        }
        return result;
    }

    private void error(SyncDeviceError error, String description) {
        // Logs, moves to ERROR so later data is ignored, sends the disconnect frame, then reports
        // the error through the base class.
        SyncDevice.logger.e(Logging.Tags.METER, description);
        parsingState = ParsingState.ERROR;
        outputDisconnect();
        error(error);
    }

    private void finishedSync() {
        // DONE is set first so bytes still arriving after the disconnect are ignored by
        // onBytesReceived.
        parsingState = ParsingState.DONE;
        outputDisconnect();
        complete();
    }

    private UltraMiniCommand getCommandToSend(byte[] body) {
        // Stamps the current expectedReceive and send flags on the frame; a null body leaves the
        // data unset, as used for acknowledge and disconnect frames.
        UltraMiniCommand cmd = new UltraMiniCommand();
        cmd.setExpectedReceive((1 == expectedReceive));
        cmd.setSend((1 == send));
        if (body != null) {
            cmd.setData(body);
        }
        return cmd;
    }

    private String getSerialNumber(UltraMiniCommand result) {
        byte[] serialBytes = result.getData();
        // Drops the first two data bytes: a 12-byte payload yields a 10-byte serial, and a payload
        // of two bytes or fewer gives an empty string. The bytes are decoded with the platform
        // default charset.
        if (serialBytes.length > 2) {
            serialBytes = Arrays.copyOfRange(serialBytes, 2,
                    serialBytes.length);
        } else {
            serialBytes = new byte[0];
        }
        return new String(serialBytes);
    }

    private void initializeVariables() {
        // Fifty is only a starting capacity; ByteArrayBuffer grows as data is appended.
        mBuffer = new ByteArrayBuffer(50);
        parsingState = ParsingState.NONE;
        expectedReceive = 0;
        numRetries = 0;
        send = 0;
        currentMeterIndex = 0;
        meterReadings = new LinkedList<GKReading>();
        bufferIndex = 0;
        maxReadings = MAX_READINGS;
    }

    private void outputAcknowledgeAndRequestReading(int idx) {
        // Splits the index into low and high bytes, so only its lower 16 bits are sent; index 300
        // gives low 0x2C and high 0x01.
        byte l = (byte) (idx & 0xff);
        byte h = (byte) ((idx & 0xff00) >> 8);
        outputAcknowledgeAndRequestWithBody(new byte[]{(byte) 0x05, (byte) 0x1F,
                l, h});
    }

    private void outputAcknowledgeAndRequestWithBody(byte[] body) {
        // The acknowledge frame and the request frame go out in one output call; both carry the
        // same flags because send is only reset afterwards.
        ByteArrayBuffer buffer = new ByteArrayBuffer(0);
        UltraMiniCommand cmd = getCommandToSend(null);
        cmd.setAcknowledge();
        byte[] acknwledgeCmd = cmd.getRawCommand();
        buffer.append(acknwledgeCmd, 0, acknwledgeCmd.length);
        cmd = getCommandToSend(body);
        byte[] bodyCmd = cmd.getRawCommand();
        buffer.append(bodyCmd, 0, bodyCmd.length);
        output(buffer.toByteArray());
        // Resetting send after each output means the next frame goes out with send 0 unless a
        // received frame sets it again.
        send = 0;
    }

    private void outputCommandWithBody(byte[] body) {
        output(getCommandToSend(body).getRawCommand());
        send = 0;
    }

    private void outputCorrectCommandForState() {
        // Resends the request for the current state during retries; REQUEST_UNITS goes without an
        // acknowledge because onSyncStart sends it with none, and WRITE_RTC rebuilds its body with
        // a fresh time.
        switch (parsingState) {
            case REQUEST_UNITS:
                outputCommandWithBody(COMMAND_BODY_REQUEST_UNIT_SETTINGS);
                break;
            case REQUEST_RTC:
                outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_RTC);
                break;
            case WRITE_RTC:
                outputAcknowledgeAndRequestWithBody(constructWriteRtcCommand());
                break;
            case REQUEST_SERIAL_NUMBER:
                outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_SERIAL_NUMBER);
                break;
            case REQUEST_READING_COUNT:
                outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_READING_COUNT);
                break;
            case REQUEST_READING:
                outputAcknowledgeAndRequestReading(currentMeterIndex);
                break;
            case DONE:
            case ERROR:
            case NONE:
                break;
        }
    }

    private void outputDisconnect() {
        // The disconnect frame carries both the acknowledge and disconnect flags, plus the current
        // expectedReceive and send values.
        UltraMiniCommand cmd = getCommandToSend(null);
        cmd.setAcknowledge();
        cmd.setDisconnected();
        SyncDevice.logger.d(Logging.Tags.COMM_SEND, "Sending disconnect command");
        output(cmd.getRawCommand());
        send = 0;
    }

    /**
     * Parses the meter clock, then either writes the RTC or requests the serial number.
     */
    private void parseRTCAndWriteRTCOrRequestSerialNumber(UltraMiniCommand result) {
        long meterDate;
        try {
            // If the clock bytes cannot be parsed, the local current time from DateUtil is used as
            // the meter time so the sync can continue.
            meterDate = calculateTimestamp(result);
        } catch (Exception e) {
            SyncDevice.logger.e(Logging.Tags.METER, "RTC parsing exception. Assume RTC is current clock.");
            meterDate = DateUtil.getNowLocal().getTime();
        }
        // A raw clock of zero gives under 1000 ms; nothing is sent and the state stays
        // REQUEST_RTC, so progress depends on further data or a sync error that triggers a resend.
        if (meterDate < 1000) {
            SyncDevice.logger.d(Logging.Tags.METER, "Skipping zero timestamp");
            return;
        }
        meterDateGMT = new Date(meterDate);

        // With auto-set on, the next frame writes the clock and WRITE_RTC waits for its reply
        // before the serial number is requested; otherwise the serial number request is sent at
        // once.
        if (mAutoSetTime) {
            parsingState = ParsingState.WRITE_RTC;
            SyncDevice.logger.i(Logging.Tags.METER, "Writing RTC");
            outputAcknowledgeAndRequestWithBody(constructWriteRtcCommand());
        } else {
            // Skip writing the RTC and request the serial number
            parsingState = ParsingState.REQUEST_SERIAL_NUMBER;
            SyncDevice.logger.i(Logging.Tags.METER, "Requesting serial number");
            outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_SERIAL_NUMBER);
        }
    }

    private void parseReadingAndRequestNextReading(UltraMiniCommand result) {
        GKReading reading = new GKReading();
        // The glucose value is read from data offset 6 and the timestamp from offset 2 of the same
        // frame.
        int bg = (int) SignalUtility.parseUIntLittleEndian(result.getData(), 6);
        if (bg == ULTRA_MINI_GLUCOSEVALUE_HIGH) {
            reading.bg = GKReading.BG_VALUE_HI;
        } else if (bg == ULTRA_MINI_GLUCOSEVALUE_LOW) {
            reading.bg = GKReading.BG_VALUE_LO;
        } else {
            reading.bg = ConversionUtil.mgdlToInternal(bg);
        }
        reading.timestampGMT = new Date(calculateTimestamp(result));
        reading.meterMealTag = 0;
        reading.userMealTag = 0;
        // A reading that checkFinishedSync accepts ends the sync without being stored, and no
        // further readings are requested.
        if (checkFinishedSync(reading)) {
            finishedSync();
            return;
        }
        meterReadings.add(reading);

        // The index is advanced before progress is reported, so the first stored reading reports 1
        // of readingCount.
        progressChanged(++currentMeterIndex, readingCount);

        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, 2)) {
            SyncDevice.logger.v(Logging.Tags.METER, "Reading: glucose=" + bg + ", time="
                    + DateUtil.formatDateGMT(reading.timestampGMT));
        }
        // With readingCount 3, indexes 0, 1 and 2 are requested; after the third reading
        // currentMeterIndex is 3 and the sync finishes instead of asking for index 3.
        if (currentMeterIndex == readingCount) {
            finishedSync();
        } else {
            outputAcknowledgeAndRequestReading(currentMeterIndex);
        }
    }

    private void parseReadingCountAndRequestFirstReading(UltraMiniCommand data) {
        // The count is an unsigned little-endian value at data offset 2; zero finishes the sync
        // without requesting any reading.
        readingCount = SignalUtility.parseUShortLittleEndian(data.getData(), 2);
        progressChanged(0, readingCount);
        SyncDevice.logger.d(Logging.Tags.NONE, "Reading count: " + readingCount);

        if (readingCount <= 0) {
            finishedSync();
        } else {
            parsingState = ParsingState.REQUEST_READING;
            // currentMeterIndex is still 0 from initializeVariables, so the first request is for
            // index 0.
            outputAcknowledgeAndRequestReading(currentMeterIndex);
        }
    }

    private void parseRtcAckAndRequestSerialNumber(UltraMiniCommand result) {
        // The frame's contents are not inspected; any data reply in WRITE_RTC is taken as
        // confirmation of the clock write.
        parsingState = ParsingState.REQUEST_SERIAL_NUMBER;
        SyncDevice.logger.i(Logging.Tags.METER, "Requesting serial number");
        outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_SERIAL_NUMBER);
    }

    private void parseSerialNumberAndRequestReadingCount(UltraMiniCommand data) {
        serialNumber = getSerialNumber(data);
        // Runs once serialNumber has been set from the reply.
        initializeMeterSync(false);
        SyncDevice.logger.d(Logging.Tags.NONE, "Meter serial number: " + serialNumber);
        parsingState = ParsingState.REQUEST_READING_COUNT;
        SyncDevice.logger.i(Logging.Tags.METER, "Requesting reading count");
        outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_READING_COUNT);
    }

    private void parseUnitsAndRequestRTC(UltraMiniCommand result) {
        BloodGlucoseUnits units = null;
        // Data byte 2 selects the unit: 0 is mg/dL, 1 is mmol/L, and any other value ends the sync
        // with a parse error.
        int type = SignalUtility.parseUByte(result.getData(), 2);
        if (type == 0) {
            units = BloodGlucoseUnits.MGDL;
        } else if (type == 1) {
            units = BloodGlucoseUnits.MMOL;
        } else {
            error(SyncDeviceError.PARSE, "Error parsing meter units");
            return;
        }
        SyncDevice.logger.d(Logging.Tags.NONE, "Meter units: " + units);
        // A unit rejected by checkUnits stops the sync before the clock or any reading is
        // requested.
        if (!checkUnits(units)) {
            error(SyncDeviceError.INCOMPATIBLE_UNITS, "Incompatible units.");
        } else {
            parsingState = ParsingState.REQUEST_RTC;
            SyncDevice.logger.i(Logging.Tags.METER, "Requesting real time clock");
            outputAcknowledgeAndRequestWithBody(COMMAND_BODY_REQUEST_RTC);
        }
    }

    private boolean resetStateAndResendMessage() {
        boolean handled = true;
        // For one request, the first five failures each resend it, and the sixth returns false.
        numRetries++;
        if (numRetries < MAX_RETRIES) {
            // Dropping buffered bytes discards any partial or bad frame, so the reply to the
            // resent request is parsed from offset zero.
            mBuffer.clear();
            bufferIndex = 0;
            outputCorrectCommandForState();
        } else {
            handled = false;
            SyncDevice.logger.e(Logging.Tags.NONE, "MAX_RETRIES reached for message.");
            // This path only sets ERROR; no disconnect is sent here, and handling the false result
            // is left to the caller.
            parsingState = ParsingState.ERROR;
        }
        return handled;
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        CommunicationParameters communicationParameters;
        switch (transportType) {
            case MICROCONTROLLER:
                MeterPortConfig portConfig = new MeterPortConfig(BAUD_RATE,
                        PORT_CONFIGURATION_FLAGS, RECEIVE_FORWARDING_TIMEOUT,
                        RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
                communicationParameters = new MicrocontrollerCommunicationParameters(portConfig);
                break;
            default:
                throw new TransportNotSupportedException();
        }
        return communicationParameters;
    }

    @Override
    public void onBytesReceived(byte[] data) {
        // Locks on this object, the same lock onSyncError holds, so received bytes, sync errors
        // and cancellation do not interleave with the parser state.
        synchronized (this) {
            // Bytes outside an active sync are dropped without being buffered.
            if (parsingState == ParsingState.NONE
                    || parsingState == ParsingState.ERROR || parsingState == ParsingState.DONE) {
                SyncDevice.logger.d(Logging.Tags.METER, "Ignoring data in parse state " + parsingState);
                return;
            }
            super.onBytesReceived(data);
            // New bytes are appended after any partial frame left from earlier calls.
            mBuffer.append(data, 0, data.length);
            UltraMiniCommand result = null;

            try {
                try {
                    // If the first frame cannot be built, the error is routed through onSyncError;
                    // when that resends, result stays null and the loop is skipped.
                    result = consumeCommand();
                } catch (IllegalArgumentException e) {
                    SyncDevice.logger.d(Logging.Tags.METER, "Error consuming command: " + e.toString());
                    boolean handled = onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                    if (!handled) {
                        error(SyncDeviceError.PARSE);
                        return;
                    }
                }


                // Processes every complete frame now in the buffer, since one delivery may hold an
                // acknowledge followed by a data reply.
                while (null != result) {
                    // Any complete frame counts as progress and clears the retry count.
                    numRetries = 0;
                    if (SyncDevice.logger.isLoggable(Logging.Tags.COMM_RECEIVE, 2)) {
                        if (result.getAcknowledge()) {
                            SyncDevice.logger.v(Logging.Tags.COMM_RECEIVE, "Received ACK");
                        } else {
                            SyncDevice.logger.v(Logging.Tags.COMM_RECEIVE, "Received data packet");
                        }
                    }
                    // The ordering check applies only to frames with data; break leaves the loop
                    // after checkPacketOrdering has already moved to ERROR.
                    if (result.getData().length > 0) {
                        if (!checkPacketOrdering(result)) {
                            SyncDevice.logger.w(Logging.Tags.NONE, "State check failed - parsing failed.");
                            break;
                        }
                    }
                    // The received send flag sets the flags for the next outgoing frame: a set
                    // flag gives expectedReceive 0 and send 0, a clear one gives 1 and 1.
                    if (result.getSend()) {
                        expectedReceive = 0;
                        send = 0;
                    } else {
                        expectedReceive = 1;
                        send = 1;
                    }
                    // Acknowledge frames don't advance the state; send is forced to 1 and the next
                    // frame, if any, is taken before looping.
                    if (result.getAcknowledge()) {
                        send = 1;
                        try {
                            result = consumeCommand();
                        } catch (IllegalArgumentException e) {
                            SyncDevice.logger.d(Logging.Tags.METER, "Error consuming command: " + e.toString());
                            boolean handled = onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                            if (!handled) {
                                error(SyncDeviceError.PARSE);
                                break;
                            }
                        }
                        continue;
                    }
                    // Each handler parses the reply for the current state, sends the next request
                    // and advances parsingState.
                    switch (parsingState) {
                        case REQUEST_UNITS:
                            parseUnitsAndRequestRTC(result);
                            break;
                        case REQUEST_RTC:
                            parseRTCAndWriteRTCOrRequestSerialNumber(result);
                            break;
                        case WRITE_RTC:
                            parseRtcAckAndRequestSerialNumber(result);
                            break;
                        case REQUEST_SERIAL_NUMBER:
                            parseSerialNumberAndRequestReadingCount(result);
                            break;
                        case REQUEST_READING_COUNT:
                            parseReadingCountAndRequestFirstReading(result);
                            break;
                        case REQUEST_READING:
                            parseReadingAndRequestNextReading(result);
                            break;
                        // A handler can have moved the state to DONE or ERROR; a further frame in
                        // the same buffer then reaches here, and the outer catch turns the
                        // exception into a parse error.
                        case DONE:
                        case ERROR:
                        case NONE:
                            throw new Exception("Invalid state");
                    }
                    // Takes the next frame; null ends the loop until more bytes arrive.
                    try {
                        result = consumeCommand();
                    } catch (IllegalArgumentException e) {
                        SyncDevice.logger.d(Logging.Tags.METER, "Error consuming command: " + e.toString());
                        boolean handled = onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                        if (!handled) {
                            error(SyncDeviceError.PARSE);
                            return;
                        }
                    }
                }
            } catch (Exception e) {
                error(SyncDeviceError.PARSE, "COMMAND FAILED", e);
            }
        }
    }

    @Override
    public void onSyncCancelled(boolean userInitiated) {
        // The disconnect is sent under the lock while the base cancellation runs outside it; DONE
        // is set last so later bytes are ignored.
        synchronized (this) {
            outputDisconnect();
        }
        super.onSyncCancelled(userInitiated);
        synchronized (this) {
            parsingState = ParsingState.DONE;
        }
    }

    /**
     * Returns whether the error was handled; outside an active sync it returns false without
     * acting.
     */
    @Override
    public synchronized boolean onSyncError(
            MeterSyncProtocol.SyncProtocolError syncError) {
        if (parsingState == ParsingState.NONE
                || parsingState == ParsingState.ERROR || parsingState == ParsingState.DONE) {
            SyncDevice.logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + parsingState);
            return false;
        }
        boolean handled = false;
        switch (syncError) {
            // Checksum errors are reported as handled without a resend or buffer reset.
            case CORRUPT_DATA:
                SyncDevice.logger.d(Logging.Tags.METER, "Corrupt data checksum at message: "
                        + currentMeterIndex);
                handled = true;
                break;
            case CORRUPT_HEADER:
                SyncDevice.logger.d(Logging.Tags.METER, "Corrupt header checksum at message: "
                        + currentMeterIndex);
                handled = true;
                break;
            // Parse errors, incomplete messages and timeouts resend the current request and return
            // false once the retry limit is reached.
            case METER_PARSE_ERROR:
                SyncDevice.logger.d(Logging.Tags.METER, "Meter parse error at message: "
                        + currentMeterIndex);
                handled = resetStateAndResendMessage();
                break;
            case INCOMPLETE_MESSAGE:
                SyncDevice.logger.d(Logging.Tags.METER, "Incomplete message at: "
                        + currentMeterIndex);
                handled = resetStateAndResendMessage();
                break;
            case TIMEOUT:
                SyncDevice.logger.d(Logging.Tags.METER, "Timeout at message: " + currentMeterIndex);
                handled = resetStateAndResendMessage();
                break;
            // Any other error is returned as unhandled.
            default:
                break;
        }
        return handled;
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();
        parsingState = ParsingState.REQUEST_UNITS;
        SyncDevice.logger.i(Logging.Tags.METER, "Requesting blood glucose units");
        outputCommandWithBody(COMMAND_BODY_REQUEST_UNIT_SETTINGS);
    }

    /**
     * Same as the two-argument error, but also logs the exception.
     */
    private void error(SyncDeviceError error, String description, Exception e) {
        SyncDevice.logger.e(Logging.Tags.METER, description, e);
        parsingState = ParsingState.ERROR;
        outputDisconnect();
        error(error);
    }

    @Override
    public void setAutoSetTimeFlag(boolean autoSetTime) {
        mAutoSetTime = autoSetTime;
    }

    @Override
    public void setNewMeterDate(Date newMeterDate) {
        mNewMeterDateGmt = newMeterDate;
    }
}
