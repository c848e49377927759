/*
 * Drives a BLE GATT link to the paired meter through a fixed sequence: connect, discover the sync
 * service, enable notifications on four read characteristics one at a time, then report the device
 * ready. Each phase is guarded by one timer task that reports a BleTimeoutException for the phase
 * it was armed in, and disconnects reset the link state and reconnect. Outgoing bytes from
 * sendSignal queue in outputBytes and go out in 20-byte characteristic writes, one in flight at a
 * time, with each write completion pulling the next chunk. Incoming notifications pass through a
 * BleCharacteristicEngine, and any bytes it returns go to the listener.
 */
package com.garvelin.devicesync.metersync.bluetooth;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import app.preferences.AppPreferences;

import com.garvelin.devicesync.ble.BleCharacteristicEngine;
import com.garvelin.devicesync.metersync.DeviceCommunicationListener;
import com.garvelin.devicesync.metersync.SyncManager;
import com.garvelin.devicesync.metersync.ThreadedDeviceCommunication;
import com.garvelin.devicesync.util.SignalUtility;
import com.garvelin.util.BluetoothCommInitState;
import com.garvelin.util.Logging;
import com.garvelin.util.exception.BleTimeoutException;
import com.garvelin.util.exception.BluetoothDeviceException;
import com.garvelin.util.exception.BluetoothDiscoverServicesException;
import com.garvelin.util.exception.DeviceException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The BluetoothGatt and BluetoothManager calls used here need API level 18.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BluetoothDeviceCommunication extends ThreadedDeviceCommunication {

    /**
     * Connecting and service discovery get 20 seconds each and configuring notifications gets 10
     * seconds; each phase arms a fresh timer rather than sharing one budget.
     */
    private static final long BLE_CONNECTING_TIMEOUT_MILLISECONDS = 20000;
    private static final long BLE_DISCOVERING_SERVICES_TIMEOUT_MILLISECONDS = 20000;
    private static final long BLE_CONFIGURING_CHARACTERISTICS_TIMEOUT_MILLISECONDS = 10000;

    /**
     * Counts reconnects made after a disconnect in the CONNECTING phase; reset to 0 only in
     * initializeCommunication, so the budget spans a whole sync attempt.
     */
    private int mInitializationRetries;
    /**
     * With 2, a link that keeps dropping while CONNECTING is retried twice after the first
     * attempt; the third drop stops reconnecting and leaves the still-armed connecting timeout to
     * report the failure.
     */
    private static final int MAX_INITIALIZATION_RETRIES = 2;

    /**
     * Size of every write; 20 bytes is the payload that fits the default BLE ATT MTU of 23 after
     * its 3-byte header.
     */
    private static final int CHARACTERISTIC_VALUE_LENGTH = 20;
    private static final UUID UUID_GARVELIN_METER_SYNC_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_GARVELIN_METER_SYNC_WRITE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_GARVELIN_METER_SYNC_READ_NOTIFY_4 = UUID.fromString("0000fff4-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_GARVELIN_METER_SYNC_READ_NOTIFY_5 = UUID.fromString("0000fff5-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_GARVELIN_METER_SYNC_READ_NOTIFY_6 = UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_GARVELIN_METER_SYNC_READ_NOTIFY_7 = UUID.fromString("0000fff7-0000-1000-8000-00805f9b34fb");
    /**
     * Client Characteristic Configuration descriptor (0x2902 in the Bluetooth base UUID); writing
     * ENABLE_NOTIFICATION_VALUE to it turns notifications on at the peripheral.
     */
    private static final UUID UUID_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Tracks the GATT link only; STATE_CONNECTED is set before notifications are configured, and
     * sendSignal queues bytes only in that state.
     */
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    private final Logging logger;

    private BluetoothMeterSyncManager syncManager;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;

    private String mBluetoothDeviceAddress;
    private BluetoothGatt mBluetoothGatt;
    private int mConnectionState = STATE_DISCONNECTED;

    private BluetoothInitializationTimerTask bluetoothTimerTask;
    /**
     * Current initialization phase; read when a timer task is created, so it must be set before
     * the timer is reset.
     */
    private BluetoothCommInitState state;

    private BleCharacteristicEngine bleEngine;
    /**
     * Position in the notification setup sequence: 0 to 3 pick the next characteristic to enable,
     * 4 means all four are enabled.
     */
    private int notificationsEnabled;

    /**
     * Pending outgoing bytes, guarded by this object's monitor together with
     * isWritingCharacteristic; initializeCommunication creates it, so it must run before
     * sendSignal.
     */
    private Queue<Byte> outputBytes;
    /**
     * True while a characteristic write is outstanding; cleared by onCharacteristicWrite or on
     * disconnect, it keeps writes to one at a time.
     */
    private boolean isWritingCharacteristic = false;

    private Context context;

    private final Timer bluetoothTimer = new Timer();

    /**
     * Lets sendCommandData report its failure to the sync manager only once per
     * initializeCommunication.
     */
    private boolean mErrorDiscovered = false;

    public BluetoothDeviceCommunication(DeviceCommunicationListener listener) {
        super(listener);
        logger = Logging.getLogger(getClass().getName());
    }

    // Implements callback methods for GATT events that the app cares about.  For example,
    // connection change and services discovered.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Phase and timer are set before discoverServices so a discovery that never completes
            // is reported as a DISCOVERING_SERVICES timeout.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                enterInitState(BluetoothCommInitState.DISCOVERING_SERVICES);
                resetInitializationTimer(BLE_DISCOVERING_SERVICES_TIMEOUT_MILLISECONDS);
                mConnectionState = STATE_CONNECTED;
                logger.i("Connected to GATT server with status: " + status);

                boolean discoverServicesResult = mBluetoothGatt.discoverServices();
                logger.i("Attempting to start service discovery:" + discoverServicesResult);
                logBLEConnectedMixpanelEvent();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                // A disconnect triggers a reconnect in every case except CONNECTING with
                // mInitializationRetries already at 2.
                boolean retryToConnect = true;
                if(state == BluetoothCommInitState.CONNECTING && mInitializationRetries >= MAX_INITIALIZATION_RETRIES) {
                    retryToConnect = false;
                }

                if(retryToConnect) {
                    logger.i("Disconnected from GATT server with status: " + status);

                    if(state == BluetoothCommInitState.CONNECTING) {
                        mInitializationRetries++;
                    }

                    // The old GATT object is closed and the notification index and write queue are
                    // reset, so the next connection repeats the whole configure sequence with no
                    // stale bytes; the lock matches the one held by sendSignal and
                    // sendCommandData.
                    cancelInitializationTimer();
                    close();
                    notificationsEnabled = 0;
                    synchronized (BluetoothDeviceCommunication.this) {
                        isWritingCharacteristic = false;
                        outputBytes.clear();
                    }
                    connect(mBluetoothDeviceAddress);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            try {
                enterInitState(BluetoothCommInitState.CONFIGURING_CHARACTERISTICS);
                resetInitializationTimer(BLE_CONFIGURING_CHARACTERISTICS_TIMEOUT_MILLISECONDS);
                // getService returns null when the sync service is absent, which lands in the
                // NullPointerException handler and reports a discovery failure instead of
                // configuring notifications.
                List<BluetoothGattCharacteristic> characteristics = gatt.getService(UUID_GARVELIN_METER_SYNC_SERVICE).getCharacteristics();
                for (BluetoothGattCharacteristic characteristic: characteristics) {
                    logger.d("Characteristic UUID: "+ characteristic.getUuid().toString());
                }

                setNotifyNextCharacteristic(gatt);
            } catch(NullPointerException e) {
                // Cancelling first keeps the configuring timeout from reporting a second error for
                // the same failure.
                cancelInitializationTimer();
                syncManager.onError(new BluetoothDiscoverServicesException());
                logger.e(e.toString(), e);
            }

        }

        @Override
        public void onCharacteristicRead(
                BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            logger.d("characteristic read: " + SignalUtility.byteArrayToString(characteristic.getValue()));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Each descriptor write completion enables the next characteristic, because the GATT
            // client handles one outstanding operation at a time.
            setNotifyNextCharacteristic(gatt);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Completion of one chunk clears the in-flight flag and sends the next chunk if any,
            // so a long signal drains in 20-byte steps.
            synchronized (BluetoothDeviceCommunication.this) {
                isWritingCharacteristic = false;
                sendCommandData();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // The number only labels the log line: 4 to 7 for the known notify characteristics,
            // 1000 for any other UUID.
            UUID uuid = characteristic.getUuid();
            int number;
            if(uuid.equals(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_4))
                number = 4;
            else if (uuid.equals(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_5))
                number = 5;
            else if (uuid.equals(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_6))
                number = 6;
            else if (uuid.equals(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_7))
                number = 7;
            else {
                number = 1000;
                logger.d("UUID: " + uuid.toString());
            }
            logger.d("characteristic change on CHAR: " + number +" value: " + SignalUtility.byteArrayToString(characteristic.getValue()));
            // Every changed characteristic is fed to the engine; only a non-null result is
            // forwarded to the listener.
            byte[] bytes = bleEngine.update(characteristic);
            if(bytes != null) {
                deviceCommunicationListener.onBytesReceived(bytes);
            }
        }
    };

    private void cancelInitializationTimer() {
        if(bluetoothTimerTask != null) {
            bluetoothTimerTask.cancel();
            bluetoothTimerTask = null;
        }
    }

    /**
     * Clears the reference as well, so a later sendCommandData takes its NullPointerException
     * path.
     */
    private void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        mBluetoothGatt.close();
        mBluetoothGatt = null;
    }

    /**
     * Enters CONNECTING even when it returns false early, so with no adapter or address the phase
     * changes but no connection or timer starts.
     */
    private boolean connect(final String address) {
        enterInitState(BluetoothCommInitState.CONNECTING);
        logger.d("connecting to gatt: "+ address);

        if (mBluetoothAdapter == null || address == null) {
            logger.w("BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            logger.w("Device not found.  Unable to connect.");
            return false;
        }
        mBluetoothGatt = device.connectGatt(context, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        mConnectionState = STATE_CONNECTING;
        // Armed after the phase is CONNECTING, so the task records that phase.
        resetInitializationTimer(BLE_CONNECTING_TIMEOUT_MILLISECONDS);
        return true;
    }

    private void enterInitState(BluetoothCommInitState initState) {
        this.state = initState;
    }

    private void logBLEConnectedMixpanelEvent() {
        HashMap<String, String> eventMetaData = new HashMap<>();
    }

    @Override
    public void initializeCommunication(Context context, SyncManager syncManager) throws DeviceException {
        // Resets the per-attempt state (error flag, engine, notification index, queue, and below
        // the retry count) so each call starts a fresh initialization.
        this.context = context;
        this.syncManager =  (BluetoothMeterSyncManager) syncManager;
        mErrorDiscovered = false;

        bleEngine = new BleCharacteristicEngine();
        notificationsEnabled = 0;
        outputBytes = new LinkedList<>();
        // With no stored address, nothing connects and a BluetoothDeviceException is thrown.
        mBluetoothDeviceAddress = AppPreferences.getBluetoothAddress(context);

        if(mBluetoothDeviceAddress == null) {
            throw new BluetoothDeviceException("You have not paired with a bluetooth device");
        }

        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched once and kept across calls; the adapter is read from it on
            // every call.
            mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                logger.e("Unable to initialize BluetoothManager.");
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            logger.e("Unable to obtain a BluetoothAdapter.");
        }

        mInitializationRetries = 0;
        connect(mBluetoothDeviceAddress);
    }

    @Override
    public int getMaxParsedByteCount() {
        return CHARACTERISTIC_VALUE_LENGTH;
    }

    @Override
    public void run() {

    }

    @Override
    public synchronized void sendSignal(byte[] signal) {

        // Bytes sent while not connected are dropped after logging, not kept for later.
        if (mConnectionState == STATE_CONNECTED) {
            for(byte b: signal) {
                outputBytes.add(b);
            }

            // Starts a write only when none is in flight; otherwise onCharacteristicWrite picks up
            // the new bytes after the current chunk.
            if(!isWritingCharacteristic) {
                sendCommandData();
            }
        } else {
            logger.d("sending signal when not ready");
        }
    }

    private synchronized void sendCommandData() {
        if (outputBytes.isEmpty()) {
            return;
        }

        try {
            BluetoothGattCharacteristic mWriteCharacteristic = mBluetoothGatt.getService(UUID_GARVELIN_METER_SYNC_SERVICE).getCharacteristic(UUID_GARVELIN_METER_SYNC_WRITE);
            // The array is always 20 bytes and unused tail bytes stay zero: with 25 bytes queued,
            // the first write takes 20, and the next takes the last 5 followed by 15 zero bytes.
            byte[] value = new byte[CHARACTERISTIC_VALUE_LENGTH];
            int count = Math.min(CHARACTERISTIC_VALUE_LENGTH, outputBytes.size());

            for(int i = 0; i < count; i++) {
                value[i] = outputBytes.remove();
            }
            mWriteCharacteristic.setValue(value);
            logger.d("Writing characteristic value: " + SignalUtility.byteArrayToString(value));
            isWritingCharacteristic = true;
            mBluetoothGatt.writeCharacteristic(mWriteCharacteristic);

        } catch (NullPointerException e) {
            // Reports the failure once through mErrorDiscovered; the bytes already taken from the
            // queue are not put back.
            cancelInitializationTimer();

            if (!mErrorDiscovered) {
                mErrorDiscovered = true;
                syncManager.onError(new BluetoothDiscoverServicesException());
            }

            logger.e(e.toString());
        }
    }

    @Override
    public void stopCommunication() {
        // Only the initialization timeout is cancelled at once; the GATT client is closed 500 ms
        // later on a separate Timer thread.
        cancelInitializationTimer();

        // Closes the GATT connection after a short delay
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                close();
            }
        }, 500);
    }

    private void setNotifyNextCharacteristic(BluetoothGatt gatt) {
        BluetoothGattCharacteristic characteristic = null;
        // Each call enables one characteristic and advances the index; the fifth call (index 4)
        // cancels the configuring timeout and reports the device ready without advancing further.
        switch(notificationsEnabled) {
            case 0:
                characteristic = gatt.getService(UUID_GARVELIN_METER_SYNC_SERVICE).getCharacteristic(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_4);
                break;
            case 1:
                characteristic = gatt.getService(UUID_GARVELIN_METER_SYNC_SERVICE).getCharacteristic(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_5);
                break;
            case 2:
                characteristic = gatt.getService(UUID_GARVELIN_METER_SYNC_SERVICE).getCharacteristic(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_6);
                break;
            case 3:
                characteristic = gatt.getService(UUID_GARVELIN_METER_SYNC_SERVICE).getCharacteristic(UUID_GARVELIN_METER_SYNC_READ_NOTIFY_7);
                break;
            case 4:
                cancelInitializationTimer();
                logger.d("Device ready for BLE serial communication");
                deviceCommunicationListener.onDeviceReady();
                return;
            default:
                logger.e("Notifications Enabled should only have value 0-4");
                return;
        }
        // Notification needs both the local registration and the descriptor write on the
        // peripheral; that write's completion calls back into this method.
        if(characteristic != null) {
            gatt.setCharacteristicNotification(characteristic, true);
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID_CONFIG_DESCRIPTOR);
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
        // If the characteristic was null, no descriptor write happens, so no callback continues
        // the chain and the configuring timeout reports the failure.
        notificationsEnabled++;
    }

    /**
     * Captures the current state into the new task, so callers must call enterInitState first.
     */
    private void resetInitializationTimer(long timeout) {
        cancelInitializationTimer();
        bluetoothTimerTask = new BluetoothInitializationTimerTask(state);
        bluetoothTimer.schedule(bluetoothTimerTask, timeout);
    }

    /**
     * Runs only if not cancelled before its timeout, reporting a BleTimeoutException that names
     * the phase it was created in.
     */
    private class BluetoothInitializationTimerTask extends TimerTask {

        private final BluetoothCommInitState initState;

        public BluetoothInitializationTimerTask(BluetoothCommInitState initState) {
            this.initState = initState;
        }

        @Override
        public void run() {
            // CONNECTION_ESTABLISHED only logs, and any other phase does nothing.
            switch(initState) {
                case CONNECTING:
                    syncManager.onError(new BleTimeoutException(BluetoothCommInitState.CONNECTING));
                    break;
                case DISCOVERING_SERVICES:
                    syncManager.onError(new BleTimeoutException(BluetoothCommInitState.DISCOVERING_SERVICES));
                    break;
                case CONFIGURING_CHARACTERISTICS:
                    syncManager.onError(new BleTimeoutException(BluetoothCommInitState.CONFIGURING_CHARACTERISTICS));
                    break;
                case CONNECTION_ESTABLISHED:
                    logger.d("BLE Timeout while connection established. This should not happen.");
                    break;
            }
        }
    }
}
