/*
 * Runs one insulin pen's Bluetooth session on top of AbstractBleDevice. It finds pens by
 * advertised name, opens the notification streams, and asks the pen for stored dose and event
 * records. It parses them into histories keyed by sequence number and saves the histories to a
 * file named from the pen's MAC address. startEventStreams and startRacpStreams must emit before
 * any fetch, since every fetch reads the inner observables they store. onConnected then fetches
 * the newest doses, pulls events in batches, and runs button-press analysis over the stored
 * events. While a fetch collects notifications, fetchingDoses or fetchingEvents make the ad hoc
 * pipelines drop those same notifications. Results go out through PublishSubjects, and the clock
 * anchors in clockSyncs are passed to every record parser.
 */
package com.priveren.ddcs.lillydevice.insulin;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.util.Log;

import device.parse.BolusRecordParser;
import device.parse.ExtendedRecordParser;
import device.parse.FullRecordParser;
import device.parse.SequenceParser;
import device.parse.StatusParser;
import device.parse.TimestampParser;

import com.priveren.ddcs.lillydevice.common.AbstractBleDevice;
import com.priveren.ddcs.lillydevice.common.CharacteristicEncoder;
import com.priveren.ddcs.lillydevice.common.ConnectionState;
import com.priveren.ddcs.lillydevice.common.DeviceInfo2;
import com.priveren.ddcs.lillydevice.common.Message;
import com.priveren.ddcs.lillydevice.common.PacketParser;
import com.priveren.ddcs.lillydevice.common.ParsedPacket;
import com.polidea.rxandroidble2.scan.ScanFilter;

import com.polidea.rxandroidble2.RxBleDeviceServices;
import com.polidea.rxandroidble2.RxBleDevice;

import com.polidea.rxandroidble2.scan.ScanResult;

import timing.TimeDefaults;
import java.util.HexFormat;

import app.insulin.ByteFlags;
import app.insulin.GlucoseReading;
import app.insulin.InsulinDose;
import app.insulin.SequenceAnchor;
import app.insulin.Span;
import app.insulin.WideFlags;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.SingleTransformer;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

public abstract class InsulinPenManager extends AbstractBleDevice {

    static {
        // These are static fields of AbstractBleDevice, so loading this class changes the
        // reconnect delay and bond timeout for every AbstractBleDevice subclass in the process,
        // not only for pens.
        AbstractBleDevice.reconnectDelayMs = 500;
        AbstractBleDevice.bondTimeoutMs = 30000;
    }

    /**
     * handleRecords ANDs this mask into the status of a lone ad hoc dose whose status reports an
     * error; status bits outside the mask are cleared and the others keep their values.
     */
    private static final Integer CLOCK_MASK = 0b00000000000000000000000110111111;

    /**
     * Op codes are kept as hex strings; only SESSION_START and SESSION_END are turned into bytes,
     * once per instance, and written to the characteristic at getEventUuid by sendSessionStart and
     * sendSessionEnd.
     */
    enum SessionOpCode {
        RESERVED("0"),
        SESSION_START("01"),
        SESSION_END("02"),
        SESSION_AUTHENTICATE("03");

        final String opType;

        SessionOpCode(String opType) {
            this.opType = opType;
        }

        String getOpCodeType() {
            return opType;
        }

    }

    private static final String TAG = InsulinPenManager.class.getSimpleName();
    /**
     * Emits lists of InsulinDose contexts: the not-cancelled leftovers of each dose fetch from
     * finishFetch, and a one-element list for a lone ad hoc context notification in handleRecords.
     */
    public PublishSubject doseSubject = PublishSubject.create();
    private final byte[] sessionStartBytes = hexToBytes(SessionOpCode.SESSION_START.getOpCodeType());
    private final byte[] sessionEndBytes = hexToBytes(SessionOpCode.SESSION_END.getOpCodeType());
    /**
     * Applied through compose to the collected message list of a dose fetch; it hands that list to
     * processDoseList, which returns the InsulinProfile the fetch emits.
     */
    protected final SingleTransformer doseTransformer = single -> withUnavailableFallback(single);
    private InsulinProfile.Builder stateBuilder;
    protected InjectorConfig deviceProfile;
    private final FullRecordParser doseParser = new FullRecordParser();
    private final BolusRecordParser eventParser = new BolusRecordParser();
    /**
     * Supplied by subclasses; addContext throws IllegalStateException while it is null, and
     * handleRecords calls it without a check, so it must be set before any context arrives.
     */
    protected ExtendedRecordParser contextParser;
    private final SequenceParser settingsParser = new SequenceParser();
    private final TimestampParser clockParser = new TimestampParser();
    /**
     * Every known dose for this pen, keyed by sequence number and persisted by saveState;
     * getSortedDoses builds the newest-first view from it, and loadState and fetchNewestDoses read
     * the newest sequence from that view.
     */
    public Map doseHistory = new LinkedHashMap();
    /**
     * Every known event record, keyed by sequence number; processEventList merges each batch into
     * it, and fetchSequenceBatch starts the next request after its newest entry.
     */
    protected Map eventHistory = new LinkedHashMap();
    /**
     * eventTransformer merges parsed events into eventHistory and saves them; racpTransformer
     * fills only newEvents. fetchRecords picks one by its boolean argument.
     */
    private final SingleTransformer eventTransformer = single -> transformEventList(single);
    private final SingleTransformer racpTransformer = single -> transformEventListSingle(single);
    /**
     * Raw payloads wait here between collecting and parsing, so every context of a batch is
     * already in contextMap when its doses are parsed, whatever order the notifications came in.
     */
    private final List doseBytes = new ArrayList();
    private final List eventBytes = new ArrayList();
    private final PacketParser packetParser = new PacketParser();
    private final CharacteristicEncoder requestBuilder = new CharacteristicEncoder();
    private final StatusParser recordParser = new StatusParser();
    /**
     * Contexts of the current dose fetch, keyed by sequence number; the dose parser receives this
     * map, and finishFetch reports the not-cancelled entries and then empties it.
     */
    private final Map contextMap = new LinkedHashMap();
    private ByteFlags settings;
    /**
     * True while a dose fetch collects; isNotWaitingRacp then drops ad hoc dose and context
     * notifications, which the fetch takes from the same observables itself.
     */
    protected boolean fetchingDoses;
    /**
     * The event fetch counterpart: while true, isNotWaiting drops ad hoc event notifications from
     * eventObs.
     */
    private boolean fetchingEvents;
    /**
     * Doses from the current fetch, keyed by sequence number. fetchAllDoses, fetchNewestDoses and
     * fetchAfterSequence clear it first; fetchRange does not, so a range fetch adds to what is
     * already there.
     */
    public Map newDoses = new LinkedHashMap();
    /**
     * Events of the current event fetch in arrival order; firstSequenceNumber and
     * fetchMoreIfNeeded read its first and last values through getEventList.
     */
    private final Map newEvents = new LinkedHashMap();
    /**
     * Persisted pair from the last drain analysis, stored older reading first; processAndDrain
     * skips any new pair whose newer reading is not past index 1 here.
     */
    protected ArrayList lastDosePair = new ArrayList();
    /**
     * Rebuilt on each processDoseList pass. gappedSequences lists missing sequence numbers and
     * mappedGaps maps the pen's MAC to that same list. errorSequences lists error readings without
     * a dose, and errorDoses maps the MAC to that list.
     */
    protected List gappedSequences = new ArrayList();
    protected Map mappedGaps = new LinkedHashMap();
    public PublishSubject gapSubject = PublishSubject.create();
    protected List errorSequences = new ArrayList();
    protected Map errorDoses = new LinkedHashMap();
    public PublishSubject errorSubject = PublishSubject.create();
    /**
     * Signals once per event batch emitted by fetchWithRetries.
     */
    protected PublishSubject drainSubject = PublishSubject.create();
    /**
     * Signals the end of the connect-time dose sync: right after the first fetch when the profile
     * is disabled, otherwise after the event batches and before drain analysis.
     */
    protected PublishSubject racpCompleteSubject = PublishSubject.create();
    private boolean racpInProgress;
    /**
     * Both complete after their first signal, so later subscribers only receive completion and
     * later fetches cannot signal through them.
     */
    protected PublishSubject fetchDoneSubject = PublishSubject.create();
    protected PublishSubject eventDoneSubject = PublishSubject.create();
    /**
     * responseSubject signals each ad hoc event parsed by handleRacpResponse; doseReadySubject
     * signals after each dose fetch pass and each stored ad hoc dose; drainMapSubject carries
     * drain maps from processAndDrain.
     */
    private final PublishSubject responseSubject = PublishSubject.create();
    private final PublishSubject doseReadySubject = PublishSubject.create();
    private final PublishSubject drainMapSubject = PublishSubject.create();
    /**
     * Newest stored dose sequence, set by loadState and fetchNewestDoses; -1 until a dose is
     * known.
     */
    private int lastSequence = -1;
    private boolean fetchAllPending;
    /**
     * Held so that disposeAll and disposeFetch can end them; each new notification handler call
     * assigns its field again.
     */
    private Disposable fetchSubscription;
    private Disposable delayedFetchSubscription;
    public Disposable statusSubscription;
    public Disposable racpSubscription;
    public Disposable doseSubscription;
    public Disposable eventSubscription;
    private Disposable ackSubscription;
    private Disposable ackSubscription2;
    /**
     * Last span read by readClockSync; fillClockSync turns it into clockSyncs entries. clockSyncs
     * maps epoch numbers to anchors and is saved with the snapshot.
     */
    private Span clockSync;
    private DeviceState state;
    /**
     * Parsed final response of the last dose fetch and of the last event fetch; each goes into the
     * InsulinProfile its fetch returns.
     */
    private ParsedPacket racpResponse;
    private ParsedPacket eventResponse;
    private Map clockSyncs = new HashMap();
    /**
     * Inner notification observables stored by storeEventObservables and storeRacpObservables;
     * they are null until startEventStreams and startRacpStreams emit. The fetches and the ad hoc
     * pipelines read them.
     */
    Observable responseObs;
    Observable racpObs;
    Observable eventObs;
    Observable responseStatusObs;
    Observable responseDataObs;
    /**
     * Both comparators sort by sequence number descending, so index 0 of a sorted list is the
     * newest record.
     */
    private final Comparator doseComparator = (Comparator<GlucoseReading>) (reading, reading1) -> {
        return compareDoseSequence(reading, reading1);
    };
    private final Comparator recordComparator = (Comparator<Reading>) (dose, dose1) -> {
        return compareRecordSequence(dose, dose1);
    };

    /**
     * Regular expression that matchesDeviceName tests against the whole lowercased advertised
     * name.
     */
    protected abstract String getDeviceNamePattern();

    /**
     * Pens named LLYTP-&lt;serial&gt; are looked up in the registry by that serial as their doses
     * are read.
     */
    protected boolean shouldRegisterPen() {
        return isTpDevice();
    }
    /**
     * Counter of the last clock sync, set by fillClockSync.
     */
    int epochCount;

    /**
     * One filter with no criteria, so the scan reports every advertiser and scanForDevices narrows
     * the results by name.
     */
    @Override
    protected ScanFilter[] createScanFilters() {
        return new ScanFilter[] { new ScanFilter.Builder().build() };
    }

    /**
     * Finds the service at getServiceUuid, takes its characteristic at getTimeUuid and emits the
     * notification setup for it; startEventStreams stores that emission as responseObs, whose
     * payloads end a dose fetch.
     */
    protected Observable observeResponses() {
         Observable responses = connection.discoverServices()
                 .flatMap(bleConnection -> discoverRacpProcess(bleConnection))
                 .map(bluetoothGattService -> getEventCharacteristic((BluetoothGattService) bluetoothGattService))
                 .doOnSuccess(bluetoothGattCharacteristic -> onWriteDone((BluetoothGattCharacteristic) bluetoothGattCharacteristic))
                 .flatMapObservable(bluetoothGattCharacteristic -> observeCharacteristicChanges((BluetoothGattCharacteristic) bluetoothGattCharacteristic));
         return responses;
    }

    private static void onWriteDone(BluetoothGattCharacteristic bluetoothGattCharacteristic) {
    }

    /**
     * Only the last parsed response is kept; processDoseList calls this for each RESPONSE message,
     * and the value goes into the profile that fetch returns.
     */
    private void setRacpResponse(byte[] bytes) {

        racpResponse = packetParser.parse(bytes);
    }

    private static void logRecordError(Throwable throwable) {

        if (throwable.getMessage() != null) {

            Log.e(TAG, throwable.getMessage());
        }
    }

    /**
     * Unlike the two-argument constructor, this one does not load the saved state.
     */
    public InsulinPenManager(Context context) {
        super(context);
    }

    /**
     * Constructor.
     *
     * @param context  application context
     * @param deviceId device id
     */
    public InsulinPenManager(Context context, String deviceId) {
        super(context, deviceId);
        // loadState reads nothing and returns false while rxBleDevice is null.
        loadState();
    }

    /**
     * Replaces the device state and rewrites the whole snapshot file.
     */
    private void setState(DeviceState initialState) {

        state = initialState;
        saveState();
    }

    /**
     * Disconnect from BLE device.
     */
    @Override
    public void disconnect() {

        // Without a profile or a connection no session end can be written, so the base disconnect
        // runs at once.
        Log.d(TAG, "***** disconnect() called.");
        if (deviceProfile == null || connection == null) {

            super.disconnect();

        } else {

            // The callback receives success and error alike, so the base disconnect runs even when
            // the session end write fails.
            sendSessionEnd().subscribe(
                    (bytes, throwable) -> onDisconnectDone((byte[]) bytes, (Throwable) throwable)
            );
        }
        // These disposals run at once, without waiting for the session end write, whose
        // subscription is not held in any field they dispose.
        disposeAll();
        disposeFetch();
    }

    /**
     * Ends the fetch, ad hoc dose, status and ack subscriptions; eventSubscription and
     * racpSubscription are ended by disposeFetch.
     */
    public void disposeAll() {

        if (fetchSubscription != null && !fetchSubscription.isDisposed()) {

            fetchSubscription.dispose();
        }

        if (delayedFetchSubscription != null && !delayedFetchSubscription.isDisposed()) {

            delayedFetchSubscription.dispose();
        }

        if (doseSubscription != null && !doseSubscription.isDisposed()) {

            doseSubscription.dispose();
        }

        if (statusSubscription != null && !statusSubscription.isDisposed()) {

            statusSubscription.dispose();
        }

        if (ackSubscription != null && !ackSubscription.isDisposed()) {

            ackSubscription.dispose();
        }

        if (ackSubscription2 != null && !ackSubscription2.isDisposed()) {

            ackSubscription2.dispose();
        }
    }

    private void disposeFetch() {

        if (eventSubscription != null && !eventSubscription.isDisposed()) {

            eventSubscription.dispose();
        }

        if (racpSubscription != null && !racpSubscription.isDisposed()) {

            racpSubscription.dispose();
        }
    }

    /**
     * The write result and any error are ignored; only the base disconnect matters here.
     */
    private void onDisconnectDone(byte[] bytes, Throwable throwable) {

        super.disconnect();
    }

    /**
     * Starts the connect-time sync: the newest-dose fetch, then scheduleFetch. The two lists stay
     * empty until finishDoseSync fills them. Both stream starters must have emitted first, because
     * the fetches read the observables they store.
     */
    @Override
    protected void onConnected() {

        List doseList = new ArrayList();
        List eventList = new ArrayList();
        fetchSubscription = fetchNewestDoses()
                .subscribe(
                        profile -> scheduleFetch(doseList, eventList, (InsulinProfile) profile),
                        throwable -> logDoseError((Throwable) throwable)
                );
    }

    private static void logDoseError(Throwable throwable) {

        String message = throwable.getMessage();
        if (message != null) {

            Log.e(TAG, message);
        }
    }

    /**
     * Receives the profile of the first dose fetch but does not use it. With the profile enabled
     * it pulls events in batches of 500 and runs finishDoseSync when that stream completes; an
     * error is logged and finishDoseSync does not run.
     */
    private void scheduleFetch(List doseList, List eventList, InsulinProfile firstProfile) {

       if (deviceProfile.isEnabled()) {

           delayedFetchSubscription = fetchWithRetries(500)
                   .doOnComplete(() -> finishDoseSync(doseList, eventList))
                   .subscribe(
                           profile -> onDrainResult((InsulinProfile) profile),
                           throwable -> logError((Throwable) throwable)
                   );

       } else {

           racpCompleteSubject.onNext(Boolean.TRUE);
       }

    }

    private static void onDrainResult(InsulinProfile setting) {
    }

    private static void logError(Throwable throwable) {

        String message = throwable.getMessage();
        if (message != null) {

            Log.e(TAG, message);
        }
    }

    private static boolean isNonEmpty(List recordList) {

        if (!recordList.isEmpty()) {

            return true;
        }
        return false;
    }

    /**
     * Signals completion before the drain analysis, then fills the lists with newest-first copies
     * of the whole dose and event histories, not only this session's records.
     */
    private void finishDoseSync(List sortedDoses, List sortedRecords) {

        racpCompleteSubject.onNext(Boolean.TRUE);
        sortedDoses.addAll(getSortedDoses());
        sortedRecords.addAll(getSortedRecords());
        processAndDrain(sortedDoses, sortedRecords);
    }

    /**
     * The arguments are swapped in compareTo, which gives descending order: 12 sorts before 9.
     */
    private static int compareDoseSequence(GlucoseReading lhs, GlucoseReading rhs) {

        Integer l = lhs.getSequenceNumber();
        Integer r = rhs.getSequenceNumber();
        return r.compareTo(l);
    }

    private static int compareRecordSequence(Reading lhs, Reading rhs) {

        Integer l = lhs.getSequenceNumber();
        Integer r = rhs.getSequenceNumber();
        return r.compareTo(l);
    }

    private static void onEventAck(Boolean b) {
    }

    private static void onDoseAck(Boolean b) {
    }

    private static void logAdHocError(Throwable throwable) {

        Log.e(TAG, "ad hoc reading error", throwable);
    }

    private static void onSettingsAck(Boolean b) {
    }

    /**
     * Both wrap a dose payload the same way; one is used when a fetch collects, the other for ad
     * hoc notifications.
     */
    private static Message toDoseRecord(byte[] payload) {

        return new Message(Message.MessageType.DOSE, payload);
    }

    private static Message toDoseRecordNotify(byte[] payload) {

        return new Message(Message.MessageType.DOSE, payload);
    }

    /**
     * Zip combiner: the write result is dropped and the parsed profile kept.
     */
    private static InsulinProfile passThroughDrainWithBytes(byte[] bytes, InsulinProfile dose) {

        return dose;
    }

    /**
     * Ad hoc pipeline for doses and contexts that the pen sends outside a fetch;
     * onEventNotification maps each list it emits through handleRecords.
     */
    protected Observable buildEventStream() {

        // publish shares one upstream subscription between the debounce that marks boundaries and
        // the buffer that collects, so both see each notification once; empty lists are then
        // dropped.
        Observable events = Observable.merge(
                responseDataObs.map(payload -> toDoseRecordNotify((byte[]) payload)),
                responseStatusObs.map(payload -> toContextRecordNotify((byte[]) payload))
        ).filter(message -> isNotWaitingRacp((Message) message))
         .publish(xs -> bufferEvents((Observable) xs))
         .filter(recordList -> isNonEmpty((List) recordList));

        return events;
    }

    // Groups notifications that arrive close together into one list.
    private static ObservableSource bufferEvents(Observable xs) {

        // A boundary fires once 3000 ms pass with no new notification. For example, a dose at 0 s
        // and its context at 0.5 s come out as one two-item list at about 3.5 s.
        Observable w = xs.debounce(3000L, TimeUnit.MILLISECONDS);
        return xs.buffer(w);
    }

    /**
     * The message itself is not inspected; every message is dropped while a dose fetch runs.
     */
    private boolean isNotWaitingRacp(Message message) {

        return !fetchingDoses;
    }

    /**
     * Ad hoc event notifications from eventObs, dropped while an event fetch runs and logged by
     * type otherwise.
     */
    protected Observable observeEvents() {

        return eventObs.map(
                    payload -> toEventRecordNotify((byte[]) payload))
                 .filter(message -> isNotWaiting((Message) message))
                 .doOnNext(message -> logRecordType((Message) message));
    }

    /**
     * Runs when the zip in startRacpStreams emits; it subscribes the ad hoc event pipeline, which
     * parses each event notification into newEvents through handleRacpResponse.
     */
    private void onDoseNotification(Boolean doseInserted) {

        eventSubscription = observeEvents().map(
                    record -> handleRacpResponse((Message) record))
                 .subscribe(
                    b -> onSettingsAck((Boolean) b),
                    (thr) -> logEventError((Throwable) thr)
               );
    }

    /**
     * Runs when the zip in startEventStreams emits; it subscribes the buffered dose and context
     * pipeline and hands each list to handleRecords.
     */
    private void onEventNotification(Boolean insulinInserted) {

        doseSubscription = buildEventStream()
                .map(records -> handleRecords((List) records))
                .subscribe(b -> onDoseAck((Boolean) b),
                           (thr) -> logAdHocError((Throwable) thr)
                );
    }

    private static void logRecordType(Message messageRecord) {

        Log.d(TAG, "type=" + messageRecord.getType().name());
    }

    private static InsulinProfile passThroughDrain(byte[] bytes, InsulinProfile dose) {

        return dose;
    }

    private static void onDrainDone(Boolean b) {
    }

    private static void logDrainError(Throwable th) {

        String message = th.getMessage();
        if (message != null) {

            Log.e(TAG, message);
        }
    }

    /**
     * A null advertised name gives an empty Optional and so no match.
     */
    private boolean matchesDevice(ScanResult scanResultItem) {

        return Optional.ofNullable(scanResultItem.getScanRecord().getDeviceName())
                .filter(s -> matchesDeviceName(s))
                .isPresent();
    }

    /**
     * String.matches needs the whole name to match, and the name is lowercased first, so an
     * uppercase letter in the pattern can never match.
     */
    private boolean matchesDeviceName(String value) {

        return value.toLowerCase().matches(getDeviceNamePattern());
    }

    /**
     * Characteristic at getTimeUuid in the given service; getControlCharacteristic, used by
     * writeCommand, looks up the same UUID.
     */
    private BluetoothGattCharacteristic getEventCharacteristic(BluetoothGattService bluetoothGattService) {

        return bluetoothGattService.getCharacteristic(deviceProfile.getTimeUuid());
    }

    private static void onCharacteristicFound(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

    }

    private static void logEventError(Throwable th) {

        Log.e(TAG, "ad hoc reading error", th);
    }

    /**
     * Runs when the scan subscription is disposed, moving the connection state back to
     * DISCONNECTED.
     */
    private void onScanDisconnect() {

        updateConnectionState(ConnectionState.DISCONNECTED);
    }

    private static SingleSource discoverUuid(UUID uuid, RxBleDeviceServices bleConnection) {

        return bleConnection.getService(uuid);
    }

    /**
     * Appends the given strings to the inherited supportedCharacteristics collection.
     */
    public void addDeviceNames(String[] additionalNames) {

        supportedCharacteristics.addAll(Arrays.asList(additionalNames));
    }

    private static Message toResponseRecord(byte[] payload) {

        return new Message(Message.MessageType.RESPONSE, payload);
    }

    private static boolean isResponse(Message message) {

        return message.getType() == Message.MessageType.RESPONSE;
    }

    protected DeviceState getCurrentState() {

        return state;
    }

    protected ByteFlags getPendingConfig() {

        return settings;
    }

    private static Message toContextRecord(byte[] payload) {

        return new Message(Message.MessageType.CONTEXT, payload);
    }

    private boolean isNotWaiting(Message messageRecord) {

        return !fetchingEvents;
    }

    private static Message toEventRecord(byte[] payload) {

        return new Message(Message.MessageType.EVENT, payload);
    }

    private static Message toEventRecordNotify(byte[] payload) {

        return new Message(Message.MessageType.EVENT, payload);
    }

    private static Message toContextRecordNotify(byte[] payload) {

        return new Message(Message.MessageType.CONTEXT, payload);
    }

    private static Message toEventResponseRecord(byte[] payload) {

        return new Message(Message.MessageType.EVENT_RESPONSE, payload);
    }

    private static boolean isEventResponse(Message message) {

        return message.getType() == Message.MessageType.EVENT_RESPONSE;
    }

    /**
     * Keeps a context when isCancelled() is false.
     */
    private static boolean isUnassignedContext(InsulinDose context) {

        return !context.isCancelled();
    }

    /**
     * Two hex digits give one byte, so "01" gives a single byte of value 1; HexFormat throws
     * IllegalArgumentException for odd-length or non-hex input.
     */
    protected byte[] hexToBytes(String opCode) {

        return HexFormat.of().parseHex(opCode);
    }

    private BluetoothGattCharacteristic getContextCharacteristic(BluetoothGattService bluetoothGattService) {

        return bluetoothGattService.getCharacteristic(deviceProfile.getCommandUuid());
    }

    /**
     * Both this and discoverRecords return the service at getBolusUuid.
     */
    private SingleSource discoverDose(RxBleDeviceServices bleConnection) {

        return bleConnection.getService(deviceProfile.getBolusUuid());
    }

    /**
     * Writes the session start bytes to the characteristic at getEventUuid.
     */
    protected Single sendSessionStart() {

        return writeByUuid(deviceProfile.getEventUuid(), sessionStartBytes);
    }

    public Single sendSessionEnd() {

        return writeByUuid(deviceProfile.getEventUuid(), sessionEndBytes);
    }

    private SingleSource discoverRacpProcess(RxBleDeviceServices bleConnection) {

        return bleConnection.getService(deviceProfile.getServiceUuid());
    }

    /**
     * Bolus service, characteristic at getBatteryUuid; startRacpStreams stores the emission as
     * eventObs, the source of event records.
     */
    protected Observable observeInjectorEvents() {

        Observable injectorEvents = connection.discoverServices()
                .flatMap(bleConnection -> discoverDose(bleConnection))
                .map(bluetoothGattService -> getRacpCharacteristic((BluetoothGattService) bluetoothGattService))
                .flatMapObservable(bluetoothGattCharacteristic -> getEventObservable((BluetoothGattCharacteristic) bluetoothGattCharacteristic));

        return injectorEvents;
    }

    private BluetoothGattCharacteristic getRacpCharacteristic(BluetoothGattService bluetoothGattService) {

        return bluetoothGattService.getCharacteristic(deviceProfile.getBatteryUuid());
    }

    private ObservableSource getEventObservable(BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        Log.d(TAG, "***** getInjectorEventObservable()");
        return observeCharacteristicChanges(bluetoothGattCharacteristic);
    }

    /**
     * Notification setup for getStatusUuid; startEventStreams stores it as responseStatusObs, the
     * source of context records.
     */
    private Observable observeContextStatus() {

        return connection.setupNotification(deviceProfile.getStatusUuid());
    }

    /**
     * Bolus service, characteristic at getCommandUuid; startRacpStreams stores the emission as
     * racpObs, whose payloads end an event fetch.
     */
    protected Observable observeRacpEvents() {

        Observable racpEvents = connection.discoverServices()
                .flatMap(bleConnection -> discoverRecords(bleConnection))
                .map(bluetoothGattService -> getContextCharacteristic((BluetoothGattService) bluetoothGattService))
                .flatMapObservable(bluetoothGattCharacteristic -> getRacpObservable((BluetoothGattCharacteristic) bluetoothGattCharacteristic));

        return racpEvents;
    }

    private SingleSource discoverRecords(RxBleDeviceServices bleConnection) {

        return bleConnection.getService(deviceProfile.getBolusUuid());
    }

    /**
     * Stored by startEventStreams as responseDataObs, the source of dose records.
     */
    protected Observable observeContext() {

        return observeByUuid(deviceProfile.getDataUuid());
    }

    private ObservableSource getRacpObservable(BluetoothGattCharacteristic contextCharacteristic) {

        Log.d(TAG, "***** getInjectorEventRACPObservable()");
        return observeCharacteristicChanges(contextCharacteristic);
    }

    /**
     * until counts whole minutes from older to newer and truncates, so 29 min 59 s gives 29 and
     * false; an older time later than the newer one gives a negative count and false.
     */
    public boolean isGapOver30Min(GlucoseReading newer, GlucoseReading older) {

        if (older.getTrendTime().until(newer.getTrendTime(), ChronoUnit.MINUTES) >= 30L) {

            return true;
        }
        else {

            return false;
        }
    }

    /**
     * True for either of the two Tempo smart button models; processAndDrain analyses only these.
     */
    public Boolean isTempoSmartButton() {

        return deviceProfile.getModel() == DeviceModel.TEMPOSMARTBUTTONV5 || deviceProfile.getModel() == DeviceModel.TEMPOSMARTBUTTON2;
    }

    /**
     * Looks up the service with the given UUID, takes its characteristic at getTimeUuid and writes
     * the payload; the fetch zips that use this ignore the value it emits.
     */
    protected Single writeCommand(UUID commandUuid, byte[] payload) {

        Single writeSingle = connection.discoverServices()
                .flatMap(bleConnection -> discoverUuid(commandUuid, bleConnection))
                .map(bluetoothGattService -> getControlCharacteristic((BluetoothGattService) bluetoothGattService))
                .doOnSuccess(b -> onCharacteristicFound((BluetoothGattCharacteristic) b))
                .flatMap(bluetoothGattCharacteristic -> fetchDoseRecords(payload, (BluetoothGattCharacteristic) bluetoothGattCharacteristic));

        return writeSingle;
    }

    private SingleSource fetchDoseRecords(byte[] bytes, BluetoothGattCharacteristic bluetoothGattCharacteristic) {

        return writeCharacteristic(bluetoothGattCharacteristic, bytes);
    }

    private BluetoothGattCharacteristic getControlCharacteristic(BluetoothGattService bluetoothGattService) {

        return bluetoothGattService.getCharacteristic(deviceProfile.getTimeUuid());
    }

    /**
     * Stores the span, rebuilds the anchors from it, then saves, so span and anchors reach the
     * file together.
     */
    private void setClockSync(Span isoFormattedLocalDate) {

        clockSync = isoFormattedLocalDate;
        fillClockSync();
        saveState();
    }

    /**
     * Reads the characteristic at getAlertUuid and parses it into a Span; anchors are stored
     * before the value is emitted. Records parsed before this call get only the anchors loaded
     * from the file.
     */
    public Single readClockSync() {

        return connection.readCharacteristic(deviceProfile.getAlertUuid())
                .map(value -> clockParser.parse(value))
                .doOnSuccess(deviceInformation -> setClockSync(deviceInformation))
                .flatMap(info -> Single.just(info));
    }

    private void onDeviceState(DeviceInfo2 info) {

        saveState();
    }

    /**
     * The method retrieves device information then saves state data.
     *
     * @return device information retrieved from the device.
     */
    @Override
    public Single getDeviceInfo() {
        // After the base device info read succeeds, the snapshot is saved.
        final InsulinPenManager manager = this;
        return super.getDeviceInfo().doOnSuccess((i) -> manager.onDeviceState((DeviceInfo2) i));
    }

    private void onPendingConfig(ByteFlags pending) {

        saveState();
    }

    /**
     * Reads the characteristic at getSerialUuid and parses it with StatusParser; the result
     * becomes the device state and is saved before it is emitted. deviceProfile must be set, since
     * its model is printed first.
     */
    public Single readSettings() {

        System.out.println(deviceProfile.getModel());
        return connection.readCharacteristic(deviceProfile.getSerialUuid())
                .map(data -> recordParser.parse(data))
                .doOnSuccess(deviceState -> setState(deviceState))
                .flatMap(dState -> Single.just(dState));
    }

    /**
     * Reads the characteristic at getDeviceInfoUuid, parses it with SequenceParser and saves the
     * snapshot before emitting the parsed value.
     */
    public Single readPendingConfig() {

        return connection.readCharacteristic(deviceProfile.getDeviceInfoUuid())
                .map(pendingData -> settingsParser.parse(pendingData))
                .doOnSuccess(pendingConfig -> onPendingConfig(pendingConfig))
                .flatMap(config -> Single.just(config));
    }

    /**
     * Loads the persisted device state, if available.
     *
     * @return {@code true} if data was successfully loaded; otherwise, {@code false}.
     */
    public boolean loadState() {

        if (rxBleDevice == null) {

            return false;
        }

        // One file per pen, named from this prefix and the MAC address; saveState and
        // deletePersistedState build the same name.
        String fileName = prefixWithMacAddress("InsulinTransmitter-", rxBleDevice.getMacAddress());
        try (ObjectInputStream instream = new ObjectInputStream(context.openFileInput(fileName))) {

            // All seven snapshot fields replace what is in memory; fields outside the snapshot,
            // such as newDoses and contextMap, are left as they are.
            DeviceSnapshot snapshot = (DeviceSnapshot) instream.readObject();
            doseHistory = snapshot.getFirst();
            eventHistory = snapshot.getSecond();
            clockSyncs = snapshot.getThird();
            state = snapshot.getState();
            deviceInfo = snapshot.getSettings();
            clockSync = snapshot.getSample();
            lastDosePair = snapshot.getReadings();

            // lastSequence follows the newest stored dose: stored sequences 3, 7 and 5 give 7.
            if (!doseHistory.isEmpty()) {

                lastSequence = getSortedDoses().get(0).getSequenceNumber();
            }

            return true;

        } catch (ClassNotFoundException e) {

            Log.e(TAG, "ClassNotFoundException", e);

        } catch (FileNotFoundException e) {

            // A missing file is expected before the first save, so it is logged at debug level
            // only.
            Log.d(TAG, "file " + fileName + " not found", e);

        } catch (IOException e) {

            Log.e(TAG, "IOException reading from " + fileName, e);

        } catch (Exception e) {

            Log.e(TAG, "Other exception reading from " + fileName, e);
        }

        return false;
    }

    /**
     * Saves the current device state to a private file.
     *
     * @return {@code true} if data was successfully saved; otherwise, {@code false}.
     */
    public boolean saveState() {

        if (rxBleDevice == null) {

            return false;
        }

        String fileName = prefixWithMacAddress("InsulinTransmitter-", rxBleDevice.getMacAddress());
        // The snapshot refers to the live maps and lists, and the whole of it is written on every
        // call, however small the change.
        DeviceSnapshot snapshot = new DeviceSnapshot(doseHistory, eventHistory, clockSyncs, state, deviceInfo, clockSync, lastDosePair);
        // MODE_PRIVATE opens the file for replacement rather than appending, so each save
        // overwrites the previous snapshot.
        try (FileOutputStream fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {

            ObjectOutputStream outputStream = new ObjectOutputStream(fileOutputStream);
            outputStream.writeObject(snapshot);
            fileOutputStream.flush();
            fileOutputStream.getFD().sync();
            outputStream.close();

            return true;

        } catch (Exception e) {

            // Any failure is logged and reported as false; the in-memory state is not changed.
            Log.e(TAG, "Exception saving state", e);
        }

        return false;
    }

    /**
     * Marks the state as SCANNING and passes on only results whose advertised name matches the
     * subclass pattern.
     */
    public Observable<ScanResult> scanForDevices() {

        updateConnectionState(ConnectionState.SCANNING);

        return deviceClient.scanBleDevices(scanSettings, scanFilters)
                .filter(scanResultItem -> matchesDevice(scanResultItem))
                .doOnDispose(() -> onScanDisconnect());
    }

    /**
     * Requests the sequence numbers from startIndex to endIndex. racpInProgress makes finishFetch
     * signal fetchDoneSubject; newDoses is not cleared, so earlier results stay in it.
     */
    public Single fetchRange(int startIndex, int endIndex) {

        racpInProgress = true;
        return fetchRacpRecords(requestBuilder.encodeFilter(
                1,
                4,
                AbstractBleDevice.FilterType.SEQUENCE_NUMBER,
                startIndex,
                endIndex)
        );
    }

    /**
     * Requests every stored dose, starting from an empty newDoses.
     */
    public Single fetchAllDoses() {

        newDoses.clear();
        racpInProgress = true;
        return fetchRacpRecords(requestBuilder.encodeFilter(
                1,
                1,
                AbstractBleDevice.FilterType.NOT_APPLICABLE)
        );
    }

    /**
     * Requests every stored event and saves it, since true selects eventTransformer;
     * fetchAllPending makes onFetchFinished signal and complete eventDoneSubject when the fetch
     * ends.
     */
    public Single fetchAllRecords() {

        newEvents.clear();
        fetchAllPending = true;
        return fetchRecords(
                requestBuilder.encodeFilter(
                        1,
                        1,
                        AbstractBleDevice.FilterType.NOT_APPLICABLE),
                true);
    }

    /**
     * zip subscribes the write and the notification collector together. The collector merges dose,
     * context and response payloads until the first response, then processDoseList parses the
     * list. fetchingDoses stays true until finishFetch runs on success, error or dispose.
     */
    protected Single fetchRacpRecords(byte[] command) {

        fetchingDoses = true;
        return Single.zip(
               writeCommand(deviceProfile.getServiceUuid(), command),
               Observable.merge(
                       responseDataObs.map(payload -> toDoseRecord((byte[]) payload)),
                       responseStatusObs.map(payload -> toContextRecord((byte[]) payload)),
                       responseObs.map(payload -> toResponseRecord((byte[]) payload)))
                    .takeUntil(message -> {
                        // takeUntil keeps the matching item, so the response that ends the fetch
                        // is in the list and becomes racpResponse.
                        return isResponse((Message) message);
                    })
                    .toList().compose(doseTransformer),
                    (x, result) -> passThroughDrain((byte[]) x, (InsulinProfile) result)
               ).doFinally(() -> finishFetch());
    }

    /**
     * The event counterpart of fetchRacpRecords: it writes to the bolus service and gathers event
     * payloads until the first racpObs response. The boolean decides whether results reach
     * eventHistory and the file.
     */
    private Single fetchRecords(byte[] command, boolean scanMoreAfterFetch) {

        fetchingEvents = true;
        return Single.zip(
               writeCommand(deviceProfile.getBolusUuid(), command),
               Observable.merge(
                       eventObs.map(payload -> toEventRecord((byte[]) payload)),
                       racpObs.map(payload -> toEventResponseRecord((byte[]) payload)))
                       .takeUntil(message -> {
                           return isEventResponse((Message) message);
                       })
                       .toList().compose(scanMoreAfterFetch ? eventTransformer : racpTransformer),
                       (x, result) -> passThroughDrainWithBytes((byte[]) x, (InsulinProfile) result)
               ).doFinally(() -> onFetchFinished());
    }

    /**
     * Runs on success, error or dispose. fetchDoneSubject completes after its first signal, so
     * later fetches cannot signal through it again. The contexts are cleared once reported, so
     * the next fetch does not report them again.
     */
    private void finishFetch() {

        List unassignedContexts = (List) StreamUtils.streamOf(contextMap.values())
                .filter(context -> isUnassignedContext((InsulinDose) context))
                .collect(Collectors.toList());
        contextMap.clear();
        doseSubject.onNext(unassignedContexts);
        fetchingDoses = false;

        if (racpInProgress) {

            fetchDoneSubject.onNext(Boolean.TRUE);
            fetchDoneSubject.onComplete();
            racpInProgress = false;
        }
    }

    /**
     * Only a fetchAllRecords run signals eventDoneSubject here; batch runs signal it from
     * completeDrain instead.
     */
    private void onFetchFinished() {

        fetchingEvents = false;

        if (fetchAllPending) {

            eventDoneSubject.onNext(Boolean.TRUE);
            eventDoneSubject.onComplete();
            fetchAllPending = false;
        }
    }

    /**
     * Picks the request from the two newest stored doses. For stored 10 and 7 it fetches 8 to 9,
     * filling the hole first; for stored 10 and 9 it fetches from 11 on. With nothing stored it
     * fetches everything.
     */
    public Single fetchNewestDoses() {

        newDoses.clear();
        racpInProgress = true;
        List records = getSortedDoses();

        if (!records.isEmpty()) {

            lastSequence = ((GlucoseReading) records.get(0)).getSequenceNumber();

            if (records.size() > 1) {

                int secondSequence = ((GlucoseReading) records.get(1)).getSequenceNumber();
                int gap = lastSequence - secondSequence;

                if (gap > 1) {

                    // Only the hole between the two newest is asked for here; doses after the
                    // newest wait for a later call.
                    return fetchRange(secondSequence + 1, lastSequence - 1);
                }
            }

            return fetchAfterSequence(lastSequence + 1);
        }

        return fetchAllDoses();
    }

    public Single fetchAfterSequence(Integer sequenceNumber) {

        newDoses.clear();
        racpInProgress = true;
        return fetchRacpRecords(requestBuilder.encodeFilter(
                1,
                3,
                AbstractBleDevice.FilterType.SEQUENCE_NUMBER,
                sequenceNumber));
    }

    /**
     * The first request only learns a target sequence and saves nothing. From there, batches of
     * batchSize are fetched until the target is reached, each emitted and signalled on
     * drainSubject. When there is no target, everything is fetched instead.
     */
    public Observable fetchWithRetries(int batchSize) {

        Observable results = fetchRecords(requestBuilder.encodeFilter(
                1,
                6,
                AbstractBleDevice.FilterType.NOT_APPLICABLE), false)
                .flatMap(profile -> firstSequenceNumber((InsulinProfile) profile))
                .toObservable()
                .flatMap(sequence -> fetchAfterSeq(batchSize, (Integer) sequence));

        return results;
    }

    /**
     * Takes the first event in newEvents' arrival order as the target; -1 marks a reply without
     * events, which fetchAfterSeq answers with a full fetch.
     */
    private static SingleSource firstSequenceNumber(InsulinProfile first) {

        if (!first.getSecondList().isEmpty()) {

            return Single.just(((Reading) first.getSecondList().get(0)).getSequenceNumber());
        }
        return Single.just(-1);
    }

    private ObservableSource fetchAfterSeq(int batchSize, Integer sequence) {

        if (sequence.intValue() == -1) {

            return fetchAllRecords().toObservable();
        }
        else {

            return fetchDoseRange(batchSize, sequence)
                    .doOnNext(setting -> emitDoseUpdate((InsulinProfile) setting))
                    .doOnComplete(() -> completeDrain());
        }
    }

    /**
     * Completing eventDoneSubject here means later fetches can no longer signal through it.
     */
    private void completeDrain() {

        eventDoneSubject.onNext(Boolean.TRUE);
        eventDoneSubject.onComplete();
    }

    /**
     * fetchSequenceBatch is called at once, so each batch's range is computed from eventHistory as
     * it stands when this is called.
     */
    private Observable fetchDoseRange(int batchSize, int sequence) {

        return fetchSequenceBatch(batchSize, sequence)
                .toObservable()
                .flatMap(first -> fetchMoreIfNeeded(sequence, batchSize, (InsulinProfile) first));
    }

    // Keeps requesting batches until the last fetched record reaches the target sequence.
    private ObservableSource fetchMoreIfNeeded(int sequence, int batchSize, InsulinProfile fetch) {

        List records = fetch.getSecondList();
        int size = records.size();

        // Only the last record in arrival order is checked, and an empty batch stops the loop. For
        // example, with target 1800 a batch ending at 1500 asks for another batch, while one
        // ending at 1800 stops.
        if (size > 0 && ((Reading) records.get(size - 1)).getSequenceNumber() < sequence) {

            // By now processEventList has merged this batch into eventHistory, so the next request
            // starts just after the newest event it brought.
            Observable remaining = fetchDoseRange(batchSize, sequence);
            return Observable.merge(
                    Observable.just(fetch),
                    remaining
            );
        }

        return Observable.just(fetch);
    }

    private Single fetchSequenceBatch(int batchSize, int sequence) {

        // newEvents is emptied before each batch, so the batch's profile and the check in
        // fetchMoreIfNeeded see only that batch.
        newEvents.clear();
        List recordList = getSortedRecords();

        if (!recordList.isEmpty()) {

            int start = ((Reading) recordList.get(0)).getSequenceNumber();
            // Newest stored 1000, batch 500 and target 1800 give end = min(1500, 1800) = 1500 and
            // a request for 1001 to 1500; the next call then asks for 1501 to 1800.
            int end = Math.min(batchSize + start, sequence);
            return fetchRecords(
                    requestBuilder.encodeFilter(
                            1,
                            4,
                            AbstractBleDevice.FilterType.SEQUENCE_NUMBER,
                            start + 1,
                            end),
                    true);

        } else {

            // With no events stored the request starts at 0: batch 500 and target 1800 give 0 to
            // 499, which is 500 sequence numbers.
            int end = Math.min(batchSize - 1, sequence);
            return fetchRecords(
                    requestBuilder.encodeFilter(
                            1,
                            4,
                            AbstractBleDevice.FilterType.SEQUENCE_NUMBER,
                            0,
                            end),
                            true);
        }
    }

    /**
     * The batch itself is not used; only a signal goes out.
     */
    private void emitDoseUpdate(InsulinProfile dataSet) {

        drainSubject.onNext(Boolean.TRUE);
    }

    /**
     * Hands the collected list to processDoseList; there is no other fallback here.
     */
    private SingleSource withUnavailableFallback(Single single) {

        return single.flatMap(records -> processDoseList((List) records));
    }

    private SingleSource transformEventList(Single single) {

        return single.flatMap(records -> processEventList((List) records));
    }

    private SingleSource transformEventListSingle(Single single) {

        return single.flatMap(records -> processRecordListNoState((List) records));
    }

    private SingleSource processDoseList(List messageRecords) {

        // The first pass only sorts messages: dose payloads are queued, contexts are parsed into
        // contextMap at once, and the last response is kept. Any other type throws, which fails
        // the fetch's Single.
        for (Message messageRecord : (List<Message>) messageRecords) {

            switch (messageRecord.getType()) {

                case DOSE:

                    addDose(messageRecord.getPayload());
                    break;

                case CONTEXT:

                    addContext(messageRecord.getPayload());
                    break;

                case RESPONSE:

                    setRacpResponse(messageRecord.getPayload());
                    break;

                default:
                    throw new IllegalStateException(String.format("RacpData type %s is unknown.", messageRecord.getType()));
            }
        }

        // Cleared before parsing so that they describe only this pass; values emitted earlier were
        // copies and are not affected.
        errorDoses.clear();
        errorSequences.clear();
        gappedSequences.clear();
        mappedGaps.clear();

        for (byte[] bytes : (List<byte[]>) doseBytes) {

            // By this point every context of the batch is in contextMap, so each dose can be
            // matched with its context.
            GlucoseReading reading = doseParser.parse(bytes, contextMap, clockSyncs);
            Log.d(TAG, "**** built this dose sequence: " + reading.getSequenceNumber() + reading.getStatus().isError() + "context " + reading.getDose());
            // sortDose puts a built record into newDoses or the sequence number into
            // errorSequences.
            sortDose(reading, errorSequences, newDoses, deviceProfile);
            Log.d(TAG, "**** 2built this dose sequence: " + reading.getSequenceNumber() + reading.getStatus().isError() + "context " + reading.getDose());

            if (!shouldRegisterPen()) {

                continue;
            }

            String name = rxBleDevice.getName();
            if (name == null) {

                Log.e(TAG, "***** BLE device name is null. Cannot register pen.");
                continue;
            }

            // Drops the first six characters, the length of the LLYTP- prefix, and looks the rest
            // up in the registry; a name shorter than six characters throws.
            String serialNumber = name.substring(6);
            BaseInsulinDevice.registry.get(serialNumber);
        }

        // checkDoseGaps needs at least two doses in newDoses to span a range.
        if (newDoses.size() > 1) {

            checkDoseGaps(rxBleDevice, newDoses, errorSequences, gappedSequences, mappedGaps);
        }

        if (!gappedSequences.isEmpty()) {

            Log.d(TAG, "Gapped dose entries: " + gappedSequences.toString());
            Log.d(TAG, "Mapped gap dose entries: " + mappedGaps.toString());
            Log.d(TAG, "Error dose entries : " + errorDoses.keySet().toString());
            // copyOf hands out copies because these same list objects are cleared at the start of
            // the next pass.
            gapSubject.onNext(copyOf(mappedGaps));

            for (Integer sequence : (List<Integer>) gappedSequences) {

                int sequenceNumber = sequence;
                Log.d(TAG, "gapped sequence number added: " + sequenceNumber);
            }
        }

        if (!errorSequences.isEmpty()) {

            Log.d(TAG, "mismatches are**** : " + errorSequences.toString());
            // Error sequence numbers are reported under the pen's MAC address.
            errorDoses.put(rxBleDevice.getMacAddress(), errorSequences);
            errorSubject.onNext(copyOf(errorDoses));
        }

        // Cleared only after a successful pass. If parsing throws, the leftovers stay. The
        // contexts stay for finishFetch, which reports the unassigned ones and clears them.
        doseBytes.clear();

        // Only this fetch's doses are merged and saved; older history entries stay, and a dose
        // with the same sequence number replaces the stored one.
        if (!newDoses.isEmpty()) {

            doseHistory.putAll(newDoses);
            saveState();
        }

        // Signals on every pass, even one that brought no new dose.
        doseReadySubject.onNext(Boolean.TRUE);

        // The profile carries the final response and newDoses newest first, which after fetchRange
        // also includes earlier results.
        stateBuilder = InsulinProfile.builder();
        stateBuilder.setServiceUuidHolder(racpResponse);
        stateBuilder.setFirstList(sortedDoseList());

        return Single.just(stateBuilder.build());
    }

    /**
     * Parses every queued event with the clock anchors, merges the batch into eventHistory and
     * saves, even when the batch is empty. newEvents is not cleared here; fetchAllRecords and
     * fetchSequenceBatch clear it before they fetch.
     */
    private SingleSource processEventList(List messageRecords) {

        for (Message messageRecord : (List<Message>) messageRecords) {

            switch (messageRecord.getType()) {

                case EVENT:

                    addEvent(messageRecord.getPayload());
                    break;

                case EVENT_RESPONSE:

                    setEventResponse(messageRecord.getPayload());
                    break;

                default:
                    throw new IllegalStateException(String.format("RacpData type %s is unknown.", messageRecord.getType()));
            }
        }

        for (byte[] bytes : (List<byte[]>) eventBytes) {

            Reading reading = eventParser.parse(bytes, clockSyncs);
            newEvents.put(reading.getSequenceNumber(), reading);
        }

        eventBytes.clear();

        eventHistory.putAll(newEvents);
        saveState();

        stateBuilder = InsulinProfile.builder();
        stateBuilder.setSecondList(getEventList());
        stateBuilder.setServiceUuidHolder(eventResponse);

        return Single.just(stateBuilder.build());
    }

    private void setEventResponse(byte[] bytes) {

        eventResponse = packetParser.parse(bytes);

    }

    /**
     * One level deep: a new map and a new ArrayList per value, with the list elements shared.
     * Every value must be a List.
     */
    private static Map copyOf(Map source) {

        Map copy = new LinkedHashMap();
        for (Object key : source.keySet()) {

            copy.put(key, new ArrayList((List) source.get(key)));
        }
        return copy;
    }

    private void addEvent(byte[] bytes) {

        eventBytes.add(bytes);
    }

    private void addDose(byte[] bytes) {

        doseBytes.add(bytes);
    }

    /**
     * Contexts are parsed at once and keyed by sequence number, so a repeated sequence number
     * replaces the earlier context.
     */
    private void addContext(byte[] bytes) {

        ExtendedRecordParser parser = contextParser;
        if (parser == null) {

            Log.e(TAG, "The InsulinContextCharacteristicParser has not yet been instantiated by the subclass.");
            throw new IllegalStateException("The InsulinContextCharacteristicParser has not yet been instantiated by the subclass.");
        }

        InsulinDose context = parser.parse(bytes);
        contextMap.put(context.getSequenceNumber(), context);
    }

    /**
     * Parses events the same way as processEventList, but clears newEvents first and leaves
     * eventHistory and the file alone; fetchWithRetries uses it to learn its target sequence.
     */
    private SingleSource processRecordListNoState(List messageRecords) {

        newEvents.clear();

        for (Message messageRecord : (List<Message>) messageRecords) {

            switch (messageRecord.getType()) {

                case EVENT:

                    addEvent(messageRecord.getPayload());
                    break;

                case EVENT_RESPONSE:

                    setEventResponse(messageRecord.getPayload());
                    break;

                default:
                    throw new IllegalStateException(String.format("RacpData type %s is unknown.", messageRecord.getType()));
            }
        }

        for (byte[] bytes : (List<byte[]>) eventBytes) {

            Reading reading = eventParser.parse(bytes, clockSyncs);
            newEvents.put(reading.getSequenceNumber(), reading);
        }

        eventBytes.clear();

        stateBuilder = InsulinProfile.builder();
        stateBuilder.setSecondList(getEventList());
        stateBuilder.setServiceUuidHolder(eventResponse);

        return Single.just(stateBuilder.build());
    }

    /**
     * Sorts the caller's list in place, newest sequence first, then pairs index 0 with the first
     * later entry at least 30 minutes older. For example, 20 at 10:00, 19 at 9:45 and 18 at 9:29
     * give [20, 18]. Fewer than two doses, or no such gap, give an empty list.
     */
    public List findDosePair(List doses) {

        List pair = new ArrayList();

        if (doses.size() >= 2) {

            Collections.sort(doses, doseComparator);
        }

        // pair the newest reading with the first one at least 30 minutes older
        for (int j = 1; j < doses.size(); j++) {

            if (isGapOver30Min((GlucoseReading) doses.get(0), (GlucoseReading) doses.get(j))) {

                pair.add(doses.get(0));
                pair.add(doses.get(j));
                break;
            }
        }

        return pair;
    }

    /**
     * A reading goes to the error list only when it reports an error and has no dose; an error
     * reading with a dose is built and kept like any other. The deviceProfile parameter shadows
     * the field.
     */
    public void sortDose(GlucoseReading reading, List errors, Map map, InjectorConfig deviceProfile) {

        if (reading.getStatus().isError() && reading.getDose() == null) {

            errors.add(Integer.valueOf(reading.getSequenceNumber()));
            Log.d(TAG, "$$$$: error added " + reading.getSequenceNumber());

        } else {

            map.put(reading.getSequenceNumber(), deviceProfile.buildRecord(reading));
            Log.d(TAG, "%%%% : new dose added " + reading.getSequenceNumber());
        }
    }

    /**
     * Empties and saves only the dose history; events, anchors, lastDosePair and lastSequence stay
     * as they are.
     */
    public void clearDoses() {

        doseHistory.clear();
        saveState();
    }

    /**
     * Removes only the file; the in-memory state stays, and the next saveState writes it back.
     * rxBleDevice must not be null.
     */
    public boolean deletePersistedState() {

        String fileName = prefixWithMacAddress("InsulinTransmitter-", rxBleDevice.getMacAddress());
        return context.deleteFile(fileName);
    }

    protected InjectorConfig getDeviceProfile() {

        return deviceProfile;
    }

    /**
     * This fetch's doses, newest first.
     */
    private List sortedDoseList() {

        List records = new ArrayList(newDoses.values());
        Collections.sort(records, doseComparator);

        return records;
    }

    /**
     * Arrival order, not sorted; firstSequenceNumber and fetchMoreIfNeeded depend on that order.
     */
    private List getEventList() {

        List records = new ArrayList(newEvents.values());
        return records;
    }

    /**
     * Anchors the device's current counter for its current epoch at the phone's present time,
     * replacing any older anchor for that epoch. Earlier epochs without an anchor get counter 0 at
     * TimeDefaults.DEFAULT_INSTANT, so parsers find an entry for every epoch from 0 up. Example:
     * epoch 3 with nothing stored fills 0, 1 and 2 with defaults.
     */
    private void fillClockSync() {

        epochCount = clockSync.getStart();
        SequenceAnchor initialAnchor = new SequenceAnchor(clockSync.getStart(), Instant.now());
        // The span's end is the epoch key and its start is the counter.
        clockSyncs.put(clockSync.getEnd(), initialAnchor);

        for (int i = 0; i < clockSync.getEnd(); i++) {

            if (clockSyncs.get(i) == null) {

                clockSyncs.put(i, new SequenceAnchor(0, TimeDefaults.DEFAULT_INSTANT));
                Log.e("Current Time", "Missing clock sync for epoch " + i + ". Defaulting to " + TimeDefaults.DEFAULT_INSTANT.toString());
            }
        }
    }

    /**
     * Returns TRUE only so that zip has a value to emit; storing the two observables is the point.
     */
    private Boolean storeRacpObservables(Observable racpObs, Observable eventObs) {

        this.racpObs = racpObs;
        this.eventObs = eventObs;
        return Boolean.TRUE;
    }

    private Boolean storeEventObservables(Observable responseObs, Observable responseDataObs, Observable responseStatusObs) {

        this.responseObs = responseObs;
        this.responseDataObs = responseDataObs;
        this.responseStatusObs = responseStatusObs;
        return Boolean.TRUE;
    }

    /**
     * The whole event history, newest sequence first.
     */
    public List<Reading> getSortedRecords() {

        List records = new ArrayList(eventHistory.values());
        Collections.sort(records, recordComparator);

        return records;
    }

    public List<GlucoseReading> getSortedDoses() {

        List records = new ArrayList(doseHistory.values());
        Collections.sort(records, doseComparator);

        return records;
    }

    Single startRacpStreams() {

        // While racpSubscription is live, the stored observables are reused and TRUE is returned
        // at once.
        if (racpSubscription == null || racpSubscription.isDisposed()) {

            // share lets the returned Single and racpSubscription use one zip, so the service
            // lookups and notification setup happen once.
            Observable combinedRacpObservable = Observable.zip(
                    observeRacpEvents(),
                    observeInjectorEvents(),
                    (racpObs, injectorObs) -> storeRacpObservables((Observable) racpObs, (Observable) injectorObs))
                    .share();

            // doOnSubscribe adds racpSubscription as a second subscriber, so the shared zip and
            // its notifications stay alive after first() takes a value and unsubscribes. Only the
            // returned path runs onDoseNotification, and a zip that completes without a value
            // gives FALSE.
            return combinedRacpObservable.doOnNext(truth -> onDoseNotification((Boolean) truth))
                    .doOnSubscribe(disposable -> subscribeDose(combinedRacpObservable, (Disposable) disposable))
                    .first(Boolean.FALSE);
        }

        return Single.just(Boolean.TRUE);
    }

    private void subscribeDose(Observable combinedRacpObservable, Disposable disposable) {

        racpSubscription = combinedRacpObservable.subscribe(
                (Consumer<Boolean>) b -> onDrainDone(b),
                (Consumer<Throwable>) th -> logDrainError(th)
        );
    }

    public Single startEventStreams() {

        // The same pattern as startRacpStreams: statusSubscription keeps the shared zip alive, and
        // a live one means the stored observables are reused.
        if (statusSubscription == null || statusSubscription.isDisposed()) {

            Observable masterEventObservable = Observable.zip(
                    observeResponses(),
                    observeContext(),
                    observeContextStatus(),
                    (responses, doses, contextStatus) -> storeEventObservables((Observable) responses, (Observable) doses, (Observable) contextStatus))
                    .share();

            return masterEventObservable.doOnNext(truth -> onEventNotification((Boolean) truth))
                    .doOnSubscribe(disposable -> subscribeEvent(masterEventObservable, (Disposable) disposable))
                    .first(Boolean.FALSE);
        }

        return Single.just(Boolean.TRUE);
    }

    private void subscribeEvent(Observable masterEventObservable, Disposable disposable) {

        statusSubscription = masterEventObservable.subscribe(
                (Consumer<Boolean>) b -> onEventAck(b),
                (Consumer<Throwable>) (th) -> logRecordError(th)
        );
    }

    /**
     * Index 1 of lastDosePair holds the newer reading of the last analysed pair. With a last pair
     * of [18, 20], a newest reading of 20 gives true and is skipped, while 25 gives false.
     */
    public Boolean isBeforeSecond(List dosePair, GlucoseReading reading) {

        if (!dosePair.isEmpty()) {

            int secondIndex = ((GlucoseReading) dosePair.get(1)).getSequenceNumber();

            return reading.getSequenceNumber() <= secondIndex;

        } else {

            return Boolean.FALSE;
        }
    }

    /**
     * The work is done during the call; the returned Observable only carries the map, which is
     * empty when nothing qualified. drainMapSubject fires even if no one subscribes to the result.
     */
    public Observable processAndDrain(List readings, List events) {

        Map pairMap = new HashMap();

        if (isTempoSmartButton()) {

            List readingsPair = findDosePair(readings);

            if (readingsPair.size() > 1) {

                GlucoseReading first = (GlucoseReading) readingsPair.get(0);
                GlucoseReading second = (GlucoseReading) readingsPair.get(1);
                // loadState replaces the in-memory histories and lastDosePair with the saved
                // snapshot before lastDosePair is read.
                loadState();

                if (!isBeforeSecond(lastDosePair, first)) {

                    // Keeps events inside the pair's time span narrowed by 15 minutes at each end.
                    List drain = filterByTime(events, second.getTrendTime(), first.getTrendTime());

                    if (!lastDosePair.isEmpty()) {

                        // Drops events inside the last analysed pair's window, bounds included, so
                        // each window's events are analysed at most once.
                        drain = filterInRange(
                                drain,
                                ((GlucoseReading) lastDosePair.get(0)).getTrendTime(),
                                ((GlucoseReading) lastDosePair.get(1)).getTrendTime()
                        );
                    }

                    if (!drain.isEmpty()) {

                        // lastDosePair moves on only when something was found, and it is stored
                        // older reading first.
                        pairMap = buildDrainMap(drain);
                        drainMapSubject.onNext(pairMap);
                        lastDosePair.clear();
                        lastDosePair.addAll(Arrays.asList(second, first));
                        saveState();
                    }
                }
            }
        }

        return Observable.just(pairMap);
    }

    public Observable<Map<String, List<Integer>>> getDrainMapObservable() {

        return drainMapSubject;
    }

    public Observable<Boolean> getRecordsObservable() {

        return doseReadySubject;
    }

    public Observable<Map<String, List<Integer>>> getDoseListObservable() {

        return gapSubject;
    }

    public Observable<Map<String, List<Integer>>> getDoseMapObservable() {

        return errorSubject;
    }

    public Observable getRacpCompleteObservable() {

        return racpCompleteSubject;
    }

    /**
     * Ad hoc events go into newEvents only, not into eventHistory, and are not saved here. A null
     * message is ignored but still returns TRUE.
     */
    protected Boolean handleRacpResponse(Message message) {

        if (message != null) {

            Reading reading = eventParser.parse(message.getPayload(), clockSyncs);
            newEvents.put(reading.getSequenceNumber(), reading);
            responseSubject.onNext(Boolean.TRUE);
        }

        return Boolean.TRUE;
    }

    protected Boolean handleRecords(List records) {

        int length = records.size();

        // A debounce window with no notifications or with more than two is ignored and returns
        // FALSE.
        if (length >= 1 && length <= 2) {

            if (length == 1) {

                if (((Message) records.get(0)).getType() == Message.MessageType.DOSE) {

                    // A lone dose is parsed with an empty context map, so it gets no context.
                    GlucoseReading reading = doseParser.parse(
                            ((Message) records.get(0)).getPayload(),
                            new LinkedHashMap(),
                            clockSyncs
                    );
                    // An error status is masked; the reading is then stored without buildRecord
                    // and without a save to the file.
                    if (reading.getStatus().isError()) {

                        reading = GlucoseReading.builder()
                                .copyFrom(reading)
                                .withStatus(new WideFlags(reading.getStatus().getValue() & CLOCK_MASK.intValue()))
                                .build();
                    }

                    doseHistory.put(reading.getSequenceNumber(), reading);
                    doseReadySubject.onNext(Boolean.TRUE);

                } else if (((Message) records.get(0)).getType() == Message.MessageType.CONTEXT) {

                    // A lone context is not stored; it only goes out through doseSubject, and
                    // FALSE is returned.
                    InsulinDose reading = contextParser.parse(((Message) records.get(0)).getPayload());

                    List throughput = new ArrayList();
                    throughput.add(reading);
                    doseSubject.onNext(throughput);

                    return Boolean.FALSE;

                } else {

                    return Boolean.FALSE;
                }

            } else {

                Map localReadings = new LinkedHashMap();
                // The DOSE message is taken as the dose and the CONTEXT message as the context;
                // both lookups expect exactly one of each type.
                Message doseMessage = (Message) (((Message) records.get(0)).getType() == Message.MessageType.DOSE
                        ? records.get(0)
                        : records.get(1));

                Message contextMessage = (Message) (((Message) records.get(0)).getType() == Message.MessageType.CONTEXT
                        ? records.get(0)
                        : records.get(1));

                InsulinDose reading = contextParser.parse(contextMessage.getPayload());
                localReadings.put(reading.getSequenceNumber(), reading);

                // The dose parser gets only this one context, keyed by its own sequence number.
                GlucoseReading doseRecord = doseParser.parse(doseMessage.getPayload(), localReadings, clockSyncs);

                // buildRecord is applied whenever a device profile is set; without one the unbuilt
                // record is stored.
                if (deviceProfile != null) {

                    GlucoseReading doseEntry = deviceProfile.buildRecord(doseRecord);
                    doseHistory.put(doseRecord.getSequenceNumber(), doseEntry);

                } else {

                    doseHistory.put(doseRecord.getSequenceNumber(), doseRecord);
                }

                doseReadySubject.onNext(Boolean.TRUE);
            }

        } else {

            return Boolean.FALSE;
        }

        return Boolean.TRUE;
    }

    /**
     * Keeps events strictly between start plus 15 minutes and end minus 15 minutes, or exactly on
     * either bound. Start 9:00 and end 10:00 keep 9:15 to 9:45; start 9:00 and end 9:30 keep only
     * 9:15.
     */
    public List filterByTime(List doses, Instant start, Instant end) {

        List<Reading> results = new ArrayList();

        for (Reading dose : (List<Reading>) doses) {

            Instant timeStamp = dose.getStartTime();
            // The bounds do not depend on the event, so every iteration computes the same window.
            Instant addedStartWindow = start.plus(15L, ChronoUnit.MINUTES);
            Instant endWindow = end.minus(15L, ChronoUnit.MINUTES);

            if (timeStamp.isAfter(addedStartWindow) && dose.getStartTime().isBefore(endWindow)
                    || dose.getStartTime().equals(addedStartWindow) || dose.getStartTime().equals(endWindow)) {

                results.add(dose);
            }
        }
        return results;
    }

    /**
     * Four DrainEvent keys; each value lists sequence numbers and is empty when its finder's
     * threshold is not reached.
     */
    public Map buildDrainMap(List drainDoses) {

        Map drainMap = new HashMap();
        drainMap.put(DrainEvent.LONG_BUTTON_PRESSES.getDrainEvent(), findLongButtonPresses(drainDoses));
        drainMap.put(DrainEvent.REPEATED_BUTTON_PRESSES.getDrainEvent(), findRepeatedPresses(drainDoses));
        drainMap.put(DrainEvent.TOO_MANY_MANUAL_SYNCS.getDrainEvent(), findTooManySyncs(drainDoses));
        drainMap.put(DrainEvent.TOO_MANY_PAIRING_REQUESTS.getDrainEvent(), findTooManyPairing(drainDoses));

        return drainMap;
    }

    /**
     * Keeps events strictly before startTime or strictly after endTime. With a window of 9:00 to
     * 10:00, events at 9:00, 9:30 and 10:00 are dropped and one at 10:01 is kept.
     */
    public List filterInRange(List doses, Instant startTime, Instant endTime) {

        List<Reading> results = new ArrayList();
        for (Reading dose : (List<Reading>) doses) {

            boolean beforeStart = dose.getStartTime().isBefore(startTime);
            boolean afterEnd = dose.getStartTime().isAfter(endTime);

            if (beforeStart || afterEnd) {

                results.add(dose);
            }
        }

        return results;
    }

    /**
     * Matches one count value and has no threshold, so a single match is reported.
     */
    public List findLongButtonPresses(List drainReadings) {

        List sequenceNumbers = new ArrayList();

        for (Reading reading : (List<Reading>) drainReadings) {

            if (reading.getCount() == 0b00000000000000000000000010011001) {

                sequenceNumbers.add(Integer.valueOf(reading.getSequenceNumber()));
            }
        }

        return sequenceNumbers;
    }


    /**
     * Three count values qualify, and fewer than 20 matches clear the list: 19 matches give an
     * empty list, while 20 give all 20 sequence numbers.
     */
    public List findRepeatedPresses(List drainReadings) {

        List sequenceNumbers = new ArrayList();

        for (Reading reading : (List<Reading>) drainReadings) {

            if (reading.getCount() == 0b00000000000000000000000000000001 || reading.getCount() == 0b00000000000000000000000000000100 || reading.getCount() == 0b00000000000000000000000010010110) {

                sequenceNumbers.add(Integer.valueOf(reading.getSequenceNumber()));
            }
        }
        if (sequenceNumbers.size() < 20) {

            sequenceNumbers.clear();
        }

        return sequenceNumbers;
    }

    /**
     * Fewer than 5 matches clear the list, so 4 give an empty list and 5 are reported.
     */
    public List findTooManySyncs(List drainReadings) {

        List sequenceNumbers = new ArrayList();
        for (Reading reading : (List<Reading>) drainReadings) {

            if (reading.getCount() == 0b00000000000000000000000000000010) {

                sequenceNumbers.add(Integer.valueOf(reading.getSequenceNumber()));
            }
        }

        if (sequenceNumbers.size() < 5) {

            sequenceNumbers.clear();
        }

        return sequenceNumbers;
    }

    /**
     * Fewer than 2 matches clear the list, so one alone is not reported.
     */
    public List findTooManyPairing(List drainReadings) {

        List sequenceNumbers = new ArrayList();

        for (Reading reading : (List<Reading>) drainReadings) {

            if (reading.getCount() == 0b00000000000000000000000000000011) {

                sequenceNumbers.add(Integer.valueOf(reading.getSequenceNumber()));
            }
        }

        if (sequenceNumbers.size() < 2) {

            sequenceNumbers.clear();
        }

        return sequenceNumbers;
    }

    /**
     * Collects into doseGaps every sequence number from the lowest dose or error number up to the
     * highest dose number that has no dose in newDoses. That list is then stored under the pen's
     * MAC address.
     */
    public void checkDoseGaps(RxBleDevice mDevice, Map newDoses, List gapSequence, List doseGaps, Map mappedGaps) {

        List combinedSequences = new ArrayList();
        combinedSequences.addAll(newDoses.keySet());
        combinedSequences.addAll(gapSequence);
        Log.d(TAG, "map entries: " + newDoses.entrySet().toString());

        String serialNumber = mDevice.getName();
        Log.d(TAG, "checkDoseMapGaps: serial number is " + serialNumber);

        // Errors can lower the lower bound but not raise the upper one, and error numbers in the
        // range count as gaps. Doses 5, 6 and 9 with error 3 give gaps 3, 4, 7 and 8.
        Integer min = (Integer) Collections.min(combinedSequences);
        Integer max = (Integer) Collections.max(newDoses.keySet());

        int start = min;
        int end = max;

        for (int i = start; i <= end; i++) {

            if (!newDoses.containsKey(i)) {

                doseGaps.add(Integer.valueOf(i));
            }
        }

        // doseGaps itself is stored in the map, not a copy, which is why processDoseList copies
        // before emitting.
        mappedGaps.put(mDevice.getMacAddress(), doseGaps);
        combinedSequences.clear();
    }

}
