/*
 * Lists the command requests and returns the start-session, stop-session or calibration response
 * recorded for a given command.
 */
package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

import com.garvelin.dexcomlibrary.model.CgmCommand;

public interface CgmCommandResponses {
    Iterable<CgmCommand> getCommandRequests();
    StartSessionResponse getStartSession(CgmCommand cmd);
    StopSessionResponse getStopSession(CgmCommand cmd);
    CalibrationResponse getCalibration(CgmCommand cmd);
}
