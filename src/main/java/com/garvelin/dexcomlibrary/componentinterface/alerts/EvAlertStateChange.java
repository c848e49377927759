/*
 * Holds one alert state change event: the alert kind, its alert state, the system time of the
 * action and an event id string. All four are set only in the constructor and read back through
 * getters, and toString prints them for logging.
 */
package com.garvelin.dexcomlibrary.componentinterface.alerts;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.AlertState;
import com.garvelin.dexcomlibrary.time.SystemTime;

public class EvAlertStateChange {

    public EvAlertStateChange(AlertKind alertType, AlertState alertState, SystemTime actionTime, String eventId)
    {
        m_alertType = alertType;
        m_alertState = alertState;
        m_actionTime = actionTime;
        m_eventId = eventId;
    }

    @Override
    public String toString() {
        return "EvAlertStateChange{" +
                "m_alertType=" + m_alertType +
                ", m_alertState=" + m_alertState +
                ", m_actionTime=" + m_actionTime +
                ", m_eventId='" + m_eventId + '\'' +
                '}';
    }

    public SystemTime getActionTime() {
        return m_actionTime;
    }


    public AlertState getAlertState() {
        return m_alertState;
    }

    public AlertKind getAlertType() {
        return m_alertType;
    }

    private final AlertKind m_alertType;
    private final AlertState m_alertState;
    private final SystemTime m_actionTime;
    /**
     * Unlike the other three fields this one is not final, but no setter exists, so it is still
     * assigned only in the constructor.
     */
    private String m_eventId;

    public String getEventId()
    {
        return m_eventId;
    }
}
