/*
 * Captures an alert state record for storage, with each field mapped to a named database column by
 * annotation. createAlertStateHistoryRecord copies the kind, state and event id from an
 * AlertStateRecord and converts its timestamp to seconds. toString renders the whole record as
 * pretty-printed JSON with Gson.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.AlertState;
import com.google.gson.GsonBuilder;

public class AlertStateHistoryRecord {
    @DatabaseColumn("alert_state")
    private AlertState m_alertState;

    @DatabaseColumn("alert_type")
    private AlertKind m_alertType;

    @DatabaseColumn("event_id")
    private String m_eventId;

    /**
     * Marked as the primary key but never assigned here, so it stays null on every newly created
     * record.
     */
    @DatabasePrimaryKey
    @DatabaseColumn("record_id")
    @SuppressWarnings("unused") // Database primary key
    private Integer m_recordID;

    @DatabaseColumn("recorded_time_stamp")
    private long m_recordedTimestamp;

    private AlertStateHistoryRecord() {
    }

    public static AlertStateHistoryRecord createAlertStateHistoryRecord(AlertStateRecord stateRecord) {
        AlertStateHistoryRecord historyRecord = new AlertStateHistoryRecord();
        historyRecord.m_alertType = stateRecord.getAlertType();
        historyRecord.m_alertState = stateRecord.getAlertState();
        historyRecord.m_eventId = stateRecord.getEventId();
        // Stored as a plain long count of seconds instead of a SystemTime, to match the
        // recorded_time_stamp column.
        historyRecord.m_recordedTimestamp = stateRecord.getRecordedTimeStamp().getTimeInSeconds();

        return historyRecord;
    }

    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    public AlertState getAlertState() {
        return m_alertState;
    }

    public AlertKind getAlertType() {
        return m_alertType;
    }

    public String getEventId() {
        return m_eventId;
    }

    public long getRecordedTimestamp() {
        return m_recordedTimestamp;
    }
}
