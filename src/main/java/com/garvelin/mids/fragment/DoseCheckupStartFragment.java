/*
 * Shows the opening page of the dose checkup flow. It explains who the clinician is, how many days
 * the titration lasts and which insulin is used. onCreateView finds the views, wires the continue
 * button to the listener and builds the text from the MidsManager treatment plan. On every resume
 * it asks the host flow activity to show the first-page home indicator.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.StringUtility;

/**
 * Displays the first screen of the DoseCheckUP flow
 */

public class DoseCheckupStartFragment extends GarvelinBaseFragment {

    public interface DoseCheckupStartListener {
        void onDoseCheckupStart();
    }

    public static final String TAG = "doseCheckupStartFragment";

    public DoseCheckupStartFragment() {
    }

    /**
     * The listener is kept in a field only and not in the arguments, so a fragment the fragment
     * manager recreates has none.
     */
    public DoseCheckupStartFragment(DoseCheckupStartListener listener) {
        mListener = listener;
    }

    public static DoseCheckupStartFragment create(DoseCheckupStartListener listener) {
        return new DoseCheckupStartFragment(listener);
    }

    private GarvelinTextView contentText;
    private GarvelinButton continueButton;
    private DoseCheckupStartListener mListener;

    private void initListeners() {
        continueButton.setOnClickListener(v -> mListener.onDoseCheckupStart());
    }

    private void initText() {
        GKTreatmentPlan treatmentPlan = MidsManager.sharedInstance().getTreatmentPlan();
        int numberOfDays = treatmentPlan.titrationPeriod;
        String clinician = treatmentPlan.clinicianName;
        // The titration period chooses the plural form and is also the number shown; for example,
        // 7 gives the text for seven days.
        String days = getResources().getQuantityString(R.plurals.number_of_days, numberOfDays, numberOfDays);
        String insulinType = treatmentPlan.insulinType.toCapitalizedString();
        // The format arguments must appear in the order clinician, days, insulin type; only the
        // days and insulin type are bolded.
        String contentString = String.format(getString(R.string.mids_checkup_dose_content), clinician, days, insulinType);
        contentText.setText(StringUtility.makeSectionOfTextBold(contentString, days, insulinType));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mids_dose_checkup_start, container, false);
        contentText = view.findViewById(R.id.content_text);
        continueButton = view.findViewById(R.id.continue_button);
        // Both helpers use the views found above, so they must run after findViewById.
        initListeners();
        initText();
        return view;
    }

    /**
     * Casts the host, so this fragment only works inside DoseCheckupFlowActivity; the indicator is
     * reset each time the page comes back to the front.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DoseCheckupFlowActivity)getActivity()).setHomeIndicatorForFirstPage();
    }
}
