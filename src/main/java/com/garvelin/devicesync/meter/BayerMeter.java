/*
 * Reads blood glucose readings from Bayer meters over a microcontroller serial link or USB, and
 * can set the meter's clock afterwards. The base class hands raw bytes to onBytesReceived, which
 * runs a state machine kept in parsingState: a handshake, then header, patient and record frames,
 * each answered with ACK. Glucose records become GKReading objects in meterReadings. Framing,
 * parsing and transport failures go through onSyncError, which sends ACK or NAK to get data resent
 * until MAX_RETRIES is reached. After the terminator, date and time commands may be fed from
 * commandQueue one piece per reply, and the session ends with EOT; onSyncStart must run first,
 * because data arriving in NONE is dropped.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.devicesync.util.ByteUtility;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.ByteArrayBuffer;

/**
 * Implements AutoSetMeterTimeDevice through the mAutoSetTime flag, which is read when the header
 * arrives and again at the terminator.
 */
public class BayerMeter extends Meter implements Meter.AutoSetMeterTimeDevice {

    /**
     * Serial settings used only for the microcontroller transport, passed unchanged into
     * MeterPortConfig.
     */
    private static final long BAUD_RATE = 9600L;
    private static final int PORT_CONFIGURATION_FLAGS = 544;
    /**
     * Receive timeout set once the header has been accepted, replacing the retry timeout that the
     * constructor gives the base class.
     */
    private static final int BAYER_TIMEOUT = 2000;
    private static final int BAYER_RETRY_TIMEOUT = 3000;
    
    private static final int RECEIVE_FORWARDING_TIMEOUT = 11;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 13;
    private static final int SLEEP_TIMEOUT = 10;
    
    /**
     * Counted by numRetries across TIMEOUT, INCOMPLETE_MESSAGE and METER_PARSE_ERROR; the
     * pre-increment check allows seven retries, and the eighth failure ends the sync.
     */
    private static final int MAX_RETRIES = 8;
    
    /**
     * Field positions in reading records; the header handler picks this pair or the USB pair
     * below, depending on the transport.
     */
    private static final int BAYER_DEFAULT_TIMESTAMP_INDEX = 11;
    private static final int BAYER_DEFAULT_MARKERS_INDEX = 7;

    /**
     * Used only when building USB communication parameters, together with the USB transfer timeout
     * and send-trial count below.
     */
    private static final byte[] BAYER_USB_HEADER = {'B', 'C', 0x01};
    private static final int BAYER_USB_TRANSFER_TIMEOUT = 8000;
    private static final int BAYER_USB_MAX_SEND_TRIALS = 3;
    
    
    private static final int BAYER_USB_TIMESTAMP_INDEX = 8;
    private static final int BAYER_USB_MARKERS_INDEX = 6;

    private static final byte ACK_BYTE = 0x06;
    private static final byte[] ENQ = {0x05};
    private static final byte[] ACK = {0x06};
    private static final Byte[] ACK_BYTE_OBJECT = {ACK_BYTE};
    private static final byte[] NAK = {0x15};
    private static final Byte[] NAK_BYTE_OBJECT = {0x15};
    private static final byte[] EOT = {0x04};
    private static final byte ENQ_BYTE = 0x05;
    private static final byte EOT_BYTE = 0x04;

    private static final String UNITS_MGDL = "mg/dL";
    private static final String UNITS_MMOL = "mmol/L";

    /**
     * Regex for splitting a field into its '^' components; the caret is escaped because
     * String.split takes a regular expression.
     */
    private static final String DELIMITER_COMPONENT = "\\^";

    private static final String GT = ">";
    private static final String LT = "<";

    /**
     * Lower limits for Breeze2, Contour Next EZ and Contour readings; a value at or under the
     * limit that is flagged with '<' is stored as BG_VALUE_LO.
     */
    private static final double BREEZE_CONTOUR_BG_MMOL_LO = 0.5;
    private static final int BREEZE_CONTOUR_BG_MGDL_LO = 9;

    /**
     * Lower limits for every other model, used the same way as the Breeze/Contour limits.
     */
    private static final double CONTOUR_NEXT_BG_MMOL_LO = 1.06;
    private static final int CONTOUR_NEXT_BG_MGDL_LO = 19;

    /**
     * Upper limits; a value over the mmol limit, or at or over the mg/dL limit, that is flagged
     * with '>' is stored as BG_VALUE_HI.
     */
    private static final double BG_MMOL_HI = 33.39;
    private static final int BG_MGDL_HI = 601;

    /**
     * Lengths of the header date field without and with seconds; any other length is treated as a
     * parse error.
     */
    private static final int DATE_STRING_LENGTH = 12; 
    private static final int DATE_STRING_SECONDS_LENGTH = 14;

    /**
     * Expected first component of header field 4 for each USB model; a mismatch is only logged as
     * a warning and the sync goes on.
     */
    private static final Map<SyncDeviceType, String> USB_METER_IDS;

    static {
        Map<SyncDeviceType, String> m = new HashMap<SyncDeviceType, String>();
        m.put(SyncDeviceType.BAYER_CONTOUR_NEXT, "Bayer7350");
        m.put(SyncDeviceType.BAYER_CONTOUR_USB, "Bayer7390");
        m.put(SyncDeviceType.BAYER_CONTOUR_NEXT_LINK, "Bayer6200");
        m.put(SyncDeviceType.BAYER_CONTOUR_NEXT_USB, "Bayer7410");
        USB_METER_IDS = Collections.unmodifiableMap(m);
    }

    /**
     * Protocol position for the whole session; onBytesReceived drops input in NONE, ERROR and
     * DONE, and onSyncError ignores errors in those states.
     */
    private enum ParsingState {

        NONE,
        ESTABLISHING,
        WAITING_HEADER,
        WAITING_PATIENT,
        WAITING_RECORD,
        DONE,
        ERROR,
        SHUT_OFF,
        END_TRANSMISSION,
        ENABLE_REMOTE_COMMAND_MODE,
        SET_METER_DATE,
        SET_METER_TIME,
        ASCENCIA_SET_METER_DATE,
        ASCENCIA_SET_METER_TIME
    }

    /**
     * Set by each order record and kept for the readings that follow it, until the next order
     * record; CONTROLLED marks those readings as controlled.
     */
    private enum OrderState {

        NONE,
        NORMAL,
        CONTROLLED
    };

    /**
     * Step within a three-part Ascensia command (action, command, data); each ACK from the meter
     * sends the next part.
     */
    private enum AscenciaCommandState {
        ACTION_SENT,
        COMMAND_SENT,
        DATA_SENT;
    }

    /**
     * Pieces of the date and time commands still to send; each reply from the meter removes and
     * sends one entry.
     */
    private LinkedList<Byte[]> commandQueue = new LinkedList<Byte[]>();

    private AscenciaCommandState ascenciaCommandState;
    private ByteArrayBuffer buffer;
    private ParsingState parsingState;
    private OrderState orderState;
    /**
     * Frame number of the last glucose reading; starts at -1 so the first reading is always kept.
     */
    private int lastFrameNumber;
    /**
     * Reset to 0 whenever consumeFrame builds a frame, so the retry limit applies to consecutive
     * failures only.
     */
    private int numRetries;
    /**
     * Ensures the meter's units are checked against checkUnits once, on the first glucose reading.
     */
    private boolean unitsNotChecked;
    /**
     * Set once the opening handshake byte has been ACKed, so later non-frame bytes or errors are
     * not treated as the handshake again.
     */
    private boolean receivedENQ;
    /**
     * Set by corrupt-data and corrupt-header errors so the next timeout sends NAK instead of the
     * handshake ACK; cleared after each retry or frame.
     */
    private boolean hasCorruptPackets;
    /**
     * Field indexes for the reading timestamp and markers, chosen when the header arrives; they
     * stay 0 until then.
     */
    private int timestampField = 0;
    private int markersField = 0;
    
    /**
     * Both formats parse in GMT; the first is also used for reading timestamps, and the second
     * only for header dates that include seconds.
     */
    private SimpleDateFormat dateFormatGMT;
    private SimpleDateFormat dateFormatSecondsGMT;

    /**
     * BAYER_RETRY_TIMEOUT goes to the base class; initializeVariables then resets all parsing
     * state for a new session.
     */
    public BayerMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, BAYER_RETRY_TIMEOUT, syncDeviceType);
        initializeVariables();
    }

    /**
     * Builds the date payload as six digits in yyMMdd form from the local time, followed by '|'.
     */
    private String constructSetDateCommand() {
        Date currentDate = DateUtil.getNowLocal();
        String cmdFormat = "%s|";
        SimpleDateFormat cmdDateFormat = new SimpleDateFormat("yyMMdd", Locale.US);
        String date = cmdDateFormat.format(currentDate);
        return String.format(cmdFormat, date);
    }

    /**
     * Builds the time payload as HHmm from the local time followed by '|', for example 14:05 gives
     * "1405|".
     */
    private String constructSetTimeCommand() {
        Date currentTime = DateUtil.getNowLocal();
        String cmdFormat = "%s|";
        SimpleDateFormat cmdTimeFormat = new SimpleDateFormat("HHmm", Locale.US);
        String time = cmdTimeFormat.format(currentTime);
        return String.format(cmdFormat, time);
    }

    /**
     * Takes at most one frame from buffer: it starts at the first STX byte (2), or at 0 if there
     * is none, and ends at the first CR LF after that. If no CR LF is present yet, it returns null
     * and leaves the buffer to collect more bytes. For buffer 04 02 'x' 0D 0A, stx is 1 and end is
     * 3, so the frame covers four bytes. Whether the frame builds or not, the whole buffer is
     * cleared, including any bytes after the CR LF.
     */
    private BayerFrame consumeFrame() throws IllegalArgumentException {
        // look for the start of frame (STX)
        int stx = 0;
        while (stx < buffer.length() && buffer.byteAt(stx) != 2) {
            stx++;
        }
        if (stx >= buffer.length()) {
            // no start of frame found, scan from the beginning of the buffer
            stx = 0;
        }
        // Stops one byte before the end so that end + 1 is a valid index; a buffer shorter than
        // two bytes never yields a frame.
        for (int end = stx; end < (buffer.length() - 1); end++) {
            if ((buffer.byteAt(end) == 13) && (buffer.byteAt(end + 1) == 10)) {
                // found end of frame
                logger.d(Logging.Tags.METER, "Found end of frame");
                BayerFrame frame = null;
                try {
                    frame = new BayerFrame(buffer.toByteArray(), stx, end + 2 - stx);
                    numRetries = 0;
                } catch (IllegalArgumentException e) {
                    logger.e(Logging.Tags.METER, "BayerFrame exception: " + e.toString());
                    if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                        error(SyncDeviceError.PARSE);
                        parsingState = ParsingState.ERROR;
                    }
                }
                hasCorruptPackets = false;
                buffer.clear();
                return frame;
            }
        }
        return null;
    }

    /**
     * Sends EOT; for Contour Next, Next USB and Next Link it then waits in SHUT_OFF for the
     * meter's ENQ before completing, while other models complete at once.
     */
    private void enterFinalParsingStateForDevice() {
        // Send EOT and advance to finished or shut-off state
        // based on connected device.
        output(EOT);

        if (syncDeviceType == SyncDeviceType.BAYER_CONTOUR_NEXT_LINK  ||
                syncDeviceType == SyncDeviceType.BAYER_CONTOUR_NEXT_USB ||
                syncDeviceType == SyncDeviceType.BAYER_CONTOUR_NEXT) {
            parsingState = ParsingState.SHUT_OFF;
        } else {
            complete();
            parsingState = ParsingState.DONE;
        }

    }

    /**
     * Adds the bytes as unsigned values, keeps the low eight bits and formats them as two
     * uppercase hex digits; for "W|" the sum is 0x57 + 0x7C = 0xD3, giving "D3".
     */
    private String get8BitChecksum(byte[] b) {
        int sum = 0;
        for (byte elem : b) {
            sum += elem & 0xFF;
        }
        return String.format("%02X", sum & 0xFF);
    }

    /**
     * Must run before any bytes are parsed; the buffer's 50 bytes is only an initial capacity, and
     * it grows as frames are appended.
     */
    private void initializeVariables() {
        buffer = new ByteArrayBuffer(50);
        parsingState = ParsingState.NONE;
        orderState = OrderState.NONE;
        lastFrameNumber = -1;
        numRetries = 0;
        meterReadings = new LinkedList<GKReading>();
        dateFormatGMT = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
        dateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        dateFormatSecondsGMT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dateFormatSecondsGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        unitsNotChecked = true;
        receivedENQ = false;
        hasCorruptPackets = false;
    }

    /**
     * Matches an 'A' that does not directly follow a 'Z'; "A" matches, while "ZA" alone does not.
     */
    private boolean isAfterMealReading(String markers) {
        Pattern p = Pattern.compile("(?<!Z)A");
        Matcher m = p.matcher(markers);
        return m.find();
    }

    /**
     * Same rule for 'B': a 'B' directly after 'Z' is ignored.
     */
    private boolean isBeforeMealReading(String markers) {
        Pattern p = Pattern.compile("(?<!Z)B");
        Matcher m = p.matcher(markers);
        return m.find();
    }

    /**
     * Same rule for 'C'; a match marks the reading as controlled, in addition to the order state
     * and field 8.
     */
    private boolean isControlReading(String markers) {
        Pattern p = Pattern.compile("(?<!Z)C");
        Matcher m = p.matcher(markers);
        return m.find();        
    }

    /**
     * Writes the command one byte per output call instead of as a single block.
     */
    private void outputAscensiaCmd(Byte[] byteArray) {
        for (byte b : byteArray) {
            output(new byte[]{b});
        }
    }

    /**
     * Microcontroller links get a serial port configuration; USB works only for the four Contour
     * models listed, and any other model or transport throws.
     */
    @Override
    public CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException {
        CommunicationParameters communicationParameters;
        if (transportType == TransportType.MICROCONTROLLER) {
            MeterPortConfig portConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS, RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
            communicationParameters = new MicrocontrollerCommunicationParameters(portConfig);
        } else if (transportType == TransportType.USB) {
            switch (syncDeviceType) {
            case BAYER_CONTOUR_USB:
            case BAYER_CONTOUR_NEXT:
            case BAYER_CONTOUR_NEXT_USB:
            case BAYER_CONTOUR_NEXT_LINK:
                communicationParameters = new UsbStandardCommunicationParameters(BAYER_USB_HEADER, BAYER_USB_TRANSFER_TIMEOUT, BAYER_USB_MAX_SEND_TRIALS);
                break;
            default:
                throw new MeterNotSupportedException();
            }
        } else {
            throw new TransportNotSupportedException();
        }
        return communicationParameters;
    }

    /**
     * Runs the protocol state machine for each chunk of incoming bytes; it is synchronized with
     * onSyncCancelled so a cancel cannot interleave with a state change.
     */
    @Override
    public void onBytesReceived(byte[] bytes) {
        synchronized (this) {
            logger.e("Parsing state : " + parsingState.toString());
            // After the final EOT these models must send ENQ as the first byte of a chunk before
            // the sync is completed; anything else is ignored.
            if (parsingState == ParsingState.SHUT_OFF) {
                if (bytes[0] == ENQ_BYTE) {
                    complete();
                    parsingState = ParsingState.DONE;
                }
                return;
            }
            if (ParsingState.NONE == parsingState) {
                logger.d(Logging.Tags.METER, "Ignoring data in parse state " + parsingState);
                return;
            }
            if (ParsingState.ERROR == parsingState) {
                logger.d(Logging.Tags.METER, "Ignoring data in parse state " + parsingState);
                return;
            }
            if (ParsingState.DONE == parsingState) {
                logger.d(Logging.Tags.METER, "Ignoring data in parse state " + parsingState);
                return;
            }
            // Only chunks in an active state reach the base class; those dropped above never get
            // there.
            super.onBytesReceived(bytes);

            int startOfFrame = 0;

            if (ParsingState.ESTABLISHING == parsingState) {
                // Leading EOT bytes are skipped, so a chunk made only of EOTs leaves the state
                // unchanged.
                while (startOfFrame < bytes.length && EOT_BYTE == bytes[startOfFrame]) {
                    startOfFrame++;
                }
                if (startOfFrame == bytes.length) {
                    //if we receive EOT bytes only, return
                    return;
                }
                // The first non-EOT chunk that does not start with STX counts as the meter's
                // opening handshake: it is ACKed and the header is awaited. A chunk that starts
                // with STX falls through and is parsed as the header frame right away.
                if (2 != bytes[startOfFrame] && !receivedENQ) {
                    parsingState = ParsingState.WAITING_HEADER;
                    output(ACK);
                    receivedENQ = true;
                    logger.d(Logging.Tags.METER, "state waiting header");
                    return;
                } else {
                    parsingState = ParsingState.WAITING_HEADER;
                    logger.d(Logging.Tags.METER, "state waiting header");
                }
            }
            //After the terminator, send any queued command or enter remote command mode
            else if (parsingState == ParsingState.END_TRANSMISSION) {
                // Reached on the first reply after the terminator ACK; when nothing is queued, ENQ
                // asks the meter to accept remote commands.
                if (commandQueue.isEmpty()) {
                    parsingState = ParsingState.ENABLE_REMOTE_COMMAND_MODE;
                    output(ENQ);
                } else {
                    output(ByteUtility.toPrimitiveByteArray(commandQueue.remove()));
                }
                buffer.clear();
                return;

            }
            else if (parsingState == ParsingState.ENABLE_REMOTE_COMMAND_MODE) {
                // Queues the date-setting sequence; Breeze2 also gets a checksum over the joined
                // "W|D|" plus date text, followed by CR. The first piece is sent now, and each
                // later reply sends one more.
                commandQueue.add(ByteUtility.toByteArray("W|"));
                commandQueue.add(ByteUtility.toByteArray("D|"));
                commandQueue.add(ByteUtility.toByteArray(constructSetDateCommand()));
                if (syncDeviceType == SyncDeviceType.BAYER_BREEZE2) {
                    String cmdString = "W|D|";
                    cmdString += constructSetDateCommand();
                    String checksumString = get8BitChecksum(cmdString.getBytes());
                    checksumString += "\r";
                    commandQueue.add(ByteUtility.toByteArray(checksumString));
                }
                parsingState = ParsingState.SET_METER_DATE;
                output(ByteUtility.toPrimitiveByteArray(commandQueue.remove()));
                buffer.clear();
                return;
            } else if (parsingState == ParsingState.ASCENCIA_SET_METER_DATE) {
                // Each ACK sends the next part of the date command; after the data is sent, the
                // next ACK sends CR and then starts the time command with "W|".
                if (bytes[0] == ACK_BYTE) {
                    switch (ascenciaCommandState) {
                    case ACTION_SENT:
                        outputAscensiaCmd(ByteUtility.toByteArray("D|"));
                        ascenciaCommandState = AscenciaCommandState.COMMAND_SENT;
                        buffer.clear();
                        break;
                    case COMMAND_SENT:
                        outputAscensiaCmd(ByteUtility.toByteArray(constructSetDateCommand()));
                        ascenciaCommandState = AscenciaCommandState.DATA_SENT;
                        buffer.clear();
                        break;
                    case DATA_SENT:
                        outputAscensiaCmd(ByteUtility.toByteArray("\r"));
                        buffer.clear();
                        outputAscensiaCmd(ByteUtility.toByteArray("W|"));
                        parsingState = ParsingState.ASCENCIA_SET_METER_TIME;
                        ascenciaCommandState = AscenciaCommandState.ACTION_SENT;
                        break;
                    }
                }
            } else if (parsingState == ParsingState.ASCENCIA_SET_METER_TIME) {
                // Same three-step sequence for the time; the ACK after the data sends CR and ends
                // the session through enterFinalParsingStateForDevice.
                if (bytes[0] == ACK_BYTE) {
                    switch (ascenciaCommandState) {
                    case ACTION_SENT:
                        outputAscensiaCmd(ByteUtility.toByteArray("T|"));
                        ascenciaCommandState = AscenciaCommandState.COMMAND_SENT;
                        buffer.clear();
                        break;
                    case COMMAND_SENT:
                        outputAscensiaCmd(ByteUtility.toByteArray(constructSetTimeCommand()));
                        ascenciaCommandState = AscenciaCommandState.DATA_SENT;
                        buffer.clear();
                        break;
                    case DATA_SENT:
                        outputAscensiaCmd(ByteUtility.toByteArray("\r"));
                        buffer.clear();
                        enterFinalParsingStateForDevice();
                        break;
                    }
                }
            } else if (parsingState == ParsingState.SET_METER_DATE) {
                // The empty check comes before remove, so the last date piece goes out in this
                // state, and the reply to it starts the time sequence with "W|".
                if (commandQueue.isEmpty()) {
                    commandQueue.add(ByteUtility.toByteArray("W|"));
                    commandQueue.add(ByteUtility.toByteArray("T|"));
                    commandQueue.add(ByteUtility.toByteArray(constructSetTimeCommand()));

                    if (syncDeviceType == SyncDeviceType.BAYER_BREEZE2) {
                        String cmdString = "W|T|";
                        cmdString += constructSetTimeCommand();
                        String checksumString = get8BitChecksum(cmdString.getBytes());
                        checksumString += "\r";
                        commandQueue.add(ByteUtility.toByteArray(checksumString));
                    }

                    parsingState = ParsingState.SET_METER_TIME;
                }
                output(ByteUtility.toPrimitiveByteArray(commandQueue.remove()));
                buffer.clear();
                return;
            } else if (parsingState == ParsingState.SET_METER_TIME) {
                // The reply to the last time piece ends the session; the contents of the reply are
                // not checked in either set-time state.
                if (commandQueue.isEmpty()) {
                    enterFinalParsingStateForDevice();
                } else {
                    output(ByteUtility.toPrimitiveByteArray(commandQueue.remove()));
                }
                return;
            }


            // Bytes from the first non-EOT byte onward are added to any partial frame left from
            // earlier chunks.
            buffer.append(bytes, startOfFrame, bytes.length - startOfFrame);

            BayerFrame currentFrame = consumeFrame();

            while (currentFrame != null) {
                logger.d(Logging.Tags.METER, "found frame " + currentFrame.getText());

                int frameNumber = currentFrame.getFrameNumber();

                if (ParsingState.WAITING_HEADER == parsingState) {
                    // A non-header frame here means the meter is already mid-transfer, so the sync
                    // stops with BAD_STATE and sends no ACK.
                    if (currentFrame.getRecordType() != BayerFrame.RecordType.HEADER) {
                        logger.e(Logging.Tags.METER, "Meter Bad State: User cancelled and restarted sync.");
                        error(SyncDeviceError.BAD_STATE);
                        parsingState = ParsingState.DONE;
                        return;
                    }

                    String fourthHeaderField = currentFrame.getField(4);

                    if (transportType == TransportType.USB) {
                        // Only the USB transport checks the model ID in the first '^' component; a
                        // mismatch or a missing type is only logged.
                        String usbMeterId = fourthHeaderField.split(DELIMITER_COMPONENT)[0];
                        if (usbMeterId != null && syncDeviceType != null) {
                            if (!usbMeterId.equals(USB_METER_IDS.get(syncDeviceType))) {
                                logger.w(Logging.Tags.METER, "usb meter should have the id \"" + USB_METER_IDS.get(syncDeviceType) +
                                        "\" but responded with type \"" + usbMeterId + "\"");
                            }
                        } else {
                            logger.w(Logging.Tags.METER, "could not verify usb meter id: meterGuid=" + usbMeterId +
                                    " meterType=" + syncDeviceType);
                        }

                        timestampField = BAYER_USB_TIMESTAMP_INDEX;
                        markersField = BAYER_USB_MARKERS_INDEX;
                    } else {
                        timestampField = BAYER_DEFAULT_TIMESTAMP_INDEX;
                        markersField = BAYER_DEFAULT_MARKERS_INDEX;
                    }

                    // The third '^' component of field 4 becomes the serial number; a field with
                    // fewer than three components throws here.
                    String[] meterIdFields = fourthHeaderField.split(DELIMITER_COMPONENT);
                    serialNumber = meterIdFields[2];
                    initializeMeterSync(true);
                    try {
                        // Field 13 holds the meter's clock in GMT; 12 characters parse without
                        // seconds and 14 with seconds, and any other length goes through the
                        // parse-error path.
                        String dateField = currentFrame.getField(13);
                        int dateFieldLength = dateField.length();

                        if (dateFieldLength == DATE_STRING_LENGTH) {
                            meterDateGMT = dateFormatGMT.parse(dateField);
                        } else if (dateFieldLength == DATE_STRING_SECONDS_LENGTH) {
                            meterDateGMT = dateFormatSecondsGMT.parse(dateField);
                        } else {
                            logger.e(Logging.Tags.METER, "Error date string was unexpected length of: " + dateFieldLength);
                            throw new ParseException("Unexpected date string length", 0);
                        }

                        // When auto set time is on, the current GMT time is stored as the meter's
                        // new date.
                        if (mAutoSetTime) {
                            setNewMeterDate(DateUtil.getNowGMT());
                        }

                    } catch (ParseException e) {
                        logger.e(Logging.Tags.METER, "Error parsing header date");
                        if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                            error(SyncDeviceError.PARSE);
                            parsingState = ParsingState.ERROR;
                        }
                        return;
                    }
                    // The shorter receive timeout and the move to WAITING_PATIENT happen only
                    // after the header parsed, so a failed header is retried under the old
                    // settings.
                    setReceiveTimeout(BAYER_TIMEOUT);
                    parsingState = ParsingState.WAITING_PATIENT;
                    output(ACK);
                } else if (ParsingState.WAITING_PATIENT == parsingState) {
                    if (currentFrame.getRecordType() != BayerFrame.RecordType.PATIENT) {
                        logger.e(Logging.Tags.METER, "Expected patient record");
                        if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                            error(SyncDeviceError.PARSE);
                            parsingState = ParsingState.ERROR;
                        }
                        return;
                    }
                    parsingState = ParsingState.WAITING_RECORD;
                    output(ACK);
                } else if (ParsingState.WAITING_RECORD == parsingState) {
                    if (currentFrame.getRecordType() == BayerFrame.RecordType.ORDER) {
                        // An order record with at least 12 fields whose field 11 is "Q" marks the
                        // following readings as controlled; any other order record resets the
                        // state to NORMAL.
                        if (currentFrame.numFields() >= 12 &&
                                currentFrame.getField(11).equals("Q")) {
                            orderState = OrderState.CONTROLLED;
                        } else {
                            orderState = OrderState.NORMAL;
                        }
                    } else if (currentFrame.getRecordType() == BayerFrame.RecordType.READING) {
                        // Reading records for anything other than glucose are ACKed below without
                        // being stored.
                        if (currentFrame.getField(2).equals("^^^Glucose")) {
                            GKReading reading = new GKReading();

                            try {
                                // Reading timestamps always use the 12-character format at the
                                // index chosen from the transport when the header arrived.
                                reading.timestampGMT = dateFormatGMT.parse(currentFrame.getField(timestampField));
                            } catch (ParseException e) {
                                logger.e(Logging.Tags.METER, "Error parsing reading timestamp");
                                if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                                    error(SyncDeviceError.PARSE);
                                    parsingState = ParsingState.ERROR;
                                }
                                return;
                            }

                            String units = currentFrame.getField(4).split(DELIMITER_COMPONENT)[0];

                            // The first glucose reading fixes the meter's units: "mmol/L" counts
                            // as mmol and anything else as mg/dL. If checkUnits refuses them, the
                            // sync stops with INCOMPATIBLE_UNITS.
                            if (unitsNotChecked) {
                                unitsNotChecked = false;
                                BloodGlucoseUnits meterBGUnits;
                                if (units.equals(UNITS_MMOL)) {
                                    logger.e("Meter is MMOL");
                                    meterBGUnits = BloodGlucoseUnits.MMOL;
                                } else {
                                    logger.e("Meter is MGDL");
                                    meterBGUnits = BloodGlucoseUnits.MGDL;
                                }
                                if (!checkUnits(meterBGUnits)) {
                                    error(SyncDeviceError.INCOMPATIBLE_UNITS);
                                    parsingState = ParsingState.ERROR;
                                    return;
                                }
                            }

                            // The value is in field 3 and the '<' or '>' flag in field 6. For a
                            // Contour Next, "1.06" with '<' gives 1.06 - 1.06 = 0 < 0.001, so it
                            // is stored as LO, and "33.4" with '>' gives 0.01 > 0.001, so it is
                            // stored as HI.
                            if (units.equals(UNITS_MMOL)) {
                                double cgmsMmol = Double.parseDouble(currentFrame.getField(3));
                                boolean isBreezeContour = syncDeviceType.equals(SyncDeviceType.BAYER_BREEZE2) 
                                        || syncDeviceType.equals(SyncDeviceType.BAYER_CONTOUR_NEXT_EZ)
                                        || syncDeviceType.equals(SyncDeviceType.BAYER_CONTOUR);
                                if (cgmsMmol - (isBreezeContour ? BREEZE_CONTOUR_BG_MMOL_LO : CONTOUR_NEXT_BG_MMOL_LO) < 0.001 &&
                                        currentFrame.getField(6).contains(LT)) {
                                    reading.bg = GKReading.BG_VALUE_LO;
                                } else if (cgmsMmol - BG_MMOL_HI > 0.001 && currentFrame.getField(6).contains(GT)) {
                                    reading.bg = GKReading.BG_VALUE_HI;
                                } else {
                                    reading.bg = ConversionUtil.mmolToInternal(cgmsMmol);
                                }
                            } else if (units.equals(UNITS_MGDL)) {
                                int cgmsMgdl = Integer.parseInt(currentFrame.getField(3));
                                double dCgmsMgdl = cgmsMgdl;
                                boolean isBreezeContour = syncDeviceType.equals(SyncDeviceType.BAYER_BREEZE2) 
                                        || syncDeviceType.equals(SyncDeviceType.BAYER_CONTOUR_NEXT_EZ)
                                        || syncDeviceType.equals(SyncDeviceType.BAYER_CONTOUR);
                                // For a Contour Next, "19" with '<' is LO and "20" with '<' is
                                // converted normally; "601" with '>' is HI.
                                if (dCgmsMgdl <= (isBreezeContour ? BREEZE_CONTOUR_BG_MGDL_LO : CONTOUR_NEXT_BG_MGDL_LO) &&
                                        currentFrame.getField(6).contains(LT)) {
                                    reading.bg = GKReading.BG_VALUE_LO;
                                } else if (cgmsMgdl >= BG_MGDL_HI && currentFrame.getField(6).contains(GT)) {
                                    reading.bg = GKReading.BG_VALUE_HI;
                                } else {
                                    reading.bg = ConversionUtil.mgdlToInternal(dCgmsMgdl);
                                }
                            } else {
                                logger.e(Logging.Tags.METER, "Error parsing reading units");
                                if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                                    error(SyncDeviceError.PARSE);
                                    parsingState = ParsingState.ERROR;
                                }
                                return;
                            }

                            reading.userMealTag = 0;

                            String markers = currentFrame.getField(markersField);
                            
                            // After-meal wins over before-meal, so markers that contain both an
                            // 'A' and a 'B' not preceded by 'Z' give tag 2.
                            if (isAfterMealReading(markers)) {
                                reading.meterMealTag = 2;
                            } else if (isBeforeMealReading(markers)) {
                                reading.meterMealTag = 1;
                            } else {
                                reading.meterMealTag = 0;
                            }

                            // Field 8 equal to E\D or E also marks a reading as controlled,
                            // whatever the order state is.
                            if (OrderState.CONTROLLED == orderState || 
                                    (currentFrame.getField(8).equals("E\\D") || (currentFrame.getField(8).equals("E")))) {
                                reading.setControlled();
                            }

                            if (isControlReading(markers)) {
                                reading.setControlled();
                            }

                            // A reading with the same frame number as the previous one is taken as
                            // a resend and not stored; lastFrameNumber is updated either way, so
                            // frames 3, 3, 4 give two readings.
                            if (frameNumber != lastFrameNumber) {
                                meterReadings.add(reading);
                                logger.d(Logging.Tags.METER, "BG: " + reading.bg + " Timestamp: " +
                                        DateUtil.formatDateGMT(reading.timestampGMT));
                                progressChanged(meterReadings.size(), -1);
                            }
                            lastFrameNumber = frameNumber;
                        }
                    } else if (currentFrame.getRecordType() == BayerFrame.RecordType.TERMINATOR) {
                        // Clock setting after the terminator is done only for models that do not
                        // use USB; the ACK starts the END_TRANSMISSION exchange. All other cases
                        // send EOT at once.
                        if (mAutoSetTime && !syncDeviceType.usesUsb()) {
                            parsingState = ParsingState.END_TRANSMISSION;
                            output(ACK);

                        } else {
                            enterFinalParsingStateForDevice();
                        }

                        return;
                    } else {
                        logger.e(Logging.Tags.METER, "Invalid record type");
                        if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                            error(SyncDeviceError.PARSE);
                            parsingState = ParsingState.ERROR;
                        }
                        return;
                    }
                    // Header and patient frames are ACKed inside their own branches; this ACK
                    // covers order and reading frames.
                    output(ACK);
                } else {
                    logger.e(Logging.Tags.METER, "Invalid state");
                    if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
                        error(SyncDeviceError.PARSE);
                        parsingState = ParsingState.ERROR;
                    }
                }
                // consumeFrame cleared the buffer after the frame above, so this call returns
                // null, and each chunk handles at most one frame.
                currentFrame = consumeFrame();
            }
        }
    }

    @Override
    public void onSyncCancelled(boolean byRemote) {
        // Moving to DONE makes onBytesReceived and onSyncError ignore anything that arrives after
        // the cancel.
        super.onSyncCancelled(byRemote);
        synchronized (this) {
            parsingState = ParsingState.DONE;
        }
    }
    
    /**
     * Returns true when the error was handled, by ignoring it or asking for a resend, and false
     * when the caller should report it; the states where input is ignored also return true, so
     * nothing is reported twice.
     */
    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError error) {
        if (ParsingState.NONE == parsingState ||
                ParsingState.ERROR == parsingState ||
                ParsingState.DONE == parsingState) {
            logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + parsingState);
            return true;
        }

        switch (error) {
        case TIMEOUT:
            logger.d(Logging.Tags.METER, "Timeout = " + meterReadings.size());

            // When no corrupt packet was seen during the handshake, a timeout is answered with ACK
            // as if the ENQ had arrived; otherwise NAK asks for the last frame again.
            if (++numRetries < MAX_RETRIES) {
                buffer.clear();
                if (parsingState == ParsingState.ESTABLISHING && !hasCorruptPackets) {
                    receivedENQ = true;
                    output(ACK);
                } else {
                    output(NAK);
                }
                hasCorruptPackets = false;
                return true;
            } else {
                logger.e(Logging.Tags.NONE, "MAX_RETRIES reached for message.");
                parsingState = ParsingState.ERROR;
            }
            break;
        // Corrupt data or headers are not NAKed at once; outside the handshake they only set
        // hasCorruptPackets, so the next timeout sends NAK.
        case CORRUPT_DATA:
            logger.d(Logging.Tags.METER, "Corrupt data checksum = " + meterReadings.size());
            if (parsingState == ParsingState.ESTABLISHING && !receivedENQ) {
                output(ACK);
                receivedENQ = true;
                return true;
            } else {
                hasCorruptPackets = true;
                return true;
            }
        case CORRUPT_HEADER:
            logger.d(Logging.Tags.METER, "Corrupt header checksum = " + meterReadings.size());
            if (parsingState == ParsingState.ESTABLISHING && !receivedENQ) {
                hasCorruptPackets = false;
                receivedENQ = true;
                output(ACK);
                return true;
            } else {
                hasCorruptPackets = true;
                return true;
            }
        case INCOMPLETE_MESSAGE:
            logger.d(Logging.Tags.METER, "Incomplete message = " + meterReadings.size());
            // An incomplete message before any handshake is ACKed as the handshake; after it, NAK
            // asks the meter to resend.
            if (++numRetries < MAX_RETRIES) {
                buffer.clear();
                if (receivedENQ) {
                    output(NAK);
                } else {
                    output(ACK);
                    receivedENQ = true;
                }
                hasCorruptPackets = false;
                return true;
            } else {
                logger.e(Logging.Tags.NONE, "MAX_RETRIES reached for message.");
                parsingState = ParsingState.ERROR;
            }
            break;
        case METER_PARSE_ERROR:
            logger.d(Logging.Tags.METER, "Meter parse error = " + meterReadings.size());

            // Clears the partial frame and NAKs until the shared retry count reaches MAX_RETRIES,
            // then falls to ERROR and returns false so the caller reports the parse error.
            if (++numRetries < MAX_RETRIES) {
                buffer.clear();					
                output(NAK);
                return true;
            } else {
                logger.e(Logging.Tags.NONE, "MAX_RETRIES reached for message.");
                parsingState = ParsingState.ERROR;
            }
            break;
        default:
            break;
        }
        return false;
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();
        // Moves out of NONE so that onBytesReceived starts handling data; the first chunk is then
        // treated as the handshake or the header.
        parsingState = ParsingState.ESTABLISHING;
    }

    @Override
    public void setAutoSetTimeFlag(boolean autoSetTime) {
        // Read when the header is parsed and at the terminator, so it must be set before the sync
        // reaches them.
        mAutoSetTime = autoSetTime;
    }

    @Override
    public void setNewMeterDate(Date date) {
        // Also called from header parsing with the current GMT time when auto set time is on.
        mNewMeterDateGmt = date;
    }
}
