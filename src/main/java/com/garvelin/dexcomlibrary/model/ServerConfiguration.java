/*
 * Holds an immutable server URL, application id and code challenge for reaching a server.
 */
package com.garvelin.dexcomlibrary.model;

import java.net.URL;
import java.util.UUID;

public final class ServerConfiguration
{
	private final URL m_url;
	private final UUID m_applicationId;
	private final String m_codeChallenge;

	/**
	 * The URL and application id must be non-null, or IllegalArgumentException is thrown; the code
	 * challenge is stored unchecked and may be null.
	 */
	public ServerConfiguration(URL url, UUID applicationId, String codeChallenge)
	{
		if (url == null)
		{
			throw new IllegalArgumentException("Empty URL");
		}

		if (applicationId == null)
		{
			throw new IllegalArgumentException("Empty Application ID");
		}

		m_url = url;
		m_applicationId = applicationId;
		m_codeChallenge = codeChallenge;
	}

	public UUID getApplicationId()
	{
		return m_applicationId;
	}

	public String getCodeChallenge()
	{
		return m_codeChallenge;
	}

	public URL getUrl()
	{
		return m_url;
	}
}
