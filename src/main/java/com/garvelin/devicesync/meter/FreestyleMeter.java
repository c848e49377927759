/*
 * Downloads a glucose log from a meter over a microcontroller serial link using text commands,
 * then optionally sets the meter's clock. onSyncStart resets state and requests log entry 1.
 * onBytesReceived buffers bytes until a response ends in " OK" or in the tail of "CMD Fail!", then
 * parses that response according to parsingState. The first response yields serial number, units,
 * version and meter time as well as the first entry; each later response yields one reading, which
 * is checked against its checksum and stored before the next index is requested. The download
 * stops on "Log Not Found", when the index passes 400, or when checkFinishedSync accepts a
 * reading. With auto set time enabled, a time command is sent instead and its OK finishes the
 * sync. Failed responses resend the same command up to five times before parsing is abandoned.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterPortConfig;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.MicrocontrollerCommunicationParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Scanner;

import org.apache.http.util.ByteArrayBuffer;

public class FreestyleMeter extends Meter implements Meter.AutoSetMeterTimeDevice {

    private static final long BAUD_RATE = 19200;

    private static final int PORT_CONFIGURATION_FLAGS = 112;

    private static final String TOKEN_LOG_PREFIX    = "$log,";
    private static final String TOKEN_SET_TIME		= "$tim,";
    private static final String TOKEN_LINE_ENDING   = "\r\n";
    private static final char   TOKEN_UNITS_MGDL    = 'G';
    private static final char   TOKEN_UNITS_MMOL    = 'M';
    private static final String TOKEN_READING_HIGH  = "HI";
    private static final String TOKEN_READING_LOW   = "LO";
    private static final char   TOKEN_SPACE         = ' ';
    private static final String TOKEN_SECONDS_SUFFIX= ":00";
    /**
     * Text between the timestamp and the hex field whose low bit marks a control reading.
     */
    private static final String TOKEN_BEFORE_CONTROL = " 00 0x";

    /**
     * The checksum sum covers bytes up to and including the fifth CRLF of a response.
     */
    private static final int LINES_BEFORE_CHECKSUM = 5;
    private static final int FREESTYLE_TIMEOUT = 2000;
    
    private static final String LOG_NOT_FOUND_RESPONSE  = "Log Not Found";
    private static final String COMMAND_FAILED_RESPONSE  = "CMD Fail!";
    
    private static final int SLEEP_TIMEOUT = 60;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 29;
    private static final int RECEIVE_FORWARDING_TIMEOUT = 15;
    private static final int MAXIMUM_READINGS = 400;
    private static final int MAX_RETRIES = 6;

    /**
     * Decides how onBytesReceived interprets the next complete response. NONE, DONE and ERROR make
     * it drop incoming data.
     */
    private static enum ParsingState {
    	
    	/**
    	 * Initial state of the parser
    	 */
    	NONE,
    	
    	/**
    	 * The parser is waiting for the first line of the log or an error response
    	 */
    	WAITING_FIRST_READING, 
            
        /**
    	 * The parser is waiting for the next reading.
    	 */
    	WAITING_READINGS,
    	
		/**
		 * The parser is waiting for the set time command to return
		 */
		WAITING_SET_TIME,
		
		/**
		 * The parser is done parsing data
		 */
		DONE, 
		
		/**
		 * The parser encountered an error and ignores further data
		 */
		ERROR
    }
    
    /**
     * Index of the most recently requested log entry. It starts at 0, so the first request asks
     * for entry 1.
     */
    private int mLogIndex;
    private BloodGlucoseUnits mUnitType;
    private String mMeterVersion;
    private SimpleDateFormat mDateFormatGMT;
    private SimpleDateFormat mSetTimeFormatGMT;
    /**
     * Holds partial responses across onBytesReceived calls. It is cleared when a complete response
     * is taken or a retry is sent.
     */
    private ByteArrayBuffer mBuffer;    
    private ParsingState parsingState;
    private NumberFormat mLogNumberFormat;
    
    // counts the number of times we've rerequested the same message
    private int numRetries;

	/**
	 * Freestyle meter constructor
	 * @param syncHandler
	 * @param syncDeviceType
	 * @throws MeterNotSupportedException
	 * @throws TransportNotSupportedException
	 */
    public FreestyleMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, FREESTYLE_TIMEOUT, syncDeviceType);
        initializeVariables();
    }

    /**
     * Marks the state DONE before complete(), so data that arrives afterwards is ignored.
     */
    private void finishedSync() {
    	parsingState = ParsingState.DONE;
    	complete();
    }

    /**
     * Also run at the start of each sync, so a reused instance starts again from index 0 with no
     * readings and no retries.
     */
    private void initializeVariables() {
        mBuffer = new ByteArrayBuffer(50);
        parsingState = ParsingState.NONE;

        mLogIndex = 0;
        meterReadings = new LinkedList<GKReading>();
        mDateFormatGMT = new SimpleDateFormat("MMM  dd yyyy HH:mm:ss", Locale.US);
		mSetTimeFormatGMT = new SimpleDateFormat("MM,dd,yy,HH,mm", Locale.US);
		mDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
		mSetTimeFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        mLogNumberFormat = new DecimalFormat("000");
        numRetries = 0;
    }

    /**
     * The expected value is the token after the entry: characters 2 to 5 parsed as hex, so
     * "0x04A3" gives 1187. If that fails, -1 is used, which a sum of ASCII bytes cannot equal.
     */
    private boolean isChecksumCorrect(Scanner detailsScanner, byte[] data) {
        String expectedChecksumStr;
        int expectedChecksum;
        try {
            expectedChecksumStr = detailsScanner.next().substring(2,6);
            expectedChecksum = Integer.parseInt(expectedChecksumStr, 16);
        } catch (Exception e) {
            logger.e(Logging.Tags.NONE, "checksum...");
            expectedChecksumStr = "-1";
            expectedChecksum = -1;
        }

        // Adds signed byte values from the start of the response, stopping after the byte that
        // ends the fifth CRLF.
        int checksum = 0;
        int linesRead = 0;        
        for (int idx = 0; idx < data.length; idx++) {
            checksum += data[idx];
            if (idx > 0 && 
                (data[idx-1] == '\r') && 
                (data[idx]   == '\n') &&
                ++linesRead == LINES_BEFORE_CHECKSUM) break;
        }
        
        logger.d(Logging.Tags.METER,"Checksum string: " + expectedChecksumStr);
        logger.d(Logging.Tags.METER,"Computed checksum: " + Integer.toHexString(checksum));
        return checksum == expectedChecksum;
    }
    
    /**
     * Looks at the three bytes that sit five to three positions from the end; the final two bytes
     * are not examined. " OK" matches a success and "il!" matches the end of "CMD Fail!".
     */
    private boolean isCommandComplete(byte[] data) {
        int len = data.length;
        if (len < 5) return false;
        else {
            byte e1 = data[len-5];
            byte e2 = data[len-4];
            byte e3 = data[len-3];
            return 
                ((e1 == ' ' && e2 == 'O' && e3 == 'K') ||
                 (e1 == 'i' && e2 == 'l' && e3 == '!'));
        }
    }

    private Date parseDateGMT(String dateStr) throws ParseException {
    	// A space at index 3 means a three-letter month followed by two spaces; otherwise the full
    	// month name is assumed. Because applyPattern changes the shared formatter, each call sets
    	// the pattern again.
    	if (dateStr.charAt(3) == ' ') {
    		mDateFormatGMT.applyPattern("MMM  dd yyyy HH:mm:ss");
    	} else {
    		mDateFormatGMT.applyPattern("MMMM dd yyyy HH:mm:ss");
    	}

    	return mDateFormatGMT.parse(dateStr);
    }    
    
    /**
     * On success this moves the parser to WAITING_READINGS, which lets the same response go on to
     * be read as a log entry.
     */
    private boolean parseHeader(Scanner detailsScanner) {
    	try {
    		mMeterVersion = detailsScanner.next();
    		meterDateGMT = parseDateGMT(detailsScanner.next());
    	} catch (ParseException e) {
			logger.e(Logging.Tags.METER,"Scanner Exception in parseHeader: " + e.toString());
    		return false;
    	}    	
    	logger.d(Logging.Tags.METER," BG Units: " + mUnitType + 
                                           " Meter Version: " + mMeterVersion +
                                           " Meter Timestamp: " + DateUtil.formatDateGMT(meterDateGMT));
    	parsingState = ParsingState.WAITING_READINGS; 
    	return true;
    }
    
    private boolean parseUnits(String unitsString) {
        boolean returnValue = false;
		// The whole first line is kept as the serial number; its third character encodes the
		// units.
		serialNumber = unitsString;
        
        // Called before the units are known, so it runs even when the units check below fails.
        initializeMeterSync(false);

    	// 'G' selects mg/dL and 'M' selects mmol/L. Any other character, or a rejection by
    	// checkUnits, returns false, and the caller reports incompatible units.
    	char units = serialNumber.charAt(2);
		if (units == TOKEN_UNITS_MGDL) {
			mUnitType = BloodGlucoseUnits.MGDL;
		} else if (units == TOKEN_UNITS_MMOL) {
			mUnitType = BloodGlucoseUnits.MMOL;
		} else {
			return returnValue;
		}
		logger.d("Got units: " + units);
		if (!checkUnits(mUnitType)) {
			return false;
		}
    	return true;
    }
    
    /**
     * Returns false on any parse failure or checksum mismatch, and the caller then treats the
     * response as a parse error.
     */
    private boolean readLogEntry(Scanner detailsScanner, byte[] data) {
            
        // initalize our reading
        GKReading reading = new GKReading();

        // initialize meal tag; Freestyle meters don't give us meal info
        reading.meterMealTag = 0;
        reading.userMealTag = 0;
        
        // The next CRLF-delimited token is the entry line, which is split on whitespace.
        try(Scanner logEntryScanner = new Scanner(detailsScanner.next())){        
        	// initialize bg value; all meter values are in mg/dl
        	String bgString = logEntryScanner.next();
        	// LO and HI become sentinel values; numeric values are read as mg/dL and converted to
        	// the internal scale.
        	if (bgString.equals(TOKEN_READING_LOW)) {
        		reading.bg = GKReading.BG_VALUE_LO;
        	} else if (bgString.equals(TOKEN_READING_HIGH)) {
        		reading.bg = GKReading.BG_VALUE_HI;
        	} else {
        		reading.bg = ConversionUtil.mgdlToInternal(Integer.parseInt(bgString));
            }
        	
        	// initialize reading timestamp
        	String timeString = logEntryScanner.findInLine("\\w{3}. \\d{2} \\d{4} \\d{2}:\\d{2}");
        	// The matched timestamp has no seconds, so ":00" is appended to fit the parse pattern.
        	timeString += TOKEN_SECONDS_SUFFIX;
        	reading.timestampGMT = parseDateGMT(timeString);

            logEntryScanner.skip(TOKEN_BEFORE_CONTROL);

            // The field is read as hex, and an odd value marks the reading as controlled.
            if (logEntryScanner.nextInt(16) % 2 == 1) {
                reading.setControlled();
            }
            
			logger.d(Logging.Tags.METER,"Saw Reading with glucose: " + reading.bg + " Controlled: " + reading.isControlled() +
									" Time: " + DateUtil.formatDateGMT(reading.timestampGMT));
            
            
        } catch (Exception e) {
			logger.e(Logging.Tags.METER,"Reading parse error: " + e);
            return false;
        }

        // The checksum is checked only after the fields parse, and it uses the whole buffered
        // response.
        if(!isChecksumCorrect(detailsScanner, data)){
			logger.d(Logging.Tags.METER,"Checksum error");
        	return false;
        }

        // at this point our reading is valid
        parsingState = ParsingState.WAITING_READINGS;

        // check if the reading meant that we last reading in the series
        if (checkFinishedSync(reading))
        {
        	// if no auto set time, finish immediately
        	if(! this.mAutoSetTime){
        		// The reading that checkFinishedSync accepts is not stored.
        		finishedSync();
        	} else {
	        	logger.d("setting state to set time...");
	        	// prepare to receive set time
	        	parsingState = ParsingState.WAITING_SET_TIME;
	        	
	        	//set meter time
	        	setMeterTime();
        	}
        	
        	// Returning true without adding the reading is what ends the download.
        	return true;
        }

        // if we've made it this far, we can add out reading
    	meterReadings.add(reading);
        
        // Reached only for readings that are stored, after which progress reports the new count.
        logger.d(Logging.Tags.METER,"BG: " + reading.bg + " Timestamp: " + DateUtil.formatDateGMT(reading.timestampGMT));
    	// update UI
    	progressChanged(meterReadings.size(), -1);
    	
        return true;        
    }

    /**
     * The index goes up before the request is sent, and it is formatted as three digits: index 7
     * sends "$log,007" followed by CRLF.
     */
    private void requestNextReading() {
        mLogIndex++;        
        output((TOKEN_LOG_PREFIX + mLogNumberFormat.format(mLogIndex) + TOKEN_LINE_ENDING).getBytes());
    }

    /**
    *
    * @return true if we should resend the request
    */
   private boolean resetStateAndResendMessage()
   {
       // The counter counts consecutive failures and is reset only after a log entry is read
       // successfully.
       boolean shouldResendMessage = false;

       // The counter goes up before the check, so counts 1 to 5 resend and the sixth failure sets
       // ERROR.
       ++numRetries;

       // retry if we've had fewer than MAX_RETRIES errors
       if (numRetries < MAX_RETRIES) {
               logger.d(Logging.Tags.METER, "Resetting state and resending message.");
           // Discards partial bytes so the resent response is not appended to stale data.
           mBuffer.clear();
               retryCurrentReading();
               shouldResendMessage = true;
           } else {
               // In the ERROR state, later bytes and sync errors are ignored.
               logger.e(Logging.Tags.NONE, "MAX_RETRIES reached for message.");
           parsingState = ParsingState.ERROR;
       }
       return shouldResendMessage;
   }
   
   /**
    * The index is not advanced, so the same entry, or the time command, is asked for again.
    */
   private void retryCurrentReading() {
       if (parsingState == ParsingState.WAITING_SET_TIME) {
           setMeterTime();
           return;
       }
       output((TOKEN_LOG_PREFIX + mLogNumberFormat.format(mLogIndex) + TOKEN_LINE_ENDING).getBytes());
   }

	private void setMeterTime() {
		logger.d("Setting meter time");
		
		//set meter time
		setNewMeterDate(DateUtil.getNowGMT());

		// The time command is built from month, day, two-digit year, hour and minute in GMT.
		String newDateGmt = mSetTimeFormatGMT.format(mNewMeterDateGmt);
		output((TOKEN_SET_TIME + newDateGmt + TOKEN_LINE_ENDING).getBytes());
	}

    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        // Only the microcontroller transport is supported; any other transport throws.
        if (transportType != TransportType.MICROCONTROLLER) {
            throw new TransportNotSupportedException();
        }

        // Serial settings for the link: 19200 baud, together with the configuration flags and the
        // forwarding and sleep values declared above.
        MeterPortConfig portConfiguration = new MeterPortConfig(
                BAUD_RATE,
                PORT_CONFIGURATION_FLAGS,
                RECEIVE_FORWARDING_TIMEOUT,
                RECEIVE_FORWARDING_THRESHOLD,
                SLEEP_TIMEOUT);


        return new MicrocontrollerCommunicationParameters(portConfiguration);
    }
    
    public String getMeterVersion() {
    	// The version is only exposed once the state is DONE.
    	if(parsingState != ParsingState.DONE) {
    		throw new IllegalStateException("This method can only be called after a successful sync");
    	}
        return mMeterVersion;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // Sync Protocol Implementation
    ///////////////////////////////////////////////////////////////////////////

    public void onSyncStart() {
        // The state must become WAITING_FIRST_READING before the request goes out, or the reply
        // would be dropped as arriving in NONE.
        super.onSyncStart();
        initializeVariables();
        parsingState = ParsingState.WAITING_FIRST_READING;
        requestNextReading();
    }

    public void onBytesReceived(byte[] data) {           
		// Locks on the instance so that cancellation and incoming data do not interleave their
		// changes to parsingState.
		synchronized (this) {
			if (parsingState == ParsingState.NONE || parsingState == ParsingState.ERROR
					|| parsingState == ParsingState.DONE) {
				logger.d(Logging.Tags.METER,"Ignoring data in parse state " + parsingState);
				return;
			}
			super.onBytesReceived(data);
			// The whole buffered response replaces data, so the checksum later covers every byte
			// received for this command.
			mBuffer.append(data, 0, data.length);
			data = mBuffer.toByteArray();

			if (isCommandComplete(data)) {
				mBuffer.clear();
				// The response is split into lines on CRLF.
				String detailsString = new String(data);
				logger.d(Logging.Tags.METER,detailsString);
				
				try (Scanner detailsScanner = new Scanner(detailsString)) {
					detailsScanner.useDelimiter(TOKEN_LINE_ENDING);
					String firstArg = null;
					try {
						firstArg = detailsScanner.next();
						// A failure reply goes through the retry path. Only when onSyncError
						// returns false, once retries are exhausted, is a parse error reported.
						if (firstArg.equals(COMMAND_FAILED_RESPONSE)) {
							logger.d(Logging.Tags.METER,"Saw: " + COMMAND_FAILED_RESPONSE);
							if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
								error(SyncDeviceError.PARSE);
								parsingState = ParsingState.DONE;
							}
							return;
						}
						// The first response starts with the units line and the header, and it
						// also carries the first log entry.
						if (parsingState == ParsingState.WAITING_FIRST_READING)
						{
							if (!parseUnits(firstArg)){
								error(SyncDeviceError.INCOMPATIBLE_UNITS);
								parsingState = ParsingState.DONE;
								return;
							}			
							if (!parseHeader(detailsScanner)) {
								if(!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
									error(SyncDeviceError.PARSE);
									parsingState = ParsingState.DONE;
								}
								return;
							}
	                    } else if (parsingState == ParsingState.WAITING_SET_TIME) {
							// IN case of waiting for set time, just finish
							logger.d("Received OK from set time, finishing");
	                    	// Any complete response in this state, OK or otherwise, ends the sync,
	                    	// since the CMD Fail check above has already run.
	                    	finishedSync();
							return;
	                    } else {	                        
							// Skip the two tokens that precede the log entry
	                        detailsScanner.next();
	                        // For later responses, the first line together with these two tokens
	                        // precedes the log entry.
	                        detailsScanner.next();	                        
						}

					} catch (Exception e) {
						logger.d(Logging.Tags.METER,"Scanner exception in onBytesReceived: " + e.toString());
						if(!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
							error(SyncDeviceError.PARSE);
							parsingState = ParsingState.DONE;
						}
						return;
					}

					// The index limit ends the download even when the meter still returns entries.
					if (detailsScanner.hasNext(LOG_NOT_FOUND_RESPONSE)
							|| mLogIndex > MAXIMUM_READINGS) {
						logger.d(Logging.Tags.METER, "Saw: " + LOG_NOT_FOUND_RESPONSE);
						// finish now or finish in case we are setting the time
						if (!mAutoSetTime) {
							finishedSync();
						} else {
							// set up for set time
							parsingState = ParsingState.WAITING_SET_TIME;
							// The state changes before the command is sent so that its reply is
							// handled as the set-time response.
							setMeterTime();
						}
					} else {
						// we have a log entry
						if (!readLogEntry(detailsScanner, data)) {
							if (!onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR)) {
								error(SyncDeviceError.PARSE);
								parsingState = ParsingState.DONE;
							}
							return;
						}
						
						// reset error count
						numRetries = 0;
					}

					// readLogEntry may have moved the state to DONE or WAITING_SET_TIME; only
					// WAITING_READINGS asks for another entry.
					if (parsingState == ParsingState.WAITING_READINGS) {
						requestNextReading();
					}
				}
			}
		}
	}

    /**
     * Returns true when the error was handled or ignored, and false once retries run out, which
     * callers treat as a fatal parse error.
     */
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError syncError) {
    	// In terminal states errors are ignored and reported as handled, so callers do not raise a
    	// second error.
    	if(parsingState == ParsingState.NONE || parsingState == ParsingState.ERROR || parsingState == ParsingState.DONE) {
    		logger.d(Logging.Tags.METER,"Ignoring sync error in parse state " + parsingState);
    		return true;
    	}
        switch (syncError) {
        case INCOMPLETE_MESSAGE:
            logger.d(Logging.Tags.METER,"Incomplete message = " + mLogIndex);
            return resetStateAndResendMessage();
        case TIMEOUT:
            logger.d(Logging.Tags.METER,"Timeout = " + mLogIndex);
            return resetStateAndResendMessage();
        case CORRUPT_HEADER:
            logger.d(Logging.Tags.METER,"Corrupt header checksum = " + mLogIndex);
            // Checksum errors reported through this path are accepted without a resend or a retry
            // count.
            return true;
        case CORRUPT_DATA:
            logger.d(Logging.Tags.METER,"Corrupt data checksum = " + mLogIndex);
            return true;
        case METER_PARSE_ERROR:
            logger.d(Logging.Tags.METER,"Meter parse error = " + mLogIndex);
            return resetStateAndResendMessage();
        }
        // Reached only for error values not listed in the switch.
        return false;
    }

    public void onSyncCancelled(boolean byUser) {
        super.onSyncCancelled(byUser);
        // Setting DONE under the same lock as onBytesReceived makes any later data get ignored.
        synchronized (this) {
        	parsingState = ParsingState.DONE;
        }
    }
    
	@Override
	public void setAutoSetTimeFlag(boolean autoSetTime) {
		this.mAutoSetTime = autoSetTime;
	}

	@Override
	public void setNewMeterDate(Date newDate) {
		this.mNewMeterDateGmt = newDate;
	}

}
