/*
 * Static get/put pairs over AppPreferences, one pair per key, store the program's flags, dates,
 * strings, starting dose and set of triggered alarms. Dates are kept as longs through
 * SharedPreferencesUtility converters: the NonNull variant for most keys and the Nullable variant
 * for the last and next checkup dates. Each reader passes its own default for an absent key. clear
 * removes the outer class's keys from the secure preferences in one commit, clearAll also removes
 * the Test keys. Key strings are repeated literals, so a new key needs matching entries in its
 * getter, its setter and the right clear method.
 */
package com.garvelin.mids.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvelin.localpersistence.SharedPreferencesUtility;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import app.preferences.AppPreferences;

public class MidsPrefs {
    /**
     * Only static members are used, so the class is never instantiated.
     */
    private MidsPrefs() {
    }

    /**
     * Adds one value to the stored alarm set rather than replacing the whole set.
     */
    public static void addToTriggeredAlarms(Context context, String value) {
        AppPreferences.addToStringSet(context, "triggeredAlarms", value);
    }

    /**
     * Batches every removal in one editor so they are written together. The list also covers
     * shouldCheckMidsHypoOnStart, which has no accessor in this class.
     */
    public static void clear(Context context) {
        SharedPreferences.Editor editor = AppPreferences.getSecurePreferences(context).edit();
        editor.remove("shouldShowFbgDefinition");
        editor.remove("waitingForReminders");
        editor.remove("firstTimeStarted");
        editor.remove("titrationPeriodStart");
        editor.remove("nextCheckupDate");
        editor.remove("lastCheckupDate");
        editor.remove("lastPlanGuid");
        editor.remove("lastStartingDose");
        editor.remove("lastInsulinType");
        editor.remove("shownRevisedDialog");
        editor.remove("shownSuspendedDialog");
        editor.remove("checkupStarted");
        editor.remove("hypoCheckupStarted");
        editor.remove("shouldCheckMidsHypoOnStart");
        editor.remove("insulinReminderDisabledByProgram");
        editor.remove("triggeredAlarms");
        editor.remove("userSentFeedback");
        editor.remove("shareFeedbackShown");
        editor.remove("lastResettingAdjustmentDate");
        editor.remove("deferTitrationDate");
        editor.remove("lastDoseAdjustmentEventLogDate");
        // commit writes before returning, unlike apply, so a read right after clear sees the keys
        // gone; its boolean result is not checked.
        editor.commit();
    }

    public static void clearAll(Context context) {
        // Order does not matter here, since the two methods remove disjoint sets of keys.
        clear(context);
        Test.clear(context);
    }

    public static boolean getCheckupStarted(Context context) {
        return AppPreferences.getBooleanPreference(context, "checkupStarted", false);
    }

    public static Date getDeferTitrationDate(Context context) {
        // An absent key hands 0 to the NonNull converter, so the returned Date depends on how that
        // converter treats 0.
        return new SharedPreferencesUtility.NonNullDateLong().get(AppPreferences.getLongPreference(context, "deferTitrationDate", 0));
    }

    public static boolean getFirstTimeStarted(Context context) {
        // Defaults to true, so a fresh install or a store emptied by clear reads as a first start
        // until false is written.
        return AppPreferences.getBooleanPreference(context, "firstTimeStarted", true);
    }

    public static boolean getHypoCheckupStarted(Context context) {
        return AppPreferences.getBooleanPreference(context, "hypoCheckupStarted", false);
    }

    public static boolean getInsulinReminderDisabledByProgram(Context context) {
        return AppPreferences.getBooleanPreference(context, "insulinReminderDisabledByProgram", false);
    }

    public static Date getLastCheckupDate(Context context) {
        // The checkup dates use the Nullable converter, unlike the other dates, so their getters
        // and setters must keep that variant in step.
        return new SharedPreferencesUtility.NullableDateLong().get(AppPreferences.getLongPreference(context, "lastCheckupDate", 0));
    }

    public static Date getLastDoseAdjustmentEventLogDate(Context context) {
        return new SharedPreferencesUtility.NonNullDateLong().get(AppPreferences.getLongPreference(context, "lastDoseAdjustmentEventLogDate", 0));
    }

    public static String getLastInsulinType(Context context) {
        // Null when nothing has been stored, as for lastPlanGuid and userSentFeedback below.
        return AppPreferences.getStringPreference(context, "lastInsulinType", null);
    }

    public static String getLastPlanGuid(Context context) {
        return AppPreferences.getStringPreference(context, "lastPlanGuid", null);
    }

    public static Date getLastResettingAdjustmentDate(Context context) {
        return new SharedPreferencesUtility.NonNullDateLong().get(AppPreferences.getLongPreference(context, "lastResettingAdjustmentDate", 0));
    }

    public static int getLastStartingDose(Context context) {
        // An absent starting dose reads as 0.
        return AppPreferences.getIntPreference(context, "lastStartingDose", 0);
    }

    public static Date getNextCheckupDate(Context context) {
        return new SharedPreferencesUtility.NullableDateLong().get(AppPreferences.getLongPreference(context, "nextCheckupDate", 0));
    }

    public static boolean getShareFeedbackShown(Context context) {
        return AppPreferences.getBooleanPreference(context, "shareFeedbackShown", false);
    }

    public static boolean getShouldShowFbgDefinition(Context context) {
        // Like firstTimeStarted, this defaults to true when the key is absent.
        return AppPreferences.getBooleanPreference(context, "shouldShowFbgDefinition", true);
    }

    public static boolean getShownRevisedDialog(Context context) {
        return AppPreferences.getBooleanPreference(context, "shownRevisedDialog", false);
    }

    public static boolean getShownSuspendedDialog(Context context) {
        return AppPreferences.getBooleanPreference(context, "shownSuspendedDialog", false);
    }

    public static Date getTitrationPeriodStart(Context context) {
        return new SharedPreferencesUtility.NonNullDateLong().get(AppPreferences.getLongPreference(context, "titrationPeriodStart", 0));
    }

    public static Set<String> getTriggeredAlarms(Context context) {
        // An absent key gives a new empty set, so callers can iterate without a null check.
        return AppPreferences.getStringSetPreference(context, "triggeredAlarms", new HashSet<>());
    }

    public static String getUserSentFeedback(Context context) {
        return AppPreferences.getStringPreference(context, "userSentFeedback", null);
    }

    public static boolean getWaitingForReminders(Context context) {
        return AppPreferences.getBooleanPreference(context, "waitingForReminders", false);
    }

    public static void putCheckupStarted(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "checkupStarted", value);
    }

    public static void putDeferTitrationDate(Context context, Date value) {
        // Writes through the same NonNull converter the getter uses, so a stored date reads back
        // through the matching conversion.
        AppPreferences.setLongPreference(context, "deferTitrationDate", new SharedPreferencesUtility.NonNullDateLong().put(value));
    }

    public static void putFirstTimeStarted(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "firstTimeStarted", value);
    }

    public static void putHypoCheckupStarted(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "hypoCheckupStarted", value);
    }

    public static void putInsulinReminderDisabledByProgram(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "insulinReminderDisabledByProgram", value);
    }

    public static void putLastCheckupDate(Context context, Date value) {
        // Nullable converter, matching getLastCheckupDate.
        AppPreferences.setLongPreference(context, "lastCheckupDate", new SharedPreferencesUtility.NullableDateLong().put(value));
    }

    public static void putLastDoseAdjustmentEventLogDate(Context context, Date value) {
        AppPreferences.setLongPreference(context, "lastDoseAdjustmentEventLogDate", new SharedPreferencesUtility.NonNullDateLong().put(value));
    }

    public static void putLastInsulinType(Context context, String value) {
        AppPreferences.setStringPreference(context, "lastInsulinType", value);
    }

    public static void putLastPlanGuid(Context context, String value) {
        AppPreferences.setStringPreference(context, "lastPlanGuid", value);
    }

    public static void putLastResettingAdjustmentDate(Context context, Date value) {
        AppPreferences.setLongPreference(context, "lastResettingAdjustmentDate", new SharedPreferencesUtility.NonNullDateLong().put(value));
    }

    public static void putLastStartingDose(Context context, int value) {
        AppPreferences.setIntPreference(context, "lastStartingDose", value);
    }

    public static void putNextCheckupDate(Context context, Date value) {
        // Nullable converter, matching getNextCheckupDate.
        AppPreferences.setLongPreference(context, "nextCheckupDate", new SharedPreferencesUtility.NullableDateLong().put(value));
    }

    public static void putShareFeedbackShown(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "shareFeedbackShown", value);
    }

    public static void putShouldShowFbgDefinition(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "shouldShowFbgDefinition", value);
    }

    public static void putShownRevisedDialog(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "shownRevisedDialog", value);
    }

    public static void putShownSuspendedDialog(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "shownSuspendedDialog", value);
    }

    public static void putTitrationPeriodStart(Context context, Date value) {
        AppPreferences.setLongPreference(context, "titrationPeriodStart", new SharedPreferencesUtility.NonNullDateLong().put(value));
    }

    public static void putTriggeredAlarms(Context context, Set<String> value) {
        // Replaces the whole stored set, unlike addToTriggeredAlarms and
        // removeFromTriggeredAlarms, which change one value.
        AppPreferences.setStringSetPreference(context, "triggeredAlarms", value);
    }

    public static void putWaitingForReminders(Context context, boolean value) {
        AppPreferences.setBooleanPreference(context, "waitingForReminders", value);
    }

    public static void removeFromTriggeredAlarms(Context context, String value) {
        // Removes one value from the stored alarm set and leaves the others in place.
        AppPreferences.removeFromStringSet(context, "triggeredAlarms", value);
    }

    /**
     * Stores the feedback value under the key read by getUserSentFeedback and removed by clear.
     */
    public static void setUserSentFeedback(Context context, String value) {
        AppPreferences.setStringPreference(context, "userSentFeedback", value);
    }

    /**
     * Keys used only while running tests: a substitute current time and a flag to hide reminders.
     * The outer clear leaves them in place, so they are removed only by Test.clear or clearAll.
     */
    public static class Test {

        /****************************************************** Common *******************************************************/

        public static void clear(Context context) {
            // Same single-commit removal as the outer clear, limited to the two test keys.
            SharedPreferences.Editor editor = AppPreferences.getSecurePreferences(context).edit();
            editor.remove("currentTime");
            editor.remove("hideReminderWhenRunningTest");
            editor.commit();
        }

        /****************************************************** Gets *******************************************************/

        public static Date getCurrentTime(Context context) {
            // Absent key gives 0 to the NonNull converter, as for the outer date getters.
            return new SharedPreferencesUtility.NonNullDateLong().get(AppPreferences.getLongPreference(context, "currentTime", 0));
        }

        public static boolean getHideReminderWhenRunningTest(Context context) {
            // Defaults to false, so reminders are not hidden unless a test sets the flag.
            return AppPreferences.getBooleanPreference(context, "hideReminderWhenRunningTest", false);
        }

        /****************************************************** Puts *******************************************************/

        public static void putCurrentTime(Context context, Date value) {
            // Uses the same converter as getCurrentTime so the stored time reads back
            // consistently.
            AppPreferences.setLongPreference(context, "currentTime", new SharedPreferencesUtility.NonNullDateLong().put(value));
        }

        public static void putHideReminderWhenRunningTest(Context context, boolean value) {
            // Written as a plain boolean and removed by Test.clear.
            AppPreferences.setBooleanPreference(context, "hideReminderWhenRunningTest", value);
        }
    }
}
