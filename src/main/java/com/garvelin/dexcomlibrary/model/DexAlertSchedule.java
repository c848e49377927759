/*
 * Models one alert schedule as database columns: an enabled flag, a name, a daily window given as
 * seconds after local midnight, and one flag per weekday. isScheduleActive takes an epoch time in
 * seconds and converts it through Calendar, in the default time zone, to a time of day and a
 * weekday. It then tests that time against the window and the day flags. A window whose start is
 * later than its end runs past midnight, and its early-morning part counts toward the day the
 * window began. Changes go through Builder, which copies an existing schedule, takes edits and
 * builds a new instance.
 */
package com.garvelin.dexcomlibrary.model;

import com.garvelin.dexcomlibrary.time.SystemTime;
import com.google.gson.GsonBuilder;

import java.io.Serializable;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Represents an alert schedule, which determines whether sensor glucose alerts are enabled or disabled.
 * A schedule includes enabling for all or specific days of the week
 * and a time period when the schedule is active.
 */
public class DexAlertSchedule implements Serializable{

    public static final int DEFAULT_ALERTS = 0;
    public static final int SCHEDULE_ALERTS = 1;

    /**
     * Set to the current system time by the public constructor, so each Builder.build gives a
     * fresh value instead of the source schedule's.
     */
    @DatabaseColumn("recorded_time_stamp")
    private SystemTime m_recordedTimeStamp;

    @DatabasePrimaryKey
    @DatabaseColumn("alert_schedule_index")
    private int m_alertScheduleIndex;

    @DatabaseColumn("alert_schedule_enabled")
    private boolean m_alertScheduleEnabled;

    @DatabaseColumn("schedule_name")
    private String m_scheduleName;

    /**
     * Start and end of the daily window, compared with getTimeOfDay, which yields 0 to 86399. A
     * start equal to the end means a full 24-hour window.
     */
    @DatabaseColumn("start_time")
    private long m_startTime;

    @DatabaseColumn("end_time")
    private long m_endTime;

    /**
     * Weekday flags, looked up by isActiveByDay from Calendar.DAY_OF_WEEK.
     */
    @DatabaseColumn("monday_enabled")
    private boolean m_mondayEnabled;

    @DatabaseColumn("tuesday_enabled")
    private boolean m_tuesdayEnabled;

    @DatabaseColumn("wednesday_enabled")
    private boolean m_wednesdayEnabled;

    @DatabaseColumn("thursday_enabled")
    private boolean m_thursdayEnabled;

    @DatabaseColumn("friday_enabled")
    private boolean m_fridayEnabled;

    @DatabaseColumn("saturday_enabled")
    private boolean m_saturdayEnabled;

    @DatabaseColumn("sunday_enabled")
    private boolean m_sundayEnabled;

    private DexAlertSchedule() {}

    /**
     * Enabled schedule at index 1 with an empty name, running overnight from 20:00 (72000 s) to
     * 08:00 (28800 s) on every day of the week.
     */
    public static DexAlertSchedule getDefaultAlertSchedule()
    {
        return new DexAlertSchedule(1,
                                    true,
                                    "",
                                    TimeUnit.HOURS.toSeconds(20),
                                    TimeUnit.HOURS.toSeconds(8),
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true,
                                    true);
    }

    /**
     * Takes seconds since the epoch and returns seconds since local midnight in the default time
     * zone; for 14:30:15 that is 50400 + 1800 + 15 = 52215.
     */
    private long getTimeOfDay(long seconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(seconds));
        return
                TimeUnit.HOURS.toSeconds(calendar.get(Calendar.HOUR_OF_DAY)) +
                TimeUnit.MINUTES.toSeconds(calendar.get(Calendar.MINUTE)) +
                calendar.get(Calendar.SECOND);
    }

    /**
     * Returns the flag for the weekday that seconds falls on in local time.
     */
    private boolean isActiveByDay(long seconds)
    {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(TimeUnit.SECONDS.toMillis(seconds));
        switch (calendar.get(Calendar.DAY_OF_WEEK))
        {
            case Calendar.SUNDAY: return isSundayEnabled();
            case Calendar.MONDAY: return isMondayEnabled();
            case Calendar.TUESDAY: return isTuesdayEnabled();
            case Calendar.WEDNESDAY: return isWednesdayEnabled();
            case Calendar.THURSDAY: return isThursdayEnabled();
            case Calendar.FRIDAY: return isFridayEnabled();
            case Calendar.SATURDAY: return isSaturdayEnabled();
        }
        // Calendar only yields SUNDAY through SATURDAY, so this line is reached only if that
        // contract fails.
        throw new RuntimeException("Invalid DAY_OF_WEEK returned from Calendar");
    }

    /**
     * Tests the time of day only, with inclusive bounds, and isScheduleActive calls it only when
     * start is below end. If start equals end, every time passes. If start is below end, the time
     * must lie in [start, end]. Otherwise the window wraps midnight and only times strictly
     * between end and start fail: with start 72000 and end 28800, 23:00 (82800) passes and 12:00
     * (43200) fails.
     */
    private boolean isActiveByTime(long seconds)
    {
        if (getStartTime() == getEndTime())
            return true;

        long timeOfDay = getTimeOfDay(seconds);
        if (getStartTime() < getEndTime())
            return !(timeOfDay < getStartTime() || timeOfDay > getEndTime());
        else
            return !(timeOfDay < getStartTime() && timeOfDay > getEndTime());
    }

    /**
     * Determines whether the alert schedule is within an active period or not.
     * @param seconds  - time to check against against schedule
     * @return true if alert schedule is active, false otherwise
     */
    public boolean isScheduleActive(long seconds)
    {
        // A disabled schedule is never active, whatever the day and time.
        if (!isAlertScheduleEnabled())
            return false;

        // Same-day window: the weekday of seconds must itself be enabled, and the time must fall
        // inside the window.
        if (getStartTime() < getEndTime())
        {
            return isActiveByDay(seconds) && isActiveByTime(seconds);
        }
        else
        {
            // Start at or after end means the window crosses midnight, or spans a full day when
            // the two are equal. The part up to end belongs to the previous day, which is checked
            // by stepping back 86400 seconds. With the default 20:00-08:00 schedule, Tuesday 06:00
            // (21600 <= 28800) checks the Monday flag, Tuesday 21:00 (75600 >= 72000) checks
            // Tuesday, and Tuesday 12:00 falls between and returns false.
            long timeOfday = getTimeOfDay(seconds);
            // When start equals end, the exact instant start both ends yesterday's 24-hour window
            // and begins today's, so either day's flag is enough; any other time lands in exactly
            // one of the two branches below.
            if (getStartTime() == getEndTime() && timeOfday == getStartTime())
                return isActiveByDay(seconds) || isActiveByDay(seconds - TimeUnit.DAYS.toSeconds(1));
            else
            if (timeOfday <= getEndTime())
                return isActiveByDay(seconds - TimeUnit.DAYS.toSeconds(1));
            else
            if (timeOfday >= getStartTime())
                return isActiveByDay(seconds);
            else
                return false;
        }
    }

    /**
     * Serializes the fields with Gson as pretty-printed JSON.
     */
    @Override
    public String toString() {
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    /**
     * Used directly and by Builder.build; stores the arguments as given and stamps the record with
     * the current system time.
     */
    public DexAlertSchedule(int alertScheduleIndex,
                            boolean alertScheduleEnabled,
                            String scheduleName,
                            long startTime,
                            long endTime,
                            boolean mondayEnabled,
                            boolean tuesdayEnabled,
                            boolean wednesdayEnabled,
                            boolean thursdayEnabled,
                            boolean fridayEnabled,
                            boolean saturdayEnabled,
                            boolean sundayEnabled) {

        m_alertScheduleIndex = alertScheduleIndex;
        m_alertScheduleEnabled = alertScheduleEnabled;
        m_scheduleName = scheduleName;
        m_recordedTimeStamp = SystemTime.getCurrentSystemTime();
        m_startTime = startTime;
        m_endTime = endTime;

        m_mondayEnabled = mondayEnabled;
        m_tuesdayEnabled = tuesdayEnabled;
        m_wednesdayEnabled = wednesdayEnabled;
        m_thursdayEnabled = thursdayEnabled;
        m_fridayEnabled = fridayEnabled;
        m_saturdayEnabled = saturdayEnabled;
        m_sundayEnabled = sundayEnabled;
    }

    public SystemTime getRecordedTimeStamp() {
        return m_recordedTimeStamp;
    }

    public int getAlertScheduleIndex() {
        return m_alertScheduleIndex;
    }

    public long getEndTime() {
        return m_endTime;
    }

    public String getScheduleName() {
        return m_scheduleName;
    }

    public long getStartTime() {
        return m_startTime;
    }

    public boolean isAlertScheduleEnabled() {
        return m_alertScheduleEnabled;
    }

    public boolean isFridayEnabled() {
        return m_fridayEnabled;
    }

    public boolean isMondayEnabled() {
        return m_mondayEnabled;
    }

    public boolean isSaturdayEnabled() {
        return m_saturdayEnabled;
    }

    public boolean isSundayEnabled() {
        return m_sundayEnabled;
    }

    public boolean isThursdayEnabled() {
        return m_thursdayEnabled;
    }

    public boolean isTuesdayEnabled() {
        return m_tuesdayEnabled;
    }

    public boolean isWednesdayEnabled() {
        return m_wednesdayEnabled;
    }

    /**
     * Copy-and-edit builder, created only from an existing schedule. That schedule's values seed
     * every field except the recorded time stamp. Each setter returns this for chaining, and build
     * can be called repeatedly, each call making a new schedule.
     */
    public static class Builder {
        private int m_alertScheduleIndex;
        private boolean m_alertScheduleEnabled;
        private String m_scheduleName;
        private long m_startTime;
        private long m_endTime;

        private boolean m_mondayEnabled;
        private boolean m_tuesdayEnabled;
        private boolean m_wednesdayEnabled;
        private boolean m_thursdayEnabled;
        private boolean m_fridayEnabled;
        private boolean m_saturdayEnabled;
        private boolean m_sundayEnabled;

        public Builder(DexAlertSchedule alertSchedule){
            setScheduleName(alertSchedule.getScheduleName());
            setAlertScheduleIndex(alertSchedule.getAlertScheduleIndex());
            setAlertScheduleEnabled(alertSchedule.isAlertScheduleEnabled());
            setStartTime(alertSchedule.getStartTime());
            setEndTime(alertSchedule.getEndTime());
            setMondayEnabled(alertSchedule.isMondayEnabled());
            setTuesdayEnabled(alertSchedule.isTuesdayEnabled());
            setWednesdayEnabled(alertSchedule.isWednesdayEnabled());
            setThursdayEnabled(alertSchedule.isThursdayEnabled());
            setFridayEnabled(alertSchedule.isFridayEnabled());
            setSaturdayEnabled(alertSchedule.isSaturdayEnabled());
            setSundayEnabled(alertSchedule.isSundayEnabled());
        }

        public DexAlertSchedule build(){
            return new DexAlertSchedule(m_alertScheduleIndex,
                                        m_alertScheduleEnabled,
                                        m_scheduleName,
                                        m_startTime,
                                        m_endTime,
                                        m_mondayEnabled,
                                        m_tuesdayEnabled,
                                        m_wednesdayEnabled,
                                        m_thursdayEnabled,
                                        m_fridayEnabled,
                                        m_saturdayEnabled,
                                        m_sundayEnabled);
        }

        public Builder setAlertScheduleEnabled(boolean alertScheduleEnabled){
            m_alertScheduleEnabled = alertScheduleEnabled;
            return this;
        }

        public Builder setAlertScheduleIndex(int alertScheduleIndex){
            m_alertScheduleIndex = alertScheduleIndex;
            return this;
        }

        public Builder setEndTime(long endTime){
            m_endTime = endTime;
            return this;
        }

        public Builder setFridayEnabled(boolean fridayEnabled){
            m_fridayEnabled = fridayEnabled;
            return this;
        }

        public Builder setMondayEnabled(boolean mondayEnabled){
            m_mondayEnabled = mondayEnabled;
            return this;
        }

        public Builder setSaturdayEnabled(boolean saturdayEnabled){
            m_saturdayEnabled = saturdayEnabled;
            return this;
        }

        public Builder setScheduleName(String scheduleName){
            m_scheduleName = scheduleName;
            return this;
        }

        public Builder setStartTime(long startTime){
            m_startTime = startTime;
            return this;
        }

        public Builder setSundayEnabled(boolean sundayEnabled){
            m_sundayEnabled = sundayEnabled;
            return this;
        }

        public Builder setThursdayEnabled(boolean thursdayEnabled){
            m_thursdayEnabled = thursdayEnabled;
            return this;
        }

        public Builder setTuesdayEnabled(boolean tuesdayEnabled){
            m_tuesdayEnabled = tuesdayEnabled;
            return this;
        }

        public Builder setWednesdayEnabled(boolean wednesdayEnabled){
            m_wednesdayEnabled = wednesdayEnabled;
            return this;
        }
    }
}
