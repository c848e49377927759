/*
 * Collects the state of one connection attempt to a transmitter: the fixed inputs passed to the
 * constructor, the current connect step, failure and warning records, a text log, and each
 * response or data stream stored through the setters as the exchange goes on. The derived queries
 * (getTransmitterInfo, getTransmitterBattery, isConnectSuccess, isImmediateScanValid,
 * isAppAuthenticationKeyExchangeRequired) read these fields when they are called, so their answers
 * depend on which setters have already run. Optional diagnostic and motion criteria seed the
 * stream end boundaries and the populated flags, and setManifest and setEncryptionInfoStream later
 * force those flags to true. Start, stop and calibration responses are recorded on the wrapper
 * built from the command list.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.BackfillCriteria;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CalibrationResponse;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CgmCommandResponses;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.DiagnosticDataCriteria;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.MotionDataCriteria;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.StartSessionResponse;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.StopSessionResponse;
import com.garvelin.dexcomlibrary.logger.ByteFormatter;
import com.garvelin.dexcomlibrary.logger.DexLog;
import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.SensorCode;
import com.garvelin.dexcomlibrary.model.SensorCodeInfo;
import com.garvelin.dexcomlibrary.model.TransmitterBattery;
import com.garvelin.dexcomlibrary.model.TransmitterId;
import com.garvelin.dexcomlibrary.model.TransmitterInfo;
import com.garvelin.dexcomlibrary.model.enums.CalibrationType;
import com.garvelin.dexcomlibrary.time.RtcSyncTime;
import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.garvelin.dexcomlibrary.tx.profile.AdvertisingSyncCharacteristic;
import com.garvelin.dexcomlibrary.tx.profile.CalBoundsResponse;
import com.garvelin.dexcomlibrary.tx.profile.CgmControlPoint;
import com.garvelin.dexcomlibrary.tx.profile.EgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.FirmwareVersionResponse;
import com.garvelin.dexcomlibrary.tx.profile.PredictiveEgvResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionExtendedResponse;
import com.garvelin.dexcomlibrary.tx.profile.TransmitterVersionResponse;
import com.garvelin.dexcomlibrary.tx.profile.TxBatteryStatusResponse;

import java.util.ArrayList;
import java.util.List;

public class ConnectData {
    // Control Fields
    private RtcSyncTime m_disconnectTimestamp = null;
    /**
     * Starts at ConnectStart; isImmediateScanValid compares this step's ordinal with
     * AuthenticationEnd, so the declaration order of ConnectStep affects the result.
     */
    private ConnectStep m_connectStep = ConnectStep.ConnectStart;
    /**
     * Holds 255 until setDisconnectStatus stores another value.
     */
    private int m_disconnectStatus = 255;
    /**
     * An empty string, not null, is the value until setFailure runs, so callers can compare or
     * print it without a null check.
     */
    private String m_failure = "";
    /**
     * Only the two-argument setFailure writes this; the one-argument form leaves any exception
     * stored earlier in place.
     */
    private Throwable m_failureException = null;
    /**
     * getWarnings returns this list itself, so changes made by a caller are seen here too.
     */
    private ArrayList<String> m_warnings = new ArrayList<String>();

    // Logging
    private StringBuilder m_connectionLog = new StringBuilder();

    //authentication data
    private String m_appAuthenticationPrimaryKey = null;
    /**
     * The two keys and the timestamp start from the constructor and can be replaced by setters;
     * the key-exchange check needs all three to be non-null.
     */
    private String m_appAuthenticationSecondaryKey = null;
    private SystemTime m_appAuthenticationTimestamp = null;

    // Query Response Data
    private CalBoundsResponse m_calBoundsResponse;
    private EgvResponse m_egvResponse = null;
    private PredictiveEgvResponse m_predictiveEgvResponse = null;
    private TxBatteryStatusResponse m_txBatteryStatusResponse;
    /**
     * Holds 0 until setTransmitterStatusCode accepts an unrecoverable or low-battery code.
     */
    private byte m_transmitterStatusCode;
    /**
     * Integer.MIN_VALUE marks that setRemoteRssi has not been called yet.
     */
    private int m_rssi = Integer.MIN_VALUE;
    private FirmwareVersionResponse m_firmwareVersionResponse;
    private TransmitterVersionResponse m_transmitterVersionResponse;
    private AdvertisingSyncCharacteristic.AdvertisingSync m_advertisingSync;
    private TransmitterVersionExtendedResponse m_transmitterVersionExtendedResponse;

    // Streams
    private DataStreamBuffer m_backfillStream = null;

    /**
     * The populated flag can already be true from the diagnostic criteria while this buffer is
     * still null.
     */
    private DataStreamBuffer m_manifest = null;
    private boolean m_isManifestPopulated = false;

    private DataStreamBuffer m_privateDataStream = null;
    /**
     * One of the four values that must all be present before getTransmitterInfo builds details
     * from responses.
     */
    private TransmitterSyncTime m_transmitterSyncTime;

    /**
     * As with the manifest, the flag can come from the criteria without a buffer being set here.
     */
    private DataStreamBuffer m_encryptionInfoStream = null;
    private boolean m_isEncryptionPopulated = false;

    private DataStreamBuffer m_motionDataStream = null;

    // Stream Boundaries
    private TransmitterTime m_privateDataStreamStart;
    /**
     * The end boundaries are seeded in the constructor from the criteria's minimum start time, or
     * transmitter time 0 when no criteria are given; the start boundaries stay null until their
     * setters run.
     */
    private TransmitterTime m_privateDataStreamEnd;
    private TransmitterTime m_motionDataStreamStart;
    private TransmitterTime m_motionDataStreamEnd;
    /**
     * Copied from the backfill criteria in the constructor and can later be replaced through
     * setBackfillMinStartTime.
     */
    private TransmitterTime m_backfillMinStartTime;

    // Connect Parameters
    private final RtcSyncTime m_connectTimestamp;
    private final String m_deviceAddress;
    private final TransmitterInfo m_transmitterInfo;
    private final SensorCodeInfo m_sensorCodeInfo;
    /**
     * Built from the command list, so getCgmCommands and getCommandResponses both read the same
     * object.
     */
    private final CgmCommandResponsesImpl m_commandResponses;
    private final BackfillCriteria m_backfillCriteria;

    // Calibration
    private CalibrationType m_calType;

    private TransmitterTime m_sessionSignature;

    /**
     * backfillCriteria must be non-null because its minimum start time is read at the end of the
     * constructor; the diagnostic and motion criteria may be null.
     */
    public ConnectData(final RtcSyncTime currentTime, final String deviceAddress, final TransmitterInfo transmitterInfo,
                      final SensorCodeInfo sensorCodeInfo, final List<CgmCommand> cgmCommands,
                      final BackfillCriteria backfillCriteria, final DiagnosticDataCriteria diagnosticDataCriteria,
                      final MotionDataCriteria motionDataCriteria,
                      final String appAuthenticationPrimaryKey,
                      final String appAuthenticationSecondaryKey,
                      final SystemTime appAuthenticationTimestamp) {

        this.m_connectTimestamp = currentTime;
        this.m_deviceAddress = deviceAddress;
        this.m_transmitterInfo = transmitterInfo;
        this.m_sensorCodeInfo = sensorCodeInfo;
        this.m_commandResponses = new CgmCommandResponsesImpl(cgmCommands);
        this.m_backfillCriteria = backfillCriteria;
        this.m_appAuthenticationPrimaryKey = appAuthenticationPrimaryKey;
        this.m_appAuthenticationSecondaryKey = appAuthenticationSecondaryKey;
        this.m_appAuthenticationTimestamp = appAuthenticationTimestamp;

        // With no diagnostic criteria, the private stream end is transmitter time 0 and both
        // populated flags are false, so nothing is treated as already fetched.
        if(diagnosticDataCriteria != null){
            this.m_privateDataStreamEnd = diagnosticDataCriteria.getMinStartTime();
            this.m_isEncryptionPopulated = diagnosticDataCriteria.isEncryptionDataPopulated();
            this.m_isManifestPopulated = diagnosticDataCriteria.isManifestPopulated();
        } else {
            this.m_privateDataStreamEnd = TransmitterTime.create(0);
            this.m_isEncryptionPopulated = false;
            this.m_isManifestPopulated = false;
        }
        if(motionDataCriteria != null) {
            this.m_motionDataStreamEnd = motionDataCriteria.getMinStartTime();
        } else {
            this.m_motionDataStreamEnd = TransmitterTime.create(0);
        }
        // Dereferences backfillCriteria, so a null argument throws NullPointerException here after
        // the other fields are assigned.
        this.m_backfillMinStartTime = this.m_backfillCriteria.getMinStartTime();
    }

    /**
     * Logs at warning level and keeps every call, including repeated messages, in the order
     * received.
     */
    public void addWarning(final String warning) {
        DexLog.w("TransmitterBLE", warning);

        this.m_warnings.add(warning);
    }

    /**
     * Returns the requests held by the command-response wrapper, not a separate copy made here.
     */
    public List<CgmCommand> getCgmCommands() {
        return this.m_commandResponses.getCommandRequests();
    }

    public String getConnectionLog() {
        return this.m_connectionLog.toString();
    }

    public SensorCode getSensorCode() {
        return this.m_sensorCodeInfo.getSensorCode();
    }

    /**
     * Builds a new TransmitterBattery on each call from the stored battery response, or returns
     * null if setTxBatteryStatusResponse has not stored one.
     */
    public TransmitterBattery getTransmitterBattery() {
        return null != this.m_txBatteryStatusResponse ? new TransmitterBattery(
                this.m_txBatteryStatusResponse.getStaticVoltage(),
                this.m_txBatteryStatusResponse.getDynamicVoltage(),
                this.m_txBatteryStatusResponse.getTemperature(),
                this.m_txBatteryStatusResponse.getBatteryResistance(),
                this.m_txBatteryStatusResponse.getRunTime()): null;
    }

    public TransmitterId getTransmitterId() {
        return this.m_transmitterInfo.getTransmitterId();
    }

    /**
     * Returns details assembled from responses only when the sync time and all three version
     * responses are stored; otherwise it falls back to the info passed to the constructor, even if
     * that info itself has details.
     */
    public TransmitterInfo getTransmitterInfo() {
        final TransmitterInfo transmitterInfo;

        if (this.isTransmitterInfoDetailsResponseAvailable()) {
            final TransmitterVersionResponse transmitterVersionResponse = this.m_transmitterVersionResponse;
            final FirmwareVersionResponse firmwareVersionResponse = this.m_firmwareVersionResponse;
            final TransmitterVersionExtendedResponse transmitterVersionExtendedResponse =
                    this.m_transmitterVersionExtendedResponse;

            // The transmitter id always comes from the constructor's info, while the remaining
            // details come from the responses read in this connection.
            transmitterInfo = TransmitterInfoFactory.create(this.m_transmitterInfo.getTransmitterId(),
                    this.m_transmitterSyncTime, transmitterVersionResponse,
                    transmitterVersionExtendedResponse, firmwareVersionResponse);
        } else {
            transmitterInfo = m_transmitterInfo;
        }

        return transmitterInfo;
    }

    /**
     * Returns true whenever any of the stored timestamp and keys is null. Otherwise, for example,
     * with a stored timestamp of 1000 seconds, a device time of 87401 gives 87400 < 87401, so it
     * is expired and returns true; 87400 gives false; and 999 is earlier than the stored time, so
     * it returns true.
     */
    public boolean isAppAuthenticationKeyExchangeRequired(final SystemTime deviceTime) {
        boolean result = true;

        if (null != this.m_appAuthenticationTimestamp && null != m_appAuthenticationPrimaryKey && null != m_appAuthenticationSecondaryKey) {
            // deviceTime is only read when all three stored values are present, so a null
            // deviceTime throws only in that case.
            final long nowInSeconds = deviceTime.getTimeInSeconds();
            final long clientInSeconds = this.m_appAuthenticationTimestamp.getTimeInSeconds();
            // 24 * 60 * 60 = 86400 seconds per day
            final boolean isClientExpired = 86400 + clientInSeconds < nowInSeconds;
            final boolean isClientInFuture = clientInSeconds > nowInSeconds;

            // A new key exchange is needed if the stored keys are older than a day or dated in the future
            result = isClientExpired || isClientInFuture;
        }

        return result;
    }

    /**
     * True only while the current step comes before AuthenticationEnd in enum order; from that
     * step onward it is false.
     */
    public boolean isImmediateScanValid() {
        return ConnectStep.AuthenticationEnd.ordinal() > this.m_connectStep.ordinal();
    }

    /**
     * Either the constructor's info already carries details or all four response fields needed to
     * build them are stored.
     */
    public boolean isTransmitterInfoDetailsAvailable() {
        return this.m_transmitterInfo.isDetailsAvailable() || this.isTransmitterInfoDetailsResponseAvailable();
    }

    /**
     * Writes the message to the verbose log and to the connection log, adding a newline only
     * between messages so the text has no leading or trailing newline.
     */
    public void log(final String message) {
        DexLog.v("TransmitterBLE", message);

        if (0 < this.m_connectionLog.length()) {
            this.m_connectionLog.append("\n");
        }

        this.m_connectionLog.append(message);
    }

    public void setCommandResponse(final StartSessionResponse response) {
        this.m_commandResponses.setResponse(response);
    }

    /**
     * Each step change is logged by name, so the log shows the order of steps taken.
     */
    public void setConnectStep(final ConnectStep step) {
        DexLog.v("TransmitterBLE", "- step: " + step.name());

        this.m_connectStep = step;
    }

    public void setFailure(final String failure) {
        DexLog.e("TransmitterBLE", failure);

        this.m_failure = failure;
    }

    /**
     * An unrecoverable code always replaces the stored code and records a failure message with its
     * hex value. A low-battery code is stored only if the current code is not unrecoverable, so a
     * later low-battery report cannot hide an earlier unrecoverable one; any other code is
     * ignored.
     */
    public void setTransmitterStatusCode(final byte code){
        if(CgmControlPoint.isUnrecoverableError(code)) {
            this.m_transmitterStatusCode = code;
            // The failure text is built from the byte formatted as hex, and it replaces any
            // failure message set earlier.
            final String failure = "Unrecoverable error: 0x" + ByteFormatter.toHex(code);
            this.setFailure(failure);
        } else if(CgmControlPoint.isTransmitterLowBattery(code) &&
                !CgmControlPoint.isUnrecoverableError(this.m_transmitterStatusCode)){
            this.m_transmitterStatusCode = code;
        }
    }

    public void setCommandResponse(StopSessionResponse response) {
        this.m_commandResponses.setResponse(response);
    }

    /**
     * Replaces both the message and the exception, so after this call they describe the same
     * failure.
     */
    public void setFailure(final String failure, final Throwable exception) {
        DexLog.e("TransmitterBLE", failure, exception);

        this.m_failure = failure;
        this.m_failureException = exception;
    }

    public void setCommandResponse(CalibrationResponse response) {
        this.m_commandResponses.setResponse(response);
    }

    /**
     * All four fields must be non-null; a single missing response makes getTransmitterInfo use the
     * constructor's info.
     */
    private boolean isTransmitterInfoDetailsResponseAvailable() {
        return null != this.m_transmitterSyncTime &&
                null != this.m_transmitterVersionResponse &&
                null != this.m_firmwareVersionResponse &&
                null != this.m_transmitterVersionExtendedResponse;
    }

    // Getters
    public AdvertisingSyncCharacteristic.AdvertisingSync getAdvertisingSync() {
        return m_advertisingSync;
    }
    public String getAppAuthenticationPrimaryKey() {
        return m_appAuthenticationPrimaryKey;
    }
    public String getAppAuthenticationSecondaryKey() {
        return m_appAuthenticationSecondaryKey;
    }
    public SystemTime getAppAuthenticationTimestamp() {
        return m_appAuthenticationTimestamp;
    }
    public BackfillCriteria getBackfillCriteria() {
        return m_backfillCriteria;
    }
    public TransmitterTime getBackfillMinStartTime() {
        return m_backfillMinStartTime;
    }
    public DataStreamBuffer getBackfillStream() {
        return m_backfillStream;
    }
    public CalBoundsResponse getCalBoundsResponse() {
        return m_calBoundsResponse;
    }
    public CalibrationType getCalType() {
        return m_calType;
    }
    public CgmCommandResponses getCommandResponses() {
        return m_commandResponses;
    }
    public ConnectStep getConnectStep() {
        return m_connectStep;
    }
    public RtcSyncTime getConnectTimestamp() {
        return m_connectTimestamp;
    }
    public String getDeviceAddress() {
        return m_deviceAddress;
    }
    public int getDisconnectStatus() {
        return m_disconnectStatus;
    }
    public RtcSyncTime getDisconnectTimestamp() {
        return m_disconnectTimestamp;
    }
    public EgvResponse getEgvResponse() {
        return m_egvResponse;
    }
    public DataStreamBuffer getEncryptionInfoStream() {
        return m_encryptionInfoStream;
    }
    public String getFailure() {
        return m_failure;
    }
    public Throwable getFailureException() {
        return m_failureException;
    }
    public DataStreamBuffer getManifest() {
        return m_manifest;
    }
    public DataStreamBuffer getMotionDataStream() {
        return m_motionDataStream;
    }
    public TransmitterTime getMotionDataStreamEnd() {
        return m_motionDataStreamEnd;
    }
    public TransmitterTime getMotionDataStreamStart() {
        return m_motionDataStreamStart;
    }
    public PredictiveEgvResponse getPredictiveEgvResponse() {
        return m_predictiveEgvResponse;
    }
    public DataStreamBuffer getPrivateDataStream() {
        return m_privateDataStream;
    }
    public TransmitterTime getPrivateDataStreamEnd() {
        return m_privateDataStreamEnd;
    }
    public TransmitterTime getPrivateDataStreamStart() {
        return m_privateDataStreamStart;
    }
    public int getRssi() {
        return m_rssi;
    }
    public TransmitterTime getSessionSignature() {
        return m_sessionSignature;
    }
    public byte getTransmitterStatusCode() {
        return m_transmitterStatusCode;
    }
    public TransmitterSyncTime getTransmitterSyncTime() {
        return m_transmitterSyncTime;
    }

    /**
     * The live list is returned, not a copy.
     */
    public ArrayList<String> getWarnings() {
        return m_warnings;
    }

    /**
     * Success means at least one of the two glucose responses was stored; it does not look at the
     * failure field.
     */
    public boolean isConnectSuccess(){
        return m_egvResponse != null || m_predictiveEgvResponse != null;
    }
    public boolean isEncryptionPopulated() {
        return m_isEncryptionPopulated;
    }
    public boolean isManifestPopulated() {
        return m_isManifestPopulated;
    }

    // Setters
    public void setAdvertisingSync(AdvertisingSyncCharacteristic.AdvertisingSync advertisingSync) {
        m_advertisingSync = advertisingSync;
    }
    public void setAppAuthenticationPrimaryKey(String primaryKey) {
        m_appAuthenticationPrimaryKey = primaryKey;
    }
    public void setAppAuthenticationSecondaryKey(String secondaryKey) {
        m_appAuthenticationSecondaryKey = secondaryKey;
    }
    public void setAppAuthenticationTimestamp(SystemTime authenticationTimestamp) {
        m_appAuthenticationTimestamp = authenticationTimestamp;
    }
    public void setBackfillMinStartTime(TransmitterTime backfillTime) {
        m_backfillMinStartTime = backfillTime;
    }
    public void setBackfillStream(DataStreamBuffer backfillStream) {
        m_backfillStream = backfillStream;
    }
    public void setCalBoundsResponse(CalBoundsResponse calBoundsResponse) {
        m_calBoundsResponse = calBoundsResponse;
    }
    public void setCalType(CalibrationType calType) {
        m_calType = calType;
    }
    public void setDisconnectStatus(int disconnectStatus) {
        m_disconnectStatus = disconnectStatus;
    }
    public void setDisconnectTimestamp(RtcSyncTime disconnectTimestamp) {
        m_disconnectTimestamp = disconnectTimestamp;
    }
    public void setEgvResponse(EgvResponse egvResponse) {
        m_egvResponse = egvResponse;
    }
    public void setEncryptionInfoStream(DataStreamBuffer encryptionInfoStream) {
        // Storing the stream also sets the populated flag, which stays true even if null is
        // passed.
        m_encryptionInfoStream = encryptionInfoStream;
        m_isEncryptionPopulated = true;
    }
    public void setFirmwareVersionResponse(FirmwareVersionResponse response) {
        this.m_firmwareVersionResponse = response;
    }
    /**
     * As with the encryption stream, the flag is set to true whatever buffer is passed.
     */
    public void setManifest(DataStreamBuffer manifest) {
        m_manifest = manifest;
        m_isManifestPopulated = true;
    }
    public void setMotionDataStream(DataStreamBuffer motionDataStream) {
        m_motionDataStream = motionDataStream;
    }
    public void setMotionDataStreamEnd(TransmitterTime transmitterTime) {
        m_motionDataStreamEnd = transmitterTime;
    }
    public void setMotionDataStreamStart(TransmitterTime transmitterTime) {
        m_motionDataStreamStart = transmitterTime;
    }
    public void setPredictiveEgvResponse(PredictiveEgvResponse predictiveEgvResponse) {
        m_predictiveEgvResponse = predictiveEgvResponse;
    }
    public void setPrivateDataStream(DataStreamBuffer privateDataStream) {
        m_privateDataStream = privateDataStream;
    }
    public void setPrivateDataStreamEnd(TransmitterTime transmitterTime) {
        m_privateDataStreamEnd = transmitterTime;
    }
    public void setPrivateDataStreamStart(TransmitterTime transmitterTime) {
        m_privateDataStreamStart = transmitterTime;
    }
    /**
     * Replaces the MIN_VALUE placeholder that marks no reading.
     */
    public void setRemoteRssi(int rssi) {
        m_rssi = rssi;
    }
    public void setSessionSignature(TransmitterTime sessionSignature) {
        m_sessionSignature = sessionSignature;
    }
    public void setTransmitterSyncTime(TransmitterSyncTime transmitterSyncTime) {
        m_transmitterSyncTime = transmitterSyncTime;
    }
    public void setTransmitterVersionExtendedResponse(TransmitterVersionExtendedResponse transmitterVersionExtendedResponse) {
        m_transmitterVersionExtendedResponse = transmitterVersionExtendedResponse;
    }
    public void setTransmitterVersionResponse(TransmitterVersionResponse transmitterVersionResponse) {
        m_transmitterVersionResponse = transmitterVersionResponse;
    }
    public void setTxBatteryStatusResponse(TxBatteryStatusResponse txBatteryStatusResponse) {
        m_txBatteryStatusResponse = txBatteryStatusResponse;
    }
}
