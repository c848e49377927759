/*
 * Runs a multi-screen account-link flow by swapping fragments into R.id.content. All screen
 * fragments are created once in onCreate, and goToFragment picks one by its Tab value.
 * nextFragment moves forward from a given Tab. onBackPressed moves backward based on
 * mCurrentFragment, which only setCurrentFragment updates. Outside kiosk mode, onResume chooses
 * the starting screen from the stored link state. Credentials returned from the webview activity
 * start a link task, and loginListener reports its outcome through the shared dialogs.
 */
package com.garvelin.library.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.preferences.AppPreferences;

import com.garvelin.eventlogging.EventLogging;
import com.garvelin.library.R;
import com.garvelin.library.fragment.carelink.CarelinkDeviceChosenFragment;
import com.garvelin.library.fragment.carelink.CarelinkDeviceListFragment;
import com.garvelin.library.fragment.carelink.CarelinkLoginFragment;
import com.garvelin.library.fragment.carelink.CarelinkPartialSyncFragment;
import com.garvelin.library.fragment.carelink.CarelinkSignupFragment;
import com.garvelin.library.fragment.carelink.CarelinkSuccessLoginFragment;
import com.garvelin.library.fragment.carelink.CarelinkUsbSerialFragment;
import com.garvelin.library.servertasks.GKCarelinkLinkUnlinkTask;
import com.garvelin.networking.ApiListener;
import com.garvelin.serversync.ServerSyncConfig;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;
import com.garvelin.util.Logging;

public class CareLinkActivity extends GarvelinBaseActivity {

    /**
     * It stays null until setCurrentFragment is called, and onBackPressed switches on this value.
     */
    protected Tab mCurrentFragment;
    /**
     * Null until setDeviceType is called. getDeviceType then reports USB.
     */
    private CarelinkDeviceChosenFragment.DeviceType mDeviceType;
    private ImageButton mCloseButton;
    private CarelinkSignupFragment mCarelinkSignupFragment;
    private CarelinkLoginFragment mCarelinkLoginFragment;
    private CarelinkDeviceListFragment mCarelinkDeviceFragment;
    private CarelinkDeviceChosenFragment mCarelinkDeviceChosenFragment;
    private CarelinkUsbSerialFragment mCarelinkUsbSerialFragment;
    private CarelinkSuccessLoginFragment mCarelinkSuccessLoginFragment;
    private CarelinkPartialSyncFragment mCarelinkPartialSyncFragment;
    private AlertDialog mLoggingInAlertDialog;
    /**
     * A builder rather than a dialog is kept, so each failure can set its own message before
     * show() builds a new dialog.
     */
    private AlertDialog.Builder mCarelinkFail;
    /**
     * Created fresh on every user-sync start in syncGKUser.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Shows the logging-in dialog before the link task runs. It cancels the dialog on either
     * outcome and moves to LOGIN_SUCCESS on success.
     */
    private final ApiListener<String> loginListener = new ApiListener<String>(){
        @Override
        public void onError(Throwable throwable) {
            mLoggingInAlertDialog.cancel();
            // The null check comes first so contains is never called on null. A message like
            // "wrong password" shows the fixed incorrect-credentials string, and any other text is
            // shown as it is.
            if(throwable.getLocalizedMessage() != null && throwable.getLocalizedMessage().contains("password")){
                mCarelinkFail.setMessage(R.string.sync_error_incorrect_user_password).show();
            }
            else{
                mCarelinkFail.setMessage(throwable.getLocalizedMessage()).show();
            }
        }

        @Override
        public void onPreExecute() {
            mLoggingInAlertDialog.show();
        }

        @Override
        public void onSuccess(String s) {
            mLoggingInAlertDialog.cancel();
            goToFragment(Tab.LOGIN_SUCCESS);
        }
    };

    /**
     * Skips this class's tab-based back handling and uses the base activity's back behaviour
     * directly.
     */
    public void finishByBackPress(){
        super.onBackPressed();
    }

    public CarelinkDeviceChosenFragment.DeviceType getDeviceType(){
        return mDeviceType != null ? mDeviceType : CarelinkDeviceChosenFragment.DeviceType.USB;
    }

    /**
     * Unknown tabs fall back to the signup screen. This method does not update mCurrentFragment.
     */
    public void goToFragment(Tab screenToGoTo) {
        Fragment f;
        switch (screenToGoTo) {
            case SERIAL:
                f = mCarelinkUsbSerialFragment;
                break;
            case LOGIN:
                f = mCarelinkLoginFragment;
                break;
            case LOGIN_SUCCESS:
                f = mCarelinkSuccessLoginFragment;
                break;
            case DEVICE_CHOSEN:
                f = mCarelinkDeviceChosenFragment;
                break;
            case DEVICE_LIST:
                f = mCarelinkDeviceFragment;
                break;
            case SIGNUP:
                f = mCarelinkSignupFragment;
                break;
            case PARTIAL_SYNC:
                f = mCarelinkPartialSyncFragment;
                break;
            default:
                f = mCarelinkSignupFragment;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment oldFrag = fragmentManager.findFragmentById(R.id.content);
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content, f);

            // Replacing an existing fragment with a non-null one commits with state loss allowed.
            // Otherwise a normal commit is used.
            if (oldFrag != null && f != null) {
                ft.commitAllowingStateLoss();
            } else {
                ft.commit();
            }
        } catch(Exception e){
            logger.e("Error switching fragments from " );
            EventLogging.logCrashlyticsException(e);
            // If the first commit throws, the error is logged and the same replace is retried with
            // a fresh transaction that allows state loss.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(R.id.content, f);
            ft.commitAllowingStateLoss();
        }
    }

    /**
     * Defines the forward order: SIGNUP → SIGNUP, LOGIN → LOGIN_SUCCESS → DEVICE_LIST →
     * DEVICE_CHOSEN. SERIAL and DEVICE_CHOSEN end the activity instead.
     */
    public void nextFragment(Tab currentScreen){
        switch (currentScreen){
            case SERIAL:
                startCarelinkUSBSync();
                break;
            case LOGIN:
                goToFragment(Tab.LOGIN_SUCCESS);
                break;
            case LOGIN_SUCCESS:
                goToFragment(Tab.DEVICE_LIST);
                break;
            case DEVICE_CHOSEN:
                ServerSyncUtility.sync(this, new ServerSyncSession.ServerSyncProgressListener() {
                    @Override
                    public void onStart(Class<?> dataSyncType) {

                    }

                    @Override
                    public void onUpdate(int syncProgress, int numPerformed) {

                    }

                    @Override
                    public void onError(Throwable throwable) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }, true, new ServerSyncConfig() {
                });
                // The activity reports success and closes right after the sync starts. The
                // listener's callbacks are empty, so the sync result is never seen here.
                setResult(Activity.RESULT_OK);
                finish();
                break;
            case DEVICE_LIST:
                goToFragment(Tab.DEVICE_CHOSEN);
                break;
            case SIGNUP:
            default:
                goToFragment(Tab.SIGNUP);
                break;
        }
    }

    public boolean getFromMinimedNeedPassword() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the create-account and forgot-password launches use request code 18, so both
        // results are handled alike. Extras must be present.
        if(requestCode == 18 && resultCode == Activity.RESULT_OK && data.getExtras() != null) {
            String user = data.getExtras().getString("user", "");
            String password = data.getExtras().getString("password", "");

            // A link attempt starts only when both user and password are non-empty. An empty value
            // or a missing key, which defaults to "", does nothing.
            if (!user.isEmpty() && !password.isEmpty()) {
                mLoggingInAlertDialog.show();
                new GKCarelinkLinkUnlinkTask(this, user, password, true, loginListener, true).execute();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back per screen. For example, DEVICE_CHOSEN leaves the activity in kiosk mode and
        // otherwise returns to DEVICE_LIST. SIGNUP goes to SERIAL in kiosk mode and otherwise
        // leaves.
        switch (mCurrentFragment) {
            case LOGIN:
                goToFragment(Tab.SIGNUP);
                break;
            case LOGIN_SUCCESS:
                if (AppPreferences.isCarelinkLinked(this)) {
                    finish();
                } else {
                    // With onBackPressed true, both outcomes of the user sync finish the activity.
                    syncGKUser(false, true);
                }
                break;
            case DEVICE_LIST:
                if (AppPreferences.isCarelinkLinked(this)) {
                    super.onBackPressed();
                } else {
                    goToFragment(Tab.LOGIN_SUCCESS);
                }
                break;
            case DEVICE_CHOSEN:
                if (AppPreferences.KioskPreferences.isKioskMode(this)) {
                    super.onBackPressed();
                } else {
                    goToFragment(Tab.DEVICE_LIST);
                }
                break;
            case SERIAL:
                if (AppPreferences.KioskPreferences.isKioskMode(this)) {
                    goToFragment(Tab.DEVICE_CHOSEN);
                } else {
                    goToFragment(Tab.DEVICE_LIST);
                }
                break;
            case SIGNUP:
                if(AppPreferences.KioskPreferences.isKioskMode(this)) {
                    goToFragment(Tab.SERIAL);
                } else {
                    super.onBackPressed();
                }
                break;
            case PARTIAL_SYNC:
            default:
                super.onBackPressed();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //determine the 'local' logger
        this.logger = Logging.getLoggerForThisClass();

        setContentView(R.layout.view_carelink_root);
        // Each screen has exactly one instance, which is reused whenever goToFragment switches
        // back to it.
        mCarelinkSignupFragment = CarelinkSignupFragment.newInstance();
        mCarelinkLoginFragment = CarelinkLoginFragment.newInstance();
        mCarelinkSuccessLoginFragment = CarelinkSuccessLoginFragment.newInstance();
        mCarelinkDeviceFragment = CarelinkDeviceListFragment.newInstance();
        mCarelinkDeviceChosenFragment = CarelinkDeviceChosenFragment.newInstance();
        mCarelinkUsbSerialFragment = CarelinkUsbSerialFragment.newInstance();
        mCarelinkPartialSyncFragment = CarelinkPartialSyncFragment.newInstance();

        mCloseButton = findViewById(R.id.close_button);

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CareLinkActivity.this.finish();
            }
        });

        mLoggingInAlertDialog = new AlertDialog.Builder(this).setMessage(getString(R.string.logging_in)).create();

        mCarelinkFail = new AlertDialog.Builder(this);
        mCarelinkFail.setTitle(R.string.error)
                .setMessage(R.string.sync_error_incorrect_user_password)
                .setPositiveButton(R.string.ok, null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, including the return from the webview activity, so outside
        // kiosk mode the screen resets to SIGNUP or LOGIN_SUCCESS each time. In kiosk mode nothing
        // is placed here.
        if(!AppPreferences.KioskPreferences.isKioskMode(this)) {
            if (AppPreferences.isCarelinkLinked(this)) {
                goToFragment(Tab.LOGIN_SUCCESS);
            } else {
                goToFragment(Tab.SIGNUP);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        logger.e("onstop of carelinkactivity");
    }

    public void setCurrentFragment(Tab currentFragment) {
        this.mCurrentFragment = currentFragment;
    }

    public void setDeviceType(CarelinkDeviceChosenFragment.DeviceType type) {
        this.mDeviceType = type;
    }

    /**
     * Only reports RESULT_OK to the caller and closes. No sync is started in this method.
     */
    public void startCarelinkUSBSync() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    public void startCreateAccountActivity() {
        Intent createUserActivity = new Intent(this, CarelinkWebviewActivity.class);
        createUserActivity.putExtra("carelinkCreate", true);
        // The boolean extra tells the webview activity which page to open. The result comes back
        // through onActivityResult.
        startActivityForResult(createUserActivity, 18);
    }

    public void startForgotPasswordActivity() {
        Intent forgotUserActivity = new Intent(this, CarelinkWebviewActivity.class);
        forgotUserActivity.putExtra("carelinkForgot", true);
        startActivityForResult(forgotUserActivity, 18);
    }

    public enum Tab {
        SIGNUP,
        LOGIN,
        LOGIN_SUCCESS,
        DEVICE_LIST,
        DEVICE_CHOSEN,
        SERIAL,
        PARTIAL_SYNC
    }

    /**
     * Runs a user sync behind a progress dialog. onError and onComplete take the same branches, so
     * the outcome does not change navigation. goToSettings opens the settings activity and
     * finishes. Otherwise onBackPressed finishes, or else nextFragment(LOGIN_SUCCESS) shows
     * DEVICE_LIST.
     */
    public void syncGKUser (final boolean goToSettings, final boolean onBackPressed) {
        ServerSyncUtility.syncUser(this, new ServerSyncSession.ServerSyncProgressListener() {
            @Override
            public void onStart(Class<?> syncType) {
                mProgressDialog = new ProgressDialog(CareLinkActivity.this, R.style.AppCompatAlertDialogStyle);
                mProgressDialog.setMessage(getString(R.string.carelink_gk_user_sync_message));
                mProgressDialog.show();
            }

            @Override
            public void onUpdate(int syncProgress, int numPerformed) {
            }

            @Override
            public void onError(Throwable throwable) {
                // The check covers a dialog that was never created or is already closed.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if(goToSettings) {
                    Intent intent = new Intent(CareLinkActivity.this, CarelinkSettingsActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    if(onBackPressed){
                        finish();
                    } else {
                        nextFragment(Tab.LOGIN_SUCCESS);
                    }
                }
            }

            @Override
            public void onComplete() {
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                }
                if(goToSettings) {
                    Intent intent = new Intent(CareLinkActivity.this, CarelinkSettingsActivity.class);
                    startActivity(intent);
                    finish();
                }
                else {
                    if(onBackPressed){
                        finish();
                    } else {
                        nextFragment(Tab.LOGIN_SUCCESS);
                    }
                }
            }
        });
    }
}
