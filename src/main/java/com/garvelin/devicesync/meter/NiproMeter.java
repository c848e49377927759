package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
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

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Nipro TRUEread, TRUEbalance, TRUEtrack and TRUEresult meters.
 */
public class NiproMeter extends Meter  {

    //
    // Constants
    //
    
    /////////////  Meter Comms Constants ///////////////
    private static final String CHECKSUM_PACKET_START_CHARACTERS = "(x";
    private static final String READING_PACKET_START_CHARACTERS = "(g";
    private static final byte PACKET_END_CHARACTER = (byte) ')';
    private static final int NIPRO_FLAG_BIT = 0x08;
    /**
     * Bytes per reading; the packet's length digit carries this minus one.
     */
    private static final int NIPRO_DATA_LENGTH = 6;
    private static final int NIPRO_CHECKSUM_LENGTH = 2;
    private static final int NIPRO_HI_READING_VALUE = 600;
    private static final int NIPRO_LO_READING_VALUE = 20;
    private static final int SLEEP_TIMEOUT = 60;
    private static final String NIPRO_CONFIRM_METER = "(I)";
    private static final byte PACKET_START_CHARACTER = (byte) '(';
    private static final byte NIPRO_ACK_CHARACTER = (byte) '*';
    private static final String NIPRO_AWAKE_FRAME = "(^)";
    private static final byte TRB_WAKE_UP = (byte) 0x20;
    
            
    /////////////  Message Constants ///////////////
    private static final String NIPRO_ABORT = "(!)";
    private static final String NIPRO_RESULTS = "(G)";
    private static final String RESULT_SERIAL_NUMBER = "(Z1)";
    private static final String TRB_SERIAL_NUMBER = "(S)";
    private static final String RESULT_METER_TYPE_RESPONSE = "(iMAR)";
    private static final String TRB_METER_TYPE_RESPONSE = "(iECI)";
    private static final String NIPRO_POWER_OFF = "(_)";
    
    /////////////  Timeout Constants ///////////////
    private static final int NIPRO_TIMEOUT = 2000;
    private static final long INITIAL_BAUD_RATE = 300;
    private static final long BAUD_RATE = 9600;
    private static final int NIRPO_RETRY_COUNT = 5; 
    private static final int NIRPO_READING_DUMP_COUNT = 3; 
    
    /////////////  Port Configuration Constants ///////////////
    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 16;
    private static final int PORT_CONFIGURATION_FLAGS = 0x00000410;

    
    //
    // Members
    //
    private SimpleDateFormat mDateFormatGMT;
    private volatile NiproState mParseState;
    private byte[] mReceiveBuffer;
    private List<NiproReadingPacket> mCurrentReadingPackets;
    private NiproPacket mChecksumPacket;
    private int mRetryCount;
    private int mReadingDumpCount;
    private List<NiproReadingPacket> mMasterReadingPackets;
    private NiproMeterType mMeterType;
    
    /**
     * This enum acts as the current state of the Nipro parser.
     */
    private enum NiproState {
        INVALID,
        WAKING_UP,
        WAITING_FOR_WAKEUP_ACK,
        WAITING_FOR_METER_TYPE,
        WAITING_FOR_SERIAL_NUMBER,
        WAITING_FOR_END,
        DONE
    }
    
    /**
     * This enum acts as the determined Nipro meter type based on what is returned after the initial wake up.
     */
    private enum NiproMeterType {
        TRUE_RESULT,
        TRUE_TRACK_READ_BALANCE,
        INVALID
    } 
    
    /**
     * Result of parsing and validating meter data.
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
     * This class acts as a container for a Nipro packet.
     */
    private class NiproPacket {
        /**
         * Offset of ')' within packetBytes, not within the receive buffer.
         */
        public int endCharacterIndex;
        public byte[] packetBytes;
        public String checksumString;
        
        public NiproPacket() {
            endCharacterIndex = 0;
            packetBytes = null;
            checksumString = "";
        }
    }
    
    /**
     * This class acts as a container for a Nipro packet and associated Reading.
     */
    private class NiproReadingPacket {
        public NiproPacket packet;
        public GKReading reading;
        
        @Override
        public boolean equals(Object comparable) {
          if(!(comparable instanceof NiproReadingPacket)) {
            return false;
          }
          NiproReadingPacket comparableRP = (NiproReadingPacket) comparable;
          // Both the reading and the whole packet, checksum characters included, must match. The
          // merge relies on this to spot readings repeated across dumps.
          return (this.reading.equals(comparableRP.reading)
              && Arrays.equals(this.packet.packetBytes, comparableRP.packet.packetBytes));
        }
    }
    
    /**
     * Creation of the NiproMeter type requires just the connection and a sync device type.
     */
    public NiproMeter(SyncHandler connection, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(connection, NIPRO_TIMEOUT, syncDeviceType);
        initializeVariables();
    }
    
    /**
     * Provides initializations for all variables associated with the Nipro.
     */
    private void initializeVariables() {
        mReceiveBuffer = new byte[0];
        mParseState = NiproState.WAITING_FOR_WAKEUP_ACK;
        mDateFormatGMT = new SimpleDateFormat("HHmm MMddyy", Locale.US);
        mDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
        meterReadings = new LinkedList<GKReading>();
        mCurrentReadingPackets = new LinkedList<NiproReadingPacket>();
        mMasterReadingPackets = new LinkedList<NiproReadingPacket>();
        mChecksumPacket = null;
        mRetryCount = NIRPO_RETRY_COUNT;
        mReadingDumpCount = 0;
    }
    
    /**
     * This method sums the individual bytes in a byte array.
     */
    private int sumBytes(byte[] data, int offset, int length) throws IndexOutOfBoundsException {
        int dataSum = 0;
        int end = offset + length;
        
        // end is exclusive, so offset plus length equal to data.length is allowed.
        if (end > data.length) {
            throw new IndexOutOfBoundsException("offset (" + offset + ") + length (" + length + ") > data.length (" + data.length + ")");
        }
        
        for (int i = offset; i < end; i++) {
            // Each byte is added as a signed Java byte. ASCII characters from 0x00 to 0x7F
            // contribute their plain code.
            dataSum += data[i];            
        }
        return dataSum;
    }
    
    /**
     * This method performs the per packet checksum calculations by calling the sumBytes method.
     */
    private int computePacketChecksum(byte[] data, int offset, int length) {
        // Limit dataSum to 8-bits since it wraps every 256 bytes
        return sumBytes(data, offset, length) & 0xFF;
    }
    
    /**
     * This method performs the specific checksum sum calculation for the individual reading packets by calling the sumBytes method.
     */
    private int computeDataChecksum(byte[] data, int offset, int length) {
        // Not masked to 8 bits; the caller masks the running sum.
        return sumBytes(data, offset, length);
    }
    
    /**
     * This method verifies the checksum on a received Nipro packet.
     */
    private SyncStatus verifyPacketChecksum(NiproPacket packet) {
        // The sum covers '(' through ')' inclusive (endCharacterIndex + 1 bytes) and excludes the
        // two checksum characters stored after it. The field is two hex digits, compared against
        // the low 8 bits.
        int checksum = computePacketChecksum(packet.packetBytes, 0, packet.endCharacterIndex + 1);
        int packetChecksum;
        try{
            packetChecksum = Integer.parseInt(packet.checksumString, 16);
        }
        catch (NumberFormatException nfe) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan packet checksum.", nfe);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        if (packetChecksum != checksum) { 
            SyncDevice.logger.e(Logging.Tags.METER, "Computed checksum " + checksum +
                    " does not equal the packet's checksum field " + packetChecksum);            
            return SyncStatus.INVALID_CHECKSUM;
        }
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method verifies the checksum of all of the individual reading packets against the last packet received (0x78).
     */
    private SyncStatus verifyReadingDumpChecksum(List<NiproReadingPacket> packets, NiproPacket checksumPacket) {
        SyncDevice.logger.d(Logging.Tags.METER, "Validating checksum for " + packets.size() + " packets");  
        // runningSum is not masked until every packet has been added, so here it may be wider than
        // respCount bytes.
        int runningSum = 0;
        for(int i = 0; i < packets.size(); i++) {
            NiproPacket packet = packets.get(i).packet;
            // Only the data characters are summed: from index 3 up to, but not including, ')'.
            // This skips "(g" and the length digit and leaves out the packet's own checksum pair.
            // For "(g5" plus 12 hex characters and ")", endCharacterIndex is 15 and indices 3
            // through 14 are summed.
            int dataSum = computeDataChecksum(packet.packetBytes, 3, packet.endCharacterIndex - 3);
            runningSum += dataSum;
        }
        int respCount;
        int respChecksum;
        // Byte 2 is one decimal digit for the checksum width in bytes. 2 * respCount hex
        // characters follow it, so "(x1" followed by four hex characters gives respCount 2.
        String countString = new String(checksumPacket.packetBytes, 2, 1);
        try{
            respCount = Integer.parseInt(countString, 10) + 1;  // The meter returns the count - 1
        }
        catch (NumberFormatException nfe) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan checksum byte count from " +
                    "checksum frame [" + countString + "].", nfe);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        String checksumString = new String(checksumPacket.packetBytes, 3, 2 * respCount);
        try{
            respChecksum = Integer.parseInt(checksumString, 16);
        }
        catch (NumberFormatException nfe) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan checksum from " +
                    "checksum frame [" + checksumString + "].", nfe);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        // The computed sum is cut to respCount bytes before comparing. With respCount 2 the mask
        // is 0xFFFF, so a running sum of 0x12345 compares as 0x2345.
        int checksumMask = 0;
        for (int i = 0; i < respCount; i++) {
            // LSB is i == 0
            checksumMask |= (0xFF << (8 * i));
        }
        runningSum = runningSum & checksumMask;
        
        if (runningSum != respChecksum) {
            SyncDevice.logger.w(Logging.Tags.METER, "Computed running checksum " + 
                    runningSum + " does not equal parsed checksum " + respChecksum);
            return SyncStatus.INVALID_CHECKSUM;
        }
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method assumes the checksum is the two bytes following the packet end character.
     */
    private void parsePacket(byte[] data, int startIndex, int endIndex, NiproPacket packet) {
        // Precondition: data holds at least two bytes after endIndex, which onBytesReceived checks
        // first. endCharacterIndex becomes relative to the packet start, and packetBytes keeps
        // both checksum characters. For "(*)" at startIndex 0 it is 2, and packetBytes has 5
        // bytes.
        packet.endCharacterIndex = endIndex - startIndex;
        packet.packetBytes = new byte[packet.endCharacterIndex + 3];
        System.arraycopy(data, 
                startIndex, 
                packet.packetBytes, 
                0, 
                packet.packetBytes.length);
        packet.checksumString = new String(data, endIndex + 1, NIPRO_CHECKSUM_LENGTH);
    }
    
    /**
     * This method parses a reading out of a received data packet.
     */
    private SyncStatus parseReadingPacket(NiproPacket packet, GKReading reading) {
        if (ArrayUtility.findSubArray(READING_PACKET_START_CHARACTERS.getBytes(), 
                packet.packetBytes) == -1) {
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing reading data.");
        int readingDataLength;
        // Byte 2 holds the data length as one decimal digit, one less than the byte count. A valid
        // reading therefore carries '5' for six bytes.
        String lengthString = new String(packet.packetBytes, 2, 1);
        try {
            readingDataLength = Integer.parseInt(lengthString, 10);  // Base 10
        }
        catch (NumberFormatException nfe) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse length of reading data [" 
                    + lengthString + "].", nfe);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        // Short length check
        if (readingDataLength != NIPRO_DATA_LENGTH - 1) {
            SyncDevice.logger.e(Logging.Tags.METER, "Parsed invalid data length: " 
                    + readingDataLength);
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        //
        // Read the raw bytes 
        //
        int[] readingBytes = new int[NIPRO_DATA_LENGTH];
        for (int i = 0; i < NIPRO_DATA_LENGTH; i++) {
            // Each data byte is two hex characters, starting at indices 3, 5, 7, 9, 11 and 13.
            int byteIndex = 2 * i + 3;
            String byteString = new String(packet.packetBytes, byteIndex, 2);
            try {
                readingBytes[i] = Integer.parseInt(byteString, 16);
            }
            catch (NumberFormatException nfe) {
                SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan hex byte from " +
                        "reading data [" + byteString + "].", nfe);
                return SyncStatus.CORRUPT_DATA_STREAM;
            }
        }
        //
        // Parse the Bytes into meaningful information
        //
        int month = readingBytes[0] >> 4;   // First four bits
        if ( (month < 1) || (month > 12) ) {
            SyncDevice.logger.e(Logging.Tags.METER, "Invalid month value [" + month + "].");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        int day = ((readingBytes[0] & 0xF) << 8) + readingBytes[1];   // Last four bits of 0, all of 1
        int hrmin = (readingBytes[2] << 4) + (readingBytes[3] >> 4);  // Hours and minutes
        // Both 12-bit values are printed as decimal digits against "HHmm MMddyy". The maximum is
        // 4095, so %04d always gives four digits. hrmin 1430 gives "1430", read as 14:30, and the
        // four digits of day fill dd and yy.
        String dateString = String.format(Locale.US, "%04d %02d%04d", hrmin, month, day);
        Date date;
        try {
            // SimpleDateFormat is lenient unless told otherwise, so out-of-range day, hour or
            // minute digits roll into the next unit instead of throwing. Only the month is
            // range-checked above.
            date = mDateFormatGMT.parse(dateString);
        }
        catch (ParseException pe) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse date [" + dateString + "].");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        // The flag bit marks a morning average or an alternate site reading
        boolean controlled = false;
        // The flag only selects the log message. It affects neither the BG value nor the control
        // state.
        if ((readingBytes[3] & NIPRO_FLAG_BIT) != 0) {
            if (mMeterType == NiproMeterType.TRUE_TRACK_READ_BALANCE) {
                SyncDevice.logger.d(Logging.Tags.METER, "Parsed a morning average reading.");
            }
            else {
                SyncDevice.logger.d(Logging.Tags.METER, "Parsed an alternate site reading.");
            }
        }
        // Grab the BG value
        int readingValue = ((readingBytes[3] & 7) << 8) + readingBytes[4];
        // The limits 600 and 20 are kept as measured values. Only values outside that range become
        // the HI or LO markers, which skip unit conversion.
        if (readingValue > NIPRO_HI_READING_VALUE) {
            readingValue =  GKReading.BG_VALUE_HI;
        }
        else if(readingValue < NIPRO_LO_READING_VALUE) {
            readingValue = GKReading.BG_VALUE_LO;
        }
        else {
            readingValue = ConversionUtil.mgdlToInternal(readingValue);
        }
        // Determine whether the reading was a control reading or not
        if (readingBytes[5] == 0x30) {
            controlled = false;
        }
        else if (readingBytes[5] == 0x32) {
            controlled = true;
        }
        else {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse reading control value [" 
                    + readingBytes[5] + "].");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        //
        // Set values for the reading
        //
        reading.bg = readingValue;
        if (controlled) {
            reading.setControlled();
        }
        reading.timestampGMT = date;
        reading.userMealTag = 0;
        reading.meterMealTag = 0;
        // Log the reading (3 = debug level)
        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, 3)) {
            String readingMessage = "Reading: " + DateUtil.formatDateGMT(date) + 
                    ", " + ConversionUtil.internalToMgdl(readingValue) +
                    " mg/dL, Control " + reading.isControlled();
            SyncDevice.logger.d(Logging.Tags.METER, readingMessage);
        }
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method parses the Nipro Ack used during the initial connection stages.
     */
    private SyncStatus parseAck(NiproPacket packet) {
        if (ArrayUtility.findSubArray(NIPRO_ACK_CHARACTER, packet.packetBytes) == -1) {
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method parses the Nipro Serial Number used during the initial connection stages.
     */
    private SyncStatus parseSerialNumber(NiproPacket packet) {
        String serialNumberResponse = "";
        switch (mMeterType) {
            case TRUE_RESULT:
                serialNumberResponse = "(z1";
                break;
            case TRUE_TRACK_READ_BALANCE:
                serialNumberResponse = "(s";
                break;
            default:
                SyncDevice.logger.e(Logging.Tags.METER, "Meter type is invalid: " + mMeterType);
                break;
        }
        if (ArrayUtility.findSubArray(serialNumberResponse.getBytes(), packet.packetBytes) == -1) {
            SyncDevice.logger.w(Logging.Tags.METER, "Invalid serial number packet.");
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        // The serial is the bytes from index 2 up to ')'. With the "(z1" prefix the digit 1
        // becomes part of it, so "(z1ABC)" yields "1ABC".
        serialNumber = new String(packet.packetBytes, 2, packet.endCharacterIndex - 2);
        // Runs only after serialNumber has been assigned.
        initializeMeterSync(true);
        SyncDevice.logger.d(Logging.Tags.METER, "Serial Number: " + serialNumber);
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method parses the meter type used during to synchronize.
     * This class is designed for True Balance, True Result, and True Track meters.
     */
    private SyncStatus parseMeterType(NiproPacket packet) {
        // TRUEread, TRUEbalance or TRUEtrack
        if (ArrayUtility.findSubArray(TRB_METER_TYPE_RESPONSE.getBytes(), packet.packetBytes) != -1) {
            mMeterType = NiproMeterType.TRUE_TRACK_READ_BALANCE;
            SyncDevice.logger.d(Logging.Tags.METER, "Parsed TRUEread, TRUEbalance, or TRUEtrack meter response.");
        }
        // TRUEresult
        else if (ArrayUtility.findSubArray(RESULT_METER_TYPE_RESPONSE.getBytes(), packet.packetBytes) != -1) {
            mMeterType = NiproMeterType.TRUE_RESULT;
            SyncDevice.logger.d(Logging.Tags.METER, "Parsed TRUEresult meter response.");
        }
        else {
            // Any other response ends the sync with INCOMPATIBLE_DEVICE through the parse error
            // path.
            mMeterType = NiproMeterType.INVALID;
            SyncDevice.logger.d(Logging.Tags.METER, "Invalid meter type");
            return SyncStatus.WRONG_METER;
        }
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method handles the parsing of the final checksum packet in a Nipro send.
     */
    private SyncStatus parseChecksumPacket(NiproPacket packet) {
        // Determines whether or not the checksum packet came through.
        if (ArrayUtility.findSubArray(CHECKSUM_PACKET_START_CHARACTERS.getBytes(), packet.packetBytes) == -1) {
            return SyncStatus.CORRUPT_DATA_STREAM;
        }
        SyncDevice.logger.d(Logging.Tags.METER, "Found checksum packet.");
        return SyncStatus.SUCCESS;
    }
    
    /**
     * This method builds and outputs the standard Nipro command based on the String input.
     */
    private void sendCommand(String messageBody) {
        // The command is followed by its checksum as two hex characters.
        byte[] messageBytes = messageBody.getBytes();
        // For "(^)" the bytes sum to 40 + 94 + 41 = 175, so "AF" is appended and "(^)AF" goes out.
        // Incoming packets are checked the same way, from '(' through ')'.
        byte[] checksumBytes = String.format(Locale.US, "%02X", 
                computePacketChecksum(messageBytes, 0, messageBytes.length)).getBytes();
        
        byte[] data = new byte[messageBytes.length + checksumBytes.length];
        System.arraycopy(messageBytes, 0, data, 0, messageBytes.length);
        System.arraycopy(checksumBytes, 0, data, messageBytes.length, checksumBytes.length);
        
        // 3 = debug level
        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, 3)) {
            SyncDevice.logger.d(Logging.Tags.METER, 
                    "out [" + data.length + "]: " + SignalUtility.byteArrayToString(data) + 
                    " | " + new String(data));
        }
        
        output(data);
    }
    
    /**
     * This method sends a standard wake up command as defined in the Nipro specifications.
     */
    private void sendWakeupCommand() {
        configureMeterPort(BAUD_RATE);
        SyncDevice.logger.d(Logging.Tags.METER, "Sending wake up command");
        sendCommand(NIPRO_AWAKE_FRAME);
    }
    
    /**
     * This method sends a wake up byte that attempts to wake up a sleeping meter.
     */
    private void sendWakeupByte() {
        // The wake byte goes out at 300 baud, and sendWakeupCommand switches back to 9600 before
        // sending the frame.
        configureMeterPort(INITIAL_BAUD_RATE);
        SyncDevice.logger.d(Logging.Tags.METER, "Sending wake up byte");
        output(new byte[] { TRB_WAKE_UP });
    }
    
    /**
     * This method configures the port used by the meter based on a defined baud rate and other constants.
     */
    private void configureMeterPort(long baudRate) {
        MeterPortConfig portConfig = new MeterPortConfig(baudRate, PORT_CONFIGURATION_FLAGS,
                RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
        
        byte[] setConfigurationBytes = MeterSyncProtocol.buildSetPortConfigurationCommand(portConfig);
        SyncDevice.logger.d(Logging.Tags.METER, "Sending set port configuration (baud rate " + baudRate + ")");
        outputDirect(setConfigurationBytes);
    }
    
    /**
     * This method contains the initial configuration for starting a new Nipro sync.
     */
    private void startSync() {
        mReceiveBuffer = new byte[0];
        meterReadings.clear();
        // A new list is assigned instead of clearing the old one. After the first failed pass,
        // mMasterReadingPackets is this same list object, so clearing it would also empty the
        // master list.
        mCurrentReadingPackets = new LinkedList<NiproReadingPacket>();
        mRetryCount = NIRPO_RETRY_COUNT;
        this.meterDateGMT = DateUtil.getNowGMT();
        mParseState = NiproState.WAITING_FOR_WAKEUP_ACK; 
        sendWakeupCommand();
    }
        
    /**
     * This method handles communication errors during the Nipro meter synchronization process.
     */
    private void handleCommunicationError(SyncStatus errorStatus) {                
        // Unit and meter mismatches end the sync.
        if (errorStatus == SyncStatus.UNITS_VETOED ||
                errorStatus == SyncStatus.UNSUPPORTED_UNITS) {
            mParseState = NiproState.DONE;
            error(SyncDeviceError.INCOMPATIBLE_UNITS);
            return;
        } else if (errorStatus == SyncStatus.WRONG_METER ||
                errorStatus == SyncStatus.NO_METER_CONNECTED) {
            mParseState = NiproState.DONE;
            error(SyncDeviceError.INCOMPATIBLE_DEVICE);
            return;
        }
        
        // During the dump, non-timeout errors are dropped. The bad packet has already been
        // trimmed, and its absence shows up as a dump checksum mismatch. A timeout ends the pass.
        if (mParseState == NiproState.WAITING_FOR_END) {
            if (errorStatus == SyncStatus.TIMEOUT) {
                SyncDevice.logger.d(Logging.Tags.METER, "Timeout during reading dump.");
                // This covers the case where the reading dump is complete.
                handleEndOfSync(false);
            }
            return;
        }
        
        // This error status function handles retry logic for the Nipro meters
        if (errorStatus == SyncStatus.TIMEOUT){
            if(mRetryCount <= 0) {
                SyncDevice.logger.d(Logging.Tags.METER, "Retrying failed. Ending sync.");
                mParseState = NiproState.DONE;
                error(SyncDeviceError.TIMEOUT);
            }
            else {
                mRetryCount--;
                SyncDevice.logger.i(Logging.Tags.METER, "Retrying last command. Retries left = " + mRetryCount);

                // Wake-up alternates on each timeout: the wake frame at 9600 baud, then a single
                // wake byte at 300 baud, then the frame again.
                if (mParseState == NiproState.WAKING_UP) {
                    SyncDevice.logger.d(Logging.Tags.METER, "Timeout while waking up");
                    mParseState = NiproState.WAITING_FOR_WAKEUP_ACK;
                    sendWakeupCommand();
                    return;
                } else if (mParseState == NiproState.WAITING_FOR_WAKEUP_ACK) {
                    SyncDevice.logger.d(Logging.Tags.METER, "Timeout. Trying wake up byte " +
                            String.format(Locale.US, "0x%02X", TRB_WAKE_UP) + 
                            ".");
                    mParseState = NiproState.WAKING_UP;
                    sendWakeupByte();
                    return;
                }
                
                switch (mParseState) {
                    case WAITING_FOR_METER_TYPE:
                        sendConfirmMeterCommand();
                        break;
                    case WAITING_FOR_SERIAL_NUMBER:
                        sendSerialNumberCommand();
                        break;
                    case WAKING_UP:
                        sendWakeupByte();
                        break;
                    case WAITING_FOR_WAKEUP_ACK:
                        sendWakeupCommand();
                        break;
                    default:
                        SyncDevice.logger.e(Logging.Tags.METER, "Unexpected parse state " + 
                                mParseState + " in handleCommunicationError().");
                        break;  
                }    
            }
        }
    }
    
    /**
     * This method performs the work required to abort an active Nipro synchronization.
     */
    private void sendAbortCommand() {
        SyncDevice.logger.d(Logging.Tags.METER, "Sending abort command");
        sendCommand(NIPRO_ABORT);
    }
    
    /**
     * This method performs the work required to confirm a Nipro meter.
     */
    private void sendConfirmMeterCommand() {
        SyncDevice.logger.d(Logging.Tags.METER, "Sending confirm meter command");
        sendCommand(NIPRO_CONFIRM_METER);
    }
    
    /**
     * This method sends the Nipro serial number command.
     */
    private void sendSerialNumberCommand() {
        String serialNumberCommand;
        if (mMeterType == NiproMeterType.TRUE_RESULT) {
            serialNumberCommand = RESULT_SERIAL_NUMBER;
        }
        else {
            if (mMeterType != NiproMeterType.TRUE_TRACK_READ_BALANCE) {
                SyncDevice.logger.e(Logging.Tags.METER, "Expected mMeterType to be " + 
                        NiproMeterType.TRUE_TRACK_READ_BALANCE + " but was " + mMeterType);
            }
            serialNumberCommand = TRB_SERIAL_NUMBER;
        }
        SyncDevice.logger.d(Logging.Tags.METER, "Sending serial number command");
        sendCommand(serialNumberCommand);
    }
    
    /**
     * This method makes the overall decision whether the Nipro meter sync is complete, based on readings received thus far.
     */
    private void handleEndOfSync(boolean manualCancel) {
        // If the reading dump fails its checksum, the dump is repeated and the
        // readings are merged with the earlier ones to fill in missing items.
        mReadingDumpCount++;
        
        // Only initializeVariables sets mReadingDumpCount back to zero, so passes keep counting
        // across startSync restarts, and the early-stop path counts as one too. manualCancel is
        // true when checkFinishedSync stopped the dump at an already-known reading. Those readings
        // are already in meterReadings, so power-off and complete() run without the dump checksum.
        if (manualCancel) {
            cleanUpSync();
            complete();
            return;
        }
        
        // With no checksum packet the status stays CORRUPT_DATA_STREAM, so a pass that ended by
        // timeout always counts as failed.
        SyncStatus checksumStatus = SyncStatus.CORRUPT_DATA_STREAM;
        if (mChecksumPacket != null) {
            checksumStatus = verifyReadingDumpChecksum(mCurrentReadingPackets, mChecksumPacket);
        }
        else {
            SyncDevice.logger.i(Logging.Tags.METER, "Checksum packet has not been received");
        }
        
        
        if (checksumStatus == SyncStatus.SUCCESS) {
            completeSync(mCurrentReadingPackets);
        }
        else {
            SyncDevice.logger.i(Logging.Tags.METER, "Current sync resulted in " + 
                    mCurrentReadingPackets.size() + " readings.");
            // Only the first failed pass adopts its list as the master, by reference. Later passes
            // merge into that list, and startSync gives mCurrentReadingPackets a fresh list each
            // time.
            if (mReadingDumpCount == 1) {
                // First run, set master items
                mMasterReadingPackets = mCurrentReadingPackets;
            }
            else {
                // This changes both lists. Packets already in the master are removed from the
                // current list, and the rest are appended to the master. The dump checksum is a
                // plain sum, so appending out of meter order does not change the check below.
                unionWithDuplicates(mCurrentReadingPackets, mMasterReadingPackets);
                // Do a checksum on each sync, if it succeeds then end the sync.
                if ((mChecksumPacket != null) && 
                    (verifyReadingDumpChecksum(mMasterReadingPackets, mChecksumPacket) == SyncStatus.SUCCESS)) {
                    completeSync(mMasterReadingPackets);
                    return;
                }
            }
            
            // Give up after 3 passes without a matching checksum.
            if (mReadingDumpCount < NIRPO_READING_DUMP_COUNT) {
                SyncDevice.logger.i(Logging.Tags.METER, "Starting reading dump #" + (mReadingDumpCount + 1));
                startSync();
            }
            else {
                SyncDevice.logger.e(Logging.Tags.METER, "Could not compile complete list of readings.");
                mParseState = NiproState.DONE;
                
                error(SyncDeviceError.PARSE);
            }
        }
    }
    
    /**
     * This method cleans up a Nipro synchronization.
     */
    private void cleanUpSync() {
        SyncDevice.logger.d(Logging.Tags.METER, "Sending power off command");
        sendCommand(NIPRO_POWER_OFF);
    }
    
    /**
     * This method merges a list of currently held Nipro readings into a master list in order to provide a complete list of readings for partial syncs.
     */
    private void unionWithDuplicates(List<NiproReadingPacket> listA, List<NiproReadingPacket> listB) {
        // Check for duplicates, remove duplicates from listA if found.
        for (NiproReadingPacket itemb : listB) {
            // lista_index always equals i. Only the first match per master item is removed, so a
            // reading repeated in the current list keeps one copy.
            int lista_index = 0;
            for (int i = 0; i < listA.size(); i++) {
                if (itemb.equals(listA.get(lista_index))) {
                    listA.remove(lista_index);
                    break;
                }
                lista_index++;
            }
        }
        SyncDevice.logger.i(Logging.Tags.METER, "Merging " + listA.size() + 
                " readings into the master list for a total of " + 
                (listB.size() + listA.size()));
        // The remaining new packets go to the end of listB, and listA is left holding only those
        // new packets.
        listB.addAll(listA);
    }
    
    /**
     * This method completes and cleans up an entire Nipro synchronization.
     */
    private void completeSync(List<NiproReadingPacket> readingPackets) {
        // Power-off is sent first. meterReadings is then rebuilt from the packets, replacing what
        // was added during the dump.
        cleanUpSync();
        meterReadings.clear();
        for (int i = 0; i < readingPackets.size(); i++) {
            meterReadings.add(readingPackets.get(i).reading);
        }
        complete();
    }
        
    //
    // Overriden Functions
    //
    
    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        // Only the microcontroller transport is supported. It starts at 9600 baud and switches to
        // 300 baud only for the wake byte.
        if (transportType != TransportType.MICROCONTROLLER) {
            throw new TransportNotSupportedException();
        }
        MeterPortConfig portConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS,
                RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
        return new MicrocontrollerCommunicationParameters(portConfig);
    }
    
    @Override
    public void onSyncCancelled(boolean finishedSending){
        SyncDevice.logger.d(Logging.Tags.METER, "Sync canceled");
        // DONE is set before the abort and power-off frames go out, so onBytesReceived drops any
        // reply. mParseState is volatile so this write is visible there.
        synchronized (this) {
            mParseState = NiproState.DONE;
            sendAbortCommand();
            cleanUpSync();
        }
        super.onSyncCancelled(finishedSending);
    }
    
    @Override
    public void onSyncStart() {
        // Base setup runs before the wake frame is sent.
        super.onSyncStart();
        startSync();
    }
    
    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError meterSyncError) {
        return onSyncError(meterSyncError, SyncStatus.NONE);
    }
    
    private boolean onSyncError(MeterSyncProtocol.SyncProtocolError meterSyncError, SyncStatus errorStatus) {
        // After DONE, timeouts are returned unhandled (false) and every other error is swallowed.
        if (mParseState == NiproState.DONE) {
            if (meterSyncError == MeterSyncProtocol.SyncProtocolError.TIMEOUT) {
                return false;
            } else {
                SyncDevice.logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + mParseState);
                return true;
            }
        }
        // The base class sees the error before the retry logic here. Kinds not listed in the
        // switch return false.
        super.onSyncError(meterSyncError);

        switch (meterSyncError) {
            case CORRUPT_DATA:
                SyncDevice.logger.d(Logging.Tags.METER, "Corrupt data checksum");
                handleCommunicationError(SyncStatus.CORRUPT_DATA_STREAM);
                return true;
            case CORRUPT_HEADER:
                SyncDevice.logger.d(Logging.Tags.METER, "Corrupt header checksum");
                handleCommunicationError (SyncStatus.CORRUPT_DATA_STREAM);
                return true;
            case INCOMPLETE_MESSAGE:
                SyncDevice.logger.d(Logging.Tags.METER, "Incomplete message");
                handleCommunicationError(SyncStatus.TIMEOUT);
                return true;
            case TIMEOUT:
                SyncDevice.logger.d(Logging.Tags.METER, "Timeout");
                handleCommunicationError (SyncStatus.TIMEOUT);
                return true;
            case METER_PARSE_ERROR:
                SyncDevice.logger.d(Logging.Tags.METER, "Meter parse error");
                handleCommunicationError(errorStatus);
                return true;
        }
        return false;
    }
    
    @Override
    public void onBytesReceived(byte[] bytes) {
        // This function is called when data bytes are received from the device
        if (mParseState == NiproState.DONE) {
            SyncDevice.logger.d(Logging.Tags.METER, "Ignoring data in parse state " + mParseState);
            return;
        }
        super.onBytesReceived(bytes);
        // Any bytes in WAKING_UP, even non-packets, count as the meter answering the wake byte.
        // They are discarded, the port returns to 9600 baud, and the frame is resent.
        if (mParseState == NiproState.WAKING_UP) {
            SyncDevice.logger.d(Logging.Tags.METER, "Data received while waking up");
            mParseState = NiproState.WAITING_FOR_WAKEUP_ACK;
            sendWakeupCommand();
            return;
        }
        
        // Append the new data to the receive buffer:
        byte[] newData = new byte[mReceiveBuffer.length + bytes.length];
        System.arraycopy(mReceiveBuffer, 0, newData, 0, mReceiveBuffer.length);
        System.arraycopy(bytes, 0, newData, mReceiveBuffer.length, bytes.length);
        mReceiveBuffer = newData;
        
        // 2 = verbose level
        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, 2)) {
            SyncDevice.logger.v(Logging.Tags.METER, 
                    "complete buffer [" + mReceiveBuffer.length + "]: " + 
                    SignalUtility.byteArrayToString(mReceiveBuffer) + 
                    " | " + new String(mReceiveBuffer));
        }
        
        boolean cancelled = false;
        
        while (true) {
            // Scan and validate packets:
            int endIndex = ArrayUtility.findSubArray(PACKET_END_CHARACTER, mReceiveBuffer);
            if (endIndex == -1) {
                return;
            }
            // Two checksum characters must follow ')', so with ')' at endIndex the buffer needs
            // length endIndex + 3. "(*)A" has length 4 with ')' at 2, so it waits.
            if ((endIndex + 2) >= mReceiveBuffer.length) {
                // We only have half of the checksum: wait until we have more data
                return;
            }
            
            int startIndex = ArrayUtility.findSubArray(PACKET_START_CHARACTER, mReceiveBuffer);
            if ( (startIndex == -1) || (startIndex > endIndex) )
            {   // We ignore any partial packets (packets that appear at the start of the buffer)
                // but there should never be any at this point that include the packet end character   
                SyncDevice.logger.d(Logging.Tags.METER, "Removing partial packet.");
                // Everything through ')' is dropped so the loop does not find the same end
                // character again.
                mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, endIndex + 1);
                onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR, 
                        SyncStatus.CORRUPT_DATA_STREAM);
                continue;
            }
            else if (startIndex != 0 && (mParseState == NiproState.WAITING_FOR_END)) {
                // Only a carriage return and line feed may precede a packet during the reading dump.
                if (startIndex == 2) {
                    // A prefix other than CR LF only reports an error. The packet after it is
                    // still parsed, and the prefix is trimmed together with it.
                    if ((mReceiveBuffer[0] != 0x0D) || (mReceiveBuffer[1] != 0x0A)) {
                        onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR, 
                                SyncStatus.CORRUPT_DATA_STREAM);
                    }
                }
                else {
                    onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR, 
                            SyncStatus.CORRUPT_DATA_STREAM);
                }
            }
            
            SyncStatus parseStatus;
            NiproPacket packet = new NiproPacket();
            parsePacket(mReceiveBuffer, startIndex, endIndex, packet);
            
            // Ignore packets with invalid checksums:
            parseStatus = verifyPacketChecksum(packet);
            // Only up to ')' is trimmed, so the two checksum characters stay at the head and
            // become the next packet's prefix. During the dump that prefix is not CR LF, so it
            // reports one more parse error.
            if (parseStatus != SyncStatus.SUCCESS) {
                // Remove the packet up to its end character and report the error:
                mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, endIndex + 1);
                onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR, 
                        parseStatus);
            }
            else {
                // endIndex + 3 covers ')', both checksum characters, and any bytes before
                // startIndex.
                int bytesToTrim = endIndex + 3;
                switch (mParseState) {
                    case WAITING_FOR_WAKEUP_ACK:
                        // Wake up received
                        parseStatus = parseAck(packet);
                        if (parseStatus == SyncStatus.SUCCESS){
                            mParseState = NiproState.WAITING_FOR_METER_TYPE;
                            sendConfirmMeterCommand();
                        }
                        break;
                        
                    case WAITING_FOR_METER_TYPE:
                        // A repeated ack is accepted and leaves the state unchanged.
                        parseStatus = parseAck(packet);
                        if (parseStatus == SyncStatus.SUCCESS){
                            // Got a second ack.
                            SyncDevice.logger.d(Logging.Tags.METER, "Second ack received after wake up.");
                        } else {
                            // Check for a meter type
                            parseStatus = parseMeterType(packet);
                            if (parseStatus == SyncStatus.SUCCESS) { 
                                mParseState = NiproState.WAITING_FOR_SERIAL_NUMBER;
                                sendSerialNumberCommand();
                            }
                        }
                        break;
                         
                    case WAITING_FOR_SERIAL_NUMBER:
                        // If the serial number is found, then all is fine.
                        parseStatus = parseSerialNumber(packet);
                        if (parseStatus == SyncStatus.SUCCESS) {
                            mParseState = NiproState.WAITING_FOR_END;
                            SyncDevice.logger.d(Logging.Tags.METER, "Sending request for readings");
                            sendCommand(NIPRO_RESULTS);
                        }
                        break;
                    
                    case WAITING_FOR_END:
                        // Parse a reading packet
                        GKReading reading = new GKReading();
                        // The checksum packet is tested first. It sets DONE, so the loop stops and
                        // handleEndOfSync judges the pass.
                        parseStatus = parseChecksumPacket(packet);
                        if (parseStatus == SyncStatus.SUCCESS) {
                            mParseState = NiproState.DONE;
                            mChecksumPacket = packet;
                            break;
                        }
                        
                        // A reading that fails to parse is dropped; the gap is caught later by the
                        // dump checksum.
                        parseStatus = parseReadingPacket(packet, reading);
                        if (parseStatus == SyncStatus.SUCCESS) {
                            // The count excludes the reading just parsed, which is added only
                            // below.
                            progressChanged(meterReadings.size(), -1);
                            // A reading reported as already known is not kept. The dump stops, and
                            // handleEndOfSync(true) completes with the readings gathered before
                            // it.
                            if (checkFinishedSync(reading)) {
                                SyncDevice.logger.i(Logging.Tags.METER, "Found all new readings. Ending sync");
                                mParseState = NiproState.DONE;
                                cancelled = true;
                                break;
                            }
                            else {
                                // Continue with the sync
                                meterReadings.add(reading);
                                NiproReadingPacket readingPacket = new NiproReadingPacket();
                                readingPacket.reading = reading;
                                readingPacket.packet = packet;
                                mCurrentReadingPackets.add(readingPacket);
                            }
                            break;
                        }
                        break;
                        
                    default:
                        // Invalid parse state
                        SyncDevice.logger.e(Logging.Tags.METER, "Parser in invalid state " + mParseState);
                        break;
                }
                
                // Report an error if there was a failure
                if (parseStatus != SyncStatus.SUCCESS) {
                    // On a parse failure the checksum characters stay at the head, the same as
                    // after a checksum failure above.
                    bytesToTrim -= 2;
                    mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, bytesToTrim);
                    onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR, 
                            parseStatus);
                    if (mParseState == NiproState.DONE) {
                        return;
                    }
                }
                else {
                    mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, bytesToTrim);
                    // reset the retry count for each success.
                    mRetryCount = NIRPO_RETRY_COUNT;
                }
            }
            
            // A DONE set by the checksum packet or an early stop leaves the loop and reaches
            // handleEndOfSync below.
            if (mParseState == NiproState.DONE) {
                break;
            }
        }   
        handleEndOfSync(cancelled);
    }
}
