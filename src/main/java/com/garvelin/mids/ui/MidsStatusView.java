/*
 * Renders a card that summarizes a user's insulin titration state from a MidsStatus snapshot and
 * the reload flags held by the MidsManager singleton. Each constructor inflates the layout and
 * caches the child views through initView. Callers then pass a MidsStatus into updateStatusView,
 * which picks one of five screens: loading, retry, started, prescribed, or any other status shown
 * as suspended. The main button opens DoseCheckupFlowActivity or OnboardingActivity, and the
 * see-more link opens SummaryActivity. Each update resets the visibilities and listeners it
 * touches, so the same view can be refreshed again with new data.
 */
package com.garvelin.mids.ui;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;
import com.garvelin.mids.activity.OnboardingActivity;
import com.garvelin.mids.activity.SummaryActivity;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.util.DateUtil;

import java.util.Date;

public class MidsStatusView extends RelativeLayout {

    private Context mContext;
    private LinearLayout mInfoContainer;
    private LinearLayout mButtonContainer;
    private RelativeLayout mProgressContainer;
    private RelativeLayout mProgressContainerRetry;
    private Button mRetryButton;
    private Button mMainButton;
    private GarvelinTextView mCardTitle;
    private GarvelinTextView mFirstTimeText;
    private GarvelinTextView mDose;
    private GarvelinTextView mDoseText;
    private GarvelinTextView mTimeOfInsulin;
    private GarvelinTextView mTimeOfInsulinText;
    private GarvelinTextView mNextCheckup;
    private GarvelinTextView mNextCheckupText;
    private GarvelinTextView mSeeMore;
    private GarvelinTextView mFbg;
    private GarvelinTextView mFbgText;

    /**
     * Mutable holder filled through its setters. Fields that are never set keep the Java defaults
     * of 0, false and null. updateStatusView calls equals on status, so status must be set before
     * the holder is passed in.
     */
    public static class MidsStatus{
        private int dose;
        private String lai;
        private String status;
        private String timeOfDose;
        private String timeOfFbg;
        private int nextDoseCheckup;
        private boolean contactProvider;
        private boolean checkDose;
        private boolean checkDoseHypo;

        public int getDose() {
            return dose;
        }
        public String getLai() {
            return lai;
        }
        public String getStatus() {
            return status;
        }
        public String getTimeOfDose() {return timeOfDose;}
        public String getTimeOfFbg() {return timeOfFbg;}
        public int getNextDoseCheckup() {return nextDoseCheckup;}
        public boolean isContactProvider() {return contactProvider;}
        public boolean isCheckDose() {return checkDose;}
        public boolean isCheckDoseHypo() {return checkDoseHypo;}

        public void setDose(int dose) {
            this.dose = dose;
        }
        public void setLai(String lai) {this.lai = lai;}
        public void setStatus(String status) {this.status = status;}
        public void setTimeOfDose(String timeOfDose) {this.timeOfDose = timeOfDose;}
        public void setTimeOfFbg(String timeOfFbg) {this.timeOfFbg = timeOfFbg;}
        public void setNextDoseCheckup(int nextDoseCheckup) {this.nextDoseCheckup = nextDoseCheckup;}
        public void setContactProvider(boolean contactProvider) {this.contactProvider = contactProvider;}
        public void setCheckDose(boolean checkDose) {this.checkDose = checkDose;}
        public void setCheckDoseHypo(boolean checkDoseHypo) {this.checkDoseHypo = checkDoseHypo;}
    }

    public MidsStatusView(Context context) {
        super(context);
        initView(context);
    }

    public MidsStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MidsStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public MidsStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Inflates mids_status_view with attachToRoot true, so the inflated children become children
     * of this view and findViewById on this can find them. Every constructor calls this, and the
     * cached fields it fills must exist before updateStatusView runs.
     */
    public void initView(Context context) {
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.mids_status_view, this, true);

        mInfoContainer = (LinearLayout) findViewById(R.id.info_container);
        mButtonContainer = (LinearLayout) findViewById(R.id.button_container);
        mProgressContainer = (RelativeLayout) findViewById(R.id.progress_container);
        mProgressContainerRetry = (RelativeLayout) findViewById(R.id.progress_container_retry);
        mRetryButton = (Button) findViewById(R.id.retry_btn);
        mMainButton = (Button) findViewById(R.id.mids_btn);
        mCardTitle = (GarvelinTextView) findViewById(R.id.card_title);
        mSeeMore = (GarvelinTextView) findViewById(R.id.see_more);
        mFirstTimeText = (GarvelinTextView) findViewById(R.id.first_time_text);
        mDose = (GarvelinTextView) findViewById(R.id.dose);
        mDoseText = (GarvelinTextView) findViewById(R.id.dose_text);
        mTimeOfInsulin = (GarvelinTextView) findViewById(R.id.time_of_insulin);
        mTimeOfInsulinText = (GarvelinTextView) findViewById(R.id.time_of_insulin_text);
        mNextCheckup = (GarvelinTextView) findViewById(R.id.next_checkup);
        mNextCheckupText = (GarvelinTextView) findViewById(R.id.next_checkup_text);
        mFbg = (GarvelinTextView) findViewById(R.id.time_of_fbg);
        mFbgText = (GarvelinTextView) findViewById(R.id.time_of_fbg_text);
    }

    /**
     * Reads the reload flags from the MidsManager singleton at the moment of the call, so the card
     * reflects whatever reload state exists when the caller refreshes it.
     */
    public void updateStatusView(MidsStatus midsStatus, boolean isUserInActivePlan) {
        boolean reloadInProgress = MidsManager.sharedInstance().isReloadInProgress();
        boolean reloadSuccessful = MidsManager.sharedInstance().isReloadSuccessful();
        updateStatusView(midsStatus, isUserInActivePlan, reloadInProgress, reloadSuccessful);
    }

    private void updateStatusView(MidsStatus midsStatus, boolean isUserInActivePlan, boolean reloadInProgress, boolean reloadSuccessful) {
        // Builds the dose line from two spans. For example, a dose of 12 gives "12" at 30 dip, a
        // plain space, then the units string at 16 dip. The true flag on AbsoluteSizeSpan makes
        // the sizes device-independent pixels.
        String doseCount = Integer.toString(midsStatus.getDose());
        String units = mContext.getString(R.string.units);
        SpannableString doseCountSpan = new SpannableString(doseCount);
        SpannableString unitsSpan = new SpannableString(units);

        final int doseSize = 30;
        final int unitSize = 16;
        doseCountSpan.setSpan(new AbsoluteSizeSpan(doseSize, true), 0, doseCount.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); // Dose size
        unitsSpan.setSpan(new AbsoluteSizeSpan(unitSize, true), 0, units.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE); // Units size

        // TextUtils.concat keeps each part's size span, which plain String concatenation would
        // drop.
        CharSequence doseDisplay = TextUtils.concat(doseCountSpan, " ", unitsSpan);

        // The title and dose text are set before the reload checks, so they are already in place
        // whenever a later update shows the info block.
        mCardTitle.setVisibility(isUserInActivePlan ? VISIBLE : GONE);
        mDose.setText(doseDisplay);
        mSeeMore.setText(R.string.see_more);

        // Loading takes precedence over failure: while a reload runs, only the progress container
        // shows, whatever reloadSuccessful says.
        if (reloadInProgress) {
            mProgressContainer.setVisibility(VISIBLE);
            mProgressContainerRetry.setVisibility(GONE);
            mInfoContainer.setVisibility(GONE);
            mButtonContainer.setVisibility(GONE);
            mSeeMore.setVisibility(GONE);
            return;
        }

        if (!reloadSuccessful) {
            mProgressContainer.setVisibility(GONE);
            mProgressContainerRetry.setVisibility(VISIBLE);
            mInfoContainer.setVisibility(GONE);
            mButtonContainer.setVisibility(GONE);
            // Setting the listener on each failed update replaces the previous handler instead of
            // adding another one.
            mRetryButton.setOnClickListener(v -> MidsManager.sharedInstance().reloadMids(getContext(), false));
            mSeeMore.setVisibility(GONE);
            return;
        }

        // From here on, the reload has finished and succeeded, so both progress panes are hidden
        // before the status branches run.
        mProgressContainer.setVisibility(GONE);
        mProgressContainerRetry.setVisibility(GONE);

        // Statuses are compared with the JSON value of each plan status. Any status that is
        // neither STARTED nor PRESCRIBED falls through to the suspended layout below.
        if (midsStatus.getStatus().equals(GKTreatmentPlan.Status.STARTED.jsonValue)) {
            String lai = midsStatus.getLai();
            String currentDose = getResources().getString(R.string.mids_current_dose_name_brackets, lai);
            // The next-checkup date text comes from MidsManager, not from
            // midsStatus.getNextDoseCheckup.
            String nextCheckupFormat = MidsManager.getDoseCheckupDateString(mContext);
            String nextCheckupText = getResources().getString(R.string.mids_next_checkup);

            displayCardInfo(midsStatus, currentDose, nextCheckupFormat, nextCheckupText);

            // Handle Buttons
            if ((midsStatus.isCheckDose() || midsStatus.isCheckDoseHypo()) && isUserInActivePlan) {
                // The button shows when either check flag is set and the plan is active. If both
                // flags are true, the hypo flag wins and the label reads adjust-dose.
                mButtonContainer.setVisibility(VISIBLE);
                mSeeMore.setVisibility(VISIBLE);
                mFirstTimeText.setVisibility(GONE);
                mMainButton.setText(midsStatus.isCheckDoseHypo() ? R.string.mids_adjust_dose : R.string.mids_check_dose);
                // The lambda captures this midsStatus, so a click reads the flags of the update
                // that bound it. The check-dose analytics event fires only when isCheckDose is
                // true, so a click for a hypo-only check logs nothing.
                mMainButton.setOnClickListener(btnView -> {
                    mContext.startActivity(new Intent(mContext, DoseCheckupFlowActivity.class));
                    if (midsStatus.isCheckDose())
                        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_CHECK_DOSE);
                });
            } else {
                mButtonContainer.setVisibility(GONE);
            }

        } else if (midsStatus.getStatus().equals(GKTreatmentPlan.Status.PRESCRIBED.jsonValue)){
            // Prescribed shows no card info, only the first-time text and a start button that
            // opens onboarding.
            mInfoContainer.setVisibility(GONE);
            mButtonContainer.setVisibility(VISIBLE);
            mSeeMore.setVisibility(GONE);

            mFirstTimeText.setVisibility(VISIBLE);
            mFirstTimeText.setText(R.string.mids_first_time_started_home);
            mMainButton.setText(R.string.start_mids);
            mMainButton.setOnClickListener(btnView -> mContext.startActivity(new Intent(mContext, OnboardingActivity.class)));

        } else {
            // Display last dose and suspended status
            String doseLAI = getResources().getString(R.string.mids_last_dose_value, midsStatus.getLai());
            String userStatus = getResources().getString(R.string.mids_suspended_status);
            String status = getResources().getString(R.string.mids_status);

            // Reuses the card layout for this case. The last-dose text goes to the dose label, and
            // the suspended text and the status label fill the next-checkup value and label slots.
            displayCardInfo(midsStatus, doseLAI, userStatus, status);

            mButtonContainer.setVisibility(GONE);
        }

        // Sets the final see-more visibility for all three status branches, overriding what they
        // set earlier. The link shows only for an active plan whose status is not prescribed.
        mSeeMore.setVisibility(isUserInActivePlan && !midsStatus.getStatus().equals(GKTreatmentPlan.Status.PRESCRIBED.jsonValue) ? VISIBLE : GONE);
        // When the link is hidden, its listener is cleared, so a handler bound by an earlier
        // update cannot fire.
        if (isUserInActivePlan && mSeeMore.getVisibility() == VISIBLE) {
            mSeeMore.setOnClickListener(seeMoreView -> {
                // One timestamp is formatted per click and sent both to the analytics event and to
                // the SummaryActivity intent, so the two records match exactly.
                String timestamp = DateUtil.formatDateAsExtendedISO8601String(new Date());
                EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_CLICKED_SEE_MORE, EventLoggingConstants.EventProperty.SEE_MORE_CLICKED_TIMESTAMP, timestamp);
                Intent intent = new Intent(mContext, SummaryActivity.class);
                intent.putExtra("contactYourProvider", false);
                intent.putExtra("see_more_clicked_timestamp", timestamp);
                mContext.startActivity(intent);
            });
        } else {
            mSeeMore.setOnClickListener(null);
        }
    }

    /**
     * Shows the info block and fills it. The dose label gets currentStatus, and the insulin and
     * fasting-reading times come from midsStatus. The argument named timeOfDose fills the
     * next-checkup value, and the one named timeOfFbg fills its label.
     */
    private void displayCardInfo(final MidsStatus midsStatus, String currentStatus, String timeOfDose, String timeOfFbg) {
        // Sets Current Lai or Suspended status and respective time
        mInfoContainer.setVisibility(VISIBLE);
        mSeeMore.setVisibility(VISIBLE);
        mDoseText.setText(currentStatus);
        mTimeOfInsulin.setText(midsStatus.getTimeOfDose());
        mTimeOfInsulinText.setText(R.string.mids_time_of_insulin);
        mFbg.setText(midsStatus.getTimeOfFbg());
        mFbgText.setText(R.string.mids_time_of_fasting_reading);
        mNextCheckup.setText(timeOfDose);
        mNextCheckupText.setText(timeOfFbg);
    }
}
