/*
 * Collects CareLink credentials and then either saves only a username or links the account through
 * a server task. For a MiniMed device that is not being relinked, only the username is checked and
 * saved to preferences, with no network call. Otherwise GKCarelinkLinkUnlinkTask runs with the
 * trimmed fields and reports to loginListener, which shows a progress dialog and then advances,
 * starts polling, or shows an error. The host's device type and its getFromMinimedNeedPassword
 * flag decide both the form layout and which path a tap takes.
 */
package com.garvelin.library.fragment.carelink;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.preferences.AppPreferences;

import com.garvelin.library.R;
import com.garvelin.library.activity.CareLinkActivity;
import com.garvelin.library.servertasks.GKCarelinkLinkUnlinkTask;
import com.garvelin.library.servertasks.PollingGetCarelinkProcess;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.networking.ApiListener;
import com.garvelin.util.Logging;

public class CarelinkLoginFragment extends Fragment {

    private static Logging logger = Logging.getLoggerForThisClass();

    private CareLinkActivity mActivity;

    private EditText mUsername;
    private EditText mPassword;
    private Button mLoginButton;
    private GarvelinTextView mForgotPassword;
    /**
     * Built once in onCreateView with a title and a default message; each error reuses it and
     * replaces the message before showing it.
     */
    private AlertDialog.Builder mCarelinkFailDialog;
    /**
     * Created only in onPreExecute, so onSuccess and onError depend on that callback having run
     * first.
     */
    private AlertDialog mLoggingInDialog;

    /**
     * Callbacks for the link task. Both outcomes close the progress dialog first, so it never
     * stays on top of the error dialog or the next screen.
     */
    private final ApiListener<String> loginListener = new ApiListener<String>() {
        @Override
        public void onPreExecute() {
            mLoggingInDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.logging_in)
                    .create();

            // Touches outside the dialog do not dismiss it, which keeps the progress message up
            // until the task reports back.
            mLoggingInDialog.setCanceledOnTouchOutside(false);
            mLoggingInDialog.show();
        }

        @Override
        public void onSuccess(String response) {
            mLoggingInDialog.cancel();
            // Kiosk mode with a USB or NONE choice waits for PollingGetCarelinkProcess before
            // moving on. Kiosk mode with MINIMED, and any choice outside kiosk mode, advances at
            // once. For example, kiosk plus USB polls, while kiosk plus MINIMED goes straight to
            // the next screen.
            if (AppPreferences.KioskPreferences.isKioskMode(getActivity()) &&
                    mActivity.getDeviceType() != CarelinkDeviceChosenFragment.DeviceType.MINIMED) {
                // In kiosk mode, wait for the CareLink link process before moving on
                pollForCarelinkProcess();
            } else {
                mActivity.nextFragment(CareLinkActivity.Tab.LOGIN);
            }
        }

        @Override
        public void onError(Throwable throwable) {
            mLoggingInDialog.cancel();
            // A message equal to the incorrect-password string is shown as the combined
            // username-or-password message; any other message is shown as given.
            if (throwable.getLocalizedMessage().equals(getString(R.string.sync_error_incorrect_password))) {
                mCarelinkFailDialog.setMessage(R.string.sync_error_incorrect_user_password).show();
            } else {
                mCarelinkFailDialog.setMessage(throwable.getLocalizedMessage()).show();
            }
        }
    };

    public static CarelinkLoginFragment newInstance() {
        // The arguments Bundle is empty, and nothing in this class reads it.
        CarelinkLoginFragment fragment = new CarelinkLoginFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Polls in LINK mode and advances from LOGIN only when polling succeeds. On error it only
     * logs, so the user stays on this screen.
     */
    private void pollForCarelinkProcess () {
        logger.d("carelinkcreate, print button clicked");
        PollingGetCarelinkProcess carelinkProcess = new PollingGetCarelinkProcess(mActivity, new ApiListener<String>() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onSuccess(String data) {
                mActivity.nextFragment(CareLinkActivity.Tab.LOGIN);
            }

            @Override
            public void onError(Throwable throwable) {
                logger.e(throwable.getLocalizedMessage());
            }
        }, PollingGetCarelinkProcess.PollingType.LINK);
        carelinkProcess.startPolling();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = (CareLinkActivity) getActivity();
        mActivity.setCurrentFragment(CareLinkActivity.Tab.LOGIN);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_carelink_login, container, false);

        mLoginButton = view.findViewById(R.id.login_button);
        mUsername = view.findViewById(R.id.username_field);
        mPassword = view.findViewById(R.id.password_field);
        mForgotPassword = view.findViewById(R.id.forgot_password_button);

        mForgotPassword.setOnClickListener(v -> {
            new AlertDialog.Builder(getActivity()).setMessage(R.string.carelink_forgot_dialog)
                    .setPositiveButton(R.string.ok, (dialog, which) -> mActivity.startForgotPasswordActivity()).show();
        });

        mLoginButton.setOnClickListener(v -> {
            // The username-only path applies when the device is MINIMED and the activity is not
            // asking for the password again. Its checks run in order, so an empty username is
            // reported before an empty password.
            if (mActivity.getDeviceType() == CarelinkDeviceChosenFragment.DeviceType.MINIMED && !mActivity.getFromMinimedNeedPassword()) {
                String username = mUsername.getText().toString().trim();
                String password = mPassword.getText().toString().trim();
                if (username.equals("")) {
                    new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.please_input_username)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else if (password.equals("") && mPassword.getVisibility() == View.VISIBLE) {
                    new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.please_input_password)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                } else {
                    // Only the username is saved; nothing is sent to the server on this path.
                    AppPreferences.CarelinkPreferences.setCarelinkUsernameKey(mActivity, username);
                    mActivity.nextFragment(CareLinkActivity.Tab.LOGIN);
                }
            } else {
                // Both fields are trimmed, so leading and trailing spaces are removed from the
                // password as well.
                GKCarelinkLinkUnlinkTask linkTask = new GKCarelinkLinkUnlinkTask(mActivity,
                        mUsername.getText().toString().trim(),
                        mPassword.getText().toString().trim(),
                        true,
                        loginListener);
                linkTask.execute();
            }
        });

        mCarelinkFailDialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.error)
                .setMessage(R.string.sync_error_incorrect_user_password)
                .setPositiveButton(R.string.ok, null);

        if (mActivity.getDeviceType() == CarelinkDeviceChosenFragment.DeviceType.MINIMED && !mActivity.getFromMinimedNeedPassword())
            mPassword.setVisibility(View.GONE);

        // get old username, when trying to relink
        if (mActivity.getFromMinimedNeedPassword()) {
            // Fills in the username saved by the MiniMed path above, so a relink starts with the
            // earlier account name.
            mUsername.setText(AppPreferences.CarelinkPreferences.getCarelinkUsernameKey(mActivity));
        }
        return view;
    }
}
