/*
 * Names session log entry types, each stored with a string that often differs from its constant
 * name, and parses those strings back to constants.
 */
package com.garvelin.dexcomlibrary.model.enums;

public enum SessionLogType
{
	/* the elements of this enum are names of the session log entry types
	*/
	CGMSessionTableNone("None"),
	CGMSessionStartedOnDisplay("SessionStartedOnTheDisplay"),
	CGMSessionStartedOnTxFromThisDisplay("SessionStartedOnTransmitterFromThisDisplay"),
	CGMSessionJoinedOnTx("JoinedSessionOnTransmitter"),
	CGMSessionStoppedOnDisplay("SessionStoppedOnTheDisplay"),
	CGMSessionStoppedOnTxFromThisDisplay("SessionStoppedOnTransmitterFromThisDisplay"),
	CGMSessionAlreadyStoppedOnTx("SessionAlreadyStoppedOnTransmitter"),
	CGMSessionStaleStartCommand("StaleStartCommand"),
	CGMSessionStaleStopCommand("StaleStopCommand"),
	CGMSessionNotMatchingForStop("NoMatchingSessionForStop"),
	CGMSessionStoppedDueToTransmitterError("SessionStoppedDueToTransmitterError"),
	CGMSessionStoppedDueToTransmitterEndOfLife("SessionStoppedDueToTransmitterEndOfLife"),
	CGMAutoCalSessionStartedOnTxFromDisplay("AutoCalSessionStartedOnDisplay"),
	CGMAutoCalSessionJoinedOnTx("AutoCalSessionJoinedFromTransmitter");

	private final String m_sessionLogType;

	SessionLogType(String sessionLogType)
	{
		m_sessionLogType = sessionLogType;
	}


	/**
	 * Matches the stored string, not the constant name: fromString("None") returns
	 * CGMSessionTableNone, while fromString("CGMSessionTableNone") or null returns null.
	 */
	public static SessionLogType fromString(String sessionLogTypeString)
	{
		for (SessionLogType sessionLogType : SessionLogType.values())
		{
			if (sessionLogType.getSessionLogType().equals(sessionLogTypeString))
			{
				return sessionLogType;
			}
		}

		return null;
	}

	public String getSessionLogType() {
		return m_sessionLogType;
	}
}
