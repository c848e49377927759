/*
 * Holds the outcome of a calibration command. It records whether the request completed, the
 * command itself, the transmitter sync time of the request, the meter entry type and the raw
 * response bytes.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.CgmCommand;
import com.garvelin.dexcomlibrary.model.enums.MeterEntryType;
import com.garvelin.dexcomlibrary.time.TransmitterSyncTime;

public class CalibrationResponse {
    /**
     * Shortcut that always marks the request complete; an incomplete response has to come from the
     * public constructor.
     */
    public static CalibrationResponse createComplete(CgmCommand command, TransmitterSyncTime requestTime, MeterEntryType meterEntryType, byte[] rawResponse)
    {
        return new CalibrationResponse(true, command, requestTime, meterEntryType, rawResponse);
    }

    /**
     * Stores every argument by reference, including the byte array.
     */
    public CalibrationResponse(boolean isRequestComplete, CgmCommand command, TransmitterSyncTime requestTime, MeterEntryType meterEntryType, byte[] rawResponse)
    {
        m_isRequestComplete = isRequestComplete;
        m_command = command;
        m_requestTime = requestTime;
        m_meterEntryType = meterEntryType;
        m_rawResponse = rawResponse;
    }

    public CgmCommand getCommand() {
        return m_command;
    }

    public MeterEntryType getMeterEntryType() {
        return m_meterEntryType;
    }

    public TransmitterSyncTime getRequestTime() {
        return m_requestTime;
    }

    public boolean isRequestComplete() {
        return m_isRequestComplete;
    }

    private boolean m_isRequestComplete;
    private CgmCommand m_command;
    private TransmitterSyncTime m_requestTime;
    private MeterEntryType m_meterEntryType;
    private byte[] m_rawResponse;
}
