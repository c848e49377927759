/*
 * Declares an alert system with two separate listener registries, one for alert events and one for
 * alert state changes. Callers can also report a user action for an alert kind, query the alerts
 * on display, or inactivate every alert.
 */
package com.garvelin.dexcomlibrary.componentinterface.alerts;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;

//interface to an alert system that manages user interactions with system alerts and notifications
public interface AlertSystem
{
    void registerAlertCallback(AlertCallback callback);
    void unregisterAlertCallback(AlertCallback callback);

    void registerAlertStateChangeCallback(AlertStateChangeCallback callback);
    void unregisterAlertStateChangeCallback(AlertStateChangeCallback callback);

    /**
     * Records one AlertAction for an AlertKind; None is one of the possible actions, alongside
     * Dismissed and Acknowledged.
     */
    void setUserAction(AlertKind alertKind, AlertAction alertAction);
    Iterable<EvAlert> getAlertsCurrentlyOnDisplay();
    void inactivateAllAlerts();


    public interface AlertCallback
    {
        void evAlert(EvAlert evAlert);
    }

    public interface AlertStateChangeCallback
    {
        void evAlertStateChange(EvAlertStateChange stateChangeData);
    }
}
