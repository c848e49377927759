/*
 * Wraps an alert state record together with an active flag and an alert sound, exposing them only
 * through getters. The alert kind is read from the wrapped record. Equality and hashing use all
 * three fields, so two instances built from equal parts compare equal and hash alike.
 */
package com.garvelin.dexcomlibrary.componentinterface.alerts;

import com.garvelin.dexcomlibrary.model.AlertStateRecord;
import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.AlertSound;

public class EvAlert {
    private AlertStateRecord m_alertInfo;
    private boolean m_isActive;
    private AlertSound m_alertSound;


    public EvAlert(AlertStateRecord alertInfo, boolean isActive, AlertSound alertSound) {
        m_alertInfo = alertInfo;
        m_isActive = isActive;
        m_alertSound = alertSound;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact-class check means an instance of a subclass is never equal to a plain EvAlert.
        if (o == null || getClass() != o.getClass()) return false;

        EvAlert evAlert = (EvAlert) o;

        if (m_isActive != evAlert.m_isActive) return false;
        // Compares records null-safely, so two alerts that both hold a null record count as equal
        // here.
        if (m_alertInfo != null ? !m_alertInfo.equals(evAlert.m_alertInfo) : evAlert.m_alertInfo != null)
            return false;
        return m_alertSound == evAlert.m_alertSound;

    }

    public AlertKind getAlertKind() {
        // Unlike equals and hashCode, this has no null guard, so an alert built with a null record
        // throws NullPointerException here.
        return m_alertInfo.getAlertType();
    }

    @Override
    public int hashCode() {
        int result = m_alertInfo != null ? m_alertInfo.hashCode() : 0;
        // Hashes are combined with multiplier 31; for example, a null record, an active flag and a
        // null sound give 31 * (31 * 0 + 1) + 0 = 31.
        result = 31 * result + (m_isActive ? 1 : 0);
        result = 31 * result + (m_alertSound != null ? m_alertSound.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "EvAlert{" +
                "m_alertInfo=" + m_alertInfo +
                ", m_isActive=" + m_isActive +
                ", m_alertSound=" + m_alertSound +
                '}';
    }

    public AlertSound getAlertSound() {
        return m_alertSound;
    }

    public AlertStateRecord getAlertStateRecord() {
        return m_alertInfo;
    }

    public boolean isActive() {
        return m_isActive;
    }
}
