package com.garvelin.devicesync.meter;

import android.content.Context;
import android.util.Log;

import com.garvelin.data.gkmodels.GKFood;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.gkmodels.meds.GKMedication;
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

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

public class AccuChekMeter extends Meter implements Meter.AutoSetMeterTimeDevice {

    //#region Private constants

    final static int ACCUCHEK_TIMEOUT = 2000;

    private final static long BAUD_RATE = 9600;

    private static final byte STX = 0x02;
    private static final char TAB = '\t';
    private static final char ETX = '\u0003';
    private static final char EOT = '\u0004';

    private static final int ACCU_CHEK_RETRY_COUNT = 5;

    private static final byte AVIVA_FIELD_SEPARATOR = 0x09;
    private static final byte COMPACT_PLUS_FIELD_SEPARATOR = 0x20;

    private static final String ACCU_CHEK_GET_READINGS_WITHOUT_ACKNOWLEDGE = "a%c%d%c%d";
    private static final String ACCU_CHEK_GET_READINGS_WITH_ACKNOWLEDGE = "%ca%c%d%c%d";

    private static final int ACCU_CHEK_MAX_SEND_LENGTH = 19;

    private static final byte ACCU_CHEK_GET_INSTRUMENT_NAME = 0x49;
    private static final byte ACCU_CHEK_GET_MODEL_NUMBER = 0x34;
    private static final byte ACCU_CHEK_GET_SERIAL_NUMBER = 0x33;
    private static final byte ACCU_CHEK_GET_FIELD_DATE = 0x31;
    private static final byte ACCU_CHEK_GET_FIELD_TIME = 0x32;
    private static final byte ACCU_CHEK_GET_FIELD_UNITS = 0x33;
    private static final byte ACCU_CHEK_GET_READING_COUNT = 0x60;
    private static final byte ACCU_CHEK_READ_AND_CLEAR_STATUS = 0x0b;
    private static final byte ACCU_CHEK_GET_METER_SETTING = 0x53;
    private static final byte ACCU_CHEK_SET_METER_SETTING = 0x0c;
    private static final byte ACCU_CHEK_TURN_OFF = 0x1d;
    private static final byte ACCU_CHEK_GET_METER_CONFIGURATION = 0x43;

    private static final byte ACCU_CHEK_ACKNOWLEDGE = 0x06;
    private static final byte ACCU_CHEK_NAK = 0x15;
    private static final byte ACCU_CHEK_CANCEL = 0x18;
    private static final byte ACCU_CHEK_CARRIAGE_RETURN = 0x0d;

    private static final String AVIVA_PRODUCT_NAME = "Aviva";
    private static final String AVIVA_PRODUCT_NAME_2 = "Aviva ASIC";
    private static final String PERFORMA_PRODUCT_NAME = "Performa";
    private static final String PERFORMA_PRODUCT_NAME_2 = "Performa ASIC";
    private static final String AVIVA_EXPERT_PRODUCT_NAME = "DM Aviva";
    private static final String NANO_PRODUCT_NAME = "Mini 9";
    private static final String PERFORMA_NANO_PRODUCT_NAME = "Mini 7";
    private static final String COMPACT_PLUS_PRODUCT_NAME = "GCP2-LCM";
    private static final String GO_PRODUCT_NAME = "Accu-Chek Go-S";

    private static final String MGDL = "mg/dl";
    private static final String MMOL = "mmol/l";

    private static final int PORT_CONFIGURATION_FLAGS = 0x80;
    private static final int SLEEP_TIMEOUT = 60;
    private static final int RECEIVE_FORWARDING_THRESHOLD = 13;
    private static final int AVIVA_RECEIVE_FORWARDING_TIMEOUT = 20;
    private static final int COMPACT_PLUS_RECEIVE_FORWARDING_TIMEOUT = 12;

    private static final int ACCU_CHEK_LENGTH_FIELD_SIZE = 2;
    private static final int ACCU_CHEK_CHECKSUM_FIELD_SIZE = 2;
    private static final int ACCU_CHEK_READING_DATE_FIELD_SIZE = 6;
    private static final int ACCU_CHEK_READING_TIME_FIELD_SIZE = 4;
    private static final int ACCU_CHEK_READING_VALUE_FIELD_SIZE = 4;

    private static final int ACCU_CHEK_CHECKSUM_SEED = 110;

    private static final int AVIVA_READING_FLAG_LOW = 4;
    private static final int AVIVA_READING_FLAG_HIGH = 8;
    private static final int AVIVA_READING_FLAG_CONTROL = 33840;
    private static final int AVIVA_READING_FLAG_MEAL = 786432;
    private static final int AVIVA_READING_FLAG_MEAL_BEFORE = 262144;
    private static final int AVIVA_READING_FLAG_MEAL_AFTER = 524288;
    private static final int AVIVA_READING_FLAG_CONTROL_L1 = 32;
    private static final int AVIVA_READING_FLAG_CONTROL_L2 = 16;
    private static final int AVIVA_READING_FLAG_CONTROL_NANO = 1024;
    private static final int AVIVA_READING_FLAG_CONTROL_UNSPECIFIED = 32768;

    private static final int COMPACT_PLUS_READING_FLAG_LOW = 1024;
    private static final int COMPACT_PLUS_READING_FLAG_HIGH = 2048;
    private static final int COMPACT_PLUS_READING_FLAG_CONTROL = 8192;
    private static final int COMPACT_PLUS_READING_FLAG_DATE_TIME_NOT_SET = 32768;

    private static final int[] CP_HARDWARE_FAILURE_ERROR_CODES = new int[]{0x01, 0x02, 0x03, 0x04, 0x06, 0x07, 0x08, 0x09, 0x0a, 0x0b, 0x0c, 0x0e, 0x0f, 0x10, 0x12, 0x14, 0x15, 0x16, 0x1a, 0x1c, 0x1d, 0xc9, 0xca, 0xcb, 0xcc, 0xcd, 0xce, 0xcf, 0xd0, 0xd2, 0xd3, 0xd7, 0xd8, 0xd9, 0xda, 0xdc, 0xdd, 0xde, 0xdf, 0xe0, 0xe1, 0xe6, 0xe7, 0xe8, 0xe9, 0xea};
    private static final int[] CP_TEMPERATURE_ERROR_CODES = new int[]{0x1e, 0x1f, 0x20, 0x21, 0x22};
    private static final int[] CP_STRIP_ERROR_CODES = new int[]{0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d};
    private static final int[] CP_DRUM_ERROR_CODES = new int[]{0x34, 0x35, 0x36, 0x38, 0x3b, 0x64, 0x6e, 0x6f, 0x70, 0x71, 0x72, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x81};
    private static final int[] CP_CLEAN_ERROR_CODES = new int[]{0x51, 0x52, 0x53, 0x5b, 0x5d};
    private static final int[] CP_TEST_ERROR_CODES = new int[]{0x79, 0x7a, 0x7b, 0x7c};
    private static final int[] CP_BATTERY_LOW_ERROR_CODES = new int[]{0xf0, 0xf1, 0xf2};
    //#endregion Private constants

    private final SimpleDateFormat mReadingDateFormatGMT;
    private final SimpleDateFormat mMeterDateFormatGMT;
    private final SimpleDateFormat mSetDateFormatGMT;
    private final SimpleDateFormat mSetTimeFormatGMT;

    private Context mContext;
    //#region Private fields
    private boolean mHaveEnteredTimeout;
    private byte[] mReceiveBuffer;
    private volatile AccuChekState mParseState;
    private volatile AccuChekState mSavedParseStateInError;
    private BloodGlucoseUnits mGlucoseUnits;
    private SyncStatus mSyncStatus;
    private byte[] mSendBuffer;
    private int mSendBufferLength;
    private int mSendBufferIndex;
    private boolean mIgnoreNextNAK;
    private boolean mHandshakeMode;
    private boolean mDuplicatePulled;
    private boolean mShouldPullDuplicate;
    private boolean mForceMgdlData;
    private boolean mAnyValidDataSeen;
    private boolean mAcknowledgePackets;
    private boolean mWaitingForNextReading;
    private int mRetryCount;
    private int mPowerOffAttemptCount;
    private int mTotalReadings;
    private int mTotalEntries;
    private int mReadingRequestWindowFirstIndex;
    private int mReadingRequestWindowLastIndex;
    private String mCurrentDateString;
    private String mModelNumber;
    private String mMeterVersion;
    private Date mDateToSend;
    private ErrorState mErrorState;
    private byte mFieldSeparator;

    private boolean doNotSaveReading;
    //#endregion Private fields

    //#region Constructors
    public AccuChekMeter(SyncHandler syncHandler, SyncDeviceType deviceType)
            throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, ACCUCHEK_TIMEOUT, deviceType);

        mReadingDateFormatGMT = new SimpleDateFormat("yyMMdd HHmm", Locale.US);
        mMeterDateFormatGMT = new SimpleDateFormat("yyMMdd HHmmss", Locale.US);
        mSetDateFormatGMT = new SimpleDateFormat("yyMMdd", Locale.US);
        mSetTimeFormatGMT = new SimpleDateFormat("HHmmss", Locale.US);
        mHaveEnteredTimeout = false;

        initializeVariables();
    }
    //#endregion Constructors

    //#region Private inner classes
    private enum AccuChekState {
        INVALID, WAITING_FOR_STATUS, WAITING_FOR_INSTRUMENT_NAME, WAITING_FOR_MODEL_NUMBER, WAITING_FOR_SERIAL_NUMBER, WAITING_FOR_CURRENT_DATE, WAITING_FOR_CURRENT_TIME, SETTING_CURRENT_DATE, SETTING_CURRENT_TIME, WAITING_FOR_METER_UNITS, WAITING_FOR_READING_COUNT, WAITING_FOR_NEW_READING_INDEX, WAITING_FOR_LAST_READING, WAITING_FOR_OFF_COMMAND_COMPLETION, DONE
    }

    private enum SyncStatus {
        SUCCESS, NO_METER_CONNECTED, TIMEOUT, CORRUPT_DATA_STREAM, INTERNAL_ERROR, INVALID_CHECKSUM, UNSUPPORTED_UNITS, WRONG_METER, UNITS_VETOED
    }

    //#endregion Private inner classes

    //#region MeterSDK methods
    @Override
    protected CommunicationParameters createCommunicationParameters() throws TransportNotSupportedException {
        if (transportType != TransportType.MICROCONTROLLER) {
            throw new TransportNotSupportedException();
        }

        MeterPortConfig meterPortConfig = new MeterPortConfig(AccuChekMeter.BAUD_RATE, AccuChekMeter.PORT_CONFIGURATION_FLAGS, AccuChekMeter.AVIVA_RECEIVE_FORWARDING_TIMEOUT, AccuChekMeter.RECEIVE_FORWARDING_THRESHOLD, AccuChekMeter.SLEEP_TIMEOUT);
        return new MicrocontrollerCommunicationParameters(meterPortConfig);
    }

    @Override
    public void onBytesReceived(byte[] rawBytes) {
        if (mParseState == AccuChekState.DONE) {
            SyncDevice.logger.d(Logging.Tags.METER, "Ignoring data in parse state " + mParseState);

            return;
        }

        super.onBytesReceived(rawBytes);

        ByteBuffer receivedBufferTemp = ByteBuffer.allocate(rawBytes.length).put(rawBytes);
        SyncDevice.logger.d("receivedBuffer : " + SignalUtility.byteArrayToString(receivedBufferTemp.array()));

        int bytesAdded = rawBytes.length;
        byte[] newBuffer = new byte[mReceiveBuffer.length + bytesAdded];
        System.arraycopy(mReceiveBuffer, 0, newBuffer, 0, mReceiveBuffer.length);

        System.arraycopy(rawBytes, 0, newBuffer, mReceiveBuffer.length, bytesAdded);

        mReceiveBuffer = newBuffer;

        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, Log.VERBOSE)) {
            SyncDevice.logger.v(Logging.Tags.METER, "complete buffer [" + newBuffer.length + "]: " + SignalUtility.byteArrayToString(newBuffer));
        }

        for (; ; ) //Runs again only after a partial packet was dropped or a packet was parsed with no handshake pending
        {
            synchronized (this) {
                int nakIndex = ArrayUtility.findSubArray(new byte[]{ACCU_CHEK_NAK}, mReceiveBuffer, null);
                int cancelIndex = ArrayUtility.findSubArray(new byte[]{ACCU_CHEK_CANCEL}, mReceiveBuffer, null);

                if (mErrorState == ErrorState.WAITING_FOR_CANCEL_ECHO_OR_NAK) {
                    if (nakIndex != -1 || cancelIndex != -1) {
                        if (nakIndex != -1) {
                            mIgnoreNextNAK = false;
                        }

                        mReceiveBuffer = new byte[0];
                        mErrorState = ErrorState.WAITING_FOR_READ_AND_CLEAR_STATUS;
                        saveParseStateForError();

                        mParseState = AccuChekState.WAITING_FOR_STATUS;
                        SyncDevice.logger.d(Logging.Tags.METER, "Sending read and clear status to complete cancel command.");

                        requestStatus();
                    }
                    return;
                }

                if (nakIndex != -1) {
                    mReceiveBuffer = removeByteAtIndex(mReceiveBuffer, nakIndex);

                    if (mIgnoreNextNAK) {
                        mIgnoreNextNAK = false;
                        SyncDevice.logger.d(Logging.Tags.METER, "Ignoring NAK.");
                    } else {
                        SyncDevice.logger.d(Logging.Tags.METER, "Received NAK, meter is in error mode.");
                        mErrorState = ErrorState.RECEIVED_NAK;

                        onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);

                        return;
                    }
                } else if (cancelIndex != -1) {
                    mReceiveBuffer = removeByteAtIndex(mReceiveBuffer, cancelIndex);
                    SyncDevice.logger.d(Logging.Tags.METER, "Ignoring CANCEL.");
                }

                boolean handleHandshake = true;

                //- a trailing double ACK while setting the date or time without packet acknowledgement skips the handshake
                if (writeMode() && !mAcknowledgePackets) {
                    byte[] readBuffer = mReceiveBuffer;
                    if (readBuffer.length >= 2 && readBuffer[readBuffer.length - 1] == ACCU_CHEK_ACKNOWLEDGE &&
                            readBuffer[readBuffer.length - 2] == ACCU_CHEK_ACKNOWLEDGE) {
                        handleHandshake = false;
                    }
                }

                if (mHandshakeMode && handleHandshake) {
                    processHandshake();
                }

                if ((mParseState == AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION) && (!mHandshakeMode)) {
                    mParseState = AccuChekState.DONE;
                    SyncDevice.logger.e("complete accucheck because WAITING_FOR_COMMAND_COMPLETION and !mHandShakeMode");
                    SyncDevice.logger.e("Syncstatus : " + mSyncStatus);
                    complete();
                    return;
                }

                int eopIndex = findEndOfPacket(mReceiveBuffer);
                if ((eopIndex == -1) && handleHandshake) {
                    if ((mParseState == AccuChekState.WAITING_FOR_LAST_READING) && ((meterReadings.size() > 0) || (mTotalReadings == 0))) {
                        byte[] readBuffer = mReceiveBuffer;

                        //Only handled for the Aviva Expert
                        if (readBuffer.length >= 2 && readBuffer[0] == ACCU_CHEK_ACKNOWLEDGE && readBuffer[1] == ACCU_CHEK_ACKNOWLEDGE) {
                            if (mWaitingForNextReading && syncDeviceType.equals(SyncDeviceType.ACCU_CHEK_AVIVA_EXPERT)) {
                                SyncDevice.logger.e("waiting_for_off_command_completion b/c parse state = WAITING_FOR_LAST_READING && total readings == 0 and mwaitingfornextreading");
                                mParseState = AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION;
                                sendOffCommand();
                                mSyncStatus = SyncStatus.SUCCESS;
                            }
                        }
                    }

                    if ((mParseState == AccuChekState.WAITING_FOR_LAST_READING) && (mReceiveBuffer.length > 0)) {
                        SyncDevice.logger.e("setting mWaitingForNextReading = false");
                        mWaitingForNextReading = false;
                    }
                    return;
                }

                int sopIndex = ArrayUtility.findSubArray(new byte[]{STX}, mReceiveBuffer, null);
                if (((sopIndex == -1) || (sopIndex > eopIndex)) && (!writeMode())) {
                    SyncDevice.logger.d(Logging.Tags.METER, "Removing partial packet.");
                    mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, eopIndex + 1);
                    continue;
                }

                mIgnoreNextNAK = false;

                boolean trimByOne = false;
                SyncDevice.logger.e("parseState: " + mParseState);
                switch (mParseState) {
                    case WAITING_FOR_STATUS: {
                        AccuChekState nextParseState = parseStatus(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_INSTRUMENT_NAME) {
                            requestInstrumentName();
                            trimByOne = true;
                        } else {
                            if (nextParseState == AccuChekState.INVALID) {
                                saveParseStateForError();
                            }

                            trimByOne = false;
                        }

                        mParseState = nextParseState;
                    }
                    break;
                    case WAITING_FOR_INSTRUMENT_NAME: {
                        AccuChekState nextParseState = parseInstrumentName(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_MODEL_NUMBER) {
                            requestModelNumber();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_MODEL_NUMBER: {
                        AccuChekState nextParseState = parseModelNumber(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_SERIAL_NUMBER) {
                            requestSerialNumber();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_SERIAL_NUMBER: {
                        AccuChekState nextParseState = parseSerialNumber(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_CURRENT_DATE) {
                            requestCurrentDate();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_CURRENT_DATE: {
                        AccuChekState nextParseState = parseCurrentDate(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_CURRENT_TIME) {
                            requestCurrentTime();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_CURRENT_TIME: {
                        AccuChekState nextParseState = parseCurrentTime(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_METER_UNITS) {
                            requestMeterUnits();
                        } else if (nextParseState == AccuChekState.SETTING_CURRENT_DATE) {
                            setCurrentDate();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case SETTING_CURRENT_DATE: {
                        AccuChekState nextParseState = AccuChekState.SETTING_CURRENT_TIME;
                        setCurrentTime();

                        mParseState = nextParseState;
                    }
                    break;

                    case SETTING_CURRENT_TIME: {
                        AccuChekState nextParseState = AccuChekState.WAITING_FOR_METER_UNITS;
                        requestMeterUnits();

                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_METER_UNITS: {
                        AccuChekState nextParseState = parseMeterUnits(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_READING_COUNT) {
                            requestReadingCount();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_READING_COUNT: {
                        AccuChekState nextParseState = parseReadingCount(mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_NEW_READING_INDEX) {
                            mParseState = AccuChekState.WAITING_FOR_LAST_READING;
                            requestReadings(1, mTotalReadings);
                            trimByOne = false;
                        } else {
                            if (nextParseState == AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION) {
                                mParseState = nextParseState;
                                trimByOne = false;
                            } else {
                                if (nextParseState == AccuChekState.INVALID) {
                                    saveParseStateForError();
                                }

                                mParseState = nextParseState;
                                trimByOne = false;
                            }
                        }
                    }
                    break;

                    case WAITING_FOR_NEW_READING_INDEX: {
                        AccuChekState nextParseState = parseEntry(this.mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_NEW_READING_INDEX) {
                            int newReadingIndex = mReadingRequestWindowFirstIndex + 1;
                            requestReadings(newReadingIndex, newReadingIndex);
                        } else if (nextParseState == AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION) {
                            sendOffCommand();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case WAITING_FOR_LAST_READING: {
                        AccuChekState nextParseState = parseEntry(this.mReceiveBuffer);
                        if (nextParseState == AccuChekState.WAITING_FOR_LAST_READING) {
                            mReadingRequestWindowFirstIndex++;
                            sendAcknowledgeWithoutHandshake();
                            mWaitingForNextReading = true;
                            SyncDevice.logger.e("setting mWaitingForNextReading = true");
                        } else if (nextParseState == AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION) {
                            sendOffCommand();
                        } else if (nextParseState == AccuChekState.INVALID) {
                            saveParseStateForError();
                        }

                        trimByOne = false;
                        mParseState = nextParseState;
                    }
                    break;

                    case INVALID:
                    case DONE:
                        trimByOne = false;
                        break;

                    default:
                        SyncDevice.logger.e(Logging.Tags.METER, "Parser in invalid state " + mParseState);

                        mParseState = AccuChekState.INVALID;
                        trimByOne = false;
                        break;
                }

                eopIndex = eopIndex + 1;

                if ((mReceiveBuffer.length > eopIndex) && (mReceiveBuffer[eopIndex] == ACCU_CHEK_ACKNOWLEDGE)) {
                    eopIndex = eopIndex + 1;
                }

                mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, eopIndex);

                if (mParseState != AccuChekState.INVALID) {
                    if (!trimByOne || (trimByOne && mParseState == AccuChekState.WAITING_FOR_INSTRUMENT_NAME)) {
                        mRetryCount = ACCU_CHEK_RETRY_COUNT;
                    }

                    if (mParseState == AccuChekState.DONE) {
                        SyncDevice.logger.e(Logging.Tags.METER, "Unexpected DONE parse state");
                    }

                    if (!mHandshakeMode) {
                        continue;
                    }
                } else {
                    switch (mSyncStatus) {
                        case NO_METER_CONNECTED:
                        case WRONG_METER:
                            mParseState = AccuChekState.DONE;
                            error(SyncDeviceError.INCOMPATIBLE_DEVICE);
                            break;

                        case UNITS_VETOED:
                        case UNSUPPORTED_UNITS:
                            mParseState = AccuChekState.DONE;
                            error(SyncDeviceError.INCOMPATIBLE_UNITS);
                            break;

                        case INTERNAL_ERROR:
                            if (mRetryCount > 0) {
                                restoreParseStateFromError();

                                onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                            } else {
                                mParseState = AccuChekState.DONE;
                                error(SyncDeviceError.BAD_STATE);
                            }
                            break;

                        case TIMEOUT:
                            if (mRetryCount > 0) {
                                restoreParseStateFromError();
                                onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                            } else {
                                mParseState = AccuChekState.DONE;
                                error(SyncDeviceError.TIMEOUT);
                            }

                            break;

                        case CORRUPT_DATA_STREAM:
                            if (mRetryCount > 0) {
                                restoreParseStateFromError();
                                onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                            } else {
                                mParseState = AccuChekState.DONE;
                                error(SyncDeviceError.PARSE);
                            }
                            break;

                        case INVALID_CHECKSUM:
                            if (mRetryCount > 0) {
                                restoreParseStateFromError();
                                onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
                            } else {
                                mParseState = AccuChekState.DONE;
                                error(SyncDeviceError.CHECKSUM);
                            }
                            break;

                        default:
                            break;
                    }
                }
                return;
            }   //End synchronization block
        }   //End infinite loop

    }

    @Override
    public void onSyncCancelled(boolean deviceDisconnectedAfterCancel) {
        synchronized (this) {
            mParseState = AccuChekState.DONE;

            if (deviceDisconnectedAfterCancel) {
                sendCancelCommand();
            }
        }

        super.onSyncCancelled(deviceDisconnectedAfterCancel);
    }

    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError protocolError) {
        boolean result = false;
        if (mParseState == AccuChekState.DONE) {
            if (protocolError == MeterSyncProtocol.SyncProtocolError.TIMEOUT) {
                result = false;
                return result;
            } else {
                SyncDevice.logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + mParseState);
                result = true;
                return result;
            }
        }

        super.onSyncError(protocolError);
        switch (protocolError) {
            case CORRUPT_HEADER:
                result = true;
                SyncDevice.logger.d(Logging.Tags.METER, "Corrupt header checksum");
                break;

            case CORRUPT_DATA:
                result = true;
                SyncDevice.logger.d(Logging.Tags.METER, "Corrupt data checksum");
                break;

            case INCOMPLETE_MESSAGE:
                result = true;
                SyncDevice.logger.d(Logging.Tags.METER, "Incomplete message");
                handleCommunicationError();
                break;

            case METER_PARSE_ERROR:
                result = true;
                SyncDevice.logger.d(Logging.Tags.METER, "Meter parse error");
                handleCommunicationError();
                break;

            case TIMEOUT:
                result = true;
                SyncDevice.logger.e(Logging.Tags.METER, "Timeout");
                mHaveEnteredTimeout = true;
                handleCommunicationError();
                break;

            default:
                break;
        }

        return result;
    }

    @Override
    public void onSyncStart() {
        super.onSyncStart();
        mGlucoseUnits = BloodGlucoseUnits.NOT_SET;
        mParseState = AccuChekState.WAITING_FOR_STATUS;
        mSavedParseStateInError = AccuChekState.INVALID;
        mErrorState = ErrorState.NONE;
        mIgnoreNextNAK = false;
        mRetryCount = ACCU_CHEK_RETRY_COUNT;

        requestStatus();
    }

    @Override
    protected void syncComplete() {
        super.syncComplete();
    }
    //#endregion MeterSDK methods

    //#region Misc methods
    private void initializeVariables() {
        mReceiveBuffer = new byte[0];
        this.mParseState = AccuChekState.INVALID;

        mReadingDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        mMeterDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
        mSetDateFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);
        mSetTimeFormatGMT.setTimeZone(DateUtil.TIME_ZONE_GMT);

        meterReadings = new LinkedList<GKReading>();
        meterFoods = new LinkedList<GKFood>();
        meterMedications = new LinkedList<GKMedication>();

        this.mAnyValidDataSeen = false;
        this.mSyncStatus = SyncStatus.CORRUPT_DATA_STREAM;
        this.mTotalReadings = 0;
        this.mHandshakeMode = false;
        this.mErrorState = ErrorState.NONE;
        this.mDuplicatePulled = false;
        this.mShouldPullDuplicate = false;
        this.mCurrentDateString = "";
        this.mModelNumber = "";
        this.mAcknowledgePackets = true;
        this.mFieldSeparator = 0;
        this.mForceMgdlData = false;
        this.mSendBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        this.mReadingRequestWindowFirstIndex = -1;
        this.mReadingRequestWindowLastIndex = -1;
    }

    private byte[] removeByteAtIndex(byte[] originalBuffer, int removeIndex) {
        byte[] newBuffer = originalBuffer;

        if (originalBuffer.length != 0 && originalBuffer.length > removeIndex && removeIndex >= 0) {
            if (originalBuffer.length == 1) {
                newBuffer = new byte[0];
            } else {
                newBuffer = new byte[originalBuffer.length - 1];

                System.arraycopy(originalBuffer, 0, newBuffer, 0, removeIndex);
                System.arraycopy(originalBuffer, removeIndex + 1, newBuffer, removeIndex, (originalBuffer.length - removeIndex) - 1);
            }
        }

        return newBuffer;
    }

    private void handleCommunicationError() {
        mReceiveBuffer = new byte[0];
        if (mRetryCount <= 0) {
            SyncDevice.logger.d(Logging.Tags.METER, "Retrying failed. Ending sync.");
            mParseState = AccuChekState.DONE;
            if (mAnyValidDataSeen) {
                mSyncStatus = SyncStatus.TIMEOUT;
            } else {
                mSyncStatus = SyncStatus.NO_METER_CONNECTED;
            }

            error(SyncDeviceError.TIMEOUT);
            return;
        }

        mRetryCount--;
        SyncDevice.logger.w(Logging.Tags.METER, "Handling communication error. Retries left = " + mRetryCount);

        if (mErrorState == ErrorState.NONE && this.mHandshakeMode) {
            mIgnoreNextNAK = true;
            mErrorState = ErrorState.WAITING_FOR_CANCEL_ECHO_OR_NAK;

            SyncDevice.logger.d(Logging.Tags.METER, "Canceling command sequence and starting over");
            sendCancelCommand();
        } else if (mErrorState == ErrorState.RECEIVED_NAK) {
            mErrorState = ErrorState.WAITING_FOR_READ_AND_CLEAR_STATUS;
            saveParseStateForError();

            mParseState = AccuChekState.WAITING_FOR_STATUS;
            SyncDevice.logger.d(Logging.Tags.METER, "Sending read and clear status in response to NAK");

            requestStatus();
        } else {
            mIgnoreNextNAK = true;
            mErrorState = ErrorState.WAITING_FOR_CANCEL_ECHO_OR_NAK;

            SyncDevice.logger.d(Logging.Tags.METER, "Canceling command sequence and starting over");
            sendCancelCommand();
        }
    }

    private void restoreParseStateFromError() {
        if (mSavedParseStateInError != AccuChekState.INVALID) {
            mParseState = mSavedParseStateInError;
            mSavedParseStateInError = AccuChekState.INVALID;
        } else {
            SyncDevice.logger.w(Logging.Tags.METER, "Error restoring parse state: saved parse state is INVALID.");
        }
    }

    private void saveParseStateForError() {
        if (mSavedParseStateInError == AccuChekState.INVALID) {
            mSavedParseStateInError = mParseState;
        } else if (mParseState != AccuChekState.WAITING_FOR_STATUS) {
            SyncDevice.logger.w(Logging.Tags.METER, "Trying to save parse state " + mParseState + ", but saved parse state already " + mSavedParseStateInError);
        }
    }

    private void sendOffCommand() {
        SyncDevice.logger.e(Logging.Tags.METER, "Sending off command");

        byte[] commandBuffer = new byte[3];
        commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;
        commandBuffer[1] = ACCU_CHEK_TURN_OFF;
        commandBuffer[2] = ACCU_CHEK_CARRIAGE_RETURN;

        mSendBufferLength = 3;
        mSendBufferIndex = 0;
        mHandshakeMode = true;
        mDuplicatePulled = false;

        sendCommand(commandBuffer);
    }

    private void sendCancelCommand() {
        SyncDevice.logger.d(Logging.Tags.METER, "Sending cancel command");
        sendCommand(ACCU_CHEK_CANCEL);
    }
    //#endregion Misc methods

    //#region Handshaking
    private void processHandshake() {
        boolean duplicatePulled = false;
        while (true) {
            byte[] compBuffer = mReceiveBuffer;
            if ((compBuffer.length == 0) || (compBuffer.length <= mSendBufferIndex)) {
                return;
            }
            SyncDevice.logger.d("writeMode: " + writeMode());
            if (compBuffer.length > 1 && (compBuffer[0] == ACCU_CHEK_TURN_OFF || compBuffer[1] == ACCU_CHEK_TURN_OFF) && mParseState.equals(AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION)) {
                mHandshakeMode = false;
                return;
            }
            if (!duplicatePulled && !(writeMode() && mSendBufferIndex >= 5 && mAcknowledgePackets) && (mShouldPullDuplicate || mParseState.ordinal() <= AccuChekState.WAITING_FOR_MODEL_NUMBER.ordinal()) && mSendBufferIndex != 0 && (!mDuplicatePulled || compBuffer[mSendBufferIndex] == ACCU_CHEK_ACKNOWLEDGE) && compBuffer[mSendBufferIndex] == mSendBuffer[mSendBufferIndex - 1]) {
                SyncDevice.logger.d(Logging.Tags.METER, "Pulling out duplicate " + Integer.toHexString(((int) compBuffer[mSendBufferIndex]) & 0xff));
                mReceiveBuffer = removeByteAtIndex(mReceiveBuffer, mSendBufferIndex);
                if (compBuffer[mSendBufferIndex] != ACCU_CHEK_ACKNOWLEDGE) {
                    mDuplicatePulled = true;
                }

                if (mParseState.ordinal() <= AccuChekState.WAITING_FOR_MODEL_NUMBER.ordinal()) {
                    mShouldPullDuplicate = true;
                }

                duplicatePulled = true;
            } else {
                byte compMsg = compBuffer[mSendBufferIndex];
                if (compMsg == mSendBuffer[mSendBufferIndex]) {
                    break;
                } else if (compMsg == ACCU_CHEK_ACKNOWLEDGE) {
                    mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, 1);
                } else {
                    if (mRetryCount <= 0) {
                        // out of retries: drop the unexpected byte and move on to the next one to send
                        mReceiveBuffer = ArrayUtility.trimBufferHead(mReceiveBuffer, 1);
                        if (mReceiveBuffer.length == 0) {
                            return;
                        }
                        break;
                    } else {
                        if (compBuffer.length == 0) {
                            SyncDevice.logger.d(Logging.Tags.METER, "Retrying due to unrecognized characters received.");
                        } else if (mReceiveBuffer.length < mSendBufferIndex) {
                            SyncDevice.logger.d(Logging.Tags.METER, "Retrying due to buffer length " + mReceiveBuffer.length + " being less than index " + mSendBufferIndex);
                        } else {
                            SyncDevice.logger.d(Logging.Tags.METER, "Retrying: Expected " + Integer.toHexString(((int) mSendBuffer[mSendBufferIndex]) & 0xff) + " got " + Integer.toHexString(((int) compBuffer[mSendBufferIndex]) & 0xff));
                        }

                        onSyncError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);

                        return;
                    }
                }
            }
        }

        if (mSendBufferIndex >= mSendBufferLength) {
            SyncDevice.logger.d(Logging.Tags.METER, "AuSendBufferIndex >= AuSendBufferLength");
        }

        this.mSendBufferIndex++;
        this.mDuplicatePulled = false;

        if (this.mSendBufferIndex == this.mSendBufferLength) {
            mHandshakeMode = false;
            if (this.mSendBufferLength == 1 && this.mSendBuffer[0] == ACCU_CHEK_ACKNOWLEDGE) {
                SyncDevice.logger.d(Logging.Tags.METER, "Doing nothing");
            } else if (!writeMode()) {
                sendCommand(ACCU_CHEK_CARRIAGE_RETURN);
            }
        } else {
            sendCommand(this.mSendBuffer[this.mSendBufferIndex]);
        }

    }
    //#endregion Handshaking

    //#region Commands
    private void requestInstrumentName() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_INSTRUMENT_NAME;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;
            commandBuffer[1] = ACCU_CHEK_GET_INSTRUMENT_NAME;
            finalIndex = 2;
        } else {
            finalIndex = 1;
        }
        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestModelNumber() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_METER_CONFIGURATION;

        commandBuffer[1] = mFieldSeparator;
        commandBuffer[2] = ACCU_CHEK_GET_MODEL_NUMBER;
        finalIndex = 3;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;

            commandBuffer[1] = ACCU_CHEK_GET_METER_CONFIGURATION;
            commandBuffer[2] = mFieldSeparator;
            commandBuffer[3] = ACCU_CHEK_GET_MODEL_NUMBER;
            finalIndex = 4;
        }

        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestSerialNumber() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_METER_CONFIGURATION;
        commandBuffer[1] = mFieldSeparator;
        commandBuffer[2] = ACCU_CHEK_GET_SERIAL_NUMBER;
        finalIndex = 3;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;

            commandBuffer[1] = ACCU_CHEK_GET_METER_CONFIGURATION;
            commandBuffer[2] = mFieldSeparator;
            commandBuffer[3] = ACCU_CHEK_GET_SERIAL_NUMBER;
            finalIndex = 4;
        }

        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestCurrentDate() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_METER_SETTING;
        commandBuffer[1] = mFieldSeparator;
        commandBuffer[2] = ACCU_CHEK_GET_FIELD_DATE;
        finalIndex = 3;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;

            commandBuffer[1] = ACCU_CHEK_GET_METER_SETTING;
            commandBuffer[2] = mFieldSeparator;
            commandBuffer[3] = ACCU_CHEK_GET_FIELD_DATE;
            finalIndex = 4;
        }

        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestCurrentTime() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_METER_SETTING;
        commandBuffer[1] = mFieldSeparator;
        commandBuffer[2] = ACCU_CHEK_GET_FIELD_TIME;
        finalIndex = 3;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;
            commandBuffer[1] = ACCU_CHEK_GET_METER_SETTING;
            commandBuffer[2] = mFieldSeparator;
            commandBuffer[3] = ACCU_CHEK_GET_FIELD_TIME;
            finalIndex = 4;
        }

        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestMeterUnits() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_METER_SETTING;
        commandBuffer[1] = mFieldSeparator;
        commandBuffer[2] = ACCU_CHEK_GET_FIELD_UNITS;
        finalIndex = 3;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;
            commandBuffer[1] = ACCU_CHEK_GET_METER_SETTING;
            commandBuffer[2] = mFieldSeparator;
            commandBuffer[3] = ACCU_CHEK_GET_FIELD_UNITS;
            finalIndex = 4;
        }

        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestReadingCount() {
        byte[] commandBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int finalIndex;

        commandBuffer[0] = ACCU_CHEK_GET_READING_COUNT;
        finalIndex = 1;

        if (mAcknowledgePackets) {
            commandBuffer[0] = ACCU_CHEK_ACKNOWLEDGE;
            commandBuffer[1] = ACCU_CHEK_GET_READING_COUNT;
            finalIndex = 2;
        }

        sendCommandString(commandBuffer, finalIndex);
    }

    private void requestReadings(int firstIndex, int lastIndex) {
        SyncDevice.logger.d(Logging.Tags.METER, "Requesting readings from index " + firstIndex + " to " + lastIndex);

        String commandString;
        if (mAcknowledgePackets) {
            commandString = String.format(Locale.US, ACCU_CHEK_GET_READINGS_WITH_ACKNOWLEDGE, ACCU_CHEK_ACKNOWLEDGE, mFieldSeparator, firstIndex, mFieldSeparator, lastIndex);
        } else {
            commandString = String.format(Locale.US, ACCU_CHEK_GET_READINGS_WITHOUT_ACKNOWLEDGE, mFieldSeparator, firstIndex, mFieldSeparator, lastIndex);
        }

        mReadingRequestWindowFirstIndex = firstIndex;
        mReadingRequestWindowLastIndex = lastIndex;

        byte[] commandBuffer = commandString.getBytes();

        sendCommandString(commandBuffer, commandBuffer.length);
    }

    private void requestStatus() {
        sendCommandString(ACCU_CHEK_READ_AND_CLEAR_STATUS);
    }

    private void sendCommandString(byte command) {
        sendCommandString(new byte[]{command}, 1);
    }

    private void sendCommandString(byte[] buffer, int length) {
        if (length > ACCU_CHEK_MAX_SEND_LENGTH) {
            SyncDevice.logger.e(Logging.Tags.METER, "Length > ACCU_CHEK_MAX_SEND_LENGTH");
        }

        for (int i = 0; i < length; i++) {
            mSendBuffer[i] = buffer[i];
        }

        mSendBufferLength = length;
        mSendBufferIndex = 0;
        mHandshakeMode = true;
        mDuplicatePulled = false;

        sendCommand(mSendBuffer[mSendBufferIndex]);
    }

    private void sendCommand(byte command) {
        sendCommand(new byte[]{command});
    }

    private void sendCommand(byte[] command) {
        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, Log.VERBOSE)) {
            SyncDevice.logger.d(Logging.Tags.METER, "out [" + command.length + "]: " + SignalUtility.byteArrayToString(command));
        }

        output(command);
    }

    private void sendAcknowledgeWithoutHandshake() {
        sendCommand(ACCU_CHEK_ACKNOWLEDGE);
    }

    private boolean writeMode() {
        return mParseState == AccuChekState.SETTING_CURRENT_DATE || mParseState == AccuChekState.SETTING_CURRENT_TIME;
    }

    private void setCurrentDate() {
        byte[] tempBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int readIndex = 0;
        if (mAcknowledgePackets) {
            tempBuffer[readIndex++] = ACCU_CHEK_ACKNOWLEDGE;
        }
        tempBuffer[readIndex++] = ACCU_CHEK_SET_METER_SETTING;
        tempBuffer[readIndex++] = mFieldSeparator;
        tempBuffer[readIndex++] = ACCU_CHEK_GET_FIELD_DATE;
        if (mAcknowledgePackets) {
            tempBuffer[readIndex++] = ACCU_CHEK_CARRIAGE_RETURN;
        } else {
            tempBuffer[readIndex++] = mFieldSeparator;
        }

        byte[] commandBuffer = sliceByteArray(tempBuffer, readIndex);
        mDateToSend = DateUtil.getNowGMT();
        setNewMeterDate(mDateToSend);
        byte[] setDateBuffer = constructDateSetCommandFromDate(mDateToSend);

        int datePayloadIndex = commandBuffer.length + setDateBuffer.length;
        if (!mAcknowledgePackets) {
            datePayloadIndex += 1;
        }
        ByteBuffer payloadBuffer = ByteBuffer.allocate(datePayloadIndex).put(commandBuffer).put(setDateBuffer);
        //- if we aren't acknowledging packets, we have to append on a carriage return
        if (!mAcknowledgePackets) {
            payloadBuffer.put(ACCU_CHEK_CARRIAGE_RETURN);
        }

        sendCommandString(payloadBuffer.array(), payloadBuffer.array().length);
    }

    private byte[] sliceByteArray(byte[] fromArray, int index) {
        byte toArray[] = new byte[index];
        for (int i = 0; i < index; i++) {
            toArray[i] = fromArray[i];
        }
        return toArray;
    }

    private byte[] constructDateSetCommandFromDate(Date date) {
        String dateStr = mSetDateFormatGMT.format(date);
        SyncDevice.logger.d("dateStr in constructDateSetCommandFromDate: " + dateStr);
        byte[] dataBuffer = stringToHexBytes(dateStr);

        if (mAcknowledgePackets) { //Construct the the payload to send to meter with proper format

            ByteBuffer payload = ByteBuffer.allocate(20);
            payload.put(STX);

            String lengthStr = "08";
            byte[] lengthBytes = stringToHexBytes(lengthStr);
            SyncDevice.logger.d("length bytes: " + SignalUtility.byteArrayToString(lengthBytes));
            payload.put(lengthBytes[0]);
            payload.put(lengthBytes[1]);

            ByteBuffer dataPayload = ByteBuffer.allocate(8);
            dataPayload.put((byte) TAB);
            dataPayload.put(dataBuffer);
            dataPayload.put((byte) TAB);

            payload.put(getBytesFromBuffer(dataPayload));
            int checkSum = computeChecksum(dataPayload.array());
            SyncDevice.logger.d("checksum int: " + checkSum);
            String checkSumStr = String.format("%2s", Integer.toHexString(checkSum)).replace(' ', '0');
            byte[] checksumArray = stringToHexBytes(checkSumStr);
            SyncDevice.logger.d("checksum array: " + SignalUtility.byteArrayToString(checksumArray));
            payload.put(checksumArray[0]);
            payload.put(checksumArray[1]);

            payload.put((byte) EOT);

            byte[] payloadBuffer = getBytesFromBuffer(payload);
            SyncDevice.logger.d("constructDateSetCommandFromDate : \n" + " length: " + payloadBuffer.length);
            SyncDevice.logger.d(SignalUtility.byteArrayToString(payloadBuffer));
            return payloadBuffer;

        } else {
            return dataBuffer;
        }
    }

    private void setCurrentTime() {
        byte[] tempBuffer = new byte[ACCU_CHEK_MAX_SEND_LENGTH];
        int readIndex = 0;
        if (mAcknowledgePackets) {
            tempBuffer[readIndex++] = ACCU_CHEK_ACKNOWLEDGE;
        }
        tempBuffer[readIndex++] = ACCU_CHEK_SET_METER_SETTING;
        tempBuffer[readIndex++] = mFieldSeparator;
        tempBuffer[readIndex++] = ACCU_CHEK_GET_FIELD_TIME;
        if (mAcknowledgePackets) {
            tempBuffer[readIndex++] = ACCU_CHEK_CARRIAGE_RETURN;
        } else {
            tempBuffer[readIndex++] = mFieldSeparator;
        }

        byte[] commandBuffer = sliceByteArray(tempBuffer, readIndex);

        if (mDateToSend == null) {
            mDateToSend = new Date();
        }

        byte[] setTimeBuffer = constructTimeSetCommandFromDate(mDateToSend);
        int setTimePayloadIndex = commandBuffer.length + setTimeBuffer.length;
        if (!mAcknowledgePackets) {
            setTimePayloadIndex += 1; //add one to account for carriage return
        }
        ByteBuffer payloadBuffer = ByteBuffer.allocate(setTimePayloadIndex).put(commandBuffer).put(setTimeBuffer);
        if (!mAcknowledgePackets) {
            payloadBuffer.put(ACCU_CHEK_CARRIAGE_RETURN);
        }

        sendCommandString(payloadBuffer.array(), payloadBuffer.array().length);
    }

    private byte[] constructTimeSetCommandFromDate(Date date) {
        String timeStr = mSetTimeFormatGMT.format(date);
        SyncDevice.logger.d("timeStr in constructTimeSetCommandFromDate: " + timeStr);
        byte[] dataBuffer = stringToHexBytes(timeStr);

        if (mAcknowledgePackets) { //Construct the the payload to send to meter with proper format
            ByteBuffer payload = ByteBuffer.allocate(20);
            payload.put(STX);

            String lengthStr = "08";
            byte[] lengthBytes = stringToHexBytes(lengthStr);
            SyncDevice.logger.d("length bytes: " + SignalUtility.byteArrayToString(lengthBytes));
            payload.put(lengthBytes[0]);
            payload.put(lengthBytes[1]);

            ByteBuffer dataPayload = ByteBuffer.allocate(8); //format is TAB + time(HHmmss) + TAB = 8 bytes
            dataPayload.put((byte) TAB);
            dataPayload.put(dataBuffer);
            dataPayload.put((byte) TAB);

            payload.put(getBytesFromBuffer(dataPayload));

            int checkSum = computeChecksum(dataPayload.array());
            SyncDevice.logger.d("checksum int: " + checkSum);
            String checkSumStr = String.format("%2s", Integer.toHexString(checkSum)).replace(' ', '0');
            byte[] checksumArray = stringToHexBytes(checkSumStr);
            SyncDevice.logger.d("checksum array: " + SignalUtility.byteArrayToString(checksumArray));
            payload.put(checksumArray[0]);
            payload.put(checksumArray[1]);

            payload.put((byte) EOT);

            byte[] payloadBuffer = getBytesFromBuffer(payload);
            SyncDevice.logger.d("constructTimeSetCommandFromDate : \n" + " length: " + payloadBuffer.length);
            SyncDevice.logger.d(SignalUtility.byteArrayToString(payloadBuffer));
            return payloadBuffer;
        } else {
            return dataBuffer;
        }
    }

    private byte[] getBytesFromBuffer(ByteBuffer buffer) {
        int dataLength = buffer.position();
        byte[] dataArray = new byte[dataLength];
        for (int i = 0; i < dataLength; i++) {
            dataArray[i] = buffer.get(i);
        }
        return dataArray;
    }
    //#endregion Commands

    //#region Parsing
    private PacketParseStatus parsePacket(byte[] dataBuffer, PacketInformation packetInformation) {
        PacketDataInformation packetDataInformation = new PacketDataInformation();
        if (!parseStartByteAndLength(dataBuffer, packetDataInformation)) {
            return PacketParseStatus.NOT_ENOUGH_DATA;
        }

        if (!parseAndValidateChecksum(dataBuffer, packetDataInformation)) {
            return PacketParseStatus.CHECKSUM_ERROR;
        }

        if (dataBuffer.length < packetDataInformation.startIndex + packetDataInformation.length) {
            SyncDevice.logger.e(Logging.Tags.METER, "Invalid packet length. Expecting " + (packetDataInformation.startIndex + packetDataInformation.length) + " bytes, got " + dataBuffer.length);
            return PacketParseStatus.INVALID_DATA_LENGTH;
        }

        byte[] packetDataBuffer = parsePacketData(dataBuffer, packetDataInformation);

        String responseString = new String(packetDataBuffer);
        if (responseString.charAt(0) == TAB) {
            packetInformation.tabDelimited = true;

            if (responseString.charAt(responseString.length() - 1) == TAB) {
                responseString = responseString.substring(1, responseString.length() - 1);
            } else {
                responseString = responseString.substring(1);
            }
        } else {
            packetInformation.tabDelimited = false;
        }

        packetInformation.dataStartIndex = packetDataInformation.startIndex;
        packetInformation.dataLength = packetDataInformation.length;
        packetInformation.bodyString = responseString;

        return PacketParseStatus.SUCCESS;
    }

    private boolean parseStartByteAndLength(byte[] dataBuffer, PacketDataInformation packetDataInformation) {
        int textIndex = ArrayUtility.findSubArray(new byte[]{STX}, dataBuffer, null);

        if (textIndex == -1) {
            SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan Start of Text character.");
            return false;
        }

        if (dataBuffer.length <= textIndex + ACCU_CHEK_LENGTH_FIELD_SIZE) {
            SyncDevice.logger.d(Logging.Tags.METER, "Packet is not long enough to hold length.");
            return false;
        }

        String text = new String(dataBuffer);
        String lengthString = text.substring(textIndex + 1, (textIndex + 1) + ACCU_CHEK_LENGTH_FIELD_SIZE);

        try {
            packetDataInformation.length = Integer.parseInt(lengthString, 16);
        } catch (NumberFormatException e) {
            SyncDevice.logger.e(Logging.Tags.METER, "Unable to scan packet length.", e);
            return false;
        }

        packetDataInformation.startIndex = textIndex + 1 + ACCU_CHEK_LENGTH_FIELD_SIZE;

        return true;
    }

    private boolean parseAndValidateChecksum(byte[] dataBuffer, PacketDataInformation packetDataInformation) {
        int dataStartIndex = packetDataInformation.startIndex;
        int dataLength = packetDataInformation.length;
        int checksumStartIndex = dataStartIndex + dataLength;
        int checksumEndIndex = checksumStartIndex + ACCU_CHEK_CHECKSUM_FIELD_SIZE;

        if (dataBuffer.length <= checksumEndIndex) {
            SyncDevice.logger.w(Logging.Tags.METER, "Packet is not long enough for checksum field!");
            return false;
        }

        String dataBufferString = new String(dataBuffer);
        String data = dataBufferString.substring(dataStartIndex, dataStartIndex + dataLength);

        String checksumString = dataBufferString.substring(checksumStartIndex, checksumEndIndex);
        int checksum = 0;

        try {
            checksum = Integer.parseInt(checksumString, 16);
        } catch (NumberFormatException e) {
            SyncDevice.logger.e(Logging.Tags.METER, "Error scanning checksum [" + checksumString + "].", e);
            return false;
        }

        int computedChecksum = computeChecksum(data.getBytes());

        if (checksum != computedChecksum) {
            SyncDevice.logger.e(Logging.Tags.METER, "Checksum failed: " + "Reported checksum " + Integer.toHexString(checksum & 0xff) + ", computed " + Integer.toHexString(computedChecksum & 0xff));
            mSyncStatus = SyncStatus.INVALID_CHECKSUM;
            return false;
        } else {
            return true;
        }
    }

    private int computeChecksum(byte[] dataBuffer) {
        int checksum = ACCU_CHEK_CHECKSUM_SEED;

        for (byte b : dataBuffer) {
            checksum ^= b;
        }
        return checksum;
    }

    private byte[] parsePacketData(byte[] dataBuffer, PacketDataInformation packetDataInformation) {
        int dataLength = packetDataInformation.length;
        byte[] packetDataBuffer;

        if (dataBuffer.length < packetDataInformation.startIndex + dataLength) {
            SyncDevice.logger.e(Logging.Tags.METER, "Receive buffer too short to contain packet data.");
            dataLength = (dataBuffer.length - packetDataInformation.startIndex);
        }

        packetDataBuffer = new byte[dataLength];
        System.arraycopy(dataBuffer, packetDataInformation.startIndex, packetDataBuffer, 0, dataLength);

        return packetDataBuffer;
    }

    private int findEndOfPacket(byte[] buffer) {
        int endIndex = ArrayUtility.findSubArray(new byte[]{ETX}, buffer, null);

        if (endIndex == -1) {
            endIndex = ArrayUtility.findSubArray(new byte[]{EOT}, buffer, null);
        }

        return endIndex;
    }

    private String getStatusDescription(String rawStatus) {
        int statusCode = 0;

        SyncDevice.logger.i(Logging.Tags.METER, "Raw status value = " + rawStatus);

        if (mMeterVersion == null) {
            try {
                statusCode = Integer.parseInt(rawStatus, 16);
            } catch (Exception e) {
                SyncDevice.logger.e(Logging.Tags.METER, "Error parsing meter status value [" + rawStatus + "]", e);
            }

            if (statusCode == 0) {
                return "No Error";
            } else if (statusCode == 0xfd) {
                return "Command Aborted";
            } else if (statusCode == 0xfe) {
                return "Unrecognized Command";
            } else {
                return "Other error " + rawStatus;
            }
        } else if (mMeterVersion.equalsIgnoreCase(COMPACT_PLUS_PRODUCT_NAME) || mMeterVersion.equalsIgnoreCase(GO_PRODUCT_NAME)) {
            if (rawStatus.compareToIgnoreCase("00FD") == 0) {
                statusCode = 0xfd;
            } else if (rawStatus.compareToIgnoreCase("00FE") == 0) {
                statusCode = 0xfe;
            } else {
                try {
                    statusCode = Integer.parseInt(rawStatus, 10);
                } catch (Exception e) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Error parsing meter status value [" + rawStatus + "]", e);
                }
            }

            if (statusCode == 0) {
                return "No Error";
            } else if (Arrays.binarySearch(CP_HARDWARE_FAILURE_ERROR_CODES, statusCode) >= 0) {
                return "Meter hardware failure, no recovery possible";
            } else if (Arrays.binarySearch(CP_TEMPERATURE_ERROR_CODES, statusCode) >= 0) {
                return "Meter temperature out of range (environment too hot or too cold)";
            } else if (Arrays.binarySearch(CP_STRIP_ERROR_CODES, statusCode) >= 0) {
                return "Strip error, Retest";
            } else if (Arrays.binarySearch(CP_DRUM_ERROR_CODES, statusCode) >= 0) {
                return "Drum Error, Retest";
            } else if (Arrays.binarySearch(CP_CLEAN_ERROR_CODES, statusCode) >= 0) {
                return "Clean Error, Clean meter";
            } else if (Arrays.binarySearch(CP_TEST_ERROR_CODES, statusCode) >= 0) {
                return "Test Error - Retest";
            } else if (Arrays.binarySearch(CP_BATTERY_LOW_ERROR_CODES, statusCode) >= 0) {
                return "Battery low, insert new batteries";
            } else if (statusCode == 0xfd) {
                return "Communications Error - Command interrupted or canceled by host";
            } else if (statusCode == 0xfe) {
                return "Communications Error - Command Unknown";
            } else {
                return "Other error " + rawStatus;
            }
        } else {
            try {
                statusCode = Integer.parseInt(rawStatus, 16);
            } catch (Exception e) {
                SyncDevice.logger.e(Logging.Tags.METER, "Error parsing meter status value [" + rawStatus + "]", e);
            }

            if (statusCode == 0) {
                return "No Error";
            } else if (statusCode == 0xf0) {
                return "Command Canceled";
            } else if (statusCode == 0xf1) {
                return "STX Expected Error";
            } else if (statusCode == 0xf2) {
                return "Length Expected Error";
            } else if (statusCode == 0xf6) {
                return "IR Data Overrun";
            } else if (statusCode == 0xf7) {
                return "Invalid Number of Bytes";
            } else if (statusCode == 0xf8) {
                return "Invalid Parameter";
            } else if (statusCode == 0xf9) {
                return "Invalid Number of Parameters";
            } else if (statusCode == 0xfa) {
                return "Receive Buffer Full";
            } else if (statusCode == 0xfb) {
                return "Communication Timeout";
            } else if (statusCode == 0xfc) {
                return "Command Not Implemented";
            } else if (statusCode == 0xfd) {
                return "Command Aborted";
            } else if (statusCode == 0xfe) {
                return "Not Valid Command";
            } else if (statusCode == 0xff) {
                return "Initial Communication";
            } else {
                return "Internal Meter Error " + rawStatus;
            }
        }
    }
    //#endregion Parsing

    //#region Parsing methods
    private AccuChekState parseStatus(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Status.");
        PacketInformation statusInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, statusInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan meter status.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        if (statusInformation.tabDelimited) {
            SyncDevice.logger.d(Logging.Tags.METER, "Got a tab, so packets need to be acknowledged.");
            mAcknowledgePackets = true;
        } else {
            SyncDevice.logger.d(Logging.Tags.METER, "No tabs, packets do not need to be acknowledged.");
            mAcknowledgePackets = false;
        }

        if (SyncDevice.logger.isLoggable(Logging.Tags.METER, Log.DEBUG)) {
            SyncDevice.logger.d(Logging.Tags.METER, "Meter status: " + getStatusDescription(statusInformation.bodyString));
        }

        mAnyValidDataSeen = true;
        mWaitingForNextReading = false;
        SyncDevice.logger.e("setting mWaitingForNextReading = false, ln 1960");
        AccuChekState nextState = AccuChekState.WAITING_FOR_INSTRUMENT_NAME;

        if (mErrorState != ErrorState.NONE) {
            if (mErrorState != ErrorState.WAITING_FOR_READ_AND_CLEAR_STATUS) {
                SyncDevice.logger.w(Logging.Tags.METER, "Expected WAITING_FOR_READ_AND_CLEAR_STATUS but was " + mErrorState);
            }

            mErrorState = ErrorState.NONE;
            nextState = mSavedParseStateInError;
            mSavedParseStateInError = AccuChekState.INVALID;

            if (nextState == AccuChekState.WAITING_FOR_STATUS) {
                nextState = AccuChekState.WAITING_FOR_INSTRUMENT_NAME;
            }

            SyncDevice.logger.d(Logging.Tags.METER, "Resuming last operation " + nextState + " after meter error.");
            switch (nextState) {
                case WAITING_FOR_INSTRUMENT_NAME:
                    break;

                case WAITING_FOR_SERIAL_NUMBER:
                    requestSerialNumber();
                    break;

                case WAITING_FOR_MODEL_NUMBER:
                    requestModelNumber();
                    break;

                case WAITING_FOR_CURRENT_DATE:
                    requestCurrentDate();
                    break;

                case WAITING_FOR_CURRENT_TIME:
                    requestCurrentTime();
                    break;

                case WAITING_FOR_METER_UNITS:
                    requestMeterUnits();
                    break;

                case WAITING_FOR_READING_COUNT:
                    requestReadingCount();
                    break;

                case SETTING_CURRENT_DATE:
                    setCurrentDate();
                    break;

                case SETTING_CURRENT_TIME:
                    setCurrentTime();
                    break;

                case WAITING_FOR_LAST_READING:
                case WAITING_FOR_NEW_READING_INDEX:
                    requestReadings(this.mReadingRequestWindowFirstIndex, this.mReadingRequestWindowLastIndex);
                    break;
                case WAITING_FOR_OFF_COMMAND_COMPLETION:
                    if (mPowerOffAttemptCount++ < ACCU_CHEK_RETRY_COUNT) {
                        try {
                            java.lang.Thread.sleep(500);
                        } catch (Exception e) {
                            SyncDevice.logger.e(e.getMessage());
                        }
                        SyncDevice.logger.e("Power off failed, retrying " + mPowerOffAttemptCount);
                        sendOffCommand();
                    } else {
                        try {
                            java.lang.Thread.sleep(500);
                        } catch (Exception e) {
                            SyncDevice.logger.e(e.getMessage());
                        }

                        mParseState = AccuChekState.DONE;
                        SyncDevice.logger.e("Power off failed, completing sync " + mPowerOffAttemptCount);
                        complete();
                        nextState = AccuChekState.DONE;
                    }
                    break;
                default:
                    SyncDevice.logger.e(Logging.Tags.METER, "Saved parse state on error is invalid (" + nextState + ")");
                    break;
            }
        }
        return nextState;
    }

    private AccuChekState parseInstrumentName(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Instrument Name.");

        PacketInformation instrumentNameInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, instrumentNameInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan product name.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        String data = instrumentNameInformation.bodyString;
        if (data.equalsIgnoreCase(AVIVA_PRODUCT_NAME) || data.equalsIgnoreCase(AVIVA_PRODUCT_NAME_2)
                || data.equalsIgnoreCase(PERFORMA_PRODUCT_NAME) || data.equalsIgnoreCase(PERFORMA_PRODUCT_NAME_2)
                || data.equalsIgnoreCase(AVIVA_EXPERT_PRODUCT_NAME)) {
            SyncDevice.logger.d(Logging.Tags.METER, "Found Aviva product line.");
            mFieldSeparator = AVIVA_FIELD_SEPARATOR;
            mForceMgdlData = true;

        } else if (data.equalsIgnoreCase(NANO_PRODUCT_NAME) || data.equalsIgnoreCase(PERFORMA_NANO_PRODUCT_NAME)) {
            SyncDevice.logger.d(Logging.Tags.METER, "Found Nano product line.");
            mFieldSeparator = AVIVA_FIELD_SEPARATOR;
            mForceMgdlData = true;
        } else if (data.equalsIgnoreCase(COMPACT_PLUS_PRODUCT_NAME) || data.equalsIgnoreCase(GO_PRODUCT_NAME)) {
            SyncDevice.logger.d(Logging.Tags.METER, "Found Compact Plus product line.");
            mFieldSeparator = COMPACT_PLUS_FIELD_SEPARATOR;
            mForceMgdlData = false;
            configureMeterPort(COMPACT_PLUS_RECEIVE_FORWARDING_TIMEOUT);
        } else {
            SyncDevice.logger.d(Logging.Tags.METER, "Unsupported product: " + data);
            mSyncStatus = SyncStatus.WRONG_METER;
            return AccuChekState.INVALID;
        }
        this.mMeterVersion = data;
        return AccuChekState.WAITING_FOR_MODEL_NUMBER;
    }

    private AccuChekState parseModelNumber(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing model number.");

        PacketInformation modelNumberInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, modelNumberInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan model number.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        mModelNumber = modelNumberInformation.bodyString;

        return AccuChekState.WAITING_FOR_SERIAL_NUMBER;
    }

    private AccuChekState parseSerialNumber(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing serial number.");
        PacketInformation serialNumberInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, serialNumberInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan serial number.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        serialNumber = mModelNumber + serialNumberInformation.bodyString;
        initializeMeterSync(false);

        mModelNumber = "";
        SyncDevice.logger.d(Logging.Tags.METER, "Serial Number: " + serialNumber);
        return AccuChekState.WAITING_FOR_CURRENT_DATE;
    }

    private AccuChekState parseCurrentDate(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Current Date.");

        PacketInformation currentDateInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, currentDateInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan current date.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        mCurrentDateString = currentDateInformation.bodyString;

        SyncDevice.logger.d(Logging.Tags.METER, "current date = " + mCurrentDateString);
        return AccuChekState.WAITING_FOR_CURRENT_TIME;
    }

    private AccuChekState parseCurrentTime(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Current Time.");

        PacketInformation currentTimeInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, currentTimeInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan current time.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        if (mCurrentDateString.length() == 0) {
            SyncDevice.logger.e(Logging.Tags.METER, "Current data string is empty.");
        }

        String meterDateString = mCurrentDateString + " " + currentTimeInformation.bodyString;

        try {
            this.meterDateGMT = mMeterDateFormatGMT.parse(meterDateString);
        } catch (ParseException e) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse date [" + meterDateString + "]", e);
            return AccuChekState.INVALID;
        }

        SyncDevice.logger.d(Logging.Tags.METER, "Current meter time: " + DateUtil.formatDateGMT(this.meterDateGMT));

        if (mAutoSetTime) {
            return AccuChekState.SETTING_CURRENT_DATE;
        } else {
            return AccuChekState.WAITING_FOR_METER_UNITS;
        }
    }

    private AccuChekState parseMeterUnits(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Meter Units.");
        PacketInformation meterUnitsInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, meterUnitsInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan meter units.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        String units = meterUnitsInformation.bodyString;
        if (units.equalsIgnoreCase(MGDL)) {
            mGlucoseUnits = BloodGlucoseUnits.MGDL;
        } else if (units.equalsIgnoreCase(MMOL)) {
            mGlucoseUnits = BloodGlucoseUnits.MMOL;
        } else {
            SyncDevice.logger.d(Logging.Tags.METER, "Unsupported units: \"" + units + "\"");
            mSyncStatus = SyncStatus.UNSUPPORTED_UNITS;
            return AccuChekState.INVALID;
        }

        if (checkUnits(mGlucoseUnits)) {
            SyncDevice.logger.d(Logging.Tags.METER, "Meter units: " + units);
            return AccuChekState.WAITING_FOR_READING_COUNT;
        } else {
            SyncDevice.logger.d(Logging.Tags.METER, "Units do not match preferences");
            mSyncStatus = SyncStatus.UNITS_VETOED;
            return AccuChekState.INVALID;
        }
    }

    private AccuChekState parseReadingCount(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing Reading Count.");
        PacketInformation readingCountInformation = new PacketInformation();

        switch (parsePacket(dataBuffer, readingCountInformation)) {
            case NOT_ENOUGH_DATA:
                return mParseState;

            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan reading count.");
                return AccuChekState.INVALID;

            default:
                break;
        }

        String readingCountString = readingCountInformation.bodyString;
        int readingCount = 0;

        try {
            readingCount = Integer.parseInt(readingCountString);
        } catch (NumberFormatException e) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan reading count.", e);
            return AccuChekState.INVALID;
        }

        mTotalReadings = readingCount;
        SyncDevice.logger.d(Logging.Tags.METER, "Getting " + Integer.toString(readingCount) + " readings from meter.");
        AccuChekState nextState;
        if (readingCount == 0) {
            mSyncStatus = SyncStatus.SUCCESS;
            SyncDevice.logger.e("waiting_for_off_command_completion b/c readingCount = 0");
            nextState = AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION;
            sendOffCommand();
        } else {
            nextState = AccuChekState.WAITING_FOR_NEW_READING_INDEX;
        }

        return nextState;
    }

    private AccuChekState parseEntry(byte[] dataBuffer) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing reading");
        AccuChekState nextState = AccuChekState.INVALID;
        AccuChekEntry accuChekEntry = getRawEntry(dataBuffer);

        if (accuChekEntry == null) {
            return nextState;
        }

        this.mTotalEntries++;

        GKReading meterReading = AccuChekEntry.getReading(accuChekEntry);
        if (meterReading != null) {
            if (this.checkFinishedSync(meterReading)) {
                SyncDevice.logger.i(Logging.Tags.METER, "Found all new readings. Ending sync");

                mIgnoreNextNAK = true;
                sendCancelCommand();

                mSyncStatus = SyncStatus.SUCCESS;
                SyncDevice.logger.e("waiting_for_off_command_completion b/c all new readings found");
                nextState = AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION;
                return nextState;
            }
            if (doNotSaveReading) {
                totalRejectedReadings++;
            } else {
                meterReadings.add(meterReading);
            }
            if (SyncDevice.logger.isLoggable(Logging.Tags.METER, Log.DEBUG)) {
                String bgString;

                if (mGlucoseUnits == BloodGlucoseUnits.MGDL) {
                    bgString = ConversionUtil.internalToMgdl(meterReading.bg.intValue()) + " mg/dL";
                } else {
                    bgString = ConversionUtil.internalToMmol(meterReading.bg.intValue()) + " mmol/L";
                }
                SyncDevice.logger.d(Logging.Tags.METER, "Entry " + this.mTotalEntries + " of " + this.mTotalReadings + ": " + DateUtil.formatDateGMT(meterReading.timestampGMT) + ", " + bgString + ", Control " + Boolean.toString(meterReading.isControlled()));

            }
        }
        if (AccuChekEntry.getBasal(accuChekEntry) != null) {
            meterMedications.add(AccuChekEntry.getBasal(accuChekEntry));
        }
        if (AccuChekEntry.getBolus(accuChekEntry) != null) {
            meterMedications.add(AccuChekEntry.getBolus(accuChekEntry));
        }
        if (AccuChekEntry.getCarb(accuChekEntry) != null) {

            meterFoods.add(AccuChekEntry.getCarb(accuChekEntry));
        }
        if (this.mTotalEntries == this.mTotalReadings) {
            mIgnoreNextNAK = true;
            sendCancelCommand();

            mSyncStatus = SyncStatus.SUCCESS;
            SyncDevice.logger.e("waiting_for_off_command_completion b/c mTOtalentries = mTOtalReadings");
            nextState = AccuChekState.WAITING_FOR_OFF_COMMAND_COMPLETION;
        } else {
            nextState = mParseState;
        }

        progressChanged(mTotalEntries, mTotalReadings);
        return nextState;
    }

    private AccuChekEntry getRawEntry(byte[] rawData) {
        SyncDevice.logger.d(Logging.Tags.METER, "Parsing raw reading");
        PacketInformation entryInformation = new PacketInformation();

        switch (parsePacket(rawData, entryInformation)) {
            case NOT_ENOUGH_DATA:
            case CHECKSUM_ERROR:
            case INVALID_DATA_LENGTH:
                SyncDevice.logger.d(Logging.Tags.METER, "Failed to scan reading.");
                return null;

            default:
                break;
        }

        AccuChekEntry accuChekEntry = new AccuChekEntry();
        String readingValue = "";
        String readingTime = "";
        String readingDate = "";
        String readingFlags = "";

        try {
            if (entryInformation.tabDelimited) {
                String[] substrings = entryInformation.bodyString.split(String.valueOf(TAB));
                readingValue = substrings[0];
                readingTime = substrings[1];
                readingDate = substrings[2];
                readingFlags = substrings[3];
            } else {
                readingValue = entryInformation.bodyString.substring(0, ACCU_CHEK_READING_VALUE_FIELD_SIZE);
                readingTime = entryInformation.bodyString.substring(ACCU_CHEK_READING_VALUE_FIELD_SIZE, ACCU_CHEK_READING_VALUE_FIELD_SIZE + ACCU_CHEK_READING_TIME_FIELD_SIZE);
                readingDate = entryInformation.bodyString.substring(ACCU_CHEK_READING_VALUE_FIELD_SIZE + ACCU_CHEK_READING_TIME_FIELD_SIZE, ACCU_CHEK_READING_VALUE_FIELD_SIZE + ACCU_CHEK_READING_TIME_FIELD_SIZE + ACCU_CHEK_READING_DATE_FIELD_SIZE);
                readingFlags = entryInformation.bodyString.substring(ACCU_CHEK_READING_VALUE_FIELD_SIZE + ACCU_CHEK_READING_TIME_FIELD_SIZE + ACCU_CHEK_READING_DATE_FIELD_SIZE);
            }
        } catch (Exception e) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan data fields contained in [" + entryInformation.bodyString + "]", e);
            return null;
        }

        if (mFieldSeparator != AVIVA_FIELD_SEPARATOR && mFieldSeparator != COMPACT_PLUS_FIELD_SEPARATOR) {
            SyncDevice.logger.e(Logging.Tags.METER, "Field separator is not valid.");
        }

        // Compact Plus dates come day first and are reordered to yyMMdd
        String dateString = ((mFieldSeparator == COMPACT_PLUS_FIELD_SEPARATOR) ? (readingDate.substring(4, 6) + readingDate.substring(2, 4) + readingDate.substring(0, 2)) : readingDate) + " " + readingTime;

        Date readingDateGMT;
        try {
            readingDateGMT = mReadingDateFormatGMT.parse(dateString);
        } catch (ParseException e) {
            SyncDevice.logger.e(Logging.Tags.METER, "Failed to parse date [" + dateString + "]", e);
            return null;
        }

        int readingBloodGlucose;
        int readingFlagsInt;
        Integer integerResult;

        if (!readingValue.isEmpty()) {
            try {
                integerResult = Integer.parseInt(readingValue);
            } catch (NumberFormatException e) {
                SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan reading value [" + readingValue + "].", e);
                return null;
            }
        } else {
            integerResult = null;
        }

        if (integerResult != null) {
            AccuChekEntry.setReading(accuChekEntry, new GKReading());
            AccuChekEntry.getReading(accuChekEntry).timestampGMT = readingDateGMT;
            readingBloodGlucose = integerResult.intValue();

            try {
                readingFlagsInt = Integer.parseInt(readingFlags, 16);
            } catch (NumberFormatException e) {
                SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan reading flags [" + readingFlags + "].", e);
                return null;
            }

            int readingFlagLow;
            int readingFlagHigh;
            int readingFlagMeal;
            int readingFlagControl;
            int readingFlagControlUnspecified;

            if (mFieldSeparator == AVIVA_FIELD_SEPARATOR) {
                readingFlagLow = AVIVA_READING_FLAG_LOW;
                readingFlagHigh = AVIVA_READING_FLAG_HIGH;
                readingFlagMeal = AVIVA_READING_FLAG_MEAL;
                readingFlagControl = AVIVA_READING_FLAG_CONTROL;
                readingFlagControlUnspecified = 0;
            } else {
                readingFlagLow = COMPACT_PLUS_READING_FLAG_LOW;
                readingFlagHigh = COMPACT_PLUS_READING_FLAG_HIGH;
                readingFlagMeal = 0;
                readingFlagControl = COMPACT_PLUS_READING_FLAG_CONTROL;
                readingFlagControlUnspecified = COMPACT_PLUS_READING_FLAG_DATE_TIME_NOT_SET;
            }

            if ((readingFlagsInt & readingFlagLow) != 0) {
                AccuChekEntry.getReading(accuChekEntry).bg = GKReading.BG_VALUE_LO;
            } else if ((readingFlagsInt & readingFlagHigh) != 0) {
                AccuChekEntry.getReading(accuChekEntry).bg = GKReading.BG_VALUE_HI;
            } else {
                if (mGlucoseUnits == BloodGlucoseUnits.MGDL || mForceMgdlData) {
                    AccuChekEntry.getReading(accuChekEntry).bg = ConversionUtil.mgdlToInternal(readingBloodGlucose);
                } else {
                    AccuChekEntry.getReading(accuChekEntry).bg = ConversionUtil.mmolToInternal(readingBloodGlucose / 10.0);
                }
            }
            doNotSaveReading = ((readingFlagsInt & readingFlagControlUnspecified) != 0);

            AccuChekEntry.getReading(accuChekEntry).userMealTag = 0;

            if ((readingFlagsInt & readingFlagMeal) != 0) {
                if (mFieldSeparator != AVIVA_FIELD_SEPARATOR) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Field separator is not Aviva.");
                }

                if ((readingFlagsInt & AVIVA_READING_FLAG_MEAL_BEFORE) != 0) {
                    AccuChekEntry.getReading(accuChekEntry).meterMealTag = 1;
                } else if ((readingFlagsInt & AVIVA_READING_FLAG_MEAL_AFTER) != 0) {
                    AccuChekEntry.getReading(accuChekEntry).meterMealTag = 2;
                }
            }

            if ((readingFlagsInt & readingFlagControl) != 0) {
                AccuChekEntry.getReading(accuChekEntry).setControlled();
            }
        }
        parseDataBlocks(accuChekEntry, entryInformation, readingDateGMT);
        return accuChekEntry;
    }

    private void parseDataBlocks(AccuChekEntry entry, PacketInformation information, Date dateGMT) {
        if (information.tabDelimited) {

            String entryString = information.bodyString;
            String[] substrings = entryString.split(String.valueOf(TAB));

            //first 4 fields of the line are value, time, date and flags
            if (substrings.length <= 4) {
                return;
            }

            //Fifth field is the number of data blocks
            int dataBlockCount = 0;
            try {
                if (!substrings[4].isEmpty()) {
                    dataBlockCount = Integer.parseInt(substrings[4]);
                }
            } catch (NumberFormatException e) {
                SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan data block count [" + substrings[4] + "].", e);
                return;
            }

            int i = 5;
            for (int j = 0; j < dataBlockCount && i < substrings.length; j++) {
                //i is the field holding the next data block code, j is the number of data blocks we've passed.
                int dataBlockCode;
                try {
                    dataBlockCode = Integer.parseInt(substrings[i]);
                } catch (NumberFormatException e) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan data block code [" + substrings[i] + "].", e);
                    return;
                }

                if (!hasDataBlockFields(substrings, i, dataBlockCode)) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Data block " + dataBlockCode + " is truncated.");
                    return;
                }

                try {
                switch (dataBlockCode) {
                    case 12: //carbs
                        AccuChekEntry.setCarb(entry, new GKFood());
                        AccuChekEntry.getCarb(entry).carbs = Float.parseFloat(substrings[i + 1]);
                        AccuChekEntry.getCarb(entry).timestampGMT = dateGMT;
                        i += 2;
                        break;

                    case 34: //insulin, type 2 is basal, anything else bolus
                        boolean isBasal = Integer.parseInt(substrings[i + 1]) == 2;
                        double insSugar = Double.parseDouble(substrings[i + 3]);
                        if (isBasal) {
                            AccuChekEntry.setBasal(entry, GKMedication.newInstance("Basal", insSugar, "units", "Insulin"));
                            AccuChekEntry.getBasal(entry).timestampGMT = dateGMT;
                        } else {
                            AccuChekEntry.setBolus(entry, GKMedication.newInstance("Bolus", insSugar, "units", "Insulin"));
                            AccuChekEntry.getBolus(entry).timestampGMT = dateGMT;
                        }
                        i += 4;
                        break;

                    case 37: //meal tag chosen on the meter
                        int userChosenType = Integer.parseInt(substrings[i + 1]);
                        switch (userChosenType) {
                            case 0: //no tag
                            case 1: //before meal
                            case 2: //after meal
                                if (AccuChekEntry.getReading(entry) != null) {
                                    AccuChekEntry.getReading(entry).meterMealTag = userChosenType;
                                }
                                break;
                        }
                        i += 5;
                        break;

                    default:
                        SyncDevice.logger.e("Unexpected Data Block code: " + dataBlockCode);
                        break;
                }
                } catch (NumberFormatException e) {
                    SyncDevice.logger.e(Logging.Tags.METER, "Failed to scan data block " + dataBlockCode + ".", e);
                    return;
                }
            }
        }
    }

    private boolean hasDataBlockFields(String[] fields, int codeIndex, int dataBlockCode) {
        switch (dataBlockCode) {
            case 12:
            case 37:
                return codeIndex + 1 < fields.length;
            case 34:
                return codeIndex + 3 < fields.length;
            default:
                return true;
        }
    }

    private void configureMeterPort(int forwardingTimeout) {
        MeterPortConfig meterPortConfig = new MeterPortConfig(AccuChekMeter.BAUD_RATE, AccuChekMeter.PORT_CONFIGURATION_FLAGS, forwardingTimeout, AccuChekMeter.RECEIVE_FORWARDING_THRESHOLD, AccuChekMeter.SLEEP_TIMEOUT);
        byte[] setPortConfigurationCommand = MeterSyncProtocol.buildSetPortConfigurationCommand(meterPortConfig);

        SyncDevice.logger.d(Logging.Tags.METER, "Sending set port configuration" + " (forwarding timeout " + forwardingTimeout + ")");
        outputDirect(setPortConfigurationCommand);
    }
    //#endregion Parsing

    private byte[] stringToHexBytes(String convertString) {
        byte[] binaryDate;
        try {
            byte[] utf8EncodedDate = convertString.getBytes("US-ASCII");
            BigInteger bigByte = new BigInteger(1, utf8EncodedDate);
            String dateAsHexValue = String.format("%x", bigByte);
            binaryDate = new byte[dateAsHexValue.length() / 2];
            char[] hexDate = dateAsHexValue.toCharArray();

            for (int i = 0; i < hexDate.length; i += 2) {
                String storeChars = new StringBuilder(2).append(hexDate[i]).append(hexDate[i + 1]).toString();
                binaryDate[i / 2] = (byte) Integer.parseInt(storeChars, 16);
            }
        } catch (UnsupportedEncodingException wrapException) {
            throw new RuntimeException(wrapException);
        }

        return binaryDate;
    }

    @Override
    public void setAutoSetTimeFlag(boolean autoSetTimeFlag) {
        mAutoSetTime = autoSetTimeFlag;
    }

    @Override
    public void setNewMeterDate(Date newMeterDateGmt) {
        mNewMeterDateGmt = newMeterDateGmt;
    }

    private enum ErrorState {
        NONE, RECEIVED_NAK, WAITING_FOR_CANCEL_ECHO_OR_NAK, WAITING_FOR_READ_AND_CLEAR_STATUS,
    }

    private static class AccuChekEntry {
        private GKMedication bolus;
        private GKMedication basal;
        private GKFood carb;

        private GKReading reading;

        static GKMedication getBolus(AccuChekEntry instance) {
            return instance.bolus;
        }

        static void setBolus(AccuChekEntry instance, GKMedication entry) {
            instance.bolus = entry;
        }


        static GKMedication getBasal(AccuChekEntry instance) {
            return instance.basal;
        }

        static void setBasal(AccuChekEntry instance, GKMedication entry) {
            instance.basal = entry;
        }

        static GKFood getCarb(AccuChekEntry instance) {
            return instance.carb;
        }

        static void setCarb(AccuChekEntry instance, GKFood entry) {
            instance.carb = entry;
        }

        static GKReading getReading(AccuChekEntry instance) {
            return instance.reading;
        }

        static void setReading(AccuChekEntry instance, GKReading entry) {
            instance.reading = entry;
        }
    }

    private class PacketDataInformation {
        public int startIndex;
        public int length;

        public PacketDataInformation() {
            startIndex = 0;
            length = 0;
        }
    }

    private enum PacketParseStatus {
        SUCCESS, NOT_ENOUGH_DATA, CHECKSUM_ERROR, INVALID_DATA_LENGTH
    }

    private class PacketInformation {
        public int dataStartIndex;
        public int dataLength;
        public boolean tabDelimited;
        public String bodyString;

        public PacketInformation() {
            dataStartIndex = 0;
            dataLength = 0;
            tabDelimited = false;
            bodyString = "";
        }
    }
}
