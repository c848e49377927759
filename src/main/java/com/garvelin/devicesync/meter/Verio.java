package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbStandardCommunicationParameters;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

public class Verio extends Meter implements Meter.AutoSetMeterTimeDevice {

    private static final String PARSE_DATE_FROM_BYTE_REQ_4_BYTE_ARRAY = "parseDateFromBytes require 4 byte array";

    public static final byte METER_UNITS_MGDL  = (byte) 0x00;
    public static final byte METER_UNITS_MMOLL = (byte) 0x01;

    public static final int VERIO_HI = 600;
    public static final int VERIO_LO = 20;
    private static final int VERIO_TIMEOUT = 30000;
    private final static int VERIO_USB_TRANSFER_TIMEOUT = 8000;
    private static final int VERIO_USB_MAX_SEND_TRIALS = 3;
    private final static byte[] VERIO_USB_HEADER = new byte[0];



    // PREAMBLE, LEN, SEQ, TYPE, COMMAND, PARAMETER, POSTAMBLE, CRC, CRC
    private final static byte[] READ_TIME_COMMAND            = hexStringToByteArray("02 09 00 04 20 02 03 F9 C3", 512);
    private final static byte[] READ_NUMBER_RECORDS_COMMAND  = hexStringToByteArray("02 09 00 04 27 00 03 0B 20", 512);
    private final static byte[] READ_METER_UNITS_COMMAND     = hexStringToByteArray("02 09 00 04 04 00 03 9D FF", 512);
    private final static byte[] READ_METER_SERIAL_NUMBER_COMMAND = hexStringToByteArray("02 0A 00 04 E6 02 00 03 A0 39", 512);



    // PRECOMMANDS and POSTCOMMANDS
    private final static byte[] PRE_WRITE_TIME_CMD_BYTES  = hexStringToByteArray("55 53 42 43 40 E5 B1 A3 00 02 00 00 00 00 0A 2A 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // WRITE DATE/TIME
    private final static byte[] PRE_TIME_CMD_BYTES        = hexStringToByteArray("55 53 42 43 10 00 03 45 00 02 00 00 00 00 0A 2A 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // READ  DATE/TIME
    private final static byte[] PRE_READ_CMD_BYTES        = hexStringToByteArray("55 53 42 43 10 00 03 45 00 02 00 00 00 00 0A 2A 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // READ RECORDS
    private final static byte[] PRE_UNITS_CMD_BYTES       = hexStringToByteArray("55 53 42 43 B0 AA 3C 14 00 02 00 00 00 00 0A 2A 00 00 00 00 04 00 00 01 00 00 00 00 00 00 00", 31); // GET METER UNITS
    private final static byte[] PRE_SERIAL_CMD_BYTES      = hexStringToByteArray("55 53 42 43 10 F0 B0 12 00 02 00 00 00 00 0A 2A 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // GET METER SERIAL NUMBER

    private final static byte[] POST_WRITE_TIME_CMD_BYTES = hexStringToByteArray("55 53 42 43 40 E5 B1 A3 00 02 00 00 80 00 0A 28 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // WRITE DATE/TIME
    private final static byte[] POST_TIME_CMD_BYTES       = hexStringToByteArray("55 53 42 43 10 00 03 45 00 02 00 00 80 00 0A 28 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // READ  DATE/TIME
    private final static byte[] POST_READ_CMD_BYTES       = hexStringToByteArray("55 53 42 43 11 12 13 45 00 02 00 00 80 00 0A 28 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // READ RECORDS
    private final static byte[] POST_UNITS_CMD_BYTES      = hexStringToByteArray("55 53 42 43 B0 AA 3C 14 00 02 00 00 80 00 0A 28 00 00 00 00 04 00 00 01 00 00 00 00 00 00 00", 31); // GET METER UNITS
    private final static byte[] POST_SERIAL_CMD_BYTES     = hexStringToByteArray("55 53 42 43 10 F0 B0 12 00 02 00 00 80 00 0A 28 00 00 00 00 03 00 00 01 00 00 00 00 00 00 00", 31); // GET METER SERIAL NUMBER



    // VERIO RANGE COMMANDS
    private final static byte[] READ_METER_INFO_VERIOSYNC_OR_IQ             = hexStringToByteArray("02 08 00 03 06 03", 6);
    private final static byte[] READ_METER_UNITS_VERIOSYNC_OR_IQ            = hexStringToByteArray("02 0A 00 03 09 02 02 03", 8);
    private final static byte[] READ_METER_SERIAL_VERIOSYNC_OR_IQ           = hexStringToByteArray("02 0A 00 03 0B 01 02 03", 8);
    private final static byte[] READ_METER_TIME_VERIOSYNC_OR_IQ             = hexStringToByteArray("02 09 00 03 20 02 03", 7);
    private final static byte[] READ_NUMBER_OF_RECORDS_VERIOSYNC_OR_IQ      = hexStringToByteArray("02 09 00 03 27 00 03", 7);



    private byte[] mLastBytesSent;
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    private int mNumOfRecords;

    private int mCurrentIndex;

    private enum State { PRE_COMMAND, COMMAND, POST_COMMAND, COMMAND_DONE }
    private enum CurrentCommand {READ_METER_DATE_TIME, READ_METER_SERIAL, READ_METER_UNITS, READ_NUM_RECORDS, READ_READINGS,WRITE_METER_DATE_TIME, READ_METER_INFO, SET_PRIVATE_MODE}

    private State mState;
    private CurrentCommand mCurrentCommand;

    private boolean mIsVerioSync;

    private final SimpleDateFormat df; // used to log the meter date

    // password to change modes VERIO_Sync store it as an array of 4 bytes
    private byte[] mPrivateModePasswordVerioSync;

    // VERIO_Sync stores here the next record to handle
    private byte[] mNextRecordToHandleVerioSync;

    // VERIO_Sync stores here the value (0xFF, 0xFF)
    // meaning there are no more records in VERIO_Sync
    private byte[] mNoMoreRecordsVerioSync;

    private int mMeterUnits = -1;



    //region CONSTRUCTOR
    public Verio(final SyncHandler syncHandler, final SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, VERIO_TIMEOUT, syncDeviceType);
        df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");
        mNextRecordToHandleVerioSync = new byte[2];
        mNoMoreRecordsVerioSync = hexStringToByteArray("FF FF", 2);
    }
    //endregion




    //region COMMANDS
    //region private int parseMeterUnitsFromBytes(byte[] b)
    // returns METER_UNITS_MGDL if mg/dl
    //         METER_UNITS_MMOLL if mmoll
    //         -1 otherwise
    private int parseMeterUnitsFromBytes(byte[] b) {
        if (b.length != 1) {
            logger.e("ParseMeterUnitsFromBytes require 1 byte array");
            return -1;
        }
        if (b[0] == METER_UNITS_MGDL) {
            return METER_UNITS_MGDL;
        } else if (b[0] == METER_UNITS_MMOLL) {
            return METER_UNITS_MMOLL;
        }
        return -1;
    }
    //endregion



    //region privateGKReading parseReadingFromBytes(byte[] b)
    private GKReading parseReadingFromBytes(byte[] b) {
        Date timestamp;
        int glucoseValue;
        boolean isControlReading;
        int mealTag;

        if (!syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            timestamp       = DateUtil.makeDateGMT(parseDateFromBytes(new byte[]{b[13], b[12], b[11], b[10]}));
            glucoseValue    = parseGKValueFromBytes(new byte[]{b[15], b[14]});
            isControlReading= parseIsControlReadingFromBytes(new byte[]{b[7]});
            mealTag         = parseMealTagFromBytes(new byte[]{b[16]});
        } else {
            if (mIsVerioSync) {
                // parse response for VERIOSync
                timestamp    = DateUtil.makeDateGMT(parseDateWithTimeZoneFromBytes(new byte[]{b[3], b[2], b[1], b[0]}, b[4]));
                glucoseValue = parseGKValueFromBytesVerioSync(b[6], b[5]);
                isControlReading = parseIsControlReadingFromByteVerioSync(b[6]);
                mealTag = 0; // NO MEAL TAG ON VERIO_Sync
            } else {
                // parse response for VERIOIQ
                timestamp       = DateUtil.makeDateGMT(parseDateFromBytes(new byte[]{b[8], b[7], b[6], b[5]}));
                glucoseValue    = parseGKValueFromBytes(new byte[]{b[10], b[9]});
                isControlReading= parseIsControlReadingFromBytes(new byte[]{b[11]});
                mealTag         = parseMealTagFromBytes(new byte[]{b[12]});
            }
        }

        GKReading reading = new GKReading();
        reading.timestampGMT = timestamp;

        if (glucoseValue < VERIO_LO) {
            reading.bg = GKReading.BG_VALUE_LO;
        } else if(glucoseValue > VERIO_HI) {
            reading.bg = GKReading.BG_VALUE_HI;
        } else {
            reading.bg = ConversionUtil.mgdlToInternal(glucoseValue);
        }

        if (isControlReading) reading.setControlled();
        reading.meterMealTag = mealTag;
        reading.userMealTag = 0;

        return reading;
    }
    //endregion



    //region private Date parseDateFromBytes(byte[] b)
    private Date parseDateFromBytes(byte[] b) {
        if (b.length != 4) {
            logger.e(PARSE_DATE_FROM_BYTE_REQ_4_BYTE_ARRAY);
            error(SyncDeviceError.PARSE);
            return null;
        }


        int sec = getUnsignedInt(ByteBuffer.wrap(b).getInt());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, sec);

        // need to check with new calendar > Date to check inside DST
        // because add(Calendar.HOUR, -1) here would do nothing if not inside DST
        Date date = calendar.getTime();
        if (TimeZone.getDefault().inDaylightTime(date)) {
            calendar.add(Calendar.HOUR, -1);
        }

        // return the date in local time with dst if needed
        return calendar.getTime();
    }
    //endregion



    //region private Date parseDateWithTimeZoneFromBytes(byte[] b, byte timeZone)
    // for VERIO_Sync
    private Date parseDateWithTimeZoneFromBytes(byte[] b, byte timeZone) {
        if (b.length != 4) {
            logger.e(PARSE_DATE_FROM_BYTE_REQ_4_BYTE_ARRAY);
            return null;
        }


        int sec = getUnsignedInt(ByteBuffer.wrap(b).getInt());
        Calendar calendar = Calendar.getInstance();
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.SECOND, sec);

        // time zone byte is in quarter hours
        calendar.add(Calendar.HOUR, (int)(timeZone * 0.25));

        // need to check with new calendar > Date to check inside DST
        // because add(Calendar.HOUR, -1) here would do nothing if not inside DST
        Date date = calendar.getTime();
        if (TimeZone.getDefault().inDaylightTime(date)) {
            calendar.add(Calendar.HOUR, -1);
        }

        // return the date in local time with dst if needed
        return calendar.getTime();
    }
    //endregion



    //region private int parseGKValueFromBytes(byte[] b)
    private int parseGKValueFromBytes(byte[] b) {
        if (b.length != 2) {
            logger.e("parseDateFromBytes require 4 byte array");
            error(SyncDeviceError.PARSE);
            return -1;
        }

        return getUnsignedInt(ByteBuffer.wrap(new byte[]{0, 0, b[0], b[1]}).getInt());
    }
    //endregion



    //region private int parseGKValueFromBytesVerioSync(byte b1, byte b2)
    private int parseGKValueFromBytesVerioSync(byte b1, byte b2) {
        // the 2 lowest bits of b1 are the high bits of the value,
        // the bits of b2 are the low bits of the value

        BitSet set = BitSet.valueOf(new byte[]{b1});
        BitSet b = BitSet.valueOf(new byte[]{b2});

        StringBuilder value = new StringBuilder();
        StringBuilder control = new StringBuilder();

        for (int i = 0; i < 2; i++) {
            value.append(set.get(i)? "1":"0");
        }

        value.reverse();

        for (int i = 0; i <  b.length(); i++) {
            control.append(b.get(i)? "1":"0");
        }

        control.reverse();

        return Integer.parseInt(value.toString() + control.toString(), 2);

    }
    //endregion



    //region private byte[][] parseIndividualReadingsVerioSync(byte[] b)
    // b[10] holds the number of records, b[11] the bytes per record,
    // the records follow from byte 12 on
    private byte[][] parseIndividualReadingsVerioSync(byte[] b) {
        byte numRecords = b[10];
        byte bytesPerRecord = b[11];

        byte[][] records = new byte[numRecords][bytesPerRecord];

        int startByte = 12;
        for (int x = 0; x < numRecords; x++) {
            for (int y = 0; y < bytesPerRecord; y++) {
                records[x][y] = b[startByte++];
            }
        }

        return records;
    }
    //endregion



    //region private boolean parseIsControlReadingFromByteVerioSync(byte f)
    // bit 6 of the flags byte marks a control reading
    private boolean parseIsControlReadingFromByteVerioSync(byte f) {
        BitSet set = BitSet.valueOf(new byte[]{f});
        return set.get(6);
    }
    //endregion



    //region private boolean parseIsControlReadingFromBytes(byte[] b)
    private boolean parseIsControlReadingFromBytes(byte[] b) {
        if (b.length != 1) {
            logger.e("parseIsControlReadingFromBytes require 1 byte array");
            error(SyncDeviceError.PARSE);
            return false;
        }

        return b[0] != 0x00;
    }
    //endregion



    //region private int parseMealTagFromBytes(byte[] b)
    private int parseMealTagFromBytes(byte[] b) {
        if (b.length != 1) {
            logger.e("parseMealTagFromBytes require 1 byte array");
            error(SyncDeviceError.PARSE);
            return -1;
        }

        if (b[0] == 1) {
            return 1;
        } else if (b[0] == 2) {
            return 2;
        }
        return 0;
    }
    //endregion
    //endregion



    //region FORMATTING
    //region private int getUnsignedInt(int x)
    private int getUnsignedInt(int x) {
        return x;
    }
    //endregion



    //region private byte[] intToBytes(int i)
    // RESULT IS ONLY THE 2 LOWEST BYTES, LOW BYTE FIRST
    private byte[] intToBytes(int i) {
        byte[] ret = new byte[2];
        ret[1] = (byte) (i >> 8);
        ret[0] = (byte)  i;
        return ret;
    }
    //endregion



    //region private boolean isVerioSync(byte[] bytes)
    // we will check byte 10 to byte 13 (inclusive) to check for the word S y n c (that is in ascii code)
    private boolean isVerioSync(byte[] bytes) {
        return (bytes[10] == 0x53 && bytes[11] == 0x79 && bytes[12] == 0x6e && bytes[13] == 0x63);
    }
    //endregion



    //region private byte[] calculateWriteTimeCommand()
    private byte[] calculateWriteTimeCommand() {
        byte[] ttr = getNowGMTInVerioFormat();
        return getCrc16(new byte[]{0x02, 0x0D, 0x00, 0x04, 0x20, 0x01, ttr[3], ttr[2], ttr[1], ttr[0], 0x03}, 510);
    }
    //endregion



    //region private byte[] calculateWriteTimeCommandVerioSyncOrIq()
    private byte[] calculateWriteTimeCommandVerioSyncOrIq() {
        byte[] ttr = getNowGMTInVerioFormat();
        return getCrc16(new byte[]{0x02, 0x0D, 0x00, 0x03, 0x20, 0x01, ttr[3], ttr[2], ttr[1], ttr[0], 0x03}, 11);
    }
    //endregion



    //region private byte[] calculateReadReadingCommand(int index)
    private byte[] calculateReadReadingCommand(int index) {
        byte[] id = intToBytes(index);
        return getCrc16(new byte[]{0x02, 0x0C, 0x00, 0x04, 0x31, 0x02, id[0], id[1], 0x00, 0x03}, 510);
    }
    //endregion



    //region private byte[] calculateReadReadingCommandVerioIQ(int index)
    private byte[] calculateReadReadingCommandVerioIQ(int index) {
        // PREAMBLE, LEN, SEQ, TYPE CMD CODE 0x21, LOCDEV, CRC, CRC, POSAMBLE
        // 0x02, 0x0A, 0x00, 0x03, 0x21, LO,  HI,  0x03, CRC, CRC
        byte[] id = intToBytes(index);
        return getCrc16(new byte[]{0x02, 0x0A, 0x00, 0x03, 0x21, id[0], id[1], 0x03}, 8);
    }
    //endregion



    //region private byte[] calculateReadReadingsCommandVerioSync()
    private byte[] calculateReadReadingsCommandVerioSync() {
        // PREAMBLE, LEN, SEQ, TYPE CMD CODE 0x2A, LOCDEV, LO, HI, CHL 0xFF, POSAMBLE, CRC, CRC
        // 0x02, 0x0C, 0x00, 0x03, 0x2A, LO,  HI,  0xFF, 0x03, CRC, CRC
        byte[] CLN_OF_0xFF = hexStringToByteArray("FF", 1);

        return getCrc16(new byte[]{0x02, 0x0C, 0x00, 0x03, 0x2A, 0x00, mNextRecordToHandleVerioSync[1], mNextRecordToHandleVerioSync[0], CLN_OF_0xFF[0], 0x03},
              10);
    }
    //endregion



    //region private byte[] calculateSetPrivateModeCommandVerioSync()
    private byte[] calculateSetPrivateModeCommandVerioSync() {
        // PREAMBLE, LEN, SEQ, TYPE CMD CODE 0x11, P1, 		P2, 	P3, 	P4, 		POSAMBLE, CRC, CRC
        // 0x02, 	 0x0C, 	0x00, 	0x03, 	0x11, 	PV[3], 	PV[2], 	PV[1], 	PV[0], 	0x03, 	 CRC, CRC
        return getCrc16(new byte[]{0x02, 0x0C, 0x00, 0x03, 0x11, mPrivateModePasswordVerioSync[3], mPrivateModePasswordVerioSync[2],
                mPrivateModePasswordVerioSync[1], mPrivateModePasswordVerioSync[0], 0x03},
                10);
    }
    //endregion



    private byte[] calculateVerioSyncOrIqCommand(byte[] bytes) {
        return getCrc16(bytes, bytes.length);
    }



    //region private byte[] getNowGMTInVerioFormat()
    private byte[] getNowGMTInVerioFormat() {

        final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.set(2000, Calendar.JANUARY, 1, 0, 0, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final int secondsSince2000 = DateUtil.getSecondsSinceDate(mNewMeterDateGmt, calendar.getTime());

        final ByteBuffer secondsSince2000Buffer = ByteBuffer.allocate(4);
        secondsSince2000Buffer.putInt(secondsSince2000);

        return secondsSince2000Buffer.array();
    }
    //endregion



    //region private byte[] getCrc16(byte[] b, int num)
    private byte[] getCrc16(byte[] b, int num) {
        byte[] crc16 = intToBytes(crc16ccit(b));
        final byte[] ret = new byte[num + 2];
        System.arraycopy(b, 0, ret, 0, b.length);
        System.arraycopy(crc16, 0, ret, b.length, 2);
        return ret;
    }
    //endregion




    //region private int crc16ccit(byte[] byteArray)
    // Calculates CRC16 CCITT for array of size bytes
    // This function makes the bytes shifts
    // Then it calculates the CRC16
    private int crc16ccit(byte[] byteArray) {

        int crc = 0xFFFF;

        for (byte b : byteArray) {
            for (int j = 0; j < 8; j++) {
                boolean bit = ((b >> (7 - j) & 1) == 1);
                boolean c15 = ((crc >> 15 & 1) == 1);
                crc <<= 1;
                if (c15 ^ bit) crc ^= 0x1021;
            }
        }

        return crc & 0xffff;
    }
    //endregion



    //region private boolean checkCsw(byte[] bytesSent, byte[] bytesReceived)
    private boolean checkCsw(byte[] bytesSent, byte[] bytesReceived) {
        if (bytesSent == null || bytesReceived == null) return false;
        if (bytesReceived.length < 13) return false;

        if (    bytesReceived[0] == 0x55 &&
                bytesReceived[1] == 0x53 &&
                bytesReceived[2] == 0x42 &&
                bytesReceived[3] == 0x53 &&
                bytesSent[4] == bytesReceived[4] &&
                bytesSent[5] == bytesReceived[5] &&
                bytesSent[6] == bytesReceived[6] &&
                bytesSent[7] == bytesReceived[7] &&
                bytesReceived[12] == 0x00) {
            return true;
        }

        return false;
    }
    //endregion



    //region private byte[] generatePasswordFromMeterTime(byte[] b)
    private byte[] generatePasswordFromMeterTime(byte[] b) {
        // PASSWORD USING Xor
        final byte[] TPV = new byte[]{b[6], b[7], b[8], b[5]};
        final byte[] PWT = hexStringToByteArray("AC CE 55 ED", 4);

        final byte[] PASSWORD = new byte[4];

        for (int i = 0, j = 0; j < 4; i++, j++) {
            PASSWORD[j] = (byte) (TPV[j] ^ PWT[i]);
        }

        return PASSWORD;
    }
    //endregion



    static String formatBytesHex(Verio verio, byte[] bytes) {
        return verio.bytesToHex(bytes);
    }
    //region private String bytesToHex(byte[] bytes)
    private String bytesToHex(byte[] bytes) {
        final char[] hexChars = new char[bytes.length * 3];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 3] = hexArray[v >>> 4];
            hexChars[j * 3 + 1] = hexArray[v & 0x0F];
            hexChars[j * 3 +2] = ' ';
        }
        return new String(hexChars);
    }
    //endregion



    //region public static byte[] hexStringToByteArray(String str, int maxBytes)
    public static byte[] hexStringToByteArray(String str, int maxBytes) {
        str = str.replace(" ", "");

        int stringLen = str.length();
        byte[] b = new byte[maxBytes];

        for (int i = 0; i < stringLen; i += 2) {
            b[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }

        return b;
    }
    //endregion
    //endregion




    //region VERIO COMMANDS
    //region private void readMeterTime()
    private void readMeterTime() {
        mCurrentCommand = CurrentCommand.READ_METER_DATE_TIME;
        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            outputDirect(calculateVerioSyncOrIqCommand(READ_METER_TIME_VERIOSYNC_OR_IQ));
        } else {
            mState = State.PRE_COMMAND;
            outputDirect(mLastBytesSent = PRE_TIME_CMD_BYTES);
            outputDirect(READ_TIME_COMMAND);
        }
    }
    //endregion



    //region private void readMeterUnits()
    private void readMeterUnits() {
        mCurrentCommand = CurrentCommand.READ_METER_UNITS;
        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            outputDirect(calculateVerioSyncOrIqCommand(READ_METER_UNITS_VERIOSYNC_OR_IQ));
        } else {
            mState = State.PRE_COMMAND;
            outputDirect(mLastBytesSent = PRE_UNITS_CMD_BYTES);
            outputDirect(READ_METER_UNITS_COMMAND);
        }
    }
    //endregion



    //region private void readMeterSerialNumber()
    private void readMeterSerialNumber() {
        mCurrentCommand = CurrentCommand.READ_METER_SERIAL;
        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            outputDirect(calculateVerioSyncOrIqCommand(READ_METER_SERIAL_VERIOSYNC_OR_IQ));
        } else {
            mState = State.PRE_COMMAND;
            outputDirect(mLastBytesSent = PRE_SERIAL_CMD_BYTES);
            outputDirect(READ_METER_SERIAL_NUMBER_COMMAND);
        }
    }
    //endregion



    //region private void readNumRecords()
    private void readNumRecords() {
        mCurrentCommand = CurrentCommand.READ_NUM_RECORDS;
        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            outputDirect(calculateVerioSyncOrIqCommand(READ_NUMBER_OF_RECORDS_VERIOSYNC_OR_IQ));
        } else {
            mState = State.PRE_COMMAND;
            outputDirect(mLastBytesSent = PRE_READ_CMD_BYTES);
            outputDirect(READ_NUMBER_RECORDS_COMMAND);
        }
    }
    //endregion



    //region private void readRecord(int index)
    private void readRecord(int index) {
        mCurrentCommand = CurrentCommand.READ_READINGS;
        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ) && !mIsVerioSync) {
            outputDirect(calculateReadReadingCommandVerioIQ(index));
        } else {
            mState = State.PRE_COMMAND;
            outputDirect(mLastBytesSent = PRE_READ_CMD_BYTES);
            outputDirect(calculateReadReadingCommand(index));
        }
    }
    //endregion



    //region private void readRecordsVerioSync()
    private void readRecordsVerioSync() {
        // on VERIO Sync old APIs are not supported
        // VERIOIQ USB old API are supported
        mCurrentCommand = CurrentCommand.READ_READINGS;
        outputDirect(calculateReadReadingsCommandVerioSync());
    }
    //endregion



    //region private void setPrivateModeVerioSync()
    private void setPrivateModeVerioSync() {
        mCurrentCommand = CurrentCommand.SET_PRIVATE_MODE;
        outputDirect(calculateSetPrivateModeCommandVerioSync());
    }
    //endregion



    //region private void writeMeterTime()
    private void writeMeterTime() {
        mCurrentCommand = CurrentCommand.WRITE_METER_DATE_TIME;
        setNewMeterDate(DateUtil.getNowGMT());
        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            outputDirect(calculateWriteTimeCommandVerioSyncOrIq());
        } else {
            mState = State.PRE_COMMAND;
            outputDirect(mLastBytesSent = PRE_WRITE_TIME_CMD_BYTES);
            outputDirect(calculateWriteTimeCommand());
        }
    }
    //endregion



    //region private void readMeterInfo()
    private void readMeterInfo() {
        mCurrentCommand = CurrentCommand.READ_METER_INFO;
        outputDirect(calculateVerioSyncOrIqCommand(READ_METER_INFO_VERIOSYNC_OR_IQ));
    }
    //endregion
    //endregion




    //region PARSE COMMANDS
    //region private boolean parseCommand(byte[] c)
    private boolean parseCommand(byte[] c) {
        VerioCmdResponse cmdResponse = new VerioCmdResponse(c);
        if (cmdResponse.isCmdSuccess()) {
                byte[] bytes = cmdResponse.getReceivedBytes();
                switch (mCurrentCommand) {
                    case READ_METER_UNITS:
                        mMeterUnits = parseMeterUnitsFromBytes(new byte[]{bytes[5]});
                        BloodGlucoseUnits bloodGlucoseUnits;

                        if (mMeterUnits == METER_UNITS_MGDL) {
                            bloodGlucoseUnits = BloodGlucoseUnits.MGDL;
                        }
                        else if (mMeterUnits == METER_UNITS_MMOLL) {
                            if (syncDeviceType == SyncDeviceType.VERIO_SYNC_OR_IQ) {
                                error(SyncDeviceError.INCOMPATIBLE_VERIO_IQ_MMOLL);
                                return false;
                            }

                            bloodGlucoseUnits = BloodGlucoseUnits.MMOL;
                        }
                        else {
                            error(SyncDeviceError.PARSE);
                            return false;
                        }

                        if (!checkUnits(bloodGlucoseUnits)) {
                            error(SyncDeviceError.INCOMPATIBLE_UNITS);
                        }

                        logger.e("Read units => " + bloodGlucoseUnits.toSyncValue());
                        break;

                    case READ_METER_SERIAL:
                        if (syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
                            // on VERIO Sync old APIs are not supported
                            // VERIOIQ USB old API are supported
                            serialNumber = new String(new byte[]{bytes[5], bytes[6], bytes[7], bytes[8], bytes[9], bytes[10], bytes[11], bytes[12]});
                        } else {
                            // SERIAL NUMBER RESPONSE BYTES HAVE A 0SPACE BETWEEN EACH BYTE SO NEED TO GET EVERY SECOND BYTE
                            serialNumber = new String(new byte[]{bytes[5], bytes[7], bytes[9], bytes[11], bytes[13], bytes[15], bytes[17], bytes[19]});
                        }
                        logger.e("Read serial => " + serialNumber);
                        initializeMeterSync(false);
                        break;

                    case READ_METER_DATE_TIME:
                        // VERIO Sync private mode password is derived from the meter time
                        if (mIsVerioSync) {
                            mPrivateModePasswordVerioSync = generatePasswordFromMeterTime(bytes);
                        }
                        meterDateGMT = DateUtil.makeDateGMT(parseDateFromBytes(new byte[]{bytes[8], bytes[7], bytes[6], bytes[5]}));

                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        logger.e("Read date => " + df.format(meterDateGMT));
                        break;
                    case READ_NUM_RECORDS:
                        mNumOfRecords = (bytes[6] & 0xFF) << 8 | (bytes[5] & 0xFF);
                        mCurrentIndex = 0;
                        logger.e("Read number of records => " + Integer.toString(mNumOfRecords));
                        break;
                    case READ_READINGS:
                        if (mIsVerioSync) {
                            // set next record
                            mNextRecordToHandleVerioSync[0] = bytes[9];  // Low
                            mNextRecordToHandleVerioSync[1] = bytes[8];  // High
                        }

                        GKReading reading = new GKReading(); // empty reading when nothing was parsed
                        List<GKReading> readings = new ArrayList<>();

                        if (mIsVerioSync) {

                            // response from VERIO Sync
                            byte[][] individualReadings = parseIndividualReadingsVerioSync(bytes);
                            for (byte[] individualReading : individualReadings) {
                                readings.add(parseReadingFromBytes(individualReading));
                            }

                            if (readings.size() > 0) {
                                reading = readings.get(0);
                            }
                        } else {
                            reading = parseReadingFromBytes(bytes);
                        }

                        if (checkFinishedSync(reading)) {
                            if (mAutoSetTime && mIsVerioSync) {
                                // if VERIO Sync activate auto set time
                                // set to FF FF to indicate we are done
                                mNextRecordToHandleVerioSync = hexStringToByteArray("FF FF", 2);
                            }

                            mCurrentIndex = mNumOfRecords; // reading handled so exit
                            return true;
                        }

                        if (mIsVerioSync) {
                            for (GKReading r : readings) {
                                logger.e("Read reading => " + r.bg.toString() + " control reading: " + Boolean.toString(r.isControlled()));
                                meterReadings.add(r);
                            }
                        } else {
                            logger.e("Read reading => " + reading.bg.toString() + " control reading: " + Boolean.toString(reading.isControlled()));
                            meterReadings.add(reading);
                        }
                        break;
                    case READ_METER_INFO:
                        mIsVerioSync = isVerioSync(c);
                        logger.e("Parsed meter info command, mIsVerioSync => " + Boolean.toString(mIsVerioSync));

                        if (mIsVerioSync) {
                            error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                            return false;
                        }
                        break;
                }
        } else {
            logger.e("VERIO CMD RESPONSE ERROR !");
            logger.e(cmdResponse.getErrorMsg());
            error(SyncDeviceError.PARSE);
        }

        return true;
    }
    //endregion



    //region private void setAndStartNextCommand()
    private void setAndStartNextCommand() {
        if (!syncDeviceType.equals(SyncDeviceType.VERIO_SYNC_OR_IQ)) {
            if (!mState.equals(State.COMMAND_DONE)) {
                logger.e("Wrong state, should be" + State.COMMAND_DONE.toString() + "to switch to next command");
                return;
            }
        }

        switch (mCurrentCommand) {
            case READ_METER_DATE_TIME:
                readNumRecords();
                break;
            case READ_READINGS:
                if (mIsVerioSync) {
                    if (Arrays.equals(mNextRecordToHandleVerioSync, mNoMoreRecordsVerioSync)) {
                        if (mAutoSetTime) {
                            writeMeterTime();
                        } else {
                            complete();
                        }
                    } else {
                        // KEEP READING RECORDS
                        readRecordsVerioSync();
                    }
                } else {
                    mCurrentIndex++;
                    if (mCurrentIndex < mNumOfRecords) {
                        progressChanged(mCurrentIndex, mNumOfRecords);
                        readRecord(mCurrentIndex);
                    } else {
                        if (mAutoSetTime) {
                            writeMeterTime();
                        } else {
                            complete();
                        }
                    }
                }
                break;
            case READ_NUM_RECORDS:
                if (mIsVerioSync) {
                    // if VERIO Sync start here the process
                    setPrivateModeVerioSync();
                } else {
                    if (mNumOfRecords > 0) {
                        readRecord(mCurrentIndex);
                    } else {
                        complete();
                    }
                }
                break;
            case READ_METER_SERIAL:
                readMeterTime();
                break;
            case READ_METER_UNITS:
                readMeterSerialNumber();
                break;
            case WRITE_METER_DATE_TIME:
                complete();
                break;
            case READ_METER_INFO:
                readMeterUnits();
                break;
            case SET_PRIVATE_MODE:
                // set at FF to indicate we are reading from zero
                // VERIO Sync uses LEAST SIGNIFIATN BYTES for storing this
                mNextRecordToHandleVerioSync = hexStringToByteArray("FF FF", 2);
                readRecordsVerioSync();
                break;
        }
    }
    //endregion



    //region private void sendPostBytes()
    private void sendPostBytes() {
        byte[] postBytes = null;

        switch (mCurrentCommand) {
            case READ_READINGS:
            case READ_NUM_RECORDS:
                postBytes = POST_READ_CMD_BYTES;
                break;
            case READ_METER_DATE_TIME:
                postBytes = POST_TIME_CMD_BYTES;
                break;
            case WRITE_METER_DATE_TIME:
                postBytes = POST_WRITE_TIME_CMD_BYTES;
                break;
            case READ_METER_UNITS:
                postBytes = POST_UNITS_CMD_BYTES;
                break;
            case READ_METER_SERIAL:
                postBytes = POST_SERIAL_CMD_BYTES;
                break;
        }

        mState = State.COMMAND;
        mLastBytesSent = postBytes;
        outputDirect(postBytes);
    }
    //endregion

    //endregion




    //region OVERRIDES
    //region @Override protected CommunicationParameters createCommunicationParameters()
    @Override
    protected CommunicationParameters createCommunicationParameters()
            throws MeterNotSupportedException, TransportNotSupportedException {
        if (transportType != TransportType.VERIO_USB) {
            throw new TransportNotSupportedException();
        }
        return new UsbStandardCommunicationParameters(VERIO_USB_HEADER,
              VERIO_USB_TRANSFER_TIMEOUT, VERIO_USB_MAX_SEND_TRIALS);
    }
    //endregion



    //region @Override public void onBytesReceived(byte[] bytes)
    @Override
    public void onBytesReceived(byte[] bytes) {
        // Case VERIO Sync / VERIOIQ
        if (syncDeviceType == SyncDeviceType.VERIO_SYNC_OR_IQ && bytes[0] != 0) {
            if (parseCommand(bytes)) {
                setAndStartNextCommand();
            }
        } else {
            // Case VERIOIQ only
            if (bytes[0] != 0) {

                switch (mState) {
                    case PRE_COMMAND:
                        if (!checkCsw(mLastBytesSent, bytes)) {
                            logger.e("PRE CSW ERROR !!");
                            error(SyncDeviceError.PARSE);
                        }
                        sendPostBytes();
                        break;
                    case COMMAND:
                        mState = State.POST_COMMAND;
                        parseCommand(bytes);
                        break;
                    case POST_COMMAND:
                        if (!checkCsw(mLastBytesSent, bytes)) {
                            logger.e("POST CSW ERROR !");
                            error(SyncDeviceError.PARSE);
                        }
                        mState = State.COMMAND_DONE;
                        setAndStartNextCommand();
                        break;
                }
            }
        }
    }
    //endregion



    //region @Override public void onSyncStart()
    @Override
    public void onSyncStart() {
        super.onSyncStart();
        logger.d("onSyncStart");
        meterReadings = new LinkedList<>();
        if (syncDeviceType == SyncDeviceType.VERIO_SYNC_OR_IQ) {

            // Case VERIO Sync / VERIOIQ
            readMeterInfo();
        } else {

            // Case VERIOIQ only
            mState = State.PRE_COMMAND;
            readMeterUnits();
        }
    }
    //endregion



    //region @Override public void setAutoSetTimeFlag(boolean autoSetTime)
    @Override
    public void setAutoSetTimeFlag(boolean autoSetTime) {
        mAutoSetTime = autoSetTime;
    }
    //endregion



    //region @Override public void setNewMeterDate(Date date)
    @Override
    public void setNewMeterDate(Date date) {
        mNewMeterDateGmt = date;
    }
    //endregion
    //endregion




    //region PRIVATE CLASSES
    //region private class VerioCmdResponse
    private class VerioCmdResponse {
        private final String errorMsg;
        private final boolean success;
        private final byte[] receivedBytes;


        public VerioCmdResponse(byte[] bytes) {
            receivedBytes = bytes;
            if (receivedBytes[4] == ResponseStatus.OK.getId()) {
                success = true;
                errorMsg = null;
            } else {
                success = false;
                errorMsg = "Error, response status is => " + formatBytesHex(Verio.this, new byte[]{receivedBytes[4]});

                error(SyncDeviceError.PARSE);
            }
        }

        public String getErrorMsg() {
            return errorMsg + "\nReceived bytes: " + formatBytesHex(Verio.this, receivedBytes);
        }

        public byte[] getReceivedBytes() {
            return receivedBytes;
        }

        public boolean isCmdSuccess() {
            return success;
        }
    }
    //endregion




    //region private enum ResponseStatus
    private enum ResponseStatus {
        OK(0x06);

        private final byte id;
        ResponseStatus(int id) {this.id = (byte)id;}
        public byte getId() { return id; }
    }
    //endregion
//endregion
}
