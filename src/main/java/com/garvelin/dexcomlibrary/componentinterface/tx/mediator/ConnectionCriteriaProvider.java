package com.garvelin.dexcomlibrary.componentinterface.tx.mediator;

public interface ConnectionCriteriaProvider 
{
	/**
	 * Provide information needed to connect to a transmitter and access the data on that 
	 * transmitter.
	 * 
	 * @return The connection settings.
	 */
	ConnectCriteria getConnection();
}
