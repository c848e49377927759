/*
 * Collects fixed numbers and string keys shared by the mids code: reminder hour counts, a hypo
 * lookback length, key names, six numeric scenario codes and two marker strings. Every member is a
 * public static final field, and the class cannot be instantiated, so values are read directly by
 * name.
 */
package com.garvelin.mids.core;

public class MidsConstants {

    public static final int CHECKUP_HOURS_BEFORE_FBG_REMINDER = 4;
    public static final int NOTIFICATION_HOURS_BEFORE_INSULIN_REMINDER = 2;
    /**
     * MidsHypoHyperManager subtracts this many days from the current phone time, then truncates
     * the result to GMT midnight. This gives the earliest allowed start of the hypo lookback while
     * the rolling window is active.
     */
    public static final int HYPO_LOOKBACK_DAYS = 7;

    /**
     * Changing one of these values changes the literal key text, while renaming the field alone
     * leaves the text as it is.
     */
    public static final String MIDS = "mids";
    public static final String ALERT_TYPE = "alertType";

    public static final String MAX = "max";
    public static final String MIN = "min";
    public static final String HIGH = "high";
    public static final String LOW = "low";
    public static final String AVERAGE = "average";
    public static final String ADJUSTMENT = "adjustment";
    public static final String INSULIN_TYPE = "insulinType";
    public static final String LOW_BG = "lowBg";
    public static final String ZERO_DOSE_RECOMMENDATION = "zeroDoseRecommendation";
    public static final String IS_EVEN_DOSED_INSULIN = "isEvenDosedInsulin";
    public static final String TEXT_ONLY = "text";

    public static final String DIFFERENT_DOSE = "different_dose";
    public static final String DAYS = "days";
    public static final String DOSE = "dose";
    public static final String CLINICIAN = "clinician";
    public static final String HYPO_SUSPENSION = "hypoSuspension";
    public static final String LAI = "lai";
    public static final String MAX_DOSE_REACHED = "maxDoseReached";
    public static final String MAX_DOSE_EXCEEDED = "maxDoseExceeded";
    public static final String FASTING = "fasting";
    public static final String CALLED_AFTER_SYNC = "calledAfterSync";
    public static final String CONTACT_YOUR_PROVIDER = "contactYourProvider";
    public static final String SUSPENDED = "suspended";
    public static final String REVISED = "revised";

    /**
     * Scenario codes run from 1 to 6 with no gaps or repeats, and any comparison against them
     * depends on each value staying distinct.
     */
    public static final int SCENARIO_UNSAFE_LESS_THAN_HALF = 1;
    public static final int SCENARIO_UNSAFE_ALL = 2;
    public static final int SCENARIO_UNSAFE_MORE_THAN_HALF = 3;
    public static final int SCENARIO_SAFE_DOSE_ALL_TIME_NOT_CURRENT = 4;
    public static final int SCENARIO_INCONSISTENT_BUT_SAFE = 5;
    public static final int SCENARIO_SAFE_DOSE_ALL_TIME = 6;

    public static final String SCENARIO = "scenario";
    public static final String DOSE_LIST = "doseList";
    public static final String VALUE = "value";

    public static final String REVISED_ADJUSTMENT = "revisedAdjustment";
    public static final String FBG_LIST = "fbgList";
    public static final String FBG_ORDER_LIST = "orderList";

    public static final String NEW_DOSE = "newDose";
    public static final String CURRENT_DOSE = "currentDose";
    public static final String TITRATION_PERIOD = "titrationPeriod";
    public static final String READING_COUNT = "readingCount";

    public static final String PARAMS = "params";

    /**
     * The surrounding double colons are part of each value, not separators added elsewhere.
     */
    public static final String MIDS_HIDDEN_REMINDER_PENDING = "::midsHiddenReminderPending::";
    public static final String MIDS_HIDDEN_REMINDER_SHOW = "::midsHiddenReminderShow::";

    /**
     * The private constructor keeps this class a pure holder of constants.
     */
    private MidsConstants() {}

}
