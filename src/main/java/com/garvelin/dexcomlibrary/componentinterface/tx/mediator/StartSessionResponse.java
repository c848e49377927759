/*
 * Holds the outcome of a start-session command: the command sent, the sync time of the request,
 * the session log code returned, the raw response bytes, the calibration type and a completion
 * flag. The public constructor lets a caller record a request that has not completed, while
 * createComplete builds the completed case with the flag fixed to true. Every field is assigned
 * only in the constructor, and the class has no setters.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.enums.CalibrationType;
import com.garvelin.dexcomlibrary.model.enums.SessionLogType;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;

public class StartSessionResponse {

    private boolean m_isRequestComplete;
    private CgmCommand m_command;
    private TransmitterSyncTime m_requestTime;
    private SessionLogType m_startSessionResponseCode;
    private byte[] m_rawResponse;
    private CalibrationType m_calibrationType;

    public StartSessionResponse(
            boolean isRequestComplete,
            CgmCommand command,
            TransmitterSyncTime requestTime,
            SessionLogType startSessionResponseCode,
            byte[] rawResponse,
            CalibrationType calibrationType) {

        m_isRequestComplete = isRequestComplete;
        m_command = command;
        m_requestTime = requestTime;
        m_startSessionResponseCode = startSessionResponseCode;
        m_rawResponse = rawResponse;
        m_calibrationType = calibrationType;
    }

    /**
     * Same arguments as the constructor minus the flag, which is always true here.
     */
    public static StartSessionResponse createComplete(
            CgmCommand command,
            TransmitterSyncTime requestTime,
            SessionLogType startSessionResponseCode,
            byte[] rawResponse,
            CalibrationType calibrationType) {

        boolean isRequestComplete = true;
        return new StartSessionResponse(isRequestComplete, command, requestTime,
                startSessionResponseCode, rawResponse, calibrationType);
    }

    public CalibrationType getCalibrationType() {
        return m_calibrationType;
    }

    public CgmCommand getCommand() {
        return m_command;
    }

    /**
     * Returns the stored array itself, so changes a caller makes to it are visible through this
     * object.
     */
    public byte[] getRawResponse() {
        return m_rawResponse;
    }

    public TransmitterSyncTime getRequestTime() {
        return m_requestTime;
    }

    public SessionLogType getStartSessionResponseCode() {
        return m_startSessionResponseCode;
    }

    public boolean isRequestComplete() {
        return m_isRequestComplete;
    }
}
