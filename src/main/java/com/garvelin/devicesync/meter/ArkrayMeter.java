/*
 * Downloads blood glucose readings from a meter over a microcontroller serial link, as a
 * byte-level state machine. onSyncStart calls startSync, which acknowledges the meter.
 * onBytesReceived then adds incoming bytes to a receive buffer, finds the end of the packet the
 * current state expects, parses it, sends the next command and trims the buffer. The exchange runs
 * header, pass master to PC, meter configuration, reading count and then each reading, and every
 * data request is preceded by a read command that the meter must ACK. onSyncError turns timeouts
 * and damaged packets into retries in handleCommunicationError, which can also restart the whole
 * sync a limited number of times. The received-bytes and cancel paths guard mState with
 * mStateLock; when a packet pass leaves the state at DONE, the power-off command is sent and
 * complete() is called.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps the per-sync protocol state in the m-prefixed fields and fills the inherited
 * meterReadings, serialNumber and meterDateGMT fields as packets are parsed.
 */
public class ArkrayMeter extends Meter 
{	
	// Arkray Constants
	private	static final long BAUD_RATE = 19200;

	private static final int RECEIVE_FORWARDING_THRESHOLD = 25;
	private static final int RECEIVE_FORWARDING_TIMEOUT = 50;
	private static final int SLEEP_TIMEOUT = 60;
	private static final int PORT_CONFIGURATION_FLAGS = 0x0020;
    
	/**
	 * Evaluates to 1500 and is handed to the base constructor.
	 */
	private static final int ARKRAY_TIMEOUT = (int) (1.5 * 1000);
	/**
	 * Retries per sync attempt. Each packet handled without error and each startSync reset it to
	 * this value, and handleCommunicationError spends one per timeout retry.
	 */
	private static final int ARKRAY_RETRY_COUNT = 8;
	/**
	 * Limit on mRestartSyncCount. Because the first startSync already makes that count 1, at most
	 * three sync attempts run in total.
	 */
	private static final int ARKRAY_RESTART_SYNC_COUNT = 3;

	/**
	 * Steps of one sync in the order onBytesReceived moves through them. INVALID holds from
	 * construction until startSync sets WAITING_HEADER, and DONE makes onBytesReceived and
	 * onSyncError ignore further input.
	 */
	private enum ParserState
	{
		INVALID,

		WAITING_HEADER,

		WAITING_SHIFT_MASTER_TO_PC,

		WAITING_METER_CONFIGURATION,
		WAITING_READING_COUNT,
		WAITING_NEW_READING_INDEX,
		WAITING_READINGS,

		DONE
	}

	/**
	 * Kind of terminator findEndOfPacket searches for next. sendCommand records it in
	 * mExpectedPacketType after each transmit; NONE matches no branch there, so buffered bytes
	 * stay unparsed.
	 */
	private enum PacketType
	{
		NONE,
		FRAME,
		TRANSMISSION_FRAME,
		EOT,
		ENQUIRY,
		ACK;

        @Override
        public String toString()
        {
            switch(this)
            {
                case NONE:
                    return "none";
                case FRAME:
                    return "frame";
                case TRANSMISSION_FRAME:
                    return "transmission frame";
                case EOT:
                    return "EOT";
                case ENQUIRY:
                    return "enquiry";
                case ACK:
                    return "ACK";
                default:
                    return "";
            }
        }
	}

	/**
	 * Out-parameter filled by validatePacketLength. startIndex is where the start marker begins,
	 * endIndex is where the terminator begins, and length runs from the start marker through the
	 * terminator's last byte.
	 */
	private class PacketInformation
	{
		public int startIndex;
		public int length;
		public int endIndex;
		
		public PacketInformation() 
		{
			super();

			this.startIndex = 0;
			this.length = 0;
			this.endIndex = 0;
		}
	}

	/**
	 * Start marker of meter response packets and the two terminators: FRAME packets end with the
	 * CR LF pair, and TRANSMISSION_FRAME packets end with CR LF followed by an ACK byte.
	 */
	private static final byte[] START_OF_PACKET = new byte[] { 0x44, 0x7c };
	private static final byte[] END_OF_PACKET_FRAME = new byte[] { 0x0d, 0x0a };
	private static final byte[] END_OF_PACKET_TRANSMISSION_FRAME = new byte[] { 0x0d, 0x0a, 0x06 };

	private static final String HEADER_DELIMITER_REGEX = "\\|";
	private static final String TRANSMITTER_ID_DELIMITER_REGEX = "\\^";
	/**
	 * Expected packet lengths, counted from the start marker through the last terminator byte, as
	 * validatePacketLength computes them. The index constants are offsets from the start marker
	 * inside a reading packet.
	 */
	private static final int ARKRAY_HEADER_PACKET_LENGTH = 75;
	private static final int ARKRAY_READING_PACKET_LENGTH = 25;
	private static final int ARKRAY_READING_COUNT_PACKET_LENGTH = 9;
	private static final int ARKRAY_READING_DATE_INDEX = 6;
	private static final int ARKRAY_READING_DATE_LENGTH = 10;
	private static final int ARKRAY_READING_FLAG_INDEX = 16;
	private static final int ARKRAY_READING_FLAG_LENGTH = 2;
	private static final int ARKRAY_METER_CONFIGURATION_PACKET_LENGTH = 8;

	private static final byte ETB = 0x17;

	/**
	 * Bit masks tested against the hex flag byte of a reading (HI, LO, controlled) and against the
	 * configuration byte (mmol).
	 */
	private static final int ARKRAY_CONFIGURATION_HI = 0x01;
	private static final int ARKRAY_CONFIGURATION_LO = 0x02;
	private static final int ARKRAY_CONFIGURATION_MMOL = 0x04;
	private static final int ARKRAY_CONFIGURATION_CONTROLLED = 0x04;

	/**
	 * Single-byte commands are sent as they are. Each multi-byte command is a two-byte prefix that
	 * ends in the vertical bar.
	 */
	private static final byte AR_COMMAND_ENQUIRY = 0x05;
	private static final byte AR_COMMAND_ACKNOWLEDGE = 0x06;
	private static final byte AR_COMMAND_POWER_OFF = (byte) 0x9f;
	private static final byte AR_COMMAND_PASS_MASTER_TO_PC = (byte) 0x92;
	private static final byte[] AR_COMMAND_READ = new byte[] { 0x52, 0x7c };
	private static final byte[] AR_COMMAND_METER_CONFIGURATION = new byte[] { 0x43, 0x7c };
	private static final byte[] AR_COMMAND_MEASUREMENT_COUNT = new byte[] { 0x4d, 0x7c };
	private static final byte[] AR_COMMAND_READINGS = new byte[] { 0x4e, 0x7c };

	private static final byte AR_COMMAND_EOT = 0x04;
	private static final byte STX = 0x02;
	private static final byte AR_VERTICAL_BAR = 0x7c;
	
	
	/**
	 * Bytes received but not yet consumed. onBytesReceived appends to it and trims each handled
	 * packet from its head, and startSync empties it.
	 */
	private byte[] mReceiveBuffer;
    private ParserState mState;
    /**
     * Serializes onBytesReceived and onSyncCancelled, so a cancel cannot change mState in the
     * middle of parsing a buffer.
     */
    private final Object mStateLock = new Object();
    /**
     * Terminator the next packet should end with; every sendCommand call sets it. Outside
     * WAITING_HEADER it also picks which branch of a state handles the packet.
     */
    private PacketType mExpectedPacketType;
    /**
     * Expectation latched at the first timeout in WAITING_SHIFT_MASTER_TO_PC, because the retries
     * there overwrite mExpectedPacketType. NONE means nothing is latched.
     */
    private PacketType mErrorStateExpectedPacketType;
	/**
	 * Latest error other than a timeout. A following timeout uses it, through wasPacketReceived,
	 * to tell whether a damaged packet did arrive; onSyncError clears it after each timeout.
	 */
	private MeterSyncProtocol.SyncProtocolError mLastNonTimeoutSyncError;
	/**
	 * Set when an enquiry shows up outside WAITING_HEADER, meaning the meter went back to its
	 * initial state. The next timeout then restarts the sync instead of spending a retry.
	 */
	private boolean mReceivedEnquiry;
    private int mRetryCount;
	/**
	 * Number of startSync calls so far; startSync only ever increments it.
	 */
	private int mRestartSyncCount;
    /**
     * Reading count reported by the meter. Zero ends the sync right after the count packet.
     */
    private int mTotalReadings;
    /**
     * Index of the next reading to request. After each stored reading it also serves as the number
     * done, for progress.
     */
    private int mCurrentReadingIndex;
    /**
     * Says which ACK is awaited in WAITING_READINGS: false means the ACK to the read command, true
     * means the ACK to the request readings command. It flips on each ACK.
     */
    private boolean mRequestReadingsAckReceived;
    
    private BloodGlucoseUnits mGlucoseUnits;
    
    /**
     * Both formats parse in GMT with a US locale. The reading pattern orders minutes, hours, day,
     * month and a two-digit year, the reverse of the header's year-first pattern.
     */
    private SimpleDateFormat mMeterDateFormatGMT; 
    private SimpleDateFormat mReadingDateFormatGMT;

    
    /**
     * Builds through Meter with the 1500 timeout and leaves the state INVALID; nothing is sent
     * until onSyncStart.
     */
    public ArkrayMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) 
        throws MeterNotSupportedException, TransportNotSupportedException {
		super(syncHandler, ARKRAY_TIMEOUT, syncDeviceType);
		
		initializeVariables();
	}

    /**
     * Adds the bytes in [startIndex, startIndex + length) and keeps the low 8 bits. Java bytes are
     * signed, but masking the int sum with 0xff gives the same result as an unsigned sum. For
     * example, 0x80 and 0x90 add to -128 + -112 = -240, and -240 & 0xff = 0x10, just as 0x110
     * does. The method throws before reading anything when the range runs past the array.
     */
    private int computeChecksum(
            final byte[] data, int startIndex, final int length)
        throws IndexOutOfBoundsException 
    {
		int checksum = 0;
		final int endIndex = startIndex + length;
		
		if (endIndex > data.length) {
		    throw new IndexOutOfBoundsException("offset (" + startIndex + ")"
		            + " + length (" + length + ") > data.length (" + data.length + ")");
		}
		
		for ( ; startIndex < endIndex; startIndex++) {
			checksum += data[startIndex];
		}
		
		checksum &= 0xff;
		
		return checksum;
	}

	/**
	 * Returns the index of the last byte of the first packet of the given kind, or -1 when there
	 * is none, so the caller can trim through it. Multi-byte matches are moved to their last byte:
	 * a CR LF ACK found at 10 gives 12, and a CR LF at 10 gives 11. Only the branch for packetType
	 * runs, and NONE yields -1.
	 */
	private int findEndOfPacket(final byte[] buffer, final PacketType packetType) 
	{
		int index = -1;
		
		if (packetType == PacketType.TRANSMISSION_FRAME) {
			index = ArrayUtility.findSubArray(END_OF_PACKET_TRANSMISSION_FRAME, buffer);
			if (index != -1) {
				index += END_OF_PACKET_TRANSMISSION_FRAME.length - 1;
			}
		} 
		
		if ((packetType == PacketType.FRAME) && (index == -1)) {
			index = ArrayUtility.findSubArray(END_OF_PACKET_FRAME, buffer);
			if (index != -1) {
				index += END_OF_PACKET_FRAME.length - 1;
			}
		} 
		
		if ((packetType == PacketType.EOT) && (index == -1)) {
			index = ArrayUtility.findSubArray(AR_COMMAND_EOT, buffer);		
		}
		
		if ((packetType == PacketType.ENQUIRY) && (index == -1)) {
			index = ArrayUtility.findSubArray(AR_COMMAND_ENQUIRY, buffer);
		}
		
		if ((packetType == PacketType.ACK) && (index == -1)) {
			index = ArrayUtility.findSubArray(AR_COMMAND_ACKNOWLEDGE, buffer);
		    if (index != -1) {
		        // an ACK preceded by <CR><LF> is the end of a transmission frame,
		        //  not an ACK on its own
		        if ((index >= 2) && ((buffer[index - 1] == 0x0a) && (buffer[index - 2] == 0x0d))) {
		            index = -1;
		        }
		    }
		}
		
		return index;
	}
	
	/**
	 * Decides what to do after a failed or missing packet and returns whether a recovery path was
	 * taken. Incompatible units or device end the sync and report it through error(). A TIMEOUT
	 * can restart the sync (meter reverted, or retries used up), end it once mRestartSyncCount
	 * reaches the limit, or spend one retry resending what the current state most likely lost. Any
	 * other error, such as CHECKSUM or PARSE, counts as handled and nothing is sent.
	 */
	private boolean handleCommunicationError(final SyncDeviceError syncError)
	{
		boolean handled = false;
		
		if ((syncError == SyncDeviceError.INCOMPATIBLE_UNITS) || (syncError == SyncDeviceError.INCOMPATIBLE_DEVICE)) 
		{
			setState(ParserState.DONE);

			error(syncError);

			handled = true;
		} 
		else 
		{
			if (syncError == SyncDeviceError.TIMEOUT) 
			{
				if (mRetryCount > 0) 
				{
					// A reverted meter does not spend a retry; it goes straight to a restart if
					// attempts remain.
					if (mReceivedEnquiry) 
					{
						if (mRestartSyncCount < ARKRAY_RESTART_SYNC_COUNT) 
						{
							SyncDevice.logger.i(Logging.Tags.METER, "Meter reverted to initial communication state. Restarting sync.");
							
							startSync();
							handled = true;
						} 
						else 
						{
							SyncDevice.logger.i(Logging.Tags.METER, "Maximum sync attempts have occurred. Ending sync.");

							setState(ParserState.DONE);
						}						
					} 
					else 
					{
						// The count goes down before the switch, so the first retry sees
						// mRetryCount at 7 and the eighth sees 0.
						mRetryCount--;
						
						SyncDevice.logger.i(Logging.Tags.METER, "Retrying. Retries left = " + mRetryCount);
				
						switch (mState)
						{
							case WAITING_HEADER:								
								// WAITING_HEADER does not consult the expected type, so this ACK
								// just invites the meter to send its enquiry or header again.
								sendAcknowledge(PacketType.FRAME);
								
								SyncDevice.logger.v(Logging.Tags.METER, "Waiting for enquiry or header");
							
								handled = true;
								break;

							case WAITING_SHIFT_MASTER_TO_PC:
								// Latch the original expectation once, because sendEnquiry below
								// sets mExpectedPacketType to ACK and later retries must still
								// follow the EOT plan.
								if (mErrorStateExpectedPacketType == PacketType.NONE) {
									mErrorStateExpectedPacketType = mExpectedPacketType;
								}
	
								if (mErrorStateExpectedPacketType == PacketType.EOT) {
                                    // alternate between assuming the EOT was lost and
                                    //    resending the pass master to PC command
									if (((ARKRAY_RETRY_COUNT - mRetryCount) % 2) == 1) {
										SyncDevice.logger.d(Logging.Tags.METER, "Assuming meter sent EOT but phone failed to receive it.");
										
										sendEnquiry(PacketType.ACK);
										
										SyncDevice.logger.v(Logging.Tags.METER, "Waiting for ACK");
								
										handled = true;
									} else {
										SyncDevice.logger.d(Logging.Tags.METER, "Assuming meter failed to receive the pass master to PC command.");

										sendPassMasterToPc();

										handled = true;
									}
								} else if (mErrorStateExpectedPacketType == PacketType.ACK) {
                                    // for the first retries, assume that something failed with
                                    //    the enquiry command sent earlier
								    if ((ARKRAY_RETRY_COUNT - mRetryCount) <= 2) {
	                                    SyncDevice.logger.d(Logging.Tags.METER, "Assuming meter failed to receive the enquiry command.");

										sendEnquiry(PacketType.ACK);
										
										SyncDevice.logger.v(Logging.Tags.METER, "Waiting for ACK");
								
										handled = true;
								    } else {
								        // assume the enquiry got through and only the ACK was lost,
                                        //    so move on to the read command
	                                    SyncDevice.logger.d(Logging.Tags.METER, "Assuming meter sent ACK but phone failed to receive it.");
	                                    
	                                    setState(ParserState.WAITING_METER_CONFIGURATION);
	                                    
	                                    sendReadCommand();                               
	                                    
	                                    handled = true;
								    }
								}
								break;
							
							// In this and the next two states, the ACK branch answers the read
							// command and the TRANSMISSION_FRAME branch answers the data command.
							// A damaged ACK moves on to the data command, a damaged data frame
							// starts over from the read command, and silence resends whichever
							// command went unanswered.
							case WAITING_METER_CONFIGURATION:
								if (mExpectedPacketType == PacketType.ACK) {
									if (wasPacketReceived(mLastNonTimeoutSyncError)) {
										// a corrupt ACK arrived, so assume the read command
										//    was received
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter sent ACK but message was corrupt.");
										sendMeterConfigurationCommand();
										
										handled = true;
									} else {
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the read command.");
										sendReadCommand();
										
										handled = true;
									}
								} else if (mExpectedPacketType == PacketType.TRANSMISSION_FRAME) {
									if (wasPacketReceived(mLastNonTimeoutSyncError)) {
										// a corrupt configuration response arrived,
										//    so start over with the read command
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter sent configuration response but message was corrupt. Starting over with the read command.");
										sendReadCommand();
										
										handled = true;
									} else {
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the meter configuration command.");
										sendMeterConfigurationCommand();
										
										handled = true;
									}
								}
								break;
								
							case WAITING_READING_COUNT:
								if (mExpectedPacketType == PacketType.ACK) {
									if (wasPacketReceived(mLastNonTimeoutSyncError)) {
										// a corrupt ACK arrived, so assume the read command
										//    was received
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter sent ACK but message was corrupt.");

										sendReadingCountCommand();
										
										handled = true;
									} else {
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the read command.");
										sendReadCommand();
										
										handled = true;
									}
								} else if (mExpectedPacketType == PacketType.TRANSMISSION_FRAME) {
									if (wasPacketReceived(mLastNonTimeoutSyncError)) {
										// a corrupt reading count response arrived,
										//    so start over with the read command
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter sent the reading count response but message was corrupt. Starting over with the read command.");
										sendReadCommand();
	
										handled = true;
									} else {
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the reading count command.");
										sendReadingCountCommand();
										
										handled = true;
									}
								}
								break;
								
							// mRequestReadingsAckReceived tells whether the outstanding ACK
							// belonged to the read command or to the request readings command, and
							// so which command to send or resend.
							case WAITING_READINGS:
								if (mExpectedPacketType == PacketType.ACK) {
									if (wasPacketReceived(mLastNonTimeoutSyncError)) {
										// a corrupt ACK arrived, so assume the read command or
										//    request readings command was received
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter sent ACK but message was corrupt.");
										
										if (mRequestReadingsAckReceived == false) {
											// received the read command
											mRequestReadingsAckReceived = true;
											
											sendRequestReadingsCommand();
										} else {
											// received the request readings command
											mRequestReadingsAckReceived = false;
										
											sendRequestReadingCommand(mCurrentReadingIndex);
										}

										handled = true;
									} else {
										// nothing arrived, so resend the last command
										if (mRequestReadingsAckReceived == false) {
											SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the read command.");
	
											sendReadCommand();
		
											handled = true;
										} else {
											SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the request readings command.");
	
											sendRequestReadingsCommand();
		
											handled = true;
										}
									}
								} else if (mExpectedPacketType == PacketType.TRANSMISSION_FRAME) {
									if (wasPacketReceived(mLastNonTimeoutSyncError)) {
										// a corrupt reading arrived, so start over with
										//    the read command
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter sent the reading message but message was corrupt. Starting over with the read command.");

										mRequestReadingsAckReceived = false;
										
										sendReadCommand();
	
										handled = true;
									} else {
										SyncDevice.logger.d(Logging.Tags.METER, "Appears meter failed to receive the request reading command.");

										sendRequestReadingCommand(mCurrentReadingIndex);
										
										handled = true;
									}
								}
								break;
								
							default:
								break;
						}
					}
				} 
				else 
				{
					// All retries for this attempt are spent: restart while attempts remain,
					// otherwise end with handled left false.
					if (mRestartSyncCount < ARKRAY_RESTART_SYNC_COUNT) 
					{
						SyncDevice.logger.i(Logging.Tags.METER, "Retrying failed. Restarting sync.");
						
						startSync();
						handled = true;
					} 
					else 
					{
						SyncDevice.logger.i(Logging.Tags.METER, "Retrying failed. Ending sync.");

						setState(ParserState.DONE);
					}
				}
			}
			else
			{
				// CHECKSUM and PARSE land here; nothing is resent and the error counts as handled.
				handled = true;
			}
		}
		
		return handled;
	}
	
	/**
	 * Sets every field to its pre-sync value. Only the constructor calls it, while startSync
	 * resets the per-attempt subset.
	 */
	private void initializeVariables()
	{
		mReceiveBuffer = new byte[0];
		mState = ParserState.INVALID;
    	mExpectedPacketType = PacketType.NONE;
    	mErrorStateExpectedPacketType = PacketType.NONE;
		mLastNonTimeoutSyncError = MeterSyncProtocol.SyncProtocolError.NONE;
		mReceivedEnquiry = false;
		mRetryCount = ARKRAY_RETRY_COUNT;
		mRestartSyncCount = 0;
        mTotalReadings = 0;
        mCurrentReadingIndex = 0;
        mRequestReadingsAckReceived = false;
		
		meterReadings = new ArrayList<GKReading>();

		mMeterDateFormatGMT = new SimpleDateFormat("yyyyMMddHHmm", Locale.US);
		mMeterDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

		mReadingDateFormatGMT = new SimpleDateFormat("mmHHddMMyy", Locale.US);
		mReadingDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
	}
	
	/**
	 * Validates and parses the header frame, which must run 75 bytes from an STX through CR LF.
	 * The checksum is the two hex characters just before the CR and covers the bytes from after
	 * the STX up to them. With STX at 0 and CR at 73, the sum runs over 1..70 and the checksum
	 * sits at 71 and 72. Returns PARSE for framing, hex or field errors and CHECKSUM for a
	 * mismatch.
	 */
	private SyncDeviceError parseHeader(final byte[] buffer) 
	{
		SyncDeviceError error = SyncDeviceError.NONE;
		String packet;
		SimpleDateFormat formatter;

		SyncDevice.logger.d(Logging.Tags.METER, "Received header");

		final PacketInformation information = new PacketInformation();
		final boolean validHeader = validatePacketLength(buffer, new byte[] { STX }, END_OF_PACKET_FRAME, ARKRAY_HEADER_PACKET_LENGTH, "header", information);
        if (!validHeader) {
            return SyncDeviceError.PARSE;
        }
		
		final String checksumString = new String(buffer, information.endIndex - 2, 2);
		int checksum;
		try {
			checksum = Integer.parseInt(checksumString, 16);
		} catch (NumberFormatException e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse header packet checksum [" + checksumString + "]", e);       
			error = SyncDeviceError.PARSE;
			
			return error;
		}
		final int computedChecksum = computeChecksum(buffer, information.startIndex + 1, information.endIndex - information.startIndex - 3);
		if (checksum == computedChecksum) {
			try {
				packet = new String(buffer, information.startIndex, ARKRAY_HEADER_PACKET_LENGTH);
				final String[] headerFields = packet.split(HEADER_DELIMITER_REGEX);

				// The serial number is the third caret-separated part of the fifth bar-separated
				// field, and the meter clock is field 13; a missing field throws and becomes
				// PARSE.
				serialNumber = headerFields[4].split(TRANSMITTER_ID_DELIMITER_REGEX)[2];
				SyncDevice.logger.d(Logging.Tags.METER, "Serial Number: " + serialNumber);
			
				// Called once the serial number is set and before the meter date is parsed; any
				// exception from it is also reported as PARSE by the catch below.
				initializeMeterSync(false);
				
		        formatter = mMeterDateFormatGMT;
				meterDateGMT = formatter.parse(headerFields[13]);
				SyncDevice.logger.d(Logging.Tags.METER, "Current meter time: " + DateUtil.formatDateGMT(meterDateGMT));
			    
			} catch(Exception e) {
				SyncDevice.logger.e(Logging.Tags.METER, "Error parsing header", e);
				error = SyncDeviceError.PARSE;
			}
		} else {
			SyncDevice.logger.e(Logging.Tags.METER, "Computed checksum " + computedChecksum
                    + " does not equal the header packet's checksum field " + checksum);
			error = SyncDeviceError.CHECKSUM;
		}
		
		return error;
	}
	
	/**
	 * Reads the 8-byte configuration response, from the start marker through CR LF ACK. The two
	 * characters after the marker are a hex byte whose 0x04 bit selects mmol/L, otherwise mg/dL:
	 * "04" gives MMOL and "00" gives MGDL. A unit that checkUnits rejects yields
	 * INCOMPATIBLE_UNITS, which handleCommunicationError turns into the end of the sync.
	 */
	private SyncDeviceError parseMeterConfiguration(final byte[] buffer)
	{
		SyncDeviceError error = SyncDeviceError.NONE;
		
		SyncDevice.logger.d(Logging.Tags.METER, "Received meter configuration");

		final PacketInformation information = new PacketInformation();
		final boolean validMeterConfiguration = validatePacketLength(buffer, START_OF_PACKET, END_OF_PACKET_TRANSMISSION_FRAME, 
		        ARKRAY_METER_CONFIGURATION_PACKET_LENGTH, "meter configuration", information);
		if (!validMeterConfiguration) {
            return SyncDeviceError.PARSE;
        }
		
		String configuration = new String(buffer, information.startIndex + 2, 2);
		
		try {
			int units = Integer.parseInt(configuration, 16);
		
			if ((units & ARKRAY_CONFIGURATION_MMOL) != 0) {
				mGlucoseUnits = BloodGlucoseUnits.MMOL;
			} else {
				mGlucoseUnits = BloodGlucoseUnits.MGDL;
			}
		} catch (Exception e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Error parsing units [" + configuration + "]", e);
			error = SyncDeviceError.PARSE;
		
			return error;
		}
		SyncDevice.logger.d(Logging.Tags.METER, "Meter units: " + 
		        ((mGlucoseUnits == BloodGlucoseUnits.MGDL) ? "mg/dl" : "mmol/L"));
		
		if (!checkUnits(mGlucoseUnits)) {
			SyncDevice.logger.d(Logging.Tags.METER, "Units do not match preferences");
			error = SyncDeviceError.INCOMPATIBLE_UNITS;
		
			return error;
		}
		
		return error;
	}
	
	/**
	 * Parses one 25-byte reading into the given object, which the caller stores only when NONE is
	 * returned. The ETB must lie exactly four bytes before where the terminator starts, and the
	 * two hex characters after it are the checksum. That checksum covers the start marker through
	 * the ETB.
	 */
	private SyncDeviceError parseReading(final byte[] buffer, final GKReading reading) 
	{
		SyncDeviceError error = SyncDeviceError.NONE;
		
		SyncDevice.logger.d(Logging.Tags.METER, "Received reading");

		final PacketInformation information = new PacketInformation();
		final boolean validReading = validatePacketLength(buffer, START_OF_PACKET, END_OF_PACKET_TRANSMISSION_FRAME, ARKRAY_READING_PACKET_LENGTH, "reading", information);
		if (!validReading) {
            return SyncDeviceError.PARSE;
        }
		
		final int etbIndex = ArrayUtility.findSubArray(ETB, buffer);
		if ((information.endIndex - etbIndex) != 4) {
			SyncDevice.logger.e(Logging.Tags.METER, "ETB byte not in correct position ["+ etbIndex + "]");
			error = SyncDeviceError.PARSE;
			
			return error; 
		}

		final String checksumString = new String(buffer, etbIndex + 1, 2);
		int checksum;
		try {
			checksum = Integer.parseInt(checksumString, 16);
		} catch (NumberFormatException e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan packet checksum [" + checksumString + "]", e);
			error = SyncDeviceError.PARSE;
			
			return error;
		}
		final int computedChecksum = computeChecksum(buffer, information.startIndex, etbIndex - information.startIndex + 1);
		if (checksum != computedChecksum) {
			SyncDevice.logger.e(Logging.Tags.METER, "Computed checksum " + computedChecksum
					+ " does not equal the packet's checksum field " + checksum);

			error = SyncDeviceError.CHECKSUM;
			
			return error;
		}
		
		reading.meterMealTag = 0;
		reading.userMealTag = 0;

		// The four hex digits are stored low byte first, so the two pairs are swapped before
		// parsing: "7B" at +2 and "00" at +4 become "007B", which is 123.
		final String readingString = new String(buffer, information.startIndex + 4, 2) + new String(buffer, information.startIndex + 2, 2);
		int bloodGlucoseValue;
		try {
			bloodGlucoseValue = Integer.parseInt(readingString, 16);
		} catch (Exception e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Error parsing reading value [" + readingString + "]", e);
			error = SyncDeviceError.PARSE;
			
			return error;
		}

		final String dateTimeString = new String(buffer, information.startIndex + ARKRAY_READING_DATE_INDEX, ARKRAY_READING_DATE_LENGTH);
		try {
			reading.timestampGMT = mReadingDateFormatGMT.parse(dateTimeString);
		} catch (Exception e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Error parsing reading date/time [" + dateTimeString + "]", e);		
			error = SyncDeviceError.PARSE;
			
			return error;
		}

		final String flagString = new String(buffer, information.startIndex + ARKRAY_READING_FLAG_INDEX, ARKRAY_READING_FLAG_LENGTH);
		int flagInteger;
		try {
			flagInteger = Integer.parseInt(flagString, 16);
		} catch (Exception e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Error parsing reading flag [" + flagString + "]", e);		
			error = SyncDeviceError.PARSE;
			
			return error;
		}
		
		// HI is tested before LO, so a flag with both bits reads as HI. The controlled bit is
		// checked separately and can accompany either.
		if ((flagInteger & ARKRAY_CONFIGURATION_HI) != 0) {
			reading.bg = GKReading.BG_VALUE_HI;
		} else if ((flagInteger & ARKRAY_CONFIGURATION_LO) != 0) {
			reading.bg = GKReading.BG_VALUE_LO;
		} else {
			// The value is converted from mg/dL whichever unit the configuration packet reported.
			reading.bg = ConversionUtil.mgdlToInternal(bloodGlucoseValue);
		}
		
		if ((flagInteger & ARKRAY_CONFIGURATION_CONTROLLED) != 0) {
			reading.setControlled();
		}

		return error;
	}
	
	/**
	 * Reads the 9-byte count response. The three characters after the start marker are parsed as
	 * decimal, so "042" gives 42, unlike the hex fields elsewhere.
	 */
	private SyncDeviceError parseReadingCount(final byte[] buffer)
	{
		SyncDeviceError error = SyncDeviceError.NONE;
		
		SyncDevice.logger.d(Logging.Tags.METER, "Received reading count");
		
		final PacketInformation information = new PacketInformation();
		final boolean validReadingCount = validatePacketLength(buffer, START_OF_PACKET, END_OF_PACKET_TRANSMISSION_FRAME, 
		        ARKRAY_READING_COUNT_PACKET_LENGTH, "reading count", information);
		if (!validReadingCount) {
		    return SyncDeviceError.PARSE;
		}
		
		final String readingCountString = new String(buffer, information.startIndex + 2, 3);
		
		try {
			mTotalReadings = Integer.parseInt(readingCountString);
		
			SyncDevice.logger.d(Logging.Tags.METER, "Reading count: " + mTotalReadings);
		} catch (Exception e) {
			SyncDevice.logger.e(Logging.Tags.METER, "Error parsing reading count", e);
			error = SyncDeviceError.PARSE;
		
			return error;
		}
		
		return error;
	}
	
    private void sendAcknowledge(final PacketType expectedPacketType)
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending ACK");
    	
        sendCommand(AR_COMMAND_ACKNOWLEDGE, expectedPacketType);
    }

    private void sendCommand(final byte command, final PacketType packetType)
    {
    	byte[] buffer = new byte[1];
    	
        buffer[0] = command;
        
        sendCommand(buffer, packetType);
    }

    /**
     * Writes the command one byte per output call, then records the packet type the reply must end
     * with. onBytesReceived and handleCommunicationError branch on that value, so every send also
     * sets the next expectation.
     */
    private void sendCommand(final byte[] buffer, final PacketType packetType)
    {
        final byte[] singleByte = new byte[1]; 
        
        for (final byte byteToSend : buffer) {
        	singleByte[0] = byteToSend;
        	
			if(SyncDevice.logger.isLoggable(Logging.Tags.METER, 2)) {
                SyncDevice.logger.v(Logging.Tags.METER, "out [" + singleByte.length + "]: " + SignalUtility.byteArrayToString(singleByte));
            }
            output(singleByte);
        }
        
        mExpectedPacketType = packetType;
    }

    private void sendEnquiry(final PacketType expectedPacketType)
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending enquiry");
    	
        sendCommand(AR_COMMAND_ENQUIRY, expectedPacketType);
    }
    
    private void sendMeterConfigurationCommand()
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending meter configuration command");
    	
    	sendCommand(AR_COMMAND_METER_CONFIGURATION, PacketType.TRANSMISSION_FRAME);
    	
    	SyncDevice.logger.v(Logging.Tags.METER, "Waiting for meter configuration");
    }
    
    private void sendPassMasterToPc()
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending pass master to PC command");
    	
    	// The meter is expected to answer with a lone EOT byte, which onBytesReceived answers with
    	// an enquiry.
    	sendCommand(AR_COMMAND_PASS_MASTER_TO_PC, PacketType.EOT);
    	
    	SyncDevice.logger.v(Logging.Tags.METER, "Waiting for EOT");
    }

    private void sendPowerOffCommand()
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending power off command");
    	
        // Expects NONE, so once the power-off byte goes out no further packet can be matched.
        sendCommand(AR_COMMAND_POWER_OFF, PacketType.NONE);
    }
    
    private void sendReadCommand()
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending read command");
    	
    	// Configuration, count and each reading all start with this command; the state the caller
    	// is in decides which command follows its ACK.
    	sendCommand(AR_COMMAND_READ, PacketType.ACK);
    	
    	SyncDevice.logger.v(Logging.Tags.METER, "Waiting for ACK");
    }
    
    private void sendReadingCountCommand()
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending reading count command");
    	
    	sendCommand(AR_COMMAND_MEASUREMENT_COUNT, PacketType.TRANSMISSION_FRAME);
    	
    	SyncDevice.logger.v(Logging.Tags.METER, "Waiting for reading count");
    }
    
    /**
     * Sends the index as three uppercase hex digits plus the vertical bar, so index 26 becomes
     * "01A|". The log reports the index plus one as the reading number.
     */
    private void sendRequestReadingCommand(final int readingIndex)
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending request reading command");
    	
    	final byte[] readingIndexPlusVBar = new byte[4];
    	final String readingIndexString = String.format(Locale.US, "%03X", readingIndex);
    	
    	System.arraycopy(readingIndexString.getBytes(), 0, readingIndexPlusVBar, 0, 3);
    	readingIndexPlusVBar[3] = AR_VERTICAL_BAR;    	

    	sendCommand(readingIndexPlusVBar, PacketType.TRANSMISSION_FRAME);
    	
    	SyncDevice.logger.d(Logging.Tags.METER, "Waiting for reading " + (readingIndex + 1));
    }
    
    private void sendRequestReadingsCommand()
    {
    	SyncDevice.logger.d(Logging.Tags.METER, "Sending request readings command");
    	
    	sendCommand(AR_COMMAND_READINGS, PacketType.ACK);    	
    	
    	SyncDevice.logger.v(Logging.Tags.METER, "Waiting for ACK");
    }
    
    /**
     * Every state change goes through here so each one is logged.
     */
    private void setState(final ParserState newState)
    {
    	mState = newState;
    	SyncDevice.logger.d(Logging.Tags.METER, "State: " + mState);
    }
    
    /**
     * Begins one sync attempt. It counts the attempt, clears the per-attempt fields and buffered
     * bytes, drops readings gathered so far, enters WAITING_HEADER and sends an ACK to prompt the
     * meter. onSyncStart uses it for the first attempt and handleCommunicationError for restarts;
     * mTotalReadings and mGlucoseUnits are left for the new attempt to overwrite.
     */
    private void startSync()
    {
    	mRestartSyncCount++;
    	
    	SyncDevice.logger.i(Logging.Tags.METER, "Starting sync attempt #" + mRestartSyncCount);

		mReceiveBuffer = new byte[0];
		mRetryCount = ARKRAY_RETRY_COUNT;
    	mErrorStateExpectedPacketType = PacketType.NONE;
		mLastNonTimeoutSyncError = MeterSyncProtocol.SyncProtocolError.NONE;
		mReceivedEnquiry = false;
        mCurrentReadingIndex = 0;
        mRequestReadingsAckReceived = false;
		
		meterReadings = new ArrayList<GKReading>();

		setState(ParserState.WAITING_HEADER);
		sendAcknowledge(PacketType.ENQUIRY);
		
		SyncDevice.logger.v(Logging.Tags.METER, "Waiting for enquiry or header");
    }
    
	/**
	 * Finds the first terminator and the first start marker in the whole buffer. The packet is
	 * accepted only when the start comes no later than the terminator and the span through the
	 * terminator's last byte equals packetLength. For example, a start marker at 0 and a CR LF ACK
	 * at 22 give 22 - 0 + 3 = 25, the reading length. Any miss is logged and returns false.
	 */
	private boolean validatePacketLength(final byte[] buffer, final byte[] packetStart, 
            final byte[] packetEnd, final int packetLength, final String packetType, final PacketInformation information)
    {
    	boolean isValid = false;
    	
        information.endIndex = ArrayUtility.findSubArray(packetEnd, buffer);
        if (information.endIndex != -1) {
            information.startIndex = ArrayUtility.findSubArray(packetStart, buffer);
            if ((information.startIndex != -1) && (information.startIndex <= information.endIndex)) {
                information.length = information.endIndex - information.startIndex + packetEnd.length;
                if (information.length == packetLength) {
                    isValid = true;
                } else {
                	SyncDevice.logger.e(Logging.Tags.METER, "Invalid " + packetType + " packet length");
                }
            } else {
            	SyncDevice.logger.e(Logging.Tags.METER, "Start of " + packetType + " packet not found");
            }
        } else {
        	SyncDevice.logger.e(Logging.Tags.METER, "End of " + packetType + " packet not found");
        }
        
        return isValid;
    }
	
	/**
	 * True for errors that mean bytes did arrive but were damaged or cut short. NONE and TIMEOUT
	 * give false, so the retry logic resends instead of moving on.
	 */
	private boolean wasPacketReceived(final MeterSyncProtocol.SyncProtocolError lastError)
	{
		return ((lastError == MeterSyncProtocol.SyncProtocolError.CORRUPT_HEADER) ||
				(lastError == MeterSyncProtocol.SyncProtocolError.CORRUPT_DATA) ||
				(lastError == MeterSyncProtocol.SyncProtocolError.INCOMPLETE_MESSAGE) ||
				(lastError == MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR));
	}

	@Override
	protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException 
	{
		// Only the microcontroller transport is supported; any other type throws.
		if(transportType != TransportType.MICROCONTROLLER) {
			throw new TransportNotSupportedException();
		} 

		return new MicrocontrollerCommunicationParameters(
		        new MeterPortConfig(BAUD_RATE, PORT_CONFIGURATION_FLAGS, 
                        RECEIVE_FORWARDING_TIMEOUT, RECEIVE_FORWARDING_THRESHOLD, SLEEP_TIMEOUT));
	}

	@Override
	public void onBytesReceived(final byte[] buffer)
	{
		// Holding the lock for the whole pass keeps a cancel from landing between a parse and its
		// state change.
		synchronized (mStateLock) {
			if (mState != ParserState.DONE) {
				super.onBytesReceived(buffer);

				// Append the new bytes, so a packet split across deliveries is parsed once it is
				// whole.
				final byte[] completeBuffer = new byte[mReceiveBuffer.length + buffer.length];				
				System.arraycopy(mReceiveBuffer, 0, completeBuffer, 0, mReceiveBuffer.length);
				System.arraycopy(buffer, 0, completeBuffer, mReceiveBuffer.length, buffer.length);
				mReceiveBuffer = completeBuffer;
				
				if(SyncDevice.logger.isLoggable(Logging.Tags.METER, 2))
				{
					String log = new String(mReceiveBuffer);
					SyncDevice.logger.v(Logging.Tags.METER, "complete buffer [" + mReceiveBuffer.length + "]: " + SignalUtility.byteArrayToString(mReceiveBuffer) + " | " + log);					
				}
				
				// Handle as many complete packets as the buffer holds; each pass either consumes
				// one packet or stops.
				while (true) {
					int packetEndIndex;
					SyncDeviceError error = SyncDeviceError.NONE;
					// An enquiry is looked for in every state. In WAITING_HEADER it is a normal
					// step; elsewhere it marks the meter as reverted.
					final int enquiryIndex = findEndOfPacket(mReceiveBuffer, PacketType.ENQUIRY);
					int headerIndex = -1;
					// In WAITING_HEADER the header's CR LF is preferred over an enquiry when
					// choosing how far to trim, and mExpectedPacketType is not used.
					if (mState == ParserState.WAITING_HEADER) {
						headerIndex = findEndOfPacket(mReceiveBuffer, PacketType.FRAME);
						packetEndIndex = headerIndex;
						if (packetEndIndex == -1) {
							packetEndIndex = enquiryIndex;
						}
					} else {
						if(enquiryIndex != -1) {
							SyncDevice.logger.i(Logging.Tags.METER, "Received enquiry. Meter is in initial communication state.");
							
							mReceivedEnquiry = true;
						}
						packetEndIndex = findEndOfPacket(mReceiveBuffer, mExpectedPacketType);
					}
					
					// No complete expected packet yet; keep the bytes and wait for more.
					if(packetEndIndex == -1) {
						break;
					}
					
					switch (mState) {
					case WAITING_HEADER:
						// An enquiry takes precedence over a header found in the same buffer.
						if (enquiryIndex != -1) {
							SyncDevice.logger.d(Logging.Tags.METER, "Received enquiry");
							
							sendAcknowledge(PacketType.FRAME);
							
							SyncDevice.logger.v(Logging.Tags.METER, "Waiting for header");
						} else if (headerIndex != -1){
							error = parseHeader(mReceiveBuffer);
							
							if (error == SyncDeviceError.NONE) {
								// A valid header clears the reverted flag before the pass master
								// to PC command goes out.
								mReceivedEnquiry = false;
								setState(ParserState.WAITING_SHIFT_MASTER_TO_PC);
								sendPassMasterToPc();
							}
						}
						break;

					case WAITING_SHIFT_MASTER_TO_PC:
						// After EOT an enquiry is sent; its ACK then leads to the read command
						// that opens the configuration step.
						if (mExpectedPacketType == PacketType.EOT) {
							SyncDevice.logger.d(Logging.Tags.METER, "Received EOT");
							
							sendEnquiry(PacketType.ACK);
							
							SyncDevice.logger.v(Logging.Tags.METER, "Waiting for ACK");
							
						} else if (mExpectedPacketType == PacketType.ACK) {
							SyncDevice.logger.d(Logging.Tags.METER, "Received ACK");
							setState(ParserState.WAITING_METER_CONFIGURATION);
							
							sendReadCommand();
						}
						break;
						
					case WAITING_METER_CONFIGURATION:
						if (mExpectedPacketType == PacketType.ACK) {
							SyncDevice.logger.d(Logging.Tags.METER, "Received ACK");
							
							sendMeterConfigurationCommand();
							
						} else if (mExpectedPacketType == PacketType.TRANSMISSION_FRAME) {
							error = parseMeterConfiguration(mReceiveBuffer);
						
							if (error == SyncDeviceError.NONE) {
								setState(ParserState.WAITING_READING_COUNT);
								sendReadCommand();
							}
						}
						break;
						
					case WAITING_READING_COUNT:
						if (mExpectedPacketType == PacketType.ACK) {
							SyncDevice.logger.d(Logging.Tags.METER, "Received ACK");
							
							sendReadingCountCommand();
							
						} else if (mExpectedPacketType == PacketType.TRANSMISSION_FRAME) {
							error = parseReadingCount(mReceiveBuffer);
						
							if (error == SyncDeviceError.NONE) {
								// Zero readings end the sync here without any reading requests.
								if (mTotalReadings == 0) {
									SyncDevice.logger.i(Logging.Tags.METER, "No readings. Finishing sync.");
									setState(ParserState.DONE);
								} else {
									setState(ParserState.WAITING_READINGS);
									sendReadCommand();
								}
							}
						}
						break;
												
					case WAITING_READINGS:
						// Each reading takes two ACKs. The first answers the read command and
						// triggers request readings; the second answers that and triggers the
						// indexed request.
						if (mExpectedPacketType == PacketType.ACK) {
							SyncDevice.logger.d(Logging.Tags.METER, "Received ACK");
							
							if (mRequestReadingsAckReceived == false) {								
								mRequestReadingsAckReceived = true;
								
								sendRequestReadingsCommand();
							} else {
								mRequestReadingsAckReceived = false;
								
								sendRequestReadingCommand(mCurrentReadingIndex);
							}
						} else if (mExpectedPacketType == PacketType.TRANSMISSION_FRAME) {
							final GKReading reading = new GKReading();
							error = parseReading(mReceiveBuffer, reading);
							
							if (error == SyncDeviceError.NONE) {
								// When checkFinishedSync accepts the reading, the sync ends
								// without storing it or updating progress.
								if (checkFinishedSync(reading)) {
									SyncDevice.logger.i(Logging.Tags.METER, "Found all new readings. Finishing sync");
									setState(ParserState.DONE);
								} else {									
									meterReadings.add(reading);
									
									// Update progress
									mCurrentReadingIndex++;
									// After the third reading of 10, this reports 3 of 10.
									progressChanged(mCurrentReadingIndex, mTotalReadings);
									
									if (SyncDevice.logger.isLoggable(Logging.Tags.METER, 3)) {
										String bloodGlucoseString;
										
										if (mGlucoseUnits == BloodGlucoseUnits.MGDL) {
											bloodGlucoseString = ConversionUtil.internalToMgdl(reading.bg) + " mg/dL";
										} else {
											bloodGlucoseString = ConversionUtil.internalToMmol(reading.bg) + " mmol/L";
										}
										
										SyncDevice.logger.d(Logging.Tags.METER, "Reading " + mCurrentReadingIndex + 
												" of " + mTotalReadings + 
												": " + DateUtil.formatDateGMT(reading.timestampGMT) + 
												", " + bloodGlucoseString + 
												", Control " + reading.isControlled());
									}

									// After the last counted reading the sync ends; otherwise the
									// next reading starts with a fresh read command.
									if (mCurrentReadingIndex == mTotalReadings) {
										SyncDevice.logger.i(Logging.Tags.METER, "All readings downloaded. Finishing sync.");
										
										setState(ParserState.DONE);
									} else {										
										sendReadCommand();
									}
								}
							}
						}
						break;						
						
					default:
						break;
					}
					
					// findEndOfPacket returns an index, so one is added to get a byte count; a
					// packet whose last byte is at 24 removes 25 bytes.
					packetEndIndex++;
					mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, packetEndIndex);
					
					// Incompatible units end the sync in handleCommunicationError, and CHECKSUM or
					// PARSE cause no action there. Any success restores the full retry budget and
					// clears the latched expectation.
					if (error != SyncDeviceError.NONE) {
						handleCommunicationError(error);
					} else {
						// If no errors, reset retry count and expected error state packet type
						mRetryCount = ARKRAY_RETRY_COUNT;
						mErrorStateExpectedPacketType = PacketType.NONE;
					}

					// Whichever path set DONE, the power-off command goes out, complete() is
					// called and the loop ends; later bytes are ignored by the outer state check.
					if (mState == ParserState.DONE) {
						sendPowerOffCommand();
						
						complete();
						break;
					}
				}
			} else {
				SyncDevice.logger.d(Logging.Tags.METER, "Ignoring data in parse state " + mState);
			}
		}
	}

	/**
	 * Lets the base class act first, then marks DONE under the lock so bytes received later are
	 * ignored.
	 */
	@Override
	public void onSyncCancelled(final boolean powerOff)
	{
		super.onSyncCancelled(powerOff);

		synchronized (mStateLock) {
			setState(ParserState.DONE);
		}
	}

	/**
	 * Maps protocol errors onto handleCommunicationError and returns its result; once DONE, every
	 * error is ignored and reported as handled. Non-timeout errors are remembered first so a later
	 * timeout can consult them.
	 */
	@Override
	public boolean onSyncError(final MeterSyncProtocol.SyncProtocolError error)
	{
		boolean handled = false;
		
    	if (mState != ParserState.DONE) {
	        super.onSyncError(error);
	
	        if (error != MeterSyncProtocol.SyncProtocolError.TIMEOUT) {
	        	mLastNonTimeoutSyncError = error;
	        }
	        
	    	switch (error) {
	    	// An incomplete message is retried like a timeout. Because it was recorded just above,
	    	// wasPacketReceived sees it and the retry assumes a damaged packet arrived.
	    	case INCOMPLETE_MESSAGE:
				SyncDevice.logger.d(Logging.Tags.METER, "Incomplete message");
				handled = handleCommunicationError(SyncDeviceError.TIMEOUT);
				break;

            case TIMEOUT:
				SyncDevice.logger.d(Logging.Tags.METER, "Timeout");
				handled = handleCommunicationError(SyncDeviceError.TIMEOUT);
				
				// Assume the next error will not be a timeout
				mLastNonTimeoutSyncError = MeterSyncProtocol.SyncProtocolError.NONE;
				break;

			// Checksum and meter parse errors map to CHECKSUM or PARSE, which count as handled
			// with nothing sent; they stay recorded for the next timeout.
			case CORRUPT_HEADER:
				SyncDevice.logger.d(Logging.Tags.METER, "Corrupt header checksum");
				handled = handleCommunicationError(SyncDeviceError.CHECKSUM);
				break;
				
	    	case CORRUPT_DATA:
				SyncDevice.logger.d(Logging.Tags.METER, "Corrupt data checksum");
				handled = handleCommunicationError(SyncDeviceError.CHECKSUM);
				break;
				
	    	case METER_PARSE_ERROR:
				SyncDevice.logger.d(Logging.Tags.METER, "Meter parse error");
				handled = handleCommunicationError(SyncDeviceError.PARSE);
				break;
				
			// Any other error leaves handled false.
			default:
				break;
	    	}
    	} else {
			SyncDevice.logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + mState);

			handled = true;
    	}
		
		return handled;
	}

	/**
	 * The base class starts first, then startSync makes sync attempt 1 and sends the first ACK.
	 */
	@Override
	public void onSyncStart()
	{
		super.onSyncStart();
		
		startSync();
	}
}
