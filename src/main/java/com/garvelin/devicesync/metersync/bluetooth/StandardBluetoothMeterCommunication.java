/*
 * Runs one glucose-meter sync over Bluetooth LE: it opens a GATT connection from an address or
 * adopts one already open, finds the standard and meter-specific services and characteristics,
 * then walks the meter through reads, notification setups and record-access writes, passing each
 * received value to the device communication listener. Control works as a state machine keyed on
 * the StandardBluetoothSyncManager status: each request method sets a status, and the matching
 * GattCallback method checks that status to pick the next request. Characteristic writes share one
 * queue, so only one write is outstanding; onCharacteristicWrite releases the next. setParams must
 * be called before run.
 */
package com.garvelin.devicesync.metersync.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.garvelin.data.gkmodels.GKMeter;
import com.garvelin.devicesync.meter.BleMeter;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.BluetoothDeviceException;
import com.garvelin.util.exception.DeviceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.util.ByteArrayBuffer;

/**
 * A facade translating between the SyncManager's communication with the Meter, and the underlying
 * communication with the meter through Android's Bluetooth stack.
 */
@TargetApi(18)
public class StandardBluetoothMeterCommunication extends ThreadedDeviceCommunication {

    /**
     * Identifiers compared against discovered services and against the characteristic passed to
     * each callback; the two date-time characteristic identifiers are handled the same way in both
     * read and change callbacks.
     */
    public static final UUID UUID_DATE_TIME_SERVICE = UUID.fromString("");
    public static final UUID UUID_GLUCOSE_SERVICE = UUID.fromString("");
    public static final UUID UUID_DEVICE_INFORMATION_SERVICE = UUID.fromString("");
    public static final UUID UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_GLUCOSE_MEASUREMENT_CONTEXT_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_GLUCOSE_FEATURE_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_DEVICE_MODEL_NUMBER_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_DEVICE_SERIAL_NUMBER_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_DATE_TIME_CHARACTERISTIC = UUID.fromString("");
    public static final UUID UUID_DATE_TIME_CHARACTERISTIC_ASCENCIA = UUID.fromString("");
    /**
     * Identifies the configuration descriptor on a characteristic; writing
     * ENABLE_NOTIFICATION_VALUE or ENABLE_INDICATION_VALUE into it is how sendRequest, powerDown
     * and requestMeterUnits switch on updates from the meter.
     */
    public static final UUID UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR =
            UUID.fromString("");
    private static final Logging logger = Logging.getLoggerForThisClass();
    /**
     * Supplies the meter, the current status and the onError path; the status read from here
     * decides every branch in GattCallback.
     */
    private StandardBluetoothSyncManager syncManager;
    /**
     * Created on the first address-based connection and then reused, so later reconnects report
     * into the same callback object.
     */
    private GattCallback mGattCallback;
    /**
     * Meter-supplied service UUIDs; the constructor replaces null with an empty list so
     * onServicesDiscovered can loop without a null check.
     */
    private List<UUID> mMeterSpecificServiceUuuids;
    /**
     * Meter-specific characteristic UUIDs keyed by service UUID; a service with no entry
     * contributes no characteristics.
     */
    private Map<UUID, List<UUID>> mMeterSpecificCharacteristicUuids;
    /**
     * Appended to in onServicesDiscovered and never cleared in this class; the getter hands out
     * this same list object.
     */
    private List<BluetoothGattService> mMeterSpecificServices = new ArrayList<BluetoothGattService>();
    /**
     * Characteristics whose change notifications are forwarded to the listener by the final branch
     * of onCharacteristicChanged.
     */
    private List<BluetoothGattCharacteristic> mMeterSpecificCharacteristics = new ArrayList<BluetoothGattCharacteristic>();
    private Context context;
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The connection in use, either opened here from mParams.address or taken from mParams.gatt;
     * close() only releases one opened here.
     */
    private BluetoothGatt mBluetoothGatt;
    /**
     * Connection parameters; setUpBluetoothGatt reads mParams.gatt directly, so this must be set
     * before run or any request method.
     */
    private StandardBluetoothSyncManager.Params mParams;
    private BluetoothGattService glucoseService, dateTimeService, deviceInformationService;
    /**
     * Resolved in onServicesDiscovered; the model number, serial number, date-time and measurement
     * context characteristics may stay null, and the request methods then skip straight to the
     * following step.
     */
    private BluetoothGattCharacteristic glucoseMeasurementCharacteristic, glucoseMeasurementContextCharacteristic,
                                        racpCharacteristic, deviceModelNumberCharacteristic,
                                        deviceSerialNumberCharacteristic, dateTimeCharacteristics;

    /**
     * Raised by sendRequest just before a characteristic write and cleared by
     * onCharacteristicWrite on GATT_SUCCESS; while raised, addRequestToQueue only enqueues. It is
     * volatile because request methods and GATT callbacks both read and write it.
     */
    private volatile boolean mWaitingRequestResponse;
    /**
     * FIFO of pending characteristic writes, released one at a time, each after the previous
     * write's success callback.
     */
    private volatile LinkedList<BleWriteRequest> mRequestQueue;
    /**
     * The characteristic uuid to check for before reading from meter.
     */
    private UUID mUuidDateTimeCharacteristic;
    /**
     * Bluetooth characteristic for writing a special power down command if needed
     */
    private BluetoothGattCharacteristic mPowerDownChar;
    /**
     * Byte array with the authentication to write OPTIONAL
     */
    private byte[] mPowerDownAuthRequest;
    /**
     * Bluetooth characteristic for writing a special check display units command if needed
     */
    private BluetoothGattCharacteristic mMeterUnitsChar;
    /**
     * Byte array with the units authentication to write OPTIONAL
     */
    private byte[] mMeterUnitsAuthRequest;

    /**
     * Looks up the Bluetooth manager and adapter from the context and copies the meter's service,
     * characteristic and date-time UUIDs up front, so discovery later needs only the GATT.
     */
    public StandardBluetoothMeterCommunication(Context context,
                                               StandardBluetoothSyncManager syncManager) {
        this.context = context;
        this.syncManager = syncManager;

        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) context.getSystemService(
                    Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                logger.e("Unable to initialize BluetoothManager.");
            }
        }
        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            logger.e("Unable to obtain a BluetoothAdapter.");
        }

        BleMeter bleMeter = (BleMeter) this.syncManager.getMeter();
        mMeterSpecificServiceUuuids = bleMeter.getMeterSpecificServicesUuids();
        mMeterSpecificCharacteristicUuids = bleMeter.getMeterSpecificCharacteristicsUUids();
        mUuidDateTimeCharacteristic = bleMeter.getDateTimeCharacteristicUuid();
        // Null lists from the meter become empty collections, so a meter with no extra services
        // adds nothing during discovery.
        if (mMeterSpecificServiceUuuids == null)
            mMeterSpecificServiceUuuids = new ArrayList<>();
        if (mMeterSpecificCharacteristicUuids == null)
            mMeterSpecificCharacteristicUuids = new HashMap<>();

        // The queue starts empty and unblocked, so the first addRequestToQueue call sends at once.
        mRequestQueue = new LinkedList<>();
        mWaitingRequestResponse = false;

    }

    /**
     * Appends the write and sends immediately only when no write awaits its callback; otherwise
     * onCharacteristicWrite sends it later. Example: queuing A then B with nothing pending sends A
     * at once and holds B until A's write succeeds.
     */
    private void addRequestToQueue(BluetoothGattCharacteristic characteristic, byte[] command) {
        mRequestQueue.add(new BleWriteRequest(characteristic, command));
        logger.d("Adding to queue : " + characteristic.getUuid().toString());
        if (!mWaitingRequestResponse) dequeNextRequest();
        else logger.d("Waiting for last write response, delaying request..");
    }

    /*
     * Close existing Bluetooth GATT connection.
     */
    private void close() {
        // With nothing connected there is nothing to release.
        if (mBluetoothGatt == null) {
            return;
        }
        // Only a connection this class opened itself is closed; an adopted mParams.gatt stays open
        // and mBluetoothGatt keeps pointing at it, so hasInactiveBluetoothGatt will not reconnect
        // afterwards.
        if (mParams.gatt == null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    /**
     * Takes the oldest request and hands it to sendRequest, which raises mWaitingRequestResponse
     * again; an empty queue leaves the flag as onCharacteristicWrite cleared it.
     */
    private void dequeNextRequest() {
        if (mRequestQueue.size() > 0) {
            BleWriteRequest request = mRequestQueue.getFirst();
            mRequestQueue.removeFirst();
            sendRequest(request.characteristic, request.command);
        }
    }

    /*
     * Initiate Bluetooth GATT connection and check that device is available.
     */
    private BluetoothGatt getBluetoothGattFromAddress() {
        // Releasing a connection opened earlier keeps a second connectGatt from leaving the
        // previous client open.
        close();

        final String address = mParams.address;

        // With no address there is nothing to connect to: the error goes to the sync manager and
        // null is returned, which hasInactiveBluetoothGatt then reports as inactive.
        if (address == null) {
            syncManager.onError(new BluetoothDeviceException());
            return null;
        }

        if (mGattCallback == null) {
            // The only construction of GattCallback in this class, with blind mode off and no
            // connection listener.
            mGattCallback = new GattCallback(false, null);
        }

        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect false asks for a direct connection; the outcome arrives later in
        // GattCallback.onConnectionStateChange, not through the returned object.
        return device.connectGatt(context, false, mGattCallback);
    }

    /*
     * Return instance of meter for this sync.
     */
    private BleMeter getMeter() {
        return (BleMeter) this.syncManager.getMeter();
    }

    /**
     * Connects lazily on first use: a null mBluetoothGatt triggers setUpBluetoothGatt, and true is
     * returned only if that still left it null. Every caller treats true as an error and stops.
     */
    private boolean hasInactiveBluetoothGatt() {
        if (mBluetoothGatt == null) {
            setUpBluetoothGatt();
        }
        return (mBluetoothGatt == null);
    }

    /**
     * Second half of the power-down handshake, reached from onDescriptorRead once the indication
     * descriptor of mPowerDownChar has been written and read back; it queues the stored
     * authentication bytes as a characteristic write.
     */
    private void powerDownPhaseTwo() {
        logger.i("Starting power down procedure");
        syncManager.setStatus(StandardBluetoothSyncManager.Status.POWER_DOWN_PHASE_TWO);

        addRequestToQueue(mPowerDownChar, mPowerDownAuthRequest);
    }

    private void requestLastReading(BluetoothGattCharacteristic racpCharacteristic) {
        logger.i("Requesting last stored reading");
        // Fixed two-byte command written to the record access control point through the queue; its
        // reply is handled under GET_STORED_READINGS in onCharacteristicChanged.
        byte[] lastMessage = new byte[]{1, 6};
        sendReadingsRequest(racpCharacteristic, lastMessage);
    }

    /**
     * Obtain display units, use device/meter specific, if needed.
     */

    private void requestMeterUnitsPhaseTwo() {
        logger.i("Getting meter display units...");
        syncManager.setStatus(StandardBluetoothSyncManager.Status.CHECK_UNITS_PHASE_TWO);

        // Runs after the units characteristic's descriptor has been written and read back; like
        // every command, the write waits its turn in the queue.
        addRequestToQueue(mMeterUnitsChar, mMeterUnitsAuthRequest);
    }

    private void requestNextReading(
            BluetoothGattCharacteristic racpCharacteristic) {
        // Called only from the stored-readings branch of onCharacteristicChanged in LAST_BACKWARDS
        // syncs, once per reply while the meter's sequence number is zero or more, always using
        // the meter's current number.
        int startingSeqNum = getMeter().getSequenceNumber();

        logger.i("Request stored reading at sequence number: " + startingSeqNum);

        // Capacity 7 is sized for three leading bytes plus two unsigned-short values, the same
        // sequence number appended twice.
        ByteArrayBuffer baf = new ByteArrayBuffer(7);
        byte[] nextMessage = new byte[]{};

        baf.append(nextMessage, 0, 3);

        SignalUtility.appendBytesForUShort(baf, startingSeqNum);
        SignalUtility.appendBytesForUShort(baf, startingSeqNum);

        sendReadingsRequest(racpCharacteristic, baf.toByteArray());
    }

    /**
     * Request the readings in order, continuing from the given sequence number.
     *
     * @param sequenceNumber Starting sequence number to request readings from
     */
    private void requestReadingsAfterSequenceNumber(BluetoothGattCharacteristic racpCharacteristic,
                                                    int sequenceNumber) {
        logger.i("Request stored readings after sequence number: " + sequenceNumber);
        // Capacity 5 is sized for three leading bytes and one unsigned-short sequence number;
        // chosen when a known meter has a nextReadingIndex above zero, so the request starts from
        // that index instead of the first record.
        ByteArrayBuffer baf = new ByteArrayBuffer(5);
        byte[] nextMessage = new byte[]{};
        baf.append(nextMessage, 0, 3);
        SignalUtility.appendBytesForUShort(baf, sequenceNumber);
        sendReadingsRequest(racpCharacteristic, baf.toByteArray());
    }

    /*
     * Build and send request to get all readings on device.
     */
    private void requestStoredReadings(BluetoothGattCharacteristic racpCharacteristic) {
        logger.i("Sending read stored readings request");
        // Used for a meter not yet known by serial number, or one whose nextReadingIndex is zero
        // or less; the fixed two-byte command asks for the stored records in one request.
        byte[] codeArray = new byte[]{1, 1};

        sendReadingsRequest(racpCharacteristic, codeArray);
    }

    private void sendReadingsRequest(
            BluetoothGattCharacteristic racpCharacteristic, byte[] codeArray) {
        // GET_STORED_READINGS is set before queueing so the reply is routed to the stored-readings
        // branch of onCharacteristicChanged; the status changes even when the write itself must
        // still wait in the queue.
        syncManager.setStatus(
                StandardBluetoothSyncManager.Status.GET_STORED_READINGS);

        addRequestToQueue(racpCharacteristic, codeArray);
    }

    private void setUpBluetoothGatt() {
        // Without a supplied connection, a new one is started from the address and the status
        // becomes CONNECTING, which onServicesDiscovered requires before it resolves anything; a
        // supplied mParams.gatt is adopted without touching the status.
        if (mParams.gatt == null) {
            mBluetoothGatt = getBluetoothGattFromAddress();
            syncManager.setStatus(
                    StandardBluetoothSyncManager.Status.CONNECTING);
        } else {
            logger.e("STARTING DEVICE COMM");
            mBluetoothGatt = mParams.gatt;
        }
    }

    @Override
    public void initializeCommunication(Context context, SyncManager syncManager)
            throws DeviceException {
        // Drops any connection this class opened and rearms the meter's timer with 10 * 1000 =
        // 10000.
        close();
        getMeter().resetTimerTask(10 * 1000);
    }

    void powerDown(final BluetoothGattCharacteristic powerDownChar, final byte[] authRequest) {
        // Phase one of power-down: turns on indications for the power-down characteristic through
        // its configuration descriptor. The read-back in onDescriptorRead under
        // POWER_DOWN_PHASE_ONE calls powerDownPhaseTwo, which is why the characteristic and bytes
        // are kept in fields.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }
        logger.i("Enabling power down characteristics: " + powerDownChar.getUuid());

        mPowerDownChar = powerDownChar;
        mPowerDownAuthRequest = authRequest;

        // Start with phase one.
        syncManager.setStatus(StandardBluetoothSyncManager.Status.POWER_DOWN_PHASE_ONE);
        mBluetoothGatt.setCharacteristicNotification(mPowerDownChar, true);

        final BluetoothGattDescriptor descriptor =
                mPowerDownChar.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // The descriptor write goes straight to the GATT and does not pass through the write
        // queue.
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    protected void requestInitOne() {
        // Starts initialization by enabling notifications on the glucose measurement
        // characteristic. onDescriptorWrite reads the descriptor back and onDescriptorRead then
        // moves INITIALIZATION_ONE to TWO (context notifications), or straight to THREE when no
        // context characteristic was found; THREE enables RACP indications and then
        // requestNumReadings follows.
        syncManager.setStatus(
                StandardBluetoothSyncManager.Status.INITIALIZATION_ONE);
        // First we turn on indication/notification.
        logger.i("Getting glucose measurement");
        // write the descriptor
        sendRequest(glucoseMeasurementCharacteristic, false);
    }

    protected void requestMeterDateTime() {
        // Third link of the read chain model number, serial number, date time, initialization; a
        // found characteristic is read and onCharacteristicRead under GET_DATE_TIME calls
        // requestInitOne, otherwise requestInitOne is called directly.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }

        if (dateTimeCharacteristics != null) {
            syncManager.setStatus(
                    StandardBluetoothSyncManager.Status.GET_DATE_TIME);
            logger.i("Getting meter date time");
            mBluetoothGatt.readCharacteristic(dateTimeCharacteristics);
        } else {
            requestInitOne();
        }
    }

    void requestMeterUnits(final BluetoothGattCharacteristic meterUnitsChar,
                           final byte[] authRequest) {
        // Same two-phase handshake as powerDown, tracked with the CHECK_UNITS statuses so
        // onDescriptorRead dispatches to requestMeterUnitsPhaseTwo.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }
        logger.i("Enabling meter units characteristics: " + meterUnitsChar.getUuid());

        mMeterUnitsChar = meterUnitsChar;
        mMeterUnitsAuthRequest = authRequest;

        // Start with phase one.
        syncManager.setStatus(StandardBluetoothSyncManager.Status.CHECK_UNITS_PHASE_ONE);
        mBluetoothGatt.setCharacteristicNotification(mMeterUnitsChar, true);

        final BluetoothGattDescriptor descriptor =
                mMeterUnitsChar.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    protected void requestModelNumber() {
        // Head of the read chain. Each link sets its own status first, then either reads its
        // characteristic and lets onCharacteristicRead call the next link, or calls the next link
        // itself when discovery found no such characteristic.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }

        syncManager.setStatus(
                StandardBluetoothSyncManager.Status.GET_MODEL_NUMBER);

        if (deviceModelNumberCharacteristic != null) {
            logger.i("Getting model number");
            mBluetoothGatt.readCharacteristic(
                    deviceModelNumberCharacteristic);
        } else {
            requestSerialNumber();
        }
    }

    protected void requestNumReadings(BluetoothGatt gatt,
                                      BluetoothGattCharacteristic racpCharacteristic) {
        logger.i("Sending read number of readings request");
        // GET_NUMBER_OF_READINGS routes the RACP reply to the count branch of
        // onCharacteristicChanged, which then chooses which readings to request.
        syncManager.setStatus(
                StandardBluetoothSyncManager.Status.GET_NUMBER_OF_READINGS);
        byte[] requestNum = new byte[]{};

        addRequestToQueue(racpCharacteristic, requestNum);
    }

    protected void requestSerialNumber() {
        // Second link of the read chain; without a serial number characteristic it moves on to
        // requestMeterDateTime.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }

        syncManager.setStatus(
                StandardBluetoothSyncManager.Status.GET_SERIAL_NUMBER);

        if (deviceSerialNumberCharacteristic != null) {
            logger.i("Getting serial number");
            mBluetoothGatt.readCharacteristic(
                    deviceSerialNumberCharacteristic);
        } else {
            requestMeterDateTime();
        }
    }

    @Override
    public void run() {
        logger.i("Starting sync with meter");
        // Only starts or adopts the connection; every later step is driven from GattCallback.
        setUpBluetoothGatt();
    }

    @Override
    public void sendSignal(byte[] signal) {
    }

    @Override
    public void stopCommunication() {
        // Follows close(): a supplied connection is left open.
        close();
    }

    /**
     * Simple interface for the actual transmission, separated from the potential meter specific
     * implementation for full control.
     *
     * @param characteristic the characteristic to request
     * @param indication     true if indication requested, false if notification
     */
    protected void sendRequest(BluetoothGattCharacteristic characteristic, boolean indication) {
        // Also used for setup steps, so a missing connection is created here on first use.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }

        // Enabling local delivery is not enough on its own; the meter starts sending once the
        // configuration descriptor is written, whose completion arrives in onDescriptorWrite.
        mBluetoothGatt.setCharacteristicNotification(characteristic, true);

        final BluetoothGattDescriptor descriptor =
                characteristic.getDescriptor(UUID_CLIENT_CHARACTERISTIC_CONFIGURATION_DESCRIPTOR);
        if (indication) descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        else descriptor
                .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        mBluetoothGatt.writeDescriptor(descriptor);
    }

    void sendRequest(BluetoothGattCharacteristic characteristic, byte[] codeArray) {
        // Callers reach this through addRequestToQueue or dequeNextRequest, which have already
        // checked the waiting flag.
        if (hasInactiveBluetoothGatt()) {
            syncManager.onError(new BluetoothDeviceException());
            return;
        }

        // Raised before the write so a request added meanwhile is queued instead of sent alongside
        // this one.
        mWaitingRequestResponse = true;
        characteristic.setValue(codeArray);
        // WRITE_TYPE_DEFAULT asks for a write with response, which produces the
        // onCharacteristicWrite callback that releases the next queued request.
        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

        // A false return is only logged; mWaitingRequestResponse is left raised.
        boolean sent = mBluetoothGatt.writeCharacteristic(characteristic);
        if(!sent)
            logger.e("Failed to write characteristic " + characteristic.getUuid().toString() + " with data: " +
                SignalUtility.byteArrayToString(codeArray));
    }

    @Override
    public int getMaxParsedByteCount() {
        return 0;
    }

    public List<BluetoothGattCharacteristic> getMeterSpecificCharacteristics() {
        // Returns the list filled during discovery itself, so callers see later additions.
        return mMeterSpecificCharacteristics;
    }

    public List<BluetoothGattService> getMeterSpecificServices() {
        return mMeterSpecificServices;
    }

    public StandardBluetoothSyncManager.Params getParams() {
        return mParams;
    }

    public void setParams(StandardBluetoothSyncManager.Params mParams) {
        this.mParams = mParams;
    }

    /**
     * One pending write: the characteristic and the bytes set on it when the request is dequeued.
     */
    private class BleWriteRequest {
        public byte[] command;
        public BluetoothGattCharacteristic characteristic;

        public BleWriteRequest(BluetoothGattCharacteristic characteristic, byte[] command) {
            this.characteristic = characteristic;
            this.command = command;
        }
    }

    /**
     * Optional listener given each connection state change after GattCallback has done its own
     * handling.
     */
    public interface GattConnectionCallback {

        void onConnectionStateChange(int newState, int status);

    }

    /**
     * Receives every GATT event for the connection and routes it by characteristic UUID and
     * current sync status.
     */
    public class GattCallback extends BluetoothGattCallback {
        private GattConnectionCallback mConnectionCallback;

        /**
         * When true, a disconnect leaves status and connection alone, and the timer is not reset
         * while CONNECTING; the only construction in this class passes false.
         */
        private boolean mBlindMode = false;

        private GattCallback(boolean blindMode, GattConnectionCallback connectionCallback) {
            mBlindMode = blindMode;
            mConnectionCallback = connectionCallback;
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Any incoming data counts as progress for the meter's timer.
            getMeter().resetTimerTask();
            logger.i("BluetoothGattCallback.onCharacteristicChanged(): "
                            + characteristic.getUuid());

            if (characteristic
                    .getUuid()
                    .equals(UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC)) {
                if (syncManager
                        .getStatus()
                        .equals(
                                StandardBluetoothSyncManager.Status.GET_NUMBER_OF_READINGS)) {
                    // The bytes go to the listener before getNumberOfReadingsOnDevice is read
                    // below, so the count is read only after the listener has handled this reply.
                    byte[] value = characteristic.getValue();
                    getMeter().setCurrentCharacteristic(characteristic);
                    deviceCommunicationListener.onBytesReceived(value);

                    BleMeter meter = getMeter();
                    int numReadingsOnDevice = meter.getNumberOfReadingsOnDevice();
                    // With zero readings nothing further is requested from here.
                    if (numReadingsOnDevice > 0) {
                        if (meter.getSyncType() == BleMeter.SyncType.LAST_BACKWARDS) {
                            requestLastReading(racpCharacteristic);
                        } else {
                            // check if we are starting a new meter
                            String deviceSerial = meter.getSerialNumber();
                            GKMeter currentMeter = meter.getMeterBySerialNumber(deviceSerial);
                            boolean isNewMeter = (currentMeter == null);

                            // use initial sequence number from the meter, only if same current meter
                            if (!isNewMeter && currentMeter.nextReadingIndex > 0) {
                                int initialNextReadingIndex = currentMeter.nextReadingIndex;
                                requestReadingsAfterSequenceNumber(racpCharacteristic,
                                        initialNextReadingIndex);
                            } else {
                                requestStoredReadings(racpCharacteristic);
                            }
                        }
                    }
                } else if (syncManager
                        .getStatus()
                        .equals(
                                StandardBluetoothSyncManager.Status.GET_STORED_READINGS)) {
                    BleMeter meter = getMeter();
                    meter.setCurrentCharacteristic(characteristic);
                    deviceCommunicationListener.onBytesReceived(characteristic.getValue());

                    // Other sync types only forward each stored reading; LAST_BACKWARDS asks for
                    // one more record per reply until the meter's sequence number is negative.
                    if (meter.getSyncType() != BleMeter.SyncType.LAST_BACKWARDS ||
                            meter.getSequenceNumber() < 0) {
                        // Done with readings, finish sync
                        logger.i("Proceeding with readings dump");
                    } else {
                        // get next reading
                        requestNextReading(racpCharacteristic);
                    }
                }
            } else if (characteristic
                    .getUuid()
                    .equals(UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC)
                    || characteristic
                    .getUuid()
                    .equals(
                            UUID_GLUCOSE_MEASUREMENT_CONTEXT_CHARACTERISTIC)
                    || characteristic
                    .getUuid()
                    .equals(UUID_DEVICE_SERIAL_NUMBER_CHARACTERISTIC)
                    || characteristic
                    .getUuid()
                    .equals(UUID_DEVICE_MODEL_NUMBER_CHARACTERISTIC)
                    || characteristic
                    .getUuid()
                    .equals(UUID_DATE_TIME_CHARACTERISTIC)
                    || characteristic
                    .getUuid()
                    .equals(UUID_DATE_TIME_CHARACTERISTIC_ASCENCIA)) {
                // setCurrentCharacteristic comes before onBytesReceived so the meter has the
                // source characteristic when the bytes arrive.
                byte[] value = characteristic.getValue();
                getMeter().setCurrentCharacteristic(characteristic);
                deviceCommunicationListener.onBytesReceived(value);
            }  else {
                // check if its meter specific mCharacteristic that we have been waiting for
                for (BluetoothGattCharacteristic specificChar
                        : mMeterSpecificCharacteristics) {
                    if (characteristic.getUuid().equals(specificChar.getUuid())) {
                        byte[] value = characteristic.getValue();
                        getMeter().setCurrentCharacteristic(characteristic);
                        deviceCommunicationListener.onBytesReceived(value);
                        break;
                    }
                }

            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            getMeter().resetTimerTask();
            logger.i("BluetoothGattCallback.onCharacteristicRead():"
                            + status + " from " + gatt.getDevice().getAddress());

            if (characteristic
                    .getUuid()
                    .equals(UUID_DEVICE_MODEL_NUMBER_CHARACTERISTIC)
                    || characteristic
                    .getUuid()
                    .equals(UUID_DEVICE_SERIAL_NUMBER_CHARACTERISTIC)
                    ||characteristic
                    .getUuid()
                    .equals(UUID_DATE_TIME_CHARACTERISTIC)
                    ||characteristic
                    .getUuid()
                    .equals(UUID_DATE_TIME_CHARACTERISTIC_ASCENCIA)) {
                // Only the four device-information and date-time characteristics are forwarded.
                byte[] value = characteristic.getValue();
                getMeter().setCurrentCharacteristic(characteristic);
                deviceCommunicationListener.onBytesReceived(value);
            }

            // The chain advances whatever the read status is, so a failed read still moves on to
            // the next link.
            if (syncManager.getStatus().equals(
                    StandardBluetoothSyncManager.Status.GET_MODEL_NUMBER)) {
                requestSerialNumber();
            } else if (syncManager.getStatus().equals(
                    StandardBluetoothSyncManager.Status.GET_SERIAL_NUMBER)) {
                requestMeterDateTime();
            }
            else if(syncManager.getStatus().equals(
                    StandardBluetoothSyncManager.Status.GET_DATE_TIME)){
                requestInitOne();
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only GATT_SUCCESS clears the waiting flag and sends the next queued write; any other
            // status leaves later requests in the queue.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getMeter().resetTimerTask();
                mWaitingRequestResponse = false;
                dequeNextRequest();
                logger.i("BluetoothGattCallback.onCharacteristicWrite(): "
                        + characteristic.getUuid());
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // In blind mode the timer is not reset while the status is still CONNECTING.
            if (!mBlindMode || syncManager.getStatus() != StandardBluetoothSyncManager.Status.CONNECTING) {
                getMeter().resetTimerTask();
            }

            logger.i("BluetoothGattCallback.onConnectionStateChange():"
                            + status + " from " + gatt.getDevice().getAddress()
            );

            if (newState == BluetoothProfile.STATE_CONNECTING) {
                logger.i("Connecting...");

            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.i("Connected. Discovering services");
                // The result arrives in onServicesDiscovered, which does its work only while the
                // status is CONNECTING.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                logger.i("Disconnecting...");
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.i("Disconnected");

                // Outside blind mode a disconnect resets the status to NOT_STARTED and releases a
                // connection this class opened.
                if (!mBlindMode) {
                    syncManager.setStatus(StandardBluetoothSyncManager.Status.NOT_STARTED);
                    close();
                }
            }

            // Runs for every state, after the handling above.
            if (mConnectionCallback != null) {
                mConnectionCallback.onConnectionStateChange(newState, status);
            }
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt,
                                     BluetoothGattDescriptor descriptor, int status) {
            getMeter().resetTimerTask();
            logger.i("BluetoothGattCallback.onDescriptorRead(): " + status
                            + " from " + gatt.getDevice().getAddress());
            // Each descriptor read is the read-back issued by onDescriptorWrite, and the current
            // status tells which setup step has just completed.
            if (syncManager
                    .getStatus()
                    .equals(StandardBluetoothSyncManager.Status.INITIALIZATION_ONE)) {
                syncManager
                        .setStatus(
                                StandardBluetoothSyncManager.Status.INITIALIZATION_TWO);
                // request glucose measurement context
                logger.i("Getting glucose measurement context");
                // The context characteristic is optional; without it the INITIALIZATION_TWO status
                // is overwritten at once and RACP setup follows directly.
                if (glucoseMeasurementContextCharacteristic != null) {
                    sendRequest(glucoseMeasurementContextCharacteristic, false);
                }
                else{
                    syncManager
                            .setStatus(
                                    StandardBluetoothSyncManager.Status.INITIALIZATION_THREE);
                    // request RACP
                    logger.i("Getting RACP");
                    sendRequest(racpCharacteristic, true);
                }

            } else if (syncManager
                    .getStatus()
                    .equals(StandardBluetoothSyncManager.Status.INITIALIZATION_TWO)) {
                syncManager
                        .setStatus(
                                StandardBluetoothSyncManager.Status.INITIALIZATION_THREE);
                // request RACP
                logger.i("Getting RACP");
                sendRequest(racpCharacteristic, true);

            } else if (syncManager.
                    getStatus()
                    .equals(StandardBluetoothSyncManager.Status.INITIALIZATION_THREE)) {
                // RACP indications are now on, so the count request can be written and its reply
                // arrives in onCharacteristicChanged.
                requestNumReadings(gatt, racpCharacteristic);
            } else if (syncManager
                    .getStatus()
                    .equals(StandardBluetoothSyncManager.Status.POWER_DOWN_PHASE_ONE)) {
                powerDownPhaseTwo();
            } else if (syncManager
                    .getStatus()
                    .equals(StandardBluetoothSyncManager.Status.CHECK_UNITS_PHASE_ONE)) {
                requestMeterUnitsPhaseTwo();
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {
            getMeter().resetTimerTask();
            logger.i("BluetoothGattCallback.onDescriptorWrite():" + status + " from "
                            + gatt.getDevice().getAddress());

            // A successful write is confirmed by reading the descriptor back; that read's
            // callback, not this one, moves the state machine on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                gatt.readDescriptor(descriptor);
            } else if (status == 5) {
                logger.e("Descriptor failed due to auth issues status: " + status);
            }
        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            logger.e("ONSERVICES DISCOVERD "+syncManager
                    .getStatus());
            // Resolution runs only while CONNECTING, so the meter-specific lists, which are only
            // ever appended to, are not filled twice by a later discovery.
            if(syncManager
                    .getStatus()== StandardBluetoothSyncManager.Status.CONNECTING){
                getMeter().resetTimerTask();
                logger.i("BluetoothGattCallback.onServicesDiscovered():"
                        + status + " from " + gatt.getDevice().getAddress());
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    // Logs every discovered service and characteristic UUID.
                    for(BluetoothGattService bluetoothGattService : gatt.getServices()){
                        logger.e("Service " + bluetoothGattService.getUuid().toString());
                        for(BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()){
                            logger.e("Char : " + bluetoothGattCharacteristic.getUuid().toString());
                        }
                    }

                    glucoseService = gatt
                            .getService(UUID_GLUCOSE_SERVICE);
                    dateTimeService = gatt.getService(UUID_DATE_TIME_SERVICE);
                    deviceInformationService = gatt
                            .getService(UUID_DEVICE_INFORMATION_SERVICE);
                    // The measurement, measurement context and RACP characteristics are all taken
                    // from the glucose service.
                    glucoseMeasurementCharacteristic = glucoseService
                            .getCharacteristic(UUID_GLUCOSE_MEASUREMENT_CHARACTERISTIC);
                    glucoseMeasurementContextCharacteristic = glucoseService
                            .getCharacteristic(UUID_GLUCOSE_MEASUREMENT_CONTEXT_CHARACTERISTIC);
                    racpCharacteristic = glucoseService
                            .getCharacteristic(UUID_RECORD_ACCESS_CONTROL_POINT_CHARACTERISTIC);
                    if (deviceInformationService != null) {
                        deviceModelNumberCharacteristic = deviceInformationService
                                .getCharacteristic(UUID_DEVICE_MODEL_NUMBER_CHARACTERISTIC);
                        deviceSerialNumberCharacteristic = deviceInformationService
                                .getCharacteristic(UUID_DEVICE_SERIAL_NUMBER_CHARACTERISTIC);
                    }
                    // The meter's date-time UUID is looked up in the date-time service when it
                    // exists, otherwise in the glucose service.
                    if (dateTimeService != null)
                        dateTimeCharacteristics = dateTimeService
                                .getCharacteristic(mUuidDateTimeCharacteristic);
                    else
                        dateTimeCharacteristics = glucoseService
                                .getCharacteristic(mUuidDateTimeCharacteristic);


                    // collect all uuuids that are to be used by this meter
                    for (UUID serviceUuid : mMeterSpecificServiceUuuids) {
                        // Services the meter lacks are skipped, as are listed characteristics
                        // their service lacks.
                        BluetoothGattService gattService = gatt.getService(serviceUuid);
                        if (gattService != null) {
                            mMeterSpecificServices.add(gattService);

                            List<UUID> meterSpecificChar
                                    = mMeterSpecificCharacteristicUuids.get(serviceUuid);
                            if (meterSpecificChar != null) {
                                // get characteristic for listening to
                                for (UUID charUuid : meterSpecificChar) {
                                    BluetoothGattCharacteristic gattCharacteristic
                                            = gattService.getCharacteristic(charUuid);
                                    if (gattCharacteristic != null) {
                                        mMeterSpecificCharacteristics.add(gattCharacteristic);
                                    }
                                }
                            }
                        }
                    }


                    // Tells the listener the characteristics are resolved; onDeviceReady is
                    // reached only on a successful discovery while CONNECTING.
                    deviceCommunicationListener.onDeviceReady();
                }
            }

        }
    }
}
