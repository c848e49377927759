/*
 * Event that carries alert instances to SystemHealthChecker callbacks. The private constructor
 * means instances come only from createAlertList, which stores the given iterable as it is,
 * without copying it.
 */
package com.garvelin.dexcomlibrary.componentinterface.systemhealth;

import com.garvelin.dexcomlibrary.model.AlertInstanceInformation;

public class EvSystemHealthAlertUpdate
{
	public static EvSystemHealthAlertUpdate createAlertList( Iterable<AlertInstanceInformation> alerts ) {
		EvSystemHealthAlertUpdate res = new EvSystemHealthAlertUpdate();
		res.m_alerts = alerts;
		return res;
	}
	
	private EvSystemHealthAlertUpdate() {}

    public Iterable<AlertInstanceInformation> getAlerts() { return m_alerts; }

	private Iterable<AlertInstanceInformation> m_alerts;
}
