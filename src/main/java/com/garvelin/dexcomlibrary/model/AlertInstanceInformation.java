/*
 * Describes one occurrence of an alert by its kind, glucose value, timestamp and trend arrow, with
 * getters and no setters. Each factory fills only the fields that matter for its kind and leaves
 * the rest at their defaults: EGV 0, SystemTime.Unknown and TrendArrow.NotComputable. equals and
 * hashCode cover all four fields, so objects built by different factories with the same kind and
 * the same field values are equal.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.TrendArrow;
import com.garvelin.dexcomlibrary.time.SystemTime;

public class AlertInstanceInformation {

    private AlertKind m_alertKind;
    private int m_egv;
    /**
     * Defaults apply whenever a factory does not set the field; a caller can still pass null,
     * which equals and hashCode handle for these two fields.
     */
    private SystemTime m_timestamp = SystemTime.Unknown;
    private TrendArrow m_trendArrow = TrendArrow.NotComputable;

    /**
     * Used only by the factories, which set the kind themselves.
     */
    private AlertInstanceInformation() {
    }

    /**
     * Sets only the kind, so the result equals what createTerminalNoiseAlert returns for the same
     * kind.
     */
    @SuppressWarnings("unused")
    public AlertInstanceInformation(AlertKind alertKind) {
        m_alertKind = alertKind;
    }

    /**
     * Creates an instance containing information for a glucose alert
     *
     * @param alertKind  the alert kind
     * @param egv        the EGV that triggered the alert
     * @param trendArrow the trend arrow that correspond to the alert value
     */
    public static AlertInstanceInformation createGlucoseAlert(AlertKind alertKind, int egv, TrendArrow trendArrow) {
        AlertInstanceInformation alert = new AlertInstanceInformation();
        alert.m_alertKind = alertKind;
        alert.m_egv = egv;
        alert.m_trendArrow = trendArrow;
        return alert;
    }

    /**
     * EGV stays 0 and the trend arrow stays NotComputable; only the kind and time are set.
     */
    public static AlertInstanceInformation createSensorExpirationAlert(AlertKind alertKind, SystemTime timestamp) {
        AlertInstanceInformation alert = new AlertInstanceInformation();
        alert.m_alertKind = alertKind;
        alert.m_timestamp = timestamp;
        return alert;
    }

    public static AlertInstanceInformation createTerminalNoiseAlert(AlertKind alertKind) {
        AlertInstanceInformation alert = new AlertInstanceInformation();
        alert.m_alertKind = alertKind;
        return alert;
    }

    /**
     * Same body as createSensorExpirationAlert, so the two factories give equal objects for the
     * same kind and timestamp.
     */
    public static AlertInstanceInformation createTransmitterLowBatteryEndOfLife(AlertKind alertKind, SystemTime timestamp) {
        AlertInstanceInformation alert = new AlertInstanceInformation();
        alert.m_alertKind = alertKind;
        alert.m_timestamp = timestamp;
        return alert;
    }

    public AlertKind getAlertKind() {
        return m_alertKind;
    }

    public int getEgv() {
        return m_egv;
    }

    public SystemTime getTimestamp() {
        return m_timestamp;
    }

    public TrendArrow getTrendArrow() {
        return m_trendArrow;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        AlertInstanceInformation info = (AlertInstanceInformation) o;

        if (m_egv != info.m_egv) {
            return false;
        }
        if (m_alertKind != info.m_alertKind) {
            return false;
        }
        // Null-safe comparison that delegates to SystemTime.equals when this timestamp is present.
        if (m_timestamp != null ? !m_timestamp.equals(info.m_timestamp) : info.m_timestamp != null) {
            return false;
        }
        return m_trendArrow == info.m_trendArrow;
    }

    @Override
    public int hashCode() {
        // The kind is not null-checked, so hashing an instance built with a null kind throws
        // NullPointerException.
        int result = m_alertKind.hashCode();
        result = 31 * result + (m_timestamp != null ? m_timestamp.hashCode() : 0);
        result = 31 * result + m_egv;
        result = 31 * result + (m_trendArrow != null ? m_trendArrow.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "AlertInstanceInformation{" +
                "m_alertKind=" + m_alertKind +
                ", m_timestamp=" + m_timestamp +
                ", m_egv=" + m_egv +
                ", m_trendArrow=" + m_trendArrow +
                '}';
    }
}
