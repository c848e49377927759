/*
 * Holds the requested CGM commands together with the responses received for them, each response
 * keyed by the command it reports. The setResponse overloads fill the map as responses arrive.
 * Each typed getter looks a command up and returns the response only when it has the matching
 * response type, throwing IllegalArgumentException otherwise. getCommandRequests returns the
 * original command order as a read-only list.
 */
package com.garvelin.dexcomlibrary.tx.mediator;

import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CalibrationResponse;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.CgmCommandResponses;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.StartSessionResponse;
import com.garvelin.dexcomlibrary.componentinterface.tx.mediator.StopSessionResponse;
import com.garvelin.dexcomlibrary.model.CgmCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class CgmCommandResponsesImpl implements CgmCommandResponses {
    private final List<CgmCommand> m_commands;
    /**
     * Values mix three response types, so each getter checks the type before casting. A second
     * setResponse for an equal command replaces the first.
     */
    private final HashMap<CgmCommand, Object> m_responses = new HashMap<>();

    public CgmCommandResponsesImpl(List<CgmCommand> commands) {
        // Copied so that later changes to the caller's list do not change the stored requests.
        m_commands = new ArrayList<>(commands);
    }



    @Override
    public CalibrationResponse getCalibration(CgmCommand command) {
        // Throws IllegalArgumentException when no response has been recorded for the command, or
        // when its response is not a calibration response.
        Object value = m_responses.get(command);
        if(value == null)
        {
            throw new IllegalArgumentException("No matching command.");
        }
        if(!(value instanceof CalibrationResponse))
        {
            throw new IllegalArgumentException("Not a calibration command.");
        }
        return (CalibrationResponse)value;
    }

    @Override
    public StartSessionResponse getStartSession(CgmCommand command) {
        // Same lookup as getCalibration, but requires a StartSessionResponse.
        Object value = m_responses.get(command);
        if(value == null)
        {
            throw new IllegalArgumentException("No matching command.");
        }
        if(!(value instanceof StartSessionResponse))
        {
            throw new IllegalArgumentException("Not a start session command.");
        }
        return (StartSessionResponse)value;
    }

    @Override
    public StopSessionResponse getStopSession(CgmCommand command) {
        // Same lookup as getCalibration, but requires a StopSessionResponse.
        Object value = m_responses.get(command);
        if(value == null)
        {
            throw new IllegalArgumentException("No matching command.");
        }
        if(!(value instanceof StopSessionResponse))
        {
            throw new IllegalArgumentException("Not a stop session command.");
        }
        return (StopSessionResponse)value;
    }



    //Implement 3 variations of setResponse.

    public void setResponse(StartSessionResponse value) {
        // The key comes from the response itself, so a response can be stored for a command
        // missing from m_commands.
        m_responses.put(value.getCommand(), value);
    }

    @Override
    public String toString() {
        return "{" +
                "commands=" + m_commands +
                ", responses=" + m_responses +
                '}';
    }

    @Override
    public List<CgmCommand> getCommandRequests() {
        // A read-only view over the internal copy. Callers cannot add or remove requests through
        // it.
        return Collections.unmodifiableList(m_commands);
    }

    public void setResponse(StopSessionResponse value) {
        m_responses.put(value.getCommand(), value);
    }

    public void setResponse(CalibrationResponse value) {
        m_responses.put(value.getCommand(), value);
    }

}
