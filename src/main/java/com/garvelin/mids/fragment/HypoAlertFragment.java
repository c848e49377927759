/*
 * Warns of a low blood glucose reading before the dose checkup continues. It shows the hypo
 * threshold and the lowest reading, both in the user's meter units, together with the reading's
 * time. The reading comes from the arguments, and the unit preference is loaded in onCreateView
 * before initText uses it. An analytics event carrying the MIDS start timestamp from the host
 * intent is logged once the activity is created. The button forwards to the listener to start the
 * checkup.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.preferences.AppPreferences;

import com.garvelin.data.gkmodels.GKPreferences;
import com.garvelin.data.gkmodels.GKReading;
import com.garvelin.data.models.BloodGlucoseUnits;
import com.garvelin.data.util.ExtensionsKt;
import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.utilities.ReadingDisplayUtil;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.ConversionUtil;

/**
 * Displays the hypo screen indicating a low BG reading
 */

public class HypoAlertFragment extends GarvelinBaseFragment {

    public interface HypoAlertListener {
        void onDoseCheckupStart();
    }

    public static final String TAG = "hypoAlertFragment";

    private GarvelinTextView mContentHeader;
    private GarvelinTextView mReadingValue;
    private GarvelinTextView mReadingTimestamp;
    private GarvelinButton mGetStartedButton;
    private GKReading mLowestReading;
    private GKPreferences mGKPrefs;
    /**
     * Set only by the two-argument constructor and kept in a field only.
     */
    private HypoAlertListener mListener;

    public HypoAlertFragment() {
    }

    /**
     * The reading is kept in the arguments, so a fragment the fragment manager recreates still has
     * it; the listener is kept in a field only.
     */
    public HypoAlertFragment(GKReading reading, HypoAlertListener listener) {
        Bundle arguments = new Bundle();
        arguments.putParcelable("reading", reading);
        setArguments(arguments);
        mListener = listener;
    }

    public static HypoAlertFragment create(GKReading reading, HypoAlertListener listener) {
        return new HypoAlertFragment(reading, listener);
    }

    /**
     * Uses mmol/L when meterUnits equals the MMOL value and mg/dL for any other value, then
     * appends the matching unit label after one space.
     */
    private String getDisplayString(int bgReadingValue) {
        return String.format("%s %s", ReadingDisplayUtil.displayString(getContext(),
                bgReadingValue, mGKPrefs.meterUnits == BloodGlucoseUnits.MMOL.getValue() ?
                        BloodGlucoseUnits.MMOL : BloodGlucoseUnits.MGDL, true), getUnitsString());
    }

    /**
     * Uses the same unit test as getDisplayString, so the label always matches the units the value
     * was formatted in.
     */
    private String getUnitsString() {
        return getString(mGKPrefs.meterUnits == BloodGlucoseUnits.MMOL.getValue() ?
                R.string.mmol : R.string.mg_dl);
    }

    private void initListeners() {
        mGetStartedButton.setOnClickListener(v -> mListener.onDoseCheckupStart());
    }

    /**
     * Needs mGKPrefs and mLowestReading set first, so it runs at the end of onCreateView.
     */
    private void initText() {
        GKTreatmentPlan treatmentPlan = MidsManager.sharedInstance().getTreatmentPlan();

        // Formats the threshold in the user's units the same way as the reading value, so any
        // fraction in the converted value is kept.
        String hypoThresholdString = ReadingDisplayUtil.displayString(getContext(),
                treatmentPlan.safetyInstructions.hypoThreshold,
                mGKPrefs.meterUnits == BloodGlucoseUnits.MMOL.getValue() ?
                        BloodGlucoseUnits.MMOL : BloodGlucoseUnits.MGDL, true);
        // The threshold and the unit label fill the hypo info string in that order.
        String text = getString(R.string.mids_hypo_info, hypoThresholdString, getUnitsString());
        mContentHeader.setText(text);

        String readingValue = getDisplayString(mLowestReading.getBgValue());
        mReadingValue.setText(readingValue);

        // The time comes from the reading itself, not from the moment this page is shown.
        String date = LocalizedDateUtil.formatDateForMidsHypoScreen(mLowestReading.getTimestamp());
        mReadingTimestamp.setText(date);
    }

    /**
     * Reads the start timestamp from the host intent extra; getStringExtra gives null when the
     * extra was not set, and that null is logged as the value.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        EventLogging.logEvent(
                EventLoggingConstants.AnalyticsEvent.MIDS_HYPO_INSULIN_REDUCTION_NOTIFICATION,
                EventLoggingConstants.EventProperty.MIDS_START_TIMESTAMP,
                getActivity().getIntent().getStringExtra("mids_start_timestamp")
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLowestReading = getArguments().getParcelable("reading");
        View view = inflater.inflate(R.layout.fragment_mids_hypo_alert, container, false);
        mContentHeader = view.findViewById(R.id.content_header);
        mReadingValue = view.findViewById(R.id.reading_value);
        mReadingTimestamp = view.findViewById(R.id.reading_timestamp);
        mGetStartedButton = view.findViewById(R.id.button_get_started);
        // Loaded before initText, which reads meterUnits to pick the units.
        mGKPrefs = AppPreferences.getGKPreferences(getContext());
        initListeners();
        initText();
        return view;
    }

    /**
     * Casts the host, so this page requires DoseCheckupFlowActivity; the first-page home indicator
     * is set again on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((DoseCheckupFlowActivity)getActivity()).setHomeIndicatorForFirstPage();
    }
}
