/*
 * Shows a single sync button and forwards its click to the SyncMeterListener given to create,
 * which is kept only in a field. On each resume it asks the host to set its first-page home
 * indicator, so the host must be a DoseCheckupFlowActivity or the cast fails.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinButton;
import com.garvelin.mids.R;
import com.garvelin.mids.activity.DoseCheckupFlowActivity;

public class SyncMeterFragment extends GarvelinBaseFragment {

    public static final String TAG = "syncMeterFragment";
    private GarvelinButton mButton;
    private SyncMeterListener mListener;

    public static SyncMeterFragment create(SyncMeterListener listener){
        return new SyncMeterFragment(listener);
    }

    /**
     * Leaves mListener unset; create is the path that supplies one.
     */
    public SyncMeterFragment(){
    }

    public SyncMeterFragment(SyncMeterListener listener){
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mids_sync_meter, container, false);
        mButton = view.findViewById(R.id.button);
        mButton.setOnClickListener((view1) -> mListener.onSyncClicked());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DoseCheckupFlowActivity)getActivity()).setHomeIndicatorForFirstPage();
    }

    public interface SyncMeterListener{
        public void onSyncClicked();
    }

}
