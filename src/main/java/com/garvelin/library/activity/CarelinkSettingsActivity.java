/*
 * Shows whether the user's account link is on and lets the user connect or disconnect it. onResume
 * copies the stored user's link flag and username into fields, and instantiateVariables builds the
 * screen from them. When linked, it shows the username and last upload time and wires the button
 * to a password dialog that runs GKCarelinkLinkUnlinkTask. Otherwise it hides the user data, and
 * the button opens CareLinkActivity and closes this screen. unlinkListener shows a progress dialog
 * while the task runs. On success it syncs the user with the server and rebuilds the screen as
 * unlinked; on failure it rebuilds and shows the error text.
 */
package com.garvelin.library.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.preferences.AppPreferences;

import com.garvelin.data.gkmodels.GKUser;
import com.garvelin.i18n.LocalizedDateUtil;
import com.garvelin.library.R;
import com.garvelin.library.servertasks.GKCarelinkLinkUnlinkTask;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.networking.ApiListener;
import com.garvelin.serversync.ServerSyncSession;
import com.garvelin.serversync.ServerSyncUtility;

import java.util.Date;

public class CarelinkSettingsActivity extends GarvelinBaseActivity {

    private GarvelinTextView mUserNameTextView;
    private GarvelinTextView mSubText;
    private GarvelinTextView mLastSyncTextView;
    private Button mActionButton;
    private LinearLayout mUserDataLayout;
    private ProgressDialog mProgressDialog;

    private AlertDialog.Builder mDisconnectDialog;
    private AlertDialog.Builder mIncorrectPasswordDialog;
    /**
     * A boxed Boolean that may be null; instantiateVariables treats null the same as false, so an
     * unset flag shows the unlinked screen.
     */
    private Boolean mCarelinkLinked;
    private String mCarelinkUsername;
    private Date mMostRecentSyncDate;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_carelink_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setTitle(R.string.carelink_settings);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored user is read on every resume rather than once in onCreate, so coming back to
        // this screen always reflects the current stored link state.
        GKUser user = AppPreferences.getGKUser(this);
        mCarelinkLinked = user.carelinkLinked;
        mCarelinkUsername = user.carelinkUsername;
        // instantiateVariables is also the refresh path used by cancel and by every unlink
        // outcome. It takes the link state from mCarelinkLinked, not from preferences, so callers
        // must set that field before calling it. Each call looks up views again and rebinds all
        // listeners.
        instantiateVariables();
    }

    private void instantiateVariables() {
        mUserDataLayout = findViewById(R.id.user_data_layout);
        mSubText = findViewById(R.id.subtext);
        mActionButton = findViewById(R.id.action_button);

        if (mCarelinkLinked != null && mCarelinkLinked) {
            mUserDataLayout.setVisibility(View.VISIBLE);
            mUserNameTextView = findViewById(R.id.user_name_field);
            mLastSyncTextView = findViewById(R.id.last_sync_timestamp);
            mUserNameTextView.setText(mCarelinkUsername);

            // Only the upload timestamp is read again from preferences here; the username shown
            // above comes from the field set in onResume.
            GKUser user = AppPreferences.getGKUser(this);
            mMostRecentSyncDate = user.carelinkUploadTimestamp;

            // A user who has never uploaded has a null timestamp and sees the no-data text instead
            // of a formatted time.
            if (mMostRecentSyncDate != null) {
                String formattedSyncTime = LocalizedDateUtil.formatDayOfWeekWithTime(this, mMostRecentSyncDate);
                mLastSyncTextView.setText(formattedSyncTime);
            } else {
                mLastSyncTextView.setText(R.string.no_data);
            }

            // The user has to confirm the CareLink password to unlink the account
            final EditText password = new EditText(this);
            // The password field and this dialog are created anew on each rebuild, and Cancel
            // triggers a rebuild. The next disconnect attempt therefore starts with an empty
            // field.
            mDisconnectDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.carelink_disconnect_title)
                    .setMessage(R.string.carelink_disconnect_text)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // The typed password is sent with the username held in the field. The
                        // outcome arrives through unlinkListener, which rebuilds the screen in
                        // every path.
                        GKCarelinkLinkUnlinkTask unlinkTask = new GKCarelinkLinkUnlinkTask(this, mCarelinkUsername, password.getText().toString(), false, unlinkListener);
                        unlinkTask.execute();
                    })
                    .setNegativeButton(R.string.cancel, (dialog, which) -> {
                        instantiateVariables();
                    });
            // Not cancelable, so the dialog closes only through OK, which starts the task, or
            // Cancel, which rebuilds the screen.
            mDisconnectDialog.setCancelable(false);

            // Only a bare builder is made here; its message is filled in by unlinkListener.onError
            // when the unlink fails.
            mIncorrectPasswordDialog = new AlertDialog.Builder(this);

            mActionButton.setText(R.string.carelink_disconnect_button);

            mActionButton.setOnClickListener(v -> {
                // The input type is applied at click time so the field masks what the user types.
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mDisconnectDialog.setView(password);
                mDisconnectDialog.show();
            });

            mSubText.setText(R.string.carelink_connected_subtext);

        } else {
            // Reached when the flag is false or null.
            mUserDataLayout.setVisibility(View.GONE);
            mActionButton.setText(R.string.carelink_connect_button);
            mActionButton.setOnClickListener(v -> {
                Bundle bundle = new Bundle();
                Intent intent = new Intent(this, CareLinkActivity.class);
                bundle.putBoolean("fromSettings", true);
                intent.putExtras(bundle);
                startActivity(intent);
                // The settings screen closes instead of staying behind the connect screen.
                finish();
            });

            mSubText.setText(R.string.carelink_disconnected_subtext);
        }
    }

    /**
     * A single listener instance is shared by every unlink task started from this screen.
     */
    private final ApiListener<String> unlinkListener = new ApiListener<String>() {
        @Override
        public void onPreExecute() {
            // A new progress dialog is made for each task and kept in a field, so the success,
            // sync and error paths can dismiss it.
            mProgressDialog = new ProgressDialog(CarelinkSettingsActivity.this, R.style.AppCompatAlertDialogStyle);
            mProgressDialog.setMessage(getResources().getString(R.string.carelink_disconeccting));
            mProgressDialog.show();
        }

        @Override
        public void onSuccess(String timestamp) {
            logger.d("Success unlink");
            // The progress dialog stays open through this sync. It closes only when the sync calls
            // onComplete or onError.
            ServerSyncUtility.syncUser(CarelinkSettingsActivity.this, new ServerSyncSession.ServerSyncProgressListener() {
                @Override
                public void onStart(Class<?> operation) {

                }

                @Override
                public void onUpdate(int progress, int max) {

                }

                @Override
                public void onError(Throwable error) {
                    logger.e(error.getLocalizedMessage());
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }

                    // The unlink request itself succeeded, so the screen still switches to
                    // unlinked here. Only the error message separates this path from onComplete.
                    mCarelinkLinked = false;
                    new AlertDialog.Builder(CarelinkSettingsActivity.this).setMessage(R.string.carelink_error_disconnecting).setNeutralButton(R.string.ok, null).show();
                    instantiateVariables();
                }

                @Override
                public void onComplete() {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    mCarelinkLinked = false;
                    instantiateVariables();
                }
            });
        }

        @Override
        public void onError(Throwable error) {
            logger.e("Error unlink");
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // The link flag is left unchanged, so the rebuild shows the linked view again with a
            // fresh password field. The message then goes on the builder made by that same
            // rebuild.
            instantiateVariables();
            mIncorrectPasswordDialog.setMessage(error.getMessage()).setPositiveButton(R.string.ok, null).show();
        }
    };

}
