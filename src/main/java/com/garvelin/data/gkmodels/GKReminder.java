/*
 * Models a recurring reminder as an ORMLite row in the reminders table, a Parcelable and a JSON
 * payload. It fires at one time of day, stored as minutesFromMidnight, on the weekdays set in the
 * daysOfWeek bit mask. getSelectedDaysOfWeek expands the mask into a Monday-first array. The
 * scheduling helpers combine that array with java.util.Calendar day numbers, which start at Sunday
 * = 1, to find the days until the next fire or the most recent fire within the past day. Reminders
 * built from server JSON are flagged isOnServer, and syncTimestamp is removed from outgoing JSON.
 */
package com.garvelin.data.gkmodels;

import android.content.Context;
import android.os.Parcelable;

import com.garvelin.util.DateUtil;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.belnozo.easycopy.annotation.EasyCopy;
import net.belnozo.easyparcel.Parcelables;
import net.belnozo.easyparcel.annotation.EasyParcel;

@DatabaseTable(tableName = GKReminder.TABLE_NAME)
@EasyCopy @EasyParcel
public class GKReminder extends GKObject {

    public static final String TABLE_NAME = "reminders";

    public static final String DAYS_OF_WEEK_FIELD_NAME = "days_of_week";
    public static final String MINUTES_FROM_MIDNIGHT_FIELD_NAME = "minutes_from_midnight";
    public static final String ENABLED_FIELD_NAME = "enabled";
    public static final String IS_ON_SERVER = "is_on_server";

    /**
     * For example, 5 (binary 101) selects Monday and Wednesday; bit 7 is never read.
     */
    @DatabaseField(columnName = DAYS_OF_WEEK_FIELD_NAME, canBeNull = false, defaultValue = "0")
    public Byte daysOfWeek; // bit 0 is Monday, bit 6 is Sunday

    /**
     * For example, 450 means 07:30, split by getHours and getMinutes.
     */
    @DatabaseField(columnName = MINUTES_FROM_MIDNIGHT_FIELD_NAME, canBeNull = false)
    public Integer minutesFromMidnight;

    @DatabaseField(columnName = ENABLED_FIELD_NAME, canBeNull = false)
    public Boolean enabled;

    /**
     * False for reminders created with the no-arg constructor; fromGson sets it to true.
     */
    @DatabaseField(columnName = IS_ON_SERVER, canBeNull = false)
    public boolean isOnServer;

    public static final Parcelable.Creator<GKReminder> CREATOR = Parcelables.getCreator(GKReminder.class);

    /**
     * A new local reminder is enabled, has no days and fires at midnight; its syncTimestamp is the
     * current time as an ISO 8601 GMT string.
     */
    public GKReminder() {
        daysOfWeek = 0;
        minutesFromMidnight = 0;
        enabled = true;
        isOnServer = false;
        syncTimestamp = DateUtil.formatDateAsISO8601GmtString(new Date());
    }

    /**
     * Does not run the no-arg constructor. The superclass reads the JSON first, then the same JSON
     * is parsed into a GKReminderGson for the reminder fields.
     */
    public GKReminder(JsonObject json) {
        super(json);
        Gson gson = new Gson();
        fromGson(gson.fromJson(json, GKReminderGson.class));
    }

    public GKReminder(GKReminderGson gkReminderGson) {
        this();
        fromGson(gkReminderGson);
    }

    /**
     * Every Gson-based construction passes through here, which is what sets isOnServer to true.
     */
    private void fromGson(GKReminderGson gkReminderGson) {
        super.fromGson(gkReminderGson);
        daysOfWeek = gkReminderGson.daysOfWeek;
        minutesFromMidnight = gkReminderGson.minutesFromMidnight;
        enabled = gkReminderGson.enabled;
        isOnServer = true;
    }

    private GKReminderGson getGsonFields(Context context, GKReminderGson gkReminderGson) {
        // super fills the shared fields, including syncTimestamp, before it is cleared. Gson omits
        // null fields by default, so the key is left out of the output.
        super.getGsonFields(gkReminderGson);
        // syncTimestamp is not sent with the object
        gkReminderGson.syncTimestamp = null;
        gkReminderGson.daysOfWeek = daysOfWeek;
        gkReminderGson.minutesFromMidnight = minutesFromMidnight;
        gkReminderGson.enabled = enabled;
        return gkReminderGson;
    }

    /**
     * Integer division: 450 minutes gives hour 7.
     */
    public int getHours() {
        return minutesFromMidnight / 60;
    }

    @Override
    public JsonElement getJsonElement(Context context) {
        GKReminderGson gkReminderGson = new GKReminderGson();
        getGsonFields(context, gkReminderGson);
        return new Gson().toJsonTree(gkReminderGson, GKReminderGson.class);
    }

    /**
     * Remainder after whole hours: 450 minutes gives minute 30.
     */
    public int getMinutes() {
        return minutesFromMidnight % 60;
    }

    /**
     * @return an array of boolean, where Monday is at index 0 and Sunday at index 6
     */
    public boolean[] getSelectedDaysOfWeek() {
        // Bit i of the mask sets index i, so a mask of 5 gives true at indices 0 and 2, meaning
        // Monday and Wednesday.
        boolean[] selectedDays = new boolean[7];
        for (int i = 0; i < 7; i++) {
            selectedDays[i] = ((1 << i) & daysOfWeek) != 0;
        }
        return selectedDays;
    }

    /**
     * The calendar runs in GMT, so the day comes from the date in GMT and the hour and minute are
     * applied in GMT; milliseconds keep the value from date.
     */
    public Date getTriggerTimeOnDate(Date date, int seconds) {
        Calendar reminderFireTime = Calendar.getInstance();
        reminderFireTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        reminderFireTime.setTime(date);
        reminderFireTime.set(Calendar.HOUR_OF_DAY, getHours());
        reminderFireTime.set(Calendar.MINUTE, getMinutes());
        reminderFireTime.set(Calendar.SECOND, seconds);
        return reminderFireTime.getTime();
    }

    /**
     * Returns days from today to the next fire. It returns 0 only if today is selected and the
     * fire time is still strictly ahead; a match on the current minute counts as passed. With no
     * day selected, it reaches the IllegalStateException.
     */
    public int getDifferenceToNextDayOfWeek(int calendarTodayDayOfWeek, int calendarHour, int
            calendarMinute) {
        boolean[] selectedDays = getSelectedDaysOfWeek();
        if (isFiringOnCalendarDayOfWeek(calendarTodayDayOfWeek, selectedDays)) {
            int reminderFireHours = minutesFromMidnight / 60;
            int reminderFireMinutes = minutesFromMidnight % 60;
            if (calendarHour < reminderFireHours ||
                    (calendarHour == reminderFireHours && calendarMinute < reminderFireMinutes)) {
                return 0; // Reminder is firing later today
            }
        }
        // Sunday is index 6, so the search starts at Monday (index 0), which is one day ahead,
        // hence i + 1. If only Sunday is selected, the loop reaches index 6 and returns 7.
        if (calendarTodayDayOfWeek == Calendar.SUNDAY) {
            for (int i = 0; i < 7; i++) {
                if (selectedDays[i]) {
                    return i + 1;
                }
            }
        } else {
            // Calendar Monday (2) maps to index 0. For Wednesday (4), todayIndex is 2, and Friday
            // (index 4) gives 4 - 2 = 2 days.
            int todayIndex = calendarTodayDayOfWeek - 2;
            for (int i = todayIndex + 1; i < 7; i++) {
                if (selectedDays[i]) {
                    return i - todayIndex;
                }
            }
            // Wraps into next week, including today itself. For Wednesday with only Monday
            // selected, it gives 0 + 7 - 2 = 5; with only Wednesday selected and the time passed,
            // it gives 7.
            for (int i = 0; i <= todayIndex; i++) {
                if (selectedDays[i]) {
                    return i + 7 - todayIndex;
                }
            }
        }
        // Should not happen
        throw new IllegalStateException("No future day was found - error in GKReminder");
    }

    /**
     * Finds the most recent fire time within the past 24 hours, using the device's default time
     * zone and the current clock. It returns null when none falls in that window.
     */
    public Date getFireDateInTheLastExpirationInterval() {
        boolean[] selectedDays = getSelectedDaysOfWeek();
        int reminderFireHours = minutesFromMidnight / 60;
        int reminderFireMinutes = minutesFromMidnight % 60;
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        int todayDayOfWeek = gregorianCalendar.get(GregorianCalendar.DAY_OF_WEEK);
        int currentHours = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = gregorianCalendar.get(Calendar.MINUTE);
        if (isFiringOnCalendarDayOfWeek(todayDayOfWeek, selectedDays)) {
            // Today's fire time has already passed, or is in the current minute, so it is the most
            // recent one.
            if (currentHours > reminderFireHours || (currentHours == reminderFireHours && currentMinutes >= reminderFireMinutes)) {
                gregorianCalendar.set(Calendar.HOUR_OF_DAY, reminderFireHours);
                gregorianCalendar.set(Calendar.MINUTE, reminderFireMinutes);
                gregorianCalendar.set(Calendar.SECOND, 0);
                return gregorianCalendar.getTime();
            }
        }
        // Steps back one day with the time of day unchanged. Yesterday's fire lies inside the last
        // 24 hours only if its time of day is later than now. For example, at Tuesday 08:00 with a
        // 22:00 Monday reminder, this returns Monday 22:00.
        gregorianCalendar.add(Calendar.DAY_OF_YEAR, -1);
        int yesterdayDayOfWeek = gregorianCalendar.get(Calendar.DAY_OF_WEEK);
        currentHours = gregorianCalendar.get(Calendar.HOUR_OF_DAY);
        currentMinutes = gregorianCalendar.get(Calendar.MINUTE);
        if (isFiringOnCalendarDayOfWeek(yesterdayDayOfWeek, selectedDays)) {
            if (currentHours < reminderFireHours || (currentHours == reminderFireHours && currentMinutes < reminderFireMinutes)) {
                gregorianCalendar.set(Calendar.HOUR_OF_DAY, reminderFireHours);
                gregorianCalendar.set(Calendar.MINUTE, reminderFireMinutes);
                gregorianCalendar.set(Calendar.SECOND, 0);
                return gregorianCalendar.getTime();
            }
        }
        // No fire today up to now and none yesterday after the current time of day.
        return null;
    }

    /**
     * @param daysOfWeekStartingWithMonday a length 7 array with all the selected days of week
     * @param calendarDayOfWeek            an integer in the range 1 - 7, matching
     *                                     Calendar.DAY_OF_WEEK values, 1 being Sunday
     * @return true if the reminder fires on the given day of the week
     */
    private boolean isFiringOnCalendarDayOfWeek(int calendarDayOfWeek,
                                                boolean[] daysOfWeekStartingWithMonday) {
        // Maps Calendar days to Monday-first indices: Sunday (1) uses index 6, and Monday (2) to
        // Saturday (7) use indices 0 to 5. A value outside 1 to 7 either throws or checks the
        // wrong index.
        return (calendarDayOfWeek == Calendar.SUNDAY && daysOfWeekStartingWithMonday[6]) ||
                ((calendarDayOfWeek != Calendar.SUNDAY && daysOfWeekStartingWithMonday[calendarDayOfWeek - 2]));
    }

    /**
     * @param calendarDayOfWeek an integer in the range 1 - 7, matching
     *                          Calendar.DAY_OF_WEEK values, 1 being Sunday
     * @return true if the reminder fires on the given day of the week
     */
    protected boolean isFiringOnCalendarDayOfWeek(int calendarDayOfWeek) {
        // Builds the day array from the current mask on each call.
        return isFiringOnCalendarDayOfWeek(calendarDayOfWeek, getSelectedDaysOfWeek());
    }

    @Override
    public GKReminderGson toGson(Context context) {
        GKReminderGson gkReminderGson = new GKReminderGson();
        gkReminderGson = getGsonFields(context, gkReminderGson);
        return gkReminderGson;
    }

    /**
     * Inner, non-static class holding the JSON form. Its primitive fields are unboxed from the
     * reminder's Byte, Integer and Boolean values in getGsonFields.
     */
    public class GKReminderGson extends GKObjectGson {

        @SerializedName("daysOfWeek")
        public byte daysOfWeek;

        @SerializedName("minutesFromMidnight")
        public int minutesFromMidnight;

        @SerializedName("enabled")
        public boolean enabled;
    }
}
