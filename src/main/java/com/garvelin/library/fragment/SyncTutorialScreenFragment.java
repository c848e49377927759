/*
 * Renders one page of a sync tutorial hosted by SyncTutorialActivity, built from a
 * SyncTutorialScreen and a SyncDeviceType passed as arguments. onCreateView picks a layout by
 * screen type, binds shared view ids, wires the action button, the no-auto-time link and the
 * checkbox, then fills text and image from the screen. The action button either warns that no
 * meter is connected, finishes the activity with RESULT_OK (possibly after a timed wait dialog),
 * or advances the pager. The delayed wait and its progress dialog are removed in onDestroyView.
 */
package com.garvelin.library.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garvelin.devicesync.receiver.TransportStatusReceiver;
import com.garvelin.library.R;
import com.garvelin.library.activity.SyncTutorialActivity;
import com.garvelin.library.dialogs.GKProgressDialog;
import com.garvelin.library.tutorial.LightBlueTutorialPage;
import com.garvelin.library.tutorial.SyncTutorialScreen;
import com.garvelin.library.ui.GarvelinTextView;
import com.garvelin.library.ui.ProgressDotControl;
import com.garvelin.localpersistence.SyncDeviceStorageManager;
import com.garvelin.syncdevicetypes.SyncDeviceType;
import com.garvelin.syncdevicetypes.TransportType;

import app.preferences.AppPreferences;

public class SyncTutorialScreenFragment extends GarvelinBaseFragment {
    private SyncTutorialScreen mScreen;
    /**
     * Copied from mScreen in onCreateView and compared without null checks in the view and click
     * code, so it must be set first.
     */
    private SyncTutorialScreen.TutorialScreenType mScreenType;
    private SyncDeviceType mSyncDeviceType;
    /**
     * Set by casting getActivity() in onCreateView, so the cast throws if the host is any other
     * activity.
     */
    private SyncTutorialActivity mTutorialActivity;

    private GarvelinTextView mTitle;
    private GarvelinTextView mSubText;
    private ImageView mImage;
    private Button mActionButton;
    private GarvelinTextView mNoAutoTimeLink;
    private ProgressDotControl mProgressDots;
    private CheckBox mDontShowCheckBox;

    private void actionButtonClicked() {

        // The warning shows only when the screen asks for it, the meter is reported unavailable
        // and the device type does not wait before sync; device types that wait fall through to
        // the other branches.
        if (mScreen.getAlertMeterNotConnected() && !TransportStatusReceiver.getInstance().isMeterAvailable(mSyncDeviceType, mTutorialActivity) && !mSyncDeviceType.shouldWaitBeforeSync()) {
            TransportType transportType = mSyncDeviceType.transportType;

            // USB and VERIO_USB transports get the USB-specific message; every other transport
            // gets the generic cable message.
            int messageId = R.string.please_plug_in_cable;
            if (transportType == TransportType.USB || transportType == TransportType.VERIO_USB) {
                messageId = R.string.please_plug_in_usb_cable;
            }
            Toast.makeText(mTutorialActivity, messageId, Toast.LENGTH_SHORT).show();
        } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.END) ||
                mScreenType.equals(SyncTutorialScreen.TutorialScreenType.END_SUBTEXT) ||
                mScreenType.equals(SyncTutorialScreen.TutorialScreenType.END_NO_SYNC)) {
            //end sync meeter activity
            if (mSyncDeviceType.shouldWaitBeforeSync()) {
                // The spinner blocks the page until the device type's wait duration elapses, then
                // the posted runnable dismisses it and finishes the activity; onDestroyView
                // removes the runnable if the view goes away first.
                dlgProgress = new GKProgressDialog(mTutorialActivity);
                dlgProgress.setMessage(getString(R.string.ascensia_wait_message));
                dlgProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dlgProgress.setCancelable(false);
                dlgProgress.show();

                mWaitHandler.postDelayed(() -> {
                    dlgProgress.dismiss();
                    finishActivity();
                }, mSyncDeviceType.getWaitBeforeSyncDuration());
            } else {
                finishActivity();
            }
        } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.SET_TIME)) {
            // The SET_TIME button stores true for this device's automatic meter time, while the
            // no-auto-time link stores false, and both then advance.
            SyncDeviceStorageManager.addToAutoMeterTimeDevices(getContext(), mSyncDeviceType, true);
            mTutorialActivity.advancePager();
        } else {
            mTutorialActivity.advancePager();
        }
    }

    private GKProgressDialog dlgProgress;
    /**
     * Created with the looper of the thread constructing the fragment, so the delayed wait runs on
     * that thread.
     */
    private final Handler mWaitHandler = new Handler();

    /**
     * Needs mScreen non-null and the view fields bound. A zero resource id means unset: the title
     * then comes from LightBlueTutorialPage, while sub text, image and button text keep what the
     * layout holds.
     */
    private void setupTitleSubTextAndImage() {
        //Set title text
        if (mScreen.getTitleStringId() != 0) {
            if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.CUSTOM_VERIO)) {
                mTitle.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            }
            mTitle.setText(mScreen.getTitleStringId());
        } else {
            mTitle.setText(LightBlueTutorialPage.getTitleString(getContext(), mSyncDeviceType, mScreenType));
        }

        // Set sub text
        if (mScreen.getTextStringId() != 0) {
            if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.SET_TIME)) {
                // getString fills the device's display name into the auto_meter_time text, and
                // Html.fromHtml renders any markup in the result.
                String textString = String.format(getResources().getString(R.string.auto_meter_time, getResources().getString(mScreen.getSyncDeviceType().displayNameResourceId)));
                mSubText.setText(Html.fromHtml(textString));
            } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.CUSTOM_VERIO)) {
                // getText keeps the resource's own styled spans instead of parsing the text as
                // HTML.
                mSubText.setText(getText(mScreen.getTextStringId()));
            } else {
                mSubText.setText(Html.fromHtml(getResources().getString(mScreen.getTextStringId())));
            }
        }

        // Set image
        if (mScreen.getImageId() != 0) {
            mImage.setImageResource(mScreen.getImageId());
        }

        // Set action button text
        if (mScreen.getButtonStringId() != 0) {
            // If the id cannot be used as button text, the error is logged and the generic next
            // label is shown instead.
            try {
                mActionButton.setText(mScreen.getButtonStringId());
            } catch(Exception e) {
                Log.e("SyncTutorialScreenFrag", e.getMessage(), e);
                mActionButton.setText(getResources().getString(R.string.next));
            }
        }
    }

    /**
     * Reports RESULT_OK to whatever started the tutorial and closes it; called both directly and
     * from the delayed wait runnable.
     */
    public void finishActivity() {
        mTutorialActivity.setResult(Activity.RESULT_OK);
        mTutorialActivity.finish();
    }

    @Override
    public void onDestroyView() {
        // Passing null removes every pending callback, so a wait timer cannot dismiss the dialog
        // or finish the activity after the view is gone.
        mWaitHandler.removeCallbacksAndMessages(null);
        if (dlgProgress != null && dlgProgress.isShowing()) {
            dlgProgress.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The code below needs the screen and device type from the arguments; mScreenType is
        // compared without a null check, so both must be present.
        Bundle args = getArguments();
        if (args != null) {
            mScreen = (SyncTutorialScreen) args.getSerializable("syncTutorialScreen");
            mSyncDeviceType = (SyncDeviceType) args.getSerializable("sync_device_type");
        }

        mTutorialActivity = (SyncTutorialActivity) getActivity();

        if (mScreen != null) {
            mScreenType = mScreen.getScreenType();
        }
        View fragmentView = null;

        if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.BEGIN)) {
            // Inflated with no parent, so the layout root's params are not resolved against
            // container.
            fragmentView = inflater.inflate(R.layout.sync_tutorial_begin_tutorial_fragment, null);
        } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.CUSTOM) ||
                mScreenType.equals(SyncTutorialScreen.TutorialScreenType.END_SUBTEXT)) {
            fragmentView = inflater.inflate(R.layout.sync_tutorial_screen_fragment, null);
        } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.CUSTOM_VERIO)) {
            fragmentView = inflater.inflate(R.layout.sync_tutorial_screen_fragment_verio, null);
        } else if (mScreenType.equals(SyncTutorialScreen.TutorialScreenType.SET_TIME)) {
            fragmentView = inflater.inflate(R.layout.sync_tutorial_screen_fragment, null);
            // SET_TIME shows the frame holding the no-auto-time option; setupTitleSubTextAndImage
            // sets this same sub text again when the screen has a text id.
            FrameLayout buttonFrame = (FrameLayout) fragmentView.findViewById(R.id.frame_no_button);
            buttonFrame.setVisibility(View.VISIBLE);
            GarvelinTextView subTextView = (GarvelinTextView) fragmentView.findViewById(R.id.sub_text);

            String textString = String.format(getResources().getString(R.string.auto_meter_time, getResources().getString(mScreen.getSyncDeviceType().displayNameResourceId)));
            subTextView.setText(Html.fromHtml(textString));

        } else {
            fragmentView = inflater.inflate(R.layout.sync_tutorial_start_sync, null);
        }

        // Every layout chosen above must contain these four ids, because the action button is used
        // at once and the text and image views are used by setupTitleSubTextAndImage without null
        // checks.
        mTitle = (GarvelinTextView) fragmentView.findViewById(R.id.title_text);
        mSubText = (GarvelinTextView) fragmentView.findViewById(R.id.sub_text);
        mImage = (ImageView) fragmentView.findViewById(R.id.tutorial_image);
        mActionButton = (Button) fragmentView.findViewById(R.id.action_button);

        mActionButton.setOnClickListener(view -> actionButtonClicked());

        // Only layouts that include the link get this handler, which stores false for automatic
        // meter time before moving to the next page.
        mNoAutoTimeLink = (GarvelinTextView) fragmentView.findViewById(R.id.no_auto_time_link);
        if (mNoAutoTimeLink != null) {
            mNoAutoTimeLink.setOnClickListener(view -> {
                SyncDeviceStorageManager.addToAutoMeterTimeDevices(getContext(), mSyncDeviceType, false);
                mTutorialActivity.advancePager();
            });
        }

        mProgressDots = (ProgressDotControl) fragmentView.findViewById(R.id.progress_dots);

        if (mProgressDots != null) {
            // The dots are sized from the activity's progress positions and then set to this
            // screen's own position.
            mProgressDots.initialize(mTutorialActivity.getProgressPositions(), true);
            mProgressDots.setPosition(mScreen.getProgressPosition());
        }

        if (mScreen != null) {
            setupTitleSubTextAndImage();
        }

        mDontShowCheckBox = (CheckBox) fragmentView.findViewById(R.id.checkbox);
        if (mDontShowCheckBox != null) {
            // The lambda's second parameter is the checked state. Outside kiosk mode, checking the
            // box asks whether to continue: No finishes the activity and Yes only closes the
            // dialog. In every mode the negated checked state is then saved under the device's
            // uniqueName, before any answer is given.
            mDontShowCheckBox.setOnCheckedChangeListener((compoundButton, showTutorial) -> {
                if(!AppPreferences.KioskPreferences.isKioskMode(mTutorialActivity)) {
                    if (showTutorial) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mTutorialActivity, R.style.AppCompatAlertDialogStyle);
                        builder.setMessage(R.string.continue_tutorial);
                        builder.setNegativeButton(R.string.no, (dialog, which) -> mTutorialActivity.finish());
                        builder.setPositiveButton(R.string.yes, null);
                        builder.show();
                    }
                }
                AppPreferences.setTutorialPreference(mTutorialActivity, mSyncDeviceType.uniqueName, !showTutorial);
            });
        }

        return fragmentView;

    }
}
