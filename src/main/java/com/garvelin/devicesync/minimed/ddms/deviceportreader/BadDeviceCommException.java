package com.garvelin.devicesync.minimed.ddms.deviceportreader;

/**
 * The "Bad Device Communications" exception.
 */
public final class BadDeviceCommException extends Exception
{
	/**
	 * Standard constructor
	 */
	BadDeviceCommException(String description)
	{
		// With this constructor the error code and its description stay null.
		super(description);
	}

	/**
	 * Constructor with driver error code.
	 *
	 * @param description Exception-description
	 * @param errorCode Driver-error-code
	 * @param errorCodeDescription Driver-error-code description
	 */
	BadDeviceCommException(String description, Integer errorCode, String errorCodeDescription)
	{
		super(description);
		// Integer rather than int, so the code can be null.
		m_errorCode = errorCode;
		m_errorCodeDescription = errorCodeDescription;
	}

	/*
	 * Accessors
	 */
	public Integer getErrorCode() { return m_errorCode; }
	public String getErrorCodeDescription() { return m_errorCodeDescription; }

	/*
	 * Private data
	 */
	private Integer m_errorCode;
	private String m_errorCodeDescription;
}
