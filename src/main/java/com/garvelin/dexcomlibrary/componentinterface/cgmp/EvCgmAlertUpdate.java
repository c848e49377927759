/*
 * Describes an alert update in one of two forms, each built by a static factory: a list of alert
 * instances, or an order to inactivate all alerts.
 */
package com.garvelin.dexcomlibrary.componentinterface.cgmp;

import com.garvelin.dexcomlibrary.model.AlertInstanceInformation;

import java.util.ArrayList;

public class EvCgmAlertUpdate {
    private Iterable<AlertInstanceInformation> m_alerts;
    /**
     * Defaults to false, so an instance made with the public constructor carries no alerts list
     * and no inactivate order.
     */
    private boolean m_inactivateAll = false;


    public EvCgmAlertUpdate() {

    }

    /**
     * Stores the given iterable by reference and clears the inactivate flag.
     */
    public static EvCgmAlertUpdate createAlertList(Iterable<AlertInstanceInformation> alertInstanceInformations) {
        EvCgmAlertUpdate alertUpdate = new EvCgmAlertUpdate();
        alertUpdate.m_alerts = alertInstanceInformations;
        alertUpdate.m_inactivateAll = false;
        return alertUpdate;
    }

    public static EvCgmAlertUpdate createInactivateAllAlerts() {
        EvCgmAlertUpdate cgmAlertUpdate = new EvCgmAlertUpdate();
        // Uses an empty list, not null, so a caller iterating getAlerts on an inactivate-all
        // update sees zero items.
        cgmAlertUpdate.m_alerts = new ArrayList<AlertInstanceInformation>();
        cgmAlertUpdate.m_inactivateAll = true;
        return cgmAlertUpdate;
    }


    public Iterable<AlertInstanceInformation> getAlerts() {
        return m_alerts;
    }

    public boolean isInactivateAll() {
        return m_inactivateAll;
    }
}
