/*
 * Synchronises a continuous glucose monitor receiver over USB by sending framed, CRC-checked
 * commands and reading each reply in onBytesReceived, where the current State decides how the
 * reply is parsed and which command follows. A run reads the API version, system time, display
 * time offset, glucose units and serial number. It then walks the database pages of regular
 * readings, backfilled readings, meter readings and user events, each from its last page down to
 * its first. Records are parsed newest first and handed to the Cgm superclass, while the highest
 * record index seen for each type is tracked and passed to setLogicalIndices at the end. Regular
 * readings must be read before backfilled ones, because regular records fill the transmitter-time
 * map that backfilled records need for their timestamps.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.cgms.GKCgm;
import com.garvelin.data.gkmodels.cgms.GKCgmCarbsEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmExerciseEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmHealthEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmInsulinEvent;
import com.garvelin.data.gkmodels.cgms.GKCgmMeterReading;
import com.garvelin.data.gkmodels.cgms.GKCgmObject;
import com.garvelin.data.gkmodels.cgms.GKEgv;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.models.TrendArrow;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbPumpCommunicationParameters;
import com.garvelin.devicesync.util.ArrayUtility;
import com.garvelin.devicesync.util.DexcomUtility;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static java.nio.ByteOrder.LITTLE_ENDIAN;

/**
 * The constructor resets the logical indices, and onSyncStart starts a run. From then on every
 * reply goes through onBytesReceived, so the fields below carry the run's progress from one reply
 * to the next.
 */
public class Dexcom extends Cgm {
    protected static final String DEXCOM_BRAND = "dexcom";

    //CGM constants
    private static final int SOF = 1;
    /**
     * User event records have one fixed size, unlike regular reading and meter records, whose
     * sizes are chosen per API version in initCgmForApiVersion.
     */
    private static final int EVENT_RECORD_SIZE = 20;
    /**
     * One of these three sizes is copied into mEgvRecordSize. That size is used both to slice
     * records out of a page and to cap the record count that parsePage accepts.
     */
    private static final int G4_EGV_RECORD_SIZE = 13;
    private static final int G5_EGV_RECORD_SIZE = 23;
    private static final int TOUCH_EGV_RECORD_SIZE = 25;
    /**
     * The touch receiver API reuses the G5 meter reading size, so only two meter sizes exist.
     */
    private static final int G4_METER_READING_RECORD_SIZE = 16;
    private static final int G5_METER_READING_RECORD_SIZE = 21;
    /**
     * Keeps the low 10 bits of the 16-bit value field, which gives a range of 0 to 1023. For
     * example, a raw short of 0x8064 becomes 0x0064, which is 100.
     */
    private static final int EGV_VALUE_MASK = (0x03FF); // 10 bits
    /**
     * Keeps the low 4 bits of the trend-and-noise byte. For example, 0x25 gives 5, which is passed
     * to TrendArrow.getTrendArrow.
     */
    private static final int EGV_TREND_ARROW_MASK = (0x000F);
    /**
     * Both command frames and page headers end with this many CRC bytes, low byte first.
     */
    private static final int CRC_LEN = 2;
    /**
     * Passed to the Cgm constructor as this device's retry timeout.
     */
    private static final int DEXCOM_RETRY_TIMEOUT = 3000;
    /**
     * These four layout values stay unset until initCgmForApiVersion runs in the
     * ASSERT_API_VERSION step. Every record parser depends on them, so no page may be parsed
     * before that step.
     */
    private int mEgvRecordSize;
    private int mMeterReadingRecordSize;
    private int mTrendAndNoiseIndex;
    private int mMeterSystemTimeSecondsIndex;

    //DexcomData
    private long systemTime;

    /**
     * Set only by initCgmForApiVersion and compared with the configured device type right after
     * it. For an unsupported API version the value stays as it was.
     */
    private String mModel;

    /**
     * Changed only through updateState. It is null until onSyncStart sets the first state.
     */
    private State state;

    /**
     * The two times are kept so they can be set again after setCgm installs the cgm found by
     * serial number, so that cgm receives the same times.
     */
    private Date mSystemTimeGMT;
    private Date mDisplayTimeGMT;

    /**
     * Each code is placed in byte 3 of every frame built by DexcomPacketBuilder.
     */
    private static enum Command {
        READ_FIRMWARE_HEADER(0x0b),
        READ_DATABASE_PAGE_RANGE(0x10),
        READ_DATABASE_PAGES(0x11),
        READ_DATABASE_PAGE_HEADER(0x12),
        READ_DISPLAY_TIME_OFFSET(0x1d),
        READ_SYSTEM_TIME(0x22),
        READ_GLUCOSE_UNIT(0x25);

        private byte value;
        /**
         * The int code is narrowed to a byte, so only values up to 0xff keep their meaning.
         */
        Command(int value) {this.value = (byte) value; }
        /**
         * Static accessor the packet builder uses to put the code into the frame.
         */
        static byte getCommandValue(Command command) {return command.getValue(); }
        private byte getValue() {return this.value; }
    }

    //RECORD TYPES - ordinal() - important - DO NOT REMOVE OR REORDER ENUMS
    private static enum RecordType {
        /**
         * The number sent to the receiver is the ordinal, used by getRecordTypePayload and
         * sendDataBasePageRequest. PageHeader maps a header byte back with values()[code], so each
         * trailing hex comment must equal the constant's position.
         */
        MANUFACTURING_DATA,             // 0x00
        FIRMWARE_PARAMETER_DATA,        // 0x01
        PC_SOFTWARE_PARAMETER,          // 0x02
        SENSOR_DATA,                    // 0x03
        EGV_DATA,                       // 0x04
        CAL_SET,                        // 0x05
        DEVIATION,                      // 0x06
        INSERTION_TIME,                 // 0x07
        RECEIVER_LOG_DATA,              // 0x08
        RECEIVER_ERROR_DATA,            // 0x09
        METER_DATA,                     // 0x0A
        USER_EVENT_DATA,                // 0x0B
        USER_SETTING_DATA,              // 0x0C
        SESSION_COMMAND_DATA,           // 0x0D
        TRANSMITTERINFODATA,            // 0x0E
        FILL_POSITION1,                 // 0x0F
        TRANSMITTERPRIVATEDATA,         // 0x10
        TRANSMITTERDATASTREAMMANIFEST,  // 0x11
        BACKFILLEDEGV,                  // 0x12
        FILL_POSITION2,                 // 0x13
        BACKFILLEDEGV_G6_PRO,           // 0x14
        /**
         * Also serves as the placeholder for header codes past the table. getRecordSize returns 0
         * for it, and the default branch of parsePage stops reading such a page.
         */
        MAX_VALUE                       // 0x15
    }

    //[EVENT TYPES]
    private static enum UserEvent {
        /**
         * These codes are read from byte 8 of an event record.
         */
        CARBS(0x01),
        INSULIN(0x02),
        HEALTH(0x03),
        EXERCISE(0x04);

        private byte value;
        UserEvent(int value) {this.value = (byte) value; }
        static UserEvent fromCode(int userEventCode) {
            return getEvent(userEventCode);
        }
        /**
         * The lookup is by position, not by the stored value: code c returns values()[c-1], so the
         * constants must stay contiguous from 1 in declaration order. For example, 3 gives HEALTH.
         * A code of 0, 5 or any negative byte throws IllegalArgumentException, which parsePage
         * catches for that single record.
         */
        private static UserEvent getEvent(int userEventCode) {
            UserEvent[] events = UserEvent.values();
            if(userEventCode < 1 || userEventCode > events.length) {
                throw new IllegalArgumentException("Unknown user event type: " + userEventCode);
            }
            return events[userEventCode-1];
        }
        private byte getValue() {return this.value; }
    }

    /**
     * jsonName is the string handed to GKCgmHealthEvent.
     */
    private static enum HealthType {
        ILLNESS(0x01, "illness"),
        STRESS(0x02, "stress"),
        HIGH_SYMPTOMS(0x03, "high_symptoms"),
        LOW_SYMPTOMS(0x04, "low_symptoms"),
        Cycle(0x05, "cycle"),
        ALCOHOL(0x06, "alcohol");

        private byte value;
        private String jsonName;
        HealthType(int value, String jsonName) {this.value = (byte) value; this.jsonName = jsonName; }
        static String getJsonName(HealthType type) {return type.jsonName(); }
        static HealthType fromCode(int healthTypeCode) {
            return getHealthType(healthTypeCode);
        }
        /**
         * The lookup is by position, as in UserEvent: for example, subtype 6 gives ALCOHOL and the
         * name "alcohol". The subtype arrives as a signed byte, so a value above 127 is negative
         * and the lower bound check rejects it.
         */
        private static HealthType getHealthType(int healthTypeCode) {
            HealthType[] types = HealthType.values();
            if(healthTypeCode < 1 || healthTypeCode > types.length) {
                throw new IllegalArgumentException("Unknown health type: " + healthTypeCode);
            }
            return types[healthTypeCode-1];
        }
        private byte getValue() {return this.value; }
        private String jsonName() { return jsonName; }
    }

    /**
     * jsonName is the string handed to GKCgmExerciseEvent.
     */
    private static enum ExerciseIntensity {
        Light(0x01, "light"),
        MEDIUM(0x02, "medium"),
        HEAVY(0x03, "heavy");

        private byte value;
        private String jsonName;
        ExerciseIntensity(int value, String jsonName) {value = value; this.jsonName = jsonName; }
        static String getJsonName(ExerciseIntensity intensity) {return intensity.jsonName(); }
        static ExerciseIntensity fromCode(int intensityCode) {
            return getExerciseIntensity(intensityCode);
        }
        /**
         * The lookup is by position: for example, 2 gives MEDIUM, while 0 or 4 throws
         * IllegalArgumentException, which is caught per record in parsePage.
         */
        private static ExerciseIntensity getExerciseIntensity(int intensityCode) {
            ExerciseIntensity[] intensities = ExerciseIntensity.values();
            if(intensityCode < 1 || intensityCode > intensities.length) {
                throw new IllegalArgumentException("Unknown exercise intensity: " + intensityCode);
            }
            return intensities[intensityCode-1];
        }
        private byte getValue() {return this.value; }
        private String jsonName() { return jsonName; }
    }

    // Database Page Header
    private class PageHeader {
        /**
         * These are offsets into the 28-byte header at the start of a page payload. The ints are
         * little-endian, the record type and revision are single bytes, and bytes 26 and 27 hold
         * the header CRC.
         */
        protected final int FIRSTRECORDINDEX_OFFSET = 0;
        protected final int NUMRECS_OFFSET = 4;
        protected final int RECTYPE_OFFSET = 8;
        protected final int REV_OFFSET = 9;
        protected final int PAGENUMBER_OFFSET = 10;
        /**
         * Records begin immediately after the header. Record i of size s therefore starts at
         * HEADER_SIZE + s * i in the page payload.
         */
        public static final int HEADER_SIZE = 28;

        protected int firstRecordIndex; //index of the first record in the page
        protected int numOfRecords; //how many records
        protected RecordType recordType; //what kind of database
        protected byte revision; //revision number
        protected int pageNumber; //the page number
        protected byte[] crc = new byte[2];

        /**
         * A short array is only logged here, and the getInt calls below still need the bytes. For
         * that reason parsePage checks the length before it constructs a header.
         */
        public PageHeader(byte[] data) {
            if(data.length < HEADER_SIZE) {
                SyncDevice.logger.e("Unexpected record size: " + data.length + ". Expected size: " + HEADER_SIZE + " . Unparsed record: " + SignalUtility.byteArrayToString(data));
            }
            this.firstRecordIndex = ByteBuffer.wrap(data).order(LITTLE_ENDIAN).getInt(FIRSTRECORDINDEX_OFFSET);
            this.numOfRecords = ByteBuffer.wrap(data).order(LITTLE_ENDIAN).getInt(NUMRECS_OFFSET);
            // The mask makes the code unsigned (0 to 255), so a byte above 127 is range-checked as
            // a large positive number instead of a negative index.
            int recordTypeCode = data[RECTYPE_OFFSET] & 0xff;
            if(recordTypeCode < RecordType.values().length) {
                this.recordType = RecordType.values()[recordTypeCode];
            } else {
                SyncDevice.logger.e("Unknown record type in page header: " + recordTypeCode);
                this.recordType = RecordType.MAX_VALUE;
            }
            SyncDevice.logger.i("Record type in page header: " + this.recordType);
            this.revision = data[REV_OFFSET];
            this.pageNumber = ByteBuffer.wrap(data).order(LITTLE_ENDIAN).getInt(PAGENUMBER_OFFSET);
            // Copies the stored CRC from bytes 26 and 27.
            System.arraycopy(data, HEADER_SIZE - CRC_LEN, crc, 0, CRC_LEN);

            // The CRC is computed over bytes 0 to 25. A mismatch is only logged, and the header
            // fields parsed above are still used.
            byte[] crcCheck = CRC16.calculate(data, 0, HEADER_SIZE - CRC_LEN);
            if(!Arrays.equals(crc, crcCheck)) {
                SyncDevice.logger.e("CRC check failed for PageHeader.");
            }
            SyncDevice.logger.d("----------PageHeader-----------");
            SyncDevice.logger.d("Page Number: " + pageNumber + " First Record: " + firstRecordIndex);
        }

        public int getFirstRecordIndex() { return firstRecordIndex; }

        public int getNumOfRecords() { return numOfRecords; }

        public int getPageNumber() { return pageNumber; }

        public RecordType getRecordType() { return recordType; }

        public byte getRevision() { return revision; }
    }

    // State Machine
    private static enum State {
        /**
         * The declaration order is not the run order. After the regular reading pages the machine
         * moves to the two backfill states, and only then to meter readings and events.
         */
        ASSERT_API_VERSION,
        GET_SYSTEM_TIME,
        GET_DISPLAY_TIME_OFFSET,
        GET_GLUCOSE_UNITS,
        GET_MANUFACTURING_DATA_PAGE_RANGE,
        GET_SERIAL_NUMBER,
        GET_EGV_PAGE_RANGE,
        GET_EGV_PAGES,
        GET_METER_READINGS_PAGE_RANGE,
        GET_METER_READINGS_PAGES,
        GET_EVENTS_PAGE_RANGE,
        GET_EVENTS_PAGES,
        GET_BACKFILL_EGV_PAGE_RANGE,
        GET_BACKFILL_EGV_PAGES
    }
   
    /**
     * These counters are shared by the regular and backfilled reading phases. The backfill page
     * range overwrites them once the regular phase has finished.
     */
    private int egvStartPage;
    private int egvEndPage;
    private int egvCurrentPage;

    /**
     * Each phase starts its current page at the end page and counts down until it passes the start
     * page.
     */
    private int meterReadingsStartPage;
    private int meterReadingsEndPage;
    private int meterReadingsCurrentPage;

    private int eventsStartPage;
    private int eventsEndPage;
    private int eventsCurrentPage;

    /**
     * Each index holds one past the highest record index seen on any page of its type in this run,
     * kept by storeLogicalIndices. They are handed to setLogicalIndices when the run completes.
     */
    private int nextEgvIndex;
    private int nextReadingIndex;
    private int nextEventIndex;

    /**
     * Derived from the ApiVersion attribute of the firmware header by getApiVersion. It selects
     * the record layout in initCgmForApiVersion.
     */
    private enum ApiVersion {
        G4,
        G5,
        TOUCH,
        UNSUPPORTED;
    }

    /**
     * The key is a regular reading's display time as normalised by
     * DateUtil.getDateWithZeroSeconds, and the value is that record's transmitter time offset.
     * Regular records fill the map, backfilled records look it up, and completeDexcomSync clears
     * it.
     */
    private Map<Date, Long> dexcomTransmitterNormalTimeMap = new HashMap<>();

    /**
     * Passes the retry timeout to the superclass, then zeroes the logical indices.
     */
    protected Dexcom(SyncHandler handler, SyncDeviceType deviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(handler, DEXCOM_RETRY_TIMEOUT, deviceType);
        init();
    }

    // Packet Builder
    private class DexcomPacketBuilder {
        /**
         * The frame layout is: byte 0 holds SOF (0x01), byte 1 the total length including the CRC,
         * byte 2 is zero, byte 3 the command, then the payload, then two CRC bytes with the low
         * byte first. For example, READ_SYSTEM_TIME with no payload is the 6 bytes 01 06 00 22
         * followed by the two CRC bytes.
         */
        public static final byte NULL = 0x00;
        public static final byte SOF = 0x01;
        public static final int OFFSET_SOF = 0;
        public static final int OFFSET_LENGTH = 1;
        public static final int OFFSET_NULL = 2;
        public static final int OFFSET_CMD = 3;
        public static final int OFFSET_PAYLOAD = 4;
        public static final int MIN_LEN = 6;
        public static final int MAX_LEN = 1590;
        /**
         * This is the largest payload getLength accepts, because the 6 fixed bytes always count
         * toward MAX_LEN.
         */
        public static final int MAX_PAYLOAD = MAX_LEN - MIN_LEN;
        public static final int HEADER_LEN = OFFSET_PAYLOAD;
        public static final int CRC_LEN = 2;

        /**
         * The builder holds its command and payload for one build. The payload is optional: the
         * one-argument constructor leaves it null.
         */
        private Command command;
        private ArrayList<Byte> payload;
        private ArrayList<Byte> packet;

        public DexcomPacketBuilder(Command command) {
            this.command = command;
        }

        public DexcomPacketBuilder(Command command,
                                   ArrayList<Byte> payload) {
            this.command = command;
            this.payload = payload;
        }

        /**
         * The length is the payload size plus the 6 fixed bytes. For example, a page request's
         * 6-byte payload gives 12. A total above MAX_LEN throws IndexOutOfBoundsException before
         * any frame is built.
         */
        private byte getLength() {
            int length;
            if (payload == null) {
                length = MIN_LEN;
            } else {
                length = payload.size() + MIN_LEN;
            }

            if (length > MAX_LEN) {
                throw new IndexOutOfBoundsException(length + " bytes, but packet must be between "
                        + MIN_LEN + " and " +
                        MAX_LEN + " bytes.");
            } else {
                return (byte) length;
            }
        }

        private byte[] toBytes() {
            return ArrayUtility.toBytes(this.packet);
        }

        /**
         * The CRC covers the header and payload only. It is therefore computed before the two CRC
         * bytes are appended, and toBytes runs a second time to return the complete frame.
         */
        public byte[] build() {
            packet = new ArrayList<Byte>();
            // Adding at each fixed offset works on the fresh list because every offset equals the
            // list's size at that moment.
            packet.add(OFFSET_SOF, SOF);
            packet.add(OFFSET_LENGTH, getLength());
            packet.add(OFFSET_NULL ,NULL);
            packet.add(OFFSET_CMD, Command.getCommandValue(command));
            if (payload != null) {
                packet.addAll(OFFSET_PAYLOAD, payload);
            }
            // Here the third argument of calculate is an exclusive end index. With an offset of 0
            // it equals the number of bytes covered.
            byte[] crc = CRC16.calculate(toBytes(), 0, packet.size());
            packet.add(crc[0]);
            packet.add(crc[1]);
            return toBytes();
        }
    }

    /**
     * CRC16 implementation
     */
    private static final class CRC16 {
        /**
         * calculate the crc of the given data.
         *
         * @param data   message data
         * @param offset where to start calculating
         * @param length index where calculating stops (exclusive)
         * @return crc 2 byte short in an array of 2 bytes
         */
        public static byte[] calculate(byte[] data, int offset, int length) {
            // Starts from zero. For each byte it swaps the two bytes of the running value, XORs in
            // the data byte, then mixes with shifts and XORs. Bits above the low 16 can build up
            // in crc, but they never feed back into the low 16 bits, which are all that is
            // returned.
            int crc = 0;  // initial value
            for (int i = offset; i < length; i++) { // byte loop
                int temp = (crc << 8 | (crc >>> 8) & 0xff) ^ (data[i]) & 0xff;
                temp = temp ^ ((temp & 0xff) >> (4));
                temp = temp ^ ((temp << 8) << (4));
                crc = temp ^ (((temp & 0xff) << (4)) << (1));
            }

            byte[] crcBytes = new byte[2];
            // The low byte comes first, matching the order of the CRC bytes in frames and page
            // headers, so Arrays.equals can compare them directly.
            crcBytes[0] = (byte) (crc & 0xff);               // low byte
            crcBytes[1] = (byte) ((crc & 0xffff) >> 8 & 0xff); // high byte

            return crcBytes;
        }
    }

    @Override
    public void onSyncStart() {
        // The superclass start runs first, then the first command goes out. Its reply is handled
        // by the ASSERT_API_VERSION case.
        super.onSyncStart();

        //starts the statemachine
        //the firmware header carries the api version
        updateState(State.ASSERT_API_VERSION);
        outputDexcomCommand(Command.READ_FIRMWARE_HEADER);
    }

    /**
     * setup parameters for this sync run
     * @throws MeterNotSupportedException
     * @throws TransportNotSupportedException
     */
    @Override
    protected CommunicationParameters createCommunicationParameters() throws MeterNotSupportedException, TransportNotSupportedException {
        // Only USB is accepted. Any other transport throws before a parameter object is created.
        if(transportType != TransportType.USB) throw new TransportNotSupportedException();

        UsbPumpCommunicationParameters communicationParameters = new UsbPumpCommunicationParameters(null);

        return communicationParameters;
    }

    /**
     * StateMachine for CGM
     * This is the Dexcom state machine. It interprets the packets that come from the Dexcom
     *
     * @param receivedPacket raw packet from the receiver
     */
    @Override
    public void onBytesReceived(byte[] receivedPacket) {
        //all dexcom packets have crcs
        if(!verifyPacket(receivedPacket)) {
            // An invalid packet is dropped. The state stays as it was and no further command is
            // sent from here.
            SyncDevice.logger.e("Dexcom Packet error");
            return;
        }

        // The payload drops the 4 header bytes and the 2 CRC bytes before any case reads it.
        byte[] hexValue = getPayloadFromPacket(receivedPacket);

        SyncDevice.logger.d("State: " + state + " onBytesReceived Hex: " + SignalUtility.byteArrayToString(hexValue));
        // One little-endian buffer serves every case that reads numbers, and each case reads from
        // position 0 of its own reply.
        ByteBuffer byteBuffer = ByteBuffer.wrap(hexValue).order(LITTLE_ENDIAN);
        // start state machine.
        switch(state){
            case ASSERT_API_VERSION:
                try {
                    // The firmware header reply is text, and the API version is taken from its
                    // ApiVersion attribute.
                    String stringResponse = new String(hexValue, "UTF-8");
                    SyncDevice.logger.d("String response: " + stringResponse);
                    String apiVersion = getAttributeValueFromXml(stringResponse, "ApiVersion");
                    SyncDevice.logger.d("Api Version: " + apiVersion);
                    // An unsupported version ends the run with INCOMPATIBLE_DEVICE before any
                    // model check.
                    if(!initCgmForApiVersion(apiVersion)) {
                        error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                        return;
                    }
                    // The detected model must match the configured device type. For example,
                    // version "3.1" gives G5, and if syncDeviceType is DEXCOM_G4 the run ends. For
                    // a touch receiver the model name itself comes from syncDeviceType, so only
                    // the G6 check can fail there, when the type is neither touchscreen receiver.
                    if(mModel.equals("G4") && syncDeviceType != SyncDeviceType.DEXCOM_G4) {
                        error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                        return;
                    }
                    if(mModel.equals("G5") && syncDeviceType != SyncDeviceType.DEXCOM_G5) {
                        error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                        return;
                    }
                    if(mModel.equals("G5 Touchscreen Receiver") && syncDeviceType != SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER) {
                        error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                        return;
                    }
                    if(mModel.equals("G6 Touchscreen Receiver") && syncDeviceType != SyncDeviceType.DEXCOM_G6_TOUCHSCREEN_RECEIVER) {
                        error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                        return;
                    }
                    updateState(State.GET_SYSTEM_TIME);
                    outputDexcomCommand(Command.READ_SYSTEM_TIME);
                } catch (UnsupportedEncodingException error) {
                    SyncDevice.logger.e(error.toString());
                }
                break;
            case GET_SYSTEM_TIME:
                // The time is a little-endian int offset read as signed and widened to long. It is
                // kept in systemTime because the next reply is relative to it.
                long secondsSinceEpoch = byteBuffer.getInt();
                systemTime = secondsSinceEpoch;
                Date systemTimeDate = DexcomUtility.receiverTimeOffsetToDate(secondsSinceEpoch);
                SyncDevice.logger.d(Logging.Tags.METER, "System Time: " + DateUtil.formatDateAsISO8601GmtString(systemTimeDate));
                mSystemTimeGMT = systemTimeDate; //for later use.
                setSystemTime(systemTimeDate);
                updateState(State.GET_DISPLAY_TIME_OFFSET);
                outputDexcomCommand(Command.READ_DISPLAY_TIME_OFFSET);
                break;
            case GET_DISPLAY_TIME_OFFSET:
                int timeDifference = byteBuffer.getInt();
                // Display time is the system time plus a signed offset. For example, a system
                // offset of 1000000 and a difference of -3600 give 996400 before conversion. This
                // step depends on GET_SYSTEM_TIME having run first.
                Date displayTimeDate = DexcomUtility.receiverTimeOffsetToDate(systemTime + timeDifference);
                mDisplayTimeGMT = displayTimeDate; //for later use
                SyncDevice.logger.d(Logging.Tags.METER, "Display Time: " + DateUtil.formatDateAsISO8601GmtString(displayTimeDate));
                setDisplayTime(displayTimeDate);
                updateState(State.GET_GLUCOSE_UNITS);
                outputDexcomCommand(Command.READ_GLUCOSE_UNIT);
                break;
            case GET_GLUCOSE_UNITS:
                // The unit code is a single byte: 1 maps to MGDL, 2 to MMOL, and 0 or any other
                // value to NOT_SET. The run ends with INCOMPATIBLE_UNITS when checkUnits rejects
                // the result.
                byte unitAsByte = byteBuffer.get();
                units = getBloodGlucoseUnitsForValue(unitAsByte);
                if(!checkUnits(units)) {
                    error(SyncDeviceError.INCOMPATIBLE_UNITS);
                    return;
                }
                updateState(State.GET_MANUFACTURING_DATA_PAGE_RANGE);
                outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.MANUFACTURING_DATA));
                break;
            case GET_MANUFACTURING_DATA_PAGE_RANGE:
                // A page range reply holds two little-endian ints, the first and the last page.
                // Here only the last page is requested, and the start page is just logged.
                int startPage = byteBuffer.getInt();
                int endPage = byteBuffer.getInt();
                SyncDevice.logger.d("Manufacturing Data Page Range. Start: " + startPage + " End: " + endPage);
                updateState(State.GET_SERIAL_NUMBER);
                // The manufacturing page reply is read as text in GET_SERIAL_NUMBER, not through
                // parsePage.
                sendDataBasePageRequest(RecordType.MANUFACTURING_DATA, endPage);
                break;
            case GET_SERIAL_NUMBER:
                try {
                    // The text includes the page header bytes, but getAttributeValueFromXml only
                    // searches for the attribute name, so they do not matter here.
                    String stringValue = new String(hexValue, "UTF-8");
                    serialNumber = getAttributeValueFromXml(stringValue, "SerialNumber");
                    SyncDevice.logger.d("Serial number: " + serialNumber);
                    setSerialNumber(serialNumber);
                    // This replaces the cgm set in initCgmForApiVersion with the one found by
                    // serial number. The stored times are then set again.
                    setCgm(getCgmBySerialNumber(serialNumber));
                    setSystemTime(mSystemTimeGMT);
                    setDisplayTime(mDisplayTimeGMT);
                    updateState(State.GET_EGV_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.EGV_DATA));
                } catch (UnsupportedEncodingException error) {
                    SyncDevice.logger.e(error.toString());
                }
                break;
            case GET_EGV_PAGE_RANGE:
                // Paging starts at the end page and walks down. An end page of -1 or lower
                // requests nothing and goes straight to the backfill range.
                egvStartPage = byteBuffer.getInt();
                egvEndPage = byteBuffer.getInt();
                egvCurrentPage = egvEndPage;
                if(egvEndPage > -1) {
                    updateState(State.GET_EGV_PAGES);
                    sendDataBasePageRequest(RecordType.EGV_DATA, egvCurrentPage);
                } else {
                    updateState(State.GET_BACKFILL_EGV_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.BACKFILLEDEGV));
                }
                break;
            case GET_EGV_PAGES:
                // parsePage returns false for a regular reading page only when the page is too
                // short, which ends the phase early. The decrement comes before the test: with a
                // start of 3 and an end of 5, pages 5, 4 and 3 are read, then 2 moves on.
                if(parsePage(hexValue)) {
                    if(--egvCurrentPage >= egvStartPage) {
                        sendDataBasePageRequest(RecordType.EGV_DATA, egvCurrentPage);
                    } else {
                        updateState(State.GET_BACKFILL_EGV_PAGE_RANGE);
                        outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.BACKFILLEDEGV));
                    }
                } else {
                    updateState(State.GET_BACKFILL_EGV_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.BACKFILLEDEGV));
                }
                break;
            case GET_BACKFILL_EGV_PAGE_RANGE:
                // These counters overwrite the regular reading range, which is no longer needed
                // once that phase is done.
                egvStartPage = byteBuffer.getInt();
                egvEndPage = byteBuffer.getInt();
                egvCurrentPage = egvEndPage;
                if(egvEndPage > -1) {
                    updateState(State.GET_BACKFILL_EGV_PAGES);
                    sendDataBasePageRequest(RecordType.BACKFILLEDEGV, egvCurrentPage);
                } else {
                    updateState(State.GET_METER_READINGS_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.METER_DATA));
                }
                break;
            case GET_BACKFILL_EGV_PAGES:
                // Backfilled records are timed from the map filled during the regular phase. This
                // is why the backfill phase follows that phase in the machine.
                if(parsePage(hexValue)) {
                    if(--egvCurrentPage >= egvStartPage) {
                        sendDataBasePageRequest(RecordType.BACKFILLEDEGV, egvCurrentPage);
                    } else {
                        updateState(State.GET_METER_READINGS_PAGE_RANGE);
                        outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.METER_DATA));
                    }
                } else {
                    updateState(State.GET_METER_READINGS_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.METER_DATA));
                }
                break;
            case GET_METER_READINGS_PAGE_RANGE:
                // Meter pages also run from the last page down. A false result from parsePage here
                // can also mean an already-synced record was reached.
                meterReadingsStartPage = byteBuffer.getInt();
                meterReadingsEndPage = byteBuffer.getInt();
                meterReadingsCurrentPage = meterReadingsEndPage;
                if(meterReadingsEndPage > -1) {
                    updateState(State.GET_METER_READINGS_PAGES);
                    sendDataBasePageRequest(RecordType.METER_DATA, meterReadingsCurrentPage);
                } else {
                    updateState(State.GET_EVENTS_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.USER_EVENT_DATA));
                }
                break;
            case GET_METER_READINGS_PAGES:
                // parsePage stops at the first record below the cgm's nextReadingIndex and returns
                // false, so older pages are not requested.
                if(parsePage(hexValue)) {
                    if(--meterReadingsCurrentPage >= meterReadingsStartPage) {
                        sendDataBasePageRequest(RecordType.METER_DATA, meterReadingsCurrentPage);
                    } else {
                        updateState(State.GET_EVENTS_PAGE_RANGE);
                        outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.USER_EVENT_DATA));
                    }
                } else {
                    updateState(State.GET_EVENTS_PAGE_RANGE);
                    outputDexcomCommand(Command.READ_DATABASE_PAGE_RANGE, getRecordTypePayload(RecordType.USER_EVENT_DATA));
                }
                break;
            case GET_EVENTS_PAGE_RANGE:
                // When there are no event pages, the run completes directly from the range reply.
                eventsStartPage = byteBuffer.getInt();
                eventsEndPage = byteBuffer.getInt();
                eventsCurrentPage = eventsEndPage;
                if(eventsEndPage > -1) {
                    updateState(State.GET_EVENTS_PAGES);
                    sendDataBasePageRequest(RecordType.USER_EVENT_DATA, eventsCurrentPage);
                } else {
                    completeDexcomSync();
                }
                break;
            case GET_EVENTS_PAGES:
                // This is the last phase, so every path out of it completes the run.
                if(parsePage(hexValue)) {
                    if(--eventsCurrentPage >= eventsStartPage) {
                        sendDataBasePageRequest(RecordType.USER_EVENT_DATA, eventsCurrentPage);
                    } else {
                        completeDexcomSync();
                    }
                } else {
                    completeDexcomSync();
                }
                break;
        }
    }

    /**
     * The indices are handed over before complete(). The map is cleared so a later run does not
     * reuse transmitter times from this one.
     */
    private void completeDexcomSync() {
        setLogicalIndices(nextEgvIndex, nextReadingIndex, nextEventIndex);
        dexcomTransmitterNormalTimeMap.clear();
        complete();
    }

    /**
     * Chooses the record layout from the API version. For example, TOUCH gives 25-byte regular
     * records, 21-byte meter records, the trend byte at 20 and the meter time at 11. An
     * unsupported version leaves the layout untouched and returns false, but a GKCgm is still
     * built with whatever mModel holds.
     */
    private boolean initCgmForApiVersion(String apiVersionString) {
        boolean result = true;
        ApiVersion apiVersion = getApiVersion(apiVersionString);

        if(apiVersion.equals(ApiVersion.G5)) {
            mEgvRecordSize = G5_EGV_RECORD_SIZE;
            mMeterReadingRecordSize = G5_METER_READING_RECORD_SIZE;
            mTrendAndNoiseIndex = 20;
            mMeterSystemTimeSecondsIndex = 11;
            mModel = "G5";
        } else if (apiVersion.equals(ApiVersion.G4)) {
            mEgvRecordSize = G4_EGV_RECORD_SIZE;
            mMeterReadingRecordSize = G4_METER_READING_RECORD_SIZE;
            mTrendAndNoiseIndex = 10;
            mMeterSystemTimeSecondsIndex = 10;
            mModel = "G4";
        } else if (apiVersion.equals(ApiVersion.TOUCH)) {
            mEgvRecordSize = TOUCH_EGV_RECORD_SIZE;
            mMeterReadingRecordSize = G5_METER_READING_RECORD_SIZE;
            mTrendAndNoiseIndex = 20;
            mMeterSystemTimeSecondsIndex = 11;
            // The touch API does not separate the two touchscreen receivers, so the configured
            // device type picks the model name.
            if(syncDeviceType == SyncDeviceType.DEXCOM_G5_TOUCHSCREEN_RECEIVER ){
                mModel = "G5 Touchscreen Receiver";
            } else {
                mModel = "G6 Touchscreen Receiver";
            }
        } else {
            result = false;
        }

        GKCgm cgm = new GKCgm(DEXCOM_BRAND, mModel);
        // Every cgm created here is flagged as actively uploaded.
        cgm.activelyUploaded = Boolean.TRUE;
        setCgm(cgm);
        return result;
    }

    /**
     * The version is split on dots. For example, "2.9" gives G4, "3.1" gives G5, "3.2.0" gives
     * TOUCH, and "3.5" or "4.0" give UNSUPPORTED. A part that is not a number throws
     * NumberFormatException, and a string without a dot throws ArrayIndexOutOfBoundsException.
     * Neither is caught in onBytesReceived.
     */
    private ApiVersion getApiVersion(String apiVersionString) {
        int majorVersion =  Integer.parseInt(apiVersionString.split("\\.")[0]);
        int minorVersion =  Integer.parseInt(apiVersionString.split("\\.")[1]);

        if(majorVersion < 3) {
            return ApiVersion.G4;
        } else if (majorVersion == 3 && (minorVersion >= 0 && minorVersion < 2)) {
            return ApiVersion.G5;
        } else if (majorVersion == 3 && minorVersion == 2) {
            return ApiVersion.TOUCH;
        }
        else {
            return ApiVersion.UNSUPPORTED;
        }
    }

    /**
     * Skips the attribute name plus two characters (the equals sign and the opening quote), then
     * reads up to the next single quote, or a double quote if there is none. For example,
     * "ApiVersion='3.2.0'" yields "3.2.0".
     */
    private String getAttributeValueFromXml(String xml, String attributeName) {
        int startIndex = xml.indexOf(attributeName) + attributeName.length() + 2;
        int endIndex = xml.indexOf("\'", startIndex);
        if(endIndex == -1) {
            endIndex = xml.indexOf("\"", startIndex);
        }
        return xml.substring(startIndex, endIndex);
    }

    /**
     * For example, a 12-byte packet yields bytes 4 to 9, a 6-byte payload.
     */
    private byte[] getPayloadFromPacket(byte[] packet) {
        return Arrays.copyOfRange(packet, DexcomPacketBuilder.OFFSET_PAYLOAD, packet.length - DexcomPacketBuilder.CRC_LEN);
    }

    /**
     * The payload is the record type ordinal, the page number as four little-endian bytes, then a
     * page count of 1. For example, type 4 and page 5 give 04 05 00 00 00 01.
     */
    private void sendDataBasePageRequest(RecordType recordType, int pageNumber) {
        SyncDevice.logger.d("Sending request for " + recordType + " page: " + pageNumber);
        ArrayList<Byte> byteArrayPayload = new ArrayList<Byte>();
        byteArrayPayload.add((byte) recordType.ordinal());
        // ByteBuffer.allocate is big-endian by default, so the bytes are added in reverse order
        // below.
        byte[] pageNumberArray = ByteBuffer.allocate(4).putInt(pageNumber).array();
        //dexcom is little endian
        byteArrayPayload.add(pageNumberArray[3]);
        byteArrayPayload.add(pageNumberArray[2]);
        byteArrayPayload.add(pageNumberArray[1]);
        byteArrayPayload.add(pageNumberArray[0]);
        byteArrayPayload.add((byte) 1);
        outputDexcomCommand(Command.READ_DATABASE_PAGES, byteArrayPayload);
    }

    private ArrayList<Byte> getRecordTypePayload(RecordType recordType) {
        ArrayList<Byte> byteArrayPayload = new ArrayList<Byte>();
        byteArrayPayload.add((byte)recordType.ordinal());
        return byteArrayPayload;
    }

    private void updateState(State state) {
        this.state = state;
    }

    private BloodGlucoseUnits getBloodGlucoseUnitsForValue(int value) {
        switch(value) {
            case 0:
                return BloodGlucoseUnits.NOT_SET;
            case 1:
                return BloodGlucoseUnits.MGDL;
            case 2:
                return BloodGlucoseUnits.MMOL;
            default:
                return BloodGlucoseUnits.NOT_SET;
        }
    }

    /**
     * Both checks always run, so a packet with a wrong first byte still has its CRC compared. Any
     * failure makes the method return false. The length byte inside the frame is not checked.
     */
    private boolean verifyPacket(byte byteArray[]) {
        boolean result = true;
        int length = byteArray.length;
        byte sof = byteArray[0];

        if(sof != SOF) {
            result = false;
        }

        int crcStart = length - 2;
        byte[] packetCrc = Arrays.copyOfRange(byteArray, crcStart, length);
        byte[] tempCrc = CRC16.calculate(byteArray, 0, length - 2);
        if(!Arrays.equals(packetCrc, tempCrc)) {
            SyncDevice.logger.e("CRCs do not match");
            result = false;
        }

        return result;
    }

    /**
     * Returns false when the page is too short, or when a meter or event record below the stored
     * next index is reached. It returns true otherwise, including when parsing stops on an unknown
     * record type.
     */
    private boolean parsePage(byte[] hexValue) {
        if(hexValue.length < PageHeader.HEADER_SIZE) {
            SyncDevice.logger.e("Page too short: " + hexValue.length + ". Expected at least: " + PageHeader.HEADER_SIZE);
            return false;
        }
        PageHeader header = new PageHeader(hexValue);
        int recordSize = getRecordSize(header.getRecordType());
        if(recordSize > 0) {
            // For example, a 158-byte payload with 13-byte records holds (158 - 28) / 13 = 10
            // records. A header claiming 12 is clamped to 10, and a negative count becomes 0.
            // Types whose size is 0 are not clamped.
            int maxRecords = (hexValue.length - PageHeader.HEADER_SIZE) / recordSize;
            if(header.numOfRecords < 0 || header.numOfRecords > maxRecords) {
                SyncDevice.logger.e("Unexpected number of records: " + header.numOfRecords + ". Page holds at most: " + maxRecords);
                header.numOfRecords = Math.max(0, Math.min(header.numOfRecords, maxRecords));
            }
        }
        // The indices are updated from the clamped header before any record is read, so they count
        // the whole page even if the loop returns early.
        storeLogicalIndices(header);

        try {
            boolean isBackfill = true;
            boolean storeEgv = true;
            // Records are read newest first. Once a meter or event record is older than the stored
            // index, every remaining record on the page, and on lower pages, is older too.
            for(int i = header.getNumOfRecords() - 1; i >= 0; i--) {
                SyncDevice.logger.i("Record type in page: " + header.getRecordType().toString());
                switch(header.getRecordType()) {
                    case EGV_DATA:
                        // An old regular record is still parsed, so its transmitter time reaches
                        // the map for backfill, but it is not added. storeEgv stays false for
                        // every lower index on the page.
                        if ((header.getFirstRecordIndex() + i) < getCgm().nextEgvIndex) {
                            storeEgv = false;
                        }
                        // Regular pages fall through into the shared parsing with isBackfill
                        // false. Backfill pages enter below with it still true.
                        isBackfill = false;
                        // regular and backfilled egvs share the record layout
                    case BACKFILLEDEGV:
                        GKEgv egv = parseEgvRecord(Arrays.copyOfRange(hexValue, PageHeader.HEADER_SIZE + (mEgvRecordSize * i),
                                PageHeader.HEADER_SIZE + (mEgvRecordSize * i) + mEgvRecordSize), isBackfill);
                        // parseEgvRecord returns null for a backfilled record without a matching
                        // map entry. Values outside 39 to 401 mg/dL are dropped.
                        if(egv != null && isEgvAcceptableValue(egv.getBgMgdl())) {
                            int glucoseValue = egv.glucoseValue;
                            // Values at the edges become markers: 39 mg/dL becomes BG_VALUE_LO,
                            // 401 becomes BG_VALUE_HI, and for example 250 is kept.
                            if(glucoseValue <= ConversionUtil.mgdlToInternal(39.0)) {
                                glucoseValue = GKReading.BG_VALUE_LO;
                            } else if (glucoseValue >= ConversionUtil.mgdlToInternal(401.0)) {
                                glucoseValue = GKReading.BG_VALUE_HI;
                            }
                            egv.glucoseValue = glucoseValue;
                            if (storeEgv) {
                                addEgv(egv);
                            }
                        }
                        break;
                    case METER_DATA:
                        if ((header.getFirstRecordIndex() + i) >= getCgm().nextReadingIndex) {
                            GKCgmMeterReading reading = parseMeterReadingRecord(Arrays.copyOfRange(hexValue, PageHeader.HEADER_SIZE + (mMeterReadingRecordSize * i),
                                    PageHeader.HEADER_SIZE + (mMeterReadingRecordSize * i) + mMeterReadingRecordSize));
                            addMeterReading(reading);
                        } else {
                            //old records!
                            return false;
                        }
                        break;
                    case USER_EVENT_DATA:
                        if ((header.getFirstRecordIndex() + i) >= getCgm().nextEventIndex) {
                            try {
                                // The inner catch skips only this record when its event type or
                                // subtype code is unknown, and the loop goes on.
                                GKCgmObject event = parseEventRecord(Arrays.copyOfRange(hexValue, PageHeader.HEADER_SIZE + (EVENT_RECORD_SIZE * i),
                                        PageHeader.HEADER_SIZE + (EVENT_RECORD_SIZE * i) + EVENT_RECORD_SIZE));
                                addCgmEvent(event);
                            } catch(IllegalArgumentException eventError) {
                                SyncDevice.logger.e("Skipping user event record: " + eventError.getMessage());
                            }
                        } else {
                            //old records!
                            return false;
                        }
                        break;
                    default:
                        // This is caught below. It stops the rest of the page, yet the page still
                        // counts as parsed and the next page is requested.
                        throw new IllegalArgumentException(String.format("Unknown record type: %s", header.getRecordType().name()));
                }
            }
        } catch(IllegalArgumentException error) {
            error.printStackTrace(); //unknown record type, stop parsing this page
        }

        return true;
    }

    /**
     * A size of 0 means parsePage skips the record count clamp for that type.
     */
    private int getRecordSize(RecordType recordType) {
        switch(recordType) {
            case EGV_DATA:
            case BACKFILLEDEGV:
                return mEgvRecordSize;
            case METER_DATA:
                return mMeterReadingRecordSize;
            case USER_EVENT_DATA:
                return EVENT_RECORD_SIZE;
            default:
                return 0;
        }
    }

    /*Parsing*/
    private GKEgv parseEgvRecord(byte[] dataRecord, boolean isBackfill) {
        // The layout is: bytes 0-3 hold the system offset, 4-7 the display offset, 8-9 the value
        // (low 10 bits), the trend at mTrendAndNoiseIndex, and the transmitter offset at 14-17.
        // G4's 13-byte records have no transmitter field, so they use 0.
        int egvRawValue = (ByteBuffer.wrap(dataRecord)).order(LITTLE_ENDIAN).getShort(8) & EGV_VALUE_MASK;
        int glucoseValue = ConversionUtil.mgdlToInternal(egvRawValue);
        TrendArrow trend = TrendArrow.getTrendArrow((ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).get(mTrendAndNoiseIndex) & EGV_TREND_ARROW_MASK));
        long dexcomSystemTimeOffset = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(0); //bytes 1-4
        long dexcomDisplayTimeOffset = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(4); //bytes 5-8
        long dexcomTransmitterTimeOffset = dataRecord.length >= 18 ? ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(14) : 0; //bytes 15-18
        Date systemTime = DexcomUtility.receiverTimeOffsetToDate(dexcomSystemTimeOffset);
        Date displayTime = DexcomUtility.receiverTimeOffsetToDate(dexcomDisplayTimeOffset);
        Date normalTime = DateUtil.getDateWithZeroSeconds(displayTime);
        // A backfilled record is shifted by the gap between its transmitter time and the regular
        // record's transmitter time for the same key. For example, a mapped value of 5000, a
        // transmitter offset of 5300 and a display offset of 2000 give 2300. System time moves by
        // the same amount.
        if (isBackfill) {
            if (dexcomTransmitterNormalTimeMap.containsKey(normalTime)) {
                displayTime = DexcomUtility.receiverTimeOffsetToDate(dexcomDisplayTimeOffset + dexcomTransmitterTimeOffset - dexcomTransmitterNormalTimeMap.get(normalTime));
                systemTime = DexcomUtility.receiverTimeOffsetToDate(dexcomSystemTimeOffset + dexcomTransmitterTimeOffset - dexcomTransmitterNormalTimeMap.get(normalTime));
            } else {
                SyncDevice.logger.d(Logging.Tags.METER, "No normal time available for calculating back fill timestamp");
                return null;
            }
        } else {
            // A later regular record with the same key replaces the earlier value.
            dexcomTransmitterNormalTimeMap.put(normalTime, dexcomTransmitterTimeOffset);
        }
        GKEgv egv = new GKEgv(glucoseValue, trend, systemTime, displayTime);
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing egv record: " + glucoseValue + " trend: " + trend.friendlyTrendName() + " system time: " + DateUtil.formatDateAsISO8601GmtString(egv.systemTime) + " display time: " + DateUtil.formatDateAsISO8601GmtString(egv.displayTime));
        return egv;
    }

    /**
     * Both bounds are inclusive and in mg/dL.
     */
    private boolean isEgvAcceptableValue(int egvMgdl) {
        return (egvMgdl >= 39 && egvMgdl <= 401);
    }

    /**
     * The layout is: bytes 0-3 hold the system offset, 4-7 the display offset, 8 the event type, 9
     * the subtype, 10-13 the event time and 14-17 the value. An unknown type or subtype throws
     * IllegalArgumentException to the caller.
     */
    private GKCgmObject parseEventRecord(byte[] dataRecord){
        long dexcomSystemTimeOffset = (ByteBuffer.wrap(dataRecord)).order(LITTLE_ENDIAN).getInt(0); //bytes 1-4
        long dexcomDisplayTimeOffset = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(4);
        long dexcomEventTimeOffset = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(10);
        Date systemTime = DexcomUtility.receiverTimeOffsetToDate(dexcomSystemTimeOffset);
        Date displayTime = DexcomUtility.receiverTimeOffsetToDate(dexcomDisplayTimeOffset);
        Date eventTime = DexcomUtility.receiverTimeOffsetToDate(dexcomEventTimeOffset);
        UserEvent eventType = UserEvent.fromCode(ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).get(8));//byte 9
        byte eventSubtype = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).get(9);
        long mValue = (ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(14)); //bytes 15-18

        GKCgmObject event = null;
        switch(eventType) {
            case CARBS:
                // The carb value is the raw int, converted to float without scaling.
                float carbs = mValue;
                SyncDevice.logger.d(Logging.Tags.METER, "Parsing Carbs record: " + carbs +
                        " event time: " + DateUtil.formatDateAsISO8601GmtString(eventTime) +
                        " system time: " + DateUtil.formatDateAsISO8601String(systemTime) +
                        " display time: " + DateUtil.formatDateAsISO8601String(displayTime)
                );
                event = new GKCgmCarbsEvent(
                        carbs,
                        eventTime,
                        systemTime,
                        displayTime
                );
                break;
            case HEALTH:
                String type = HealthType.getJsonName(HealthType.fromCode(eventSubtype));
                event = new GKCgmHealthEvent(
                        type,
                        eventTime,
                        systemTime,
                        displayTime
                );
                break;
            case INSULIN:
                // The value is in hundredths. For example, 250 gives 2 whole units, a remainder of
                // 50, and 2 + 50/100 = 2.5.
                int wholeCents = (int)mValue / 100;
                float mantissaCents = mValue - (wholeCents * 100);
                float cents = wholeCents + mantissaCents / 100f;
                float mInsulin = cents;
                event = new GKCgmInsulinEvent(
                        mInsulin,
                        eventTime,
                        systemTime,
                        displayTime
                );
                break;
            case EXERCISE:
                // The value is cast to int and passed with the intensity name.
                String intensity = ExerciseIntensity.getJsonName(ExerciseIntensity.fromCode(eventSubtype));
                event = new GKCgmExerciseEvent(
                        (int)mValue,
                        intensity,
                        eventTime,
                        systemTime,
                        displayTime
                );
                break;
            default:
                break;
        }
        return event;
    }

    /**
     * The layout is: bytes 0-3 hold the system offset, 4-7 the display offset, 8-9 the value (low
     * 10 bits), and the meter time at mMeterSystemTimeSecondsIndex (10 for G4, 11 otherwise).
     */
    private GKCgmMeterReading parseMeterReadingRecord(byte[] dataRecord) {
        long dexcomSystemTimeOffset = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(0);
        long dexcomDisplayTimeOffset = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(4);
        int meterValue = (ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getShort(8) & 0x03FF);
        int mValue = ConversionUtil.mgdlToInternal(meterValue);
        long meterSecondsSinceEpoch = ByteBuffer.wrap(dataRecord).order(LITTLE_ENDIAN).getInt(
                mMeterSystemTimeSecondsIndex);
        Date systemTime = DexcomUtility.receiverTimeOffsetToDate(dexcomSystemTimeOffset);
        Date displayTime = DexcomUtility.receiverTimeOffsetToDate(dexcomDisplayTimeOffset);
        Date meterTime = DexcomUtility.receiverTimeOffsetToDate(meterSecondsSinceEpoch);
        GKCgmMeterReading reading = new GKCgmMeterReading(
                mValue,
                meterTime,
                systemTime,
                displayTime
        );

        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Meter record: " + mValue +
                " meter time: " + DateUtil.formatDateAsISO8601GmtString(meterTime) +
                " system time: " + DateUtil.formatDateAsISO8601GmtString(systemTime) +
                " display time: " + DateUtil.formatDateAsISO8601String(displayTime)
        );
        return reading;
    }

    /**
     * rangeEnd is one past the page's last record. For example, first index 120 with 10 records
     * gives 130. The stored index only grows, so page order does not matter. Backfilled reading
     * pages are not tracked.
     */
    private void storeLogicalIndices(PageHeader pageHeader) {
        int rangeEnd = pageHeader.getFirstRecordIndex() + pageHeader.getNumOfRecords();
        switch(pageHeader.getRecordType()) {
            case EGV_DATA:
                if(nextEgvIndex < rangeEnd) {
                    nextEgvIndex = rangeEnd;
                }
                break;
            case METER_DATA:
                if(nextReadingIndex < rangeEnd) {
                    nextReadingIndex = rangeEnd;
                }
                break;
            case USER_EVENT_DATA:
                if(nextEventIndex < rangeEnd) {
                    nextEventIndex = rangeEnd;
                }
                break;
        }
    }

    /**
     * Called from the constructor. It zeroes the three indices that storeLogicalIndices raises.
     */
    private void init() {
        this.nextEgvIndex = 0;
        this.nextReadingIndex = 0;
        this.nextEventIndex = 0;
    }

    /**
     * The command is sent with no payload, giving the 6-byte frame.
     */
    private void outputDexcomCommand(Command command) {
        DexcomPacketBuilder packetBuilder = new DexcomPacketBuilder(command);

        byte[] buildPacket = packetBuilder.build();

        SyncDevice.logger.d("Outputting command: " + command);
        SyncDevice.logger.d("Outputting packet: " + SignalUtility.byteArrayToString(buildPacket));

        outputDirect(buildPacket);
    }

    /**
     * The payload list is placed in the frame as given, and getLength rejects payloads above
     * MAX_PAYLOAD.
     */
    private void outputDexcomCommand(Command command, ArrayList<Byte> payload) {
        DexcomPacketBuilder packetBuilder = new DexcomPacketBuilder(command, payload);

        byte[] buildPacket = packetBuilder.build();

        SyncDevice.logger.d("Outputting command: " + command);
        SyncDevice.logger.d("Outputting packet: " + SignalUtility.byteArrayToString(buildPacket));

        outputDirect(buildPacket);
    }
}
