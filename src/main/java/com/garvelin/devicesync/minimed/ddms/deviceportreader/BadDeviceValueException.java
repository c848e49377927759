package com.garvelin.devicesync.minimed.ddms.deviceportreader;

/**
 * The "Bad Device Value" exception.
 */
public final class BadDeviceValueException extends Exception
{
	/**
	 * Constructor
	 */
	public BadDeviceValueException(String description)
	{
		// Holds only the description.
		super(description);
	}
}
