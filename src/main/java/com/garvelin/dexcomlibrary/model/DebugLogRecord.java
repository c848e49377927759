package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.google.gson.GsonBuilder;

/**
 * DebugLogRecord represents a tagged log message with the time it was recorded.
 *
 */

public class DebugLogRecord {

    @DatabaseColumn("record_id")
    @DatabasePrimaryKey
    private Integer m_recordID;

    @DatabaseColumn("tag")
    private String m_tag;

    @DatabaseColumn("message")
    private String m_message;

    @DatabaseColumn("recorded_time_stamp")
    private SystemTime m_recordedTimeStamp;

    private DebugLogRecord() {}

    /**
     * The null check must come first, since returning a null Integer as int throws
     * NullPointerException. The public constructors never set the id.
     */
    public int getRecordID() {
        if (m_recordID == null)
            // no record id has been assigned yet, so return an invalid value
            return -1;

        return m_recordID;
    }

    @Override
    public String toString() {
        // Keys are the Java field names such as m_tag, not the column names; a new Gson is built
        // on every call.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    /**
     * Creates a DebugLogRecord object with the @param tag for describing the source of the log message and the @param message indicating the log message, recorded at the current system time.
     */
    public DebugLogRecord(String tag, String message) {

        // The time stamp is the moment of construction.
        m_tag = tag;
        m_message = message;
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
    }

    /**
     * Creates a DebugLogRecord object with the @param tag for describing the source of the log message, the @param message indicating the log message, and the @param recordedTimeStamp indicating a custom time the record was created.
     */
    public DebugLogRecord(String tag, String message, SystemTime recordedTimeStamp) {

        // The time stamp is kept exactly as passed, including null.
        m_tag = tag;
        m_message = message;
        m_recordedTimeStamp = recordedTimeStamp;
    }

    public String getMessage() {
        return m_message;
    }

    public SystemTime getRecordedTimeStamp() {
        return m_recordedTimeStamp;
    }
    public String getTag() {return m_tag;}
}
