/*
 * Builds the three steps of an onboarding daily-routine page, naming the part of the day at which
 * each of two reminders is set. initText reads the inject-LAI and check-FBG reminders from
 * MidsManager's adherence cards. It turns each time, held in minutes from midnight, into a
 * lowercase part-of-day word and formats the words into the first two steps, with one word bolded
 * in each. The third step is formatted with a fixed string only.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.model.MidsReminders;
import com.garvelin.util.StringUtility;

public class OnboardingDailyRoutineFragment extends GarvelinBaseFragment {
  /**
   * Times are minutes from midnight, so each bound is hours times 60: 240 is 4 × 60 and 1260 is 21
   * × 60.
   */
  private final static int MIDNIGHT = 0; //00:00

  private final static int FOUR_AM = 240; //04:00
  private final static int NOON = 720; //12:00
  private final static int SIX_PM = 1080; //18:00
  private final static int NINE_PM = 1260; //21:00
  private final static int ELEVEN_FIFTY_NINE_PM = 1439;

  private GarvelinTextView mTitle;
  private GarvelinTextView mStep1;
  private GarvelinTextView mStep2;
  private GarvelinTextView mStep3;

  /**
   * Ranges are checked in order, with night as the fallback. 240 is still late night while 241 is
   * morning, 720 is noon, and 1080 starts evening. Any value from 1260 on, or any negative value,
   * gives night.
   */
  private String getPartOfDay(int minFromMidnight) {
    int partOfDayStringRes = R.string.night;

    if (minFromMidnight == MIDNIGHT) {
      partOfDayStringRes = R.string.midnight;
    } else if (minFromMidnight > MIDNIGHT && minFromMidnight <= FOUR_AM) {
      partOfDayStringRes = R.string.late_night;
    } else if (minFromMidnight > FOUR_AM && minFromMidnight < NOON) {
      partOfDayStringRes = R.string.morning;
    } else if (minFromMidnight == NOON) {
      partOfDayStringRes = R.string.noon;
    } else if (minFromMidnight > NOON && minFromMidnight < SIX_PM) {
      partOfDayStringRes = R.string.afternoon;
    } else if (minFromMidnight >= SIX_PM && minFromMidnight < NINE_PM) {
      partOfDayStringRes = R.string.evening;
    }
    // Lowercased so the word can sit inside a sentence.
    return getString(partOfDayStringRes).toLowerCase();
  }

  private String getPartOfDayForFbgReminder() {
    MidsReminders reminders = MidsManager.sharedInstance().getAdherenceCards().getReminders();
    if (reminders.getCheckFbgCReminder() != null) {
      return getPartOfDay(reminders.getCheckFbgCReminder().minutesFromMidnight);
    }
    // With no reminder set, an empty string is formatted into the step text in place of a part of
    // day.
    return "";
  }

  private String getPartOfDayForLaiReminder() {
    MidsReminders reminders = MidsManager.sharedInstance().getAdherenceCards().getReminders();
    if (reminders.getInjectLaiReminder() != null) {
      return getPartOfDay(reminders.getInjectLaiReminder().minutesFromMidnight);
    }
    return "";
  }

  private void initText() {
    String dayOrNight = getPartOfDayForFbgReminder();
    String nextMeal = getPartOfDayForLaiReminder();

    // The first step takes the inject-LAI reminder's part of day, held in nextMeal, and bolds the
    // insulin word. The second takes the check-FBG one, held in dayOrNight, and bolds the fasting
    // word.
    mStep1.setText(StringUtility.makeSectionOfTextBold(String.format(getString(R.string.mids_daily_routine_1), nextMeal), getString(R.string.insulin)));
    mStep2.setText(StringUtility.makeSectionOfTextBold(String.format(getString(R.string.mids_daily_routine_2), dayOrNight), getString(R.string.fasting)));
    mStep3.setText(String.format(getString(R.string.mids_daily_routine_3), getString(R.string.garvelin)));
  }

  private void initViews(View view) {
    mTitle = view.findViewById(R.id.dailyRoutineTitle);
    mStep1 = view.findViewById(R.id.routine_step_1);
    mStep2 = view.findViewById(R.id.routine_step_2);
    mStep3 = view.findViewById(R.id.routine_step_3);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mids_daily_routine, container, false);
    initViews(view);
    initText();

    return view;
  }
}
