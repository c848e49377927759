/*
 * Lists completed plans in the order of the map it is given and, on a tap, hands the listener the
 * tapped plan together with the patient adjustments stored for it in that map. The plan keys are
 * copied into a list once at construction so rows can be addressed by index, and each row's view
 * id holds its current index for the click handler.
 */
package com.garvelin.mids.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.core.MidsState;
import com.garvelin.mids.gkmodel.GKPatientAdjustment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class CompletedPlanListAdapter extends BaseAdapter {

    public interface CompletedPlanListAdapterListener {
        void onPlanClicked(final MidsState.CompletedPlanData planData, final List<GKPatientAdjustment> patientAdjustments);
    }

    private final Activity mActivity;
    private final LayoutInflater mLayoutInflater;
    private final LinkedHashMap<MidsState.CompletedPlanData, List<GKPatientAdjustment>> mDataMap;
    private final List<MidsState.CompletedPlanData> mItems;
    private final CompletedPlanListAdapterListener mListener;

    public CompletedPlanListAdapter(final Activity activity, final LinkedHashMap<MidsState.CompletedPlanData, List<GKPatientAdjustment>> dataMap, final CompletedPlanListAdapterListener listener) {
        mActivity = activity;
        mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mDataMap = dataMap;
        // A LinkedHashMap keeps insertion order, so row order matches the order the plans were put
        // in; a null map gives an empty list and therefore no rows and no clicks.
        mItems = dataMap != null ? new ArrayList<>(dataMap.keySet()) : new ArrayList<MidsState.CompletedPlanData>();
        mListener = listener;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final MidsState.CompletedPlanData item = mItems.get(position);

        final CompletedPlanItemHolder holder;
        View view = null;

        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.mids_completed_list_item, parent, false);
            holder = new CompletedPlanItemHolder();
            holder.tvDate = (GarvelinTextView) view.findViewById(R.id.date);
            holder.tvInsulinData = (GarvelinTextView) view.findViewById(R.id.insulin_data);
            holder.tvDate.setTag(Integer.valueOf(position));
            view.setTag(holder);
            // The view id is set on both new and recycled views because the click handler reads
            // the row index back from it.
            view.setId(position);
        } else {
            holder = (CompletedPlanItemHolder) convertView.getTag();
            view = convertView;
            view.setId(position);
        }

        holder.tvDate.setText(item.getDateRangeString());
        holder.tvInsulinData.setText(item.getInsulinDataString());

        view.setOnClickListener(v -> {
            int positionIn = v.getId();
            MidsState.CompletedPlanData planDataIn = mItems.get(positionIn);
            // The key comes from the map's own key set, so this returns the adjustments list
            // stored for that plan.
            List<GKPatientAdjustment> patientAdjustmentsIn = mDataMap.get(planDataIn);
            mListener.onPlanClicked(planDataIn, patientAdjustmentsIn);
        });

        return view;
    }

    private static class CompletedPlanItemHolder {
        GarvelinTextView tvDate;
        GarvelinTextView tvInsulinData;
    }
}
