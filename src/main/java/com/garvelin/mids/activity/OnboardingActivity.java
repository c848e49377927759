/*
 * Walks the user through MIDS onboarding pages, showing one fragment at a time in a single holder.
 * onCreate fixes the page count once, before views and fragments are built, so the dot indicator
 * and the page list agree; a five-page count also inserts a data-sharing consent page.
 * nextFragment and onBackPressed move mCurrentFragment forward and back, and
 * adjustButtonVisibility derives the visible bottom buttons from that index. The start button on
 * the last page sets the plan status to started; on success it notifies the main activity and
 * finishes.
 */
package com.garvelin.mids.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvelin.data.gkmodels.consents.GKConsent;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.library.ui.LightBlueDotControl;
import com.garvelin.library.utilities.ConsentsManager;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsConfig;
import com.garvelin.mids.core.MidsDialogManager;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.fragment.OnboardingDailyRoutineFragment;
import com.garvelin.mids.fragment.OnboardingDoseAdjustmentFragment;
import com.garvelin.mids.fragment.OnboardingNextStepsFragment;
import com.garvelin.mids.fragment.OnboardingWelcomeFragment;
import com.garvelin.mids.fragment.ShareDataFragment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;

import java.util.ArrayList;
import java.util.List;

public class OnboardingActivity extends GarvelinBaseActivity {

    /**
     * The four pages are welcome, daily routine, dose adjustment and next steps. The five-page
     * flow inserts ShareDataFragment at index 3.
     */
    private static final int PAGE_COUNT = 4;
    private static final int PAGE_COUNT_NOVO_MIDS = 5;
    /**
     * Index of the consent page in the five-page list. In the four-page list index 3 is the last
     * page, next steps, so the same threshold marks where the start button appears.
     */
    private static final int NOVO_CONSENT_PAGE = 3;

    /**
     * Defaults to four pages; onCreate raises it to five before initViews sizes the dot control
     * from it.
     */
    private int mPageCount = PAGE_COUNT;
    private LightBlueDotControl mDotControl;
    private GarvelinButton mContinueButton;
    private GarvelinButton mStartMidsButton;
    private LinearLayout mDataSharingButtonsLayout;
    private GarvelinButton mShareDataNoButton;
    private GarvelinButton mShareDataYesButton;
    private ImageButton mCloseButton;
    /**
     * Zero-based index into mOnboardingFragments of the page shown. It is -1 only before the first
     * page is pushed.
     */
    private int mCurrentFragment;
    private List<GarvelinBaseFragment> mOnboardingFragments;
    private AlertDialog mErrorDialog;
    /**
     * Blocks a second start while a status update is in flight. It is reset only on failure, so
     * the user can retry.
     */
    private boolean mMidsStartedClicked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mids_onboarding);
        // Must run before initViews and initFragments, because both read mPageCount.
        if (MidsManager.sharedInstance().shouldShowMidsConsent()) {
            mPageCount = PAGE_COUNT_NOVO_MIDS;
        }
        initViews();
        initFragments();
    }

    private void initFragments() {
        mOnboardingFragments = new ArrayList<>();
        mOnboardingFragments.add(new OnboardingWelcomeFragment());
        mOnboardingFragments.add(new OnboardingDailyRoutineFragment());
        mOnboardingFragments.add(new OnboardingDoseAdjustmentFragment());
        if (mPageCount == PAGE_COUNT_NOVO_MIDS) {
            mOnboardingFragments.add(new ShareDataFragment());
        }
        mOnboardingFragments.add(new OnboardingNextStepsFragment());

        // Starting at -1 lets the increment in nextFragment land on page 0, so the first page goes
        // through the same transaction path.
        mCurrentFragment = -1;
        nextFragment();
    }

    private void initViews() {
        mContinueButton = findViewById(R.id.continue_button);
        mStartMidsButton = findViewById(R.id.start_button);
        mDataSharingButtonsLayout = findViewById(R.id.data_sharing_buttons_layout);
        mShareDataNoButton = findViewById(R.id.share_data_no_button);
        mShareDataYesButton = findViewById(R.id.share_data_yes_button);
        mCloseButton = findViewById(R.id.close_button);

        mDotControl = findViewById(R.id.dot_control);
        mDotControl.initialize(new LightBlueDotControl.Dots(mPageCount, 1));

        initListeners();
    }

    private void initListeners() {
        mContinueButton.setOnClickListener(v -> nextFragment());

        mStartMidsButton.setOnClickListener(v -> startMids());

        mCloseButton.setOnClickListener(v -> onBackPressed());

        // Both consent answers record the choice and then advance. The consent page therefore has
        // no continue button of its own.
        mShareDataNoButton.setOnClickListener(v -> setUserNovoConsent(GKConsent.Choice.DISAGREE));

        mShareDataYesButton.setOnClickListener(v -> setUserNovoConsent(GKConsent.Choice.AGREE));
    }

    private void nextFragment() {

        mCurrentFragment++;

        // From the second page on, the close button becomes a back arrow; onBackPressed restores
        // the close icon on returning to page 0.
        if (mCurrentFragment > 0) {
            mCloseButton.setImageDrawable(getDrawable(R.drawable.left_arrow));
        }

        if (mCurrentFragment == mOnboardingFragments.size() - 1) {
            adjustButtonVisibility();
        } else {
            adjustButtonVisibility();
        }

        // Keeps the list index in range if nextFragment is called past the last page.
        if (mCurrentFragment <= mOnboardingFragments.size() - 1) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // Pages after the first are added to the back stack, so a back press pops to the
            // previous page with the reverse animations. The first page is not added, so popping
            // past it leaves no entry and the default back handling ends the activity.
            if (mCurrentFragment > 0) {
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.out_to_left, R.anim.enter_from_left, R.anim.out_to_right);
                fragmentTransaction.addToBackStack(mOnboardingFragments.get(mCurrentFragment).getClass().getName());
            } else {
                // The first page has no enter or exit animation, only pop animations.
                fragmentTransaction.setCustomAnimations(0,0, R.anim.enter_from_left, R.anim.out_to_right);
            }
            fragmentTransaction.replace(R.id.fragment_holder, mOnboardingFragments.get(mCurrentFragment));
            fragmentTransaction.commit();

            // Dot positions count from 1, so page index 0 shows dot 1.
            mDotControl.updateDotPosition(mCurrentFragment + 1);
        }
    }

    @Override
    public void onBackPressed() {
        if (mCurrentFragment == 0) {
            finish();
        }
        // The post-decrement passes the old index, which equals the 1-based position of the page
        // being returned to. For example, leaving index 2 shows dot 2 for page index 1.
        mDotControl.updateDotPosition(mCurrentFragment--);
        if (mCurrentFragment == 0) {
            mCloseButton.setImageDrawable(getDrawable(R.drawable.close_button));
        }
        // Visibility is recomputed from the decremented index before super pops the fragment back
        // stack.
        adjustButtonVisibility();
        super.onBackPressed();
    }

    private void adjustButtonVisibility() {
        // Four-page flow: pages 0 to 2 show continue, and page 3 (next steps) shows start.
        if (mPageCount == PAGE_COUNT) { // if novo user has already set consent
            mDataSharingButtonsLayout.setVisibility(View.INVISIBLE);
            if (mCurrentFragment < NOVO_CONSENT_PAGE) {
                mContinueButton.setVisibility(View.VISIBLE);
                mStartMidsButton.setVisibility(View.INVISIBLE);
            } else {
                mContinueButton.setVisibility(View.INVISIBLE);
                mStartMidsButton.setVisibility(View.VISIBLE);
            }
        } else { // if novo user #needsConsent
            // Five-page flow: pages 0 to 2 show continue, page 3 shows the yes/no consent buttons,
            // and page 4 shows start.
            if (mCurrentFragment < NOVO_CONSENT_PAGE) {
                mContinueButton.setVisibility(View.VISIBLE);
                mStartMidsButton.setVisibility(View.INVISIBLE);
                mDataSharingButtonsLayout.setVisibility(View.INVISIBLE);
            } else if (mCurrentFragment == NOVO_CONSENT_PAGE) {
                mContinueButton.setVisibility(View.INVISIBLE);
                mStartMidsButton.setVisibility(View.INVISIBLE);
                mDataSharingButtonsLayout.setVisibility(View.VISIBLE);
            } else {
                mContinueButton.setVisibility(View.INVISIBLE);
                mStartMidsButton.setVisibility(View.VISIBLE);
                mDataSharingButtonsLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void startMids() {
        if (!mMidsStartedClicked) {
            mMidsStartedClicked = true;
            // On success, the main activity registered in MidsConfig is told MIDS changed and
            // onboarding closes. On failure the guard is cleared and any error dialog still
            // showing is dismissed before a new one opens, so at most one is open.
            MidsManager.sharedInstance().updateStatusAndSync(GKTreatmentPlan.Status.STARTED, null, () -> {
                MidsConfig.sharedInstance().getMainActivity().midsUpdated();
                finish();
            }, () -> {
                mMidsStartedClicked = false;
                if (mErrorDialog != null && mErrorDialog.isShowing()) {
                    mErrorDialog.dismiss();
                    mErrorDialog = null;
                }
                mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(OnboardingActivity.this).show();
            });
        }
    }

    private void setUserNovoConsent(GKConsent.Choice choice) {
        // Consent is recorded before moving on to the next steps page.
        ConsentsManager.consentTo(GKConsent.AgreementType.NOVO_MIDS, choice);
        nextFragment();
    }
}
