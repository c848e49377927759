/*
 * Abstract base for Bluetooth Low Energy glucose meters that turns notification packets into
 * GKReading objects and drives a record-by-record sync. The caller sets mCurrentCharacteristic
 * before bytes arrive, and onBytesReceived routes each packet by that characteristic's UUID.
 * Record access control point replies give the record count or end-of-records status, measurement
 * packets append readings, and context packets add a meal tag to the newest reading. Device
 * information packets fill in the serial number, model number and meter clock. The count, received
 * and sequence fields are shared across packets, so the count reply must arrive before
 * measurements are stored.
 */
package com.garvelin.devicesync.meter;

import android.bluetooth.BluetoothGattCharacteristic;

import app.preferences.AppPreferences;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.devicesync.metersync.CommunicationParameters;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.MeterSyncProtocol;
import com.garvelin.devicesync.metersync.SyncHandler;
import com.garvelin.devicesync.metersync.bluetooth.BluetoothCommunicationParameters;
import com.garvelin.devicesync.metersync.bluetooth.StandardBluetoothMeterCommunication;
import com.garvelin.devicesync.metersync.bluetooth.StandardBluetoothSyncManager;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;
import com.garvelin.util.ConversionUtil;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.MeterNotSupportedException;
import com.garvelin.util.exception.SyncDeviceError;
import com.garvelin.util.exception.TransportNotSupportedException;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public abstract class BleMeter extends Meter implements DeviceCommunicationListener {

    /**
     * Connection timeout of 10 000 ms, public for callers outside this class.
     */
    public static final int BLE_METER_CONNECTION_TIMEOUT = 10 * 1000;
    /**
     * Receive timeout of 5 000 ms, passed to the superclass and reused by resetTimerTask().
     */
    private static final int BLE_METER_TIMEOUT = 5 * 1000;
    /**
     * Starting value of mNumRetries, so a record-access timeout can restart the sync at most three
     * times per meter instance.
     */
    private static final int NUM_RETRIES = 3;

    /**
     * The masks below pull apart the two-byte SFLOAT concentration: a 12-bit mantissa, then a
     * 4-bit signed exponent in the high nibble of the second byte.
     */
    private static final int BYTE_TO_INT_CONVERSION_MASK = 0xFF;
    private static final int FIRST_NIBBLE_TO_INT_CONVERSION_MASK = 0xF0;
    private static final int LAST_NIBBLE_TO_INT_CONVERSION_MASK = 0x0F;
    /**
     * Sign bit of the exponent nibble; when set, LOWEST_NEGATIVE_NIBBLE (-8) is added to the low
     * three bits to get a two's-complement value from -8 to 7.
     */
    private static final int CHECK_SIGN_MASK = 0x80;
    private static final int DISREGARD_SIGN_NIBBLE_MASK = 0x07;
    private static final int LOWEST_NEGATIVE_NIBBLE = -8;
    /**
     * Value of the low nibble of the type/sample byte that marks a control-solution test.
     */
    private static final int CONTROL_SOLUTION = 10;
    /**
     * Sentinel from getConcentration_mgdL meaning the value is unusable; the caller drops the
     * packet, because the error has already been raised.
     */
    private static final int INVALID_CONCENTRATION = Integer.MIN_VALUE;

    /**
     * Stays false until the record-count reply arrives; measurement packets received before then
     * are ignored.
     */
    private boolean mReadingsOnDeviceResponseReceived = false;
    /**
     * Expected number of readings: set from the count reply, lowered for missing records, and
     * replaced by the newest sequence number in backwards sync.
     */
    private int mReadingsOnDevice = 0;
    /**
     * Sequence number of the last measurement, counted down after each record-access reply in
     * backwards sync.
     */
    private int mSequenceNumber;
    private int mReadingsReceived = 0;
    protected String mModelNumber = null;
    /**
     * onBytesReceived reads this characteristic's UUID to route every packet, so it must point at
     * the characteristic that produced the bytes.
     */
    protected BluetoothGattCharacteristic mCurrentCharacteristic;
    /**
     * Retries left for record-access timeouts; it is decremented in onSyncError and never reset
     * here.
     */
    private int mNumRetries;
    private static final String PRESENT = "present";

    protected static final Logging logger = Logging.getLoggerForThisClass();

    public abstract List<UUID> getMeterSpecificServicesUuids();

    public abstract Map<UUID, List<UUID>> getMeterSpecificCharacteristicsUUids();

    public abstract UUID getDateTimeCharacteristicUuid();

    /**
     * Called from onDeviceReady when the units are not known yet; the subclass must then start the
     * sync itself.
     */
    protected abstract void getMeterUnits();

    public abstract SyncType getSyncType();

    /**
     * Converts the raw UTF-8 serial characteristic into the serial number stored for this meter.
     */
    protected abstract String createSerial(String serial);

    /**
     * LAST_BACKWARDS treats the first reading received as the newest and walks the sequence
     * numbers down; DUMP takes whatever the meter sends and stops at the first status reply.
     */
    public enum SyncType {
        LAST_BACKWARDS, DUMP
    }

    private enum ConcentrationUnits {
        MOL_L, KG_L
    }

    /**
     * Decoded from the first byte of a glucose measurement packet; it decides the packet length
     * and where each field sits.
     */
    private class MeasurementFlags {
        boolean timeOffsetPresent;
        boolean glucoseConcentrationPresent;
        boolean contextInformationFollows;
        ConcentrationUnits glucoseConcentrationUnits;
        boolean sensorStatusPresent;
    }

    private enum MedicationValueUnits {
        KG, L
    }

    /**
     * Decoded from the first byte of a measurement context packet; only the extended, carbohydrate
     * and meal flags change the parsing.
     */
    private class MeasurementContextFlags {
        boolean carbohydrateInfoPresent;
        boolean mealInfoPresent;
        boolean testerHealthPresent;
        boolean exerciseInfoPresent;
        boolean medicationInfoPresent;
        MedicationValueUnits medicationValueUnits;
        boolean hba1cPresent;
        boolean extendedFlagsPresent;
    }

    /**
     * Readings start empty, and the meter date defaults to the current GMT time until the meter's
     * date/time characteristic is read.
     */
    public BleMeter(SyncHandler syncHandler, SyncDeviceType syncDeviceType) throws MeterNotSupportedException, TransportNotSupportedException {
        super(syncHandler, BLE_METER_TIMEOUT, syncDeviceType);
        meterReadings = new ArrayList<GKReading>();
        meterDateGMT = DateUtil.getNowGMT();
        mNumRetries = NUM_RETRIES;
    }

    @Override
    protected CommunicationParameters createCommunicationParameters()
            throws MeterNotSupportedException, TransportNotSupportedException {
        // Only Bluetooth transport is supported; any other transport type throws.
        if (transportType == TransportType.BLUETOOTH) {
            return new BluetoothCommunicationParameters();
        } else {
            throw new TransportNotSupportedException();
        }
    }

    /**
     * Return the {@link StandardBluetoothMeterCommunication}
     */
    protected StandardBluetoothMeterCommunication getDeviceCommunication() {
        return getSyncManager().getDeviceCommunication();
    }

    /**
     * Returns null when the sync handler is not a StandardBluetoothSyncManager; the sync-start
     * calls in this class check for that.
     */
    protected StandardBluetoothSyncManager getSyncManager() {
        StandardBluetoothSyncManager syncManager;

        if (getSyncHandler() instanceof StandardBluetoothSyncManager) {
            syncManager = (StandardBluetoothSyncManager) getSyncHandler();
        } else {

            syncManager = null;
        }

        return syncManager;
    }

    @Override
    public void onBytesReceived(byte[] bytes) {
        logger.i("Bytes received: " + bytes.length);
        super.onBytesReceived(bytes);

        if (isSyncCompleted()) {
            return;
        }

        if (StandardBluetoothMeterCommunication.UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC.equals(mCurrentCharacteristic.getUuid())) {
            // A reply needs op code, operator and two data bytes; shorter packets raise a PARSE
            // error.
            if (isTooShort(bytes, 4)) {
                return;
            }
            int op_code = intFromOneByte(bytes[0]);
            int operand_code = intFromOneByte(bytes[1]);
            // Op code 5 with operator 0 carries the record count in little-endian bytes 2 and 3,
            // for example 2C 01 gives 300.
            if ((op_code == 5) && (operand_code == 0)) {
                mReadingsOnDevice = intFromTwoBytes(bytes[2], bytes[3]);
                logger.d("Number of readings on device: " + mReadingsOnDevice);
                mReadingsReceived = 0;
                mReadingsOnDeviceResponseReceived = true;
                // With no records nothing more will arrive, so the sync finishes at once.
                if (mReadingsOnDevice == 0) {
                    complete();
                }
            } else if ((op_code == 6) && (operand_code == 0)) {
                // Only byte 3, the result code, is read; result 6 means the requested record did
                // not exist.
                int result_code = intFromOneByte(bytes[3]);

                if (result_code == 6) {
                    logger.d("No record at index: " + mSequenceNumber);
                    //Decrement reading count, since this record was not found, but continue
                    //trying to load other records in range.
                    mReadingsOnDevice--;
                }
                //Backwards sync continues with the previous sequence number
                if (getSyncType() == SyncType.LAST_BACKWARDS) {
                    // Backwards sync does not finish here; the next record is requested by
                    // sequence number.
                    mSequenceNumber--;
                } else if ((getSyncType() == SyncType.DUMP) || checkFinishedSync(meterReadings.get(meterReadings.size() - 1))) {
                    complete();
                } else {
                    //Still waiting for reading below the lowest reading on meter
                    return;
                }
            } else {
                // Any other op code or operator combination aborts the sync with a PARSE error.
                logger.e(Logging.Tags.METER, "Error getting number of readings");
                error(SyncDeviceError.PARSE);
            }
        } else {
            if (StandardBluetoothMeterCommunication.UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC.equals(mCurrentCharacteristic.getUuid())) {
                if (isTooShort(bytes, 1)) {
                    return;
                }
                // Null means the meter's units conflict with the app and INCOMPATIBLE_UNITS has
                // already been raised.
                MeasurementFlags flags = readMeasurementFlags(bytes[0]);
                if (flags != null) {
                    //Ignore glucose measurements until we know how many we'll be receiving
                    if (mReadingsOnDeviceResponseReceived) {
                        // Flags 1, sequence 2, date/time 7, concentration 2 and type/location 1
                        // give 13 bytes; a time offset or sensor status adds 2 bytes each. The
                        // concentration is read even when its flag is clear.
                        int expectedLength = 13 + (flags.timeOffsetPresent ? 2 : 0) + (flags.sensorStatusPresent ? 2 : 0);
                        if (isTooShort(bytes, expectedLength)) {
                            return;
                        }
                        // Little-endian sequence number from bytes 1 and 2.
                        mSequenceNumber = intFromTwoBytes(bytes[1], bytes[2]);

                        //In backwards sync the first reading is the most recent
                        if (meterReadings.isEmpty() && (getSyncType() == SyncType.LAST_BACKWARDS)) {
                            // The newest sequence number becomes the expected count, so a meter
                            // whose newest record is 250 expects 250 readings and
                            // mNextSequenceNumber becomes 251.
                            mNextSequenceNumber = mSequenceNumber + 1;
                            mReadingsOnDevice = mSequenceNumber;
                        } else if (getSyncType() == SyncType.DUMP) {
                            // In DUMP this runs for every reading, so mNextSequenceNumber ends one
                            // past the last sequence number received.
                            mNextSequenceNumber = mSequenceNumber + 1;
                        }

                        // Bytes 3 to 9 hold the base date/time in the same 7-byte layout as the
                        // date/time characteristic.
                        Calendar timestamp = getTime(Arrays.copyOfRange(bytes, 3, 10));
                        //Keep the time stamp to the second level
                        timestamp.set(Calendar.MILLISECOND, 0);

                        int nextByte = 10;
                        if (flags.timeOffsetPresent) {
                            // The offset is a signed number of minutes, so bytes C4 FF give -60
                            // and move the time back one hour.
                            short timeOffset = shortFromTwoBytes(bytes[10], bytes[11]);
                            logger.i("Adding " + timeOffset + " minutes to time: " + timestamp.getTime());
                            timestamp.add(Calendar.MINUTE, timeOffset);
                            nextByte += 2;
                        }

                        // Java evaluates the arguments from left to right, so the low byte is
                        // passed first and nextByte ends two places later.
                        int bg = getConcentration_mgdL(bytes[nextByte++], bytes[nextByte++], flags.glucoseConcentrationUnits);
                        if (bg == INVALID_CONCENTRATION) {
                            return;
                        }

                        // Only the low nibble is kept; the high nibble of this byte is dropped.
                        int type_sample_location = bytes[nextByte++] & LAST_NIBBLE_TO_INT_CONVERSION_MASK;
                        int status;
                        if (flags.sensorStatusPresent) {
                            status = intFromTwoBytes(bytes[nextByte++], bytes[nextByte++]);
                        } else {
                            status = 0;
                            //Account for controls and other values coming in outside the BG range
                            bg = Math.max(Math.min(bg, GKReading.BG_VALUE_HI), GKReading.BG_VALUE_LO);
                        }

                        GKReading gkReading = new GKReading();
                        gkReading.timestampGMT = timestamp.getTime();

                        //Sensor status: bit 6 marks a low reading, bit 5 a high reading
                        if ((status & 1 << 6) > 0) {
                            gkReading.bg = GKReading.BG_VALUE_LO;
                        } else if ((status & 1 << 5) > 0) {
                            gkReading.bg = GKReading.BG_VALUE_HI;
                        } else {
                            gkReading.bg = bg;
                        }

                        if (type_sample_location == CONTROL_SOLUTION) {
                            gkReading.setControlled();
                        }
                        //No user tag; the meter tag may follow in the context characteristic
                        gkReading.userMealTag = 0;

                        // The reading is stored before any context packet arrives, because the
                        // context handler tags the last entry in meterReadings.
                        meterReadings.add(gkReading);
                        mReadingsReceived++;

                        //When context follows, completion is checked once the context arrives
                        if (!flags.contextInformationFollows) {
                            logger.d(Logging.Tags.METER, "Reading " + mReadingsReceived + " of " + mReadingsOnDevice + ": " + DateUtil.formatDateGMT(gkReading.timestampGMT) + ", " + gkReading.bg + "mgdL, Control " + gkReading.isControlled());
                            // Completion is checked only for readings without context; for the
                            // others the check runs when their context packet arrives.
                            if (mReadingsReceived >= mReadingsOnDevice) {
                                continuaSyncCompleted();
                            }
                        }
                        // Progress is reported even when the completion check is deferred.
                        progressChanged(mReadingsReceived, mReadingsOnDevice);
                    }
                }
            } else if (StandardBluetoothMeterCommunication.UUID_GLUCOSE_MEASUREMENT_CONTEXT_CHARACTERISTIC.equals(mCurrentCharacteristic.getUuid())) {
                //Associate tag w/ most recently added reading
                if (!meterReadings.isEmpty()) {
                    // Context packets that arrive before any reading are ignored without an error.
                    if (isTooShort(bytes, 1)) {
                        return;
                    }
                    int nextByte = 0;
                    GKReading gkReading = meterReadings.get(meterReadings.size() - 1);
                    MeasurementContextFlags flags = readMeasurementContextFlags(bytes[nextByte++]);
                    //Skip the sequence number
                    nextByte += 2;
                    if (flags.extendedFlagsPresent) {
                        // One extended-flags byte follows the sequence number when its flag is
                        // set.
                        nextByte++;
                    }
                    if (flags.carbohydrateInfoPresent) {
                        // A carbohydrate ID byte and a two-byte amount are skipped.
                        nextByte += 3;
                    }
                    if (flags.mealInfoPresent) {
                        // The meal byte must be present; fields after the meal byte are never
                        // parsed.
                        if (isTooShort(bytes, nextByte + 1)) {
                            return;
                        }
                        // Meal values 1 and 2 become meterMealTag 1 and 2; any other value leaves
                        // the tag as it was.
                        short value = SignalUtility.parseUByte(bytes, nextByte);
                        if (value < 3) {
                            if (value == 1) {
                                gkReading.meterMealTag = 1;
                            } else if (value == 2) {
                                gkReading.meterMealTag = 2;
                            }
                        }
                    }
                    logger.d(Logging.Tags.METER, "Reading " + mReadingsReceived + " of " + mReadingsOnDevice + ": " + DateUtil.formatDateGMT(gkReading.timestampGMT) + ", " + gkReading.bg + "mgdL, Control " + gkReading.isControlled() + ", meal " + gkReading.meterMealTag);
                    // Completion check deferred from the measurement packet that announced this
                    // context.
                    if (mReadingsReceived >= mReadingsOnDevice) {
                        continuaSyncCompleted();
                    }
                }
            } else if (StandardBluetoothMeterCommunication.UUID_DEVICE_SERIAL_NUMBER_CHARACTERISTIC.equals(mCurrentCharacteristic.getUuid())) {
                // The raw bytes are decoded as UTF-8 and passed to createSerial.
                String value = new String(bytes, Charset.forName("utf8"));
                serialNumber = createSerial(value);
                logger.i("Serial number: " + serialNumber);
            } else if (StandardBluetoothMeterCommunication.UUID_DEVICE_MODEL_NUMBER_CHARACTERISTIC.equals(mCurrentCharacteristic.getUuid())) {
                String modelNumber = new String(bytes, Charset.forName("utf8"));
                logger.i("Model number: " + modelNumber);
                this.mModelNumber = modelNumber;
            } else if (mCurrentCharacteristic.getUuid().equals(StandardBluetoothMeterCommunication.UUID_DATE_TIME_CHARACTERISTIC) || mCurrentCharacteristic.getUuid().equals(StandardBluetoothMeterCommunication.UUID_DATE_TIME_CHARACTERISTIC_ASCENCIA)) {
                if (isTooShort(bytes, 7)) {
                    return;
                }
                // Only the first 7 bytes are read; any extra bytes are ignored.
                meterDateGMT = getTime(bytes).getTime();
                logger.i("Meter date: " + meterDateGMT.toString());
            }
        }
    }

    /**
     * Hook for subclasses that need extra steps when the sync finishes; by default it just
     * completes.
     */
    protected void continuaSyncCompleted() {
        complete();
    }

    /**
     * Raises a PARSE error and returns true so that callers return at once; no bytes are read past
     * the shortfall.
     */
    private boolean isTooShort(byte[] bytes, int minLength) {
        if (bytes.length < minLength) {
            logger.e(Logging.Tags.METER, "Unexpected packet length: " + bytes.length);
            error(SyncDeviceError.PARSE);
            return true;
        }
        return false;
    }

    public void setCurrentCharacteristic(BluetoothGattCharacteristic mCurrentCharacteristic) {
        this.mCurrentCharacteristic = mCurrentCharacteristic;
    }

    /**
     * Units come from preferences unless the stored flag asks for a fresh read, the preferences
     * are missing, or the units are NOT_SET.
     */
    @Override
    public void onDeviceReady() {
        logger.i("Device ready.");
        boolean shouldGetUnits = AppPreferences.isBleMeterShouldGetUnits(syncHandler.getContext());
        GKPreferences gkPreferences = AppPreferences.getGKPreferences(syncHandler.getContext());
        //If we don't have the units, request them from the meter
        if ((gkPreferences == null) || (gkPreferences.meterUnits == BloodGlucoseUnits.NOT_SET.getValue())) {
            shouldGetUnits = true;
        }
        //If we already know the units, set them here so we have them for subsequent calls
        if (!shouldGetUnits) {
            // gkPreferences cannot be null here, because a null value forces shouldGetUnits to
            // true above.
            setUnits(BloodGlucoseUnits.getUnitFromValue(gkPreferences.meterUnits));
        }

        //Begin the meter-specific communication
        if (shouldGetUnits) {
            getMeterUnits();
        } else {
            // Skipped when the handler is not a StandardBluetoothSyncManager, so the sync then
            // does not start from here.
            if (getSyncManager() != null) {
                getSyncManager().startContinuaSync();
            }
        }
    }

    @Override
    public boolean onSyncError(MeterSyncProtocol.SyncProtocolError error) {
        if (mNumRetries > 0
                && error == MeterSyncProtocol.SyncProtocolError.TIMEOUT
                && mCurrentCharacteristic != null
                && mCurrentCharacteristic.getUuid().equals(StandardBluetoothMeterCommunication.UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC)) {

            // The superclass is told about the error, but its answer is ignored; returning true
            // tells the caller the error was handled by restarting the sync.
            super.onSyncError(error);

            //attempt to resync readings. This sync attempt will be retried <mNumRetries> times.
            mNumRetries--;
            if (getSyncManager() != null) {
                getSyncManager().startContinuaSync();
            }

            return true;
        } else {
            return super.onSyncError(error);
        }
    }

    /**
     * Restarts the receive timer with the default 5 000 ms.
     */
    public void resetTimerTask() {
        this.resetReceiveTimer(BLE_METER_TIMEOUT);
    }

    public void resetTimerTask(int timeout) {
        this.resetReceiveTimer(timeout);
    }

    /**
     * Maps flag bits 0 to 7 in order: carbohydrate, meal, tester health, exercise, medication,
     * medication units (set means L), HbA1c, extended flags. Several of them are decoded only for
     * the log.
     */
    private MeasurementContextFlags readMeasurementContextFlags(byte flags) {
        MeasurementContextFlags measurementContextFlags = new MeasurementContextFlags();
        measurementContextFlags.carbohydrateInfoPresent = ((flags & 1) > 0);
        measurementContextFlags.mealInfoPresent = ((flags & 2) > 0);
        measurementContextFlags.testerHealthPresent = ((flags & 4) > 0);
        measurementContextFlags.exerciseInfoPresent = ((flags & 8) > 0);
        measurementContextFlags.medicationInfoPresent = ((flags & 0x10) > 0);
        if ((flags & 0x20) > 0) {
            measurementContextFlags.medicationValueUnits = MedicationValueUnits.L;
        } else {
            measurementContextFlags.medicationValueUnits = MedicationValueUnits.KG;
        }
        measurementContextFlags.hba1cPresent = ((flags & 0x40) > 0);
        measurementContextFlags.extendedFlagsPresent = ((flags & 0x80) > 0);

        logger.d("Measurement Context Flags: " +
                "carbohydrateInfo " + (measurementContextFlags.carbohydrateInfoPresent ? PRESENT : "none") +
                ", mealInfo " + (measurementContextFlags.mealInfoPresent ? PRESENT : "none") +
                ", testerHealth " + (measurementContextFlags.testerHealthPresent ? PRESENT : "none") +
                ", exerciseInfo " + (measurementContextFlags.exerciseInfoPresent ? PRESENT : "none") +
                ", medicationInfo " + (measurementContextFlags.medicationInfoPresent ? PRESENT : "none") +
                ", medicationValueUnits " + measurementContextFlags.medicationValueUnits +
                ", hba1c " + (measurementContextFlags.hba1cPresent ? PRESENT : "none") +
                ", extendedFlags " + (measurementContextFlags.extendedFlagsPresent ? "follows" : "none")
        );
        return measurementContextFlags;
    }

    /**
     * Bit 0 is the time offset, bit 1 concentration present, bit 2 set means mol/L and clear means
     * kg/L, bit 3 sensor status, bit 4 context follows.
     */
    private MeasurementFlags readMeasurementFlags(byte flags) {
        MeasurementFlags measurementFlags = new MeasurementFlags();
        measurementFlags.timeOffsetPresent = ((flags & 1) > 0);
        measurementFlags.glucoseConcentrationPresent = ((flags & 2) > 0);
        if ((flags & 4) > 0) {
            measurementFlags.glucoseConcentrationUnits = ConcentrationUnits.MOL_L;
        } else {
            measurementFlags.glucoseConcentrationUnits = ConcentrationUnits.KG_L;
        }
        BloodGlucoseUnits bgUnits = measurementFlags.glucoseConcentrationUnits == ConcentrationUnits.MOL_L ? BloodGlucoseUnits.MMOL : BloodGlucoseUnits.MGDL;

        // The listed device types skip the unit check; for every other type a mismatch with the
        // expected units returns null after raising INCOMPATIBLE_UNITS.
        if (!((syncDeviceType == SyncDeviceType.ACCU_CHEK_AVIVA_CONNECT)
                || (syncDeviceType == SyncDeviceType.ACCU_CHEK_PERFORMA_CONNECT)
                || (syncDeviceType == SyncDeviceType.ACCU_CHEK_GUIDE)
                || (syncDeviceType == SyncDeviceType.ACCU_CHEK_GUIDE_ME)
                || (syncDeviceType == SyncDeviceType.ACCU_CHEK_INSTANT)
                || (syncDeviceType == SyncDeviceType.NIPRO_TRUE_METRIX_AIR))) {
            if (!checkUnits(bgUnits)) {
                error(SyncDeviceError.INCOMPATIBLE_UNITS);
                return null;
            }
        }

        measurementFlags.sensorStatusPresent = ((flags & 8) > 0);
        measurementFlags.contextInformationFollows = ((flags & 0x10) > 0);
        logger.d("Measurement Flags: " +
                "timeOffset " + (measurementFlags.timeOffsetPresent ? PRESENT : "none") +
                ", glucoseConcentration " + (measurementFlags.glucoseConcentrationPresent ? PRESENT : "none") +
                ", glucoseConcentrationUnits " + measurementFlags.glucoseConcentrationUnits +
                ", sensorStatus " + (measurementFlags.sensorStatusPresent ? PRESENT : "none") +
                ", contextInformation " + (measurementFlags.contextInformationFollows ? "follows" : "none"));
        return measurementFlags;
    }

    /**
     * Takes a little-endian two-byte year, then one byte each for month (starting at 1), day,
     * hour, minute and second, all read as GMT.
     */
    private Calendar getTime(byte[] dateTimeBytes) {
        int year = intFromTwoBytes(dateTimeBytes[0], dateTimeBytes[1]);
        int month = intFromOneByte(dateTimeBytes[2]);
        int day = intFromOneByte(dateTimeBytes[3]);
        int hour = intFromOneByte(dateTimeBytes[4]);
        int minute = intFromOneByte(dateTimeBytes[5]);
        int second = intFromOneByte(dateTimeBytes[6]);

        Calendar timestamp = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        //Month-1 because jan == 0, feb = 1 etc etc
        timestamp.set(year, month - 1, day, hour, minute, second);
        return timestamp;
    }

    /**
     * Masks to the unsigned range 0 to 255.
     */
    private int intFromOneByte(byte value) {
        return value & BYTE_TO_INT_CONVERSION_MASK;
    }

    /**
     * Unsigned little-endian 16-bit value, so 2C 01 gives 300.
     */
    protected int intFromTwoBytes(byte byte1, byte byte2) {
        return (byte1 & BYTE_TO_INT_CONVERSION_MASK) | ((byte2 & BYTE_TO_INT_CONVERSION_MASK) << 8);
    }

    /**
     * Signed little-endian 16-bit value; the high byte is not masked, so its sign carries into the
     * result.
     */
    private short shortFromTwoBytes(byte byte1, byte byte2) {
        return (short) (((byte1 & 0xFF)) | ((byte2) << 8));
    }

    private double sfloatExponentFromOneByte(byte value) {
        // The high nibble's low three bits are kept, and the sign bit adds -8, so B0 gives 3 - 8 =
        // -5.
        int exponent = ((value & FIRST_NIBBLE_TO_INT_CONVERSION_MASK) >> 4) & DISREGARD_SIGN_NIBBLE_MASK;
        if ((value & CHECK_SIGN_MASK) == CHECK_SIGN_MASK) {
            exponent = exponent + LOWEST_NEGATIVE_NIBBLE;
        }
        return exponent / 1;
    }

    private double sfloatMantissaFromTwoBytes(byte byte1, byte byte2) {
        // Unsigned 12-bit mantissa from the first byte plus the low nibble of the second, from 0
        // to 4095.
        int mantissa = (byte1 & BYTE_TO_INT_CONVERSION_MASK) | ((byte2 & LAST_NIBBLE_TO_INT_CONVERSION_MASK) << 8);
        return mantissa / 1.0f;
    }


    /**
     * Value is mantissa times 10 to the power of the exponent. For kg/L, bytes 78 B0 give 120
     * times 10^-5, which times 100000 is 120 mg/dL. For mol/L, bytes 41 C0 give 65 times 10^-4,
     * which times 1000 is 6.5 mmol/L.
     */
    private int getConcentration_mgdL(byte byte1, byte byte2, ConcentrationUnits concentrationUnits) {
        double mantissa = sfloatMantissaFromTwoBytes(byte1, byte2);
        double exponent = sfloatExponentFromOneByte(byte2);
        double value = mantissa * Math.pow(10.0, exponent);
        int value_internal = 0;
        if (concentrationUnits.equals(ConcentrationUnits.KG_L)) {
            value *= 100000.0;
            value_internal = ConversionUtil.mgdlToInternal(Math.round(value));
        } else if (concentrationUnits == ConcentrationUnits.MOL_L) {
            value *= 1000.0;
            value_internal = ConversionUtil.mmolToInternal(value);
        }

        //Special values
        if (byte2 == 0x07) {
            if (byte1 == (byte) 0xFE) {
                value_internal = GKReading.BG_VALUE_HI;
            } else if (byte1 == (byte) 0xFF) {
                error(SyncDeviceError.PARSE);
                value_internal = INVALID_CONCENTRATION;
            }
        } else if (byte2 == 0x08) {
            if (byte1 == 0x00) {
                error(SyncDeviceError.PARSE);
                value_internal = INVALID_CONCENTRATION;
            } else if (byte1 == 0x01) {
                error(SyncDeviceError.PARSE);
                value_internal = INVALID_CONCENTRATION;
            } else if (byte1 == 0x02) {
                value_internal = GKReading.BG_VALUE_LO;
            }
        }
        return value_internal;
    }

    /**
     * Bit 4 gives tag 1 and bit 5 gives tag 2; bit 4 wins when both are set, and 0 means no tag.
     */
    private int getMealTag(int tagByte) {
        int tag = 0;
        if ((tagByte & 0x10) != 0) {
            tag = 1;
        } else if ((tagByte & 0x20) != 0) {
            tag = 2;
        }
        return tag;
    }

    /**
     * In backwards sync this is the newest sequence number rather than a count from the meter.
     */
    public int getNumberOfReadingsOnDevice() {
        return mReadingsOnDevice;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public String getModelNumber() {
        return this.mModelNumber;
    }

    /**
     * Replaces any serial number produced by createSerial from the characteristic.
     */
    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }
}
