/*
 * Holds the details of a failed Bluetooth connection to a transmitter as an immutable value whose
 * fields Gson writes under the short keys in each SerializedName, such as txId and connectStep.
 * The constructor copies every argument straight into a final field except the failure exception,
 * which it turns into text at once, so the Throwable itself is never kept.
 */
package com.garvelin.dexcomlibrary.model;

import com.google.gson.annotations.SerializedName;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

public class BluetoothEventError
{
    @SerializedName( "txId" )
    private final TransmitterId m_transmitterId;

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
    private final byte m_transmitterStatusCode;
    @SerializedName( "failure" )
    private final String m_failure;
    @SerializedName( "failureStack" )
    private final String m_failureExceptionStackTrace;
    @SerializedName( "warnings" )
    private final List<String> m_warnings;
    @SerializedName( "connectLog" )
    private final String m_connectionLog;


    public BluetoothEventError( TransmitterId transmitterId,
                                String connectStep, int disconnectStatus,
                                long advertiseDurationMs, long connectionDurationMs,
                                int rssi, byte transmitterStatusCode, String failure,
                                Throwable failureException, List<String> warnings, String connectionLog )
    {
        m_transmitterId = transmitterId;
        m_connectStep = connectStep;
        m_disconnectStatus = disconnectStatus;
        m_advertiseDurationMs = advertiseDurationMs;
        m_connectionDurationMs = connectionDurationMs;
        m_rssi = rssi;
        m_transmitterStatusCode = transmitterStatusCode;
        m_failure = failure;
        // A null exception becomes an empty string rather than null, so the failureStack key is
        // still written with a string value when no exception was given.
        m_failureExceptionStackTrace = failureException != null ? getStackTraceString( failureException ) : "";
        m_warnings = warnings;
        m_connectionLog = connectionLog;
    }


    // Renders the full stack trace of the throwable as text
    private static String getStackTraceString( Throwable throwable )
    {
        // printStackTrace also prints the chained causes, so the text covers the whole cause chain
        // and not only the top exception.
        StringWriter writer = new StringWriter();
        throwable.printStackTrace( new PrintWriter( writer ) );
        return writer.toString();
    }


}
