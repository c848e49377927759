/*
 * Syncs an insulin pump over USB through a fixed chain of request and response steps: version,
 * profile list, log size, then one log entry per request until the last sequence number or a
 * 1000-entry cap. Each reply collects in mBuffer until the current message's packetSize is
 * reached. It is then checked for delimiter, length byte, response code and checksum, and handed
 * to the parser that mCurrentMessage selects. Each parser sends the next request, so the chain
 * moves on only after a valid reply. Log entries are spread across shared maps and lists keyed by
 * bolus ID and profile index, and several objects are filled from more than one entry.
 * getPumpSyncParameters closes open suspend basals and gathers everything into one result.
 */
package com.garvelin.devicesync.meter;

import com.garvelin.data.gkmodels.pumps.GKBasal;
import com.garvelin.data.gkmodels.pumps.GKBasalSettings;
import com.garvelin.data.gkmodels.pumps.GKBolus;
import com.garvelin.data.gkmodels.pumps.GKBolusSettings;
import com.garvelin.data.gkmodels.pumps.GKBolusSettingsSegment;
import com.garvelin.data.gkmodels.pumps.GKExtendedBolus;
import com.garvelin.data.gkmodels.pumps.GKPump;
import com.garvelin.data.gkmodels.pumps.GKPumpEvent;
import com.garvelin.data.gkmodels.pumps.GKPumpEventSettingsSegment;
import com.garvelin.data.gkmodels.pumps.GKPumpObject;
import com.garvelin.data.gkmodels.pumps.GKPumpReading;
import com.garvelin.data.gkmodels.pumps.GKPumpSettings;
import com.garvelin.data.gkmodels.pumps.GKScheduledBasal;
import com.garvelin.data.gkmodels.pumps.GKSuspendBasal;
import com.garvelin.data.gkmodels.pumps.GKTemporaryBasal;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.PumpSyncParameters;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.usb.UsbPumpCommunicationParameters;
import com.garvelin.devicesync.usbserial.util.HexDump;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.http.util.ByteArrayBuffer;

public class TandemPump extends Pump {
  /**
   * Every packet, sent or received, starts with this byte. The checksum leaves it out, because
   * computeChecksum zeroes it before summing.
   */
  private static final byte DELIMITER_CHAR = (byte) 0x55;
  /**
   * The header is three bytes: delimiter, message code and payload length.
   */
  private static final int SIZE_HEADER = 3;
  private static final int SIZE_TIMESTAMP = 4;
  private static final int SIZE_CHECKSUM = 2;

  /**
   * 3 + 4 + 2 = 9 bytes, the size of a packet with an empty payload. A received packet's length
   * byte must equal its total size minus this.
   */
  private static final int MINIMUM_PACKET_SIZE = SIZE_HEADER + SIZE_TIMESTAMP + SIZE_CHECKSUM;
  /**
   * Caps the sends per message, counted by mRetryAttempts and checked in
   * resetStateAndResendMessage: the first send and up to four resends.
   */
  private static final int MAX_RETRY_ATTEMPTS = 5;

  private static final int TANDEM_TIMEOUT = 5000;

  /**
   * Filter passed to findClosestPumpObject so that only suspend basals are matched when closing
   * them.
   */
  private static final GKPumpObject.ClassChecker SUSPEND_BASAL_CLASS_CHECKER =
      new GKPumpObject.ClassChecker(GKSuspendBasal.class);
  /**
   * The message being sent and awaited. Its responseCode and packetSize drive validation in
   * parseResponse, and its constant picks the reply parser.
   */
  private Message mCurrentMessage;
  /**
   * Step of the request chain. While it is NONE, DONE or ERROR, incoming bytes are not parsed and
   * sync errors are ignored.
   */
  private ParsingState mParsingState;
  /**
   * Reset to 0 by setCurrentMessage and before each log entry request, so every message gets its
   * own five sends.
   */
  private int mRetryAttempts;
  /**
   * Payload of the current request, kept so that a resend repeats it exactly, for example the same
   * sequence number. Null means the message's default payload.
   */
  private byte[] mPayload;
  /**
   * Collects reply chunks until a whole packet is present. It is replaced by setCurrentMessage and
   * cleared before each log entry request and each resend.
   */
  private ByteArrayBuffer mBuffer;
  /**
   * Sequence number last requested. requestNextLogEntry increments it before each request.
   */
  private long mSeqNum;
  /**
   * First and last sequence numbers from the log size reply, which bound the entry loop.
   */
  private long mFirstSeqNum;
  private long mLastSeqNum;
  /**
   * Entry count from the log size reply, used only as the progress total.
   */
  private long mNumberOfEntries;
  private GKPump mPump;

  private List<GKPumpReading> mReadings;
  private GKPumpSettings mPumpSettings;

  /**
   * Scheduled, temporary and suspend basals in log order. Temporary and suspend entries keep their
   * raw start seconds in duration until they are closed.
   */
  private List<GKBasal> mBasals;
  private List<GKPumpEvent> mEvents;
  /**
   * Raw pump seconds of each pumping-resumed entry. They are applied to suspend basals only in
   * getPumpSyncParameters, after the whole log has been read.
   */
  private List<Long> mPumpingResumedTimestamps;
  /**
   * Keyed by the bolus ID in each entry, so the request, completion and extended entries for one
   * bolus update the same object. An entry may swap that object for an extended bolus.
   */
  private Map<Integer, GKBolus> mBoluses;
  /**
   * Compares by reference through IdentityHashMap, so each suspend basal is closed at most once,
   * by whichever entry reaches it first.
   */
  private Set<GKSuspendBasal> mClosedSuspendBasals;

  /**
   * Filled from the profile list reply in the pump's order, one pair per profile index. Profile
   * entries whose index is not in the map are skipped.
   */
  private Map<Byte, GKPumpSettings.GKPumpEventSettingsPair> mProfileSettings;

  /**
   * The last LID_BASAL_RATE_CHANGE parsed. Temp rate entries read their rate from it.
   */
  private BasalRateChange mCurrentBasalRateChange;

  /**
   * Second byte of an acknowledgement reply, which is handled apart from the packet buffer.
   */
  private static final byte COMMAND_ACK = 0x7b;

  public TandemPump(SyncHandler syncHandler, SyncDeviceType deviceType)
      throws MeterNotSupportedException, TransportNotSupportedException {
    super(syncHandler, TANDEM_TIMEOUT, deviceType);
  }

  @Override
  protected CommunicationParameters createCommunicationParameters()
      throws MeterNotSupportedException, TransportNotSupportedException {
    // Only USB transport is supported; any other type fails here.
    if (transportType != TransportType.USB) {
      throw new TransportNotSupportedException();
    }
    return new UsbPumpCommunicationParameters(null);
  }

  @Override
  protected PumpSyncParameters getPumpSyncParameters() {
    // Resume entries are only collected during parsing, so they are applied here at the end. Each
    // resume time closes the suspend basal that findClosestPumpObject picks, turning its stored
    // start seconds into elapsed seconds: start 10000 and resume 10600 give 600. A suspend basal
    // already closed by a scheduled rate change or an earlier resume is left as it is.
    for (Long pumpingResumedTimestamp : mPumpingResumedTimestamps) {
      GKSuspendBasal suspendBasal = (GKSuspendBasal)
          GKPumpObject.findClosestPumpObject(
              parseTandemTimestamp(pumpingResumedTimestamp), mBasals, SUSPEND_BASAL_CLASS_CHECKER);

      if (suspendBasal != null && mClosedSuspendBasals.add(suspendBasal)) {
        suspendBasal.duration =
            SignalUtility.toUInt(pumpingResumedTimestamp) - suspendBasal.duration;
      }
    }

    List<GKBolusSettings> bolusSettingsList = new ArrayList<>();
    List<GKBasalSettings> basalSettingsList = new ArrayList<>();
    // Iterates in the profile list's order, since mProfileSettings is a LinkedHashMap. A profile
    // with no segments of one kind adds nothing to that kind's list.
    for (GKPumpSettings.GKPumpEventSettingsPair pair : mProfileSettings.values()) {
      if (pair.bolusSettings != null) {
        bolusSettingsList.add(pair.bolusSettings);
      }
      if (pair.basalSettings != null) {
        basalSettingsList.add(pair.basalSettings);
      }
    }

    // The settings hold one bolus settings: with several profiles carrying bolus segments, the
    // first one the pump lists, which is its active profile, gives it. Basal settings keep one
    // entry per profile, in the pump's list order.
    if (!bolusSettingsList.isEmpty()) {
      mPumpSettings.bolusSettings = bolusSettingsList.get(0);
    }
    // An empty list gives an empty array, not null.
    mPumpSettings.basalSettings = basalSettingsList.toArray(
        new GKBasalSettings[basalSettingsList.size()]);

    logger.e("Boluses: " + mBoluses.size());
    int countExtended = 0;
    for (GKBolus bolus : mBoluses.values()) {
      if (bolus instanceof GKExtendedBolus) {
        countExtended++;
      }
    }
    logger.e("Normal: " + (mBoluses.size() - countExtended) + "; extended: " + countExtended);

    logger.e("Basals:" + mBasals.size());
    int countScheduled = 0;
    int countTemp = 0;
    int countSuspend = 0;
    for (GKBasal basal : mBasals) {
      if (basal instanceof GKScheduledBasal) {
        countScheduled++;
      } else if (basal instanceof GKTemporaryBasal) {
        countTemp++;
      } else if (basal instanceof GKSuspendBasal) {
        countSuspend++;
      }
    }
    logger.e("Scheduled: " + countScheduled
        + ", temp: " + countTemp
        + ", suspend: " + countSuspend);

    logger.e("Readings: " + mReadings.size());
    logger.e("Events: " + mEvents.size());

    logger.e("Bolus settings: " + mPumpSettings.bolusSettings);
    logger.e("Basal settings: " + mPumpSettings.basalSettings.length);

    // simply save all the entities references to parameters
    return new PumpSyncParameters(
        mSyncTimestamp, mPump, new ArrayList<>(mBoluses.values()),
        mBasals, mReadings, mEvents, new ArrayList<>(), mPumpSettings);
  }

  @Override
  public void onBytesReceived(byte[] data) {
    // The base class sees the bytes first. Parsing here only runs while a request step is active.
    super.onBytesReceived(data);

    if (mParsingState != null && !mParsingState.isInactiveState()) {
      parseResponse(data);
    }
  }

  @Override
  public boolean onSyncError(MeterSyncProtocol.SyncProtocolError error) {
    // Returns whether the error was dealt with. A false result lets handleError report the error
    // and stop the sync.
    boolean handled = true;
    if (mParsingState.isInactiveState()) {
      logger.d(Logging.Tags.METER, "Ignoring sync error in parse state " + mParsingState);
      return true;
    }

    // Corrupt header and corrupt data only log and count as handled, with no resend from here.
    // Incomplete message, parse error and timeout resend the request, and count as handled only
    // while retries remain.
    switch (error) {
      case CORRUPT_HEADER:
        logger.d(Logging.Tags.METER, "Corrupt header checksum = ");
        break;
      case CORRUPT_DATA:
        logger.d(Logging.Tags.METER, "Corrupt data checksum = ");
        break;
      case INCOMPLETE_MESSAGE:
        logger.d(Logging.Tags.METER, "Incomplete message = ");
        handled = resetStateAndResendMessage();
        break;
      case METER_PARSE_ERROR:
        logger.d(Logging.Tags.METER, "Meter parse error = ");
        handled = resetStateAndResendMessage();
        break;
      case TIMEOUT:
        logger.d(Logging.Tags.METER, "Timeout = ");
        handled = resetStateAndResendMessage();
        break;
      // Any other error is reported as unhandled.
      default:
        handled = false;
        break;
    }

    return handled;
  }

  @Override
  public void onSyncStart() {
    super.onSyncStart();
    // Fresh collections for each sync, so results from an earlier run never mix in.
    // mProfileSettings is built later, from the profile list reply.
    mBoluses = new HashMap<>();
    mPumpingResumedTimestamps = new ArrayList<>();
    mClosedSuspendBasals =
        Collections.newSetFromMap(new IdentityHashMap<GKSuspendBasal, Boolean>());
    mBasals = new ArrayList<>();
    mReadings = new ArrayList<>();
    mEvents = new ArrayList<>();
    mPumpSettings = new GKPumpSettings();
    // Starts the chain: version, then profile list, log size and log entries. Each step is sent by
    // the parser of the previous reply.
    requestVersion();
  }

  private int computeChecksum(ByteArrayBuffer buffer) {
    return computeChecksum(buffer.toByteArray());
  }

  private int computeChecksum(byte[] bytes) {
    // Zeroes a leading delimiter in the given array, so the sum covers only the code, length,
    // payload and timestamp. The array is changed in place.
    if (bytes[0] == DELIMITER_CHAR) {
      bytes[0] = 0;
    }
    long sum = 0;
    // Sums the bytes as unsigned values and keeps the low 16 bits; for example, bytes 0xFF and
    // 0x02 give 0x0101.
    for (byte b : bytes) {
      sum += b & 0xFF;
    }
    return (int) (sum & 0xFFFF);
  }

  private void createPumpEvent(GKPumpEvent.Type eventType) {
    // Events carry only their type; no time is set here.
    GKPumpEvent event = new GKPumpEvent();
    event.type = eventType;
    mEvents.add(event);
  }

  private long getTimestamp(byte[] data) {
    // Reads the 4-byte big-endian timestamp that sits just before the checksum. In a 45-byte log
    // entry reply it starts at 45 - 4 - 2 = 39.
    return SignalUtility.parseUIntBigEndian(data, data.length - SIZE_TIMESTAMP - SIZE_CHECKSUM);
  }

  private GKBolus getOrCreateBolus(int bolusId) {
    // Creates and stores a plain bolus on the first entry with this ID, so the entries for one
    // bolus can arrive in any order.
    GKBolus bolus = mBoluses.get(bolusId);
    if (bolus == null) {
      bolus = new GKBolus();
      mBoluses.put(bolusId, bolus);
    }
    return bolus;
  }

  private GKExtendedBolus getOrCreateExtendedBolus(GKBolus bolus, int bolusId) {
    final GKExtendedBolus result;

    // An existing extended bolus is reused. A plain one is wrapped in a new GKExtendedBolus that
    // replaces it in mBoluses, so callers must use the returned object, not their old reference.
    if (bolus instanceof GKExtendedBolus) {
      result = (GKExtendedBolus) bolus;
    } else {
      GKExtendedBolus extendedBolus = new GKExtendedBolus(bolus);
      mBoluses.put(bolusId, extendedBolus);
      result = extendedBolus;
    }
    return result;
  }

  private void handleError(MeterSyncProtocol.SyncProtocolError error) {
    // If onSyncError cannot recover, for example after retries run out, the error is reported and
    // the state is set to DONE. DONE stops further parsing and makes later sync errors ignored.
    if (!onSyncError(error)) {
      error(error.toSyncDeviceError());
      mParsingState = ParsingState.DONE;
    }
  }

  private void parseAck(byte[] buffer) {
    // An ack must echo the awaited response code in byte 3 and carry a non-zero status in byte 4.
    // Otherwise it counts as a parse error, which resends the request while retries remain.
    if (buffer[3] != mCurrentMessage.responseCode || buffer[4] == 0x00) {
      logger.d("NACK, resending...");
      handleError(MeterSyncProtocol.SyncProtocolError.METER_PARSE_ERROR);
    }
  }

  private void parseLidBasalRateChange(byte[] textBuffer, EntryFields fields) {
    mCurrentBasalRateChange = new BasalRateChange();
    // The chunks hold the commanded, base and max rates as little-endian floats, then chunk3 holds
    // the change type in byte 1 and a profile index at offset 2.
    mCurrentBasalRateChange.commandedBasalRate =
        SignalUtility.parseFloatLittleEndian(fields.chunk0, 0);
    mCurrentBasalRateChange.baseBasalRate =
        SignalUtility.parseFloatLittleEndian(fields.chunk1, 0);
    mCurrentBasalRateChange.maxBasalRate = SignalUtility.parseFloatLittleEndian(fields.chunk2, 0);
    mCurrentBasalRateChange.idp = SignalUtility.parseUShortLittleEndian(fields.chunk3, 2);
    mCurrentBasalRateChange.changeType = fields.chunk3[1];

    // Only changes with bit 0 or bit 1 of the change type set become scheduled basals. Other
    // changes are only kept in mCurrentBasalRateChange for a following temp rate entry.
    if (SignalUtility.testBit(mCurrentBasalRateChange.changeType, 0)
        || SignalUtility.testBit(mCurrentBasalRateChange.changeType, 1)) {
      long secondsFromTandemStart = getTimestamp(textBuffer);

      GKScheduledBasal scheduledBasal = new GKScheduledBasal();
      Date timestamp = parseTandemTimestamp(secondsFromTandemStart);
      scheduledBasal.pumpTimestamp = timestamp;
      scheduledBasal.startTime = DateUtil.getSecondsFromMidnight(timestamp);
      // duration holds the change's raw pump seconds, which the suspend-closing step below
      // subtracts from.
      scheduledBasal.duration = SignalUtility.toUInt(secondsFromTandemStart);
      scheduledBasal.rate = mCurrentBasalRateChange.commandedBasalRate;

      // A scheduled change also closes the suspend basal that findClosestPumpObject returns for
      // this time, using the change time as its end, unless that suspend was already closed.
      GKSuspendBasal suspendBasal = (GKSuspendBasal)
          GKPumpObject.findClosestPumpObject(timestamp, mBasals, SUSPEND_BASAL_CLASS_CHECKER);
      if (suspendBasal != null && mClosedSuspendBasals.add(suspendBasal)) {
        // For example, a suspend stored at 8000 and a change at 8300 give a suspend duration of
        // 300.
        suspendBasal.duration = scheduledBasal.duration - suspendBasal.duration;
      }

      mBasals.add(scheduledBasal);
    }
  }

  private void parseLidBgReadingTaken(EntryFields fields) {
    // The glucose value is an unsigned short in mg/dL at offset 2 of chunk0, converted to the
    // internal unit.
    int bloodGlucoseMgdl = SignalUtility.parseUShortLittleEndian(fields.chunk0, 2);
    GKPumpReading gkReading = new GKPumpReading();
    gkReading.type = GKPumpReading.Type.MANUAL;
    gkReading.value = ConversionUtil.mgdlToInternal(bloodGlucoseMgdl);
    mReadings.add(gkReading);
  }

  private void parseLidBolexCompleted(EntryFields fields) {
    int bolusId = SignalUtility.parseUShortLittleEndian(fields.chunk0, 0);
    float extendedInsulinDelivered = SignalUtility.parseFloatLittleEndian(fields.chunk2, 0);

    // The ID in chunk0 ties this entry to the same bolus as its request and completion entries.
    // The bolus becomes extended if it is not already.
    GKBolus bolus = getOrCreateBolus(bolusId);
    GKExtendedBolus extendedBolus = getOrCreateExtendedBolus(bolus, bolusId);

    extendedBolus.extendedDelivery = extendedInsulinDelivered;
    // The total uses whatever initialDelivery holds now: an upfront 2.0 units already set by
    // LID_BOLUS_COMPLETED plus 3.0 extended give 5.0. If that completion entry comes later
    // instead, it overwrites insulinDelivered with the upfront amount alone.
    extendedBolus.insulinDelivered = extendedBolus.initialDelivery + extendedBolus.extendedDelivery;
  }

  private void parseLidBolusCompleted(EntryFields fields) {
    int bolusId = SignalUtility.parseUShortLittleEndian(fields.chunk0, 0);
    float insulinOnBoard = SignalUtility.parseFloatLittleEndian(fields.chunk1, 0);
    float insulinDelivered = SignalUtility.parseFloatLittleEndian(fields.chunk2, 0);

    GKBolus bolus = getOrCreateBolus(bolusId);
    // The cast truncates toward zero, so 2.7 units delivered are stored as 2.
    bolus.insulinDelivered = (int)insulinDelivered;
    // using the value from last Bolus request event if present
    if (bolus.insulinOnBoard == 0) {
      bolus.insulinOnBoard = (int)insulinOnBoard;
    }
    // The untruncated float becomes the upfront part of an extended bolus, but only if an earlier
    // entry already made the bolus extended.
    if (bolus instanceof GKExtendedBolus) {
      ((GKExtendedBolus) bolus).initialDelivery = insulinDelivered;
    }
  }

  private void parseLidBolusRequestedMsg1(EntryFields fields) {
    // The bolus ID is at offset 2 of chunk0 here, while the completion entries read it at offset
    // 0.
    int bolusId = SignalUtility.parseUShortLittleEndian(fields.chunk0, 2);
    int carbsAmount = SignalUtility.parseUShortLittleEndian(fields.chunk1, 2);
    int bloodGlucoseMgdl = SignalUtility.parseUShortLittleEndian(fields.chunk1, 0);
    float insulinOnBoard = SignalUtility.parseFloatLittleEndian(fields.chunk2, 0);
    long carbsRatio = SignalUtility.parseUIntLittleEndian(fields.chunk3, 0);

    GKBolus bolus = getOrCreateBolus(bolusId);
    bolus.bloodGlucoseInput = ConversionUtil.mgdlToInternal(bloodGlucoseMgdl);
    bolus.carbsInput = carbsAmount;
    bolus.carbsRatio = SignalUtility.toUInt(carbsRatio);
    // Insulin on board is set only while it is still 0, so the first non-zero value, from this
    // entry or a completion entry, wins. The cast truncates it.
    if (bolus.insulinOnBoard == 0) {
      bolus.insulinOnBoard = (int)insulinOnBoard;
    }
  }

  private void parseLidBolusRequestedMsg2(EntryFields fields) {
    int bolusId = SignalUtility.parseUShortLittleEndian(fields.chunk0, 2);
    short bolusType = SignalUtility.parseUByte(fields.chunk0, 1);
    short extendedBolusSplit = SignalUtility.parseUByte(fields.chunk0, 0);
    int extendedBolusDuration = SignalUtility.parseUShortLittleEndian(fields.chunk1, 2);
    int insulinSensitiviyFactor = SignalUtility.parseUShortLittleEndian(fields.chunk2, 2);
    int targetBloodGlucose = SignalUtility.parseUShortLittleEndian(fields.chunk2, 0);
    short override = SignalUtility.parseUByte(fields.chunk3, 3);
    GKBolus bolus = getOrCreateBolus(bolusId);

    // Type 2 with a zero sensitivity factor and a zero target counts as manual. Every other
    // combination, including zero values with another type, counts as suggested.
    if (bolusType == 2 && insulinSensitiviyFactor == 0 && targetBloodGlucose == 0) {
      bolus.type = GKBolus.Type.MANUAL;
    } else {
      bolus.type = GKBolus.Type.SUGGESTED;
    }

    // Type 1 with a non-zero duration makes the bolus extended. The type set just above goes to
    // the old object and reaches the extended one only through what GKExtendedBolus(bolus) takes
    // from it. The fields set below go to the extended object, because bolus is reassigned.
    if (bolusType == 1 && extendedBolusDuration != 0) {
      GKExtendedBolus extendedBolus = getOrCreateExtendedBolus(bolus, bolusId);
      bolus = extendedBolus;

      extendedBolus.extendedBolusSplit = extendedBolusSplit;
      extendedBolus.extendedBolusDuration = extendedBolusDuration;
    }
    bolus.insulinSensitivityFactor = insulinSensitiviyFactor;
    // This byte value and the 1.0 that MSG3 may set overwrite each other, so the entry parsed last
    // decides the stored override.
    bolus.override = override;
    bolus.targetBloodGlucose = targetBloodGlucose;
  }

  private void parseLidBolusRequestedMsg3(EntryFields fields) {
    int bolusId = SignalUtility.parseUShortLittleEndian(fields.chunk0, 2);
    float carbsInsulinRecommendation = SignalUtility.parseFloatLittleEndian(fields.chunk1, 0);
    float correctionInsulinRecommendation =
        SignalUtility.parseFloatLittleEndian(fields.chunk2, 0);
    float insulinRecommendation = SignalUtility.parseFloatLittleEndian(fields.chunk3, 0);

    GKBolus bolus = getOrCreateBolus(bolusId);
    bolus.insulinRecommendationForCorrection = (int)correctionInsulinRecommendation;
    bolus.insulinRecommendationForCarbs = (int)carbsInsulinRecommendation;

    // The sum is compared exactly with the pump's total. With 1.5 for carbs plus 0.5 for
    // correction, a total of 2.0 leaves override alone and a total of 2.5 sets it. Each stored
    // value is truncated to an int.
    float totalInsulinRecommendation = carbsInsulinRecommendation + correctionInsulinRecommendation;
    bolus.totalInsulinRecommendation = (int)totalInsulinRecommendation;

    if (totalInsulinRecommendation != insulinRecommendation) {
      // so far we can only know about that there was some user override,
      // but we don't know any details about it
      bolus.override = 1.0f;
    }
  }

  private void parseLidCannulaFilled() {
    createPumpEvent(GKPumpEvent.Type.PRIME_CANULA);
  }

  private void parseLidCartridgeFilled() {
    createPumpEvent(GKPumpEvent.Type.RESERVOIR_CHANGE);
  }

  private void parseLidIdp(EntryFields fields) {
    // The profile must have been listed in the profile list reply, which is read before any log
    // entry. An entry for an unlisted index is skipped, as its segments are.
    byte profileIndex = fields.chunk0[3];
    GKPumpSettings.GKPumpEventSettingsPair settingsPair = mProfileSettings.get(profileIndex);
    if (settingsPair == null) {
      return;
    }
    // The name is eight bytes, chunk2 followed by chunk3, decoded by new String with the platform
    // default charset. Any zero bytes stay in the string as characters.
    byte[] nameBuf = new byte[8];
    System.arraycopy(fields.chunk2, 0, nameBuf, 0, fields.chunk2.length);
    System.arraycopy(fields.chunk3, 0, nameBuf, fields.chunk2.length, fields.chunk3.length);

    // Segment entries read later use this id and name when they create the profile's settings.
    // This entry must therefore come before its profile's segment entries for those settings to
    // carry the id and name.
    settingsPair.profileId = profileIndex + "";
    settingsPair.profileName = new String(nameBuf);
  }

  private void parseLidIdpBolus(EntryFields fields) {
    // Minutes at offset 2 of chunk1 become seconds; for example, 240 gives 14400.
    int activeInsulinMinutes = SignalUtility.parseUShortLittleEndian(fields.chunk1, 2);
    mPumpSettings.activeInsulinTime = activeInsulinMinutes * 60;
  }

  private void parseLidIdpTdSeg(EntryFields fields) {
    // Segment entries for profile indexes that are not in the profile list are skipped.
    byte profileIndex = fields.chunk0[3];
    logger.e("IDP " + profileIndex);
    GKPumpSettings.GKPumpEventSettingsPair settingsPair = mProfileSettings.get(profileIndex);
    if (settingsPair == null) {
      return;
    }
    // Bit 0 of this flags byte marks a basal segment; otherwise the fields form a bolus segment.
    byte idpTdSegTons = fields.chunk0[2];
    short segmentIndex = SignalUtility.parseUByte(fields.chunk0, 1);
    int segmentStartHours = SignalUtility.parseUShortLittleEndian(fields.chunk1, 2);
    int basalRate = SignalUtility.parseUShortLittleEndian(fields.chunk1, 0);
    int insulinSensitivityFactor = SignalUtility.parseUShortLittleEndian(fields.chunk2, 2);
    int targetBloodGlucose = SignalUtility.parseUShortLittleEndian(fields.chunk2, 0);
    long carbsRatio = SignalUtility.parseUIntLittleEndian(fields.chunk3, 0);

    GKPumpEventSettingsSegment segment = new GKPumpEventSettingsSegment();
    segment.segmentId = segmentIndex + "";
    // The start field is multiplied by 60, so a value of 6 gives 360.
    segment.start = segmentStartHours * 60;
    segment.rate = basalRate;
    if (SignalUtility.testBit(idpTdSegTons, 0)) {
      // it's a basal
      if (settingsPair.basalSettings == null) {
        // The basal settings are created on the profile's first basal segment, with the id and
        // name the pair holds at that moment.
        settingsPair.basalSettings = new GKBasalSettings(
                settingsPair.profileId, settingsPair.profileName);
      }
      // ArrayUtils.add returns a new array one element longer and starts a one-element array when
      // the field is still null, so segments stay in log order.
      settingsPair.basalSettings.segments =
          ArrayUtils.add(settingsPair.basalSettings.segments, segment);
    } else {
      // it's a bolus
      if (settingsPair.bolusSettings == null) {
        settingsPair.bolusSettings = new GKBolusSettings(
                settingsPair.profileId, settingsPair.profileName);
      }

      // One segment object carries the sensitivity factor, carb ratio and target, and it is
      // appended to all three bolus segment arrays, so those arrays share it.
      GKBolusSettingsSegment bolusSegment = new GKBolusSettingsSegment(segment);

      bolusSegment.insulinSensitivityFactor = insulinSensitivityFactor;
      bolusSegment.insulinToCarbsRatio = (float) SignalUtility.toUInt(carbsRatio);
      bolusSegment.targetBloodGlucose = targetBloodGlucose;

      GKBolusSettings bolusSettings = settingsPair.bolusSettings;
      bolusSettings.isfSegments = ArrayUtils.add(bolusSettings.isfSegments, bolusSegment);
      bolusSettings.insulinToCarbRatioSegments =
          ArrayUtils.add(bolusSettings.insulinToCarbRatioSegments, bolusSegment);
      bolusSettings.targetBgSegments = ArrayUtils.add(bolusSettings.targetBgSegments, bolusSegment);
    }
  }

  private void parseLidParamGlobalSettings(EntryFields fields) {
    // Bit 1 of the type byte takes the quick bolus amount from offset 2 of chunk1; otherwise bit 2
    // takes it from offset 0. With both bits set, bit 1 wins, and with neither the setting is left
    // unchanged.
    byte typeIdx = fields.chunk0[3];
    if (SignalUtility.testBit(typeIdx, 1)) {
      int quickBolus = SignalUtility.parseUShortLittleEndian(fields.chunk1, 2);
      mPumpSettings.quickBolusAmount = quickBolus;
    } else if (SignalUtility.testBit(typeIdx, 2)) {
      int quickBolus = SignalUtility.parseUShortLittleEndian(fields.chunk1, 0);
      mPumpSettings.quickBolusAmount = quickBolus;
    }
  }

  private void parseLidPumpingResumed(byte[] textBuffer) {
    long secondsFromTandemStart = getTimestamp(textBuffer);
    // Stored raw; resumes are matched to suspend basals only in getPumpSyncParameters.
    mPumpingResumedTimestamps.add(secondsFromTandemStart);
  }

  private void parseLidPumpingSuspended(byte[] textBuffer) {
    long secondsFromTandemStart = getTimestamp(textBuffer);

    GKSuspendBasal suspendBasal = new GKSuspendBasal();
    Date timestamp = parseTandemTimestamp(secondsFromTandemStart);
    suspendBasal.pumpTimestamp = timestamp;
    suspendBasal.type = GKSuspendBasal.Type.MANUAL;
    suspendBasal.startTime = DateUtil.getSecondsFromMidnight(timestamp);
    // holds the start seconds until the matching resume event is applied
    suspendBasal.duration = SignalUtility.toUInt(secondsFromTandemStart);

    mBasals.add(suspendBasal);
  }

  private void parseLidTempRateActivated(byte[] textBuffer) {
    if (mCurrentBasalRateChange == null) {
      return;
    }
    long secondsFromTandemStart = getTimestamp(textBuffer);
    GKTemporaryBasal temp = new GKTemporaryBasal();
    Date timestamp = parseTandemTimestamp(secondsFromTandemStart);
    temp.startTime = DateUtil.getSecondsFromMidnight(timestamp);
    // holds the start seconds until the completion event is parsed
    temp.duration = SignalUtility.toUInt(secondsFromTandemStart);

    // Uses the most recent LID_BASAL_RATE_CHANGE; without one parsed before this entry, the entry
    // is skipped. Example: a commanded rate of 0.5 over a base of 1.0 gives a
    // percentage of 50.
    temp.rate = mCurrentBasalRateChange.commandedBasalRate;
    // This is float division, so a base rate of 0 gives Infinity, or NaN when the commanded rate
    // is also 0, instead of throwing.
    temp.percentage = mCurrentBasalRateChange.commandedBasalRate
        / mCurrentBasalRateChange.baseBasalRate * 100;

    mBasals.add(temp);
  }

  private void parseLidTempRateCompleted(byte[] textBuffer) {
    long secondsFromTandemStart = getTimestamp(textBuffer);
    GKTemporaryBasal temp = null;
    for (int i = mBasals.size() - 1; i >= 0 && temp == null; i--) {
      if (mBasals.get(i) instanceof GKTemporaryBasal) {
        temp = (GKTemporaryBasal) mBasals.get(i);
      }
    }
    if (temp == null) {
      return;
    }
    // Until now the temp basal's duration held its start seconds; this turns it into elapsed
    // seconds, e.g. start 5000 and completion 5900 give 900. It takes the most recent temporary
    // basal in mBasals, and the entry is skipped if there is none.
    temp.duration = SignalUtility.toUInt(secondsFromTandemStart) - temp.duration;
  }

  private void parseLidTubingFilled() {
    createPumpEvent(GKPumpEvent.Type.PRIME_TUBING);
  }

  private void parseLogEntry(byte[] buffer) {
    // The event code is a little-endian unsigned short at offset 9. Codes not listed in Event skip
    // the entry.
    int eventCode = SignalUtility.parseUShortLittleEndian(buffer, 9);
    Event event = Event.fromCode(eventCode);
    if (event != null) {
      // The chunks are cut out only for known events. Some parsers also take the full buffer to
      // read its timestamp.
      EntryFields fields = new EntryFields(buffer);
      switch (event) {
        case LID_BG_READING_TAKEN:
          parseLidBgReadingTaken(fields);
          break;
        case LID_BASAL_RATE_CHANGE:
          parseLidBasalRateChange(buffer, fields);
          break;
        case LID_BOLEX_COMPLETED:
          parseLidBolexCompleted(fields);
          break;
        case LID_BOLUS_COMPLETED:
          parseLidBolusCompleted(fields);
          break;

        case LID_BOLUS_REQUESTED_MSG1:
          parseLidBolusRequestedMsg1(fields);
          break;
        case LID_BOLUS_REQUESTED_MSG2:
          parseLidBolusRequestedMsg2(fields);
          break;
        case LID_BOLUS_REQUESTED_MSG3:
          parseLidBolusRequestedMsg3(fields);
          break;

        case LID_CANNULA_FILLED:
          parseLidCannulaFilled();
          break;
        case LID_CARTRIDGE_FILLED:
          parseLidCartridgeFilled();
          break;
        case LID_TUBING_FILLED:
          parseLidTubingFilled();
          break;

        case LID_PUMPING_RESUMED:
          parseLidPumpingResumed(buffer);
          break;
        case LID_PUMPING_SUSPENDED:
          parseLidPumpingSuspended(buffer);
          break;

        case LID_TEMP_RATE_ACTIVATED:
          parseLidTempRateActivated(buffer);
          break;
        case LID_TEMP_RATE_COMPLETED:
          parseLidTempRateCompleted(buffer);
          break;

        case LID_IDP:
          parseLidIdp(fields);
          break;
        case LID_IDP_TD_SEG:
          parseLidIdpTdSeg(fields);
          break;
        case LID_IDP_BOLUS:
          parseLidIdpBolus(fields);
          break;

        case LID_PARAM_GLOBAL_SETTINGS:
          parseLidParamGlobalSettings(fields);
          break;
      }
    }

    // The next entry is requested whether or not this entry was known, so one unknown code never
    // stalls the loop.
    requestNextLogEntry();
  }

  private void parseProfileListResponse(byte[] buffer) {
    // The count is at byte 3 and the indexes follow from byte 4. The 16-byte reply has room for
    // the count and six indexes before the timestamp.
    short numProfiles = SignalUtility.parseUByte(buffer, 3);
    logger.d("Parsing profile list, got " + numProfiles + " profile(s)...");
    // A LinkedHashMap keeps the pump's order, which getPumpSyncParameters relies on when it picks
    // the first bolus settings. A repeated index keeps only one entry.
    mProfileSettings = new LinkedHashMap<>(numProfiles);
    for (int i = 4; i <= 3 + numProfiles; i++) {
      logger.e("Profile: " + buffer[i]);
      mProfileSettings.put(buffer[i], new GKPumpSettings.GKPumpEventSettingsPair());
    }

    requestLogSize();
  }

  private void parseResponse(byte[] data) {
    // Ignore two consecutive new lines
    if (data.length == 2 && data[0] == '\n' && data[1] == '\n') {
      return;
    }

    // A chunk whose second byte is the ack code is treated as a whole ack and is not added to
    // mBuffer.
    if (data.length >= 2 && data[1] == COMMAND_ACK) {
      parseAck(data);
      return;
    }

    // Chunks accumulate across calls, and parsing waits until at least packetSize bytes are
    // buffered, for example 21 for the log size reply.
    mBuffer.append(data, 0, data.length);

    if (mBuffer.length() < mCurrentMessage.packetSize) {
      logger.d(
          Logging.Tags.METER, "Insufficient data length: " + "got [" + mBuffer.length() + "], "
              + "expect [" + mCurrentMessage.packetSize + "]");
      return;
    }

    byte bytes[] = mBuffer.toByteArray();
    if (bytes.length < MINIMUM_PACKET_SIZE) {
      handleError(MeterSyncProtocol.SyncProtocolError.INCOMPLETE_MESSAGE);
      return;
    }
    // The length byte must match the bytes actually buffered: a 21-byte log size reply must carry
    // 12. More bytes than one packet therefore fail here as a corrupt header.
    if (bytes[0] != DELIMITER_CHAR || (bytes[2] & 0xFF) != bytes.length - MINIMUM_PACKET_SIZE) {
      logger.e("length " + (bytes[2] & 0xFF) + " " + (bytes.length - MINIMUM_PACKET_SIZE)
          + " " + bytes[0] + " " + DELIMITER_CHAR);
      handleError(MeterSyncProtocol.SyncProtocolError.CORRUPT_HEADER);
      return;
    }
    if (bytes[1] != mCurrentMessage.responseCode) {
      logger.e("response CODE");
      handleError(MeterSyncProtocol.SyncProtocolError.CORRUPT_HEADER);
      return;
    }
    // validateChecksum zeroes the first byte and the last two bytes of this array, so the parsers
    // below must not read them.
    if (!validateChecksum(bytes)) {
      logger.e("CHECKSUM");
      handleError(MeterSyncProtocol.SyncProtocolError.CORRUPT_DATA);
      return;
    }

    // Handle the successful response.
    switch (mCurrentMessage) {
      // Each parser ends by sending the next request. A reply that fails the checks above leads to
      // another send only through the error handling.
      case VERSION_REQ:
        parseVersionResponse(bytes);
        break;
      case LOG_SIZE_REQ:
        parseSizeResponse(bytes);
        break;
      case LOG_ENTRY_SEQ_REQ:
        parseLogEntry(bytes);
        break;
      case IDP_LIST_REQ:
        parseProfileListResponse(bytes);
        break;
      default:
        break;
    }
  }

  private void parseSizeResponse(byte[] bytes) {
    // Three little-endian uints follow the header: the entry count, then the first and last
    // sequence numbers.
    mNumberOfEntries = SignalUtility.parseUIntLittleEndian(bytes, SIZE_HEADER + 0);
    mFirstSeqNum = SignalUtility.parseUIntLittleEndian(bytes, SIZE_HEADER + 4);
    mLastSeqNum = SignalUtility.parseUIntLittleEndian(bytes, SIZE_HEADER + 8);

    logger.i(String.format("Got sequence numbers: %d-%d [%d]",
            mFirstSeqNum, mLastSeqNum, mNumberOfEntries));

    requestLogEntries();
  }

  private Date parseTandemTimestamp(long sec) {
    // seconds elapsed since January 1, 2008 (local time)
    Calendar cal = new GregorianCalendar(2008, 0, 1);
    cal.setTimeInMillis(cal.getTimeInMillis() + sec * 1000);
    return cal.getTime();
  }

  private void parseVersionResponse(byte[] bytes) {
    logger.d("Parsing version response...");
    // Serial and model are little-endian uints at offsets 55 and 137 of the 147-byte reply, stored
    // as decimal strings.
    long serialNumber = SignalUtility.parseUIntLittleEndian(bytes, (SIZE_HEADER + 52));
    long modelNumber = SignalUtility.parseUIntLittleEndian(bytes, (SIZE_HEADER + 134));

    mPump = new GKPump();
    mPump.brand = "tandem";
    mPump.serialNumber = serialNumber + "";
    mPump.model = modelNumber + "";
    logger.d(mPump.getDescription());

    requestProfileList();
  }

  private byte[] payloadForUInt(long val) {
    // Four bytes from SignalUtility.appendBytesForUInt, used as the sequence number payload of log
    // entry requests.
    ByteArrayBuffer buffer = new ByteArrayBuffer(4);
    SignalUtility.appendBytesForUInt(buffer, val);
    return buffer.toByteArray();
  }

  private void requestLogEntries() {
    mParsingState = ParsingState.GET_ENTRIES;
    setCurrentMessage(Message.LOG_ENTRY_SEQ_REQ);
    // Set one below the first number, since requestNextLogEntry increments before sending. If the
    // last number is below the first, the sync completes at once without a request.
    mSeqNum = mFirstSeqNum - 1;
    requestNextLogEntry();
  }

  private void requestLogSize() {
    mParsingState = ParsingState.GET_SIZE;
    setCurrentMessage(Message.LOG_SIZE_REQ);
    mPayload = null; // Use the default payload
    resetStateAndResendMessage();
  }

  private void requestNextLogEntry() {
    ++mSeqNum;
    // The 1000 cap applies to the count read from the first sequence number. With first 900
    // and last 2000, only 900 through 1899 are requested.
    if (mSeqNum > mLastSeqNum || mSeqNum >= mFirstSeqNum + 1000) {
      // don't read more than 1000 entries
      complete();
    } else {
      progressChanged((int)mSeqNum, (int)mNumberOfEntries);
      // Each entry starts with a fresh retry count and an empty buffer, so earlier bytes never
      // leak into this reply.
      mRetryAttempts = 0;
      mPayload = payloadForUInt(mSeqNum);
      mBuffer.clear();
      resetStateAndResendMessage();
    }
  }

  private void requestProfileList() {
    mParsingState = ParsingState.GET_PROFILE_LIST;
    setCurrentMessage(Message.IDP_LIST_REQ);
    mPayload = null; // Use the default payload
    resetStateAndResendMessage();
  }

  private void requestVersion() {
    mParsingState = ParsingState.GET_VERSION;
    setCurrentMessage(Message.VERSION_REQ);
    mPayload = null; // Use the default payload
    resetStateAndResendMessage();
  }

  /**
   * Returns whether a send was made and a reply is still expected. Calls 1 to 5 send. The sixth
   * call sets ERROR and returns false, which onSyncError passes back.
   */
  private boolean resetStateAndResendMessage() {
    boolean dataWillBeReceived = true;
    if (++mRetryAttempts <= MAX_RETRY_ATTEMPTS) {
      if (mRetryAttempts == 1) {
        logger.d(Logging.Tags.METER, "Sending new message: " + mCurrentMessage);
      } else {
        logger.d(Logging.Tags.METER, "Resetting state and resending message.");
        // Drops any partial reply before resending, so the new reply starts a clean packet.
        mBuffer.clear();
      }
      sendCurrentMessage(mPayload);
    } else {
      logger.e(Logging.Tags.NONE, "MAX_RETRIES reached for message.");
      mParsingState = ParsingState.ERROR;
      dataWillBeReceived = false;
    }

    return dataWillBeReceived;
  }

  private byte[] addHeaderAndFooter(Message m, byte[] payload) {
    // The payload length is cast to one byte, so it can only express sizes up to 255.
    byte[] header = new byte[] { DELIMITER_CHAR, m.requestCode, (byte) payload.length };
    ByteArrayBuffer finalOut = new ByteArrayBuffer(MINIMUM_PACKET_SIZE + payload.length);

    // header
    finalOut.append(header, 0, header.length);

    // payload
    finalOut.append(payload, 0, payload.length);

    // timestamp
    SignalUtility.appendBytesForUIntBigEndian(finalOut, 0);

    // checksum
    int checksum = computeChecksum(finalOut);
    // For an empty VERSION_REQ payload, the sum is 0x52 for the code plus zeros for the length and
    // the timestamp, so 00 52 ends a 9-byte packet.
    SignalUtility.appendBytesForUShortBigEndian(finalOut, checksum);

    return finalOut.toByteArray();
  }

  private void sendCurrentMessage(byte[] payload) {
    // A null payload falls back to the message's default.
    byte[] data = (payload == null) ? mCurrentMessage.getDefaultPayload() : payload;

    data = addHeaderAndFooter(mCurrentMessage, data);
    logger.v("Out message data [" + data.length + "]: " + HexDump.dumpHexString(data));

    outputDirect(data);
  }

  private void setCurrentMessage(Message message) {
    mCurrentMessage = message;
    // Creates a new buffer sized for the expected reply and resets the retries, so each message
    // starts clean.
    mBuffer = new ByteArrayBuffer(mCurrentMessage.packetSize);
    mRetryAttempts = 0;
  }

  private boolean validateChecksum(byte[] data) {
    // The expected value is the big-endian last two bytes. They are zeroed before summing so they
    // add nothing, matching how the sum was built for sending.
    int expectedChecksum = SignalUtility.parseUShortBigEndian(data, data.length - SIZE_CHECKSUM);
    data[data.length - 1] = 0x00;
    data[data.length - 2] = 0x00;
    int actualChecksum = computeChecksum(data);

    if (actualChecksum != expectedChecksum) {
      logger.e("Wrong checksum, got: " + expectedChecksum + ", expected: " + actualChecksum);
      return false;
    }
    return true;
  }

  /**
   * Log entry types this class parses, matched by code. fromCode scans the values linearly and
   * returns null for any other code.
   */
  private enum Event {
    LID_BOLUS_COMPLETED(20),
    LID_BOLEX_COMPLETED(21),

    LID_BOLUS_REQUESTED_MSG1(64),
    LID_BOLUS_REQUESTED_MSG2(65),
    LID_BOLUS_REQUESTED_MSG3(66),

    LID_BASAL_RATE_CHANGE(3),
    LID_PUMPING_SUSPENDED(11),
    LID_PUMPING_RESUMED(12),
    LID_TEMP_RATE_ACTIVATED(2),
    LID_TEMP_RATE_COMPLETED(15),

    LID_BG_READING_TAKEN(16),

    LID_CANNULA_FILLED(61),
    LID_CARTRIDGE_FILLED(33),
    LID_TUBING_FILLED(63),

    LID_IDP(0x45),
    LID_IDP_TD_SEG(0x44),
    LID_IDP_BOLUS(0x46),
    LID_PARAM_GLOBAL_SETTINGS(0x4a);

    static Event fromCode(int code) {
      for (Event event : Event.values()) {
        if (event.code == code) {
          return event;
        }
      }
      return null;
    }

    public final int code;

    Event(int code) {
      this.code = code;
    }
  }

  /**
   * Each request has a request code, the code expected in byte 1 of its reply and in byte 3 of an
   * ack, and the full reply size in bytes to buffer before parsing.
   */
  private enum Message {
    VERSION_REQ((byte) 0x52, (byte) 0x51, 147),
    IDP_LIST_REQ((byte) 0xad, (byte) 0xae, 16),
    LOG_SIZE_REQ((byte) 0xa8, (byte) 0xa9, 21),
    LOG_ENTRY_SEQ_REQ((byte) 0x97, (byte) 0x7d, 45),
    LOG_ENTRY_SEQ_MULTI_REQ((byte) 0x98, (byte) 0x7d, 45);

    public final byte requestCode;
    public final byte responseCode;
    public final int packetSize;

    Message(byte requestCode, byte responseCode, int packetSize) {
      this.requestCode = requestCode;
      this.responseCode = responseCode;
      this.packetSize = packetSize;
    }

    /**
     * Returns an empty payload for every constant.
     */
    byte[] getDefaultPayload() {
      switch (this) {
        default:
          return new byte[] {};
      }
    }
  }

  /**
   * Steps of the request chain; each is set just before its request is sent.
   */
  private enum ParsingState {
    NONE,
    GET_VERSION,
    GET_PROFILE_LIST,
    GET_SIZE,
    GET_ENTRIES,
    DONE,
    ERROR;

    public boolean isInactiveState() {
      return this == NONE || this == DONE || this == ERROR;
    }
  }

  /**
   * Values from the last LID_BASAL_RATE_CHANGE entry. Temp rate entries read only the commanded
   * and base rates.
   */
  private static class BasalRateChange {
    public float commandedBasalRate;
    public float baseBasalRate;
    public float maxBasalRate;
    public int idp;
    public byte changeType;
  }

  private static class BolusSettings {
    final byte[] insulinDuration = new byte[2];
    final byte[] maxBolus = new byte[2];
    byte status;
    CarbEntry carbEntry;

    boolean isBolusEnterMethodSetUp() {
      return SignalUtility.testBit(status, 2);
    }

    boolean isInsulinDurationSetUp() {
      return SignalUtility.testBit(status, 0);
    }

    boolean isMaxBolusSetUp() {
      return SignalUtility.testBit(status, 1);
    }

    enum CarbEntry {
      UNITS_OF_INSULIN((byte) 0),
      CARBS((byte) 1);

      private final byte mValue;

      CarbEntry(byte value) {
        mValue = value;
      }

      static CarbEntry fromValue(byte value) {
        for (CarbEntry carbEntry : CarbEntry.values()) {
          if (carbEntry.mValue == value) {
            return carbEntry;
          }
        }
        return null;
      }
    }
  }

  /**
   * The four 4-byte data chunks of a log entry reply.
   */
  private static class EntryFields {
    public final byte[] chunk0, chunk1, chunk2, chunk3;

    public EntryFields(byte[] chunk0, byte[] chunk1, byte[] chunk2, byte[] chunk3) {
      this.chunk0 = chunk0;
      this.chunk1 = chunk1;
      this.chunk2 = chunk2;
      this.chunk3 = chunk3;
    }

    /**
     * The chunks start at offset 23 (the header plus 20) and span offsets 23 to 38. They end just
     * before the timestamp at offset 39 in a 45-byte reply.
     */
    public EntryFields(byte[] buffer) {
      final int firstChunkStart = SIZE_HEADER + 20;
      final int chunkSize = 4;
      chunk0 = new byte[chunkSize];
      chunk1 = new byte[chunkSize];
      chunk2 = new byte[chunkSize];
      chunk3 = new byte[chunkSize];
      System.arraycopy(buffer, firstChunkStart, chunk0, 0, chunk0.length);
      System.arraycopy(buffer, firstChunkStart + chunkSize, chunk1, 0, chunk1.length);
      System.arraycopy(buffer, firstChunkStart + chunkSize * 2, chunk2, 0, chunk2.length);
      System.arraycopy(buffer, firstChunkStart + chunkSize * 3, chunk3, 0, chunk3.length);
    }
  }

  private static class TimeDependentSettingsSegment {
    final byte[] startTime = new byte[2];
    final byte[] basalRate = new byte[2];
    final byte[] carbRatio = new byte[4];
    final byte[] targetBloodGlucose = new byte[2];
    final byte[] insulinSensitivityFactor = new byte[2];
    byte status;

    boolean isBasalRateAvailable() {
      return SignalUtility.testBit(status, 0);
    }

    boolean isCarbRatioAvailable() {
      return SignalUtility.testBit(status, 1);
    }

    boolean isInsulinSensitivityFactorAvailable() {
      return SignalUtility.testBit(status, 3);
    }

    boolean isTargetBloodGlucoseAvailable() {
      return SignalUtility.testBit(status, 2);
    }
  }
}
