/*
 * Shows the prescribed dose and an editable list of doses, then hands the entered doses to a
 * listener. onCreateView reads the dose list, current dose, insulin type and even-dose flag from
 * the arguments bundle. It builds a ConfirmDoseListAdapter over the list, seeded with the current
 * dose, and fills the prescribed-dose text. The confirm button either blocks with an alert or
 * passes the adapter's entered doses to the listener.
 */
package com.garvelin.mids.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.garvelin.library.fragment.GarvelinBaseFragment;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.mids.R;
import com.garvelin.mids.adapter.ConfirmDoseListAdapter;
import com.garvelin.mids.core.MidsDialogManager;
import com.garvelin.mids.model.DoseCheckupDoses;

import java.util.ArrayList;

/**
 * Displays suggested dose with option to update it
 */

public class ConfirmDoseFragment extends GarvelinBaseFragment {

    /**
     * Receives the doses read back from the adapter, and only after they pass the even-dose check.
     */
    public interface ConfirmDoseListener {
        void onDosesConfirmed(ArrayList<DoseCheckupDoses.Dose> doses);
    }

    public static final String TAG = "confirmDoseFragment";

    private Bundle mDataBundle;
    private ConfirmDoseListener mListener;

    private ListView mListView;
    private GarvelinTextView mPrescribedDoseText;
    private Button mConfirmDoseBtn;
    private ArrayList<DoseCheckupDoses.Dose> mDoseList;
    private int mCurrentDose;
    private String mInsulinType;
    private ConfirmDoseListAdapter mAdapter;
    private boolean mIsEvenDosedInsulin;

    public ConfirmDoseFragment() {
    }

    /**
     * The bundle is kept as the arguments, so a fragment the fragment manager recreates still has
     * it; the listener is kept in a field only. Its values are read in onCreateView, so the keys
     * must already be present when the view is created.
     */
    public ConfirmDoseFragment(Bundle bundle,
                               ConfirmDoseListener listener) {
        setArguments(bundle);
        mListener = listener;
    }

    public static ConfirmDoseFragment create(Bundle bundle, ConfirmDoseListener listener) {
        return new ConfirmDoseFragment(bundle, listener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mDataBundle = getArguments();
        View view = inflater.inflate(R.layout.fragment_mids_confirm_dose, container, false);
        // The cast is unchecked, so the bundle must hold an ArrayList of Dose under "doseList";
        // the adapter works directly on this list.
        mDoseList = (ArrayList<DoseCheckupDoses.Dose>)mDataBundle.getSerializable("doseList");
        // If "currentDose" is missing this falls back to 0, and the prescribed text then shows
        // "0".
        mCurrentDose = mDataBundle.getInt("currentDose", 0);
        mInsulinType = mDataBundle.getString("insulinType");
        // getBoolean returns false when the key is absent, which skips the even-dose check below.
        mIsEvenDosedInsulin = mDataBundle.getBoolean("isEvenDosedInsulin");

        mListView = view.findViewById(R.id.dose_list);
        mListView.setDividerHeight(0);
        mAdapter = new ConfirmDoseListAdapter(getContext(), mDoseList, mCurrentDose);
        mListView.setAdapter(mAdapter);

        mConfirmDoseBtn = view.findViewById(R.id.confirm_dose_btn);
        mPrescribedDoseText = view.findViewById(R.id.confirm_dose_prescribed_dose_text);
        mPrescribedDoseText.setText(getString(R.string.dose_confirmation_text,
                Integer.toString(mCurrentDose), mInsulinType));
        mConfirmDoseBtn.setOnClickListener(v -> {
            // For even-dosed insulin, a single odd entered dose shows the alert and keeps the
            // listener from being called; the user stays on this page.
            if(mIsEvenDosedInsulin && !mAdapter.areAllDosesEven()) {
                MidsDialogManager.getAlertDialogForOnlyEvenDosedInsulin(getContext()).show();
            } else {
                mAdapter.notifyDataSetChanged();
                mListener.onDosesConfirmed(mAdapter.getEnteredDoses());
            }
        });
        // Panning the window keeps the focused dose field visible above the keyboard; this mode is
        // set on the activity's window, so it stays after this fragment is gone.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        return view;
    }
}
