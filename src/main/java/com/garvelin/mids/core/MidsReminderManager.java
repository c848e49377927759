/*
 * Manages a hidden reminder and its adherence card, which act as markers for the MIDS flow, and
 * the enabled state of the FBG-check and inject-LAI reminders. createHiddenReminder saves a
 * reminder and a card named with the pending marker, schedules the reminder's alarm, and posts the
 * reminder and then its cards to the server. Later, updateHiddenReminder finds that pending card,
 * moves the reminder and its alarm to the current time and renames the card to the show marker.
 * deleteHiddenReminder cancels the alarm and hands the deletion to GKRemindersManager. All times
 * come from getGregorianCalendar. SQL failures are printed and swallowed, so callers get no error
 * signal.
 */
package com.garvelin.mids.core;

import android.content.Context;

import com.garvelin.data.database.DatabaseHelper;
import com.garvelin.data.database.GarvelinDatabaseHelper;
import com.garvelin.data.gkmodels.GKAdherenceCard;
import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.util.AlarmUtility;
import com.garvelin.library.servertasks.reminders.GKPostAdherenceCardsTask;
import com.garvelin.library.servertasks.reminders.GKPostReminderTask;
import com.garvelin.library.servertasks.reminders.GKRemindersManager;
import com.garvelin.mids.model.MidsAdherenceCards;
import com.garvelin.mids.model.MidsReminders;
import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.networking.ApiListener;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

public class MidsReminderManager {

    private static final Logging logger = Logging.getLoggerForThisClass();

    static Logging getLogger() {
        return logger;
    }

    // Creates a hidden daily reminder with a pending adherence card and posts both to the server
    public static void createHiddenReminder(Context context) {
        // Start from the current (or test) time and pin it to 23:59:00.000 of that day, so
        // minutesFromMidnight becomes 23*60+59 = 1439.
        Calendar calendar = getGregorianCalendar(context);
        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        try {
            final GKReminder reminder = new GKReminder();
            reminder.enabled = Boolean.TRUE;
            reminder.softDeleted = false;
            reminder.daysOfWeek = (byte)127;
            reminder.minutesFromMidnight = DateUtil.getMinutesFromMidnight(calendar.getTime());

            // The reminder is saved before any scheduling, because its guid keys the alarm below
            // and links the card to it.
            DatabaseHelper.getHelper(context).createOrUpdate(context, reminder);
            Class reminderReceiverClass = MidsConfig.sharedInstance().getReminderReceiverClass();
            // Any alarm already registered under this guid is cancelled before the next one is
            // scheduled, so repeated calls do not stack alarms for one reminder.
            AlarmUtility.cancelAlarm(context, reminder.guid, reminderReceiverClass, null);
            Date scheduledAlarm = AlarmUtility.scheduleNextAlarmForReminder(reminder, context, reminderReceiverClass, null);
            // The card stores the scheduled alarm as an ISO 8601 string, and originalAlarm and
            // scheduledAlarm start out equal.
            String scheduledAlarmString = DateUtil.formatDateAsISO8601String(scheduledAlarm);

            GKAdherenceCard card = new GKAdherenceCard();
            card.originalAlarm = scheduledAlarmString;
            card.scheduledAlarm = scheduledAlarmString;
            card.reminderGuid = reminder.guid;
            card.type = GKAdherenceCard.AdherenceCardType.INSULIN;
            // This pending marker name is what isMidsHiddenCardPending,
            // isMidsHiddenReminderScheduled and updateHiddenReminder look for, so it must match
            // those lookups exactly.
            card.name = "::midsHiddenReminderPending::";
            card.medicationType = "Insulin";
            card.manuallyEnteredText = false;

            DatabaseHelper.getHelper(context).createOrUpdate(context, card);
            // Posting is chained: the cards are queried and posted only after the reminder post
            // succeeds, so a card never reaches the server before its reminder. On any failure the
            // local rows stay and the error is only logged or printed.
            new GKPostReminderTask(context, reminder, new ApiListener<String>() {
                @Override
                public void onSuccess(String result) {
                    try {
                        GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
                        // The query collects every card linked to this reminder's guid, which here
                        // is the single card saved above.
                        List<GKAdherenceCard> cards = helper.getAdherenceCardDao().queryBuilder().where().eq("reminder_guid", reminder.guid).query();
                        new GKPostAdherenceCardsTask(context)
                            .execute(new ApiListener<Void>() {
                                @Override
                                public void onPreExecute() {
                                }

                                @Override
                                public void onSuccess(Void result) {
                                    getLogger().i(Logging.Tags.MIDS, "Hidden reminder successfully created.");
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    getLogger().e(Logging.Tags.MIDS, "Error while creating hidden reminder.");
                                }
                            }, cards);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPreExecute() {
                }

                @Override
                public void onError(Throwable throwable) {
                    throwable.printStackTrace();
                }
            }).execute();

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An unknown guid does nothing. Otherwise the local alarm is cancelled first, and then
     * GKRemindersManager.deleteReminder performs the deletion; its outcome is only logged.
     */
    public static void deleteHiddenReminder(Context context, final String reminderGuid) {
        try {
            GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
            final GKReminder reminder = helper.getReminderDao().queryForId(reminderGuid);
            if (reminder != null) {
                AlarmUtility.cancelAlarm(context, reminder.guid, MidsConfig.sharedInstance().getReminderReceiverClass(), null);
                GKRemindersManager.deleteReminder(context, reminder, helper, new ApiListener<String>() {
                    @Override
                    public void onPreExecute() {

                    }

                    @Override
                    public void onSuccess(String result) {
                        getLogger().i(Logging.Tags.MIDS, "Hidden reminder successfully softDeleted: " + reminderGuid);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        getLogger().e(Logging.Tags.MIDS, "Error while deleting hidden reminder: " + throwable);
                    }
                });
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a calendar at the real current time. Under tests (MockUtil.isRunningTest) it returns
     * the time stored in MidsPrefs.Test instead, so date logic can run against a fixed clock.
     */
    public static GregorianCalendar getGregorianCalendar(Context context) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        if (MockUtil.isRunningTest()) {
            Date currentTime = MidsPrefs.Test.getCurrentTime(context);
            gregorianCalendar.setTime(currentTime);
        }
        return gregorianCalendar;
    }

    private static MidsManager getMidsManager() {
        return MidsManager.sharedInstance();
    }

    /**
     * Case-insensitive match on the pending marker for insulin cards; updateHiddenReminder moves a
     * card from this state to the show state.
     */
    public static boolean isMidsHiddenCardPending(GKAdherenceCard card) {
        return card.type.equals(GKAdherenceCard.AdherenceCardType.INSULIN) && card.name.toLowerCase()
            .equals("::midsHiddenReminderPending::".toLowerCase());
    }

    public static boolean isMidsHiddenCardShow(GKAdherenceCard card) {
        return card.type.equals(GKAdherenceCard.AdherenceCardType.INSULIN) && card.name.toLowerCase()
                .equals("::midsHiddenReminderShow::".toLowerCase());
    }

    /**
     * Unlike the checks above, the query compares the name exactly. It finds the first non-deleted
     * pending card and returns true only if that card isScheduledForFuture. After
     * updateHiddenReminder renames the card, or on any SQL error, the result is false.
     */
    public static boolean isMidsHiddenReminderScheduled(Context context) {
        try {
            GKAdherenceCard card = DatabaseHelper.getHelper(context).getAdherenceCardDao().queryBuilder().where().eq("softDeleted", false).and().eq("name", "::midsHiddenReminderPending::").queryForFirst();
            return card != null && card.isScheduledForFuture();
        } catch(SQLException ex) {
        }
        return false;
    }

    /**
     * Only the time of day matters here: the inject-LAI card's alarm keeps its clock time but
     * takes today's date. Example: alarm stored at 09:00 on an earlier day, now 10:30 → 09:00
     * today is before now → true.
     */
    public static boolean isPastInsulinReminderTime(Context context) {
        Calendar now = getGregorianCalendar(context);
        Calendar insulinReminder = Calendar.getInstance();

        GKAdherenceCard injectLaiCard = MidsAdherenceCards.getInstance(context).getInjectLaiCard();

        Date injectLaiReminderTime = DateUtil.parseDateFromISO8601String(injectLaiCard.scheduledAlarm);
        insulinReminder.setTime(injectLaiReminderTime);
        insulinReminder.set(Calendar.YEAR, now.get(Calendar.YEAR));
        insulinReminder.set(Calendar.MONTH, now.get(Calendar.MONTH));
        insulinReminder.set(Calendar.DAY_OF_MONTH, now.get(Calendar.DAY_OF_MONTH));

        return insulinReminder.before(now);
    }

    /**
     * Returns early when the reminder is missing or already in the requested state, so the flag
     * below is written only on an actual change. That flag records the program's own disabling
     * (enabled=false stores true), and MidsScheduleManager checks it before re-enabling, so a
     * reminder the user turned off stays off.
     */
    public static void setInsulinReminderEnabled(Context context, boolean enabled) {

        GKReminder insulinReminder = MidsReminders.getInstance(getMidsManager().getAdherenceCards()).getInjectLaiReminder();

        if (insulinReminder == null) {
            return;
        }

        if (insulinReminder.enabled == enabled) {
            return;
        }

        insulinReminder.enabled = enabled;

        MidsPrefs.putInsulinReminderDisabledByProgram(context, !enabled);

        logger.d(Logging.Tags.MIDS, "Setting insulin reminder to : " + Boolean.toString(enabled));

        try {
            DatabaseHelper.getHelper(context).createOrUpdate(context, insulinReminder);
            MidsConfig.sharedInstance().getRemindersManager().checkReminders(context, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public static boolean shouldSkipCard(Context context, GKAdherenceCard card) {

        Date cardDate = DateUtil.parseDateFromISO8601String(card.scheduledAlarm);
        MidsDateUtility midsDateUtility = MidsDateUtility.INSTANCE;
        Date now = midsDateUtility.getNowUtc(context);
        Date checkupDate = MidsPrefs.getNextCheckupDate(context);
        // A checkup counts as today when the stored next checkup date falls on the current phone
        // day, or, if no date is stored, when a checkup has already been started.
        boolean checkupToday = (checkupDate != null && DateUtil.isSameDay(checkupDate, midsDateUtility.getCurrentPhoneTime(context))) || (checkupDate == null && MidsPrefs.getCheckupStarted(context));

        logger.d(Logging.Tags.MIDS, "Alarm date : " + cardDate.toString());
        logger.d(Logging.Tags.MIDS, "Card type : " + card.type.name());
        logger.d(Logging.Tags.MIDS, "Now : " + midsDateUtility.getNowUtc(context).toString());
        if (checkupDate != null) {
            logger.d(Logging.Tags.MIDS, "Next checkup date : " + checkupDate.toString());
        }
        logger.d(Logging.Tags.MIDS, "Checkup started : " + Boolean.toString(MidsPrefs.getCheckupStarted(context)));
        logger.d(Logging.Tags.MIDS, "Checkup today : " + Boolean.toString(checkupToday));

        // Skip only the inject-LAI card on a checkup day, and only if its alarm falls on the same
        // day as now in UTC. Example: checkup today with an inject-LAI card due today → true; the
        // same card due tomorrow → false.
        return (checkupToday && card.type.equals(GKAdherenceCard.AdherenceCardType.MIDS_INJECT_LAI) && DateUtils.isSameDay(cardDate, now));
    }

    /**
     * Turns the pending hidden reminder into a shown one at the current moment. It takes the first
     * non-deleted pending card and its reminder (where _id equals card.reminderGuid); if either is
     * absent, nothing changes.
     */
    public static void updateHiddenReminder(Context context) {

        try {
            GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
            GKAdherenceCard card = helper.getAdherenceCardDao().queryBuilder().where().eq("softDeleted", false).and().eq("name", "::midsHiddenReminderPending::").queryForFirst();
            if (card != null) {
                final GKReminder reminder = helper.getReminderDao().queryBuilder().where().eq("_id", card.reminderGuid).queryForFirst();
                if (reminder != null) {

                    Calendar gregorianCalendar = getGregorianCalendar(context);

                    reminder.minutesFromMidnight = DateUtil.getMinutesFromMidnight(gregorianCalendar.getTime());
                    DatabaseHelper.getHelper(context).createOrUpdate(context, reminder);

                    Class reminderReceiverClass = MidsConfig.sharedInstance().getReminderReceiverClass();

                    AlarmUtility.cancelAlarm(context, reminder.guid, reminderReceiverClass, null);
                    // The alarm is set at the calendar itself, the current moment, and not at the
                    // reminder's next daily occurrence as in createHiddenReminder.
                    AlarmUtility.scheduleAlarm(context, gregorianCalendar, reminder.guid, reminderReceiverClass, null);

                    // Both alarm fields are reset to now, so the card no longer keeps its
                    // creation-time original alarm.
                    card.scheduledAlarm = card.originalAlarm = DateUtil.formatDateAsISO8601String(gregorianCalendar.getTime());
                    // Once the card is renamed, this method and isMidsHiddenReminderScheduled no
                    // longer find it, so a second call changes nothing.
                    card.name = "::midsHiddenReminderShow::";
                    DatabaseHelper.getHelper(context).createOrUpdate(context, card);

                    List<GKAdherenceCard> cards = new ArrayList<>(1);
                    cards.add(card);

                    GKRemindersManager.updateReminder(context, reminder, new ArrayList<>(), new ArrayList<>(), cards, new ApiListener<String>() {
                        @Override
                        public void onPreExecute() {

                        }

                        @Override
                        public void onSuccess(String result) {
                            getLogger().i(Logging.Tags.MIDS, "Hidden reminder updated successfully: " + reminder.guid);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            getLogger().e(Logging.Tags.MIDS, "Error while updating hidden reminder: " + throwable);
                        }
                    });
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both reminders get the same value, and if either is missing neither changes. Unlike
     * setInsulinReminderEnabled, this writes even when the value is unchanged and does not touch
     * the program-disabled flag.
     */
    public static void updateRemindersAndSave(Context context, boolean enabled) {
        // update reminders in memory
        MidsReminders midsReminders = MidsReminders.getInstance(getMidsManager().getAdherenceCards());
        GKReminder checkFbgCReminder = midsReminders.getCheckFbgCReminder();
        GKReminder injectLaiReminder = midsReminders.getInjectLaiReminder();
        if (checkFbgCReminder == null || injectLaiReminder == null) {
            return;
        }
        checkFbgCReminder.enabled = enabled;
        injectLaiReminder.enabled = enabled;
        logger.d(Logging.Tags.MIDS, "Updating reminders' enabled to: " + enabled);

        // update reminders in database

        try {
            GarvelinDatabaseHelper helper = DatabaseHelper.getHelper(context);
            helper.createOrUpdate(context, checkFbgCReminder);
            helper.createOrUpdate(context, injectLaiReminder);
            // After saving, the reminders manager re-checks the stored reminders.
            MidsConfig.sharedInstance().getRemindersManager().checkReminders(context, null);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
