/*
 * Lists the user's completed programs from the shared MIDS state, shows an empty view when there
 * are none, and opens CompletedProgramActivity for a tapped program. The hosting activity can
 * register a TitleAndSegmentChangeListener before the view is created. The title and segmented
 * control are then updated when the list is built.
 */
package com.garvelin.mids.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.eventlogging.EventLoggingConstants;
import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.CompletedProgramActivity;
import com.garvelin.mids.activity.TitleAndSegmentChangeListener;
import com.garvelin.mids.adapter.CompletedPlanListAdapter;
import com.garvelin.mids.core.MidsManager;
import com.garvelin.mids.core.MidsState;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;
import com.garvelin.mids.ui.MidsEmptyView;

import java.util.ArrayList;
import java.util.List;

public class CompletedHistoryFragment extends GarvelinBaseFragment {
    private MidsEmptyView mMidsEmptyView;
    private ListView mList;
    private TitleAndSegmentChangeListener mSummaryActivityListener;
    private CompletedPlanListAdapter mCompletedPlanListAdapter;
    /**
     * Taken from the optional arguments and sent with the viewed-program analytics event; it is
     * null when no arguments or no such key are present.
     */
    private String mSeeMoreClickedTimestamp;

    public void setActivityListener(TitleAndSegmentChangeListener summaryActivityListener) {
        mSummaryActivityListener = summaryActivityListener;
    }

    /**
     * The adapter calls this for a tapped plan. The adjustments are copied into an ArrayList so
     * they can go into the intent as a serializable extra.
     */
    private void showCompletedPlan(MidsState.CompletedPlanData completedPlanData,
                                   List<GKPatientAdjustment> planAdjustments) {
        Intent intent = new Intent(getContext(), CompletedProgramActivity.class);
        intent.putExtra("completedData", completedPlanData);
        intent.putExtra("dataAdjustments", new ArrayList<>(planAdjustments));
        startActivity(intent);
        EventLogging.logEvent(EventLoggingConstants.AnalyticsEvent.MIDS_VIEWED_COMPLETED_PROGRAM, EventLoggingConstants.EventProperty.SEE_MORE_CLICKED_TIMESTAMP, mSeeMoreClickedTimestamp);
    }

    private void showCompletedPlanList() {
        mCompletedPlanListAdapter = new CompletedPlanListAdapter(
                getActivity(),
                MidsManager.sharedInstance().getState().getCompletedPlanMap(getContext()),
                this::showCompletedPlan
        );

        mList.setAdapter(mCompletedPlanListAdapter);

		// Skipped when setActivityListener was not called before onCreateView.
		if (mSummaryActivityListener != null) {
			mSummaryActivityListener.onActivityTitleChange(getString(R.string.mids));
			mSummaryActivityListener.onShowGarvelinSegmentedControl(true);
		}
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mids_completed_history, container, false);

        mList = (ListView) view.findViewById(R.id.completed_history_list);
        mList.setDividerHeight(0);
        mMidsEmptyView = (MidsEmptyView) view.findViewById(R.id.empty_view);
        mMidsEmptyView.setTitleAndText(R.string.mids_no_programs_completed, R.string.mids_not_completed_text);
        // The list view switches to this view on its own whenever the adapter has no items.
        mList.setEmptyView(mMidsEmptyView);

        if (getArguments() != null) {
            mSeeMoreClickedTimestamp = getArguments().getString("see_more_clicked_timestamp");
        }
        showCompletedPlanList();
        return view;
    }
}
