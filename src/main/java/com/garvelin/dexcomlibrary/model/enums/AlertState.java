/*
 * Names the three alert states, inactive, alarming or snoozed, each carrying a name string equal
 * to its constant name and returned by getAlertStateName.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum AlertState
{
    AlertStateInactive("AlertStateInactive"),
    AlertStateActiveAlarming("AlertStateActiveAlarming"),
    AlertStateActiveSnoozed("AlertStateActiveSnoozed");

    private final String m_alertStateName;

    AlertState(String alertStateName)
    {
        m_alertStateName = alertStateName;
    }

    public String getAlertStateName()
    {
        return m_alertStateName;
    }
}
