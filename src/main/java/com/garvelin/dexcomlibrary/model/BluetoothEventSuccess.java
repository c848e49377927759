/*
 * Summarises a successful transmitter connection as a Gson-serialised record, with the glucose
 * reading times, connection timings, signal strength, status codes and warnings. The constructor
 * converts the time objects it receives into plain values at once: the system time of the reading
 * becomes a Zulu ISO 8601 string and the transmitter times become counts of seconds. Getters
 * return those stored values unchanged.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.garvelin.dexcomlibrary.time.TransmitterTime;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class BluetoothEventSuccess
{
    /**
     * Taken from TransmitterTime.Unknown, so a missing session start is written as the same
     * seconds value that the unknown transmitter time carries.
     */
    private static final long INVALID_SESSION_ID = TransmitterTime.Unknown.getTimeInSeconds();

    @SerializedName( "txId" )
    private final TransmitterId m_transmitterId;

    @SerializedName( "egvSystemTime" )
    private final String m_egvSystemTime;
    @SerializedName( "egvTxTime" )
    private final long m_egvTxTime;
    @SerializedName( "sessionStartTime" )
    private final long m_sessionStartTime;

    @SerializedName( "connectStep" )
    private final String m_connectStep;
    @SerializedName( "disconnectStatus" )
    private final int m_disconnectStatus;
    @SerializedName( "advertiseDurationMs" )
    private final long m_advertiseDurationMs;
    @SerializedName( "connectDurationMs" )
    private final long m_connectionDurationMs;
    @SerializedName( "rssi" )
    private final int m_rssi;
    @SerializedName( "txStatusCode" )
    private final int m_txStatusCode;
    @SerializedName( "backfillCount" )
    private final int m_backfillCount;
    @SerializedName( "connectLog" )
    private final String m_connectionLog;
    @SerializedName( "warnings" )
    private final ArrayList<String> m_warnings;


    public BluetoothEventSuccess( TransmitterId txId,
                                  SystemTime egvSystemTime, TransmitterTime egvTxTime, TransmitterTime sessionStartTime,
                                  String connectStep, int disconnectStatus, long advertiseDurationMs, long connectionDurationMs,
                                  int rssi, int transmitterStatusCode, int backfillCount,
                                  String connectionLog, ArrayList<String> warnings )
    {
        m_transmitterId = txId;
        // egvSystemTime and egvTxTime are dereferenced without a check, so both must be non-null;
        // only sessionStartTime may be null.
        m_egvSystemTime = ISO8601DateConverter.getZuluISO8601DateFromUnixTime( egvSystemTime.getTimeInSeconds() );
        m_egvTxTime = egvTxTime.getTimeInSeconds();
        // A null session start falls back to INVALID_SESSION_ID instead of failing, so the
        // sessionStartTime key always gets a number.
        m_sessionStartTime = sessionStartTime != null ?
                             sessionStartTime.getTimeInSeconds() :
                             INVALID_SESSION_ID;
        m_connectStep = connectStep;
        m_disconnectStatus = disconnectStatus;
        m_advertiseDurationMs = advertiseDurationMs;
        m_connectionDurationMs = connectionDurationMs;
        m_rssi = rssi;
        m_txStatusCode = transmitterStatusCode;
        m_backfillCount = backfillCount;
        m_connectionLog = connectionLog;
        // The list is stored by reference, so later changes the caller makes to it show in
        // getWarnings and in the serialised output.
        m_warnings = warnings;
    }


    public long getAdvertiseDurationMs()
    {
        return m_advertiseDurationMs;
    }


    public int getBackfillCount()
    {
        return m_backfillCount;
    }


    public long getConnectionDurationMs()
    {
        return m_connectionDurationMs;
    }


    public int getDisconnectStatus()
    {
        return m_disconnectStatus;
    }


    public String getEgvSystemTime()
    {
        return m_egvSystemTime;
    }


    public int getRssi()
    {
        return m_rssi;
    }


    public int getTxStatusCode()
    {
        return m_txStatusCode;
    }


    public ArrayList<String> getWarnings()
    {
        return m_warnings;
    }


}
