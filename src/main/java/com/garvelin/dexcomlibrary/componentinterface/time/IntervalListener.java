package com.garvelin.dexcomlibrary.componentinterface.time;

/**
 * Implemented by anything registered with an IntervalSource, including CommunicationCallback.
 */
public interface IntervalListener
{
	/**
	 * Fired whenever an interval is triggered.
	 */
	void evInterval();
}
