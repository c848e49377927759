/*
 * Offers to create a CareLink account or to log in to an existing one. Create starts the host's
 * account-creation activity, while Login jumps straight to the LOGIN tab with goToFragment instead
 * of nextFragment. Kiosk mode changes the connect text, and for a MiniMed device it also hides the
 * create option.
 */
package com.garvelin.library.fragment.carelink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;
import com.garvelin.library.ui.GarvelinTextView;

public class CarelinkSignupFragment extends Fragment {

    private CareLinkActivity mActivity;
    private AlertDialog.Builder mCreateAccountMessage;
    private GarvelinTextView mCreateButton;
    private Button mLoginButton;
    private GarvelinTextView mConnectText;

    public static CarelinkSignupFragment newInstance() {
        CarelinkSignupFragment fragment = new CarelinkSignupFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (CareLinkActivity) getActivity();
        mActivity.setCurrentFragment(CareLinkActivity.Tab.SIGNUP);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carelink_signup, container, false);

        mCreateAccountMessage = new AlertDialog.Builder(mActivity);
        mCreateButton = view.findViewById(R.id.create_account_button);
        mCreateButton.setOnClickListener(v -> {
            mActivity.startCreateAccountActivity();
        });

        mConnectText = view.findViewById(R.id.connect_text);
        // Kiosk with MINIMED hides the create button and shows the MiniMed text. Kiosk with any
        // other device shows the kiosk text. Outside kiosk mode the layout's own text is kept.
        if (AppPreferences.KioskPreferences.isKioskMode(mActivity)) {
            if (mActivity.getDeviceType() == CarelinkDeviceChosenFragment.DeviceType.MINIMED) {
                mCreateButton.setVisibility(View.GONE);
                mConnectText.setText(R.string.connect_accounts_text_minimed);
            }
            else {
                mConnectText.setText(R.string.connect_accounts_text_kiosk);
            }
        }

        mLoginButton = view.findViewById(R.id.login_button);
        mLoginButton.setOnClickListener(v -> {
            // Unlike the other screens' forward buttons, this one names its destination tab
            // directly.
            mActivity.goToFragment(CareLinkActivity.Tab.LOGIN);
        });

        // Sets the builder's message and an OK button that starts account creation, the same
        // action as the create button.
        mCreateAccountMessage.setMessage(R.string.carelink_create_message)
                .setPositiveButton(R.string.ok, (dialog, which) -> mActivity.startCreateAccountActivity());

        return view;
    }
}
