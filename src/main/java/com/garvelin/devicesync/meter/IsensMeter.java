/*
 * Reads blood glucose records from a meter over a microcontroller serial link. A sync sends a
 * single echo byte; once the exact three-byte echo reply arrives, the serial number is requested.
 * After that, 8-byte records are read one at a time upward from address 0xe200. Every data byte
 * travels as a group of three: the read command, 0x10 plus the high nibble, and 0x20 plus the low
 * nibble. Incoming chunks pile up in buffer until a whole reply decodes, parsingState picks the
 * parser to run, and reaching DONE calls complete().
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.devicesync.R;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

public class IsensMeter extends Meter {

    private static final int ISENS_TIMEOUT = 5 * 1000;

    private static final String MODEL_CVP_STRING = "CVP";
    /**
     * Model byte (index 4 of the serial reply) that is accepted; the program version byte at index
     * 6 is added to 'A', so 0 gives 'A' and 2 gives 'C'.
     */
    private static final int MODEL_CVP = 0x11;
    private static final int PROGRAM_VERSION_OFFSET = 'A';

    /**
     * Address of the first record; each record is READING_LENGTH bytes, so the second is at
     * 0xe208.
     */
    private static final int READING_START = 0xe200;
    private static final int READING_LENGTH = 8;

    /**
     * Raw values above 20000 mark control solution; above 10000 mark post-meal, with 10000
     * subtracted before conversion.
     */
    private static final int CONTROL_OFFSET = 20000;
    private static final int POST_MEAL_OFFSET = 10000;
    /**
     * After any offset is removed, exactly 10 maps to LO and exactly 700 maps to HI.
     */
    private static final int ISENS_BG_LOW = 10;
    private static final int ISENS_BG_HIGH = 700;

    private static final long BAUD_RATE = 9600;
    private static final int SLEEP_TIMEOUT = 60;
    private static final int PORT_CONFIGURATION_FLAGS = 0;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 128;
    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;

    /**
     * Eight decoded bytes, so parseSerialNumber waits for 8 * 3 = 24 encoded bytes.
     */
    private static final int SN1_SERIAL_NUMBER_LENGTH = 8;

    /**
     * Command byte, four address nibbles and two length nibbles.
     */
    private static final int READ_COMMAND_LENGTH = 7;
    private static final byte READ_COMMAND = ((byte) 0x8B);
    private static final int SERIAL_NUMBER_ADDRESS = 0x1034;
    /**
     * Caps the number of records read and doubles as the progress maximum.
     */
    private static final int MAX_READING_COUNT = 500;
    private static final byte[] ISENS_ECHO = {((byte) 0x80)};
    /**
     * Compared against a whole received chunk, so the reply must arrive in one piece.
     */
    private static final byte[] ISENS_ECHO_RESPONSE = {((byte) 0x80), ((byte) 0x10), ((byte) 0x20)};

    private static final int BYTE_SET_SIZE = 3;
    /**
     * Encoded bytes of the reply in progress; emptied before each new request so decoding starts
     * on a group boundary.
     */
    private byte[] buffer;
    /**
     * Address of the next record to request; it advances only after a record is stored.
     */
    private int currentMemoryAddress;
    private int readingIndex;
    private int serialNumberLength;
    private ParsingState parsingState;
    private enum ParsingState {
        ECHO,
        SERIAL_NUMBER,
        WAITING_FOR_DATA,
        READ_DATA,
        DONE,
        ERROR
    }

    /**
     * Position within one three-byte encoded group.
     */
    private enum ByteParseState {
        COMMAND,
        FIRST,
        SECOND
    }

    public IsensMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType)
            throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, ISENS_TIMEOUT, syncDeviceType);
        initializeVariables();
    }

    /**
     * Turns encoded groups back into bytes, e.g. 8B 11 2A gives 0x1A. It returns null if the
     * length is not a multiple of three or any byte breaks the pattern, and an empty array for
     * empty input.
     */
    private byte[] decodeSNReadResponse(byte[] bytes) {
        if (bytes.length % BYTE_SET_SIZE != 0) {
            return null;
        }
        ByteBuffer buffer = ByteBuffer.wrap(new byte[bytes.length / BYTE_SET_SIZE]);

        ByteParseState parseState = ByteParseState.COMMAND;
        byte convertedByte = 0;

        for (byte b : bytes) {
            switch (parseState) {
                case COMMAND:
                    if (b != READ_COMMAND) {
                        return null;
                    }
                    parseState = ByteParseState.FIRST;
                    convertedByte = 0;
                    break;
                case FIRST:
                    if ((b & 0xf0) != 0x10) {
                        return null;
                    }
                    // high nibble of the decoded byte
                    convertedByte = (byte) ((b & 0x0f));
                    parseState = ByteParseState.SECOND;
                    break;
                case SECOND:
                    if ((b & 0xf0) != 0x20) {
                        return null;
                    }
                    // Compound assignment narrows back to byte; the high nibble is at most 0xF, so
                    // the shift fits in 8 bits.
                    convertedByte <<= 4;
                    convertedByte |= ((b & 0x0f));
                    buffer.put(convertedByte);
                    parseState = ByteParseState.COMMAND;
                    break;
                default:
                    break;
            }
        }
        return buffer.array();
    }

    /**
     * Nibble-encodes the low 16 bits of address and the low 8 bits of length. Example: address
     * 0x1034, length 8 gives 8B 11 20 13 24 10 28. In each element & binds tighter than |, so the
     * tag bits are not masked away.
     */
    private byte[] encodeReadCommand(int address, int length) {
        ByteBuffer buffer = ByteBuffer.wrap(new byte[READ_COMMAND_LENGTH]);
        byte[] readCommandArray = {READ_COMMAND,
                ((byte) (0x10 | 0x0f & (address >> 12))),
                ((byte) (0x20 | 0x0f & (address >> 8))),
                ((byte) (0x10 | 0x0f & (address >> 4))),
                ((byte) (0x20 | 0x0f & address)),
                ((byte) (0x10 | 0x0f & (length >> 4))),
                ((byte) (0x20 | 0x0f & length))
        };
        buffer.put(readCommandArray);
        return buffer.array();
    }

    /**
     * Called from the constructor to set the starting parse state, empty buffers and a fresh
     * reading list.
     */
    private void initializeVariables() {
        parsingState = ParsingState.ECHO;
        buffer = new byte[0];
        serialNumberLength = SN1_SERIAL_NUMBER_LENGTH;
        currentMemoryAddress = 0;
        readingIndex = 0;
        meterReadings = new LinkedList<GKReading>();
        meterDateGMT = DateUtil.getNowGMT();
    }

    /**
     * Returns WAITING_FOR_DATA whenever the buffer does not yet decode to exactly 8 bytes, so the
     * caller keeps appending chunks until a full record is present.
     */
    private ParsingState parseReadings(byte[] bytes) {
        byte[] readingResponse = decodeSNReadResponse(bytes);
        if (readingResponse == null || readingResponse.length != READING_LENGTH) {
            return ParsingState.WAITING_FOR_DATA;
        }
        int year = readingResponse[0] & 0xff;
        int month = readingResponse[1] & 0xff;
        // A record whose year and month bytes are both 0xFF is treated as the end of stored
        // records.
        if (year == 255 && month == 255) {
            return ParsingState.DONE;
        }
        // Read without masking, so values must stay below 128 to come out non-negative.
        int day = readingResponse[2];
        int hour = readingResponse[3];
        int minute = readingResponse[4];
        int second = readingResponse[5];
        int ms = 0;

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(DateUtil.TIME_ZONE_GMT);
        // Year is stored as an offset from 2000 and month is 1-based: bytes 18 and 3 give March
        // 2018.
        cal.set(Calendar.YEAR, year + 2000);
        cal.set(Calendar.MONTH, month - 1);
        cal.set(Calendar.DAY_OF_MONTH, day);
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, ms);

        //this is to get rid of sign bit
        int bg = ((int) readingResponse[6] & 0xff) + ((int) readingResponse[7] << 8 & 0xff00);

        GKReading reading = new GKReading();
        // The value is little-endian; for example 0x9C, 0x27 gives 10140, which becomes post-meal
        // 140 mg/dL. Control readings get no bg value.
        if (bg > CONTROL_OFFSET) {
            reading.setControlled();
        } else {
            if (bg > POST_MEAL_OFFSET) {
                // post-meal tag
                reading.meterMealTag = 2;
                bg -= POST_MEAL_OFFSET;
            }
            if (bg == ISENS_BG_LOW) {
                reading.bg = GKReading.BG_VALUE_LO;
            } else if (bg == ISENS_BG_HIGH) {
                reading.bg = GKReading.BG_VALUE_HI;
            } else {
                reading.bg = ConversionUtil.mgdlToInternal(bg);
            }
        }

        reading.timestampGMT = cal.getTime();

        // Progress uses the index before the increment, so the first record reports 0 of 500.
        syncHandler.onProgressChanged(R.string.reading, readingIndex, MAX_READING_COUNT);
        readingIndex++;

        // The record that ends the sync, either because checkFinishedSync returns true or because
        // readingIndex reaches 500, is not added, so at most 499 are stored.
        if (!checkFinishedSync(reading) && readingIndex < MAX_READING_COUNT) {
            meterReadings.add(reading);
            currentMemoryAddress += READING_LENGTH;
            return ParsingState.READ_DATA;
        } else {
            return ParsingState.DONE;
        }
    }

    /**
     * Keeps returning SERIAL_NUMBER until the buffer holds exactly 24 bytes. If more arrive, the
     * equality never holds and parsing stays here.
     */
    private ParsingState parseSerialNumber(byte[] bytes) {
        if (bytes.length != serialNumberLength * BYTE_SET_SIZE) {
            return ParsingState.SERIAL_NUMBER;
        }
        byte[] serialNumberResponse = decodeSNReadResponse(bytes);
        if (serialNumberResponse == null) {
            return ParsingState.ERROR;
        }

        // Little-endian 16-bit serial from bytes 0 and 1; bytes 2 and 3 form the value printed as
        // hex. For example, 0x39 0x30, 0x12 0x00 and version byte 1 give "CVP12B12345".
        int serialNumber = (serialNumberResponse[0] & 0xff)
                | ((serialNumberResponse[1] & 0xff) << 8);
        int month = serialNumberResponse[2] & 0xff;
        int year = month | ((serialNumberResponse[3] & 0xff) << 8);
        int modelType = serialNumberResponse[4] & 0xff;
        if (modelType == MODEL_CVP) {
            this.serialNumber = MODEL_CVP_STRING + String.format("%02X%c%05d", year,
                    (serialNumberResponse[6] + PROGRAM_VERSION_OFFSET), serialNumber);
            initializeMeterSync(false);
            return ParsingState.READ_DATA;
        } else {
            logger.e(Logging.Tags.METER, "Error parsing serialNumber: Non CVP meters not supported.");
            return ParsingState.ERROR;
        }
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        // Only the microcontroller transport is accepted; the port settings above are packed for
        // it.
        if (transportType != TransportType.MICROCONTROLLER) {
            throw new TransportNotSupportedException();
        }

        MeterPortConfig portConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS,
                RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);

        return new MicrocontrollerCommunicationParameters(portConfig);
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
        super.onBytesReceived(bytes);
        if(parsingState == ParsingState.ECHO){
            //it's the echo,so move on
            if(Arrays.equals(bytes, ISENS_ECHO_RESPONSE)){
                parsingState = ParsingState.SERIAL_NUMBER;
                //empty buffer before reading the serial number
                buffer = new byte[0];
                output(encodeReadCommand(SERIAL_NUMBER_ADDRESS, serialNumberLength));
            }
            //we are waiting for echo
            return;
        }

        // Appends the new chunk to the pending bytes, because a reply may be split across several
        // callbacks.
        byte[] newBuffer = new byte[buffer.length + bytes.length];
        System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
        System.arraycopy(bytes, 0, newBuffer, buffer.length, bytes.length);
        buffer = newBuffer;
        switch (parsingState){
            case SERIAL_NUMBER:
                parsingState = parseSerialNumber(buffer);
                // Once the serial number is accepted, reading restarts at READING_START with an
                // empty buffer, and the state becomes WAITING_FOR_DATA until the record's reply is
                // complete.
                if(parsingState == ParsingState.READ_DATA){
                    buffer = new byte[0];
                    currentMemoryAddress = READING_START;
                    parsingState = ParsingState.WAITING_FOR_DATA;
                    output(encodeReadCommand(currentMemoryAddress, READING_LENGTH));
                }
                break;
            case READ_DATA:
            case WAITING_FOR_DATA:
                parsingState = parseReadings(buffer);
                // Each stored record triggers the request for the next address, so exactly one
                // request is outstanding at a time.
                if(parsingState == ParsingState.READ_DATA) {
                    buffer = new byte[0];
                    parsingState = ParsingState.WAITING_FOR_DATA;
                    output(encodeReadCommand(currentMemoryAddress, READING_LENGTH));
                }
                break;
            default:
                break;
        }
        // ERROR is only logged here; later chunks fall to the default case and send nothing
        // further.
        if(parsingState == ParsingState.ERROR){
            logger.d(Logging.Tags.METER, "Meter parse error");
        }
        if(parsingState == ParsingState.DONE){
            complete();
        }
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();

        // Resets the serial read length and sends the echo that starts the exchange handled in
        // onBytesReceived.
        serialNumberLength = SN1_SERIAL_NUMBER_LENGTH;
        output(ISENS_ECHO);
    }
}
