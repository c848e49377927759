/*
 * Fills the onboarding next-steps page with one sentence telling how many units of which insulin
 * to take, and at what time. The dose comes from MidsManager for the current plan, the time from
 * the inject-LAI reminder formatted with the context, and the type from the plan. All three pieces
 * are then bolded by their text.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.i18n.LocalizedExtensionsKt;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.model.MidsReminders;
import com.garvelin.util.StringUtility;

public class OnboardingNextStepsFragment extends GarvelinBaseFragment {
  GarvelinTextView mNextStepsText;

  private void initText() {
    GKTreatmentPlan plan = MidsManager.sharedInstance().getTreatmentPlan();
    MidsReminders reminders = MidsManager.sharedInstance().getAdherenceCards().getReminders();
    int units = MidsManager.sharedInstance().getCurrentDose(plan);
    String time = LocalizedExtensionsKt.getFormattedTimeString(reminders.getInjectLaiReminder(), getContext());
    // Joins the dose with the localized unit word, so 12 gives "12 " plus the units text. The same
    // string goes to both the format and the bolding, so the two match.
    String unitsString = units + " " + getString(R.string.units);
    String typeString = plan.insulinType.toCapitalizedString();

    String text = getString(R.string.take_units_of_insulin_at, unitsString, typeString, time);
    mNextStepsText.setText(StringUtility.makeSectionOfTextBold(text, time, unitsString, typeString));
  }

  private void initViews(View view) {
    mNextStepsText = view.findViewById(R.id.next_steps_text);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mids_onboarding_next_steps, container, false);
    initViews(view);
    initText();

    return view;
  }
}
