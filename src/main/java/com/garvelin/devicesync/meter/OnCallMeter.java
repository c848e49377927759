/*
 * Talks to a blood glucose meter over a microcontroller serial port or over BLE, using a state
 * machine driven by incoming bytes. onBytesReceived appends each chunk to messageByte and
 * dispatches on the current state. The normal order is: read the serial number, read the meter
 * clock, optionally set the clock, then upload the log and parse it into readings. Every frame
 * sent or accepted is SOM, protocol byte, command byte, space, payload, 0x06, decimal CRC-16
 * digits and a carriage return. validate checks the CRC and that the echoed command matches the
 * state. A meter that opens with an upload frame switches the flow to auto-sync, where the log
 * comes first and the serial number and time are read afterwards.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.bluetooth.BluetoothCommunicationParameters;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class OnCallMeter extends Meter implements DeviceCommunicationListener {
    /**
     * Public receive timeouts in milliseconds; BLE_METER_TIMEOUT is the default used by
     * resetTimerTask().
     */
    public static final int BLE_METER_CONNECTION_TIMEOUT = 10000;
    public static final int BLE_METER_TIMEOUT = 5000;

    private static final byte DATETIME_SET_COMMAND_FIELD =  (byte)'C';
    private static final byte REAL_DATETIME_READ_COMMAND_FIELD = (byte)'j';
    private static final byte METER_ID_READ_COMMAND_FIELD = (byte)'B';
    private static final byte UPLOAD_LOG_COMMAND_FIELD = (byte)'Z';
    /**
     * Separates the frame body from its decimal CRC digits; the CRC covers every byte before it.
     */
    private static final byte CRC_ACK = (byte) 0x06;
    private static final byte AUTO_SYNC_HANDSHAKE = (byte) '1';

    private static final byte SOM = (byte)'&';
    private static final byte PROTOCOL = (byte)'D';

    private static final byte DATA_SPACE = (byte)' ';
    private static final byte EOM = (byte) '\r';
    /**
     * Second space-separated token of an upload reply when the meter has no log entries.
     */
    private static final byte NO_LOG = 'y';

    /**
     * Serial settings used only for the microcontroller transport in
     * createCommunicationParameters.
     */
    private static final long BAUD_RATE = 9600;
    private static final int PORT_CONFIGURATION_FLAGS = 0;
    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 128;
    private static final int SLEEP_TIMEOUT = 0x3c;

    private static final int ONCALL_TIMEOUT = 2500;
    /**
     * Estimated bytes per log record, used only to size the progress total against maxLogCount.
     */
    private static final int ROUGH_READING_SIZE = 28;
    private static final byte RECORD_SEPARATOR = (byte)0x1E;
    /**
     * SOM, protocol, command and space, so the command byte sits at index 2 of every frame.
     */
    private static final int HEADER_LENGTH = 4;

    /* Instance variables */
    private ParsingState state;
    /**
     * Number of log entries announced by the meter, lowered by one for each control reading so it
     * can be compared with the stored reading count; zero means the count has not been read yet.
     */
    private int maxLogCount;
    /**
     * Bytes received but not yet consumed. validate empties it when a frame is accepted, has no
     * SOM or carries the wrong command, and leaves it intact while a frame is incomplete or fails
     * its CRC.
     */
    private byte[] messageByte;
    /**
     * Set when the meter starts the exchange itself with an upload frame instead of answering a
     * serial number request.
     */
    private Boolean isAutoSync = false;
    /**
     * Parsed non-control readings, kept apart from meterReadings until duplicates are filtered at
     * the end.
     */
    List<GKReading> meterReadingsLocal;


    protected OnCallMeter(SyncHandler syncHandler,
                          SyncDeviceType deviceType) throws TransportNotSupportedException, MeterNotSupportedException {
        super(syncHandler, ONCALL_TIMEOUT, deviceType);
        initializeVariables();
    }

    /**
     * Builds the set-time payload: year minus 2000, 1-based month, day, hour, minute and second,
     * each as unpadded decimal followed by a space. For example, minute 7 is sent as "7 " and
     * Calendar.MONTH 0 as "1 ". Fields come from the default time zone of Calendar.getInstance().
     */
    private byte[] constructTimeData(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        StringBuilder sb = new StringBuilder();
		/*
		 * the year is sent as an offset from 2000
		 */
        sb.append(String.valueOf(calendar.get(Calendar.YEAR) - 2000));
        sb.append(" ");
        sb.append(String.valueOf(calendar.get(Calendar.MONTH) + 1));
        sb.append(" ");
        sb.append(String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
        sb.append(" ");
        sb.append(String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
        sb.append(" ");
        sb.append(String.valueOf(calendar.get(Calendar.MINUTE)));
        sb.append(" ");
        sb.append(String.valueOf(calendar.get(Calendar.SECOND)));
        sb.append(" ");

        byte[] dateBytes = sb.toString().getBytes(StandardCharsets.US_ASCII);

        return dateBytes;
    }

    /**
     * Once a valid ID reply is available, stores it as the serial number and requests the meter
     * clock. While the reply is incomplete nothing is sent, so the next chunk retries.
     */
    private void getSerialNumberResponse(byte data[]) {
        byte[] validated = validate(data);
        if (validated.length != 0) {
            serialNumber = new String(validated, StandardCharsets.US_ASCII);
            state = ParsingState.GET_TIME;

            byte cmdText[] = generateCommand(REAL_DATETIME_READ_COMMAND_FIELD, null);
            output(cmdText);
        }
    }

    /**
     * Reads the clock reply from messageByte, not from the argument, and uses the parsed date only
     * to decide whether to move on. With auto-set on, the local current time is sent and recorded,
     * and SET_TIME waits for the ack. Otherwise auto-sync finishes here, since its log was already
     * read, and a manual sync requests the log.
     */
    private void getTimeResponse(byte[] data) {
        Date date = parseTime(validate(messageByte));
        if(date != null){
            if(mAutoSetTime){
                Date now = DateUtil.getNowLocal();
                byte[] aDate = constructTimeData(now);
                setNewMeterDate(now);

                state = ParsingState.SET_TIME;

                byte cmdText[] = generateCommand(DATETIME_SET_COMMAND_FIELD, aDate);
                output(cmdText);
            }else{
                if(isAutoSync){
                    state = ParsingState.DONE;
                }else{
                    state = ParsingState.UPLOAD_LOG;
                    byte cmdText[] = generateCommand(UPLOAD_LOG_COMMAND_FIELD, null);
                    output(cmdText);
                }
            }
        }
    }

    /**
     * Also resets the state to GET_SERIAL_NUMBER and seeds meterDateGMT with the current GMT time.
     */
    private void initializeVariables() {
        meterReadings = new LinkedList<GKReading>();
        meterReadingsLocal = new LinkedList<GKReading>();
        state = ParsingState.GET_SERIAL_NUMBER;
        messageByte = new byte[0];
        maxLogCount = 0;
        meterDateGMT = DateUtil.getNowGMT();
    }

    /**
     * Splits a validated upload frame at RECORD_SEPARATOR bytes and parses each record lying
     * between two boundaries. Bytes before the first separator are skipped, and the final array
     * index also counts as a boundary, so the last record ends one byte short of the array end.
     * For example, [0x1E, r1, 0x1E, r2, x] parses r1 and r2. Parsing stops early if the state
     * becomes DONE, and the state is marked DONE once stored readings equal maxLogCount.
     */
    private void parseLog(byte[] dataBytes) {
        byte[] validated = validate(dataBytes);
        if (validated == null || validated.length == 0) return;

        int lastIndex = -1;
        for (int i = 0; i < validated.length; i++) {
            /*
             * get last one at end
             */
            if (validated[i] == RECORD_SEPARATOR || (i == validated.length-1)) {
                if (lastIndex != -1) {
                    if (lastIndex == -1)
                        return;

                    byte[] tmpBytes = Arrays.copyOfRange(validated, lastIndex + 1, i);
                    processLogData(tmpBytes);

                    if (state == ParsingState.DONE)
                        return;
                }
                lastIndex = i;
            }
        }
        if (meterReadingsLocal.size() == maxLogCount) {
            state = ParsingState.DONE;
        }
    }

    /**
     * Log timestamps are 10 ASCII digits MMDDYYhhmm read as GMT, with seconds and milliseconds
     * zeroed; any other length gives null.
     */
    private Date parseLogTime(byte[] timeBytes) {
        if (timeBytes.length != 10)
            return null;

        int month = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 0, 2), StandardCharsets.US_ASCII));
        int day = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 2, 4), StandardCharsets.US_ASCII));
        int year = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 4, 6), StandardCharsets.US_ASCII));
        int hour = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 6, 8), StandardCharsets.US_ASCII));
        int min = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 8, 10), StandardCharsets.US_ASCII));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(DateUtil.TIME_ZONE_GMT);
        calendar.set(year + 2000, month - 1, day, hour, min);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * Clock replies are 12 ASCII digits YYMMDDhhmmss read as GMT; an empty array, which validate
     * returns for an incomplete frame, gives null.
     */
    private Date parseTime(byte timeBytes[]) {
        if(timeBytes.length == 0){
            return null;
        }
        int year = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 0, 2), StandardCharsets.US_ASCII));
        int month = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 2, 4), StandardCharsets.US_ASCII)) - 1;
        int day = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 4, 6), StandardCharsets.US_ASCII));
        int hour = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 6, 8), StandardCharsets.US_ASCII));
        int min = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 8, 10), StandardCharsets.US_ASCII));
        int sec = Integer.parseInt(new String(Arrays.copyOfRange(timeBytes, 10, 12), StandardCharsets.US_ASCII));

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(DateUtil.TIME_ZONE_GMT);
        calendar.set(year + 2000, month, day, hour, min, sec);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * A record must have exactly six space-separated fields or it is skipped: timestamp, mg/dL
     * value, flag bits, then three fields not read here.
     */
    private void processLogData(byte[] tmpBytes) {
        if (tmpBytes == null) {
            return;
        }

        String stringDatas = new String(tmpBytes, StandardCharsets.US_ASCII);
        String[] tmpCs = stringDatas.split(" ");
        if (tmpCs.length != 6) {
            return;
        }

        GKReading gkReading = new GKReading();

        /* timestamp */
        gkReading.timestampGMT = parseLogTime(tmpCs[0].getBytes());

        /* tmpCs[1] is glucose value */
        int glucoseReading = Integer.parseInt(tmpCs[1]);

        /* tmpCs[2] is flag */
        int flag = Integer.parseInt(tmpCs[2]);

        /* meal tag */
        if ((flag & 0x1) != 0) {
            // Bit 0 takes precedence over bit 1 when both are set; with neither bit set,
            // meterMealTag is left unset.
            gkReading.meterMealTag = 2;
        } else if ((flag & 0x2) != 0) {
            gkReading.meterMealTag = 1;
        }

        boolean isControlled = false;
        // Bit 3 marks a control reading.
        if ((flag & 8) != 0) {
            isControlled = true;
            gkReading.setControlled();
        }

        /* Glucose value */
        if (glucoseReading < 20) {
            // Values under 20 map to LO and values over 600 to HI; 20 through 600 are converted
            // from mg/dL to the internal unit.
            gkReading.bg = GKReading.BG_VALUE_LO;
        } else if (glucoseReading > 600) {
            gkReading.bg = GKReading.BG_VALUE_HI;
        } else {
            gkReading.bg = ConversionUtil.mgdlToInternal(glucoseReading);
        }

        if (isControlled) {
            /*
             * control reading don't add to readings
             */
            maxLogCount--;
            return;
        }

        meterReadingsLocal.add(gkReading);
    }

    /**
     * A manual sync reverses the parsed list before merging, while auto-sync keeps meter order.
     * Readings for which queryDatabaseForReading returns any match are dropped as already stored.
     */
    private void reverseAddtometerReadings() {
        if(!isAutoSync){
            Collections.reverse(meterReadingsLocal);
        }

        for(GKReading gkReading: meterReadingsLocal){
            List<GKReading> gkReadings = queryDatabaseForReading(gkReading);
            if (gkReadings.size() > 0)
                continue;

            meterReadings.add(gkReading);
        }
    }

    /**
     * Extracts the payload of one frame from the buffer. It returns empty if there is no SOM, if
     * the frame lacks 0x06 or the carriage return, if the CRC differs, or if the command byte is
     * not the one expected for the current state.
     */
    private byte[] validate(byte[] dataBytes) {
        String stringData = new String(dataBytes, StandardCharsets.US_ASCII);
        int firstByteSOM = stringData.indexOf(SOM);

        if(firstByteSOM == -1){
            messageByte = new byte[0];
            return messageByte;
        }

        //when autosync sends handshake
        if(state == ParsingState.GET_SERIAL_NUMBER && dataBytes.length - firstByteSOM > 2 && dataBytes[firstByteSOM + 2] == UPLOAD_LOG_COMMAND_FIELD){
            state = ParsingState.UPLOAD_LOG;
            isAutoSync = true;
            return new byte[0];
        }

        /* find first byte of data */
        byte[] buffer2 = Arrays.copyOfRange(dataBytes, firstByteSOM, dataBytes.length);


        String bufferStr = new String(buffer2, StandardCharsets.US_ASCII);

        int firstByteCRC = bufferStr.indexOf(CRC_ACK);

        int firstByteEnd =bufferStr.indexOf(EOM);

        // An incomplete frame returns empty without touching messageByte, so the next chunk is
        // appended and checked again.
        if(firstByteEnd == -1 || firstByteCRC == -1){
            return new byte[0];
        }else{

            //check crc is ok
            byte[] bufferChars = Arrays.copyOf(buffer2, firstByteCRC);

            // The CRC is computed over SOM up to the byte before 0x06 and compared numerically
            // with the decimal text between 0x06 and the carriage return, which must parse as an
            // int.
            int crc = crc16(bufferChars);
            byte[] crcChars = String.valueOf(crc).getBytes();
            int crcSync = Integer.parseInt(bufferStr.substring(bufferStr.indexOf(CRC_ACK) + 1,bufferStr.indexOf(EOM)));

            // Payload end is the buffer length minus the header length and the number of CRC
            // digits.
            int dataByteEnd = buffer2.length - HEADER_LENGTH - crcChars.length;



			/**
             * crc ok
			 */
            if(crcSync == crc){
                /**
                 * check cmd match
                 */
                byte cmd = 0;

                // Maps each state to the command its reply must echo; DONE leaves cmd at 0.
                switch(state){
                    case GET_SERIAL_NUMBER:
                        cmd = METER_ID_READ_COMMAND_FIELD;
                        break;
                    case GET_TIME:
                        cmd = REAL_DATETIME_READ_COMMAND_FIELD;
                        break;
                    case SET_TIME:
                        cmd = DATETIME_SET_COMMAND_FIELD;
                        break;
                    case UPLOAD_LOG:
                        cmd = UPLOAD_LOG_COMMAND_FIELD;
                        break;
                    default:
                        break;
                }

				/* checkCommand matching */

                if(cmd != buffer2[HEADER_LENGTH-2]){

                    // A reply for another command is discarded together with the buffered bytes.
                    messageByte = new byte[0];
                    return new byte[0];
                }

                // Copies from just after the header up to dataByteEnd + 1, exclusive.
                byte[] result = Arrays.copyOfRange(buffer2, HEADER_LENGTH, dataByteEnd - -1);
                messageByte = new byte[0];

                return result;
            }else{
                return new byte[0];
            }

        }
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001, initial value 0xFFFF and no final XOR, as in
     * Modbus. Dividing by 2 acts as a right shift only while crc is non-negative, which holds for
     * bytes 0x00 to 0x7F such as the ASCII frames here.
     */
    public int crc16(byte[] bytes) {
        int crc = 0x0000ffff;
        int polynomial = 0x0000a001;
        int temp;

        for(byte b : bytes){
            crc ^= b;
            for(int i = 0; i < 8 ; i++){
                temp = crc & 1;
                crc = crc / 2;
                if(temp != 0){
                    crc = crc ^ polynomial;
                }
            }
        }
        return crc;
    }

    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        CommunicationParameters mPortSettings;
        // Only the microcontroller and ACON_BLE transports are supported; any other type throws.
        if (transportType == TransportType.MICROCONTROLLER) {
            MeterPortConfig portConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS,
                    RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);

            mPortSettings = new MicrocontrollerCommunicationParameters(portConfig);
        } else if (transportType == TransportType.ACON_BLE) {
            mPortSettings = new BluetoothCommunicationParameters();
        } else {
            throw new TransportNotSupportedException();
        }

        return mPortSettings;
    }


    /**
     * Builds a frame from the header, the optional payload, 0x06, the CRC over header and payload
     * as decimal text, and a carriage return. For example, command 'B' with a null payload gives
     * "&DB ", then 0x06, the CRC digits and the carriage return.
     */
    public byte[] generateCommand(byte cmd, byte[] values) {

        int sizeSendBuffer = 0;


        sizeSendBuffer = HEADER_LENGTH;
        if (values != null) {
            sizeSendBuffer = HEADER_LENGTH + values.length;
        }

        byte[] sendBuffer = new byte[sizeSendBuffer];
        int index = 0;
        sendBuffer[index++] = SOM;
        sendBuffer[index++] = PROTOCOL;
        sendBuffer[index++] = cmd;
        sendBuffer[index++] = DATA_SPACE;

        if (values != null) {
            for (byte b : values)
                sendBuffer[index++] = b;
        }

        /* crc check sum */
        int b_crc = crc16(sendBuffer);
        byte[] crcBuffer = String.valueOf(b_crc).getBytes();
        byte[] checkBuffer2 = new byte[sendBuffer.length + crcBuffer.length + 2];
        System.arraycopy(sendBuffer, 0, checkBuffer2, 0, sendBuffer.length);
        checkBuffer2[sendBuffer.length] = CRC_ACK;
        System.arraycopy(crcBuffer, 0, checkBuffer2, sendBuffer.length + 1, crcBuffer.length);
        checkBuffer2[sendBuffer.length+crcBuffer.length+1] = EOM;


        // returnData has the same length as checkBuffer2, so the copy starts at offset 0 and
        // yields an identical array.
        byte returnData[] = new byte[checkBuffer2.length];


        System.arraycopy(checkBuffer2, 0, returnData, returnData.length - checkBuffer2.length,
                checkBuffer2.length);


        return returnData;
    }

    /**
     * Appends each chunk to messageByte and advances the state machine. Each handler makes no
     * change until a complete, valid frame has arrived.
     */
    @Override
    public void onBytesReceived(byte[] dataBytes) {
        super.onBytesReceived(dataBytes);

		/* create buffer */
        byte[] buffer = new byte[messageByte.length + dataBytes.length];
        System.arraycopy(messageByte, 0, buffer, 0, messageByte.length);
        System.arraycopy(dataBytes, 0, buffer, messageByte.length, dataBytes.length);
        messageByte = buffer;

        switch(state){
            case GET_SERIAL_NUMBER:
                getSerialNumberResponse(messageByte);
                break;
            case GET_TIME:
                getTimeResponse(messageByte);
                break;
            case SET_TIME:
                byte[] bufferRead = validate(messageByte);
                // An incomplete set-time ack keeps the state at SET_TIME and waits for more bytes.
                if(bufferRead.length == 0){
                    state = ParsingState.SET_TIME;
                }else{
                    if(isAutoSync){
                        state = ParsingState.DONE;
                    }else{
                        state = ParsingState.UPLOAD_LOG;
                        byte cmdText[] = generateCommand(UPLOAD_LOG_COMMAND_FIELD, null);
                        output(cmdText);
                    }
                }
                break;
            case UPLOAD_LOG:
                /**
                 * check log size
                 */
                if(maxLogCount == 0){

                    //check 'y', no logs
                    String[] tmpCs = (new String(messageByte, StandardCharsets.US_ASCII)).split(" ");

                    // The first upload reply carries the entry count as its second space-separated
                    // token, and nothing is parsed until that token has arrived. 'y' or 0 means
                    // there is no log; any other value must be a decimal number.
                    if(tmpCs.length <= 1){
                        return;
                    }
                    String tmpC = tmpCs[1];

                    byte[] bytes = {NO_LOG};
                    if(tmpC.equals(new String(bytes, StandardCharsets.US_ASCII))){
                        state = ParsingState.DONE;
                        break;
                    }else{
                        maxLogCount = Integer.parseInt(tmpCs[1]);
                    }
                    if(maxLogCount == 0){
                        state = ParsingState.DONE;
                        break;
                    }
                }

                // Progress compares the bytes buffered so far with the estimate maxLogCount * 28;
                // for example, 10 entries give a total of 280.
                progressChanged(messageByte.length, maxLogCount * ROUGH_READING_SIZE);
                parseLog(messageByte);

                break;
            default:
                break;
        }


        // In auto-sync the log arrives first, so a finished log without a serial number or meter
        // date restarts with the ID request. After that second pass, the meter is acknowledged
        // with command '1' carrying payload '1'. Readings are then merged and the sync completes.
        if(state == ParsingState.DONE){
            if(isAutoSync && (meterDateGMT == null || serialNumber == null)){
                state = ParsingState.GET_SERIAL_NUMBER;
                byte cmdText[] = generateCommand(METER_ID_READ_COMMAND_FIELD, null);
                output(cmdText);
            }else{
                if(isAutoSync){
                    byte[] bufferHandshake = new byte[]{AUTO_SYNC_HANDSHAKE};
                    byte[] cmdText = generateCommand(AUTO_SYNC_HANDSHAKE, bufferHandshake);
                    output(cmdText);
                }

                reverseAddtometerReadings();
                complete();
            }
        }
    }

    @Override
    public void onDeviceReady() {
        onSyncStart();
    }

    /**
     * A manual sync starts by requesting the meter ID; auto-sync sends nothing and waits for the
     * meter's upload frame.
     */
    @Override
    public void onSyncStart() {
        super.onSyncStart();

        if(!isAutoSync){
            byte cmdText[] = generateCommand(METER_ID_READ_COMMAND_FIELD, null);
            output(cmdText);
            state = ParsingState.GET_SERIAL_NUMBER;
        }
    }


    /**
     * Restarts the receive timer with the default BLE_METER_TIMEOUT of 5000 ms.
     */
    public void resetTimerTask(){
        resetReceiveTimer(BLE_METER_TIMEOUT);
    }

    public void resetTimerTask(int milliseconds){
        resetReceiveTimer(milliseconds);
    }

    public void setAutoSetTimeFlag(boolean autoSetTime){
        this.mAutoSetTime = autoSetTime;
    }

    public void setNewMeterDate(Date mNewMeterDateGmt){
        this.mNewMeterDateGmt = mNewMeterDateGmt;
    }

    /**
     * States in request order; validate uses the current state to pick the expected command byte.
     */
    private enum ParsingState {
        GET_SERIAL_NUMBER,
        GET_TIME,
        SET_TIME,
        UPLOAD_LOG,
        DONE
    }
}
