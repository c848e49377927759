/*
 * Schedules the dose-adjustment (titration) checkup and keeps MidsPrefs in step with it. Two
 * alarms are set: a checkup alarm some hours before the FBG reminder time, and a notification
 * alarm before the inject-LAI reminder time. The prefs tracked are the next checkup date, the
 * titration period start, and the checkup-started and hypo flags. scheduleTitrationCheckupAlarm
 * cancels the old alarms, works out the period start from the latest resetting adjustment, and
 * calls rescheduleTitrationCheckupAlarm, which sets alarms and prefs and toggles the insulin
 * reminder through MidsReminderManager. deferTitrationCheckup pushes the checkup one day from now,
 * and rescheduleCheckupIfInPast re-runs scheduling when the stored date is on an earlier day.
 */
package com.garvelin.mids.core;

import android.content.Context;

import com.garvelin.data.gkmodels.GKReminder;
import com.garvelin.data.util.AlarmUtility;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.receiver.TitrationCheckupNotificationReceiver;
import com.garvelin.mids.receiver.TitrationCheckupReceiver;
import com.garvelin.mids.util.MidsDateUtility;
import com.garvelin.mids.util.MidsPrefs;
import com.garvelin.util.DateUtil;
import com.garvelin.util.Logging;
import com.garvelin.util.MockUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import static com.garvelin.util.Logging.Tags.MIDS;

/**
 * Utility class to manage dates, alarms and periods for dose adjustment checkup.
 */

public class MidsScheduleManager {

    private static final Logging logger = Logging.getLoggerForThisClass();

    /**
     * Both alarms are cancelled under the guid stored as the last plan guid. The next checkup date
     * pref is cleared only when clearData is set.
     */
    public static void cancelTitrationCheckupAlarm(Context context, boolean clearData) {
        logger.d(MIDS, "Canceling titration checkup alarm");
        AlarmUtility.cancelAlarm(context, MidsPrefs.getLastPlanGuid(context), TitrationCheckupReceiver.class, null);
        AlarmUtility.cancelAlarm(context, MidsPrefs.getLastPlanGuid(context), TitrationCheckupNotificationReceiver.class, null);

        if (clearData) {
            MidsPrefs.putNextCheckupDate(context, null);
        }
    }

    /**
     * Defers with a one-day period and a null start, so the checkup moves to one day from now and
     * the stored titration period start moves forward one day. The home screen is refreshed even
     * if rescheduling returned false.
     */
    public static void deferTitrationCheckup(Context context) {
        MidsPrefs.putCheckupStarted(context, false);
        rescheduleTitrationCheckupAlarm(context, getMidsManager().getTreatmentPlan().guid, 1, null);
        MidsPrefs.putDeferTitrationDate(context, MidsDateUtility.INSTANCE.getCurrentPhoneTime(context));
        GKPatientAdjustment latestResettingAdjustment = getMidsManager().getState().getLatestResettingAdjustment(context);
        if (latestResettingAdjustment != null) {
            MidsPrefs.putLastResettingAdjustmentDate(context, latestResettingAdjustment.getLocalDate());
        }
        getMidsManager().updateHomeScreen();
    }

    private static MidsManager getMidsManager() {
        return MidsManager.sharedInstance();
    }

    /**
     * The checkup alarm falls titrationPeriod days after the start, on a GMT calendar, at the FBG
     * reminder's hour minus 4 (floored at 0) and its minute. Example: start day D, period 7, FBG
     * at 08:30 → day D+7 at 04:30; FBG at 02:15 → 00:15.
     */
    private static Calendar getTitrationCheckupAlarmCalendar(GKReminder checkFbgCReminder, Date titrationPeriodStart, int titrationPeriod) {
        Calendar alarmCalendar = new GregorianCalendar();
        alarmCalendar.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date newAlarmDate = DateUtil.addDays(titrationPeriodStart, titrationPeriod);
        logger.e(MIDS, "New date for checkup alarm : " + newAlarmDate.getTime());
        alarmCalendar.setTime(newAlarmDate);
        logger.e(MIDS, "Hours reminder : " + checkFbgCReminder.getHours());
        alarmCalendar.set(Calendar.HOUR_OF_DAY, checkFbgCReminder.getHours() < 4 ? 0 : checkFbgCReminder.getHours() - 4);
        alarmCalendar.set(Calendar.MINUTE, checkFbgCReminder.getMinutes());
        return alarmCalendar;
    }

    /**
     * Same day as the checkup, but in the default zone and two hours before the inject-LAI
     * reminder, floored at 0. Example: 21:00 → 19:00; 01:45 → 00:45.
     */
    private static Calendar getTitrationCheckupNotificationAlarmCalendar(GKReminder injectLaiReminder, Date titrationPeriodStart, int titrationPeriod) {
        Calendar alarmCalendar = new GregorianCalendar();
        Date newAlarmDate = DateUtil.addDays(titrationPeriodStart, titrationPeriod);
        alarmCalendar.setTime(newAlarmDate);
        alarmCalendar.set(Calendar.HOUR_OF_DAY, injectLaiReminder.getHours() < 2 ? 0 : injectLaiReminder.getHours() - 2);
        alarmCalendar.set(Calendar.MINUTE, injectLaiReminder.getMinutes());
        return alarmCalendar;
    }

    public static void rescheduleCheckupIfInPast(Context context) {
        Date nextCheckupDate = MidsPrefs.getNextCheckupDate(context);
        if (nextCheckupDate != null) {
            Date now = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);
            // A past checkup earlier today is left alone; only a date on an earlier day triggers
            // rescheduling.
            if (nextCheckupDate.before(now) && !DateUtil.isSameDay(nextCheckupDate, now)) {
                logger.d(MIDS, "Rescheduling dose checkup because nextCheckupDate is in past");
                // Clearing checkup-started first keeps scheduleTitrationCheckupAlarm(false) from
                // stopping at its in-progress guard.
                MidsPrefs.putCheckupStarted(context, false);
                scheduleTitrationCheckupAlarm(context, false);
            }
        }
    }

    private static boolean rescheduleTitrationCheckupAlarm(Context context, String planId, int titrationPeriodDays, Date titrationPeriodStart) {
        GKReminder checkFbgCReminder = getMidsManager().getAdherenceCards().getReminders().getCheckFbgCReminder();
        GKReminder injectLaiReminder = getMidsManager().getAdherenceCards().getReminders().getInjectLaiReminder();

        // Without an FBG reminder, nothing is scheduled or stored and false is returned. A missing
        // inject-LAI reminder only drops the notification alarm.
        if (checkFbgCReminder == null) {
            logger.d(MIDS, "Deferring dose checkup scheduling, FBG reminder is null.");
            return false;
        }

        // A null start means the period starts now. Further down, the same null case shifts the
        // stored period start forward instead of replacing it.
        Date startDate = titrationPeriodStart;
        if (startDate == null) {
            startDate = MidsDateUtility.INSTANCE.getCurrentPhoneTime(context);
        }

        logger.e(MIDS, "Reschedule titration checkup alarm starting date : " + startDate.getTime());

        Calendar checkupAlarmCalendar = getTitrationCheckupAlarmCalendar(checkFbgCReminder, startDate, titrationPeriodDays);
        Calendar titrationAlarmCalendarUH = new GregorianCalendar();
        titrationAlarmCalendarUH.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The alarm is registered at the UTC conversion of the local checkup time, while the local
        // time is what gets saved as the next checkup date.
        Date UTCDate = MidsDateUtility.INSTANCE.convertLocalDateToUtc(checkupAlarmCalendar.getTime());

        titrationAlarmCalendarUH.setTime(UTCDate);

        logger.e(MIDS, "Titration alarm should trigger on : " + UTCDate.getTime());

        if (!MockUtil.isRunningTest()) {
            AlarmUtility.scheduleAlarm(context, titrationAlarmCalendarUH, planId, TitrationCheckupReceiver.class, null);
        }

        Date checkupAlarmDate = checkupAlarmCalendar.getTime();

        //save local date of next checkup
        MidsPrefs.putNextCheckupDate(context, checkupAlarmDate);
        logger.e(MIDS, "Next checkup local date : " + checkupAlarmDate.getTime());
        logger.d(MIDS, "Scheduled dose checkup for MIDS: " + planId + " on " + checkupAlarmCalendar.getTime().toString() + " (" + checkupAlarmCalendar.getTime().getTime() + ")");

        if (injectLaiReminder != null) {
            Calendar notificationAlarmCalendar = getTitrationCheckupNotificationAlarmCalendar(injectLaiReminder, startDate, titrationPeriodDays);

            if (!MockUtil.isRunningTest()) {
                AlarmUtility.scheduleAlarm(context, notificationAlarmCalendar, planId, TitrationCheckupNotificationReceiver.class, null);
            }

            logger.d(MIDS, "Schedule dose checkup notification to show on " + notificationAlarmCalendar.getTime().toString() + " (" + notificationAlarmCalendar.getTime().getTime() + ")");
        }

        // With no explicit start, the stored period start advances by titrationPeriodDays (a
        // deferral adds one day). Otherwise the given start is stored.
        if (titrationPeriodStart == null) {
            Date titrationPeriod = MidsPrefs.getTitrationPeriodStart(context);
            titrationPeriod = DateUtil.addDays(titrationPeriod, titrationPeriodDays);
            MidsPrefs.putTitrationPeriodStart(context, titrationPeriod);
            logger.e(MIDS, "Setting titration period start to : " + titrationPeriod.toString() + " (" + titrationPeriod.getTime() + ")");
        } else {
            MidsPrefs.putTitrationPeriodStart(context, titrationPeriodStart);
            logger.e(MIDS, "Setting titration period start to : " + titrationPeriodStart.toString() + " (" + titrationPeriodStart.getTime() + ")");
        }

        // The hypo flag is recomputed on every scheduling. When the hypo flow applies, the insulin
        // reminder is disabled as program-disabled. Otherwise it is re-enabled only if it is off
        // and the program turned it off, so a user's own choice stays.
        if (MidsHypoHyperManager.shouldEnableHypoFlow(context)) {
            logger.e(MIDS, "Setting hypo checkup enabled");
            MidsPrefs.putHypoCheckupStarted(context, true);
            MidsReminderManager.setInsulinReminderEnabled(context, false);
        } else {
            logger.e(MIDS, "Setting hypo checkup disabled");
            MidsPrefs.putHypoCheckupStarted(context, false);
            if (injectLaiReminder != null && !injectLaiReminder.enabled && MidsPrefs.getInsulinReminderDisabledByProgram(context)) {
                MidsReminderManager.setInsulinReminderEnabled(context, true);
            }
        }


        return true;
    }

    /**
     * Old alarms are cancelled first, keeping the stored date. With no active plan, the next date
     * is cleared and scheduling stops. A checkup in progress blocks scheduling unless reschedule
     * is true.
     */
    public static void scheduleTitrationCheckupAlarm(Context context, boolean reschedule) {

        logger.d(MIDS, "scheduleTitrationCheckup alarm, forceReset : " + reschedule);

        cancelTitrationCheckupAlarm(context, false);

        if (!getMidsManager().getState().hasActivePlan()) {
            logger.d(MIDS, "Deferring dose checkup scheduling, plan is inactive.");
            MidsPrefs.putNextCheckupDate(context, null);
            return;
        }

        if (MidsPrefs.getCheckupStarted(context) && !reschedule) {
            logger.d(MIDS, "Dose checkup in progress, deferring checkup alarm scheduling...");
            return;
        }

        GKTreatmentPlan treatmentPlan = getMidsManager().getTreatmentPlan();
        int titrationPeriod = treatmentPlan.titrationPeriod;

        Date referenceDate;

        MidsDateUtility midsDateUtility = MidsDateUtility.INSTANCE;
        Date nowLocal = midsDateUtility.getCurrentPhoneTime(context);

        // On a login scheduling or a non-forced call, the start comes from the latest resetting
        // adjustment, and the login flag is cleared so this happens once. A forced reschedule
        // outside login starts now.
        if (getMidsManager().getLoginScheduling() || !reschedule) {

            getMidsManager().setLoginScheduling(false);

            // If there's no latest resetting adjustment, the period starts now
            referenceDate = nowLocal;

            GKPatientAdjustment patientAdjustment = getMidsManager().getState().getLatestResettingAdjustment(context);
            if (patientAdjustment != null) {
                // diff is used only in the log line below.
                int diff = 0;
                if (!DateUtil.isSameDay(patientAdjustment.getLocalDate(), nowLocal)) {
                    diff = midsDateUtility.getDifferenceInMidsDays(patientAdjustment.getLocalDate(), nowLocal);
                }
                logger.d(MIDS, "Checking latest patient adjustment (" + patientAdjustment.patientAction.toString() + ") with timestamp local time : " + patientAdjustment.getLocalDate() + ", it was " + diff + " days ago");

                int daysSinceResettingAdjustment = midsDateUtility.getDifferenceInMidsDays(patientAdjustment.getLocalDate(), nowLocal);

                logger.d("Days since resetting adjustment : " + daysSinceResettingAdjustment);

                // If more MIDS days than one period have passed, the start becomes GMT midnight
                // today minus the period, which puts the checkup on today. Example: period 7,
                // adjustment 10 days ago → checkup today. At 3 days ago the adjustment date is
                // kept, so the checkup falls 4 days from now.
                if (daysSinceResettingAdjustment > titrationPeriod) {
                    referenceDate = DateUtil.getMidnightGmt(nowLocal);
                    referenceDate = DateUtil.addDays(referenceDate, - titrationPeriod);
                    logger.e(MIDS, "Period has elapsed");
                } else {
                    referenceDate = patientAdjustment.getLocalDate();
                }

                logger.d(MIDS, "Computed period start to be on:  (" + referenceDate.getTime() + ")" + referenceDate.toString());
            }
        } else {
            referenceDate = nowLocal;
        }

        // The home screen is refreshed only when the alarms were actually scheduled.
        if (rescheduleTitrationCheckupAlarm(context, treatmentPlan.guid, titrationPeriod, referenceDate)) {
            getMidsManager().updateHomeScreen();
        }
    }
}
