/*
 * Manages one Bluetooth Low Energy peripheral through RxAndroidBle. A connect call either bonds
 * first, using a bond-state broadcast receiver and a watchdog timer, or goes straight to
 * establishConnection. Both paths report their outcome on a per-call ReplaySubject, and every
 * state change passes through a state machine before it reaches a BehaviorSubject. Subclasses
 * supply scan filters, a post-connect setup that must emit a Boolean, and an onConnected hook.
 * Once connected, the shared connection field backs the device information reads, the notification
 * helpers and the write helpers, so all of them need a completed connect, and disconnect sets that
 * field back to null.
 */
package com.priveren.ddcs.lillydevice.common;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattCharacteristicException;
import com.polidea.rxandroidble2.scan.ScanFilter;
import com.polidea.rxandroidble2.scan.ScanSettings;

import app.ble.uuid.DeviceInfoUuids;
import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.UndeliverableException;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.nio.BufferUnderflowException;
import java.time.Instant;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public abstract class AbstractBleDevice {
    /**
     * Static, so one value is shared by every instance. reconnectOnError waits this long before
     * each retry while Bluetooth is on.
     */
    public static int reconnectDelayMs = 500;
    /**
     * The bond watchdog fires after bondTimeoutMs + 2000 ms, which is 32000 ms by default.
     * BondStateReceiver compares elapsed event time against bondTimeoutMs alone when it decides
     * whether a failure is a PairingTimeoutException.
     */
    public static int bondTimeoutMs = 30000;

    protected Context context;

    /**
     * Recreated on every connectInternal call and returned to the caller. Because it replays, a
     * subscriber that arrives after the outcome still receives it. Once it has completed, onNext
     * calls from later reconnects are ignored by the subject.
     */
    protected ReplaySubject<Boolean> connectResult;
    /**
     * Holds the establishConnection chain. The link is kept while this subscription is live, and
     * disposing it in disconnect runs the chain's doOnDispose step.
     */
    protected Disposable connectDisposable;
    protected BluetoothChecker bluetoothChecker = new DefaultBluetoothChecker();
    protected RxBleClient deviceClient;
    /**
     * Set when establishConnection emits, and set to null by disconnect and by the chain's dispose
     * step. Every read, write and notification helper dereferences it, so none of them can be
     * called without a live connection.
     */
    public RxBleConnection connection;
    /**
     * Cache filled by the two build methods and returned directly by getDeviceInfo and
     * getCachedDeviceInfo.
     */
    protected DeviceInfo2 deviceInfo;
    protected PayloadParser parser = new PayloadParser();
    protected BehaviorSubject<ConnectionState> connectionState;
    /**
     * When empty, every device information read is attempted. When non-empty, only the listed
     * keys, such as "serialNumber", are read, and the other fields return their fixed fallback
     * values without touching the connection.
     */
    public HashSet<String> supportedCharacteristics = new HashSet<>();
    /**
     * reconnectOnError retries only while this is true. disconnect resets it to false, and nothing
     * else in this class sets it.
     */
    protected boolean autoReconnect;

    private String defaultName = "";
    public ScanFilter[] scanFilters;
    protected ScanSettings scanSettings;
    protected String modelNumber;
    /**
     * Filled as a side effect of readManufacturerName. readDeviceInfoDirect reuses it, together
     * with modelNumber, instead of reading the characteristic again.
     */
    private String manufacturerName;

    public RxBleDevice rxBleDevice;

    /**
     * Turns a missing characteristic or a payload too short to decode into the string
     * "unavailable", so one absent field does not fail the whole eight-way zip in getDeviceInfo.
     * Any other error still propagates.
     */
    private final SingleTransformer errorTransformer = single -> single.onErrorResumeNext(error -> {
        if (error instanceof BleCharacteristicNotFoundException || error instanceof BufferUnderflowException) {
            return Single.just("unavailable");
        }
        return Single.error((Throwable) error);
    });

    /**
     * Set while a BondStateReceiver is registered. Every unregister site checks this field for
     * null and then clears it, which keeps disconnect, the watchdog and the receiver from
     * unregistering the same receiver twice.
     */
    public BroadcastReceiver bondReceiver;
    Disposable bondTimeoutDisposable;
    /**
     * Subscription to connectDirect's result, made by the receiver once bonding succeeds.
     * disconnect disposes it.
     */
    Disposable plainConnectDisposable;

    private final CommonModule connectionGuard = new CommonModule();

    /**
     * Holds the current state and decides which transitions updateConnectionState publishes.
     */
    private final ConnectionStateMachine connectionStateMachine = new ConnectionStateMachine();

    public AbstractBleDevice(Context context) {
        // The shared injector is initialized only on first construction; later instances reuse it.
        if (InjectorHolder.getInjector() == null) {
            InjectorHolder.initialize(context);
        }

        this.scanFilters = createScanFilters();
        scanSettings = new ScanSettings.Builder()
                .setScanMode(2)
                .setCallbackType(1)
                .build();

        // Member injection runs before connectionState exists and before the first state update.
        // The second constructor reads deviceClient right after this one returns, and this class
        // never assigns that field itself.
        InjectorHolder.getInjector().injectMembers(this);
        connectionState = BehaviorSubject.create();
        // This publishes only if the state machine accepts the move from its current state, so
        // subscribers may see no initial value.
        updateConnectionState(ConnectionState.DISCONNECTED);
    }

    public AbstractBleDevice(Context context, String macAddress) {
        this(context);
        // This binds rxBleDevice up front, so a later connect must pass a device with the same
        // MAC address.
        this.rxBleDevice = deviceClient.getBleDevice(macAddress);
    }

    /**
     * Called after the new link has been stored in connection. Its first emission must be a
     * Boolean; false fails the attempt with a RuntimeException, which then goes through the retry
     * handling.
     */
    protected abstract Observable setupAfterConnect();

    /**
     * Runs on the connecting chain after CONNECTED has been published and before connectResult
     * receives true.
     */
    protected abstract void onConnected();

    /**
     * Later calls on the same instance must use a device with the same MAC address, or
     * connectInternal throws IllegalStateException. Each call replaces connectResult.
     */
    public Observable<Boolean> connect(RxBleDevice rxBleDevice) {
        return connectInternal(rxBleDevice, Schedulers.computation());
    }

    /**
     * Order matters here. connection is dropped first, DISCONNECTING is published only if the
     * machine is not already DISCONNECTED, and disposing connectDisposable then runs doOnDispose,
     * which publishes DISCONNECTED.
     */
    public void disconnect() {
        connection = null;
        if (connectDisposable != null && !connectDisposable.isDisposed()) {
            if (!connectionStateMachine.getState().equals(ConnectionState.DISCONNECTED)) {
                updateConnectionState(ConnectionState.DISCONNECTING);
            }
            connectDisposable.dispose();
        }
        if (plainConnectDisposable != null && !plainConnectDisposable.isDisposed()) {
            plainConnectDisposable.dispose();
        }
        if (bondTimeoutDisposable != null && !bondTimeoutDisposable.isDisposed()) {
            bondTimeoutDisposable.dispose();
        }
        if (bondReceiver != null) {
            context.unregisterReceiver(bondReceiver);
            bondReceiver = null;
        }
        // A later connect therefore starts with reconnects off unless a subclass turns them on
        // again.
        autoReconnect = false;
    }

    abstract protected ScanFilter[] createScanFilters();

    /**
     * Handler for retryWhen. Each item the returned Flowable emits resubscribes the whole
     * establishConnection chain. An error ends the retries and reaches the subscriber's error
     * callback. Only the four listed exception types qualify, and only while autoReconnect is set.
     */
    protected Flowable reconnectOnError(Throwable throwable) {
        if (((throwable instanceof BleDisconnectedException) ||
                (throwable instanceof BleGattCharacteristicException) ||
                (throwable instanceof InterruptedException) ||
                (throwable instanceof BleGattCallbackTimeoutException)) &&
                autoReconnect
        ) {
            Log.e(
                    "LillyBleDevice",
                    "***** Attempting to reconnect...---------------------------------------------------------------");
            // When Bluetooth is enabled, the retry waits reconnectDelayMs (500 ms by default).
            // Otherwise it waits for the first READY state from deviceClient.
            if (bluetoothChecker.isEnabled()) {
                return Flowable.just(new Object()).delay(reconnectDelayMs, TimeUnit.MILLISECONDS);
            } else {
                // take(1) makes each error trigger a single retry, even if READY is reported more
                // than once.
                return deviceClient.observeStateChanges()
                        .filter(state -> state.equals(RxBleClient.State.READY))
                        .toFlowable(BackpressureStrategy.DROP)
                        .take(1);
            }
        } else {
            return Flowable.error(throwable);
        }
    }

    /**
     * Watchdog path for when no terminal bond event arrived in time. It unregisters the receiver,
     * resolves the caller with false and publishes DISCONNECTED. The timer value is not used.
     */
    private void onBondTimeout(Long aLong) {
        Log.d("LillyBleDevice", "bonding failed after timeout");
        if (bondReceiver != null) {
            context.unregisterReceiver(bondReceiver);
            bondReceiver = null;
        }
        connectResult.onNext(false);
        connectResult.onComplete();
        updateConnectionState(ConnectionState.DISCONNECTED);
    }

    public BehaviorSubject<ConnectionState> getConnectionState() {
        return connectionState;
    }

    public DeviceInfo2 getCachedDeviceInfo() {
        return deviceInfo;
    }

    /**
     * The receiver is registered before createBond, so no state change from this bond is missed.
     * The method returns connectResult, which is resolved later by the receiver, the watchdog or
     * connectDirect.
     */
    Observable connectWithBonding(RxBleDevice rxBleDevice, Scheduler scheduler) {
        if (rxBleDevice == null) {
            connectResult.onNext(false);
            connectResult.onComplete();
            updateConnectionState(ConnectionState.DISCONNECTED);
            return Observable.just(false);
        } else {
            IntentFilter bondFilter = new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            bondReceiver = new BondStateReceiver(scheduler);
            context.registerReceiver(bondReceiver, bondFilter);
            BluetoothDevice bd = rxBleDevice.getBluetoothDevice();
            // A null BluetoothDevice counts as a bond that did not start, just like createBond
            // returning false.
            boolean didStartBond = bd != null && bd.createBond();
            if (didStartBond) {
                updateConnectionState(ConnectionState.AUTHENTICATING);
                bondTimeoutDisposable = Observable.timer(
                        bondTimeoutMs + 2000, TimeUnit.MILLISECONDS, scheduler
                ).subscribe(aLong -> onBondTimeout(aLong), e -> Log.e("LillyBleDevice", "error in bondingWatchdogDisposable", e));
            } else {
                // This path signals an error rather than false, and it leaves the connection state
                // as it was.
                connectResult.onError(new BondFailedToStartException());
                if (bondReceiver != null) {
                    context.unregisterReceiver(bondReceiver);
                    bondReceiver = null;
                }
            }
            return connectResult;
        }
    }

    private Observable connectInternal(RxBleDevice rxBleDevice, Scheduler scheduler) {
        // A device with another MAC address is rejected. The same address may connect again with a
        // new RxBleDevice object.
        if (this.rxBleDevice != null && !this.rxBleDevice.getMacAddress().equals(rxBleDevice.getMacAddress())) {
            throw new IllegalStateException("cannot reuse instance with different device");
        }
        this.rxBleDevice = rxBleDevice;
        connectResult = ReplaySubject.create();
        // Bonding is skipped under Robolectric, for devices already in the adapter's bonded set,
        // and for names matching LLYTP.*. Every other device bonds first.
        if (!isRobolectric() && (!isBonded(rxBleDevice) && !isTpDevice())) {
            return connectWithBonding(rxBleDevice, scheduler);
        }
        return connectDirect(rxBleDevice);
    }

    /**
     * Handles bond-state broadcasts for the bound device only. A fall from BONDING to NONE ends
     * the attempt, and BONDED hands over to connectDirect. The times of the first and latest
     * events decide whether a failure counts as a pairing timeout.
     */
    public class BondStateReceiver extends BroadcastReceiver {
        Scheduler scheduler;
        /**
         * Both times start at construction. The first event overwrites firstEventTime, but
         * lastEventTime keeps its construction value until a second event arrives, so a failure
         * seen as the only event never counts as a timeout.
         */
        public Instant firstEventTime = Instant.now();
        public Instant lastEventTime = Instant.now();
        public Boolean firstEventSeen = false;

        BondStateReceiver(Scheduler scheduler) {
            this.scheduler = scheduler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!firstEventSeen) {
                firstEventTime = Instant.now();
                firstEventSeen = true;
            } else {
                lastEventTime = Instant.now();
            }
            BluetoothDevice bondedDevice =
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1);
            int prevState =
                    intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);
            if (bondedDevice == null) {
                Log.e("LillyBleDevice", "***** Null device in onReceive");
            } else if (bondedDevice.getAddress().equals(
                    rxBleDevice.getBluetoothDevice().getAddress()
            )) {
                // A drop from BONDING back to NONE is a failed bond. The watchdog is disposed
                // first so it cannot also report the attempt.
                if (state == BluetoothDevice.BOND_NONE && prevState == BluetoothDevice.BOND_BONDING) {
                    bondTimeoutDisposable.dispose();
                    if (bondReceiver != null) {
                        context.unregisterReceiver(this);
                        bondReceiver = null;
                    }
                    // bonding ended more than the timeout after the first bond event
                    if (lastEventTime.minusMillis(bondTimeoutMs).isAfter(firstEventTime)) {
                        // With the default 30000 ms: a first event at 0 ms and a failure at 31000
                        // ms leaves 1000 ms after the first event, so PairingTimeoutException is
                        // raised. A failure at 12000 ms resolves the caller with false instead.
                        Log.e("LillyBleDevice", "***** PairingTimeoutException");
                        firstEventSeen = false;
                        connectResult.onError(new PairingTimeoutException());
                    } else {
                        connectResult.onNext(false);
                    }
                    connectResult.onComplete();
                    // A failed bond publishes CANCELLED, whereas the watchdog path publishes
                    // DISCONNECTED.
                    updateConnectionState(ConnectionState.CANCELLED);
                }
                if (state == BluetoothDevice.BOND_BONDED) {
                    bondTimeoutDisposable.dispose();
                    if (bondReceiver != null) {
                        context.unregisterReceiver(this);
                        bondReceiver = null;
                    }
                    // connectDirect reuses the connectResult created by connectInternal, so the
                    // caller's original observable receives the final outcome. The subscription
                    // made here only logs errors.
                    plainConnectDisposable = connectDirect(rxBleDevice)
                            .subscribe(
                                    devConn -> {
                                    },
                                    e -> Log.e("LillyBleDevice", "error in plainConnectDisposable", (Throwable) e)
                            );
                }
            }
        }
    }

    /**
     * Tests the underlying BluetoothDevice against the default adapter's bonded set. A null device
     * counts as not bonded, which sends connectInternal to connectWithBonding, and that method
     * handles the null.
     */
    private boolean isBonded(RxBleDevice rxBleDevice) {
        if (rxBleDevice == null) {
            Log.e("LillyBleDevice", "rxBleDevice is null in isBonded");
            return false;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        return pairedDevices.contains(rxBleDevice.getBluetoothDevice());
    }

    private boolean isRobolectric() {
        // Robolectric reports this fingerprint, which lets tests skip the bonding path.
        return "robolectric".equals(Build.FINGERPRINT);
    }

    Observable connectDirect(RxBleDevice rxBleDevice) {
        // Installs a process-wide RxJava error handler on every call. An UndeliverableException
        // whose cause is a BleException is dropped, and anything else is rethrown wrapped in an
        // Exception.
        RxJavaPlugins.setErrorHandler(throwable -> {
            if (throwable instanceof UndeliverableException && throwable.getCause() instanceof BleException) {
                // undeliverable BLE errors are ignored
            } else {
                throw new Exception(throwable);
            }
        });
        // Same null handling as connectWithBonding: the caller gets false and the state returns to
        // DISCONNECTED.
        if (rxBleDevice == null) {
            Log.e("LillyBleDevice", "rxBleDevice is null -- cannot attempt connection");
            connectResult.onNext(false);
            connectResult.onComplete();
            updateConnectionState(ConnectionState.DISCONNECTED);
            return Observable.just(false);
        }
        // The argument is autoConnect, so every device except an LLYTP-named one connects in
        // auto-connect mode. doOnSubscribe runs on each retry, so every attempt publishes
        // CONNECTING again.
        connectDisposable = rxBleDevice
                .establishConnection(!isTpDevice())
                .doOnSubscribe(disposable -> {
                    updateConnectionState(ConnectionState.CONNECTING);
                })
                .flatMap(bleConnection -> {
                    connection = bleConnection;
                    return setupAfterConnect();
                })
                .flatMap(success -> {
                    // The setup's emission is cast to Boolean, so a setup that emits any other
                    // type fails here with a ClassCastException and goes through retry handling.
                    if (!(Boolean) success) {
                        throw new RuntimeException("failure inside didConnect()");
                    }
                    updateConnectionState(ConnectionState.CONNECTED);
                    onConnected();
                    return Observable.just(connection);
                })
                .doOnNext(devConn -> {
                    // The first successful setup completes connectResult with true. Later
                    // reconnects still update connectionState, but they cannot change the already
                    // completed subject.
                    connectResult.onNext(true);
                    connectResult.onComplete();
                })
                .doOnError(e -> {
                    // Runs for every failed attempt before retryWhen decides what happens next. On
                    // the first attempt it resolves the caller with false.
                    Log.e("LillyBleDevice", "error", (Throwable) e);
                    connectResult.onNext(false);
                    connectResult.onComplete();
                    updateConnectionState(ConnectionState.DISCONNECTED);
                })
                .singleElement()
                .doOnComplete(() -> {
                    // Reached only if the chain completes without an element, which also resolves
                    // the caller with false.
                    connectResult.onNext(false);
                    connectResult.onComplete();
                    updateConnectionState(ConnectionState.DISCONNECTED);
                })
                .doOnDispose(() -> {
                    // Runs when disconnect disposes connectDisposable. It publishes DISCONNECTED
                    // and drops the link, so helpers cannot reach a closed connection.
                    updateConnectionState(ConnectionState.DISCONNECTED);
                    connection = null;
                })
                .retryWhen(flowable -> ((Flowable<Throwable>) flowable).flatMap(this::reconnectOnError))
                .subscribe(
                        devConn -> {
                        },
                        e -> Log.e("LillyBleDevice", "error while connecting or connected", (Throwable) e)
                );
        return connectResult;
    }

    protected boolean isTpDevice() {
        // An empty default name never matches, so an instance with no bound device, or a device
        // with no name, is treated as not LLYTP.
        return getDeviceName().matches("LLYTP.*");
    }

    public String getDeviceName() {
        RxBleDevice device = getRxBleDevice();
        if (device == null) {
            return defaultName;
        }
        String name = device.getName();
        return name == null ? defaultName : name;
    }

    // joins the prefix with the address stripped of its colons
    protected String prefixWithMacAddress(String prefix, String macAddress) {
        // For example, the prefix "ID-" with "AA:BB:CC:DD:EE:FF" gives "ID-AABBCCDDEEFF".
        return prefix + macAddress.replaceAll(":", "");
    }

    public RxBleDevice getRxBleDevice() {
        return this.rxBleDevice;
    }

    /**
     * Runs full service discovery and looks the characteristic up under the device information
     * service, whereas readManufacturerName reads by UUID alone. Unlike the read variant, it
     * leaves the cached manufacturerName unchanged.
     */
    public Single discoverManufacturerName() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("manufacturerName")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.manufacturerNameUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    /**
     * Stores the decoded value in manufacturerName, which readDeviceInfoDirect reuses. When the
     * error transformer maps a failure to "unavailable", the field keeps its earlier value.
     */
    public Single readManufacturerName() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("manufacturerName")) {
            return connection.readCharacteristic(GattUuids.manufacturerNameUuid)
                    .flatMap(bytes -> Single.just(manufacturerName = parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    /**
     * Used only on the discovery path of getDeviceInfo. It does not update the modelNumber field.
     */
    public Single discoverModelNumber() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("modelNumber")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.modelNumberUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    /**
     * Like readManufacturerName, this caches its decoded value, here in modelNumber, for
     * readDeviceInfoDirect.
     */
    public Single readModelNumber() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("modelNumber")) {
            return connection.readCharacteristic(GattUuids.modelNumberUuid)
                    .flatMap(bytes -> Single.just(modelNumber = parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    /**
     * The discovery variants each start their own discoverServices call, so the discovery path of
     * getDeviceInfo runs discovery once per field.
     */
    public Single discoverSerialNumber() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("serialNumber")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.serialNumberUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    /**
     * Not cached, so every uncached getDeviceInfo on the direct path reads the serial number
     * again.
     */
    public Single readSerialNumber() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("serialNumber")) {
            return connection.readCharacteristic(GattUuids.serialNumberUuid)
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    public Single discoverHardwareRevision() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("hardwareRevision")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.hardwareRevisionUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    public Single readHardwareRevision() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("hardwareRevision")) {
            return connection.readCharacteristic(GattUuids.hardwareRevisionUuid)
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    public Single discoverFirmwareRevision() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("firmwareRevision")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.firmwareRevisionUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    public Single readFirmwareRevision() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("firmwareRevision")) {
            return connection.readCharacteristic(GattUuids.firmwareRevisionUuid)
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    public Single discoverSoftwareRevision() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("softwareRevision")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.softwareRevisionUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    public Single readSoftwareRevision() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("softwareRevision")) {
            return connection.readCharacteristic(GattUuids.softwareRevisionUuid)
                    .flatMap(bytes -> Single.just(parser.decodeString(bytes)))
                    .compose(errorTransformer);
        } else {
            return Single.just("unavailable");
        }
    }

    /**
     * The systemId bytes are decoded by parseAddress into a DeviceAddress. (-1, -1) is returned
     * when the characteristic is missing, when the payload is too short, or when systemId is not
     * listed.
     */
    public Single discoverSystemId() {
        if (this.supportedCharacteristics.size() == 0 ||this.supportedCharacteristics.contains("systemId")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.systemIdUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.parseAddress(bytes)))
                    .onErrorResumeNext(t -> {
                        if (t instanceof BleCharacteristicNotFoundException || t instanceof BufferUnderflowException) {
                            return Single.just(new DeviceAddress(-1, -1));
                        } else {
                            return Single.error(t);
                        }
                    });
        } else {
            return Single.just(new DeviceAddress(-1, -1));
        }
    }

    /**
     * Handles errors inline instead of through errorTransformer, because the fallback here must be
     * a DeviceAddress rather than a string.
     */
    public Single readSystemId() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("systemId")) {
            return connection.readCharacteristic(GattUuids.systemIdUuid)
                    .flatMap(bytes -> Single.just(parser.parseAddress(bytes)))
                    .onErrorResumeNext(e -> {
                        if (e instanceof BleCharacteristicNotFoundException || e instanceof BufferUnderflowException) {
                            return Single.just(new DeviceAddress(-1, -1));
                        } else {
                            return Single.error(e);
                        }
                    });
        } else {
            return Single.just(new DeviceAddress(-1, -1));
        }
    }

    /**
     * pnpId bytes are decoded by parseSystemId into a SystemId. A failed read yields -1 in the
     * numeric fields, but an unlisted pnpId yields 0, so the two cases produce different values.
     */
    public Single discoverPnpId() {
        if (this.supportedCharacteristics.size() == 0 || this.supportedCharacteristics.contains("pnpId")) {
            return connection.discoverServices()
                    .flatMap(
                            rxBleDeviceServices ->
                                    rxBleDeviceServices.getCharacteristic(
                                            DeviceInfoUuids.deviceInfoService, GattUuids.pnpIdUuid
                                    )
                    )
                    .flatMap(characteristic -> connection.readCharacteristic(characteristic))
                    .flatMap(bytes -> Single.just(parser.parseSystemId(bytes)))
                    .onErrorResumeNext(t -> {
                        if (t instanceof BleCharacteristicNotFoundException || t instanceof BufferUnderflowException) {
                            return Single.just(new SystemId(IdSource.NOT_AVAILABLE, -1, -1, -1));
                        } else {
                            return Single.error(t);
                        }
                    });
        } else {
            return Single.just(new SystemId(IdSource.NOT_AVAILABLE, 0, 0, 0));
        }
    }

    public Single readPnpId() {
        if (this.supportedCharacteristics.size() == 0 ||this.supportedCharacteristics.contains("pnpId")) {
            return connection.readCharacteristic(GattUuids.pnpIdUuid)
                    .flatMap(bytes -> Single.just(parser.parseSystemId(bytes)))
                    .onErrorResumeNext(e -> {
                        if (e instanceof BleCharacteristicNotFoundException || e instanceof BufferUnderflowException) {
                            return Single.just(new SystemId(IdSource.NOT_AVAILABLE, -1, -1, -1));
                        } else {
                            return Single.error(e);
                        }
                    });
        } else {
            return Single.just(new SystemId(IdSource.NOT_AVAILABLE, 0, 0, 0));
        }
    }

    /**
     * Used when checkAppleDevice is true. All eight fields are read through service discovery, and
     * any error not mapped to a fallback fails the whole zip.
     */
    private Single readDeviceInfoDiscovered() {
        return Single.zip(discoverManufacturerName(), discoverModelNumber(),
                discoverSerialNumber(), discoverHardwareRevision(),
                discoverFirmwareRevision(), discoverSoftwareRevision(),
                discoverSystemId(), discoverPnpId(),
                (manufacturerNameVal, modelNumberVal, serialNumberVal,
                 hardwareRevisionVal, firmwareRevisionVal, softwareRevisionVal,
                 systemIdVal, pnpIdVal) ->
                        buildDeviceInfoDiscovered((String) manufacturerNameVal, (String) modelNumberVal,
                                (String) serialNumberVal, (String) hardwareRevisionVal,
                                (String) firmwareRevisionVal, (String) softwareRevisionVal,
                                (DeviceAddress) systemIdVal, (SystemId) pnpIdVal));
    }

    /**
     * Used in every other case. Manufacturer and model come from the fields that
     * checkAppleDevice's reads have just filled. Single.just captures them when this method is
     * called, which is inside getDeviceInfo's flatMap, after those reads have finished.
     */
    private Single readDeviceInfoDirect() {
        return Single.zip(Single.just(manufacturerName != null ? manufacturerName : "unavailable"),
                Single.just(modelNumber != null ? modelNumber : "unavailable"),
                readSerialNumber(), readHardwareRevision(),
                readFirmwareRevision(), readSoftwareRevision(),
                readSystemId(), readPnpId(),
                (manufacturerNameVal, modelNumberVal, serialNumberVal,
                 hardwareRevisionVal, firmwareRevisionVal, softwareRevisionVal,
                 systemIdVal, pnpIdVal) ->
                        buildDeviceInfoDirect(manufacturerNameVal, modelNumberVal,
                                (String) serialNumberVal, (String) hardwareRevisionVal,
                                (String) firmwareRevisionVal, (String) softwareRevisionVal,
                                (DeviceAddress) systemIdVal, (SystemId) pnpIdVal));
    }

    /**
     * Both build methods replace the cached deviceInfo, so the last successful getDeviceInfo wins.
     */
    private DeviceInfo2 buildDeviceInfoDirect(String manufacturerName, String modelNumber, String serialNumber,
                                                    String hardwareRevision, String firmwareRevision, String softwareRevision,
                                                    DeviceAddress deviceAddress, SystemId systemId) {
        deviceInfo = DeviceInfo2.builder()
                .manufacturer(manufacturerName)
                .modelName(modelNumber)
                .serialNumber(serialNumber)
                .hardwareVersion(hardwareRevision)
                .firmwareVersion(firmwareRevision)
                .softwareVersion(softwareRevision)
                .address(deviceAddress)
                .systemId(systemId)
                .build();
        return deviceInfo;
    }

    private DeviceInfo2 buildDeviceInfoDiscovered(String manufacturerName, String modelNumber, String serialNumber,
                                                        String hardwareRevision, String firmwareRevision, String softwareRevision,
                                                        DeviceAddress deviceAddress, SystemId systemId) {
        deviceInfo = DeviceInfo2.builder()
                .manufacturer(manufacturerName)
                .modelName(modelNumber)
                .serialNumber(serialNumber)
                .hardwareVersion(hardwareRevision)
                .firmwareVersion(firmwareRevision)
                .softwareVersion(softwareRevision)
                .address(deviceAddress)
                .systemId(systemId)
                .build();
        return deviceInfo;
    }

    /**
     * After the first success this returns the cache. disconnect does not clear it, so a later
     * connection reuses the same information. Without a cache, it reads manufacturer and model
     * first and then chooses the read strategy from that result.
     */
    public Single getDeviceInfo() {
        if (deviceInfo != null) {
            return Single.just(deviceInfo);
        }
        return checkAppleDevice()
                .flatMap(
                        isAppleDevice -> {
                            if ((Boolean) isAppleDevice) {
                                return readDeviceInfoDiscovered();
                            } else {
                                return readDeviceInfoDirect();
                            }
                        }
                );
    }

    /**
     * Fails if either read fails with an error other than a missing characteristic or a short
     * payload.
     */
    public Single checkAppleDevice() {
        return Single
                .zip(readManufacturerName(), readModelNumber(), (x, y) -> isAppleMobile((String) x, (String) y));
    }

    private static Boolean isAppleMobile(String manufacturerName, String modelNumber) {
        // ("Apple Inc.", "iPad7,5") gives true. ("unavailable", "unavailable") gives false, so a
        // device that lacks these characteristics uses the direct path.
        return manufacturerName.equals("Apple Inc.") &&
                (modelNumber.startsWith("iPhone") || modelNumber.startsWith("iPad") || modelNumber.startsWith("iPod"));
    }

    /**
     * The returned Observable comes from setupNotification on the current connection, so the
     * caller needs a live connection when calling this.
     */
    protected Observable observeCharacteristicChanges(BluetoothGattCharacteristic characteristic) {
        return connection.setupNotification(characteristic);
    }

    /**
     * Runs service discovery first and then sets up notifications on the characteristic found for
     * the UUID.
     */
    protected final Observable observeByUuid(UUID uuid) {
        return discoverServiceByUuid(uuid)
                .toObservable()
                .flatMap(connection::setupNotification);
    }

    /**
     * Repeating the current state is a no-op, and a transition the machine rejects is not
     * published either.
     */
    protected void updateConnectionState(ConnectionState newState) {
        if (newState.equals(connectionStateMachine.getState())) {
            return;
        }
        if (connectionStateMachine.transitionTo(newState)) {
            connectionState.onNext(newState);
        }
    }

    protected Single writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] bytes) {
        return connection.writeCharacteristic(characteristic, bytes);
    }

    /**
     * Runs service discovery before every write, then writes the bytes to the characteristic found
     * for the UUID.
     */
    protected Single writeByUuid(UUID uuid, byte[] bytes) {
        return discoverServiceByUuid(uuid)
                .flatMap(
                        service -> writeCharacteristic(service, bytes)
                );
    }

    /**
     * Errors with BleCharacteristicNotFoundException when no discovered service contains the UUID.
     */
    private Single<BluetoothGattCharacteristic> discoverServiceByUuid(UUID uuid) {
        return connection.discoverServices()
                .flatMap(
                        services -> services.getCharacteristic(uuid)
                );
    }

    /**
     * Each constant carries an int code, which filterTypeValue() returns. NOT_APPLICABLE uses -1.
     */
    public enum FilterType {
        SEQUENCE_NUMBER(1),
        USER_FACING_TIME(2),
        NOT_APPLICABLE(-1);

        final int filterTypeValue;

        FilterType(int filterTypeValue) {
            this.filterTypeValue = filterTypeValue;
        }

        public int filterTypeValue() {
            return filterTypeValue;
        }
    }
}
