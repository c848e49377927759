/*
 * Drives a sync session with Freestyle meters over USB as a chain of request and response steps.
 * Each request method records the expected command, sets mParsingState and sends through
 * sendRequest. parseResponse, fed from onBytesReceived, checks the response code for that state
 * and triggers the next request. The InsuLinx chain runs Shazam serial number, version, stream
 * open, then ASCII date, time, units and records; the Neo chain starts at version and asks for the
 * ASCII serial number between time and units. ASCII answers are gathered until a terminating line
 * appears, then checksummed and parsed, and records become readings, insulin medications and food
 * entries before complete() is called; failures go through onSyncError, which resends the current
 * command until the retry limit.
 */
package com.garvelin.devicesync.meter;

import android.util.Log;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.meds.GKMedication;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.MedicationConstants.MedicationType;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.devicesync.mock.MockCommunicationParameters;
import com.garvelin.devicesync.mock.MockDevice;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ByteConvertible;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.Logging.Tags;
import com.garvelin.util.MockUtil;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

/**
 * The Freestyle meters support two protocols over their USB port. The first is a transport
 * protocol (Shazam), and the second an ASCII presentation protocol, which is used after
 * successfully opening the stream.
 */
public class FreestyleUsbMeter extends Meter {
    /**
     * Receive timeout handed to the Meter base constructor.
     */
    private static final int FREESTYLE_TIMEOUT = 5000;
    /**
     * Transfer timeout and send-trial count go to UsbStandardCommunicationParameters together with
     * the header below, outside test runs only.
     */
    private static final int FREESTYLE_USB_TRANSFER_TIMEOUT = 8000;
    private static final int FREESTYLE_USB_MAX_SEND_TRIALS = 3;
    /**
     * Passed as the header argument of UsbStandardCommunicationParameters; it holds no bytes.
     */
    private static final byte[] FREESTYLE_USB_HEADER = new byte[]{};

    /**
     * Terminating lines of an ASCII answer; hasTerminatingResponse compares each \r\n-separated
     * line to these exactly.
     */
    private static final String RESPONSE_OK = "CMD OK";
    private static final String RESPONSE_FAIL = "CMD FAIL!";
    /**
     * Any ASCII payload chunk containing this text ends the sync at once with complete(), whatever
     * ASCII command is in flight.
     */
    private static final String RESPONSE_LOG_EMPTY = "Log Empty";
    private static final String TOKEN_EOL = "\r\n";
    /**
     * Regex form of TOKEN_EOL for String.split; split drops trailing empty strings, so a buffer
     * ending in \r\n yields no empty last line.
     */
    public static final String TOKEN_EOL_REGEX = "\\r\\n";
    /**
     * Prefix of the checksum line; validateChecksum strips these five characters and compares the
     * rest to an eight-digit upper-case hex sum.
     */
    private static final String TOKEN_CHECKSUM = "CKSM:";

    /**
     * Cap on sends per request counted by mRetryAttempts: the first send is attempt 1, so at most
     * six sends occur before the state turns ERROR.
     */
    private static final int MAX_RETRIES = 6;
    /**
     * Fields of a record timestamp: month, day, year, hour and minute, matching the comma pattern
     * of METER_DATE_TIME_FORMAT.
     */
    private static final int NUM_METER_DATE_FORMAT_COMPONENTS = 5;

    /**
     * Packets starting with this byte are dropped by parseResponse before any state check.
     */
    private static final byte COMMAND_WINDOW = 0x22;
    /**
     * First byte of every framed ASCII command, and the response code expected in all ASCII
     * parsing states.
     */
    public static final byte COMMAND_STREAM = 0x60;

    private static final String TOKEN_COMMA = ",";

    /**
     * Unit codes in the answer to the units query.
     */
    private static final String UNITS_MMOL_L = "0";
    private static final String UNITS_MG_DL = "1";

    /**
     * Parses both the meter clock (date and time answers joined by a comma) and each record
     * timestamp, e.g. "03,14,21,09,30"; its time zone is set to GMT in initializeVariables before
     * any parse.
     */
    private final SimpleDateFormat METER_DATE_TIME_FORMAT = new SimpleDateFormat("MM,dd,yy,HH,mm",
            Locale.US);
    /**
     * Sends made for the current request; reset to 0 by sendRequest and raised by each
     * resetStateAndResendMessage call.
     */
    private int mRetryAttempts;
    /**
     * Raw date and time answers, kept until both are in so parseMeterDateTime can join them.
     */
    private String mMeterDateStr;
    private String mMeterTimeStr;
    private BloodGlucoseUnits mMeterUnits;
    private String mVersionString;
    /**
     * Accumulates ASCII payload chunks for the current request; replaced with a new builder on
     * every new request and on every resend after the first.
     */
    private StringBuilder mBuffer;
    /**
     * Current step of the sync; decides which response code is expected, which parser handles a
     * packet, and whether packets are parsed at all.
     */
    private ParsingState mParsingState;
    /**
     * Last Shazam and ASCII commands requested; resends and response-code checks read these, so
     * each request method sets its command before calling sendRequest.
     */
    private ShazamCommand mCurrentShazamCommand;
    private AsciiCommand mCurrentAsciiCommand;

    public FreestyleUsbMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType)
            throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, FREESTYLE_TIMEOUT, syncDeviceType);

        // Prepares empty result lists and the GMT date format so the object is usable before
        // onSyncStart, which repeats this.
        initializeVariables();
    }

// METHODS

    private int computeChecksum(String text) {
        // Sums the UTF-16 char values of the text; e.g. "AB\r\n" gives 65+66+13+10 = 154, which
        // validateChecksum formats as 0000009A.
        int checksum = 0;

        for (char c : text.toCharArray()) {
            checksum += c;
        }

        return checksum;
    }

    /**
     * Lets onSyncError retry first; only when it declines (retries used up, or an error with no
     * case there) is the error reported and the state set to DONE so later packets are ignored. In
     * NONE, ERROR or DONE onSyncError returns true, so nothing is reported.
     */
    private void handleError(MeterSyncProtocol.SyncProtocolError error) {
        if (!onSyncError(error)) {
            error(error.toSyncDeviceError());
            mParsingState = ParsingState.DONE;
        }
    }

    /**
     * This method parses the response handed by the meter while it does not issue a terminating
     * response.
     *
     * @return {@link Tristate#OK} if the current ASCII command is completely resolved and can be
     * parsed, and {@link Tristate#CONTINUE} if more data is pending to be delivered.
     */
    private Tristate hasTerminatingResponse(String response) {
        // Scans lines in order and returns on the first CMD OK or CMD FAIL! line; a line cut off
        // at the end of the buffer matches neither, so the result stays CONTINUE until the rest
        // arrives.
        String[] lines = response.split(TOKEN_EOL_REGEX);

        for (String line : lines) {
            if (line.equals(RESPONSE_OK)) {
                return Tristate.OK;
            } else if (line.equals(RESPONSE_FAIL)) {
                SyncDevice.logger.d("Error sending command! Response: " + line);
                return Tristate.FAIL;
            }
        }

        return Tristate.CONTINUE;
    }

    private void openStream() {
        // Opening the stream is a Shazam step; its response moves the sync to the first ASCII
        // request.
        mCurrentShazamCommand = ShazamCommand.OPEN_STREAM;

        sendRequest(ParsingState.OPEN_STREAM);
    }

    private void parseAsciiResponse(String response) {
        // Expected layout: data lines, then a checksum line, then CMD OK; e.g.
        // "11,03,21\r\nCKSM:<sum>\r\nCMD OK\r\n" puts CMD OK at index 2, the checksum at 1 and the
        // data at 0.
        SyncDevice.logger.d("Full response:\n\n" + response);

        // START reading
        String[] lines = response.split(TOKEN_EOL_REGEX);

        // Index of the line preceding the terminating token
        int lastDataIndex = -1;

        for (int i = 0; i < lines.length; i++) {
            if (lines[i].equals(RESPONSE_OK)) {
                // Should be the checksum line
                lastDataIndex = i - 1;

                // The checksum covers everything in the response before the first occurrence of
                // the checksum line text, including the \r\n after each data line.
                String checksumLine = lines[lastDataIndex];

                // If checksum fails, stop the parsing process
                if (!validateChecksum(response.substring(0, response.indexOf(checksumLine)),
                        checksumLine)) {
                    // A checksum mismatch goes through onSyncError, which resends the same command
                    // with a fresh buffer while retries remain.
                    handleError(MeterSyncProtocol.SyncProtocolError.CORRUPT_DATA);
                    return;
                }

                break;
            }
        }

        // END reading

        // Nothing to parse without a terminating token
        if (lastDataIndex < 0) {
            return;
        }

        // START parsing
        int dataLine = lastDataIndex - 1;
        // Single-value commands take the line just above the checksum; records need every line, so
        // they get the whole array.
        String data = lines[dataLine];

        // mCurrentAsciiCommand picks the parser, and each parser issues the next request, so
        // parsing and the next send both happen inside this call.
        switch (mCurrentAsciiCommand) {
            case METER_DATE:
                parseMeterDate(data);
                break;

            case METER_TIME:
                parseMeterTime(data);
                break;

            case SERIAL_NUMBER:
                parseSerialNumber(data);
                break;

            case METER_UNITS:
                parseMeterUnits(data);
                break;

            case RECORDS:
                parseReadings(lines);
                break;
        }
        // END parsing
    }

    private void parseMeterDateTime() {
        if (mMeterTimeStr == null || mMeterDateStr == null) {
            throw new IllegalStateException(
                    "Time string: " + mMeterTimeStr + ", date string: " + mMeterDateStr);
        }

        // The pattern needs the date answer as "MM,dd,yy" and the time as "HH,mm"; e.g. "03,14,21"
        // and "09,30" join to "03,14,21,09,30", parsed as GMT into meterDateGMT. On a parse
        // failure the exception is printed and meterDateGMT is not assigned.
        String meterDateTimeStr = mMeterDateStr + TOKEN_COMMA + mMeterTimeStr;

        try {
            meterDateGMT = METER_DATE_TIME_FORMAT.parse(meterDateTimeStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads a zero-terminated Shazam payload: counts bytes up to the first zero, drops one for the
     * leading response code, and copies the rest from offset 1. E.g. {0x06,'A','B',0x00} counts 3,
     * copies 2 and yields "AB"; with no zero byte, everything after byte 0 is used.
     */
    private String parsePayloadString(final byte[] message) {
        int payloadLength = 0;

        while ((payloadLength < message.length) && (message[payloadLength] != 0)) {
            payloadLength++;
        }

        payloadLength--;

        final byte[] tmp = new byte[payloadLength];
        final int offset = 1; // skip the response code

        System.arraycopy(message, offset, tmp, 0, payloadLength);

        // Decoded with the platform default charset.
        return new String(tmp);
    }

    /**
     * Handles one received packet under the current state. Shazam states expect the command's own
     * response code; ASCII states expect 0x60 followed by a payload length byte.
     */
    private void parseResponse(byte[] response) {
        // Ignore empty packets and window packets
        if ((response.length < 1) || (response[0] == COMMAND_WINDOW)) {
            return;
        }

        final Logging logger = SyncDevice.logger;

        logger.e("PARSING STATE " + mParsingState);

        synchronized (mParsingState) {
            final byte responseCode;

            if (mParsingState.isShazamParsingState()) {
                responseCode = mCurrentShazamCommand.responseCode;
            } else {
                responseCode = COMMAND_STREAM;
            }

            // A mismatch counts as a corrupt header and is retried by resending the current
            // command.
            if (response[0] != responseCode) {
                logger.e(
                        String.format("Wrong response code: expected %X, got %X", responseCode,
                                response[0]));

                handleError(MeterSyncProtocol.SyncProtocolError.CORRUPT_HEADER);
                return;
            }

            switch (mParsingState) {
                case OPEN_STREAM:
                    // The stream-open reply is not read further; it only starts the ASCII chain
                    // with the date request.
                    requestMeterDate();
                    break;

                case GET_SHAZAM_SERIAL_NUMBER:
                    // Shazam serial and version replies are zero-terminated strings read by
                    // parsePayloadString.
                    parseSerialNumber(response);
                    break;

                case GET_VERSION:
                    parseVersionNumber(response);
                    break;

                case GET_METER_DATE:
                case GET_METER_TIME:
                case GET_ASCII_SERIAL_NUMBER:
                case GET_METER_UNITS:
                case GET_RECORDS:
                    // Byte 1 holds the payload length, the payload starts at byte 2
                    if (response.length < 2) {
                        logger.e("Packet too short to hold a payload length: " + response.length);
                        handleError(MeterSyncProtocol.SyncProtocolError.INCOMPLETE_MESSAGE);
                        return;
                    }

                    // Read as a signed byte, so lengths of 128 and up arrive negative and are
                    // rejected below along with lengths past the packet end; e.g. a 10-byte packet
                    // allows at most 8.
                    final int length = response[1];

                    if ((length < 0) || (length > response.length - 2)) {
                        logger.e(String.format(Locale.US,
                                "Invalid payload length: %d, packet size %d", length,
                                response.length));
                        handleError(MeterSyncProtocol.SyncProtocolError.INCOMPLETE_MESSAGE);
                        return;
                    }

                    final byte[] data = new byte[length];

                    System.arraycopy(response, 2, data, 0, length);

                    final String responseStr = new String(data);
                    logger.d("Response string: " + responseStr);
                    // The empty-log marker ends the sync with no records and skips the remaining
                    // requests.
                    if(responseStr.contains(RESPONSE_LOG_EMPTY))
                    {
                        logger.d("The log is empty, completing sync...");
                        complete();
                        return;
                    }
                    // An ASCII answer can span several packets. Chunks collect in mBuffer until the
                    // buffer holds a terminating line, and only then is the whole buffer parsed.
                    mBuffer.append(responseStr);

                    // The whole buffer is scanned for the terminating line, since that line may
                    // be split across chunks.
                    final Tristate morePendingData = hasTerminatingResponse(mBuffer.toString());

                    // OK parses the whole buffer and CONTINUE waits for more packets; FAIL is only
                    // logged in hasTerminatingResponse, and this switch neither parses nor sends
                    // for it.
                    switch (morePendingData) {
                        case OK:
                            parseAsciiResponse(mBuffer.toString());
                            break;

                        case CONTINUE:
                            logger.d("No terminating response found, continuing...");
                            break;

                        default:
                            break;
                    }

                    break;

                default:
                    break;
            }
        }
    }

    private void parseVersionNumber(byte[] response) {
        // The version string is kept only in mVersionString; on both devices the stream is opened
        // next.
        mVersionString = parsePayloadString(response);

        openStream();
    }

    private void requestAsciiSerialNumber() {
        mCurrentAsciiCommand = AsciiCommand.SERIAL_NUMBER;

        sendRequest(ParsingState.GET_ASCII_SERIAL_NUMBER);
    }

    private void requestMeterDate() {
        // Date is the first ASCII request on both devices; its parser asks for the time next.
        mCurrentAsciiCommand = AsciiCommand.METER_DATE;

        sendRequest(ParsingState.GET_METER_DATE);
    }

    private void requestMeterTime() {
        mCurrentAsciiCommand = AsciiCommand.METER_TIME;

        sendRequest(ParsingState.GET_METER_TIME);
    }

    private void requestMeterUnits() {
        mCurrentAsciiCommand = AsciiCommand.METER_UNITS;

        sendRequest(ParsingState.GET_METER_UNITS);
    }

    private void requestRecords() {
        mCurrentAsciiCommand = AsciiCommand.RECORDS;

        sendRequest(ParsingState.GET_RECORDS);
    }

    private void requestShazamSerialNumber() {
        // InsuLinx entry point; its reply leads to the version request through
        // parseSerialNumber(byte[]).
        mCurrentShazamCommand = ShazamCommand.GET_SERIAL_NUMBER;

        sendRequest(ParsingState.GET_SHAZAM_SERIAL_NUMBER);
    }

    private void requestVersion() {
        // Neo entry point, and the second step for InsuLinx; the reply leads to openStream.
        mCurrentShazamCommand = ShazamCommand.GET_VERSION;

        sendRequest(ParsingState.GET_VERSION);
    }

    private boolean resetStateAndResendMessage() {
        // Counts this send before checking the cap: calls 1 to 6 send, and the seventh sets ERROR
        // and returns false so handleError reports the failure.
        mRetryAttempts++;

        if (mRetryAttempts > MAX_RETRIES) {
            SyncDevice.logger.e(Tags.NONE, "MAX_RETRIES reached for message.");
            mParsingState = ParsingState.ERROR;

            return false;
        }

        switch (mRetryAttempts) {
            case 1:
                SyncDevice.logger.d(Tags.METER, "Sending new message");
                break;

            default:
                SyncDevice.logger.d(Tags.METER, "Resetting state and resending message.");

                // Resends discard partial data from the failed attempt so it is not joined with
                // the new answer; the first send keeps the builder that sendRequest just created.
                mBuffer = new StringBuilder();

                break;
        }

        sendCurrentCommand();

        return true;
    }

    private void sendCurrentAsciiCommand() {
        // Sends only if an ASCII command was requested; it goes out framed by getData.
        if (mCurrentAsciiCommand != null) {
            SyncDevice.logger.d("Outputting ASCII command: " + mCurrentAsciiCommand);

            outputDirect(mCurrentAsciiCommand.getData());
        }
    }

    private void sendCurrentCommand() {
        // Chooses the protocol by state rather than by which command field is set, since both
        // fields keep their last values across steps.
        if (mParsingState.isShazamParsingState()) {
            sendCurrentShazamCommand();
        } else {
            sendCurrentAsciiCommand();
        }
    }

    private void sendCurrentShazamCommand() {
        if (mCurrentShazamCommand != null) {
            SyncDevice.logger.d(
                    "Outputting Shazam command: " + mCurrentShazamCommand + " (" + mCurrentShazamCommand.requestCode + ")");

            // Shazam requests are a single request-code byte.
            outputDirect(new byte[]{ mCurrentShazamCommand.requestCode });
        }
    }

    private void sendRequest(ParsingState parsingState) {
        // The state must be set before the send because sendCurrentCommand picks the protocol from
        // it; the retry count and buffer are reset so failures and data from an earlier step do
        // not carry over.
        mParsingState = parsingState;

        mRetryAttempts = 0;
        mBuffer = new StringBuilder();

        resetStateAndResendMessage();
    }

    private boolean validateChecksum(String data, String checksumLine) {
        // Drops the CKSM: prefix; e.g. "CKSM:0000009A" leaves "0000009A", compared to the sum as
        // eight upper-case hex digits, so a lower-case checksum would not match.
        String receivedChecksum = checksumLine.substring(TOKEN_CHECKSUM.length());
        String generatedChecksum = String.format(Locale.US, "%08X", computeChecksum(data));

        SyncDevice.logger.d(
                "Checksum: " + receivedChecksum + ", computed checksum: " + generatedChecksum);

        return receivedChecksum.equals(generatedChecksum);
    }

    @Override
    protected CommunicationParameters createCommunicationParameters()
            throws MeterNotSupportedException, TransportNotSupportedException {
        // Only USB is supported; any other transport fails when the parameters are built.
        if (transportType != TransportType.USB) {
            throw new TransportNotSupportedException();
        }

        // Under test the mock parameters return this meter's mMockDevice; otherwise standard USB
        // parameters with the timeout and trial count above are used.
        return MockUtil.isRunningTest() ? new MockCommunicationParameters.Usb(null) {
            @Override
            public MockDevice getMockDevice() {
                return FreestyleUsbMeter.this.mMockDevice;
            }
        } : new UsbStandardCommunicationParameters(FREESTYLE_USB_HEADER,
                FREESTYLE_USB_TRANSFER_TIMEOUT, FREESTYLE_USB_MAX_SEND_TRIALS);
    }

    public void initializeVariables() {
        // Fresh result lists on every call, so readings from an earlier sync are dropped when
        // onSyncStart calls this; the date and time strings are cleared so parseMeterDateTime
        // cannot combine answers from different sessions.
        meterReadings = new LinkedList<GKReading>();
        meterMedications = new LinkedList<GKMedication>();
        meterFoods = new LinkedList<GKFood>();

        mMeterDateStr = null;
        mMeterTimeStr = null;

        METER_DATE_TIME_FORMAT.setTimeZone(DateUtil.TIME_ZONE_GMT);
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
        // Every packet, even one that is then ignored, restarts the receive timer.
        resetReceiveTimer(getReceiveTimeout());

        // Packets are dropped before the first request and after DONE or ERROR.
        if ((mParsingState != null) && !mParsingState.isInactiveState()) {
            SyncDevice.logger.e("PARSING RESPONSE");
            parseResponse(bytes);
        }
    }

    @Override
    public void onSyncCancelled(boolean forced) {
        // DONE makes onBytesReceived drop later packets and onSyncError ignore later errors.
        mParsingState = ParsingState.DONE;
    }

    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError error) {
        boolean retried = false;
        // In inactive states errors count as handled (true), so handleError neither reports nor
        // changes state.
        if ((mParsingState == ParsingState.NONE) || (mParsingState == ParsingState.ERROR) || (mParsingState
                == ParsingState.DONE)) {
            SyncDevice.logger.d(Tags.METER, "Ignoring sync error in parse state " + mParsingState);
            retried = true;
        } else {
            // Each listed error is handled alike, by resending the current command; any other
            // error leaves retried false.
            switch (error) {
                case TIMEOUT:
                    SyncDevice.logger.d(Tags.METER, "Timeout");
                    retried = resetStateAndResendMessage();
                    break;

                case CORRUPT_HEADER:
                    SyncDevice.logger.d(Tags.METER, "Corrupt header");
                    retried = resetStateAndResendMessage();
                    break;

                case CORRUPT_DATA:
                    SyncDevice.logger.d(Tags.METER, "Corrupt data checksum");
                    retried = resetStateAndResendMessage();
                    break;

                case METER_PARSE_ERROR:
                    SyncDevice.logger.d(Tags.METER, "Meter parse error");
                    retried = resetStateAndResendMessage();
                    break;

                case INCOMPLETE_MESSAGE:
                    SyncDevice.logger.d(Tags.METER, "Incomplete message");
                    retried = resetStateAndResendMessage();
                    break;
            }
        }

        return retried;
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();

        // Runs after the base start so the lists are empty before the first request goes out.
        initializeVariables();

        // Tests set the state and ASCII command through setMockedState first; sendRequest then
        // sends for that step.
        if (MockUtil.isRunningTest()) {
            // Send the request for the mocked parsing state
            sendRequest(mParsingState);
        } else {
            // Only InsuLinx and Neo are handled: InsuLinx starts with the Shazam serial number,
            // Neo with the version request.
            switch (syncDeviceType) {
                case FREESTYLE_INSULINX:
                    requestShazamSerialNumber();

                    break;

                case FREESTYLE_NEO:
                    requestVersion();

                    break;

                default:
                    throw new IllegalArgumentException("Wrong syncDeviceType == " + syncDeviceType);
            }
        }
    }

    public void parseMeterDate(String meterDateStr) {
        // Stores the raw date answer; the time is requested next only when a handler is present,
        // otherwise the value is just stored.
        mMeterDateStr = meterDateStr;

        if (syncHandler != null) {
            requestMeterTime();
        }
    }

    public void parseMeterTime(String meterTimeStr) {
        // With a handler present, the stored date and this time are combined into meterDateGMT;
        // then InsuLinx asks for units and Neo for the ASCII serial number, which in turn leads to
        // units.
        mMeterTimeStr = meterTimeStr;

        if (syncHandler != null) {
            parseMeterDateTime();

            if (syncDeviceType == SyncDeviceType.FREESTYLE_INSULINX) {
                requestMeterUnits();
            } else if (syncDeviceType == SyncDeviceType.FREESTYLE_NEO) {
                requestAsciiSerialNumber();
            }
        }
    }

    public void parseMeterUnits(String meterUnits) {
        // "0" means mmol/L and "1" mg/dL; any other answer ends the sync with INCOMPATIBLE_UNITS
        // and requests nothing further.
        switch (meterUnits) {
            case UNITS_MMOL_L:
                mMeterUnits = BloodGlucoseUnits.MMOL;
                break;

            case UNITS_MG_DL:
                mMeterUnits = BloodGlucoseUnits.MGDL;
                break;

            default:
                SyncDevice.logger.e("Unable to parse meter units: " + meterUnits);
                error(SyncDeviceError.INCOMPATIBLE_UNITS);
                return;
        }

        if (syncHandler != null) {
            // Records are requested only when checkUnits accepts the meter units.
            if (checkUnits(mMeterUnits)) {
                SyncDevice.logger.i("Got units: " + mMeterUnits);
                requestRecords();
            } else {
                error(SyncDeviceError.INCOMPATIBLE_UNITS);
            }
        }
    }

    public void parseReadings(String[] lines) {
        // Expects the record lines first, then a line whose first comma field is the record count,
        // then the checksum and CMD OK lines. E.g. two records give five lines, numLines = 5 - 3 =
        // 2, and lines[2] must start with "2"; a mismatch is retried as a parse error.
        int numLines = lines.length - 3;

        int numReported = Integer.valueOf(lines[numLines].split(TOKEN_COMMA)[0]);

        if (numReported != numLines) {
            SyncDevice.logger.e(String.format("Wrong number of lines: %d, got %d", numReported, numLines));
            handleError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);

            return;
        }

        // Each record begins with type, index, the five date fields and an entry number; the
        // fields after those depend on device and type.
        for (int i = 0; i < numReported; i++) {
            String line = lines[i];

            try (Scanner lineScanner = new Scanner(line)) {
                lineScanner.useDelimiter(TOKEN_COMMA);

                int type = lineScanner.nextInt();

                Log.e("FreestyleUsbMeter", "reading type: " + type);

                // InsuLinx keeps record types 0, 1 and 2, Neo keeps 7 and 10; any other type is
                // skipped whole.
                if ((syncDeviceType.equals(SyncDeviceType.FREESTYLE_INSULINX)
                        && ((type != RECORD_GLUCOSE) && type != RECORD_INSULIN_CALCULATOR
                        && (type != RECORD_MANUAL_INSULIN))) || (syncDeviceType.equals(
                        SyncDeviceType.FREESTYLE_NEO) && ((type != RECORD_GLUCOSE_NEO)
                        && (type != RECORD_INSULIN_NEO)))) {
                    continue;
                }

                // Skip index
                lineScanner.next();

                Date d = null;

                StringBuilder dateString = new StringBuilder();

                // Builds "MM,dd,yy,HH,mm" from the next five fields: four with a trailing comma,
                // then the last one alone.
                for (int j = 1; j < NUM_METER_DATE_FORMAT_COMPONENTS; j++) {
                    dateString.append(lineScanner.next());
                    dateString.append(TOKEN_COMMA);
                }

                dateString.append(lineScanner.next());

                try {
                    // A bad timestamp leaves d null, and the record is still stored with that null
                    // time.
                    d = METER_DATE_TIME_FORMAT.parse(dateString.toString());
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Skip entry number
                lineScanner.next();

                if (syncDeviceType.equals(SyncDeviceType.FREESTYLE_NEO)) {
                    if (type == RECORD_GLUCOSE_NEO) {
                        // Neo glucose layout: value, a strip log field, then a meal tag; only
                        // readings with a nonzero tag are kept.
                        String glucoseValueStr = lineScanner.next();

                        // Skip strip log/ISIG position bit
                        lineScanner.next();

                        int userMealTag = lineScanner.nextInt();

                        if (userMealTag != 0) {
                            // HI and LO become the reading sentinels; any other value is parsed as
                            // an mg/dL integer and converted, so a non-numeric value throws
                            // NumberFormatException.
                            GKReading glucoseReading = new GKReading();
                            glucoseReading.timestampGMT = d;

                            // If a tag is assigned, process the reading
                            if (glucoseValueStr.equals(BG_HI)) {
                                glucoseReading.bg = GKReading.BG_VALUE_HI;
                            } else if (glucoseValueStr.equals(BG_LO)) {
                                glucoseReading.bg = GKReading.BG_VALUE_LO;
                            } else {
                                glucoseReading.bg = ConversionUtil.mgdlToInternal(
                                        Integer.parseInt(glucoseValueStr));
                            }

                            meterReadings.add(glucoseReading);
                            SyncDevice.logger.d(Tags.METER,
                                    "BG: " + glucoseReading.bg + " Timestamp: " + DateUtil.formatDateGMT(
                                            glucoseReading.timestampGMT));

                            if (syncHandler != null) {
                                // Progress is reported with the running count of stored readings.
                                progressChanged(meterReadings.size(), -1);
                            }
                        }
                    } else if (type == RECORD_INSULIN_NEO) {
                        final String name;
                        final double units;

                        // Neo insulin: a type code, then whole units, used as is without the 0.5
                        // factor applied to InsuLinx records.
                        int insulinType = lineScanner.nextInt();

                        units = lineScanner.nextInt();

                        // Codes 0 and 3 name long-acting insulin, 1, 2 and 4 meal insulin, and
                        // anything else, e.g. 5, rapid-acting; INSULIN_TYPE_MORNING has no
                        // initializer and so is 0.
                        if ((insulinType == INSULIN_TYPE_MORNING) || (insulinType == INSULIN_TYPE_EVENING)) {
                            name = INSULIN_LONG_ACTING_TITLE;
                        } else if ((insulinType == INSULIN_TYPE_BREAKFAST) || (insulinType
                                == INSULIN_TYPE_LUNCH) || (insulinType == INSULIN_TYPE_DINNER)) {
                            name = INSULIN_MEAL_TITLE;
                        } else {
                            name = INSULIN_RAPID_ACTING_TITLE;
                        }

                        GKMedication insulin = GKMedication.newInstance(name, units,
                                MedicationType.INSULIN.getUnitsConstant(),
                                MedicationType.INSULIN.getTypeConstant());
                        insulin.timestampGMT = d;

                        meterMedications.add(insulin);

                        SyncDevice.logger.d(Tags.METER,
                                "Freestyle Neo Insulin: \"" + insulin.getName() + "\" Units: " + insulin.getInsulinValue());
                    }
                } else {
                    // InsuLinx glucose layout after the entry number: user flag, two lo/hi fields,
                    // meal tag, control flag, then value.
                    if (type == RECORD_GLUCOSE) {
                        GKReading glucoseReading = new GKReading();
                        glucoseReading.timestampGMT = d;

                        // Skip user flag
                        glucoseReading.userMealTag = 0;
                        lineScanner.nextInt();

                        // Skip lo/hi bits
                        lineScanner.next();
                        lineScanner.next();

                        int mealTag = lineScanner.nextInt();

                        // Before-meal and after-meal tags are kept; 0, 3 and any unknown code
                        // become not set.
                        switch (mealTag) {
                            case MEAL_TAG_BEFORE:
                                glucoseReading.meterMealTag = MEAL_TAG_BEFORE;

                                break;

                            case MEAL_TAG_AFTER:
                                glucoseReading.meterMealTag = MEAL_TAG_AFTER;

                                break;

                            case MEAL_TAG_NOT_SET:
                            case MEAL_TAG_OTHER:
                            default:
                                glucoseReading.meterMealTag = MEAL_TAG_NOT_SET;

                                break;
                        }

                        // A control flag of 1 drops the reading, and its value field is then never
                        // read.
                        int valueControlledType = lineScanner.nextInt();

                        // Control solution readings are skipped
                        if (valueControlledType != VALUE_READING_CONTROLLED) {
                            String glucoseValueStr = lineScanner.next();

                            if (glucoseValueStr.equals(BG_HI)) {
                                glucoseReading.bg = GKReading.BG_VALUE_HI;
                            } else if (glucoseValueStr.equals(BG_LO)) {
                                glucoseReading.bg = GKReading.BG_VALUE_LO;
                            } else {
                                glucoseReading.bg = ConversionUtil.mgdlToInternal(
                                        Integer.parseInt(glucoseValueStr));
                            }

                            meterReadings.add(glucoseReading);
                            SyncDevice.logger.d(Tags.METER,
                                    "BG: " + glucoseReading.bg + " Timestamp: " + DateUtil.formatDateGMT(
                                            glucoseReading.timestampGMT));

                            if (syncHandler != null) {
                                progressChanged(meterReadings.size(), -1);
                            }
                        }
                    } else if (type == RECORD_INSULIN_CALCULATOR) {
                        // Skip is controlled, meter terms and meal term and unit terms
                        lineScanner.next();
                        lineScanner.next();
                        lineScanner.next();
                        lineScanner.next();

                        // Calculator doses come as half-unit counts: a raw 7 becomes 3.5 units,
                        // stored as rapid-acting insulin.
                        double value = lineScanner.nextInt() * INSULIN_UNITS_CONVERSION_FACTOR;

                        GKMedication insulin = GKMedication.newInstance(
                                INSULIN_RAPID_ACTING_TITLE, value, MedicationType.INSULIN.getUnitsConstant(),
                                MedicationType.INSULIN.getTypeConstant());
                        insulin.timestampGMT = d;

                        meterMedications.add(insulin);
                        SyncDevice.logger.d(Tags.METER,
                                "Insulin: \"" + insulin.getName() + "\" Units: " + insulin.getInsulinValue());

                        // Skip approve control
                        lineScanner.next();

                        // Skip approve carb factor
                        lineScanner.next();

                        // A positive carb amount adds a food entry with the same timestamp; 0 or
                        // less adds none.
                        int foodAmount = lineScanner.nextInt();

                        if (foodAmount > 0) {
                            GKFood food = new GKFood(d, FOOD_TITLE, 1.f * foodAmount);

                            meterFoods.add(food);

                            SyncDevice.logger.d(Tags.METER,
                                    "Food: " + food.carbs + " g");
                        }
                    } else if (type == RECORD_MANUAL_INSULIN) {
                        // Manual insulin: an acting code (0 or 1), then a half-unit count; an
                        // unknown acting code gives null and the record is dropped.
                        ManualInsulinActingType acting = ManualInsulinActingType.fromValue(
                                lineScanner.nextInt());
                        double value = lineScanner.nextInt() * INSULIN_UNITS_CONVERSION_FACTOR;

                        if (acting != null) {
                            GKMedication insulin = acting.toGKMedication(value);
                            insulin.timestampGMT = d;

                            meterMedications.add(insulin);
                            SyncDevice.logger.d(Tags.METER,
                                    "Insulin: \"" + insulin.getName() + "\" Units: " + insulin.getInsulinValue());
                        }
                    }
                }
            }
        }

        // DONE is set before complete() so any packet or error arriving afterwards is ignored.
        mParsingState = ParsingState.DONE;

        complete();
    }

    public void parseSerialNumber(byte[] response) {
        // The Shazam serial number arrives zero-terminated; the version request follows when a
        // handler is present.
        serialNumber = parsePayloadString(response);

        if (syncHandler != null) {
            requestVersion();
        }
    }

    @Override
    public void setMockedState(Object... params) {
        // Test hook: params must hold a ParsingState and then an AsciiCommand, in that order.
        mParsingState = (ParsingState) params[0];
        mCurrentAsciiCommand = (AsciiCommand) params[1];
    }

// ACCESSORS

    public void parseSerialNumber(String serialNumber) {
        // Neo ASCII serial number; units are requested next without the handler check the other
        // parsers make.
        this.serialNumber = serialNumber;

        requestMeterUnits();
    }

    public String getMeterDateStr() {
        return mMeterDateStr;
    }

    public String getMeterTimeStr() {
        return mMeterTimeStr;
    }

    public BloodGlucoseUnits getMeterUnits() {
        return mMeterUnits;
    }

    public ParsingState getParsingState() {
        return mParsingState;
    }

    public void setParsingState(ParsingState parsingState) {
        // Sets the state directly, bypassing sendRequest, so nothing is sent and the retry count
        // and buffer stay as they were.
        mParsingState = parsingState;
    }

// HELPER CLASSES

    public enum AsciiCommand implements ByteConvertible {
        /**
         * ASCII queries; getData frames each as 0x60, the byte length of text plus \r\n, then the
         * text. E.g. "$date?\r\n" is 8 bytes, giving {0x60, 8, '$', 'd', ...}.
         */
        METER_DATE("$date?"),
        METER_TIME("$time?"),
        SERIAL_NUMBER("$serlnum?"),
        METER_UNITS("$gunits?"),
        RECORDS("$result?");

        private final String mCommandString;

        AsciiCommand(String commandString) {
            mCommandString = commandString;
        }

        @Override
        public byte[] getBytes() { return getData(); }

        public byte[] getData() {
            // Encoded with the platform default charset; the length byte holds values up to 127 as
            // positive.
            byte[] dataBytes = (mCommandString + TOKEN_EOL).getBytes();

            byte[] totalData = new byte[2 + dataBytes.length];
            totalData[0] = FreestyleUsbMeter.COMMAND_STREAM;
            totalData[1] = (byte) dataBytes.length;

            System.arraycopy(dataBytes, 0, totalData, 2, dataBytes.length);

            return totalData;
        }
    }

    public enum ParsingState {
        /**
         * NONE, DONE and ERROR are the inactive states; the next three use Shazam codes, and the
         * rest expect ASCII answers framed by 0x60.
         */
        NONE,
        DONE,
        ERROR,

        GET_SHAZAM_SERIAL_NUMBER,
        GET_VERSION,
        OPEN_STREAM,

        GET_METER_DATE,
        GET_METER_TIME,
        GET_ASCII_SERIAL_NUMBER,
        GET_METER_UNITS,
        GET_RECORDS;

        public boolean isInactiveState() {
            return (this == NONE) || (this == DONE) || (this == ERROR);
        }

        public boolean isShazamParsingState() {
            return (this == GET_SHAZAM_SERIAL_NUMBER) || (this == GET_VERSION)
                    || (this == OPEN_STREAM);
        }
    }

    private enum ShazamCommand {
        /**
         * Each constant pairs the single request byte sent with the response code expected as the
         * first reply byte: 0x06, 0x35 and 0x71 in order.
         */
        GET_SERIAL_NUMBER((byte) 0x05, (byte) (0x02 + 4)),
        GET_VERSION((byte) 0x15, (byte) (0x30 + 5)),
        OPEN_STREAM((byte) 0x01, (byte) (0x70 + 1));

        public final byte requestCode;
        public final byte responseCode;

        ShazamCommand(byte requestCode, byte responseCode) {
            this.requestCode = requestCode;
            this.responseCode = responseCode;
        }
    }

    /**
     * Result of scanning the ASCII buffer for a terminating line.
     */
    private enum Tristate {
        OK,
        FAIL,
        CONTINUE
    }

    private enum ManualInsulinActingType {
        /**
         * Acting codes of manual insulin records; fromValue returns null for any other code.
         */
        RAPID(0),
        LONG(1);

        private final int value;

        ManualInsulinActingType(int value) {
            this.value = value;
        }

        static ManualInsulinActingType fromValue(int value){
            for(ManualInsulinActingType m:ManualInsulinActingType.values()) {
                if(m.value == value)
                    return m;
            }

            return null;
        }

        GKMedication toGKMedication(double value) {
            // Builds an insulin medication named rapid-acting or long-acting; value is already in
            // units when passed in.
            String name;

            switch (this) {
                case RAPID:
                    name = INSULIN_RAPID_ACTING_TITLE;
                    break;

                case LONG:
                    name = INSULIN_LONG_ACTING_TITLE;
                    break;

                default:
                    name = null;
                    break;
            }

            return GKMedication.newInstance(name, value, MedicationType.INSULIN.getUnitsConstant(),
                    MedicationType.INSULIN.getTypeConstant());
        }
    }
	
// CONSTANTS

    // Insulin type constants
    public static final String INSULIN_RAPID_ACTING_TITLE = "Rapid Acting";
    public static final String INSULIN_LONG_ACTING_TITLE = "Long Acting";

    private static final String INSULIN_MEAL_TITLE = "Meal Insulin";

    /**
     * Raw InsuLinx insulin counts are halves of a unit.
     */
    private static final double INSULIN_UNITS_CONVERSION_FACTOR = .5;

    // Food constants
    private static final String FOOD_TITLE = ("Food");

    // Blood glucose constants
    private static final String BG_LO = "LO";
    private static final String BG_HI = "HI";

    // Meter record type constants
    private static final int RECORD_GLUCOSE = 0;
    /**
     * InsuLinx record types are 0 to 2; Neo uses 7 for glucose and 10 for insulin.
     */
    private static final int RECORD_GLUCOSE_NEO = 7;
    private static final int RECORD_INSULIN_CALCULATOR = 1;
    private static final int RECORD_MANUAL_INSULIN = 2;
    private static final int RECORD_INSULIN_NEO = 10;

    // Meter controlled types
    private static final int VALUE_READING_CONTROLLED = 1;

    // Meter meal tag types
    private static final int MEAL_TAG_NOT_SET = 0;
    /**
     * Codes read from the InsuLinx meal tag field.
     */
    private static final int MEAL_TAG_BEFORE = 1;
    private static final int MEAL_TAG_AFTER = 2;
    private static final int MEAL_TAG_OTHER = 3;

    // Neo insulin type codes
    private static int INSULIN_TYPE_BREAKFAST = 1;
    private static int INSULIN_TYPE_LUNCH = 2;
    private static int INSULIN_TYPE_DINNER = 4;
    private static int INSULIN_TYPE_EVENING = 3;
    /**
     * No initializer, so the morning code is 0.
     */
    private static int INSULIN_TYPE_MORNING;
    /**
     * Code 5 matches none of the name checks and falls to rapid-acting.
     */
    private static int INSULIN_TYPE_EXTRA = 5;
}
