/*
 * Holds one stored snapshot of an alert's state: its kind and state, its trigger, acknowledgement
 * and display times, its trigger and display counts, and an event id. It also carries either an
 * egv value with a trend arrow or an expiration time. Records come from the three static
 * factories, which each stamp the current system time. They can also come from
 * cloneWithNewDisplayedCountAndDisplayTime, which copies a record with a new display count and
 * time but keeps the original stamp. The annotations map each field to a database column, and only
 * the event id has a setter.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.model.enums.AlertKind;
import com.garvelin.dexcomlibrary.model.enums.AlertState;
import com.garvelin.dexcomlibrary.model.enums.TrendArrow;
import com.garvelin.dexcomlibrary.time.SystemTime;

public class AlertStateRecord {

    /**
     * Initialized to 0 and not reassigned anywhere in this class; no factory or the clone sets it,
     * hashCode mixes it in, and equals does not compare it.
     */
    @DatabaseColumn("record_id")
    private final Integer m_recordID = 0;

    /**
     * Carries the primary-key annotation alongside its column name.
     */
    @DatabasePrimaryKey
    @DatabaseColumn("alert_type")
    private AlertKind m_alertType;

    @DatabaseColumn("alert_state")
    private AlertState m_alertState;

    @DatabaseColumn("last_acknowledgement_time")
    private SystemTime m_acknowledgementTime;

    @DatabaseColumn("last_displayed_time")
    private SystemTime m_lastDisplayTime;

    @DatabaseColumn("trigger_time")
    private SystemTime m_triggerTime;

    @DatabaseColumn("alert_count")
    private int m_alertDisplayCount;

    @DatabaseColumn("recorded_time_stamp")
    private SystemTime m_recordedTimeStamp;

    /**
     * Left at 0 by the expiration and general factories; only createGlucoseAlertStateRecord
     * assigns it.
     */
    @DatabaseColumn("egv")
    private int m_egv;

    /**
     * This default stays in records from the expiration and general factories, since only the
     * glucose factory assigns a trend arrow.
     */
    @DatabaseColumn("trend_arrow")
    private TrendArrow m_trendArrow = TrendArrow.NotComputable;

    /**
     * SystemTime.Unknown stays unless createExpirationAlertStateRecord sets it; the clone copies
     * whatever value the source holds.
     */
    @DatabaseColumn("expiration_time")
    private SystemTime m_expirationTime = SystemTime.Unknown;

    @DatabaseColumn("alert_triggered_count")
    private int m_alertTriggeredCount;

    /**
     * The only field with a public setter, so it can change after a record is built.
     */
    @DatabaseColumn("event_id")
    private String m_eventId;

    /**
     * Static method for creating an {@link AlertStateRecord} for alerts which
     * include a glucose value and trend arrow in the alert record.
     *
     * @param alertType                     alert kind type
     * @param alertState                    alert state
     * @param triggerTime                   time alert was triggered
     * @param acknowledgementTime           time alert was acknowledged
     * @param lastDisplayTime               time alert was last displayed
     * @param alertTriggeredCount           number of times alert was triggered
     * @param degv                          egv value
     * @param trendArrow                    trend arrow value
     * @param alertDisplayCount             number of times alert was displayed
     * @param eventId                       event id
     * @return an {@link AlertStateRecord}
     */
    public static AlertStateRecord createGlucoseAlertStateRecord(final AlertKind alertType,
                                                                 final AlertState alertState,
                                                                 final SystemTime triggerTime,
                                                                 final SystemTime acknowledgementTime,
                                                                 final SystemTime lastDisplayTime,
                                                                 int alertTriggeredCount,
                                                                 int degv,
                                                                 TrendArrow trendArrow,
                                                                 int alertDisplayCount,
                                                                 final String eventId) {
        // Uses the private constructor, so fields not assigned below keep their initializers; in
        // particular the expiration time stays SystemTime.Unknown.
        AlertStateRecord record = new AlertStateRecord();
        record.m_alertType = alertType;
        record.m_alertState = alertState;
        record.m_triggerTime = triggerTime;
        record.m_acknowledgementTime = acknowledgementTime;
        record.m_lastDisplayTime = lastDisplayTime;
        record.m_alertTriggeredCount = alertTriggeredCount;
        // Taken from the clock at creation rather than from a parameter, so two calls with
        // identical arguments can give records that equals reports as different.
        record.m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
        record.m_egv = degv;
        record.m_trendArrow = trendArrow;
        record.m_alertDisplayCount = alertDisplayCount;
        record.m_eventId = eventId;

        return record;
    }

    /**
     * Builds a record for an alert tied to an expiration time instead of a reading: egv stays 0
     * and the trend arrow stays NotComputable. Every other field is set as in the glucose factory,
     * with the recorded time taken from the current clock.
     */
    public static AlertStateRecord createExpirationAlertStateRecord(final AlertKind alertType,
                                                                    final AlertState alertState,
                                                                    final SystemTime triggerTime,
                                                                    final SystemTime acknowledgementTime,
                                                                    final SystemTime lastDisplayTime,
                                                                    int alertTriggeredCount,
                                                                    SystemTime expirationTime,
                                                                    int alertDisplayCount,
                                                                    final String eventId) {
        AlertStateRecord record = new AlertStateRecord();
        record.m_alertType = alertType;
        record.m_alertState = alertState;
        record.m_triggerTime = triggerTime;
        record.m_acknowledgementTime = acknowledgementTime;
        record.m_lastDisplayTime = lastDisplayTime;
        record.m_alertTriggeredCount = alertTriggeredCount;
        record.m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
        record.m_expirationTime = expirationTime;
        record.m_alertDisplayCount = alertDisplayCount;
        record.m_eventId = eventId;

        return record;
    }

    /**
     * Static method for creating an {@link AlertStateRecord} for general alerts.
     *
     * @param alertType alert kind type
     * @param alertState alert state
     * @param triggerTime time alert was triggered
     * @param acknowledgementTime time alert was acknowledged
     * @param lastDisplayTime time alert was last displayed
     * @param alertTriggeredCount number of times alert was triggered
     * @param alertDisplayCount number of times alert was displayed
     * @param eventId event id
     * @return an {@link AlertStateRecord}
     */
    public static AlertStateRecord createGeneralAlertStateRecord(final AlertKind alertType,
                                                                 final AlertState alertState,
                                                                 final SystemTime triggerTime,
                                                                 final SystemTime acknowledgementTime,
                                                                 final SystemTime lastDisplayTime,
                                                                 int alertTriggeredCount,
                                                                 int alertDisplayCount,
                                                                 final String eventId) {
        // Sets only the fields shared by all alert kinds, so egv stays 0, the trend arrow
        // NotComputable and the expiration time SystemTime.Unknown.
        AlertStateRecord record = new AlertStateRecord();
        record.m_alertType = alertType;
        record.m_alertState = alertState;
        record.m_triggerTime = triggerTime;
        record.m_acknowledgementTime = acknowledgementTime;
        record.m_lastDisplayTime = lastDisplayTime;
        record.m_alertTriggeredCount = alertTriggeredCount;
        record.m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
        record.m_alertDisplayCount = alertDisplayCount;
        record.m_eventId = eventId;

        return record;
    }

    /**
     * Returns a new record and leaves this one unchanged. The copy takes every assigned field from
     * this record except the display count and last display time, which come from the arguments.
     * The recorded time stamp is copied rather than refreshed, so the copy still shows when the
     * original snapshot was taken. For example, a record with display count 2 can be replaced by a
     * clone given 3 and the current display time, with all other values kept.
     */
    public AlertStateRecord cloneWithNewDisplayedCountAndDisplayTime(final int newDisplayedCount, final SystemTime lastDisplayTime) {
        AlertStateRecord record = new AlertStateRecord();
        record.m_alertType = this.m_alertType;
        record.m_alertState = this.m_alertState;
        record.m_alertTriggeredCount = this.m_alertTriggeredCount;
        record.m_recordedTimeStamp = this.m_recordedTimeStamp;
        record.m_triggerTime = this.m_triggerTime;
        record.m_acknowledgementTime = this.m_acknowledgementTime;
        record.m_lastDisplayTime = lastDisplayTime;
        record.m_egv = this.m_egv;
        record.m_trendArrow = this.m_trendArrow;
        record.m_expirationTime = this.m_expirationTime;
        record.m_alertDisplayCount = newDisplayedCount;
        record.m_eventId = this.m_eventId;
        return record;
    }

    /*****
     * Getters
     *****/

    public AlertKind getAlertType() {
        return m_alertType;
    }

    public AlertState getAlertState() {
        return m_alertState;
    }

    public SystemTime getTriggerTime() {
        return m_triggerTime;
    }

    public SystemTime getAcknowledgementTime() {
        return m_acknowledgementTime;
    }

    public SystemTime getLastDisplayTime() {
        return m_lastDisplayTime;
    }

    public int getAlertTriggeredCount() {
        return m_alertTriggeredCount;
    }

    public SystemTime getRecordedTimeStamp() {
        return m_recordedTimeStamp;
    }

    public int getDisplayedCount() {
        return m_alertDisplayCount;
    }

    public String getEventId() {
        return m_eventId;
    }

    /**
     * equals and hashCode both read the event id, so their results for this record change after
     * this call.
     */
    public void setEventId(final String eventId) {
        m_eventId = eventId;
    }

    /**
     * Private AlertStateRecord constructor which forces the use of static creation methods.
     */
    private AlertStateRecord() {
        super();
    }

    @Override
    public String toString() {
        return "AlertStateRecord{" +
                "m_recordID=" + m_recordID +
                ", m_alertType=" + m_alertType +
                ", m_alertState=" + m_alertState +
                ", m_acknowledgementTime=" + m_acknowledgementTime +
                ", m_lastDisplayTime=" + m_lastDisplayTime +
                ", m_triggerTime=" + m_triggerTime +
                ", m_alertDisplayCount=" + m_alertDisplayCount +
                ", m_recordedTimeStamp=" + m_recordedTimeStamp +
                ", m_egv=" + m_egv +
                ", m_trendArrow=" + m_trendArrow +
                ", m_expirationTime=" + m_expirationTime +
                ", m_alertTriggeredCount=" + m_alertTriggeredCount +
                ", m_eventId='" + m_eventId + '\'' +
                '}';
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AlertStateRecord that = (AlertStateRecord) o;

        if (m_alertDisplayCount != that.m_alertDisplayCount) return false;
        if (m_egv != that.m_egv) return false;
        if (m_alertTriggeredCount != that.m_alertTriggeredCount) return false;
        if (m_alertType != that.m_alertType) return false;
        if (m_alertState != that.m_alertState) return false;
        if (m_acknowledgementTime != null ? !m_acknowledgementTime.equals(that.m_acknowledgementTime) : that.m_acknowledgementTime != null)
            return false;
        if (m_lastDisplayTime != null ? !m_lastDisplayTime.equals(that.m_lastDisplayTime) : that.m_lastDisplayTime != null)
            return false;
        if (m_triggerTime != null ? !m_triggerTime.equals(that.m_triggerTime) : that.m_triggerTime != null)
            return false;
        if (m_recordedTimeStamp != null ? !m_recordedTimeStamp.equals(that.m_recordedTimeStamp) : that.m_recordedTimeStamp != null)
            return false;
        if (m_trendArrow != that.m_trendArrow) return false;
        if (m_expirationTime != null ? !m_expirationTime.equals(that.m_expirationTime) : that.m_expirationTime != null)
            return false;
        return m_eventId != null ? m_eventId.equals(that.m_eventId) : that.m_eventId == null;
    }

    @Override
    public int hashCode() {
        // Starts from m_recordID and folds in every other field with the usual multiply-by-31
        // step, with each null field adding 0; int overflow simply wraps. Records that are equal
        // under equals get equal hashes as long as both hold the same m_recordID.
        int result = m_recordID.hashCode();
        result = 31 * result + (m_alertType != null ? m_alertType.hashCode() : 0);
        result = 31 * result + (m_alertState != null ? m_alertState.hashCode() : 0);
        result = 31 * result + (m_acknowledgementTime != null ? m_acknowledgementTime.hashCode() : 0);
        result = 31 * result + (m_lastDisplayTime != null ? m_lastDisplayTime.hashCode() : 0);
        result = 31 * result + (m_triggerTime != null ? m_triggerTime.hashCode() : 0);
        result = 31 * result + m_alertDisplayCount;
        result = 31 * result + (m_recordedTimeStamp != null ? m_recordedTimeStamp.hashCode() : 0);
        result = 31 * result + m_egv;
        result = 31 * result + (m_trendArrow != null ? m_trendArrow.hashCode() : 0);
        result = 31 * result + (m_expirationTime != null ? m_expirationTime.hashCode() : 0);
        result = 31 * result + m_alertTriggeredCount;
        result = 31 * result + (m_eventId != null ? m_eventId.hashCode() : 0);
        return result;
    }

    /**
     * Unboxes m_recordID to a plain int.
     */
    public int getRecordID() {
        return m_recordID;
    }
}
