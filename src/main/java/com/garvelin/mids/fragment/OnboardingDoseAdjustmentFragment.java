/*
 * Fills the onboarding dose-adjustment page with a sentence giving the treatment plan's titration
 * period, bolding the period and a check phrase.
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
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.StringUtility;

public class OnboardingDoseAdjustmentFragment extends GarvelinBaseFragment {
  GarvelinTextView mDosingText;

  private void initText() {
    GKTreatmentPlan plan = MidsManager.sharedInstance().getTreatmentPlan();
    int titrationPeriod = plan.titrationPeriod;
    // The singular is used only for a period of 1 or less: 1 gives day and 3 gives days.
    String days = getString(titrationPeriod > 1 ? R.string.days : R.string.day);

    String replacement = getString(R.string.dose_adjustment_reminder_html, titrationPeriod, days);
    // Built from the same count and word passed to the format, so 3 and days give "3 days". This
    // text is bolded together with the check phrase.
    String toBold = titrationPeriod + " " + days;

    mDosingText.setText(StringUtility.makeSectionOfTextBold(replacement, toBold, getString(R.string.dose_adjustment_check)));
  }

  private void initViews(View view) {
    mDosingText = view.findViewById(R.id.dosing_text);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mids_onboarding_dose_adjustment, container, false);
    initViews(view);
    initText();
    return view;
  }
}
