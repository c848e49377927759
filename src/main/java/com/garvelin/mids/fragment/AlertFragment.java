/*
 * Shows one MIDS alert screen whose content depends on the "alertType" string in the arguments
 * bundle. onCreateView binds the views and then calls setData and setProviderData. setData picks
 * the layout, button label, header icon, title and body text for that type, taking extra numbers
 * from the nested "params" bundle and the maximum dose from the shared treatment plan.
 * setProviderData fills in the clinician name and phone. setData also picks the analytics event
 * for the type, and onActivityCreated, which runs after onCreateView, logs it. Tapping the phone
 * number opens the dialer, and the bottom button hands control back through
 * AlertFragmentListener.onAlertClosed.
 */
package com.garvelin.mids.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsConstants;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.ui.MidsHeaderView;
import com.garvelin.util.StringUtility;
import com.segment.analytics.Properties;

public class AlertFragment extends GarvelinBaseFragment {
    public static final String TAG = "alertFragment";

    /**
     * Arguments bundle, assigned in onCreateView; setData reads alertType, fasting, params,
     * calledAfterSync and hypoSuspension from it.
     */
    private Bundle mDataBundle;
    private AlertFragmentListener mListener;

    private RelativeLayout mBasicLayout;
    private RelativeLayout mMaxDoseExceededLayout;

    private ViewGroup mRLProviderContainer;

    private GarvelinTextView mProviderName;
    private GarvelinTextView mProviderPhone;
    private GarvelinTextView mAlertText;
    private GarvelinTextView mMaxDoseUnits;
    private GarvelinTextView mFirstStepText;
    private GarvelinTextView mSecondStepText;
    private MidsHeaderView mAlertHeader;
    private GarvelinButton mButton;

    /**
     * Set by setUpAnalyticsEvent during setData; it stays null for types without an event, and
     * then onActivityCreated logs nothing.
     */
    private EventLoggingConstants.AnalyticsEvent mAnalyticEvent;

    /**
     * Implemented by the host to learn that the bottom button was pressed; the fragment itself
     * only calls this method.
     */
    public interface AlertFragmentListener{
        void onAlertClosed();
    }

    public static AlertFragment create(Bundle dataBundle, AlertFragmentListener listener) {
        return new AlertFragment(dataBundle, listener);
    }

    /**
     * The fragment manager recreates fragments through a public no-argument constructor, so one
     * must exist.
     */
    public AlertFragment(){
    }

    /**
     * The bundle is kept as the arguments, so a fragment the fragment manager recreates still has
     * it; the listener is kept in a field only. Both are read once the view is created, in
     * onCreateView and setData.
     */
    public AlertFragment(Bundle dataBundle, AlertFragmentListener listener){
        setArguments(dataBundle);
        mListener = listener;
    }

    /**
     * Must run after onCreateView has bound every view field and set mDataBundle. params is only
     * dereferenced inside the branches that need it, so types such as zeroDoseRecommendation never
     * touch it.
     */
    private void setData(){
        String alertType = mDataBundle.getString("alertType");
        boolean fasting = mDataBundle.getBoolean("fasting");
        Bundle params = mDataBundle.getBundle("params");
        boolean calledAfterSync = mDataBundle.getBoolean("calledAfterSync");

        // Runs first so that mAnalyticEvent is set before onActivityCreated reads it.
        setUpAnalyticsEvent(alertType);

        //The alert type maxDoseExceeded needs a different layout and layout params so we enable the
        //correct alert layout and set the padding appropriately
        if(alertType.equals("maxDoseExceeded")){
            // The max-dose layout gets only left padding; the basic layout below gets equal
            // horizontal and vertical padding on both sides.
            mMaxDoseExceededLayout.setVisibility(View.VISIBLE);
            mBasicLayout.setVisibility(View.GONE);
            mRLProviderContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.mids_alert_provider_info_max_dose_padding_left), 0, 0, 0);
        }else {
            mBasicLayout.setVisibility(View.VISIBLE);
            mMaxDoseExceededLayout.setVisibility(View.GONE);
            mRLProviderContainer.setPadding(getResources().getDimensionPixelSize(R.dimen.mids_content_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.mids_provider_info_padding_vertical), getResources().getDimensionPixelSize(R.dimen.mids_content_horizontal_margin), getResources().getDimensionPixelSize(R.dimen.mids_provider_info_padding_vertical));
        }

        //suspended alerts need a different button than other alerts
        if(alertType.equals("suspended") ||
                alertType.equals("maxDoseReached") ||
                alertType.equals("maxDoseExceeded") ||
                alertType.equals("zeroDoseRecommendation") ||
                calledAfterSync){
            // Terminal alert types, or any alert shown after a sync, get Close. For example, a
            // "high" alert with calledAfterSync false gets Continue.
            mButton.setText(R.string.close_capital_c);
        }else{
            mButton.setText(R.string.continue_button);
        }

        //build up the alert text
        String text = "";
        // These are declared without values and assigned only in the branch that uses them. text
        // starts empty, so a branch that sets nothing leaves the body empty.
        int scenario;
        boolean lowBg;
        int dose;
        int days;
        int maxDose;
        int readingCount;
        int value;
        String lai;

        // For a suspension, the reason sentence is either the recent-low-reading text, or is
        // picked from the scenario and the low-BG flag in params.
        if(alertType.equals("suspended")) {
            boolean hypoSuspension = mDataBundle.getBoolean("hypoSuspension", false);

            mAlertHeader.setHeaderIcon(R.drawable.mids_alert_orange);
            mAlertHeader.setHeaderTitle(getString(R.string.mids_will_be_suspended));

                    if(hypoSuspension){
                        text = getString(R.string.mids_low_reading_recently);
                    }else {
                        // Only SCENARIO_UNSAFE_ALL and SCENARIO_UNSAFE_MORE_THAN_HALF set a
                        // reason; any other scenario leaves text empty before it is wrapped below.
                        scenario = params.getInt("scenario");
                        lowBg = params.getBoolean("lowBg");

                        if (scenario == MidsConstants.SCENARIO_UNSAFE_ALL) {
                            if (lowBg) {
                                text = getString(R.string.mids_suspended_scenario_2_low_bg);
                            } else {
                                text = getString(R.string.mids_suspended_scenario_2_no_low_bg);
                            }
                        } else if (scenario == MidsConstants.SCENARIO_UNSAFE_MORE_THAN_HALF) {
                            if (lowBg) {
                                text = getString(R.string.mids_suspended_scenario_3_low_bg);
                            } else {
                                text = getString(R.string.mids_suspended_scenario_3_no_low_bg);
                            }

                        }
                    }

            // The chosen reason sentence is inserted into the general suspension template, which
            // is then rendered as HTML.
            text = String.format(getString(R.string.mids_suspended_text), text);

            mAlertText.setText(Html.fromHtml(text));
        } else if(alertType.equals("zeroDoseRecommendation")){
            // A zero-dose recommendation uses a fixed header and body and reads nothing from
            // params.
            mAlertHeader.setHeaderIcon(R.drawable.mids_alert_orange);
            mAlertHeader.setHeaderTitle(getString(R.string.mids_suspended_zero_recommended_header));

            mAlertText.setText(R.string.mids_suspended_zero_recommended_text);
        }else {
            // All remaining types read the same params keys. Bundle.getInt returns 0 and getString
            // returns null for a key that the type's params lack, so one block serves every type.
            dose = params.getInt("dose");
            days = params.getInt("days");
            maxDose = getMaxDose();
            readingCount = params.getInt("readingCount");
            value = params.getInt("value");
            lai = params.getString("lai");

            // Select the text for the given alert type
            if (alertType.equals("maxDoseExceeded")) {
                // Max-dose-exceeded fills the three dedicated text views instead of text, and
                // formats the max dose into both the units line and step two.
                mAlertHeader.setHeaderTitle(getString(R.string.mids_max_dose_suspension_header));

                mMaxDoseUnits.setText(String.format(getString(R.string.mids_dose_with_units_string), maxDose));
                mFirstStepText.setText(StringUtility.makeSectionOfTextBold(getString(R.string.mids_max_dose_exceeded_step_one), getString(R.string.mids_max_dose_step_one_bold)));
                mSecondStepText.setText(String.format(getString(R.string.mids_max_dose_exceeded_step_two), maxDose));

            } else if (alertType.equals("maxDoseReached")) {
                // dose is passed twice to fill two placeholders, followed by lai.
                text = String.format(getString(R.string.mids_alert_max_reached), dose, dose, lai);
                mAlertHeader.setHeaderTitle(getString(R.string.mids_contact_your_provider));

            } else if (alertType.equals("high") || alertType.equals("low")) {
                String sText;

                //String building for fasting/nonfasting cases with single/multiple days. Inserts one of the strings into the text for a high or low alert
                if (fasting) {
                    // A readingCount of 2 or more takes the multiple-readings phrase; 1 or less
                    // takes the single-reading phrase.
                    if (readingCount > 1) {
                        sText = getString(R.string.mids_alert_fasting_multiple);
                    } else {
                        // one reading
                        sText = getString(R.string.mids_alert_fasting_one);
                    }
                } else {
                    if (readingCount > 1) {
                        sText = getString(R.string.mids_alert_non_fasting_multiple);
                    } else {
                        //one reading
                        sText = getString(R.string.mids_alert_non_fasting_one);
                    }
                }

                // The reading count goes into the phrase first, and the phrase then goes into the
                // outer template.
                sText = String.format(sText, Integer.toString(readingCount));

                if (alertType.equals("high")) {
                    if (days > 1) {
                        text = getString(R.string.mids_alert_high_text_days);
                    } else {
                        text = getString(R.string.mids_alert_high_text_one_day);
                    }
                } else {
                    if (days > 1) {
                        text = getString(R.string.mids_alert_low_text_days);
                    } else {
                        text = getString(R.string.mids_alert_low_text_one_day);
                    }
                }

                // Example: a fasting high alert with readingCount 3, days 2 and value 250 takes
                // the fasting-multiple phrase formatted with "3", then the high-days template
                // formatted with that phrase, "2" and "250".
                text = String.format(text, sText, Integer.toString(days), Integer.toString(value));
                mAlertHeader.setHeaderTitle(getString(R.string.mids_contact_your_provider));
            } else if (alertType.equals("different_dose")) {
                text = getString(R.string.mids_different_dose_text);
                mAlertHeader.setHeaderTitle(getString(R.string.mids_contact_your_provider));
            }

            //adjust icon colors
            if (alertType.equals("low")) {
                // Only low alerts get the red icon; every other type in this branch, including the
                // max-dose ones, gets orange.
                mAlertHeader.setHeaderIcon(R.drawable.mids_alert_red);
            } else {
                mAlertHeader.setHeaderIcon(R.drawable.mids_alert_orange);
            }

            //max dose exceeded text is set manually in separate textviews so skip text here if exceeded
            if (!alertType.equals("maxDoseExceeded")) {
                // A type not matched above still reaches this line and shows an empty body with no
                // header title set.
                mAlertText.setText(Html.fromHtml(text));
            }
        }
    }

    /**
     * The suspended and different_dose types, and any unknown type, leave the field unchanged,
     * which is null on a freshly created fragment.
     */
    private void setUpAnalyticsEvent(String alertType) {
        // Select analytics event for given alert types
        if (alertType.equals("low")) {
            mAnalyticEvent = EventLoggingConstants.AnalyticsEvent.MIDS_HYPO_MULTIPLE_READINGS;
        } else if (alertType.equals("high")) {
            mAnalyticEvent = EventLoggingConstants.AnalyticsEvent.MIDS_HIGH_READING_NOTIFICATION;
        } else if (alertType.equals("maxDoseReached") ||
                alertType.equals("maxDoseExceeded")) {
            mAnalyticEvent = EventLoggingConstants.AnalyticsEvent.MIDS_MAX_DOSE_NOTIFICATION;
        } else if (alertType.equals("zeroDoseRecommendation")) {
            mAnalyticEvent = EventLoggingConstants.AnalyticsEvent.MIDS_ZERO_UNITS_SUSPENSION;
        }

    }

    /**
     * Reads the maximum single dose from the shared manager's current treatment plan on each call;
     * the max-dose texts use it.
     */
    public int getMaxDose() {
        return MidsManager.sharedInstance().getTreatmentPlan().safetyInstructions.maximumSingleDose;
    }

    /**
     * Logs the event chosen in setData; the fragment lifecycle calls this after onCreateView, so
     * the choice has already been made.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (mAnalyticEvent != null) {
            Properties properties = new Properties();
            if (mAnalyticEvent != EventLoggingConstants.AnalyticsEvent.MIDS_ZERO_UNITS_SUSPENSION) {
                // The zero-units event is sent with empty properties; every other event carries
                // the start timestamp passed to the hosting activity as an intent extra.
                properties.put(EventLoggingConstants.EventProperty.MIDS_START_TIMESTAMP.toString(), getActivity().getIntent().getStringExtra("mids_start_timestamp"));
            }
            EventLogging.logEvent(mAnalyticEvent, properties);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // These are the bundle given to the constructor; fragment arguments are kept across
        // recreation, so they are still available here then.
        mDataBundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_mids_alert, container, false);

        mBasicLayout = (RelativeLayout)view.findViewById(R.id.basic_layout);
        mMaxDoseExceededLayout = (RelativeLayout)view.findViewById(R.id.exceeded_layout);

        mAlertHeader = (MidsHeaderView)view.findViewById(R.id.mids_header_alert);

        mAlertText = (GarvelinTextView)view.findViewById(R.id.alert_text);
        mMaxDoseUnits = (GarvelinTextView)view.findViewById(R.id.units_text);

        mFirstStepText = (GarvelinTextView)view.findViewById(R.id.first_step_text);
        mSecondStepText = (GarvelinTextView)view.findViewById(R.id.second_step_text);

        mRLProviderContainer = (ViewGroup)view.findViewById(R.id.rl_provider_info);

        mProviderName = (GarvelinTextView)view.findViewById(R.id.provider_name);
        mProviderPhone = (GarvelinTextView)view.findViewById(R.id.provider_phone_number);

        // Takes the phone number from the treatment plan at tap time rather than from the
        // displayed text. ACTION_DIAL only opens the dialer with the number filled in, so the user
        // still places the call.
        mProviderPhone.setOnClickListener(v -> {
            Intent callIntent = new Intent(android.content.Intent.ACTION_DIAL);

            // Call the clinician if calling is initiated
            String clinicianPhoneNumber = MidsManager.sharedInstance().getTreatmentPlan().clinicianPhone;
            callIntent.setData(Uri.parse("tel:" + clinicianPhoneNumber));
            startActivity(callIntent);
        });

        mButton = (GarvelinButton)view.findViewById(R.id.button);
        mButton.setOnClickListener(v -> {
            mListener.onAlertClosed();
        });

        // Both calls must come after every findViewById above, since they write to the bound
        // views.
        setData();
        setProviderData();

        return view;
    }

    /**
     * A null name or phone leaves that view with whatever text the layout defines.
     */
    public void setProviderData() {
        // Get the treatment_plan to provide the clinician's information
        GKTreatmentPlan gkTreatmentPlan = MidsManager.sharedInstance().getTreatmentPlan();

        // Set clinician name
        String clinicianName = gkTreatmentPlan.clinicianName;
        if (clinicianName != null) {
            mProviderName.setText(clinicianName);
        }

        // Set clinician phone number
        String clinicianPhone = gkTreatmentPlan.clinicianPhone;
        if (clinicianPhone != null) {
            mProviderPhone.setText(clinicianPhone);
        }
    }

}
