/*
 * Shows the onboarding welcome text with the clinician's name and the number of days from the
 * latest prescribed adjustment to the plan's end date.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.util.MidsDateUtility;

public class OnboardingWelcomeFragment extends GarvelinBaseFragment {
  GarvelinTextView mDescriptionText;

  private void initDescription() {
    FragmentActivity context = getActivity();
    GKTreatmentPlan plan = MidsManager.sharedInstance().getTreatmentPlan();
    GKPatientAdjustment patientAdjustment = null;
    // The text is set only when the fragment is attached to an activity and both the latest
    // prescribed adjustment and the plan exist. Otherwise the description keeps what the layout
    // gives it.
    if (context != null) {
      patientAdjustment = MidsManager.sharedInstance().getState().getLatestPrescribedAdjustment(context);
      if (patientAdjustment != null && plan != null) {
        // The day count is turned into a string to fill the format's second argument.
        // MidsDateUtility decides how the days between the two dates are counted.
        String daysDifference = String.valueOf(MidsDateUtility.INSTANCE.getDifferenceInMidsDays(patientAdjustment.getLocalDate(), plan.endDate));
        String description = String.format(getString(R.string.mids_description_html), plan.clinicianName, daysDifference);

        // Html.fromHtml renders the markup in the formatted resource string as styled text.
        mDescriptionText.setText(Html.fromHtml(description));
      }
    }
  }

  private void initViews(View view) {
    mDescriptionText = view.findViewById(R.id.description_text);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_mids_onboarding_welcome, container, false);
    initViews(view);
    initDescription();

    return view;
  }
}
