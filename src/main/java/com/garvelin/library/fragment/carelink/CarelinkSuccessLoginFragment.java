/*
 * Confirms a successful CareLink login and decides how the flow ends. Continue advances in kiosk
 * mode, closes the activity with RESULT_OK if AppPreferences reports CareLink as linked, and
 * otherwise calls syncGKUser. The settings link calls syncGKUser with different flags and is
 * hidden in kiosk mode.
 */
package com.garvelin.library.fragment.carelink;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;
import com.garvelin.library.ui.GarvelinTextView;

public class CarelinkSuccessLoginFragment extends Fragment {

    private CareLinkActivity mActivity;
    private Button mContinueButton;
    private GarvelinTextView mSettingsButton;

    public static CarelinkSuccessLoginFragment newInstance() {
        CarelinkSuccessLoginFragment fragment = new CarelinkSuccessLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (CareLinkActivity) getActivity();
        mActivity.setCurrentFragment(CareLinkActivity.Tab.LOGIN_SUCCESS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carelink_success_login, container, false);

        // Kiosk mode replaces the success subtext with the kiosk wording; outside kiosk mode the
        // layout's text stays.
        if (AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
            GarvelinTextView successText = view.findViewById(R.id.success_text);
            successText.setText(R.string.carelink_login_success_subtext_kiosk);
        }

        mSettingsButton = view.findViewById(R.id.settings_button);

        // Hidden in kiosk mode; the listener below is still attached.
        if (AppPreferences.KioskPreferences.isKioskMode(getContext())) {
            mSettingsButton.setVisibility(View.GONE);
        }

        mSettingsButton.setOnClickListener(v -> {
            mActivity.syncGKUser(true, false);
        });

        mContinueButton = view.findViewById(R.id.continue_button);
        mContinueButton.setOnClickListener(v -> {
            // Kiosk mode is checked before linkage, so a kiosk session always advances, even when
            // already linked. Outside kiosk mode, a linked account returns RESULT_OK and finishes,
            // and an unlinked one calls syncGKUser(false, false).
            if (AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
                mActivity.nextFragment(CareLinkActivity.Tab.LOGIN_SUCCESS);
            } else if (AppPreferences.isCarelinkLinked(mActivity)) {
                mActivity.setResult(Activity.RESULT_OK);
                mActivity.finish();
            } else {
                mActivity.syncGKUser(false, false);
            }
        });

        return view;
    }
}
