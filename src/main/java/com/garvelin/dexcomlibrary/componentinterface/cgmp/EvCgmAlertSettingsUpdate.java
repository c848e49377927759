/*
 * Carries one user alert properties object to alert settings listeners, set once in the
 * constructor.
 */
package com.garvelin.dexcomlibrary.componentinterface.cgmp;

import com.garvelin.dexcomlibrary.model.UserAlertProperties;

public class EvCgmAlertSettingsUpdate {
    private final UserAlertProperties m_alertProperties;

    public EvCgmAlertSettingsUpdate(UserAlertProperties alertProperties) {
        m_alertProperties = alertProperties;
    }

    public UserAlertProperties getUserAlertProperties() {
        return m_alertProperties;
    }
}
