/*
 * Holds the outcome of a stop-session command. It mirrors the start-session response and adds the
 * sensor stop time the transmitter reported. It keeps the command, the request sync time, the stop
 * log code, the raw response bytes, the calibration type and a completion flag. The public
 * constructor allows an incomplete request to be recorded, and createComplete fixes the flag to
 * true. The class is final, and its fields are assigned only in the constructor.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.enums.CalibrationType;
import com.garvelin.dexcomlibrary.model.enums.SessionLogType;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;

public final class StopSessionResponse {

    private boolean m_isRequestComplete;
    private CgmCommand m_command;
    private TransmitterSyncTime m_requestTime;
    private TransmitterTime m_sensorStopTime;
    private SessionLogType m_stopSessionResponseCode;
    private byte[] m_rawResponse;
    private CalibrationType m_calibrationType;

    public StopSessionResponse(
            boolean isRequestComplete,
            CgmCommand command,
            TransmitterSyncTime requestTime,
            TransmitterTime sensorStopTime,
            SessionLogType stopSessionResponseCode,
            byte[] rawResponse,
            CalibrationType type) {

        m_isRequestComplete = isRequestComplete;
        m_command = command;
        m_requestTime = requestTime;
        m_sensorStopTime = sensorStopTime;
        m_stopSessionResponseCode = stopSessionResponseCode;
        m_rawResponse = rawResponse;
        m_calibrationType = type;
    }

    /**
     * Shortcut for a finished request: it passes true as the completion flag and forwards every
     * other argument unchanged.
     */
    public static StopSessionResponse createComplete(
            CgmCommand command,
            TransmitterSyncTime requestTime,
            TransmitterTime sensorStopTime,
            SessionLogType stopSessionResponseCode,
            byte[] rawResponse,
            CalibrationType type) {

        boolean isRequestComplete = true;
        return new StopSessionResponse(isRequestComplete, command, requestTime,
                sensorStopTime, stopSessionResponseCode, rawResponse, type);
    }

    public CalibrationType getCalibrationType() {
        return m_calibrationType;
    }

    public CgmCommand getCommand() {
        return m_command;
    }

    /**
     * Returns the stored array itself, not a copy, so changes a caller makes to it affect this
     * response.
     */
    public byte[] getRawResponse() {
        return m_rawResponse;
    }

    public TransmitterSyncTime getRequestTime() {
        return m_requestTime;
    }

    /**
     * Stored exactly as given, and may be null if the caller passed null.
     */
    public TransmitterTime getSensorStopTime() {
        return m_sensorStopTime;
    }

    public SessionLogType getStopSessionResponseCode() {
        return m_stopSessionResponseCode;
    }

    public boolean isRequestComplete() {
        return m_isRequestComplete;
    }
}
