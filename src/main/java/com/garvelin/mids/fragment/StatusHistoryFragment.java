/*
 * Shows the patient's current program screen: a fasting-glucose graph built from the current
 * plan's adjustments, a summary status view, and buttons to suspend or resume the program and to
 * call the clinician. onCreateView binds the views, reads an optional see-more timestamp from the
 * arguments, draws the graph once and calls updateFragment. onResume and the status-change
 * callback call updateFragment again, so the status and button follow MidsManager's shared state.
 * Status changes go through HistoryUtil with this fragment as the listener, and every analytics
 * event carries the same timestamp. setActivityListener must be called before the view is created,
 * or the title is never set.
 */
package com.garvelin.mids.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.AdjustmentListActivity;
import com.garvelin.mids.activity.TitleAndSegmentChangeListener;
import com.garvelin.mids.core.MidsDialogManager;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.gkmodel.GKTreatmentPlan;
import com.garvelin.mids.ui.MidsEmptyView;
import com.garvelin.mids.ui.MidsFbgGraphView;
import com.garvelin.mids.ui.MidsStatusView;
import com.garvelin.mids.ui.MidsSummaryStatusView;
import com.garvelin.mids.util.FbgGraphUtil;
import com.garvelin.mids.util.HistoryUtil;

import java.util.ArrayList;
import java.util.List;

public class StatusHistoryFragment extends GarvelinBaseFragment implements HistoryUtil.OnStatusChangeListener
{
    public static final String TAG = "StatusHistoryFragment";
    private GarvelinButton mChangeStatusButton;
    private TitleAndSegmentChangeListener mSummaryActivityListener;
    private MidsFbgGraphView mFbgGraphView;
    private AlertDialog mErrorDialog;
    private MidsEmptyView mMidsEmptyView;
    private LinearLayout mContentLayout;
    private View mAdjustmentView, mTreatmentView;
    private GarvelinButton mProviderInfoButton;
    private MidsSummaryStatusView mMidsSummaryStatusView;
    private HistoryUtil mHistoryUtil;
    /**
     * Holds the see_more_clicked_timestamp argument, which logMidsEvent attaches to every event.
     * It stays null when the fragment has no arguments or the key is absent.
     */
    private String mSeeMoreClickedTimestamp;

    private void initGraph() {
        List<GKPatientAdjustment> adjustmentsList = MidsManager.sharedInstance().getState().getAllAdjustmentsForCurrentPlan(getContext());
        FbgGraphUtil fbgGraphUtil = new FbgGraphUtil(adjustmentsList);
        // The graph is built only from onCreateView, so onResume does not redraw it. initView sets
        // the graph type before either the data or the no-readings state is shown.
        mFbgGraphView.initView(MidsFbgGraphView.GraphType.CURRENT);
        if (fbgGraphUtil.hasData()) {
            List<FbgGraphUtil.MidsFbgGraphEntry> dataEntries =
                    fbgGraphUtil.getFbgGraphEntry();
            mFbgGraphView.refreshView(dataEntries);
        } else {
            mFbgGraphView.showNoReadings();
        }
    }

    private void logMidsEvent(EventLoggingConstants.AnalyticsEvent event) {
        EventLogging.logEvent(event, EventLoggingConstants.EventProperty.SEE_MORE_CLICKED_TIMESTAMP, mSeeMoreClickedTimestamp);
    }

    private void showContactProviderPopup() {
        // The dialog title is the clinician phone number itself. The call button builds a tel: URI
        // from the same field, and ACTION_DIAL opens the dialer with the number filled in without
        // placing the call.
        new AlertDialog.Builder(getContext()).setTitle(MidsManager.sharedInstance().getTreatmentPlan().clinicianPhone)
                .setPositiveButton(R.string.call, (di, i) -> {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + MidsManager.sharedInstance().getTreatmentPlan().clinicianPhone));
                    startActivity(intent);
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void updateFragment() {
        String treatmentPlanStatus = MidsManager.sharedInstance().getState().getStatusString();
        MidsStatusView.MidsStatus status = MidsManager.sharedInstance().getMidsStatusObject();

        // A null status object is treated as a finished program: the empty view gets the completed
        // text and the content layout is hidden.
        if (status != null) {
            mMidsSummaryStatusView.updateStatus(status);

            // Only STARTED and SUSPENDED_BY_PATIENT offer an action. Any other status string hides
            // the button.
            if (treatmentPlanStatus.equals(GKTreatmentPlan.Status.STARTED.jsonValue)) {
                mChangeStatusButton.setText(getString(R.string.mids_suspend_program));
                mChangeStatusButton.setVisibility(View.VISIBLE);
            } else if (treatmentPlanStatus.equals(GKTreatmentPlan.Status.SUSPENDED_BY_PATIENT.jsonValue)) {
                mChangeStatusButton.setText(getString(R.string.mids_resume_program));
                mChangeStatusButton.setVisibility(View.VISIBLE);
            } else {
                mChangeStatusButton.setVisibility(View.GONE);
            }

            // The listeners are set again on each call and replace the earlier ones, so repeated
            // updates never stack handlers.
            mProviderInfoButton.setOnClickListener(view -> showContactProviderPopup());
            mChangeStatusButton.setOnClickListener(view -> {
                // The status is read again at click time, so the action follows the current state
                // rather than the state seen when the listener was set. A status that matches
                // neither case makes the click do nothing.
                String currentTreatmentPlanStatus = MidsManager.sharedInstance().getState().getStatusString();
                if (currentTreatmentPlanStatus.equals(GKTreatmentPlan.Status.STARTED.jsonValue)) {
                    // This fragment is passed as the OnStatusChangeListener, so its callbacks
                    // below either refresh the screen or show an error dialog.
                    mHistoryUtil.updateStatus(getActivity(), GKTreatmentPlan.Status.SUSPENDED_BY_PATIENT.jsonValue, StatusHistoryFragment.this);
                    logMidsEvent(EventLoggingConstants.AnalyticsEvent.MIDS_SUSPEND_PROGRAM);
                } else if (currentTreatmentPlanStatus.equals(GKTreatmentPlan.Status.SUSPENDED_BY_PATIENT.jsonValue)) {
                    mHistoryUtil.updateStatus(getActivity(), GKTreatmentPlan.Status.RESUMED.jsonValue, StatusHistoryFragment.this);
                    logMidsEvent(EventLoggingConstants.AnalyticsEvent.MIDS_RESUME_PROGRAM);
                }
            });
        } else {
            mMidsEmptyView.setTitleAndText(R.string.mids_completed, R.string.mids_complete_text);
            mMidsEmptyView.setVisibility(View.VISIBLE);
            mContentLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_mids_history, parent, false);
        mHistoryUtil = new HistoryUtil(getContext());
        mContentLayout = view.findViewById(R.id.content);
        mFbgGraphView = view.findViewById(R.id.fbg_graph_view);
        mMidsEmptyView = view.findViewById(R.id.empty_view);
        mAdjustmentView = view.findViewById(R.id.adjustment_view);
        mTreatmentView = view.findViewById(R.id.treatment_plan_view);
        mChangeStatusButton = view.findViewById(R.id.change_status_button);
        mProviderInfoButton = view.findViewById(R.id.provider_info_button);
        mMidsSummaryStatusView = view.findViewById(R.id.mids_summary_status_view);
        mMidsEmptyView.setTitleAndText(R.string.mids_completed, R.string.mids_complete_text);

        if (mSummaryActivityListener != null) {
            mSummaryActivityListener.onActivityTitleChange(getString(R.string.mids));
        }

        if (getArguments() != null) {
            Bundle args = getArguments();
            mSeeMoreClickedTimestamp = args.getString("see_more_clicked_timestamp");
        }

        initGraph();

        updateFragment();

        mAdjustmentView.setOnClickListener((view1) -> {
            logMidsEvent(EventLoggingConstants.AnalyticsEvent.MIDS_VIEWED_ADJUSTMENT_HISTORY);
            // The list is copied into an ArrayList because Intent.putExtra takes a Serializable,
            // and the List interface is not one.
            ArrayList<GKPatientAdjustment> list = new ArrayList<>(MidsManager.sharedInstance().getState().getAllAdjustmentsForCurrentPlan(getContext()));
            Intent intent = new Intent(getContext(), AdjustmentListActivity.class);
            intent.putExtra("dataAdjustments", list);
            startActivity(intent);
        });

        mTreatmentView.setOnClickListener((view1) -> {
            logMidsEvent(EventLoggingConstants.AnalyticsEvent.MIDS_VIEWED_TREATMENT_PLAN);
            mSummaryActivityListener.onViewTreatmentPlan();
        });
        return view;
    }

    @Override
    public void onResume(){
        super.onResume();
        // On first display this runs right after the call in onCreateView. It runs again on each
        // return to the screen, so status changes made elsewhere show up.
        updateFragment();
    }

    @Override
    public void onStatusChanged() {
        updateFragment();
    }

    @Override
    public void onStatusChangedError() {
        // Any error dialog still on screen is dismissed first, so repeated failures leave only the
        // newest one showing.
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
            mErrorDialog = null;
        }
        mErrorDialog = MidsDialogManager.getGenericErrorMessageDialog(getActivity()).show();
    }

    public void setActivityListener(TitleAndSegmentChangeListener listener) {
        mSummaryActivityListener = listener;
    }
}
