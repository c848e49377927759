/*
 * Shows the MIDS history screen: a toolbar with its own title view and a two-segment control that
 * switches between current and completed program fragments in one holder. Fragments receive this
 * activity as a TitleAndSegmentChangeListener, so they can retitle the toolbar, show or hide the
 * segment control, and open the treatment plan. The plan is pushed on the back stack with the
 * segment control hidden, and backing out of it brings the control back.
 */
package com.garvelin.mids.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.activity.GarvelinBaseActivity;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinSegmentedControl;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.fragment.CompletedHistoryFragment;
import com.garvelin.mids.fragment.StatusHistoryFragment;
import com.garvelin.mids.fragment.TreatmentPlanFragment;

public class SummaryActivity extends GarvelinBaseActivity implements TitleAndSegmentChangeListener {

    private Context mContext;
    private Toolbar mToolbar;
    private ActionBar mActionBar;
    private GarvelinSegmentedControl mGarvelinSegmentedControl;
    private String mSeeMoreClickedTimestamp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mids_summary);
        mContext = this;

        mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mActionBar.setDisplayShowHomeEnabled(true);
        // The built-in title is blanked; setActivityTitle writes to the toolbar_title view
        // instead.
        mActionBar.setTitle(R.string.empty);
        mActionBar.setHomeAsUpIndicator(ContextCompat.getDrawable(this, R.drawable.left_arrow_white));
        setActivityTitle(getString(R.string.mids));
        // Null when the intent lacks this extra. The value is forwarded to both history fragments
        // and to the completed-list analytics event.
        mSeeMoreClickedTimestamp = getIntent().getStringExtra("see_more_clicked_timestamp");

        mGarvelinSegmentedControl = findViewById(R.id.segmented_control);
        // The initial selection is given as a title string resource, not an index: completed once
        // the plan has ended, otherwise current.
        int selectedPosition = MidsManager.sharedInstance().getState().hasPlanEnded() ? R.string.completed : R.string.current;
        // The callback receives the tapped segment's title resource and swaps in a new fragment
        // each time. These replacements skip the back stack, so switching segments adds no back
        // entries.
        mGarvelinSegmentedControl.init(new int[]{R.string.current, R.string.completed}, selectedPosition, titleResId -> {
            GarvelinBaseFragment fragment;
            Bundle bundle = new Bundle();
            if (titleResId == R.string.current) {
                fragment = new StatusHistoryFragment();
                ((StatusHistoryFragment) fragment).setActivityListener(this);
                bundle.putString("see_more_clicked_timestamp", mSeeMoreClickedTimestamp);
                fragment.setArguments(bundle);
            } else {
                fragment = new CompletedHistoryFragment();
                ((CompletedHistoryFragment) fragment).setActivityListener(this);
                bundle.putString("see_more_clicked_timestamp", mSeeMoreClickedTimestamp);
                fragment.setArguments(bundle);
                // Logged each time the completed segment's fragment is created, with the timestamp
                // received at launch.
                EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_VIEWED_COMPLETED_PROGRAMS_LIST,
                        EventLoggingConstants.EventProperty.SEE_MORE_CLICKED_TIMESTAMP, mSeeMoreClickedTimestamp);
            }
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(R.id.fragment_holder, fragment);
            fragmentTransaction.commit();
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow behaves like the system back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment currentFragment = fragmentManager.findFragmentById(R.id.fragment_holder);
        // Only the treatment plan is pushed on the back stack, so leaving it must restore the
        // segment control that onViewTreatmentPlan hid.
        if (currentFragment instanceof TreatmentPlanFragment) {
            showGarvelinSegmentedControl(true);
            super.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onActivityTitleChange(String title) {
        setActivityTitle(title);
    }

    @Override
    public void onShowGarvelinSegmentedControl(boolean value) {
        showGarvelinSegmentedControl(value);
    }

    @Override
    public void onViewTreatmentPlan() {
        showGarvelinSegmentedControl(false);
        setActivityTitle(getString(R.string.mids_treatment_plan));

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        TreatmentPlanFragment treatmentPlanFragment = new TreatmentPlanFragment();
        fragmentTransaction.replace(R.id.fragment_holder, treatmentPlanFragment);
        // Added to the back stack so that back returns to the list fragment it replaced.
        fragmentTransaction.addToBackStack("TreatmentPlan");
        fragmentTransaction.commit();
    }

    public void setActivityTitle(String title) {
        GarvelinTextView titleTextView = mToolbar.findViewById(R.id.toolbar_title);
        titleTextView.setText(title);
    }

    /**
     * GONE rather than INVISIBLE, so the hidden control takes no layout space.
     */
    public void showGarvelinSegmentedControl (boolean show) {
        mGarvelinSegmentedControl.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
