/*
 * Shows the daily routine for the dose checkup: a title, an injection step and a fasting-glucose
 * step, plus an OK button that reports to the listener. onCreateView reads the dose and defer flag
 * from the arguments, finds the views, and then setData fills them. The text comes from the
 * treatment plan and the reminders held by the MidsManager shared instance.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.model.MidsReminders;
import com.garvelin.util.StringUtility;

/**
 * Displays the daily routine steps of the DoseCheckUP flow
 */

public class DailyRoutineFragment extends GarvelinBaseFragment {

    public interface NextStepsListener {
        void onOkClicked();
    }

    public static final String TAG = "dailyRoutineFragment";

    /**
     * Set only by the three-argument constructor, so it is missing in a fragment built with the
     * empty constructor.
     */
    private NextStepsListener mListener;
    private boolean mDeferCase;
    private GarvelinTextView mTitle;
    private GarvelinTextView mFirstStep;
    private GarvelinTextView mSecondStep;
    private GarvelinButton mDoneButton;
    private int mCurrentDose;

    public DailyRoutineFragment() {
    }

    /**
     * The dose and defer flag are kept in the arguments, so a fragment the fragment manager
     * recreates still has them; the listener is kept in a field only.
     */
    public DailyRoutineFragment(int currentDose, boolean deferCase, NextStepsListener listener) {
        Bundle arguments = new Bundle();
        arguments.putInt("currentDose", currentDose);
        arguments.putBoolean("deferCase", deferCase);
        setArguments(arguments);
        mListener = listener;
    }

    public static DailyRoutineFragment create(int currentDose, boolean deferCase, NextStepsListener listener) {
        return new DailyRoutineFragment(currentDose, deferCase, listener);
    }

    /**
     * Writes into the views, so it must run after findViewById; it also needs the treatment plan
     * and adherence-card reminders already loaded in MidsManager.
     */
    private void setData() {
        GKTreatmentPlan treatmentPlan = MidsManager.sharedInstance().getTreatmentPlan();
        MidsReminders reminders = MidsManager.sharedInstance()
                .getAdherenceCards().getReminders();

        String fastingText = getString(R.string.fasting);
        // In the defer case the title counts a single card; otherwise it counts the titration
        // period. For example, a period of 3 passes 3 both to choose the plural form and as the
        // format argument.
        int numCards = mDeferCase ? 1 : treatmentPlan.titrationPeriod;
        String header = getResources().getQuantityString(R.plurals.mids_your_routine_title_checkup, numCards, numCards);
        mTitle.setText(header);

        // The inject reminder is formatted as a localized time string, and that exact text is then
        // bolded inside the sentence.
        String injectionTime = LocalizedExtensionsKt.getFormattedTimeString(reminders.getInjectLaiReminder(), getContext());
        String insulinType = treatmentPlan.insulinType.toCapitalizedString();
        String dose = getString(R.string.mids_dose_with_units_string,
                Integer.toString(mCurrentDose));
        String description = getString(com.garvelin.mids.R.string.mids_daily_routine_checkup_1,
                injectionTime, dose, insulinType);
        // The time, dose and insulin type are bolded by matching their text, so each must appear
        // verbatim in the formatted description.
        mFirstStep.setText(StringUtility.makeSectionOfTextBold(description,
                injectionTime, dose, insulinType));

        String fbgTime = LocalizedExtensionsKt.getFormattedTimeString(reminders.getCheckFbgCReminder(), getContext());
        description = getString(com.garvelin.mids.R.string.mids_daily_routine_checkup_2,
                fbgTime);
        // The fasting word is not a format argument here, so it is bolded only where the checkup_2
        // string already contains it.
        mSecondStep.setText(StringUtility.makeSectionOfTextBold(description,
                fbgTime, fastingText));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getInt returns 0 if "currentDose" is absent, and that 0 would then be shown as the dose.
        mCurrentDose = getArguments().getInt("currentDose");
        mDeferCase = getArguments().getBoolean("deferCase");
        View view = inflater.inflate(R.layout.fragment_mids_daily_routine_checkup, container, false);

        mTitle = view.findViewById(R.id.dailyRoutineTitle);
        mFirstStep = view.findViewById(R.id.routine_step_1);
        mSecondStep = view.findViewById(R.id.routine_step_2);
        mDoneButton = view.findViewById(R.id.ok_button);

        mDoneButton.setOnClickListener(v -> {
            mListener.onOkClicked();
        });
        // Runs after all four views are found, because setData writes to them.
        setData();
        return view;
    }

}
