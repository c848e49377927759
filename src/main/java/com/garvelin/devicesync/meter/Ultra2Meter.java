/*
 * Downloads readings from a meter that speaks a line-based text protocol. Each line ends in CRLF
 * and carries a hex checksum equal to the sum of the characters before it. After onSyncStart,
 * onBytesReceived appends incoming bytes to a shared buffer and passes each complete line to
 * parseTime, parseHeader or parseReading, depending on the state field that those parsers advance;
 * reaching DONE triggers complete(). onSyncError handles timeouts by resending one of two command
 * byte arrays. While readings arrive, it also merges each partial pass into allReadings and
 * restarts the dump until the header's count is met or retries run out.
 */
package com.garvelin.devicesync.meter;

import android.util.Log;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MeterSyncProtocol.SyncProtocolError;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.i18n.InputUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

public class Ultra2Meter extends Meter {

    /**
     * Starting value for totalReadings, used until a header supplies the real count.
     */
    private static final int MAXIMUM_READINGS = 500;

    private static final String LINE_START = "P";
    private static final String SPACE = " ";
    private static final String QUOTE = "\"";
    private static final String COMMA = ",";
    private static final String CONTROLLED = "C";
    private static final String LINE_ENDING = "\r\n";
    private static final String UNITS_MGDL = "MG/DL";
    private static final String UNITS_MMOL = "MMOL/L";
    private static final String READING_END = "00";
    private static final String TIME_START = "F";

    private static final String ULTRA2_READING_HIGH_STRING = "HIGH";
    private static final String ULTRA2_READING_LOW_STRING = "LOW";

    /**
     * Receive timeout given to the base class, and reused by resetReceiveTimer after a corrupt
     * checksum.
     */
    private static final int ULTRA2_TIMEOUT = 2500;

    /**
     * Numeric values at or above this become BG_VALUE_HI, and values at or below
     * ULTRA2_READING_LOW become BG_VALUE_LO; values in between are converted from mg/dL.
     */
    private static final int ULTRA2_READING_HIGH = 601;
    private static final int ULTRA2_READING_LOW = 19;

    /**
     * Retry limit checked in onSyncError while waiting for readings and on meter parse errors.
     */
    private static final int MAX_RETRIES = 6;

    /**
     * Port settings used only for the microcontroller transport.
     */
    private static final long BAUD_RATE = 9600;
    private static final int PORT_CONFIGURATION_FLAGS = 0;
    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 16;
    private static final int SLEEP_TIMEOUT = 60;

    /**
     * NONE applies before the sync starts, and DONE and ERROR are terminal; in these three states
     * onBytesReceived drops data and onSyncError ignores errors. The WAITING_* states pick the
     * parser for the next line.
     */
    private enum ParsingState {
        NONE,
        WAITING_TIME,
        WAITING_HEADER,
        WAITING_END,
        DONE,
        ERROR
    }

    /**
     * Pattern "MM/dd/yy HH:mm:ss" read in GMT, used both for the meter clock and for each
     * reading's timestamp.
     */
    private SimpleDateFormat dateFormatGMT;

    private ParsingState state;

    /**
     * Received text not yet consumed; parsers checksum from index 0, so the buffer must start at
     * the first character of the line being parsed.
     */
    private StringBuilder buffer;

    private int totalReadings;

    /**
     * Set only when the header checksum matches; until then the count-based completion checks
     * cannot succeed.
     */
    private boolean headerParsedCorrectly;

    /**
     * Counts timeouts and meter parse errors; reset to zero once a time line passes its checksum.
     */
    private int numRetries;

    /**
     * Readings merged across dump attempts, because a single pass may lose lines.
     */
    private List<GKReading> allReadings;

    /**
     * Sent on a timeout or parse error while waiting for the time line.
     */
    private final byte[] DMF_COMMAND = new byte[] { 0x11, 0x0D, 0x44, 0x4D, 0x46 };

    /**
     * Sent by startReadingDump to request the header and the readings.
     */
    private final byte[] DMP_COMMAND = new byte[] { 0x11, 0x0D, 0x44, 0x4D, 0x50 };

    /**
     * Lets parseTime treat unparseable text as an error only after DMF_COMMAND has been sent.
     */
    private boolean outputtedDMF;

    public Ultra2Meter(SyncHandler syncHandler, SyncDeviceType syncDeviceType)
            throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, ULTRA2_TIMEOUT, syncDeviceType);
        intializeVariables();
    }

    /**
     * Sums the char codes, e.g. "P 1" gives 80 + 32 + 49 = 161; each parser compares this against
     * the hex value at the end of its line.
     */
    private int checksum(String string) {
        int v = 0;

        for (int i = 0; i < string.length(); i++) {
            v += string.charAt(i);
        }

        return v;
    }

    /**
     * Returns null if the date and time fail to parse, or if the value is neither numeric nor HIGH
     * or LOW.
     */
    private GKReading createReading(String parsedDayString, String parsedDateString, String parsedTimeString,
            String parsedReadingString, String parsedMealTagString) {
        GKReading reading = new GKReading();
        // Meal tag "A" maps to 2, "B" to 1, and anything else to 0.
        if (parsedMealTagString.equals("A")) {
            reading.meterMealTag = 2;
        } else if (parsedMealTagString.equals("B")) {
            reading.meterMealTag = 1;
        } else {
            reading.meterMealTag = 0;
        }

        try {
            // Date and time are joined with a space so the text matches the dateFormatGMT pattern.
            reading.timestampGMT = this.dateFormatGMT.parse(parsedDateString + SPACE + parsedTimeString);
        } catch (ParseException e) {
            logger.e(Logging.Tags.METER, "Error parsing date [" + parsedDateString + SPACE + parsedTimeString + "]", e);
            return null;
        }

        try (Scanner readingScanner = new Scanner(parsedReadingString)) {
            // A separate "C" token before the value marks a controlled reading and is skipped so
            // next() returns the value.
            if (readingScanner.hasNext(CONTROLLED)) {
                readingScanner.skip(CONTROLLED);
                reading.setControlled();
            }

            String s = readingScanner.next();
            if (InputUtility.isNumeric(s)) {
                int v = Integer.parseInt(s);
                // For example, 650 becomes HI, 15 becomes LO, and 120 becomes mgdlToInternal(120).
                if (v >= ULTRA2_READING_HIGH) {
                    reading.bg = GKReading.BG_VALUE_HI;
                } else if (v <= ULTRA2_READING_LOW) {
                    reading.bg = GKReading.BG_VALUE_LO;
                } else {
                    reading.bg = ConversionUtil.mgdlToInternal(v);
                }
                return reading;
            } else if (s.equals(ULTRA2_READING_HIGH_STRING)) {
                reading.bg = GKReading.BG_VALUE_HI;
                return reading;
            } else if (s.equals(ULTRA2_READING_LOW_STRING)) {
                reading.bg = GKReading.BG_VALUE_LO;
                return reading;
            }
            logger.e(Logging.Tags.METER, "Unable to get blood glucose value from reading [" + s + "]");
        }
        return null;
    }

    /**
     * Setting ERROR makes onBytesReceived and onSyncError ignore anything that follows.
     */
    private void error(SyncDeviceError error, String logMessage) {
        logger.e(Logging.Tags.METER, logMessage);
        this.state = ParsingState.ERROR;
        error(error);
    }

    /**
     * Called from the constructor; it resets the buffer, the state and both reading lists.
     */
    private void intializeVariables() {
        this.buffer = new StringBuilder();
        this.state = ParsingState.NONE;
        this.meterReadings = new LinkedList<>();
        this.allReadings = new LinkedList<>();
        this.dateFormatGMT = new SimpleDateFormat("MM/dd/yy HH:mm:ss", Locale.US);
        this.dateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
        this.headerParsedCorrectly = false;
        this.outputtedDMF = false;

        this.totalReadings = MAXIMUM_READINGS;
    }

    /**
     * Returns true only to stop processing the buffer: on incompatible units, or when the header
     * reports zero readings. A token failure moves to WAITING_END, and unrecognised units keep
     * waiting for another header.
     */
    private boolean parseHeader(Scanner scanner, int index) {
        String units;
        String checksumString;
        try {
            scanner.next(LINE_START);
            scanner.skip(SPACE);
            scanner.useDelimiter(COMMA);
            // Switching the delimiter to comma lets nextInt read exactly the count field.
            totalReadings = scanner.nextInt();
            scanner.useDelimiter(QUOTE);
            scanner.skip(COMMA);
            serialNumber = scanner.next();
            scanner.skip(QUOTE);
            scanner.skip(COMMA);
            units = scanner.next();
            scanner.skip(QUOTE);
            scanner.skip(SPACE);
            scanner.useDelimiter(LINE_ENDING);
            checksumString = scanner.next();

            // Runs once all header tokens have been read, before the units and checksum are
            // checked.
            initializeMeterSync(true);
        } catch (Exception e) {
            logger.e(Logging.Tags.METER, "Error parsing header", e);
            this.state = ParsingState.WAITING_END;
            return false;
        }

        logger.i(Logging.Tags.METER, "Total Readings: " + totalReadings + " Meter serial number: " + serialNumber
                + " Units: " + units + " checksum: " + checksumString);

        BloodGlucoseUnits bgUnits;
        if (units.trim().equals(UNITS_MGDL)) {
            bgUnits = BloodGlucoseUnits.MGDL;
        } else if (units.trim().equals(UNITS_MMOL)) {
            bgUnits = BloodGlucoseUnits.MMOL;
        } else {
            state = ParsingState.WAITING_HEADER;
            return false;
        }

        if (!checkUnits(bgUnits)) {
            error(SyncDeviceError.INCOMPATIBLE_UNITS, "Incompatible units");
            return true;
        }

        int expectedChecksum;
        try {
            expectedChecksum = Integer.parseInt(checksumString, 16);
        } catch (NumberFormatException ex) {
            return false;
        }

        // The span excludes the space and the checksum. With the CRLF at index 20 and a
        // 4-character checksum, substring(0, 15) covers characters 0 to 14, the space sits at 15
        // and the checksum at 16 to 19.
        int actualChecksum = checksum(buffer.substring(0, index - 2 - checksumString.length() + 1));

        // With a bad checksum, state still moves to WAITING_END but headerParsedCorrectly stays
        // false, so parseReading cannot finish by count.
        if (expectedChecksum != actualChecksum) {
            // bad checksum
        } else {
            // good checksum, wahoo!
            progressChanged(0, this.totalReadings);

            // A count of zero ends the sync at once with no readings.
            if (this.totalReadings == 0) {
                this.state = ParsingState.DONE;
                return true;
            }

            this.headerParsedCorrectly = true;
        }

        this.state = ParsingState.WAITING_END;

        return false;
    }

    /**
     * Reads five quoted fields (day, date, time, value, meal tag), a number, the "00" marker and a
     * hex checksum. Scanner failures propagate to onBytesReceived, which drops the line.
     */
    private boolean parseReading(Scanner scanner, int index) {
        scanner.next(LINE_START);
        scanner.skip(SPACE);
        scanner.useDelimiter(QUOTE);
        String parsedDayString = scanner.next();
        scanner.skip(QUOTE);
        scanner.skip(COMMA);
        String parsedDateString = scanner.next();
        scanner.skip(QUOTE);
        scanner.skip(COMMA);
        String parsedTimeString = scanner.next();
        scanner.skip(QUOTE);
        scanner.skip(COMMA);
        String parsedReadingString = scanner.next();
        scanner.skip(QUOTE);
        scanner.skip(COMMA);
        String parsedMealTagString = scanner.next();
        scanner.skip(QUOTE);

        scanner.skip(COMMA);
        scanner.nextInt(); // number

        scanner.skip(QUOTE);
        scanner.skip(COMMA);
        scanner.skip(SPACE);
        scanner.useDelimiter(SPACE);
        scanner.skip(READING_END);
        scanner.useDelimiter(LINE_ENDING);
        scanner.skip(SPACE);
        String checksumString = scanner.next();

        if (logger.isLoggable(Logging.Tags.METER, Log.DEBUG))
            logger.d(Logging.Tags.METER, "Day: " + parsedDayString + " Date: " + parsedDateString + " Time: "
                    + parsedTimeString + " Reading: " + parsedReadingString + " MealTag: " + parsedMealTagString
                    + " checksum: " + checksumString);

        int expectedChecksum = Integer.parseInt(checksumString, 16);
        // Same span as in parseHeader: everything before the space that precedes the checksum.
        int actualChecksum = checksum(buffer.substring(0, index - 2 - checksumString.length() + 1));

        if (expectedChecksum != actualChecksum) {
            // bad checksum
            return false;
        } else {
            // good checksum, wahoo!
            GKReading reading = createReading(parsedDayString, parsedDateString, parsedTimeString,
                    parsedReadingString, parsedMealTagString);
            if (reading == null)
                return false;

            // If the base class reports the sync finished, this reading is not added.
            if (checkFinishedSync(reading)) {
                this.state = ParsingState.DONE;
                return true;
            }

            meterReadings.add(reading);

            if (logger.isLoggable(Logging.Tags.METER, Log.DEBUG))
                logger.d(Logging.Tags.METER, "BG: " + reading.bg + "  Timestamp: "
                        + DateUtil.formatDateGMT(reading.timestampGMT));
            progressChanged(meterReadings.size(), this.totalReadings);
            // Completion needs both the header's count and a verified header.
            if ((meterReadings.size() == this.totalReadings) && this.headerParsedCorrectly) {
                this.state = ParsingState.DONE;
                return true;
            }
        }

        return false;
    }

    /**
     * Returns true to stop processing the buffer on any failure. After a good time line it sends
     * the dump command, moves to WAITING_HEADER and returns false, so later buffered lines are
     * parsed as the header.
     */
    private boolean parseTime(Scanner scanner, int lastIndex) {
        String timeString = null;
        try {
            scanner.next(TIME_START);
            scanner.skip(SPACE);
            scanner.useDelimiter(QUOTE);
            String day = scanner.next();
            scanner.skip(QUOTE);
            scanner.skip(COMMA);
            String date = scanner.next();
            scanner.skip(QUOTE);
            scanner.skip(COMMA);
            timeString = scanner.next();
            scanner.skip(QUOTE);
            scanner.skip(SPACE);
            scanner.useDelimiter(LINE_ENDING);
            String checksumString = scanner.next();

            if (logger.isLoggable(Logging.Tags.METER, Log.DEBUG))
                logger.d(Logging.Tags.METER, "Day string: " + day + " Date string: " + date + " timeString: "
                        + timeString + " checksum: " + checksumString);

            int expectedChecksum = Integer.parseInt(checksumString, 16);
            int actualChecksum = checksum(buffer.substring(0, lastIndex - 2 - checksumString.length() + 1));

            String dateString = date + " " + timeString;
            if (expectedChecksum == actualChecksum) {

                try {
                    this.meterDateGMT = this.dateFormatGMT.parse(dateString);
                } catch (ParseException e) {
                    // onSyncError returns false once retries are exhausted; only then does the
                    // failure become fatal.
                    if (!onSyncError(SyncProtocolError.METER_PARSE_ERROR))
                        error(SyncDeviceError.PARSE, "Error parsing timestamp: " + e);
                    return true;
                }

                // The dump is requested only after the meter clock has been read.
                startReadingDump();
                this.state = ParsingState.WAITING_HEADER;

                if (logger.isLoggable(Logging.Tags.METER, Log.DEBUG))
                    logger.d(Logging.Tags.METER,
                            "Checksum: " + expectedChecksum + " Time: "
                                    + DateUtil.formatDateGMT(this.meterDateGMT));
            } else {
                if (!onSyncError(SyncProtocolError.METER_PARSE_ERROR))
                    error(SyncDeviceError.CHECKSUM);
                return true;
            }
        } catch (Exception e) {
            // Text that fails to parse before DMF_COMMAND was sent is skipped without counting as
            // an error.
            if (this.outputtedDMF) {
                // We outputted DMF but still could not parse
                if (!onSyncError(SyncProtocolError.METER_PARSE_ERROR))
                    error(SyncDeviceError.PARSE);
                return true;
            }
            return true;
        }

        // Resetting gives the reading dump its full retry budget.
        this.numRetries = 0;

        return false;
    }

    private void startReadingDump() {
        // The attempt number is numRetries + 1, so the first dump logs #1.
        logger.i(Logging.Tags.METER, "Starting reading dump #" + (this.numRetries + 1));
        output(this.DMP_COMMAND);
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        // Only the microcontroller transport is supported; any other throws.
        if (this.transportType == TransportType.MICROCONTROLLER) {
            MeterPortConfig meterPortConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS,
                    RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
            return new MicrocontrollerCommunicationParameters(meterPortConfig);
        } else {
            throw new TransportNotSupportedException();
        }
    }

    @Override
    public void onBytesReceived(byte[] data) {
        synchronized (this) {
            // Bytes arriving outside the WAITING_* states are dropped before the base class sees
            // them.
            if (this.state == ParsingState.NONE || this.state == ParsingState.ERROR
                    || this.state == ParsingState.DONE) {
                logger.d(Logging.Tags.METER, "Ignoring data in parse state " + this.state);
                return;
            }

            super.onBytesReceived(data);
            // Decoded with the platform default charset.
            String string = new String(data);

            if (logger.isLoggable(Logging.Tags.METER, Log.DEBUG))
                logger.d(Logging.Tags.METER, "State: " + this.state + " parsing: " + string);

            this.buffer.append(string);
            boolean done = false;

            // Handles one complete CRLF-terminated line per pass; the buffer is rebuilt each time,
            // so indexOf finds the next line.
            for (int lastIndex = this.buffer.indexOf(LINE_ENDING); (lastIndex != -1)
                    && !done; lastIndex = this.buffer.indexOf(LINE_ENDING)) {
                // The line keeps its CRLF so a LINE_ENDING delimiter can end the checksum token.
                try (Scanner scanner = new Scanner(this.buffer.substring(0, lastIndex + 2))) {
                    if (logger.isLoggable(Logging.Tags.METER, Log.DEBUG))
                        logger.d(Logging.Tags.METER, "Parsing: " + this.buffer.substring(0, lastIndex + 2));

                    switch (this.state) {
                        case WAITING_TIME:
                            done = parseTime(scanner, lastIndex);
                            break;
                        case WAITING_HEADER:
                            done = parseHeader(scanner, lastIndex);
                            break;
                        case WAITING_END:
                            done = parseReading(scanner, lastIndex);
                            break;
                        default:
                            break;
                    }

                    // When a parser returns true, everything up to the last CRLF in the buffer is
                    // discarded, not just this line, and the loop ends.
                    if (done) {
                        int i = this.buffer.lastIndexOf(LINE_ENDING);
                        this.buffer = new StringBuilder(this.buffer.substring(i + 2));
                    } else {
                        this.buffer = new StringBuilder(this.buffer.substring(lastIndex + 2));
                    }

                } catch (Exception e) {
                    // Only the offending line is dropped; the loop continues with the next one.
                    logger.e(Logging.Tags.METER, "Parsing exception at reading #" + meterReadings.size(), e);

                    // Remove the token that failed to parse and try the next one
                    this.buffer = new StringBuilder(this.buffer.substring(lastIndex + 2));
                }
            }

            // DONE can come from parseHeader (zero count) or from parseReading (finished sync or
            // full count).
            if (this.state == ParsingState.DONE) {
                logger.i(Logging.Tags.METER, "All readings downloaded in " + (this.numRetries + 1) + " attempt(s)");
                complete();
            }
        }
    }

    @Override
    public void onSyncCancelled(boolean userCancelled) {
        synchronized (this) {
            // Setting DONE under the lock makes later bytes and errors get ignored.
            this.state = ParsingState.DONE;
        }
        super.onSyncCancelled(userCancelled);
    }

    @Override
    public boolean onSyncError(SyncProtocolError error) {
        // Returns true when the error is handled or ignored, and false when retries are exhausted
        // or the merged readings cannot be completed.
        if (this.state == ParsingState.NONE || this.state == ParsingState.ERROR || this.state == ParsingState.DONE) {
            logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + this.state);
            return true;
        }

        super.onSyncError(error);

        switch (error) {
            case INCOMPLETE_MESSAGE:
            case TIMEOUT:
                if (error == SyncProtocolError.INCOMPLETE_MESSAGE) {
                    logger.d(Logging.Tags.METER, "Incomplete message");
                } else {
                    logger.d(Logging.Tags.METER, "Timeout");
                }

                // Shares the counter with METER_PARSE_ERROR and the retries spent on the time
                // line.
                this.numRetries++;

                if (this.numRetries < 7) {
                    switch (this.state) {
                        case WAITING_TIME:
                            this.outputtedDMF = true;
                            output(DMF_COMMAND);
                            break;
                        case WAITING_HEADER:
                            startReadingDump();
                            break;
                        case WAITING_END:
                            // Rechecks the state under the lock, since onBytesReceived may have
                            // finished the sync in the meantime.
                            synchronized (this) {
                            if (this.state != ParsingState.WAITING_END)
                                break;
                            // After merging, the buffer and meterReadings are cleared so the next
                            // dump starts from an empty line.
                            unionReadingsWithDuplicates(meterReadings, allReadings);

                            this.buffer = new StringBuilder();
                            meterReadings.clear();

                            // The sync completes only when the merged count exactly equals the
                            // header's count.
                            if ((allReadings.size() == this.totalReadings) && this.headerParsedCorrectly) {
                                logger.i(Logging.Tags.METER, "All readings downloaded in " + (this.numRetries + 1)
                                        + " attempt(s)");
                                // The merged list replaces meterReadings so that complete() sees
                                // every reading.
                                this.meterReadings = allReadings;
                                this.state = ParsingState.DONE;
                                complete();
                                break;
                            } else if (this.numRetries == MAX_RETRIES) {
                                logger.e(Logging.Tags.METER, "Could not compile complete list of readings.");
                                this.state = ParsingState.ERROR;
                                return false;
                            } else if (allReadings.size() > this.totalReadings) {
                                logger.e(Logging.Tags.METER,
                                        "WTF: We synced more readings than totalReadings. Expected: "
                                                + this.totalReadings + " Synced: " + allReadings.size());
                                this.state = ParsingState.ERROR;
                                return false;
                            }

                            // Without a verified header, the next dump is parsed from its header
                            // line again.
                            if (!this.headerParsedCorrectly) {
                                this.state = ParsingState.WAITING_HEADER;
                                startReadingDump();
                                break;
                            }

                            startReadingDump();
                            break;
                            }
                        default:
                            break;
                    }
                } else {
                    return false;
                }
                break;

            // Corrupt checksum: drop the buffered data and keep waiting
            case CORRUPT_HEADER:
            case CORRUPT_DATA:
                if (error == SyncProtocolError.CORRUPT_HEADER) {
                    logger.d(Logging.Tags.METER, "Corrupt header checksum");
                } else {
                    logger.d(Logging.Tags.METER, "Corrupt data checksum");
                }
                // The receive timer restarts and buffered text is dropped, so parsing resumes at
                // the next fresh line.
                resetReceiveTimer(ULTRA2_TIMEOUT);
                synchronized (this) {
                    this.buffer = new StringBuilder();
                }
                break;

            case METER_PARSE_ERROR:
                logger.d(Logging.Tags.METER, "Meter parse error");
                // Only while waiting for the time line is DMF_COMMAND resent; in other states the
                // error is only logged.
                if (this.state == ParsingState.WAITING_TIME) {
                    // Resend the DMF command until the retry limit is reached
                    this.numRetries++;

                    if (this.numRetries < MAX_RETRIES)
                        output(DMF_COMMAND);
                    else
                        return false;
                }
                break;
            default:
                break;
        }

        return true;
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();
        // Set after the base start so the first received line is parsed as the time line.
        this.state = ParsingState.WAITING_TIME;
    }
}
