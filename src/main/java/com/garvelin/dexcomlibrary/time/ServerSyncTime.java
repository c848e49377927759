/*
 * Holds a system time and a server time recorded together, and refuses unknown values at
 * construction.
 */
package com.garvelin.dexcomlibrary.time;

public class ServerSyncTime {
    private ServerTime m_serverTime;
    private SystemTime m_systemTime;

    public ServerSyncTime(SystemTime systemtime, ServerTime serverTime) {
        // SystemTime compares by seconds, but ServerTime keeps Object equality, so the second
        // check rejects only the shared ServerTime.Unknown instance; a null argument throws
        // NullPointerException here.
        if(systemtime.equals(SystemTime.Unknown))
            throw new IllegalArgumentException("Cannot have an unknown SystemTime.");
        if(serverTime.equals(ServerTime.Unknown))
            throw new IllegalArgumentException("Cannot have an unknown ServerTime.");

        m_serverTime = serverTime;
        m_systemTime = systemtime;
    }

    public String toString()
    {
        String str = "";
        str += "{";

        str += "system=" + m_systemTime + ", ";
        str += "server=" + m_serverTime;

        str += "}";

        return str;
    }

    public ServerTime getServerTime() {
        return m_serverTime;
    }

    public SystemTime getSystemTime() {
        return m_systemTime;
    }
}
