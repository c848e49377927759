/*
 * Drives a glucose meter sync over a microcontroller serial port or USB raw HID. onSyncStart sends
 * a one-byte echo probe, and onBytesReceived then steps a State machine through serial number,
 * clock read, an optional clock write, the record count and batched glucose downloads. Incoming
 * bytes collect in mBuffer; consumeCommand cuts out framed packets and checks them with
 * verifyPacket, and handleError filters error replies before the state switch sees them. Each
 * request is built by constructPacket and sent through outputCommand, which remembers it so
 * retryPrivateCommand can resend it, at most three times between good packets. Parsed readings go
 * to the inherited meterReadings list until a batch comes back short, the first record is reached,
 * or checkFinishedSync stops the download.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbRawHidCommunicationParameters;
import com.garvelin.devicesync.util.ByteBufferUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Implements AutoSetMeterTimeDevice, so the caller can have the host clock written to the meter
 * during the sync.
 */
public class ShineMeter extends Meter implements Meter.AutoSetMeterTimeDevice
{
    /**
     * Each constant holds the 32-bit command word that follows the size byte in a frame; HEADER's
     * value is the fixed word right after STX, and the last four are error words the meter may
     * send in place of a reply.
     */
    private enum ShineCommand
    {
        // Header, not a command
        HEADER(1767067747),
        // Reads the serial number
        READ_SERIAL_NUMBER(1381191234),
        // Gets the date and time
        READ_TIME(1381255501),
        // Sets the date and time
        WRITE_TIME(1465141581),
        // Reads glucose data
        READ_GLUCOSE_DATA(1196184901),
        // Gets current glucose index
        GET_CURRENT_INDEX(1313034068),
        // Possible errors from meter
        // Timeout
        COMM_TIMEOUT(1414485332),
        // Header
        HEADER_ERROR(1212498244),
        // Packet byte size
        SIZE_ERROR(1397316165),
        // CRC Check
        CRC_ERROR(1162039875);

        private final int mHexCommand;

        ShineCommand(int hex) {
            this.mHexCommand = hex;
        }

        public int getHex() { return this.mHexCommand; }

        /**
         * Raw map from command word to constant; the static block fills it after every constant
         * exists, so lookups work from the first use of the enum.
         */
        private static Map map = new HashMap<>();

        static {
            for (ShineCommand shineCommand : ShineCommand.values()) {
                map.put(shineCommand.mHexCommand, shineCommand);
            }
        }

        /**
         * Overloads the implicit valueOf(String) with a lookup by word, returning null for a word
         * not in the table.
         */
        public static ShineCommand valueOf(int commandId) {
            return (ShineCommand) map.get(commandId);
        }

    }

    /**
     * Sync steps in the order onBytesReceived walks them; WRITE_TIME is entered only when
     * auto-setting the time is on.
     */
    private enum State
    {
        NONE,
        ECHO,
        GET_SERIAL_NUMBER,
        GET_TIME,
        WRITE_TIME,
        GET_INDEX,
        GET_GLUCOSE_READINGS,
    }

    /**
     * Outcome of verifyPacket; consumeCommand accepts only SUCCESS and handles every other value
     * alike by resending.
     */
    private enum VerifyError
    {
        STX_ERROR,
        SUCCESS,
        HEADER_ERROR,
        SIZE_ERROR,
        ETX_ERROR,
        CRC_ERROR
    }

    // Specs for shine-usb
    private static final byte[] SHINE_USB_HEADER = new byte[] {};
    /**
     * Passed to the USB transport and also used as the cap on resends after a bad or error packet.
     */
    private static final int SHINE_USB_MAX_SEND_TRIALS = 3;
    private static final int SHINE_USB_TRANSFER_TIMEOUT = 4000;

    /**
     * Response timeout handed to the Meter base constructor.
     */
    private static final int SHINEMETER_TIMEOUT = 1000;
    /**
     * These serial settings are used only for the microcontroller transport.
     */
    private static final long BAUD_RATE = 9600;
    private static final int PORT_CONFIGURATION_FLAGS = 0;
    private static final int SLEEP_TIMEOUT = 60;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 22;
    private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
    // Maximum number of glucose entries requested per command
    private static final int MAX_GLUCOSE_ENTRIES_REQUEST = 27;

    private static final int HEADER_LENGTH = 4;
    private static final int SIZE_LENGTH = 1;
    private static final int COMMAND_LENGTH = 4;
    private static final int CRC_LENGTH = 2;
    /**
     * Frame size with no payload: STX 1 + header 4 + size 1 + command 4 + CRC 2 + ETX 1 = 13
     * bytes.
     */
    private static final int PACKET_LENGTH = HEADER_LENGTH + SIZE_LENGTH + COMMAND_LENGTH + CRC_LENGTH + 1 + 1;
    private static final int ETX_LENGTH = 1;
    private static final int STX_LENGTH = 1;
    private static final int ETX = 3;
    private static final int STX = 2;

    private static final int GLUC_CRC = 0x3063;
    /**
     * Each glucose record is 9 bytes: 6 date bytes, 1 flag byte and a 2-byte big-endian result.
     */
    private static final int GLUC_LENGTH = 9;
    private static final int GLUC_RESULT_LENGTH = 2;
    private static final int DATE_LENGTH = 6;
    private static final int FLAGS_LENGTH = 1;

    /**
     * Exact three-byte reply expected to the one-byte 0x80 probe from onSyncStart.
     */
    private static final byte[] ECHO_RESPONSE = new byte[] {(byte)(0x80), (byte)(0x1E), (byte)(0x2E)};

    private State mState;
    /**
     * Last packet sent; retryPrivateCommand resends its whole backing array.
     */
    private ByteBuffer mPreviousCommand;
    /**
     * Record count reported by the meter, used as the progress total.
     */
    private int mNumReadings;
    /**
     * Collects received bytes until consumeCommand finds a whole frame; a chunk that would push
     * past 400 bytes makes put throw BufferOverflowException.
     */
    private ByteBuffer mBuffer;
    /**
     * End of valid data in mBuffer; between calls the buffer position equals it, so the next chunk
     * is appended there.
     */
    private int mBufferEnd;
    /**
     * Highest record index in the batch last requested; lowered by 27 after each full batch.
     */
    private int mCurrentIndex;
    /**
     * Resends since the last good packet; reset only by a verified packet or initializeVariables.
     */
    private int mCommandRetryCount;

    public ShineMeter(SyncHandler syncHandler, SyncDeviceType deviceType)
            throws MeterNotSupportedException, TransportNotSupportedException
    {
        super(syncHandler, SHINEMETER_TIMEOUT, deviceType);
        initializeVariables();
    }

    /**
     * Byte-wise CRC-16 with polynomial 0x1021 and start value 0xFFFF over bytes 0 up to the limit,
     * read by absolute index so the buffer position is ignored; a null buffer yields 0xFFFF.
     */
    private int calculateCRC(ByteBuffer buffer)
    {
        int crc = 0xFFFF;

        if (buffer != null)
        {
            for (int i = 0; i < buffer.limit(); i++)
            {
                // Swap the two bytes of the running CRC before folding in the next byte.
                int stuff = (((crc << 8) & 0xFFFF) | ((crc >> 8) & 0xFF));
                stuff = (0xFFFF & (stuff & 0xFFFF) ^ (0xFF & buffer.get(i)));
                stuff = (stuff ^ ((stuff & 0xFF) >> 4));
                stuff = (stuff ^ ((stuff << 8) & 0xFFFF) << 4) & 0xFFFF;
                crc = (stuff ^ (((stuff & 0xFF) << 4) & 0xFFFF) << 1) & 0xFFFF;
            }
        }
        return crc;
    }

    /**
     * Builds STX, header word, size byte, command word, payload, 2-byte big-endian CRC and ETX.
     * The payload length comes from data.position(), so callers pass a buffer just written and not
     * yet flipped. Example: no payload gives 13 bytes with size 7; the 3-byte glucose request
     * gives 16 bytes with size 10.
     */
    private ByteBuffer constructPacket(ShineCommand cmd, ByteBuffer data)
    {
        int commandSize = PACKET_LENGTH + ((data == null) ? 0 : data.position());
        // Counts the bytes after the size byte (command 4, payload, CRC 2, ETX 1), which is
        // numerically commandSize minus 6.
        int sizeValue = commandSize - HEADER_LENGTH - CRC_LENGTH;
        ByteBuffer buffer = ByteBuffer.allocate(commandSize);

        buffer.put((byte)(STX));
        buffer.putInt(ShineCommand.HEADER.getHex());
        buffer.put((byte)(sizeValue)); // number of bytes in the packet after the size byte
        buffer.putInt(cmd.getHex());
        if (data != null)
        {
            // This is assuming we are writing only one set of data
            data.flip();
            buffer.put(data);
        }

        // Now do CRC
        buffer.put((byte)(ETX));

        // The CRC covers STX through the payload plus one ETX byte sitting where the CRC will go:
        // cutting the limit by two leaves the hashed bytes ending at that ETX.
        buffer.limit(buffer.limit() - CRC_LENGTH);
        int crc = calculateCRC(buffer);
        buffer.limit(buffer.limit() + CRC_LENGTH);

        // Overwrite the ETX with the CRC
        buffer.position(buffer.position() - 1);
        buffer.putChar((char) crc);
        buffer.put((byte)(ETX));

        return buffer;
    }

    /**
     * Six bytes of local wall-clock time: year minus 2000, month 1 to 12, day, hour, minute,
     * second. The position is left at 6 because constructPacket reads the payload length from it.
     */
    private ByteBuffer constructTimeData(Date date)
    {
        ByteBuffer data = ByteBuffer.allocate(6);

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        data.put((byte)(cal.get(Calendar.YEAR) - 2000));
        data.put((byte)(cal.get(Calendar.MONTH) + 1));
        data.put((byte)(cal.get(Calendar.DATE)));
        data.put((byte)(cal.get(Calendar.HOUR_OF_DAY)));
        data.put((byte)(cal.get(Calendar.MINUTE)));
        data.put((byte)(cal.get(Calendar.SECOND)));

        return data;
    }

    /**
     * Scans mBuffer from position 0 toward mBufferEnd for STX followed by the header word and
     * returns the first frame that passes verifyPacket, or null. A frame not yet fully received is
     * passed over and stays for a later call; a frame that fails verification triggers a resend
     * and ends the scan with its bytes left in place.
     */
    private ByteBuffer consumeCommand()
    {
        ByteBuffer command = null;
        int byteIndex = -1;
        byte element;
        int header;

        while (mBuffer.position() < mBufferEnd)
        {
            byteIndex = mBuffer.position();
            element = mBuffer.get();
            // Remembered so a non-match steps the scan forward by just one byte.
            int headerPosition = mBuffer.position();
            header = mBuffer.getInt();

            // There must be more bytes after the header than a command
            if (element == STX && mBuffer.remaining() > COMMAND_LENGTH && header == ShineCommand.HEADER.getHex())
            {
                int packetLength = mBuffer.get() & 0xFF;
                // Frame length is STX + header + size byte + the size value; e.g. size 7 gives a
                // 13-byte frame.
                int totalLengthOfPacket = HEADER_LENGTH + STX_LENGTH + SIZE_LENGTH + packetLength;
                if (mBufferEnd - byteIndex >= totalLengthOfPacket)
                {
                    byte[] bytes = new byte[totalLengthOfPacket];
                    mBuffer.position(byteIndex);
                    mBuffer.get(bytes, 0, totalLengthOfPacket);
                    ByteBuffer bb = ByteBuffer.wrap(bytes);
                    VerifyError verifyError = verifyPacket(bb);
                    if (verifyError == VerifyError.SUCCESS)
                    {
                        // The position is byteIndex plus the frame length here, so mBufferEnd
                        // drops back to byteIndex: the frame and every byte after it are zeroed
                        // and only bytes before the frame remain.
                        mBufferEnd = mBuffer.position() - totalLengthOfPacket;
                        mBuffer.position(mBufferEnd);
                        for (byteIndex = mBufferEnd; byteIndex < mBuffer.limit(); byteIndex++)
                        {
                            mBuffer.put((byte)0);
                        }
                        mBuffer.position(mBufferEnd);
                        command = bb;
                        mCommandRetryCount = 0;
                        break;
                    }
                    // Bad frame: resend the last request while fewer than three resends have been
                    // made, then stop scanning.
                    if (mCommandRetryCount < SHINE_USB_MAX_SEND_TRIALS) {
                        retryPrivateCommand();
                    }
                    mBuffer.position(mBufferEnd);
                    break;
                }
            }

            // Reset position without declaring a new command
            mBuffer.position(headerPosition);
        }
        // Leaves the position at the data end so onBytesReceived appends the next chunk after the
        // kept bytes.
        mBuffer.position(mBufferEnd);

        return command;
    }

    /**
     * Asks for up to 27 records ending at currentIndex, as a 2-byte start index and a 1-byte
     * count. Example: index 100 gives start 74 and count 27; index 10 gives start 1 and count 10.
     * The position stays at 3 for constructPacket.
     */
    private ByteBuffer createGlucoseIndexData(int currentIndex)
    {
        ByteBuffer buffer = ByteBuffer.allocate(3);
        int maxReadings = Math.min(MAX_GLUCOSE_ENTRIES_REQUEST, currentIndex);
        buffer.putChar((char)(currentIndex - maxReadings + 1));
        buffer.put((byte)(maxReadings));
        return buffer;
    }

    /**
     * Reads the command word after the size byte. A timeout word, or a header, size or CRC error
     * word, returns true and stops the loop in onBytesReceived; the last three also resend the
     * last request while under three resends. Any other word returns false, and the packet goes on
     * to the state switch.
     */
    private Boolean handleError(ByteBuffer packet)
    {
        Boolean error = false;

        packet.position(STX_LENGTH + HEADER_LENGTH + SIZE_LENGTH);
        ShineCommand errorCommand = ShineCommand.valueOf(packet.getInt());
        switch (errorCommand) {
            case COMM_TIMEOUT:
                error = true;
                break;
            case HEADER_ERROR:
            case SIZE_ERROR:
            case CRC_ERROR:
                // Resend the previous command
                if (mCommandRetryCount < SHINE_USB_MAX_SEND_TRIALS) {
                    retryPrivateCommand();
                }
                error = true;
                break;
        }
        return error;
    }

    /**
     * Resets parser and sync state; meterReadings is replaced by a new empty list.
     */
    private void initializeVariables()
    {
        mState = State.NONE;
        mBuffer = ByteBuffer.allocate(400);
        mBufferEnd = 0;
        mCurrentIndex = 0;
        meterReadings = new LinkedList<>();
        mCommandRetryCount = 0;
    }

    /**
     * Keeps the packet for retries before sending its full backing array.
     */
    private void outputCommand(ByteBuffer packet)
    {
        mPreviousCommand = packet;
        output(packet.array());
    }

    /**
     * Payload length is the size byte minus 7 (command, CRC, ETX); a full batch of 27 records has
     * size 250 and 243 payload bytes. Records are walked from last to first. Returns the payload's
     * record count, or 0 once checkFinishedSync accepts a reading, which also drops the rest of
     * the batch and zeroes mCurrentIndex.
     */
    private int parseGlucoseData(ByteBuffer data)
    {
        int dataLength = data.get(STX_LENGTH + HEADER_LENGTH) & 0xFF;
        int glucDataLength = dataLength - COMMAND_LENGTH - CRC_LENGTH - ETX_LENGTH;
        data.position(STX_LENGTH + HEADER_LENGTH + SIZE_LENGTH + COMMAND_LENGTH);
        byte[] buffer = new byte[glucDataLength];
        data.get(buffer);

        int numReadings = glucDataLength / GLUC_LENGTH;
        for (int i = glucDataLength - GLUC_LENGTH; i >= 0; i -= GLUC_LENGTH)
        {
            ByteBuffer timeData = ByteBuffer.allocate(DATE_LENGTH);
            timeData.put(Arrays.copyOfRange(buffer, i, i + DATE_LENGTH));
            timeData.rewind();
            Date timeStamp = parseTimePacket(timeData);
            int rawFlags = buffer[i + DATE_LENGTH];
            // Bit 0 marks a control reading; bit 1 maps to meal tag 2, otherwise the tag is 0.
            int isControlled = rawFlags & 0x1;
            int mealTag = ((rawFlags & 0x2) >> 1 == 1) ? 2 : 0;

            ByteBuffer glucResult = ByteBuffer.allocate(GLUC_RESULT_LENGTH);
            glucResult.put(Arrays.copyOfRange(buffer, i + DATE_LENGTH + FLAGS_LENGTH, i + DATE_LENGTH + FLAGS_LENGTH + GLUC_RESULT_LENGTH));
            glucResult.rewind();
            // Read as an unsigned big-endian 16-bit value.
            char glucose = glucResult.getChar();

            GKReading reading = new GKReading();
            reading.bg = ConversionUtil.mgdlToInternal(glucose);
            reading.meterMealTag = mealTag;
            if (isControlled == 1)
            {
                reading.setControlled();
            }
            reading.timestampGMT = timeStamp;
            if (checkFinishedSync(reading))
            {
                mCurrentIndex = 0;
                return 0;
            }
            meterReadings.add(reading);
            progressChanged(meterReadings.size(), mNumReadings);
        }

        return numReadings;
    }

    /**
     * Current record index as an unsigned big-endian 16-bit value right after the command word.
     */
    private int parseIndex(ByteBuffer data)
    {
        data.position(STX_LENGTH + HEADER_LENGTH + SIZE_LENGTH + COMMAND_LENGTH);
        return (int)data.getChar();
    }

    /**
     * The byte after the command word is one more than the serial's length, e.g. 9 gives 8 ASCII
     * characters; the method always returns true.
     */
    private boolean parseSerialNumber(ByteBuffer data)
    {
        data.position(STX_LENGTH + HEADER_LENGTH + SIZE_LENGTH + COMMAND_LENGTH);
        int length = data.get() - 1;
        byte strData[] = new byte[length];
        data.get(strData);
        this.serialNumber = new String(strData, StandardCharsets.US_ASCII);
        return true;
    }

    private Date parseTime(ByteBuffer data)
    {
        Date time = null;
        data.position(STX_LENGTH + HEADER_LENGTH + SIZE_LENGTH + COMMAND_LENGTH);
        time = parseTimePacket(data);

        return time;
    }

    /**
     * Reads six bytes from the current position, shifts the month to Calendar's zero-based form
     * and takes the fields as GMT.
     */
    private Date parseTimePacket(ByteBuffer timeData)
    {
        int year = timeData.get();
        int month = timeData.get() - 1;
        int day = timeData.get();
        int hour = timeData.get();
        int min = timeData.get();
        int sec = timeData.get();

        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(DateUtil.TIME_ZONE_GMT);
        cal.set(2000 + year, month, day, hour, min, sec);
        // Calendar.set keeps the current milliseconds, so they are cleared to make equal meter
        // times give equal Dates.
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Does nothing before any command has been sent; callers check the resend cap first.
     */
    private void retryPrivateCommand()
    {
        if (mPreviousCommand != null)
        {
            mCommandRetryCount++;
            outputCommand(mPreviousCommand);
        }
    }

    /**
     * Checks STX, the header, that the size byte equals the bytes after it, the trailing ETX and
     * the CRC, in that order, all on a clone of the frame.
     */
    private VerifyError verifyPacket(ByteBuffer packet)
    {
        ByteBuffer cloneBuffer = ByteBufferUtility.clone(packet);

        int stx = cloneBuffer.get();
        if (stx != STX)
        {
            return VerifyError.STX_ERROR;
        }

        int header = cloneBuffer.getInt();
        if (header != ShineCommand.HEADER.getHex())
        {
            return VerifyError.HEADER_ERROR;
        }

        int size = cloneBuffer.get() & 0xFF;
        if (size != (cloneBuffer.limit() - cloneBuffer.position()))
        {
            return VerifyError.SIZE_ERROR;
        }

        int command = cloneBuffer.getInt();
        int etx = cloneBuffer.get(cloneBuffer.limit() - 1);
        if (etx != ETX)
        {
            return VerifyError.ETX_ERROR;
        }

        // The CRC sits just before the final ETX.
        char crcReceived = cloneBuffer.getChar(cloneBuffer.limit() - 1 - CRC_LENGTH);
        // Rebuilds the layout constructPacket hashed by dropping the last two bytes and putting
        // ETX where the CRC began; a 13-byte frame is hashed as its first 10 bytes plus ETX.
        cloneBuffer.limit(cloneBuffer.limit() - CRC_LENGTH);
        cloneBuffer.put(cloneBuffer.limit() - ETX_LENGTH, (byte)etx);

        cloneBuffer.rewind();
        char crcCalc = (char)calculateCRC(cloneBuffer);
        if (crcReceived != crcCalc)
        {
            if (command == ShineCommand.READ_GLUCOSE_DATA.getHex() && crcReceived == GLUC_CRC) // glucose data is also accepted with this fixed CRC
            {
                return VerifyError.SUCCESS;
            }
            else
            {
                return VerifyError.CRC_ERROR;
            }

        }

        return VerifyError.SUCCESS;
    }

    /**
     * Microcontroller transport gets a 9600-baud serial config, and USB gets raw HID with an empty
     * header, the 4000 transfer timeout and three send trials; any other transport throws.
     */
    @Override
    protected CommunicationParameters createCommunicationParameters()
            throws MeterNotSupportedException, TransportNotSupportedException
    {
        if (transportType == TransportType.MICROCONTROLLER)
        {
            MeterPortConfig meterPortConfig = new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS, RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT);
            return new MicrocontrollerCommunicationParameters(meterPortConfig);
        }
        else if (transportType == TransportType.USB)
        {
            return new UsbRawHidCommunicationParameters(SHINE_USB_HEADER, SHINE_USB_TRANSFER_TIMEOUT, SHINE_USB_MAX_SEND_TRIALS);
        }
        throw new TransportNotSupportedException();
    }

    /**
     * The echo reply must arrive as one chunk exactly equal to ECHO_RESPONSE; otherwise it is
     * handled as frame data. Each chunk is appended, then frames are taken one at a time, and each
     * valid non-error frame advances the state and sends the next request.
     */
    @Override
    public void onBytesReceived(byte[] received)
    {
        super.onBytesReceived(received);
        if (mState == State.ECHO && Arrays.equals(received, ECHO_RESPONSE))
        {
            mState = State.GET_SERIAL_NUMBER;
            ByteBuffer packet = constructPacket(ShineCommand.READ_SERIAL_NUMBER, null);
            outputCommand(packet);
            return;
        }

        // The position is the current data end, so the new end is that plus the chunk length.
        mBufferEnd = mBuffer.position() + received.length;
        mBuffer.put(received);
        // Rewind so consumeCommand scans from the start of the kept data.
        mBuffer.position(0);

        ByteBuffer command = consumeCommand();
        while (command != null && !handleError(command))
        {
            switch (mState)
            {
                case ECHO:
                    break;
                case GET_SERIAL_NUMBER:
                    if (parseSerialNumber(command))
                    {
                        initializeMeterSync(false);
                        mState = State.GET_TIME;
                        ByteBuffer packet = constructPacket(ShineCommand.READ_TIME, null);
                        outputCommand(packet);
                    }
                    break;

                case GET_TIME:
                    meterDateGMT = parseTime(command);
                    if (meterDateGMT != null)
                    {
                        // The meter gets local wall-clock fields while the stored new date is the
                        // GMT now.
                        if (mAutoSetTime)
                        {
                            ByteBuffer timeBytes = constructTimeData(DateUtil.getNowLocal());
                            setNewMeterDate(DateUtil.getNowGMT());
                            mState = State.WRITE_TIME;
                            ByteBuffer packet = constructPacket(ShineCommand.WRITE_TIME, timeBytes);
                            outputCommand(packet);
                            break;
                        }

                        mState = State.GET_INDEX;
                        ByteBuffer packet = constructPacket(ShineCommand.GET_CURRENT_INDEX, null);
                        outputCommand(packet);
                    }
                    break;

                // Any non-error reply to the write moves on; its contents are not read.
                case WRITE_TIME:
                    mState = State.GET_INDEX;
                    ByteBuffer packet = constructPacket(ShineCommand.GET_CURRENT_INDEX, null);
                    outputCommand(packet);
                    break;

                case GET_INDEX:
                    // The index also serves as the total reading count for progress.
                    mCurrentIndex = mNumReadings = parseIndex(command);

                    mState = State.GET_GLUCOSE_READINGS;
                    if (mNumReadings == 0)
                    {
                        complete();
                        return;
                    }
                    ByteBuffer packet2 = constructPacket(ShineCommand.READ_GLUCOSE_DATA, createGlucoseIndexData(mCurrentIndex));
                    outputCommand(packet2);
                    break;

                case GET_GLUCOSE_READINGS:
                    int numLoaded = parseGlucoseData(command);
                    // Stops on a short or aborted batch, or when the batch just read started at
                    // record 1. Example: index 60 requests 34 to 60, then 7 to 33, then 1 to 6,
                    // and that 6-record batch ends the sync; index 54 ends after 1 to 27 through
                    // the mCurrentIndex check.
                    if (numLoaded != MAX_GLUCOSE_ENTRIES_REQUEST || mCurrentIndex == MAX_GLUCOSE_ENTRIES_REQUEST)
                    {
                        complete();
                        return;
                    }
                    mCurrentIndex -= numLoaded;
                    ByteBuffer packet3 = constructPacket(ShineCommand.READ_GLUCOSE_DATA, createGlucoseIndexData(mCurrentIndex));
                    outputCommand(packet3);
                    break;
            }
            // Rescan from the start for another buffered frame.
            mBuffer.position(0);
            command = consumeCommand();
        }
    }

    /**
     * Starts the handshake with one 0x80 byte; the reply is matched in onBytesReceived.
     */
    @Override
    public void onSyncStart() {
        super.onSyncStart();
        byte[] echoTest = new byte[1];
        echoTest[0] = (byte)(0x80);
        mState = State.ECHO;
        output(echoTest);
    }

    @Override
    public void setAutoSetTimeFlag(boolean autoSetTime)
    {
        mAutoSetTime = autoSetTime;
    }

    /**
     * Also called from the GET_TIME step when a clock write is sent.
     */
    @Override
    public void setNewMeterDate(Date newMeterDateGMT)
    {
        mNewMeterDateGmt = newMeterDateGMT;
    }
}
