/*
 * Lets IntervalListener instances subscribe to and unsubscribe from periodic evInterval ticks.
 */
package com.garvelin.dexcomlibrary.componentinterface.time;

public interface IntervalSource
{
	void registerIntervalListener( IntervalListener listener );	
	void unregisterIntervalListener( IntervalListener listener );
}
