/*
 * Asks how many months of history to sync, stores the answer in CarelinkHistoryPreferences, and
 * then advances from PARTIAL_SYNC. getNumMonthsSelected turns the checked radio button into a
 * count, which the Next button saves and logs.
 */
package com.garvelin.library.fragment.carelink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;
import com.garvelin.util.Logging;

public class CarelinkPartialSyncFragment extends Fragment {

    private static final Logging logger = Logging.getLoggerForThisClass();
    private RadioGroup mRadioGroup;
    private Button mNextButton;
    private CareLinkActivity mActivity;


    // returns number of months to be synced
    private int getNumMonthsSelected() {
        // Maps radio_button_1_month to 1 and radio_button_2_months to 2. Any other button, or no
        // selection at all (RadioGroup returns -1), leaves the result at 0. For example, picking
        // the two-month button stores 2.
        int monthsSelected = 0;
        int radioButtonID = mRadioGroup.getCheckedRadioButtonId();

        if(radioButtonID == R.id.radio_button_1_month) monthsSelected = 1;
        else if(radioButtonID == R.id.radio_button_2_months) monthsSelected = 2;

        return monthsSelected;
    }

    public static CarelinkPartialSyncFragment newInstance() {
        CarelinkPartialSyncFragment fragment = new CarelinkPartialSyncFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (CareLinkActivity) getActivity();
        mActivity.setCurrentFragment(CareLinkActivity.Tab.PARTIAL_SYNC);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carelink_partial_sync, container, false);

        mRadioGroup = view.findViewById(R.id.radio_group);
        mNextButton = view.findViewById(R.id.nextButton);

        mNextButton.setOnClickListener(v -> {
            // getNumMonthsSelected is called twice, once to save and once to log. Both calls see
            // the same selection because the click handler runs on the UI thread.
            AppPreferences.CarelinkHistoryPreferences.setCarelinkRequestPartialSyncMonths(mActivity, getNumMonthsSelected());
            logger.d("put partial sync num of months: " + getNumMonthsSelected());
            mActivity.nextFragment(CareLinkActivity.Tab.PARTIAL_SYNC);
        });

        return view;
    }
}
