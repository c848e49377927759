/*
 * Keeps one UserAlertProperties object in each of eight slots, one per configurable AlertKind.
 * updateAlertProperties stores an object in the slot chosen by that object's own getAlertType,
 * getAlertProperties reads a slot back by kind, and getAllUserAlertProperties lists all eight
 * slots. Instances come only from getDefaultAlertSettings, which fills every slot with that kind's
 * default properties. isAlertSilent classifies five other kinds that have no slot here.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;

import java.util.ArrayList;

public class AlertSettings {

    public static final int FixedLowAlarmLevel = 55;
    public static final int Rate2MgPerDlPerMin = 2;

    private UserAlertProperties m_userLow;
    private UserAlertProperties m_urgentLow;
    private UserAlertProperties m_urgentLowSoon;
    private UserAlertProperties m_userHigh;
    private UserAlertProperties m_riseRate;
    private UserAlertProperties m_fallRate;
    private UserAlertProperties m_noData;
    private UserAlertProperties m_noReadingsData;

    /**
     * Private, so every instance is built by getDefaultAlertSettings.
     */
    private AlertSettings() {
    }

    public static AlertSettings getDefaultAlertSettings() {
        AlertSettings settings = new AlertSettings();

        // Each call goes through updateAlertProperties, so the slot filled depends on the kind the
        // default object reports from getAlertType, not on the order of these calls.
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.UrgentLowGlucose));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.UrgentLowSoonGlucose));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.UserSelectLowGlucose));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.UserSelectHighGlucose));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.RateUpAlarm));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.RateDownAlarm));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.OutOfRange));
        settings.updateAlertProperties(UserAlertProperties.getDefaultUserAlert(AlertKind.NoReadings));

        return settings;
    }

    /**
     * A kind without a slot falls through the switch and gets null; a null alertKind throws
     * NullPointerException when the switch evaluates it.
     */
    public UserAlertProperties getAlertProperties(AlertKind alertKind) {
        switch (alertKind) {
            case UrgentLowGlucose:
                return m_urgentLow;
            case UrgentLowSoonGlucose:
                return m_urgentLowSoon;
            case UserSelectLowGlucose:
                return m_userLow;
            case UserSelectHighGlucose:
                return m_userHigh;
            case RateUpAlarm:
                return m_riseRate;
            case RateDownAlarm:
                return m_fallRate;
            // OutOfRange maps to m_noData, while NoReadings maps to m_noReadingsData.
            case OutOfRange:
                return m_noData;
            case NoReadings:
                return m_noReadingsData;
        }
        return null;
    }

    /**
     * Builds a new list on each call, in an order that differs from the field order, starting with
     * user low and user high; the list holds references to the stored objects, not copies.
     */
    public Iterable<UserAlertProperties> getAllUserAlertProperties() {
        ArrayList<UserAlertProperties> alertProperties = new ArrayList<>();
        alertProperties.add(m_userLow);
        alertProperties.add(m_userHigh);
        alertProperties.add(m_urgentLow);
        alertProperties.add(m_urgentLowSoon);
        alertProperties.add(m_riseRate);
        alertProperties.add(m_fallRate);
        alertProperties.add(m_noData);
        alertProperties.add(m_noReadingsData);

        return alertProperties;
    }

    /**
     * Depends only on the kind, never on stored settings; none of the five listed kinds has a slot
     * in this class.
     */
    public boolean isAlertSilent(AlertKind alertKind) {
        return alertKind == AlertKind.FingerStickRequest ||
                alertKind == AlertKind.PreSensorExpirationFirst ||
                alertKind == AlertKind.PreSensorExpirationSecond ||
                alertKind == AlertKind.DiskSpaceBelowFirstLimit ||
                alertKind == AlertKind.DiskSpaceBelowSecondLimit;
    }

    /**
     * A kind outside the eight leaves the settings unchanged without any error, and a second
     * update for the same kind replaces the earlier object. A null argument, or a null kind from
     * getAlertType, throws NullPointerException.
     */
    public void updateAlertProperties(UserAlertProperties properties) {
        switch (properties.getAlertType()) {
            case UrgentLowGlucose:
                m_urgentLow = properties;
                break;
            case UrgentLowSoonGlucose:
                m_urgentLowSoon = properties;
                break;
            case UserSelectLowGlucose:
                m_userLow = properties;
                break;
            case UserSelectHighGlucose:
                m_userHigh = properties;
                break;
            case RateUpAlarm:
                m_riseRate = properties;
                break;
            case RateDownAlarm:
                m_fallRate = properties;
                break;
            case OutOfRange:
                m_noData = properties;
                break;
            case NoReadings:
                m_noReadingsData = properties;
                break;
        }
    }

    public UserAlertProperties getFallRate() {
        return m_fallRate;
    }

    public UserAlertProperties getNoData() {
        return m_noData;
    }

    public UserAlertProperties getNoReading() {
        return m_noReadingsData;
    }

    public UserAlertProperties getRiseRate() {
        return m_riseRate;
    }

    public UserAlertProperties getUrgentLow() {
        return m_urgentLow;
    }

    public UserAlertProperties getUrgentLowSoon() {
        return m_urgentLowSoon;
    }

    public UserAlertProperties getUserHigh() {
        return m_userHigh;
    }

    public UserAlertProperties getUserLow() {
        return m_userLow;
    }
}
