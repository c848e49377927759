/*
 * Maps one-byte response codes for start and stop session commands onto SessionLogType values.
 * Each command has its own table, so the same code means different things in each.
 */
package com.garvelin.dexcomlibrary.tx.mediator.profile;

import com.garvelin.dexcomlibrary.model.enums.SessionLogType;

public final class SessionLogTypeConverter
{
    /**
     * Start codes run from 0x01 to 0x06. For example, 0x01 means started from this display here,
     * but stopped from this display in the stop table.
     */
    public static SessionLogType getStartSessionLogType(byte reponseCode)
    {
        SessionLogType sessionLogType;
        switch(reponseCode)
        {
            case 0x01:
                sessionLogType = SessionLogType.CGMSessionStartedOnTxFromThisDisplay;
                break;
            case 0x02:
                sessionLogType = SessionLogType.CGMSessionJoinedOnTx;
                break;
            case 0x03:
                sessionLogType = SessionLogType.CGMSessionStaleStartCommand;
                break;
            case 0x04:
                sessionLogType = SessionLogType.CGMSessionStoppedDueToTransmitterEndOfLife;
                break;
            case 0x05:
                sessionLogType = SessionLogType.CGMAutoCalSessionStartedOnTxFromDisplay;
                break;
            case 0x06:
                sessionLogType = SessionLogType.CGMAutoCalSessionJoinedOnTx;
                break;
            // Zero and any code outside the table, including negative bytes, throw
            // IllegalArgumentException instead of mapping to a default.
            default:
                throw new IllegalArgumentException("Unknown start session response code: " + reponseCode);
        }

        return sessionLogType;
    }

    /**
     * Only codes 0x01 to 0x03 are defined for stop; 0x04 to 0x06, which are valid for start, are
     * rejected here.
     */
    public static SessionLogType getStopSessionLogType(byte reponseCode)
    {
        SessionLogType sessionLogType;
        switch(reponseCode)
        {
            case 0x01:
                sessionLogType = SessionLogType.CGMSessionStoppedOnTxFromThisDisplay;
                break;
            case 0x02:
                sessionLogType = SessionLogType.CGMSessionNotMatchingForStop;
                break;
            case 0x03:
                sessionLogType = SessionLogType.CGMSessionStaleStopCommand;
                break;
            default:
                throw new IllegalArgumentException("Unknown stop session response code: " + reponseCode);
        }

        return sessionLogType;
    }

    private SessionLogTypeConverter() { }
}
